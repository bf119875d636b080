package com.quanotix.youmakeup.libapi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its default SharedPreferences file ("<package>_preferences").
 * init must run before any get or set.
 */
public class PrefSave {
    private static PrefSave instance = null;
    private static SharedPreferences prefs;

    public static PrefSave getInstance() {
        if (instance == null) instance = new PrefSave();
        return instance;
    }

    public static void init(Context ctx) {
        // This is the same file the platform's default SharedPreferences use, so both see the same
        // settings.
        prefs = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public static void setInt(String key, int value) {
        // apply writes to disk in the background; a get right after already sees the new value.
        // The same holds for every set.
        prefs.edit().putInt(key, value).apply();
    }

    /** Gives def back exactly when the key is absent (AppMain detects the first run this way). */
    public static long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public static void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /** An absent key reads as "", never null. */
    public static String getStr(String key) {
        return prefs.getString(key, "");
    }

    public static void setStr(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
