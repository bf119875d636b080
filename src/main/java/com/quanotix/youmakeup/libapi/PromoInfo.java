package com.quanotix.youmakeup.libapi;

import android.graphics.Bitmap;

/**
 * One promoted app: a pop-up or a "more apps" feed entry from the news config, or a built-in
 * entry of AppMore.
 */
public class PromoInfo {
    public String name;
    public String title;
    /** e.g. "PHOTO"; a value starting with "NEW" shows the NEW badge. */
    public String category;
    /**
     * Also builds the default marketUrl when the config gives none.
     */
    public String packageName;
    public String version;
    public String marketUrl;
    /** Drawable id of the icon, -1 for none. */
    public int iconRes = -1;
    /** The downloaded icon, or null. */
    public Bitmap bitmap;
    /**
     * From the config's "rate"; 0 when absent.
     */
    public int rate;
    /** Local file of the downloaded image. */
    public String imagePath;
}
