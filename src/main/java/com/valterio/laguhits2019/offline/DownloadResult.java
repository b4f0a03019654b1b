package com.valterio.laguhits2019.offline;

// The status of a live stream's server: online flag, listener counts, bitrate and song title.
public class DownloadResult {
    private static final DownloadResult EMPTY = new DownloadResult();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The one empty result; callers compare with it by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
