/*
 * Exposes Firebase Remote Config values as typed getters behind a lazily created singleton. init
 * sets defaults from an XML resource and starts a fetch whose completion goes to the calling
 * activity, while activateFetched fetches again and activates. Each getter reads the shared
 * FirebaseRemoteConfig instance directly rather than the stored field, and swaps a zero or null
 * result for a hard-coded fallback.
 */
package com.belteria.qifteli.common;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.belteria.qifteli.R;

public class FirebaseRemoteUtils  {
    private static FirebaseRemoteUtils instance;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;

    /**
     * Creates the instance on first call; later calls return that same object.
     */
    public static FirebaseRemoteUtils getInstance(){
        if(instance == null){
            instance = new FirebaseRemoteUtils();
        }
        return instance;
    }

    private FirebaseRemoteUtils(){}

    /**
     * Must run before activateFetched, which does nothing while the config field is still null.
     */
    public void init(Activity context){
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

        // Set default Remote Config values used before the first fetch.
        mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Fetch without caching; the activity receives the completion callback.
        long mCloudRemoteConfigExpiration = 0L;
        // The activity must implement OnCompleteListener or this cast throws ClassCastException at
        // runtime.
        mFirebaseRemoteConfig.fetch(mCloudRemoteConfigExpiration)
                .addOnCompleteListener(context, (OnCompleteListener) context);
    }

    public void activateFetched(){
        if(mFirebaseRemoteConfig != null)
            mFirebaseRemoteConfig.fetchAndActivate();
    }


    /**
     * Only a remote value of exactly 1 enables ads; 0 and any other number, such as 2, give false.
     */
    public Boolean ADSENSE_ENABLE_OR_DISBLED(){

        Long aLong = FirebaseRemoteConfig.getInstance().
                getLong("isadsenseactive");

        if(aLong == 0)
            return false;
        else if(aLong == 1)
            return true;
        else
            return false;

    }


    public Boolean ADSENSE_ENABLE_OR_DISBLED_FULLSCREEN(){

        Long aLong = FirebaseRemoteConfig.getInstance().
                getLong("isadsenseactivefullscreen");

        if(aLong == 0)
            return false;
        else if(aLong == 1)
            return true;
        else
            return false;

    }

    public String UNIT_ID_ADSENSE(){
        String adsense = FirebaseRemoteConfig.getInstance().
                getString("adsense");

        if(adsense == null)
            return "YOUR_ADSENSE_UNIT_ID";
        else
            return  adsense;
    }

    public String UNIT_ID_ADSENSE_FULLSCREEN(){
        String adsense = FirebaseRemoteConfig.getInstance().
                getString("adsensefullscreen");

        if(adsense == null)
            return "YOUR_ADSENSE_FULLSCREEN_UNIT_ID";
        else
            return  adsense;
    }

    /**
     * A remote value of 0 falls back to 7, while any other value, e.g. 3, is returned unchanged.
     */
    public Long ADSENSE_FULLSCREEN_COUNTER(){
        Long aLong = FirebaseRemoteConfig.getInstance().
                getLong("adsensefullscreencounter");

        if(aLong == 0)
            return 7L;
        else
            return aLong;
    }


    /**
     * Zero maps to a fallback of 15; any nonzero remote version code is returned as is.
     */
    public Long LATEST_VERSION(){
        Long aLong = FirebaseRemoteConfig.getInstance().
                getLong("appversioncode");

        if(aLong == 0)
            return 15L;
        else
            return aLong;
    }

    /**
     * Falls back to the new_version_message string resource, so the context is only needed in that
     * case.
     */
    public String APP_VERSION_DESCRIPTION(Context context){
        String versionDesc = FirebaseRemoteConfig.getInstance().
                getString("appversiondescription");

        if(versionDesc  == null)
            return   context.getResources().getString(R.string.new_version_message);
        else
            return versionDesc;
    }

    /**
     * Returns the remote main_url, or a fixed default URL when the lookup gives null.
     */
    public String API(){
        String mainUrl = FirebaseRemoteConfig.getInstance().
                getString("main_url");

        if(mainUrl  == null)
            return   "http://app.example/api/";
        else
            return mainUrl;
    }
}
