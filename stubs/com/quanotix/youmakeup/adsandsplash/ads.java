// Stand-in for the ad service's per-activity interstitial controller (outside ad SDK): it shows no ad.
package com.quanotix.youmakeup.adsandsplash;

import android.app.Activity;

public class ads {

    public ads(Activity host) {
    }

    /** Would load an interstitial; loads none. */
    public void forOnCreate() {
    }

    /** Would show the loaded interstitial; there is none. */
    public void displayInterstitial() {
    }
}
