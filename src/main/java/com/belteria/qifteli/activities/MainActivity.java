/*
 * Plays a stored song of note characters in three modes: one note per phone shake through the
 * accelerometer, one note per swipe on an image, or the whole song on a background thread at a
 * speed set by a seek bar. onCreate picks the song from the "type" and "songIndex" extras, adds a
 * banner ad when remote config allows it, records an analytics screen view and passes on the
 * Firebase token. Shake and swipe share counter through getCounter and play, so each gesture plays
 * the next note and wraps at the end. Auto play is driven by the volatile stop flag and
 * playerThread, which the mode buttons and lifecycle callbacks set to end the loop. The edit
 * button may show a full-screen ad, then opens CreateSongActivity with this song and finishes.
 */
package com.belteria.qifteli.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.belteria.qifteli.R;
import com.belteria.qifteli.common.AccelerometerListener;
import com.belteria.qifteli.common.FirebaseRemoteUtils;
import com.belteria.qifteli.common.OnSwipeTouchListener;
import com.belteria.qifteli.domain.Music;
import com.belteria.qifteli.google.AdUtils;
import com.belteria.qifteli.google.MyApp;
import com.belteria.qifteli.google.TrackerName;
import com.belteria.qifteli.services.AccelerometerManager;
import com.belteria.qifteli.services.CommonServiceImpl;
import com.belteria.qifteli.services.MusicManager;
import com.belteria.qifteli.services.PreferencesHelper;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements AccelerometerListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, OnCompleteListener<Void> {

    /**
     * Values written to current when a mode is chosen; the stop button sets current back to -1.
     */
    private static final int SHAKE = 1;
    private static final int SWIPE = 2;
    private static final int PLAY = 3;
    /**
     * Speeds are the sleep in milliseconds between notes in auto play; the seek bar spans
     * MAX_SPEED - MIN_SPEED = 100 steps, and progress p gives a delay of 200 - p, so the starting
     * progress 50 gives 150 ms.
     */
    private static final int MIN_SPEED = 100;
    private static final int MAX_SPEED = 200;
    private static final int NORMAL_SPEED = 150;
    ImageButton btnShake;
    ImageButton btnSwipe;
    ImageButton btnPlay;
    ImageButton btnStop;
    ImageButton btnEdit;
    ImageView imgSwipe;
    SeekBar seekTime;
    TextView txtTitle;
    LinearLayout adView;
    MusicManager mm;
    Music songToPlay;
    Thread playerThread;
    MyTimerTask myTimerTask;
    Timer timer;
    private int current = -1;
    /**
     * True for the 80 ms after a shake note; it makes onShake drop shakes in that window and is
     * cleared by MyTimerTask.
     */
    boolean running = false;
    int counter = 0;
    /**
     * Volatile because the main thread sets it and the player thread reads it before each note.
     */
    private volatile boolean stop = false;
    /**
     * Read by the player thread before every sleep, so a seek bar change takes effect from the
     * next note.
     */
    private int currentSpeed = NORMAL_SPEED;
    /**
     * Keeps doAutoPlay from starting a second player thread; cleared by the player thread when its
     * loop ends, by the stop button and by switching to shake or swipe.
     */
    private boolean isPlaying = false;
    AdUtils adUtils;
    /**
     * Set once an interstitial has been shown, after which the edit button goes straight to the
     * editor.
     */
    boolean fullScreenShown = false;
    LinearLayout linearQiftelia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        linearQiftelia = findViewById(R.id.linearQiftelia);

        // initAds, called next, reads its ad flag from the same FirebaseRemoteUtils instance, so
        // it is initialised first.
        FirebaseRemoteUtils.getInstance().init(this);
        initAds();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        initScreen();

        mm = new MusicManager(getBaseContext());
        // The song is looked up only when both extras are present; type and songIndex together
        // select it through MusicManager.
        if (getIntent().getExtras() != null && getIntent().hasExtra("type") && getIntent().hasExtra("songIndex")) {
            int type = getIntent().getExtras().getInt("type");
            int songIndex = getIntent().getExtras().getInt("songIndex");
            songToPlay = mm.getSongByIndexAndType(songIndex, type);
        }
        txtTitle.setText(songToPlay.getName());

        Tracker mTracker = ((MyApp) getApplication()).getTracker(TrackerName.GLOBAL_TRACKER);
        mTracker.setScreenName("MainActivity");
        mTracker.send(new HitBuilders.AppViewBuilder().build());

        // The token is stored as pending first, so saveGcmRegIdIfNeeded can send a token found in
        // this same call.
        loadFirebaseNotification();
        saveGcmRegIdIfNeeded();
    }

    /**
     * Sends the pending registration id kept in preferences; a null or empty value means nothing
     * is pending and nothing is sent.
     */
    private void saveGcmRegIdIfNeeded() {
        String gcmRegIdNeedToSave = PreferencesHelper.getGCMRegIdNeedToSave(getBaseContext());
        if (gcmRegIdNeedToSave != null && !gcmRegIdNeedToSave.equals("")) {
            CommonServiceImpl.getInstance().sendRegistrationToServer(gcmRegIdNeedToSave, getBaseContext());
        }
    }

    /**
     * Stores the current Firebase token as pending when it is non-null and non-empty; the token is
     * fetched again for each check.
     */
    private void loadFirebaseNotification() {
        if (FirebaseInstanceId.getInstance() != null && FirebaseInstanceId.getInstance().getToken() != null) {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            if (refreshedToken != null && !refreshedToken.equals("")) {
                System.out.println("Token received");
                PreferencesHelper.saveGCMRegIdNeedToSave(getBaseContext(), refreshedToken);
            }
        }
    }

    /**
     * The banner is added to adView only when the remote flag is on; adUtils is created lazily and
     * shared with initFullScreenAd.
     */
    public void initAds() {
        if (FirebaseRemoteUtils.getInstance().ADSENSE_ENABLE_OR_DISBLED()) {
            if (adUtils == null) {
                adUtils = new AdUtils(this);
            }
            adView = findViewById(R.id.adView);
            adView.addView(adUtils.getBanner());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Called from onCreate and again from every onResume, rebinding the views and click listeners.
     */
    public void initScreen() {
        btnShake = findViewById(R.id.btnShake);
        btnSwipe = findViewById(R.id.btnSwipe);
        btnPlay = findViewById(R.id.btnPlay);
        btnStop = findViewById(R.id.btnStop);
        btnEdit = findViewById(R.id.btnEdit);
        imgSwipe = findViewById(R.id.imgSwipe);
        seekTime = findViewById(R.id.seekTime);
        txtTitle = findViewById(R.id.txtTitle);
        btnShake.setOnClickListener(this);
        btnSwipe.setOnClickListener(this);
        btnPlay.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        btnEdit.setOnClickListener(this);

        // While this screen is visible the volume keys control the music stream; onStop and
        // onDestroy switch them back to the system stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

    }

    /**
     * Shown when auto play starts. On later calls the listener attached earlier is still set, so
     * moving the bar back to 50 also resets currentSpeed to 150 through onProgressChanged.
     */
    public void initSeekBar() {
        seekTime = findViewById(R.id.seekTime);
        seekTime.setMax(MAX_SPEED - MIN_SPEED);
        seekTime.setProgress(NORMAL_SPEED - MIN_SPEED);
        seekTime.setOnSeekBarChangeListener(this);
        seekTime.setVisibility(View.VISIBLE);
    }

    // Init Swipe
    private void initSwipe() {

        // Each swipe on the image plays the next note; stopSwipe removes this listener when
        // another mode is chosen.
        imgSwipe.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipe() {
                play();
            }

        });

    }

    private void stopSwipe() {

        imgSwipe.setOnTouchListener(null);

    }

    // Plays one note per shake, ignoring further shakes for 80 ms
    @Override
    public void onShake(float force) {
        if (running)
            return;

        // Each Timer runs its own background thread, so the previous one is cancelled before a new
        // one is made.
        if (this.timer != null)
            this.timer.cancel();
        this.timer = new Timer();
        this.myTimerTask = new MyTimerTask();
        play();
        running = true;
        this.timer.schedule(myTimerTask, 80);
    }

    /**
     * Runs on the Timer's background thread and clears running through runOnUiThread, so the flag
     * is written on the main thread.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(() -> {
                running = false;
            });
        }

    }

    /**
     * Left empty: only whole shakes, delivered through onShake, play notes.
     */
    @Override
    public void onAccelerationChanged(float x, float y, float z) {

    }

    @Override
    public void onResume() {
        initScreen();
        super.onResume();
    }

    @Override
    public void onStop() {
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        // Makes a running auto play loop leave at its next note; the accelerometer listener is
        // released as well.
        stop = true;

        stopShake();
        super.onStop();
    }

    // Stop Shake
    private void stopShake() {
        if (AccelerometerManager.isListening()) {
            // Stop Acceleration Sensor and Unregister the Listener
            AccelerometerManager.stopListening();
        }
    }

    /**
     * Starts a new thread that plays each character of notes as one note, waiting currentSpeed ms
     * between notes.
     */
    public void playSong(final String notes) {
        // A thread stopped but still sleeping out its note ends now, before it could see stop
        // cleared below and play on beside the new one.
        if (playerThread != null) {
            playerThread.interrupt();
        }
        stop = false;
        playerThread = new Thread(() -> {
            for (int i = 0; i < notes.length(); i++) {
                if (stop) {
                    break;
                }
                // A fresh MediaPlayer is made per note and released when it finishes; the sound
                // set is read from preferences each time, so a change applies mid-song.
                MediaPlayer player = MediaPlayer.create(MainActivity.this, MusicManager.getNote(PreferencesHelper.getNotesSound(getBaseContext()),
                        String.valueOf(notes.charAt(i))));
                player.setOnCompletionListener(MediaPlayer::release);
                MediaPlayer player2 = MediaPlayer.create(MainActivity.this, MusicManager.getSecondSound(PreferencesHelper.getNotesSound(getBaseContext())));
                player2.setOnCompletionListener(MediaPlayer::release);
                player.start();
                // The second sound is layered on every note except "_"; for "_" its player is
                // released at once without playing.
                if (!String.valueOf(notes.charAt(i)).equals("_")) {
                    player2.start();
                } else {
                    player2.release();
                }
                try {
                    Thread.sleep(currentSpeed);
                } catch (InterruptedException e) {
                    // A newer playSong took over.
                    return;
                }
            }
            // Played to the end or stopped: Play may start the song again. The views are changed
            // through runOnUiThread because this loop runs off the main thread.
            runOnUiThread(() -> {
                isPlaying = false;
                btnStop.setVisibility(View.INVISIBLE);
            });
        });
        playerThread.start();

    }

    @Override
    public void onDestroy() {
        setVolumeControlStream(AudioManager.STREAM_SYSTEM);
        // Same shutdown as onStop, in case playback is still running when the activity is
        // destroyed.
        stop = true;

        stopShake();
        super.onDestroy();
    }

    // Returns the current note index and advances it, wrapping to 0 past the end
    private int getCounter() {
        // counter holds the index to return next, or the song length once the last note has been
        // returned; then the call returns 0 and leaves 1. For a three-note song successive calls
        // return 0, 1, 2, 0, 1, 2, ...
        return counter++ >= songToPlay.getStringNotes().length() ? (counter = 1) - 1
                : counter - 1;
    }

    /*
     * Start Melody
     */
    private void play() {

        // counter is shared by shake and swipe and is not reset when the mode changes, so a new
        // mode carries on from the current note.
        int index = getCounter();
        MediaPlayer player = MediaPlayer.create(MainActivity.this, MusicManager.getNote(PreferencesHelper.getNotesSound(getBaseContext()),
                String.valueOf(songToPlay.getStringNotes().charAt(index))));
        player.setOnCompletionListener(MediaPlayer::release);
        if (songToPlay != null) {
            player.start();
        }
    }

    /*
     * Show dialog with Information
     */
    private void showDialog(final String message) {
        // Info dialog titled with R.string.info and showing the given message.
        new SweetAlertDialog(this)
                .setTitleText(getResources().getString(R.string.info))
                .setContentText(message).show();
    }

    /**
     * Ends auto play through stop and turns off shake before enabling swipe; btnStop is hidden
     * later by the player thread once its loop sees stop.
     */
    private void doSwipe() {
        current = SWIPE;
        stop = true;
        isPlaying = false;
        stopShake();
        showDialog(getResources().getString(R.string.swipe_desc));
        seekTime.setVisibility(View.INVISIBLE);
        imgSwipe.setVisibility(View.VISIBLE);
        imgSwipe.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_swipe_qifteli, null));
        initSwipe();

    }

    /**
     * Mirror of doSwipe: removes the swipe listener and starts the accelerometer instead, with the
     * same image shown.
     */
    private void doShake() {
        current = SHAKE;
        stop = true;
        isPlaying = false;
        stopSwipe();
        showDialog(getResources().getString(R.string.shake_desc));
        seekTime.setVisibility(View.INVISIBLE);
        imgSwipe.setVisibility(View.VISIBLE);
        imgSwipe.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_swipe_qifteli, null));
        initShake();
    }

    private void doAutoPlay() {
        current = PLAY;
        // Repeated Play taps during playback return here, so only one player thread runs at a
        // time; current is still set to PLAY.
        if (isPlaying) {
            return;
        }
        stopSwipe();
        stopShake();
        isPlaying = true;
        initSeekBar();
        btnStop.setVisibility(View.VISIBLE);
        playSong(songToPlay.getStringNotes());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

        // Progress 0 gives 200 ms per note, the slowest, and progress 100 gives 100 ms, the
        // fastest.
        currentSpeed = MAX_SPEED - progress;
    }

    @Override
    public void onClick(View v) {
        // Each mode button shows its own icon as selected and resets the other two before
        // switching mode.
        switch (v.getId()) {
            case R.id.btnEdit:
                // The first tap tries a full-screen ad, and every path of initFullScreenAd ends in
                // goToEdit.
                if (fullScreenShown) {
                    goToEdit();
                } else {
                    initFullScreenAd();
                }

                break;
            case R.id.btnPlay:
                btnSwipe.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_swipe, null));
                btnShake.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shake, null));
                btnPlay.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_play_selected, null));
                doAutoPlay();
                break;
            case R.id.btnShake:
                btnSwipe.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_swipe, null));
                btnShake.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shake_selected, null));
                btnPlay.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_play, null));
                doShake();
                break;
            case R.id.btnSwipe:
                btnSwipe.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_swipe_selected, null));
                btnShake.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_shake, null));
                btnPlay.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_play, null));
                doSwipe();
                break;
            case R.id.btnStop:
                // Only the auto play loop is ended here, at its next note; the seek bar and stop
                // button are hidden at once.
                current = -1;
                isPlaying = false;
                stop = true;
                seekTime.setVisibility(View.INVISIBLE);
                btnStop.setVisibility(View.INVISIBLE);
                btnPlay.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_play, null));
                break;

        }

    }

    /**
     * Passes the song's id, notes and name to the editor and finishes this activity, so Back from
     * the editor does not return here.
     */
    private void goToEdit() {
        Intent goToEdit = new Intent(this, CreateSongActivity.class);
        goToEdit.putExtra("songId", songToPlay.getId());
        goToEdit.putExtra("songNotes", songToPlay.getStringNotes());
        goToEdit.putExtra("songName", songToPlay.getName());

        startActivity(goToEdit);
        finish();
    }

    public void initFullScreenAd() {
        // goToEdit runs when the full-screen flag is off, when the ad fails to load, when it fails
        // to show and when it is dismissed.
        if (FirebaseRemoteUtils.getInstance().ADSENSE_ENABLE_OR_DISBLED_FULLSCREEN()) {
            if (adUtils == null) {
                adUtils = new AdUtils(this);
            }
            adUtils.getFullScreen(new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when ad fails to show.
                            System.out.println("onAdFailedToShowFullScreenContent");
                            goToEdit();
                            super.onAdFailedToShowFullScreenContent(adError);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when ad is shown.
                            System.out.println("onAdShowedFullScreenContent");
                            super.onAdShowedFullScreenContent();

                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when ad is dismissed.
                            System.out.println("onAdDismissedFullScreenContent");
                            goToEdit();
                            super.onAdDismissedFullScreenContent();
                        }

                        @Override
                        public void onAdImpression() {
                            // Called when an impression is recorded for an ad.
                            System.out.println("onAdImpression");
                            super.onAdImpression();
                        }
                    });
                    // fullScreenShown is set right after show is called, before the dismiss
                    // callback opens the editor.
                    interstitialAd.show(MainActivity.this);
                    fullScreenShown = true;
                    super.onAdLoaded(interstitialAd);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    System.out.println("onAdFailedToLoad");
                    goToEdit();
                    super.onAdFailedToLoad(loadAdError);
                }
            });
        } else {
            goToEdit();
        }
    }

    /*
     * Init Shake Listener
     */
    private void initShake() {
        // On a device without a supported accelerometer no listener starts and shakes play
        // nothing.
        if (AccelerometerManager.isSupported(this)) {

            // Start Accelerometer Listening
            AccelerometerManager.startListening(this);
        }
    }

    public void selectCrisp(final View view) {
        // The values NOTES_CRISP and NOTES_FULL are what getNotesSound later returns when note
        // samples are chosen.
        PreferencesHelper.saveNotesSound(getBaseContext(), MusicManager.NOTES_CRISP);
    }

    /**
     * Stores NOTES_FULL, which the next note played, in any mode, picks up.
     */
    public void selectFull(final View view) {
        PreferencesHelper.saveNotesSound(getBaseContext(), MusicManager.NOTES_FULL);
    }

    @Override
    public void onComplete(Task<Void> task) {
        FirebaseRemoteUtils.getInstance().activateFetched();
    }
}
