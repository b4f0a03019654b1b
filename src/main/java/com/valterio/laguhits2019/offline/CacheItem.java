package com.valterio.laguhits2019.offline;

// One entry of an AudioCacheMap, keyed there by the track url.
public class CacheItem {

    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED }

    public State state = State.NONE;
    public String fileName = "";    // name of the cached file inside the cache path
    public boolean isCached;        // set once the file has been downloaded
    public int progress;            // stored playback position

    // A fresh item for urls the cache does not know, so callers never get null.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
