package com.valterio.laguhits2019.offline;

// Told of every state change of an AudioCacheMap entry.
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.State state);
}
