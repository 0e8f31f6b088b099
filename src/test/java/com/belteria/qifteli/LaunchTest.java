/*
 * Covers the splash screen on the first launch and on later ones. The first launch creates a user
 * id, waits for remote config and shows a language dialog after three seconds; later launches go
 * straight to the song list. A remote appversioncode together with a stored update counter decides
 * whether a "New version" prompt appears. activateRemote writes values into remote config's
 * fetched cache by reflection and activates them, and PushAndAdsTest calls it too. shown and text
 * read the dialog currently on screen.
 */
package com.belteria.qifteli;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.TextView;

import cn.pedant.SweetAlert.R.id;
import com.belteria.qifteli.activities.SongListActivityNew;
import com.belteria.qifteli.activities.SplashActivity;
import com.belteria.qifteli.services.PreferencesHelper;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Application context used for every preference read and write.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void firstLaunchAsksLanguageAfterThreeSecondsAndLaterLaunchGoesToList() throws Exception {
        AppHost.startProcess();
        Activity splash = AppHost.start(SplashActivity.class, null);
        String user = PreferencesHelper.getUser(ctx);
        // Parsing the stored id as a UUID and printing it back must give the same string, so the
        // id is a canonical UUID.
        assertEquals(user, UUID.fromString(user).toString());
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        // Waits until remote config returns the expected main_url before timing the dialog.
        assertTrue(AppHost.waitFor(() -> rc.getString("main_url").equals("http://localhost:8765/api/")));
        // At 2.5 s no dialog has appeared; 0.5 s later, at 3 s in all, the language dialog is
        // showing.
        AppHost.idle(2500);
        assertNull(ShadowDialog.getLatestDialog());
        AppHost.idle(500);
        assertEquals("Language", text(shown(), id.title_text));
        shown().findViewById(id.confirm_button).performClick();
        assertTrue(AppHost.follow(splash) instanceof SongListActivityNew);

        // Clears the dialog record so getLatestDialog below sees only this second launch, which
        // must ask nothing and keep the same user id.
        ShadowDialog.reset();
        splash = AppHost.start(SplashActivity.class, null);
        AppHost.idle(3000);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppHost.follow(splash) instanceof SongListActivityNew);
        assertEquals(user, PreferencesHelper.getUser(ctx));
    }

    @Test
    public void languageButtonsStoreLocaleAndOpenListInThatLanguage() throws Exception {
        AppHost.startProcess();
        // Each case holds a locale and the labels expected for tab 0 and tab 1.
        String[][] cases = {{"sq-AL", "Këngët e gatshme", "Këngët tuaja"}, {"en-US", "Default songs", "Your songs"}};
        for (String[] c : cases) {
            // Clearing the preferences makes every pass a first launch, so the language dialog is
            // asked again.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
            Activity splash = AppHost.start(SplashActivity.class, null);
            AppHost.idle(3000);
            // Cancel picks sq-AL and confirm picks en-US, and the chosen locale is stored and used
            // for the list's tab labels.
            shown().findViewById(c[0].equals("sq-AL") ? id.cancel_button : id.confirm_button).performClick();
            assertEquals(c[0], PreferencesHelper.getLocale(ctx));
            TabLayout tabs = AppHost.follow(splash).findViewById(R.id.tabs);
            assertEquals(c[1], tabs.getTabAt(0).getText().toString());
            assertEquals(c[2], tabs.getTabAt(1).getText().toString());
        }
    }

    @Test
    public void updatePromptOkOpensStoreAndNextTimeBumpsCounterToList() throws Exception {
        AppHost.startProcess();
        // With remote appversioncode "16", the splash shows the "New version" prompt at once, with
        // no wait.
        activateRemote(Map.of("appversioncode", "16"));
        PreferencesHelper.saveLocale(ctx, "en-US");
        Activity splash = AppHost.start(SplashActivity.class, null);
        assertEquals("New version", text(shown(), id.title_text));
        shown().findViewById(id.confirm_button).performClick();
        // OK opens a VIEW intent on the market URI and finishes the splash.
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.belteria.qifteli", store.getDataString());
        assertTrue(splash.isFinishing());

        splash = AppHost.start(SplashActivity.class, null);
        // Cancelling the prompt sets the update counter to 1 and goes on to the list.
        shown().findViewById(id.cancel_button).performClick();
        assertEquals(1, PreferencesHelper.getUpdateCounter(ctx));
        assertTrue(AppHost.follow(splash) instanceof SongListActivityNew);
    }

    @Test
    public void updateCheckSkipsBetweenPromptsAndOffline() throws Exception {
        AppHost.startProcess();
        activateRemote(Map.of("appversioncode", "16"));
        PreferencesHelper.saveLocale(ctx, "en-US");
        // Counter 1: no prompt is shown and the counter goes up to 2.
        PreferencesHelper.saveUpdateCounter(ctx, 1);
        assertListWithoutDialog();
        assertEquals(2, PreferencesHelper.getUpdateCounter(ctx));

        // Counter 3: the prompt shows again and the counter drops back to 0.
        PreferencesHelper.saveUpdateCounter(ctx, 3);
        AppHost.start(SplashActivity.class, null);
        assertEquals("New version", text(shown(), id.title_text));
        assertEquals(0, PreferencesHelper.getUpdateCounter(ctx));

        ShadowDialog.reset();
        // With no active network, no prompt is shown and the counter stays at 0.
        shadowOf(ctx.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertListWithoutDialog();
        assertEquals(0, PreferencesHelper.getUpdateCounter(ctx));
    }

    /**
     * Launches the splash, lets its 3 s pass, and expects the list with no dialog shown.
     */
    private void assertListWithoutDialog() throws Exception {
        Activity splash = AppHost.start(SplashActivity.class, null);
        AppHost.idle(3000);
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppHost.follow(splash) instanceof SongListActivityNew);
    }

    /** Remote config values as a fetch stores them, activated through the library's own activate(). */
    static void activateRemote(Map<String, String> values) throws Exception {
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();
        // fetchedConfigsCache is private, so it is read by reflection; put stores the values with
        // the current fetch time, and onSuccessTask then runs activate so they become the active
        // config.
        Field fetched = FirebaseRemoteConfig.class.getDeclaredField("fetchedConfigsCache");
        fetched.setAccessible(true);
        Task<Boolean> activated = ((ConfigCacheClient) fetched.get(rc)).put(ConfigContainer.newBuilder()
                .replaceConfigsWith(values).withFetchTime(new Date()).build()).onSuccessTask(c -> rc.activate());
        // Waits until activate has succeeded and returned true.
        assertTrue(AppHost.waitFor(() -> activated.isSuccessful() && activated.getResult()));
    }

    private static Dialog shown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless a dialog exists and is showing.
        assertTrue(dialog != null && dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int viewId) {
        return ((TextView) dialog.findViewById(viewId)).getText().toString();
    }
}
