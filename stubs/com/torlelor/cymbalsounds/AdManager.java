package com.torlelor.cymbalsounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no banner and leaves
 * the ad layout empty.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void showBanner(Activity activity, LinearLayout adLayout) {
    }

    public static void resumeAds() {
    }
}
