/*
 * Tests the song list: its two tabs, the built-in default songs, and the user songs read from
 * preferences and read again on resume. It also covers opening a song after the activity is
 * recreated, the double back press to exit, and deleting a user song by swiping its row. SONGS is
 * shared with CreateSongTest, and swipe drives a slow drag across the first row.
 */
package com.belteria.qifteli;

import static com.belteria.qifteli.AppHost.names;
import static com.belteria.qifteli.AppHost.tab;
import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.belteria.qifteli.activities.MainActivity;
import com.belteria.qifteli.activities.SongListActivityNew;
import com.belteria.qifteli.services.PreferencesHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {

    /**
     * Two user songs written with unquoted keys and single quotes, which the app's parser accepts.
     */
    static final String SONGS = "[{id:'1',name:'Alpha',stringNotes:'qw'},{id:'2',name:'Beta',stringNotes:'er'}]";

    @Test
    public void browseShowsBothTabsAndRereadsOnResume() throws Exception {
        // keeps the song server down even when another process listens on its port
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // With the server kept down, tab 0 shows the 12 built-in songs, beginning with the three
        // names below.
        PreferencesHelper.saveUserMusic(RuntimeEnvironment.getApplication(), "[{id:'1',name:'Alpha',stringNotes:'qw'}]");
        ActivityController<SongListActivityNew> c = AppHost.openSongList();
        TabLayout tabs = c.get().findViewById(R.id.tabs);
        assertEquals("Default songs", tabs.getTabAt(0).getText());
        assertEquals("Your songs", tabs.getTabAt(1).getText());
        assertEquals(12, tab(c.get(), 0).getAdapter().getCount());
        assertEquals(List.of("Shota", "Shota 2", "Sali Mani"), names(tab(c.get(), 0)).subList(0, 3));
        assertEquals(List.of("Alpha"), names(tab(c.get(), 1)));

        // The new list is saved and the activity is paused and resumed, so tab 1 is read again.
        PreferencesHelper.saveUserMusic(c.get(), SONGS);
        c.pause().resume();
        assertEquals(List.of("Alpha", "Beta"), names(tab(c.get(), 1)));
    }

    @Test
    public void recreatedListStillOpensSongs() throws Exception {
        ActivityController<SongListActivityNew> c = AppHost.openSongList();
        // After recreate, a tap on row 0 of the default tab must still open MainActivity.
        c.recreate();
        tab(c.get(), 0).performItemClick(null, 0, 0);
        assertTrue(AppHost.follow(c.get()) instanceof MainActivity);
    }

    @Test
    public void backTwiceWithin2sExits() throws Exception {
        Activity list = AppHost.openSongList().get();
        // The first press only shows the toast.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertEquals("Press back again to exit!", ShadowToast.getTextOfLatestToast());
        // 2.1 s later the window has passed, so this press only warns again; the next one comes
        // 1.5 s after it, within 2 s, and finishes.
        AppHost.idle(2100);
        list.onBackPressed();
        assertFalse(list.isFinishing());
        AppHost.idle(1500);
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    /** Drags the first row sideways by dx, slowly (no fling), once the list has laid out its rows. */
    static void swipe(ListView list, float dx) throws InterruptedException {
        assertTrue(AppHost.waitFor(() -> list.getChildCount() > 0));
        View row = list.getChildAt(0);
        // Vertical middle of the first row, so every event lands on it.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Events come at t, t + 500 and t + 1000 ms; the down is at x 10 and the move and up
            // at 10 + dx, so the slow pace keeps it from being a fling.
            MotionEvent e = MotionEvent.obtain(t, t + 500 * i, actions[i], i == 0 ? 10 : 10 + dx, y, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        // Gives the row animation and the deletion time to finish.
        AppHost.idle(1000);
    }

    @Test
    public void swipeDeletesSavedSong() throws Exception {
        PreferencesHelper.saveUserMusic(RuntimeEnvironment.getApplication(), SONGS);
        ListView songs = tab(AppHost.openSongList().get(), 1);
        // A drag of 70% of the width removes the first song, Alpha, from the list and from the
        // store.
        swipe(songs, songs.getWidth() * 0.7f);
        assertEquals(List.of("Beta"), names(songs));
        String stored = PreferencesHelper.getUserMusic(RuntimeEnvironment.getApplication());
        assertTrue(stored.contains("Beta") && !stored.contains("Alpha"));
    }

    @Test
    public void shortDragKeepsSong() throws Exception {
        PreferencesHelper.saveUserMusic(RuntimeEnvironment.getApplication(), SONGS);
        ListView songs = tab(AppHost.openSongList().get(), 1);
        // A drag of 30% of the width keeps both songs, so the delete threshold lies between 30%
        // and 70%.
        swipe(songs, songs.getWidth() * 0.3f);
        assertEquals(List.of("Alpha", "Beta"), names(songs));
        assertTrue(PreferencesHelper.getUserMusic(RuntimeEnvironment.getApplication()).contains("Alpha"));
    }
}
