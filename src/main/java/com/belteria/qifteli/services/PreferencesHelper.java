/*
 * Reads and writes app settings by fixed key in the default SharedPreferences: the user song
 * array, several counters, the note sound set, the user, registration ids and locale. Each getter
 * returns its own default when the key is absent, and each setter uses apply(), which updates
 * memory at once and writes to disk in the background.
 */
package com.belteria.qifteli.services;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesHelper {

    /**
     * Holds the whole user song array as one string; MusicManager rewrites it in full on every
     * change.
     */
    public static void saveUserMusic(Context context, String json) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("usermusic", json).apply();
    }

    public static String getUserMusic(Context context) {
        // Returns "" when nothing is saved; MusicManager treats text that does not parse as an
        // empty song list.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("usermusic", "");
    }

    public static void saveFullScreenCounter(Context context, int count) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("counter", count).apply();
    }

    public static int getFullScreenCounter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("counter", 0);
    }

    public static void saveNewSongCounter(Context context, int count) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("songCounter", count).apply();
    }

    public static int getNewSongCounter(Context context) {
        // Defaults to 1 rather than 0, unlike the other counters.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("songCounter", 1);
    }

    public static void saveUpdateCounter(Context context, int count) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("updateCounter", count).apply();
    }

    public static int getUpdateCounter(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("updateCounter", 0);
    }

    /**
     * The int is used as a sound-set id; MusicManager.getNotesFromKeyboard returns null for any
     * value other than NOTES_CRISP or NOTES_FULL.
     */
    public static void saveNotesSound(Context context, int count) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("notes", count).apply();
    }

    public static int getNotesSound(Context context) {
        // Defaults to the crisp set when nothing is saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("notes", MusicManager.NOTES_CRISP);
    }

    public static void saveUser(Context context, String user) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("user", user).apply();
    }

    public static String getUser(Context context) {
        // Returns null when no user is saved; MusicManager.sendSongs appends this value to the
        // upload URL.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("user", null);
    }

    public static void saveGCMRegIdNeedToSave(Context context, String id) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gcmregidneedtosave", id).apply();
    }

    public static String getGCMRegIdNeedToSave(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("gcmregidneedtosave", null);
    }

    /**
     * Removes the key, so the getter returns null again.
     */
    public static void removeGCMRegIdNeedToSave(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("gcmregidneedtosave").apply();
    }

    public static void saveGCMRegId(Context context, String id) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gcmregid", id).apply();
    }

    public static void removeGCMRegId(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("gcmregid").apply();
    }

    public static String getGCMRegId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("gcmregid", null);
    }

    public static void saveLocale(Context context, String locale) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("loc", locale).apply();
    }

    public static String getLocale(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("loc", null);
    }

}
