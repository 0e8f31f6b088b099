/*
 * Builds REST endpoint URLs by appending a path to the base API address from FirebaseRemoteUtils,
 * which is read again on each call.
 */
package com.belteria.qifteli.services;

import com.belteria.qifteli.common.FirebaseRemoteUtils;

public class HttpConstantant {

    /**
     * Yields the same URL as getMusicList.
     */
    public static String getSongPutUrl(){
        return  FirebaseRemoteUtils.getInstance().API() + "music";
    }

    public static int CURRENT_VERSION = 15;

    public static int UPDATE_AVAILABLE_COUNTER = 3;

    public static String getSAVE_GCMID() {
        return FirebaseRemoteUtils.getInstance().API() + "gcm";
    }

    public static String getMusicList() {
        return FirebaseRemoteUtils.getInstance().API() + "music";
    }

}
