package com.ellavo.topnadaderingnokia;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that shows a banner in a screen's contentAdLayout. No ad service is
 * part of this build, so it shows nothing: the container stays empty.
 */
public class AdBanner {

    public static void show(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
