// Stand-in for the interstitial ad service's helper (outside ad SDK): it shows no ad.
package com.quanotix.youmakeup.libapi;

import android.app.Activity;

public class AdsMgr {

    /** Would show an interstitial when a screen resumes; shows none. */
    public static void showAdsInsters(Activity activity) {
    }

    /** Would show an interstitial every so many button clicks; shows none. */
    public static void showClickAdsInsters(Activity activity) {
    }
}
