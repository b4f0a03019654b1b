/*
 * Holds one playlist track's display fields and its source, and can be written to a Parcel. Items
 * compare by source plus uri, never by title. A shared EMPTY instance stands for no item and
 * matches nothing, not even itself.
 */
package com.valterio.laguhits2019.offline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The source says where uri points: a bundled asset (relative to the
 * playlist's folder), a remote file, a live stream, or a playlist entry that expands into tracks.
 */
public class AudioItem implements Parcelable {

    public enum Source {
        ASSET, REMOTE, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        // Type names of the _track_types arrays; an unknown name is an asset.
        static Source fromType(String type) {
            for (Source source : values()) {
                // Matching ignores case, so "remote" and "Remote" both give REMOTE; a null or
                // unknown name falls through to ASSET.
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return ASSET;
        }
    }

    /**
     * Every empty() call returns this one instance, so changing its public fields changes it for
     * all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String title, String description, String uri, Source source) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    // The uri is a network URL.
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        // A match needs the same source and equal uris, where two null uris count as equal; e.g. a
        // REMOTE item and a LIVE item with the same url do not match.
        return other != null && other != EMPTY && this != EMPTY && source == other.source
                && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a gives false, and so does a null b through isSameAs.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // The source goes last as its enum name; a null source would throw here.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in writeToParcel's order: title, description and uri, then album, artist and
            // year, with the source last; the ASSET given to the constructor is overwritten once
            // that name is read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.ASSET);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
