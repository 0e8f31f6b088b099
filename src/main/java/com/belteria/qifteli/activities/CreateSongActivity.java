/*
 * Lets the user compose a song as a string of one-character note keys, from the on-screen key
 * images or typed keys, play it back and save it. onCreate wires the views, ads and analytics, and
 * loads a song to edit when the launching intent has extras. An input filter on the notes field
 * decides which characters are kept: a single character missing from the current sound set's key
 * map is dropped, and an accepted one is played at once. Key-image taps send key events into the
 * field, so they go through the same filter. Playback runs on a background thread that checks a
 * shared volatile stop flag between notes; saving either updates the edited song or asks for a
 * name first.
 */
package com.belteria.qifteli.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.belteria.qifteli.R;
import com.belteria.qifteli.common.FirebaseRemoteUtils;
import com.belteria.qifteli.domain.Music;
import com.belteria.qifteli.google.AdUtils;
import com.belteria.qifteli.google.MyApp;
import com.belteria.qifteli.google.TrackerName;
import com.belteria.qifteli.services.MusicManager;
import com.belteria.qifteli.services.PreferencesHelper;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;

public class CreateSongActivity extends Activity implements OnClickListener, OnCompleteListener<Void> {

	ImageView imgQ;
	ImageView imgW;
	ImageView imgE;
	ImageView imgR;
	ImageView imgT;
	ImageView imgY;
	ImageView imgU;
	ImageView imgI;
	ImageView imgO;
	ImageView imgP;
	ImageView imgA;
	ImageView imgS;
	ImageView imgD;
	ImageView imgF;

	/**
	 * Created in onCreate from the base context; it saves new songs and updates the notes of
	 * edited ones.
	 */
	MusicManager musicManager;
	EditText txtNotes;
	/**
	 * The latest playback thread, kept so the next playSong can interrupt it.
	 */
	Thread playerThread;

	EditText txtEmri;
	AlertDialog nameDialog;
	SweetAlertDialog sad;
	/**
	 * Set whenever the launching intent has any extras, even without song keys; saveSong uses it
	 * to choose updating in place over the name dialog.
	 */
	boolean isEdit = false;
	ImageButton btnBackSpace;

	/**
	 * The song being built or edited; its id defaults to a random UUID.
	 */
	Music musicToSave;

