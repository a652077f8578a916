/*
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ads, so the screens' ad
 * area stays empty, and every lifecycle call does nothing.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdLifecycle {

    public static void setup(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void onInterstitialDone() {
    }
}
