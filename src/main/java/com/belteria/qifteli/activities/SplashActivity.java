/*
 * On create, this activity stores a random user id if none is saved and starts loading an
 * interstitial; when a network is available, it compares the remote latest version with the app's
 * own. From there, either after a 3000 ms delay or from the update dialog, the path passes an
 * optional interstitial and reaches gotoSongListActivity. That method asks for a language once,
 * applies the saved locale to the resources, opens SongListActivityNew and finishes. The Handler
 * timer holds the delayed step, and onDestroy clears it.
 */
package com.belteria.qifteli.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.belteria.qifteli.R;
import com.belteria.qifteli.common.FirebaseRemoteUtils;
import com.belteria.qifteli.google.AdUtils;
import com.belteria.qifteli.services.HttpConstantant;
import com.belteria.qifteli.services.PreferencesHelper;

import java.util.Locale;
import java.util.UUID;

public class SplashActivity extends Activity implements OnCompleteListener<Void> {
    /**
     * Delay in milliseconds before the song list opens.
     */
    private static final int timeToWait = 3000;
    /**
     * Created with the activity on the main thread, so the delayed step runs there; kept as a
     * field so onDestroy can cancel it.
     */
    private final Handler timer = new Handler();
    private AdUtils adUtils;
    /**
     * Written by the load callback in initFullScreen and read when the delay ends or the update
     * dialog is declined; an ad shows only when both fields are set.
     */
    boolean fullScreenLoaded = false;
    InterstitialAd fullScreenAd = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        FirebaseRemoteUtils.getInstance().init(SplashActivity.this);
        // Started before the wait, so the ad has the 3000 ms to load; if it has not loaded by
        // then, the list opens without one.
        initFullScreen();

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        FirebaseRemoteUtils.getInstance().init(SplashActivity.this);
        // A null or empty stored user gets a random UUID, which later launches keep.
        String user = PreferencesHelper.getUser(getBaseContext());
        if (user == null || user.equals("")) {
            PreferencesHelper.saveUser(getBaseContext(), UUID.randomUUID().toString());
        }
        // Offline launches skip the version check and go straight to the delayed start.
        if (isDeviceOnline()) {
            getConf();
        } else {
            startListActivity();
        }

    }

    /**
     * Opens the song list, asking for a language first if none has been saved.
     */
    final void gotoSongListActivity() {
        // Both language buttons save a locale and call this method again, which then takes the
        // else branch.
        if (PreferencesHelper.getLocale(this) == null) {
            showLanguageSelectionDialog();
        } else {
            String loc = PreferencesHelper.getLocale(this);
            if (loc != null) {
                try {
                    Locale locale = null;
                    // Only "sq-AL" is used as given; every other saved value, including "en-US",
                    // becomes Locale.US.
                    switch (loc) {
                        case "sq-AL":
                            locale = Locale.forLanguageTag(loc);
                            break;
                        default:
                            locale = Locale.US;
                            break;
                    }
                    Resources resources = getResources();
                    DisplayMetrics dm = resources.getDisplayMetrics();
                    Configuration config = resources.getConfiguration();
                    config.locale = locale;
                    // Changing the shared resources here makes the next activity load its strings
                    // in the chosen language.
                    resources.updateConfiguration(config, dm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Finishing removes the splash from the back stack, so back from the song list does
            // not return here.
            startActivity(new Intent(this, SongListActivityNew.class));
            finish();
        }
    }

    /**
     * Starting second activity list after 3 seconds
     */
    private void startListActivity() {
        timer.postDelayed(() -> {


            // Reached after timeToWait ms; the ad's callbacks open the song list once the ad is
            // dismissed or fails to show.
            if (fullScreenLoaded && fullScreenAd != null) {
                fullScreenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("AD", "/n/nonAdFailedToShowFullScreenContent/n/n");
                        gotoSongListActivity();
                        super.onAdFailedToShowFullScreenContent(adError);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        Log.d("AD", "/n/nonAdShowedFullScreenContent/n/n");
                        super.onAdShowedFullScreenContent();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        Log.d("AD", "/n/nonAdDismissedFullScreenContent/n/n");
                        gotoSongListActivity();
                        super.onAdDismissedFullScreenContent();
                    }

                    @Override
                    public void onAdImpression() {
                        Log.d("AD", "/n/nonAdImpression/n/n");
                        super.onAdImpression();
                    }
                });
                fullScreenAd.show(SplashActivity.this);
            } else {
                gotoSongListActivity();
            }
        }, timeToWait);
    }

    /**
     * Requests an interstitial only when the remote full-screen flag is on; a failed load clears
     * the stored ad, so later steps navigate without one.
     */
    private void initFullScreen() {
        if (FirebaseRemoteUtils.getInstance().ADSENSE_ENABLE_OR_DISBLED_FULLSCREEN()) {
            if (adUtils == null) {
                adUtils = new AdUtils(SplashActivity.this);
            }

            adUtils.getFullScreen(new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    fullScreenLoaded = true;
                    fullScreenAd = ad;
                    super.onAdLoaded(ad);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    fullScreenLoaded = false;
                    fullScreenAd = null;
                    super.onAdFailedToLoad(adError);
                }
            });

        }
    }

    /**
     * Shows the update dialog only when the remote latest version is newer than CURRENT_VERSION
     * and the counter is 0 or has reached UPDATE_AVAILABLE_COUNTER; otherwise the counter grows by
     * one and the list opens. Declining sets the counter to 1, so with a threshold N the dialog
     * returns after N−1 quiet launches: counters 1 to N−1 each step up, and at N the counter
     * resets to 0 and the dialog shows. Any exception falls back to the plain delayed start.
     */
    private void getConf() {
        try {
            long latestVersionFromFirebase = FirebaseRemoteUtils.getInstance().LATEST_VERSION();
            if (HttpConstantant.CURRENT_VERSION < latestVersionFromFirebase) {
                if (PreferencesHelper.getUpdateCounter(getBaseContext()) == 0 ||
                        PreferencesHelper.getUpdateCounter(getBaseContext()) >= HttpConstantant.UPDATE_AVAILABLE_COUNTER) {
                    PreferencesHelper.saveUpdateCounter(getBaseContext(), 0);
                    //Show notification for update
                    showUpdateDialog();
                } else {
                    PreferencesHelper.saveUpdateCounter(getBaseContext(),
                            PreferencesHelper.getUpdateCounter(getBaseContext()) + 1);
                    //Go to next activity
                    startListActivity();
                }
            } else {
                startListActivity();
            }
        } catch (Exception jse) {
            Log.e("Q", "conf", jse);
            startListActivity();

        }
    }

    private void showUpdateDialog() {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this);
        sweetAlertDialog.setTitleText(getResources().getString(R.string.new_version_popup_title));
        String description = FirebaseRemoteUtils.getInstance().APP_VERSION_DESCRIPTION(SplashActivity.this);
        sweetAlertDialog.setContentText(description);
        sweetAlertDialog.setConfirmText(getResources().getString(R.string.btn_ok));
        sweetAlertDialog.setCancelText(getResources().getString(R.string.btn_next_time));
        // Confirm opens the store page through the market URI and falls back to the web page when
        // no app handles it, then ends the splash without opening the song list.
        sweetAlertDialog.setConfirmClickListener(dialog -> {
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
            finish();
        });
        sweetAlertDialog.setCancelClickListener(dialog -> {
            // Declining counts towards the next reminder, then goes on to the list, after an ad
            // when one is loaded.
            PreferencesHelper.saveUpdateCounter(getBaseContext(),
                    PreferencesHelper.getUpdateCounter(getBaseContext()) + 1);

            if (fullScreenLoaded && fullScreenAd != null) {
                // The song list opens once the ad is closed or fails to show.
                fullScreenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        gotoSongListActivity();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        gotoSongListActivity();
                    }
                });
                fullScreenAd.show(SplashActivity.this);
            } else {
                gotoSongListActivity();
            }


        });
        sweetAlertDialog.show();
    }

    /**
     * Confirm saves "en-US" and cancel saves "sq-AL"; either way the flow continues in
     * gotoSongListActivity.
     */
    private void showLanguageSelectionDialog() {
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this);
        sweetAlertDialog.setTitleText(getResources().getString(R.string.lang_selection_title));
        sweetAlertDialog.setContentText(getResources().getString(R.string.lang_selection_content));
        sweetAlertDialog.setConfirmText(getResources().getString(R.string.btn_eng));
        sweetAlertDialog.setCancelText(getResources().getString(R.string.btn_al));
        sweetAlertDialog.setConfirmClickListener(dialog -> {
            PreferencesHelper.saveLocale(SplashActivity.this, "en-US");
            gotoSongListActivity();
        });
        sweetAlertDialog.setCancelClickListener(dialog -> {
            PreferencesHelper.saveLocale(SplashActivity.this, "sq-AL");
            gotoSongListActivity();
        });
        sweetAlertDialog.show();
    }

    // Checks whether a network connection is available.
    private boolean isDeviceOnline() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A connection that is still being set up counts as online.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    @Override
    protected void onDestroy() {
        // A splash left during its 3 s opens nothing afterwards.
        timer.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Activates fetched remote values when a task this activity listens to completes; unlike the
     * song list, it starts no other work.
     */
    @Override
    public void onComplete(Task<Void> task) {
        FirebaseRemoteUtils.getInstance().activateFetched();
    }
}