	LinearLayout adView;
	/**
	 * Created once and reused if initAds runs again.
	 */
	AdUtils adUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_song);
		initAds();
		btnBackSpace = findViewById(R.id.btnBackspace);

		initImgs();

		FirebaseRemoteUtils.getInstance().init(this);

		ActionBar ab = getActionBar();
		if (ab != null)
			ab.hide();

		txtNotes = findViewById(R.id.editText1);

		musicManager = new MusicManager(getBaseContext());

		txtNotes.setFilters(new InputFilter[] { filter });

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		initTxtNotesListener();

		Tracker tracker = ((MyApp) this.getApplication()).getTracker(TrackerName.GLOBAL_TRACKER);
		tracker.setScreenName("CreateSongActivity");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		musicToSave = new Music();
		musicToSave.setId(UUID.randomUUID().toString());
		// Load the song passed in for editing
		if (getIntent().getExtras() != null) {
			// Any extras mean edit mode, whichever song keys are present.
			isEdit = true;
			if (getIntent().hasExtra("songId")) {
				// An empty songId keeps the generated UUID instead of replacing it.
				if (!getIntent().getExtras().getString("songId").equals(""))
					musicToSave.setId(getIntent().getExtras().getString("songId"));
			}
			if (getIntent().hasExtra("songName")) {
				musicToSave.setName(getIntent().getExtras().getString("songName"));
			}
			if (getIntent().hasExtra("songNotes")) {
				musicToSave.setStringNotes(getIntent().getExtras().getString("songNotes"));
				// setText runs through the input filter, but a loaded string longer than one
				// character passes unchanged and silent, so no notes play while loading.
				txtNotes.setText(musicToSave.getStringNotes());
			}

		}
	}

	/**
	 * The banner is added only when the remote flag is on; otherwise the ad container stays empty.
	 */
	public void initAds() {
		if (FirebaseRemoteUtils.getInstance().ADSENSE_ENABLE_OR_DISBLED()) {
			if (adUtils == null)
				adUtils = new AdUtils(this);
			adView = findViewById(R.id.adView);
			adView.addView(adUtils.getBanner());
		}
	}

	private void initTxtNotesListener() {
		// Tapping the notes field hides the soft keyboard, so notes come from the key images or
		// hardware keys.
		txtNotes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		});
	}

	/**
	 * All fourteen key images share this activity as click listener; onClick tells them apart by
	 * view id.
	 */
	private void initImgs() {
		imgQ = findViewById(R.id.imgQ);
		imgW = findViewById(R.id.imgW);
		imgE = findViewById(R.id.imgE);
		imgR = findViewById(R.id.imgR);
		imgT = findViewById(R.id.imgT);
		imgY = findViewById(R.id.imgY);
		imgU = findViewById(R.id.imgU);
		imgI = findViewById(R.id.imgI);
		imgO = findViewById(R.id.imgO);
		imgP = findViewById(R.id.imgP);
		imgA = findViewById(R.id.imgA);
		imgS = findViewById(R.id.imgS);
		imgD = findViewById(R.id.imgD);
		imgF = findViewById(R.id.imgF);

		imgQ.setOnClickListener(this);
		imgW.setOnClickListener(this);
		imgE.setOnClickListener(this);
		imgR.setOnClickListener(this);
		imgT.setOnClickListener(this);
		imgY.setOnClickListener(this);
		imgU.setOnClickListener(this);
		imgI.setOnClickListener(this);
		imgO.setOnClickListener(this);
		imgP.setOnClickListener(this);
		imgA.setOnClickListener(this);
		imgS.setOnClickListener(this);
		imgD.setOnClickListener(this);
		imgF.setOnClickListener(this);
	}

	/**
	 * Returning null keeps the input and returning "" drops it. A one-character source that is not
	 * in the key map is dropped, and an accepted one is played as it is inserted. A deletion
	 * arrives as an empty source, and "" still deletes the range, so backspace keeps working.
	 * Longer sources, such as a paste or a loaded song, are kept without any check.
	 */
	InputFilter filter = (source, start, end, dest, dstart, dend) -> {
		if(source.length() <= 1) {
			if (!isNote(source)) {
				return "";
			} else {
				playSelectedNote(source);
			}

		}
        // Keep the input unchanged
        return null;
    };

	/**
	 * The suggested name is the my_song string plus the stored new-song counter; the counter is
	 * raised only when the success dialog is confirmed, so cancelling leaves the next suggestion
	 * unchanged.
	 */
	public void generateName() {
		sad = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);

		txtEmri = new EditText(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.song_name));

		txtEmri = new EditText(this);
		txtEmri.setSelectAllOnFocus(true);
		txtEmri.setText(getResources().getString(R.string.my_song) + " "
				+ PreferencesHelper.getNewSongCounter(getBaseContext()));
		builder.setView(txtEmri);
		builder.setPositiveButton(getResources().getString(R.string.btn_save), (dialog, which) -> {
			try {
				// A blank or whitespace-only name falls back to the default name.
				if (txtEmri.getText().toString().trim().equals("")) {
					txtEmri.setText(getResources().getString(R.string.my_song)
							+ " "
							+ PreferencesHelper
							.getNewSongCounter(getBaseContext()));
				}
				// The new-song path in saveSong builds a fresh Music, so the id is assigned here
				// if it is null or empty.
				if (musicToSave.getId() == null || musicToSave.getId().equals(""))
					musicToSave.setId(UUID.randomUUID().toString());
				musicToSave.setName(txtEmri.getText().toString());
				// If toJSON throws JSONException, the trace is printed and no success dialog
				// appears.
				musicManager.saveSong(musicToSave.toJSON());

				sad.setTitleText(getResources().getString(R.string.saved))
						.setContentText(
								getResources().getString(
										R.string.saved_info_msg))
						.setConfirmText(
								getResources().getString(R.string.btn_ok))
						.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								// Raising the counter moves the next default name on by one;
								// stop(null) ends any playback before the activity finishes.
								PreferencesHelper
										.saveNewSongCounter(
												getBaseContext(),
												PreferencesHelper
														.getNewSongCounter(getBaseContext()) + 1);
								sweetAlertDialog.cancel();
								stop(null);
								finish();
							}
						}).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}

		});

		nameDialog = builder.create();
		nameDialog.show();

	}

	/**
	 * Each accepted key plays on its own thread, with its sound looked up in the map for the
	 * current sound setting. A character without a sound id plays nothing, and each player is
	 * released when it completes.
	 */
	private void playSelectedNote(CharSequence input) {
		if (input != null) {
			Thread thread = new Thread(() -> {
				final HashMap<String, Integer> notesFromKeyboard = MusicManager.getNotesFromKeyboard(PreferencesHelper.getNotesSound(getBaseContext()));
				if (notesFromKeyboard != null) {
					Integer note = notesFromKeyboard.get(input.toString());
					if (note != null) {
						MediaPlayer mp = MediaPlayer.create(CreateSongActivity.this, note);
						mp.setOnCompletionListener(MediaPlayer::release);
						mp.start();
					}
				}

			});
			thread.start();
		}

	}

	private boolean isNote(CharSequence input) {
		// The map is rebuilt from the preference on every call, so a changed sound setting applies
		// from the next key; a null map rejects every character.
		final HashMap<String, Integer> keyboard = MusicManager.getNotesFromKeyboard(PreferencesHelper.getNotesSound(getBaseContext()));
		return keyboard != null && keyboard.containsKey(input.toString());
	}

	public void saveSong(View v) {

		String notes = txtNotes.getText().toString();
		// Whitespace-only notes show an error and save nothing.
		if (notes.trim().equals("")) {
			new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE)
					.setTitleText(getResources().getString(R.string.oops))
					.setContentText(getResources().getString(R.string.no_notes))
					.show();
			return;
		}

		// Editing writes the current text into the loaded song and shows the same success dialog;
		// confirming it also raises the new-song counter, as the new-song path does.
		if (isEdit) {
			musicToSave.setStringNotes(notes);
			musicManager.updateSongsNotes(musicToSave);

			sad = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE);
			sad.setTitleText(getResources().getString(R.string.saved))
					.setContentText(
							getResources().getString(R.string.saved_info_msg))
					.setConfirmText(getResources().getString(R.string.btn_ok))
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							PreferencesHelper.saveNewSongCounter(
									getBaseContext(),
									PreferencesHelper
											.getNewSongCounter(getBaseContext()) + 1);
							sweetAlertDialog.cancel();
							stop(null);
							finish();

						}
					}).show();

		} else {
			// A new song starts from a fresh Music carrying only the notes; generateName supplies
			// its id and name.
			musicToSave = new Music();
			musicToSave.setStringNotes(notes);

			generateName();

		}
	}

	public void doCancel(View v) {
		onBackPressed();
	}

	public void backspace(View v) {
		// Sends a delete key to the field, so it removes the character before the cursor like a
		// hardware backspace.
		txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_DEL));
	}

	public void pause(View v) {
		// The appended "_" goes through the input filter like a typed key, so it is kept only if
		// the current key map contains "_".
		txtNotes.append("_");
	}

	public void playSong(View v) {
		if (playerThread != null) {
			// An earlier thread still playing ends now instead of playing on beside the new one.
			playerThread.interrupt();
		}
		// Clearing the flag first matters: after an earlier stop or back press, the new loop would
		// otherwise end before playing its first note.
		stop = false;
		play(MusicManager.parseNotes(this, txtNotes.getText().toString()));
	}

	private void play(final List<Integer> parseNotes) {

		// The stop flag and the interrupt are checked only between notes, so a note already
		// started keeps sounding after a stop.
		playerThread = new Thread(() -> {
			int i = 0;
			// Play all the song
			while (i < parseNotes.size() && !stop) {
				MediaPlayer mp = MediaPlayer.create(CreateSongActivity.this, parseNotes.get(i));
				mp.setOnCompletionListener(MediaPlayer::release);
				MediaPlayer mpSecond = MediaPlayer.create(CreateSongActivity.this, MusicManager.getSecondSound(PreferencesHelper.getNotesSound(getBaseContext())));
				mpSecond.setOnCompletionListener(MediaPlayer::release);

				mp.start();
				// The "_" entry of the keyboard map is the pause. Every other note also starts the
				// second sound, which is created each step; the pause releases it unused.
				if (!parseNotes.get(i).equals(MusicManager.getNotesFromKeyboard(PreferencesHelper.getNotesSound(getBaseContext())).get("_"))) {
					mpSecond.start();
				} else {
					mpSecond.release();
				}
				try {
					// Notes start 150 ms apart: in a four-note song they start at 0, 150, 300 and
					// 450 ms, whatever each sound's length.
					Thread.sleep(150);
				} catch (InterruptedException e) {
					// A newer playSong took over.
					return;
				}

				i++;
			}

		});
		playerThread.start();
	}

	/**
	 * Written on the UI thread and read by the playback thread; volatile makes the write visible
	 * to the loop without locking.
	 */
	private volatile boolean stop = false;

	public void stop(View v) {
		stop = true;
	}

	@Override
	protected void onResume() {
		// While the activity is visible or starting, the hardware volume keys adjust the music
		// stream used for the notes.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		super.onResume();
	}

	@Override
	protected void onRestart() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		super.onRestart();
	}

	@Override
	protected void onStart() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		super.onStart();
	}

	@Override
	protected void onPause() {
		// When the activity is paused, stopped or destroyed, the volume keys go back to the system
		// stream.
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		setVolumeControlStream(AudioManager.STREAM_SYSTEM);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Setting the flag ends playback when the screen closes; doCancel also comes through here.
		stop = true;
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Each key image sends the key event for its letter into the notes field, so a tap is
		// filtered and played exactly like typing that letter; other ids are ignored.
		switch (v.getId()) {
			case R.id.imgA:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_A));
				break;
			case R.id.imgD:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_D));
				break;
			case R.id.imgE:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_E));
				break;
			case R.id.imgF:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_F));
				break;
			case R.id.imgI:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_I));
				break;
			case R.id.imgO:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_O));
				break;
			case R.id.imgP:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_P));
				break;
			case R.id.imgQ:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_Q));
				break;
			case R.id.imgR:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_R));
				break;
			case R.id.imgS:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_S));
				break;
			case R.id.imgT:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_T));
				break;
			case R.id.imgU:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_U));
				break;
			case R.id.imgW:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_W));
				break;
			case R.id.imgY:
				txtNotes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_Y));
				break;
			default:
				break;
		}
	}

	public void shareApp(View v) {

		// Shares the app's store link as plain text.
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		String url = "https://play.google.com/store/apps/details?id=com.belteria.qifteli";
		share.putExtra(Intent.EXTRA_TEXT, url);

		// Feed the content to Facebook only
		boolean found = false;
		PackageManager pm = getPackageManager();
		List<ResolveInfo> resInfo = pm.queryIntentActivities(share, 0);
		// Uses the first handler whose package name starts with com.facebook, in the order the
		// package manager returns them.
		for (ResolveInfo ri : resInfo) {
			if (ri.activityInfo.packageName.toLowerCase().startsWith("com.facebook")) {
				share.setPackage(ri.activityInfo.packageName);
				found = true;
				break;
			}
		}

		if (!found) {
			// No Facebook app, fall back to a generic share
			share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.putExtra(Intent.EXTRA_TEXT, url);
			share.setType("text/plain");
		}

		startActivity(share);

	}

	@Override
	public void onComplete(Task<Void> task) {
		FirebaseRemoteUtils.getInstance().activateFetched();
	}
}
