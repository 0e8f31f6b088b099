/*
 * Drives the song editor under Robolectric, from opening it off the song list to saving, sharing
 * or cancelling. Each test checks what the notes field holds, how many sounds were set up, what
 * the stored user songs contain and which dialog or intent follows. The shadowed media player
 * reports every data source it is given to one provider, which bumps a counter, so the sound count
 * shows how often the editor played something. AppHost helpers start activities, follow the one a
 * click opened and wait for conditions.
 */
package com.belteria.qifteli;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.belteria.qifteli.activities.CreateSongActivity;
import com.belteria.qifteli.activities.SongListActivityNew;
import com.belteria.qifteli.services.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CreateSongTest {

    /**
     * JUnit builds a new instance for each test, so the count starts at zero in every test.
     */
    final AtomicInteger sounds = new AtomicInteger();

    @Before
    public void sounds() {
        // Any player given a source asks this provider for its info, so each sound adds one;
        // MediaInfo(100, 0) reports a 100 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            sounds.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    /**
     * findViewsWithText matches views whose text contains the string, ignoring case, and the first
     * match is clicked; found.get(0) throws if nothing matches, which fails the test.
     */
    static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Returns the activity that the create button's click started, taken from the list through
     * AppHost.follow.
     */
    static Activity openEditor(ActivityController<SongListActivityNew> list) throws Exception {
        list.get().findViewById(R.id.btnCreate).performClick();
        return AppHost.follow(list.get());
    }

    /**
     * The user songs come back as one stored string, so tests check them by substring.
     */
    static String stored() {
        return PreferencesHelper.getUserMusic(RuntimeEnvironment.getApplication());
    }

    @Test
    public void composePlaySaveAndReturnToList() throws Exception {
        ActivityController<SongListActivityNew> list = AppHost.openSongList();
        Activity editor = openEditor(list);
        EditText notes = editor.findViewById(R.id.editText1);
        // Each note image adds its letter to the notes, which gives "qwe" here.
        for (int id : new int[] {R.id.imgQ, R.id.imgW, R.id.imgE}) {
            editor.findViewById(id).performClick();
        }
        // The key events and the appended digit go straight to the field; the assertion below
        // keeps only r of them, with "_" added by the Pause button.
        notes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_R));
        notes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Z));
        notes.append("1");
        tap(editor, "Pause");
        assertEquals("qwer_", notes.getText().toString());
        editor.findViewById(R.id.btnBackspace).performClick();
        assertEquals("qwer", notes.getText().toString());
        // Five sounds are expected from the entries so far, and the count is polled until it gets
        // there.
        assertTrue(AppHost.waitFor(() -> sounds.get() == 5));

        // Playing "qwer" raises the count from 5 to 13, so 8 lookups for 4 notes, two per note.
        tap(editor, "Play");
        assertTrue(AppHost.waitFor(() -> sounds.get() == 13));
        tap(editor, "Play");
        tap(editor, "Stop");
        Thread.sleep(1000);
        // After a second, fewer than 8 more lookups (one full run) may have happened, so Stop cut
        // the second playback short.
        assertTrue(sounds.get() < 13 + 8);

        tap(editor, "Save");
        // Save first asks for a name in a plain AlertDialog, prefilled with "My song 1".
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("My song 1", ((EditText) Shadows.shadowOf(name).getView()).getText().toString());
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets queued work run so the save has finished before the preferences are read.
        AppHost.idle(0);
        assertTrue(stored().contains("\"My song 1\"") && stored().contains("qwer"));
        // After saving, a success SweetAlertDialog appears, and its confirm button finishes the
        // editor.
        SweetAlertDialog saved = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, saved.getAlerType());
        saved.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(editor.isFinishing());

        // Pausing and resuming makes the list read the songs again; it is expected to show tab 1
        // with the new song.
        list.pause().resume();
        assertEquals(1, ((ViewPager) list.get().findViewById(R.id.pager)).getCurrentItem());
        assertEquals(List.of("My song 1"), AppHost.names(AppHost.tab(list.get(), 1)));
    }

    @Test
    public void playingAPauseReleasesItsUnusedSecondSound() throws Exception {
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Activity editor = openEditor(AppHost.openSongList());
        tap(editor, "Pause");
        tap(editor, "Play");
        // Pause and then Play create three players, and none may stay PREPARED, so the pause's
        // second sound, which is never started, is released.
        assertTrue(AppHost.waitFor(() -> players.size() == 3
                && players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.PREPARED)));
    }

    @Test
    public void saveWithoutNotesFailsAndCancelGoesBack() throws Exception {
        Activity editor = openEditor(AppHost.openSongList());
        // With empty notes, Save shows an error dialog and never asks for a name.
        tap(editor, "Save");
        SweetAlertDialog error = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(SweetAlertDialog.ERROR_TYPE, error.getAlerType());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(editor, "Cancel");
        assertTrue(editor.isFinishing());
        // Cancel leaves the editor and nothing has been stored.
        assertEquals("", stored());
    }

    @Test
    public void editReplacesNotesOfSavedSong() throws Exception {
        PreferencesHelper.saveUserMusic(RuntimeEnvironment.getApplication(), SongListTest.SONGS);
        AppHost.startProcess();
        // Opening the editor with these extras edits song 1, "Alpha", whose notes are "qw".
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), CreateSongActivity.class)
                .putExtra("songId", "1").putExtra("songName", "Alpha").putExtra("songNotes", "qw");
        Activity editor = AppHost.start(CreateSongActivity.class, edit);
        ((EditText) editor.findViewById(R.id.editText1)).append("e");
        tap(editor, "Save");
        // Saving an existing song asks for no name; the latest dialog is already the success
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertTrue(editor.isFinishing());
        // split returns n + 1 pieces for n inner matches, so this counts "stringNotes": still 2
        // songs, meaning the edit replaced song 1 instead of adding a third.
        assertEquals(2, stored().split("stringNotes").length - 1);
        // The rewritten store holds standard JSON with quoted keys, even though SONGS was saved
        // with single quotes.
        assertTrue(stored().contains("{\"id\":\"1\",\"name\":\"Alpha\",\"stringNotes\":\"qwe\"}"));
    }

    @Test
    public void shareSendsStoreLinkToFacebookWhenInstalled() throws Exception {
        Activity editor = openEditor(AppHost.openSongList());
        tap(editor, "Share");
        // With no share target registered, Share starts a plain ACTION_SEND with the store link
        // and no package, so any app may take it.
        Intent plain = Shadows.shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, plain.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.belteria.qifteli",
                plain.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(plain.getPackage());

        // Registers an activity in the named package for text/plain ACTION_SEND, so the package
        // manager now resolves one.
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        Shadows.shadowOf(editor.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        // Once that package resolves, Share aims the same text at it.
        tap(editor, "Share");
        Intent shared = Shadows.shadowOf(editor).getNextStartedActivity();
        assertEquals("com.facebook.katana", shared.getPackage());
        assertEquals(plain.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
