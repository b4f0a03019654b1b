package com.valterio.laguhits2019.offline;

// Receives a track's tags on the main thread; info is null when they could not be read.
public interface MetadataCallback {
    void onMetadataLoaded(TrackInfo info);
}
