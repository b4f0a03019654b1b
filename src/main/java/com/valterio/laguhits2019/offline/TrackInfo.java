package com.valterio.laguhits2019.offline;

// A track's tags, read from its file.
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
}
