package com.belteria.qifteli;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.widget.ListView;

import com.belteria.qifteli.activities.SongListActivityNew;
import com.belteria.qifteli.activities.SplashActivity;
import com.belteria.qifteli.services.MusicManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigStorageClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: what Android does for the app (start the manifest's content
 * providers, start the activities it asks for) and the passing of time.
 */
public final class AppHost {

    private AppHost() {
    }

    /**
     * A new process: no static state from an earlier test, then the manifest's providers
     * (FirebaseInitProvider), which Android starts before any activity.
     */
    @SuppressWarnings("unchecked")
    public static void startProcess() throws Exception {
        FirebaseApp.clearInstancesForTest();
        // Remote config keeps its cached configs (and the context they are stored under) in static maps.
        ConfigCacheClient.clearInstancesForTest();
        ConfigStorageClient.clearInstancesForTest();
        MusicManager.setAllSongs(null);
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Starts the activity that the given one asked for, or returns null when it asked for none.
     */
    public static Activity follow(Activity from) throws Exception {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        return start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /**
     * A new process started from the launcher: the splash, once remote config's defaults are loaded.
     */
    public static Activity openSplash() throws Exception {
        startProcess();
        Activity splash = start(SplashActivity.class, null);
        // The splash's 3 s are real time on a device: remote config's defaults are loaded by then.
        if (!waitFor(() -> FirebaseRemoteConfig.getInstance().getLong("isadsenseactive") == 1)) {
            throw new AssertionError("remote config defaults not loaded");
        }
        return splash;
    }

    /**
     * From the launcher: the splash, its 3 s, English in the language dialog, then the song list
     * that the splash asks for.
     */
    public static ActivityController<SongListActivityNew> openSongList() throws Exception {
        Activity splash = openSplash();
        idle(3000);
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        return Robolectric.buildActivity(SongListActivityNew.class,
                Shadows.shadowOf(splash).getNextStartedActivity()).setup();
    }

    /**
     * The song rows of tab 0 (default songs) or 1 (your songs) of the song list.
     */
    public static ListView tab(Activity list, int index) {
        return ((SongListActivityNew) list).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SongListActivityNew.SimpleFragment).skip(index).findFirst()
                .get().getView().findViewById(R.id.listSongs);
    }

    public static List<String> names(ListView tab) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tab.getAdapter().getCount(); i++) {
            names.add(String.valueOf(tab.getAdapter().getItem(i)));
        }
        return names;
    }

    /**
     * Lets the main looper's clock run on by the given time.
     */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the main looper while background work (AsyncTask, Volley, Firebase) finishes, until the
     * condition holds or 10 s have passed; returns the condition.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return condition.getAsBoolean();
    }
}
