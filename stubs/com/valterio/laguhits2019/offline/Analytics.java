package com.valterio.laguhits2019.offline;

import android.util.Log;

/**
 * Stand-in for the analytics service (outside this app): events are only logged.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d("Analytics", category + "/" + action + "/" + label);
    }
}
