/*
 * Most calls take a track url as key; selectCache and mergeCache take cache names, getCachePath
 * takes nothing, and getPath takes a file name.
 */
package com.valterio.laguhits2019.offline;

import android.app.PendingIntent;

// The calls AudioCacheService offers to bound clients.
public interface AudioCacheApi {
    void selectCache(String newCacheName);

    void mergeCache(String otherCacheName);

    boolean download(String url);

    /**
     * Besides the url, it takes overwrite and autoplay flags and a PendingIntent, the same
     * autoplay pieces AudioCacheUpdater echoes in its result broadcast.
     */
    boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String url);

    boolean deleteCache(String url);

    String getCachePath();

    CacheItem getItem(String url);

    boolean isMarked(String url);

    boolean isCached(String url);

    void setFlag(String url, boolean flag);

    void setProgress(String url, int progress);

    void setState(String url, CacheItem.State state);

    void setProgressState(String url, int progress, CacheItem.State state);

    String getFilePath(String url);

    String getFileName(String url);

    String getPath(String fileName);
}
