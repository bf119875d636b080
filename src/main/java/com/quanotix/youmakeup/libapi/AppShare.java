package com.quanotix.youmakeup.libapi;

/**
 * Which features the user has unlocked by rating or sharing the app, kept in PrefSave.
 */
public class AppShare {
    public static final int FEATURE_MAKEUP = 1;
    public static final int SHARE_COSPLAY = 2;
    private static final String KEY = "App_Shared_Features";

    private static AppShare instance = null;
    /**
     * Stays 0 until init reads the saved value.
     */
    private static int shared = 0;

    public static AppShare getInstance() {
        if (instance == null) instance = new AppShare();
        return instance;
    }

    /** Loads the saved unlocks. */
    public static void init() {
        shared = PrefSave.getInt(KEY, 0);
    }

    /** The rate button shows while some feature is still locked. */
    public static boolean isShow5Star() {
        // The button hides only when both bits are set, that is when shared is 3.
        return shared != (FEATURE_MAKEUP | SHARE_COSPLAY);
    }

    public static void setShared(int feature) {
        // OR keeps earlier unlocks, and unlocking the same feature twice changes nothing.
        shared |= feature;
        PrefSave.setInt(KEY, shared);
    }

    public static void resetShared() {
        shared = 0;
        PrefSave.setInt(KEY, 0);
    }
}
