package com.belteria.qifteli;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.belteria.qifteli.activities.SongListActivityNew;
import com.belteria.qifteli.activities.SplashActivity;
import com.belteria.qifteli.services.PreferencesHelper;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {

    static final String SONGS = "[{id:'1',name:'Alpha',stringNotes:'qw'},{id:'2',name:'Beta',stringNotes:'er'}]";

    /** Starts the app from its launcher, answers the language dialog with English, opens the list. */
    static ActivityController<SongListActivityNew> openList() throws Exception {
        AppHost.startProcess();
        Activity splash = AppHost.start(SplashActivity.class, null);
        AppHost.idle(3000);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        return Robolectric.buildActivity(SongListActivityNew.class,
                Shadows.shadowOf(splash).getNextStartedActivity()).setup();
    }

    /** The ListView of tab 0 (default songs) or 1 (your songs). */
    static ListView tab(Activity list, int index) {
        Fragment tab = ((SongListActivityNew) list).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SongListActivityNew.SimpleFragment).skip(index).findFirst().get();
        return tab.getView().findViewById(R.id.listSongs);
    }

    static String names(ListView view) {
        ListAdapter a = view.getAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            s.append(a.getItem(i)).append(';');
        }
        return s.toString();
    }

    @Test
    public void browseShowsBothTabsAndRereadsOnResume() throws Exception {
        // keeps the song server down even when another process listens on its port
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        PreferencesHelper.saveUserMusic(RuntimeEnvironment.getApplication(), "[{id:'1',name:'Alpha',stringNotes:'qw'}]");
        ActivityController<SongListActivityNew> c = openList();
        TabLayout tabs = c.get().findViewById(R.id.tabs);
        assertEquals("Default songs", tabs.getTabAt(0).getText());
        assertEquals("Your songs", tabs.getTabAt(1).getText());
        assertEquals(12, tab(c.get(), 0).getAdapter().getCount());
        assertTrue(names(tab(c.get(), 0)).startsWith("Shota;Shota 2;Sali Mani;"));
        assertEquals("Alpha;", names(tab(c.get(), 1)));

        PreferencesHelper.saveUserMusic(c.get(), SONGS);
        c.pause().resume();
        assertEquals("Alpha;Beta;", names(tab(c.get(), 1)));
    }

    @Test
    public void backTwiceWithin2sExits() throws Exception {
        Activity list = openList().get();
        list.onBackPressed();
        assertFalse(list.isFinishing());
        assertEquals("Press back again to exit!", ShadowToast.getTextOfLatestToast());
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
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + 500 * i, actions[i], i == 0 ? 10 : 10 + dx, y, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        AppHost.idle(1000);
    }

    @Test
    public void swipeDeletesSavedSong() throws Exception {
        PreferencesHelper.saveUserMusic(RuntimeEnvironment.getApplication(), SONGS);
        ListView songs = tab(openList().get(), 1);
        swipe(songs, songs.getWidth() * 0.7f);
        assertEquals("Beta;", names(songs));
        String stored = PreferencesHelper.getUserMusic(RuntimeEnvironment.getApplication());
        assertTrue(stored.contains("Beta") && !stored.contains("Alpha"));
    }

    @Test
    public void shortDragKeepsSong() throws Exception {
        PreferencesHelper.saveUserMusic(RuntimeEnvironment.getApplication(), SONGS);
        ListView songs = tab(openList().get(), 1);
        swipe(songs, songs.getWidth() * 0.3f);
        assertEquals("Alpha;Beta;", names(songs));
        assertTrue(PreferencesHelper.getUserMusic(RuntimeEnvironment.getApplication()).contains("Alpha"));
    }
}
