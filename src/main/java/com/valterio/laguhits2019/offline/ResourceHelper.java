package com.valterio.laguhits2019.offline;

import android.content.Context;
import android.content.res.Resources;

// The app's display name, used in share texts when nothing is playing.
public final class ResourceHelper {

    private ResourceHelper() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        if (resId != 0) {
            try {
                return context.getString(resId);
            } catch (Resources.NotFoundException e) {
                // fall back to the label below
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
