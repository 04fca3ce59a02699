package com.quaravia.fm.radio.Guernsey;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not part of this project: it shows no ads and
 * leaves the banner space empty.
 */
public class AdManager {
    static void loadBanner(Activity activity, LinearLayout layout) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    static void onActivityRestart() {
    }
}
