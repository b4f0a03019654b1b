package com.valterio.laguhits2019.offline;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (outside this app): it shows no ad and hides the ad container.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void resume() {
    }
}
