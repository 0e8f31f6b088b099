/*
 * Tests push notifications, screen tracking, banner ads and the splash interstitial. push hands a
 * RemoteMessage built from a bundle to the messaging service and reads back the posted
 * notification. Its title and text come from a JSON body, or from defaults when there is no body
 * or it is unusable, and tapping it opens SplashActivity. screens walks from the list to the
 * player to the editor and returns all three for the tracking and banner checks.
 */
package com.belteria.qifteli;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belteria.qifteli.activities.CreateSongActivity;
import com.belteria.qifteli.activities.MainActivity;
import com.belteria.qifteli.activities.SongListActivityNew;
import com.belteria.qifteli.activities.SplashActivity;
import com.belteria.qifteli.common.FirebaseRemoteUtils;
import com.belteria.qifteli.common.gcm.MyFirebaseMessagingService;
import com.belteria.qifteli.services.PreferencesHelper;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushAndAdsTest {

    @Test
    public void pushWithJsonBodyPostsItsTitleAndTextOpeningSplash() throws Exception {
        // The JSON body's title and body become the notification's title and text.
        Notification n = push("{\"title\":\"Koncert\",\"body\":\"Sonte ne 8\"}");
        assertEquals("Koncert", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sonte ne 8", n.extras.getString(Notification.EXTRA_TEXT));
        // contentIntent must be an activity PendingIntent whose saved intent targets
        // SplashActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
    }

    @Test
    public void pushWithoutUsableBodyPostsDefaults() throws Exception {
        // No notification payload, plain text, and JSON with an empty title all fall back to the
        // same default title and text.
        for (String body : new String[] {null, "Sonte koncert", "{\"title\":\"\"}"}) {
            Notification n = push(body);
            assertEquals("Qiftelia", n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Bjeri ciftelise, ndjehu shqipetar.", n.extras.getString(Notification.EXTRA_TEXT));
        }
    }

    @Test
    public void everyScreenSendsItsViewToGlobalTracker() throws Exception {
        screens();
        for (String screen : new String[] {"SongListActivityNew", "MainActivity", "CreateSongActivity"}) {
            // Each screen's name must appear as the cd parameter of a GAv4 log line that also
            // carries the tracker id.
            assertTrue(screen, ShadowLog.getLogsForTag("GAv4").stream().anyMatch(l ->
                    l.msg.contains("&cd=" + screen) && l.msg.contains("&tid=UA-00000000-1")));
        }
    }

    @Test
    public void everyScreenHoldsBannerAndNavigatesWithoutInterstitial() throws Exception {
        List<Activity> screens = screens();
        assertTrue(screens.get(1) instanceof MainActivity);
        assertTrue(screens.get(2) instanceof CreateSongActivity);
        for (Activity screen : screens) {
            // Each screen's adView container holds an AdView as its first child.
            assertTrue(((ViewGroup) screen.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
        }
        // Create opens the editor directly, with no interstitial in between.
        screens.get(0).findViewById(R.id.btnCreate).performClick();
        assertTrue(AppHost.follow(screens.get(0)) instanceof CreateSongActivity);
    }

    @Test
    public void interstitialFlagZeroIsOffAndNextTimeOpensListAfterTheAd() throws Exception {
        AppHost.startProcess();
        // With isadsenseactivefullscreen "0", the full-screen flag reads as off.
        LaunchTest.activateRemote(Map.of("appversioncode", "16", "isadsenseactivefullscreen", "0"));
        assertFalse(FirebaseRemoteUtils.getInstance().ADSENSE_ENABLE_OR_DISBLED_FULLSCREEN());

        PreferencesHelper.saveLocale(RuntimeEnvironment.getApplication(), "en-US");
        SplashActivity splash = AppHost.start(SplashActivity.class, null);
        // an interstitial that has loaded, and that the user closes at once
        InterstitialAd ad = new InterstitialAd() {
            FullScreenContentCallback callback;

            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                this.callback = callback;
            }

            public void show(Activity activity) {
                callback.onAdDismissedFullScreenContent();
            }
        };
        // Sets the splash's private fullScreenLoaded and fullScreenAd fields by reflection, as if
        // an ad had loaded.
        for (Object[] value : new Object[][] {{"fullScreenLoaded", true}, {"fullScreenAd", ad}}) {
            Field field = SplashActivity.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(splash, value[1]);
        }
        // The latest dialog is the update prompt from appversioncode "16"; cancelling it must
        // still reach the list after the ad is dismissed.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        assertTrue(AppHost.follow(splash) instanceof SongListActivityNew);
    }

    /** Posts a push with the given notification body (none if null) and returns the notification. */
    private static Notification push(String body) throws Exception {
        AppHost.startProcess();
        Bundle bundle = new Bundle();
        // The keys under which RemoteMessage reads a notification payload and its body; a null
        // body leaves the message with no notification part.
        if (body != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.body", body);
        }
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Earlier notifications are cleared, so notification id 0 below comes from this message.
        nm.cancelAll();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(bundle));
        Notification n = shadowOf(nm).getNotification(0);
        // Android 8 and later drop a notification with no channel from target 26 on; Robolectric shows it.
        int target = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion;
        assertTrue("a notification with no channel needs a target below 26", n.getChannelId() != null || target < 26);
        return n;
    }

    /** From the app's start: the song list, its first song in the player, and the editor from Edit. */
    private static List<Activity> screens() throws Exception {
        Activity list = AppHost.openSongList().get();
        ((ListView) list.findViewById(R.id.listSongs)).performItemClick(null, 0, 0);
        Activity player = AppHost.follow(list);
        player.findViewById(R.id.btnEdit).performClick();
        // Lets the editor start before it is followed from the player.
        AppHost.idle(100);
        return List.of(list, player, AppHost.follow(player));
    }
}
