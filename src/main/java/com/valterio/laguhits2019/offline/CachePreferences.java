package com.valterio.laguhits2019.offline;

import android.os.Environment;

// Cache settings read by the screens' cache-sync tasks. There is no settings screen.
public final class CachePreferences {

    private CachePreferences() {
    }

    /** Cached files can be checked: external storage is mounted. */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued entries may be downloaded again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
