package com.valterio.laguhits2019.offline;

// Cache settings read by the screens' cache-sync tasks. There is no settings screen.
public final class CachePreferences {

    private CachePreferences() {
    }

    /** Cached files can be checked: external storage is mounted. */
    public static boolean isCacheEnabled() {
        return Storage.isAvailable();
    }

    /** Queued entries may be downloaded again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
