/*
 * Tests the player screen for one saved user song, "Trio", whose notes are "q_w". It covers play,
 * swipe and shake modes, the choice of sound set, and the Edit button. Every MediaPlayer shadow
 * and its creation time are recorded in creation order; played() keeps those that reached STARTED,
 * so the tests read the played sequence as raw resource ids. Touch events are built by hand for
 * swipes, and accelerometer readings are sent through the shadow sensor manager for shakes.
 */
package com.belteria.qifteli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belteria.qifteli.activities.CreateSongActivity;
import com.belteria.qifteli.services.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Raw resource ids that appear in the expected sequences: the crisp q, w and second sounds,
     * and the empty sound used for a pause.
     */
    private static final int Q = R.raw.crisp_q, W = R.raw.crisp_w, SECOND = R.raw.crisp_second, REST = R.raw.empty;
    /**
     * Copy-on-write lists, since the create listener may add to them while a test reads them.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    private final List<Long> created = new CopyOnWriteArrayList<>();
    private FragmentActivity list;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One user song, "Trio", with notes q, pause, w.
        PreferencesHelper.saveUserMusic(context, "[{\"id\":\"u1\",\"name\":\"Trio\",\"stringNotes\":\"q_w\"}]");
        // Every source reports 100,000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            created.add(System.nanoTime());
            players.add(shadow);
        });
        // Each test starts on the song list with this song in tab 1.
        list = AppHost.openSongList().get();
    }

    /** Taps a row of a tab (0 default songs, 1 your songs) and opens the player it asks for. */
    private Activity tap(int tab, int row) throws Exception {
        ListView songs = AppHost.tab(list, tab);
        // Clicks the row with a newly built row view and returns the activity the click started.
        songs.performItemClick(songs.getAdapter().getView(row, null, songs), row, row);
        return AppHost.follow(list);
    }

    private static String title(Activity player) {
        return ((TextView) player.findViewById(R.id.txtTitle)).getText().toString();
    }

    /** Resource ids of the players that were started, in order of creation. */
    private List<Integer> played() {
        // Only players in STARTED count, so released or never-started players are left out; the
        // order is the order of creation.
        List<Integer> ids = new ArrayList<>();
        players.stream().filter(p -> p.getState() == ShadowMediaPlayer.State.STARTED)
                .forEach(p -> ids.add(p.getSourceResId()));
        return ids;
    }

    /**
     * A String button is found by the text it contains, and anything else is taken as a view id.
     */
    private static void click(Activity a, Object button) {
        ArrayList<View> found = new ArrayList<>();
        if (button instanceof String) {
            a.getWindow().getDecorView().findViewsWithText(found, (String) button, View.FIND_VIEWS_WITH_TEXT);
        } else {
            found.add(a.findViewById((Integer) button));
        }
        found.get(0).performClick();
    }

    /** One gesture over the view: down at x 100, then moves to the given x. */
    private static void swipe(View view, float... xs) {
        // Every event shares down time t; each move comes 10 ms after the previous one and the up
        // comes at the last x, so swipe(v, 150, 50) goes right, then left.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (float x : xs) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, x, 100, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, xs[xs.length - 1], 100, 0));
    }

    private static ShadowSensorManager sensors() {
        return Shadows.shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    /** A reading whose force (magnitude above gravity) is the given one. */
    private static void shake(float force) {
        // The z value is gravity plus force, so the magnitude above gravity equals the force; it
        // is sent through the first accelerometer, which the test must add first.
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors().getSensorList(Sensor.TYPE_ACCELEROMETER).get(0))
                .setValues(new float[]{0, 0, SensorManager.GRAVITY_EARTH + force}).build());
    }

    /** Lets MainActivity's 80 ms timer and then the shake interval pass. */
    private static void pause(long millis) throws InterruptedException {
        // A real 150 ms sleep lets the 80 ms timer fire, and idle then moves the clock on by
        // millis.
        Thread.sleep(150);
        AppHost.idle(millis);
    }

    @Test
    public void tapOnEitherTabOpensThePlayerWithTheSongsName() throws Exception {
        // A song server running on this machine may supply the default songs, so the last row is read.
        ListView defaults = AppHost.tab(list, 0);
        // Index of the last row, whose item text must match the player's title.
        int last = defaults.getCount() - 1;
        assertEquals(defaults.getAdapter().getItem(last).toString(), title(tap(0, last)));
        assertEquals("Trio", title(tap(1, 0)));
    }

    @Test
    public void playPlaysEveryNoteAtTheSeekBarsTempoAndStopEndsIt() throws Exception {
        Activity main = tap(1, 0);
        click(main, R.id.btnPlay);
        ((SeekBar) main.findViewById(R.id.seekTime)).setProgress(0); // 200 ms a note
        // "q_w" gives five started players: Q then SECOND for q, REST for the pause, W then SECOND
        // for w.
        assertTrue(AppHost.waitFor(() -> played().size() == 5));
        assertEquals(List.of(Q, SECOND, REST, W, SECOND), played());
        // created also holds the pause's unstarted second player at index 3, so index 2 is REST
        // and index 4 is W: one note apart, at least 195 ms for a 200 ms note.
        assertTrue(created.get(4) - created.get(2) >= 195_000_000L);
        // the pause's second sound, never started, is released
        assertTrue(players.stream().noneMatch(p -> p.getState() == ShadowMediaPlayer.State.PREPARED));

        // the song ends by itself: the stop button hides and Play plays it again
        View stop = main.findViewById(R.id.btnStop);
        assertTrue(AppHost.waitFor(() -> stop.getVisibility() == View.INVISIBLE));
        click(main, R.id.btnPlay);
        // 7 means the second run has started its first note, Q and SECOND.
        assertTrue(AppHost.waitFor(() -> played().size() == 7));
        // Stop and Play within a note: the stopped run plays no further note
        click(main, R.id.btnStop);
        click(main, R.id.btnPlay);
        // The new run adds its five to reach 12; 600 ms later there are still 12, so the stopped
        // run started nothing after its first note.
        assertTrue(AppHost.waitFor(() -> played().size() >= 12));
        Thread.sleep(600);
        assertEquals(12, played().size());
        assertTrue(AppHost.waitFor(() -> stop.getVisibility() == View.INVISIBLE));

        click(main, R.id.btnPlay);
        assertTrue(AppHost.waitFor(() -> played().size() > 12));
        click(main, R.id.btnStop);
        // Counts players right after Stop; no new ones may be created in the next 600 ms, and the
        // stop button is hidden at once.
        int afterStop = players.size();
        Thread.sleep(600);
        assertEquals(afterStop, players.size());
        assertTrue(afterStop < 20);
        assertEquals(View.INVISIBLE, stop.getVisibility());
    }

    @Test
    public void eachChangeOfSwipeDirectionPlaysTheNextNoteAndWraps() throws Exception {
        Activity main = tap(1, 0);
        click(main, R.id.btnSwipe);
        View image = main.findViewById(R.id.imgSwipe);
        // In the first gesture the first move goes right and plays Q, a second move right plays
        // nothing, the move left plays REST and the move back right plays W.
        swipe(image, 150, 200, 50, 150);
        // The second gesture changes direction three times and starts over at Q after the last
        // note, w.
        swipe(image, 50, 150, 50);
        assertEquals(List.of(Q, REST, W, Q, REST, W), played());
    }

    @Test
    public void shakesPlayTheNextNoteUntilAnotherModeIsChosen() throws Exception {
        // Adds an accelerometer for the player to register with in shake mode.
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Activity main = tap(1, 0);
        click(main, R.id.btnShake);
        shake(10);
        pause(500);
        shake(10);
        // Two shakes of force 10, an interval apart, play the next two notes, Q and REST.
        assertEquals(List.of(Q, REST), played());

        // Choosing swipe or play after shake unregisters the sensor listener.
        for (int other : new int[]{R.id.btnSwipe, R.id.btnPlay}) {
            click(main, R.id.btnShake);
            click(main, other);
            assertTrue(sensors().getListeners().isEmpty());
        }
        // Stops the play mode that the loop started last.
        click(main, R.id.btnStop);
    }

    @Test
    public void onlyShakesAboveTheThresholdAndIntervalApartCount() throws Exception {
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        click(tap(1, 0), R.id.btnShake);
        // Force 4.9 is ignored and 5.1 counts, so the threshold lies between them.
        shake(4.9f);
        pause(500);
        shake(5.1f);
        // 499 ms after a counted shake a force-10 shake is ignored, leaving one player; one more
        // ms, 500 in all, lets the next shake play REST.
        pause(499);
        shake(10);
        assertEquals(1, players.size());
        AppHost.idle(1);
        shake(10);
        assertEquals(List.of(Q, REST), played());
    }

    @Test
    public void laterNotesComeFromTheChosenSoundSet() throws Exception {
        Activity main = tap(1, 0);
        // The "Full" set is chosen before Play, so the first run plays the full q, second and w
        // sounds, with the same REST.
        click(main, "Full");
        click(main, R.id.btnPlay);
        assertTrue(AppHost.waitFor(() -> played().size() == 5));
        click(main, R.id.btnStop);
        click(main, R.id.btnSwipe);
        View image = main.findViewById(R.id.imgSwipe);
        // This swipe plays the full q; after "Crisp" is chosen, the next two notes use the crisp
        // set, and REST is the same in both sets.
        swipe(image, 150);
        click(main, "Crisp");
        swipe(image, 50, 150);
        assertEquals(List.of(R.raw.full_q, R.raw.full_second, REST, R.raw.full_w, R.raw.full_second,
                R.raw.full_q, REST, W), played());
    }

    @Test
    public void editOpensTheEditorWithTheSong() throws Exception {
        Activity main = tap(1, 0);
        // Edit opens the editor with the song's id, name and notes as intent extras.
        click(main, R.id.btnEdit);
        AppHost.idle(0);
        Activity editor = AppHost.follow(main);
        assertTrue(editor instanceof CreateSongActivity);
        Intent intent = editor.getIntent();
        assertEquals("u1", intent.getStringExtra("songId"));
        assertEquals("Trio", intent.getStringExtra("songName"));
        assertEquals("q_w", intent.getStringExtra("songNotes"));
    }
}
