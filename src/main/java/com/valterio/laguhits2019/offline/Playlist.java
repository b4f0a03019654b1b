/*
 * Holds a playlist's tracks and decides which one plays next, and builds playlists from resource
 * arrays, from M3U files among the assets, or from a saved JSON file. Tracks are kept in list
 * order, while next and previous walk a play order that is either that list order or a shuffled
 * list of indices; currentIndex holds a list index. Builder creates playlists directly,
 * PlaylistExpander expands playlist entries on a worker thread using the context that remember
 * stores, and PlaylistLoader saves and restores a playlist with its modes and current index.
 */
package com.valterio.laguhits2019.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, shuffle and repeat modes and a copy of the
 * player state. Asset tracks open as folder + "/" + uri; folder is the playlist id
 * ("AudioNNN/playlist_K"), which is also the playlist's asset sub-folder.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum RefreshMode { AUTOMATIC, MANUAL }

    public enum AdvanceReason { MANUAL, AUTOMATIC }

    // The application context, for expanders that read playlist files among the assets.
    static volatile Context appContext;

    public String id;
    public String title;
    public String author;
    public String artwork;
    public String description;
    public String category;
    public String folder;
    public String activityClassName;
    public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * A list index, not a play-order position; it is not checked when set, so readers test it with
     * isValidIndex, and an out-of-range value reads as -1 or a null item.
     */
    private int currentIndex;
    // The shuffled play order as list indices; null until the first shuffle.
    private List<Integer> order;

    /**
     * Keeps the application context rather than the given one, so the static field holds no
     * activity; a null context leaves the stored one unchanged.
     */
    static void remember(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /** True when a track type needs expansion, that is, the playlist comes from its manager. */
    public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
        // Stores the context first, so a PlaylistExpander created later can open asset files.
        remember(context);
        for (String type : context.getResources().getStringArray(trackTypesArrayRes)) {
            // One PLAYLIST type among the entries is enough to return true.
            if (AudioItem.Source.fromType(type) == AudioItem.Source.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static void checkConsistency() {
    }

    public int size() {
        return items.size();
    }

    // The same playlist: the same id.
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null also match.
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean sameAs(Object other) {
        // Identity only, unlike matches, which compares ids.
        return this == other;
    }

    /**
     * Compares track by track in each playlist's play order, so the same tracks in a different
     * shuffle do not match; an order not yet shuffled is compared in list order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.areSame(getItem(playIndex(i)), other.getItem(other.playIndex(i)))) {
                return false;
            }
        }
        return true;
    }

    // Puts the play order in a random order, the current track first; each row keeps its track.
    public void shuffle() {
        // Rebuilds the order from scratch, so its size equals items.size() again and isShuffled
        // holds.
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // If the current track is list index 4 and lands at position 2, the swap moves it to
        // position 0 and the track from position 0 to position 2; with no valid current index the
        // order stays fully random.
        if (isValidIndex(currentIndex)) {
            Collections.swap(order, 0, order.indexOf(currentIndex));
        }
    }

    // The list index played at a position of the play order: the shuffled order under shuffle.
    private int playIndex(int position) {
        // Without a valid shuffled order, or for an out-of-range position, the position is
        // returned unchanged as a list index.
        return isShuffled() && isValidIndex(position) ? order.get(position) : position;
    }

    // A playlist built, loaded or grown under shuffle gets its shuffled order on its first step.
    private int playPosition(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE && !isShuffled()) {
            shuffle();
        }
        // An index missing from the order, such as -1, gives position -1, so next then starts at
        // position 0.
        return isShuffled() ? order.indexOf(index) : index;
    }

    private boolean isShuffled() {
        // An order whose size differs from the list, for example after add, counts as not
        // shuffled, and playPosition then shuffles again.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.size() == items.size();
    }

    public int getCurrentIndex() {
        // Any out-of-range index reads as -1.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Stored as given; an invalid index makes getCurrentItem return null until next or
        // previous selects a track.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String uriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * A null uri never matches and gives -1; with duplicate uris the first index wins.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the next track in play order; with repeat ALL the last one wraps to the first. */
    public boolean next(AdvanceReason reason) {
        // An automatic advance under ONE_TRACK keeps the same track and succeeds only if a valid
        // track is selected.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        int position = playPosition(currentIndex);
        // Example in list order with 3 tracks: current 1 gives position 1, position 2 is valid, so
        // index 2 is selected.
        if (isValidIndex(position + 1)) {
            currentIndex = playIndex(position + 1);
            return true;
        }
        // At the end of the order a manual step wraps to the start even when repeat is OFF; an
        // automatic one wraps only with ALL_TRACKS, otherwise false is returned and currentIndex
        // stays as it was.
        if ((repeatMode == RepeatMode.ALL_TRACKS || reason == AdvanceReason.MANUAL) && !items.isEmpty()) {
            currentIndex = playIndex(0);
            return true;
        }
        return false;
    }

    /** Selects the previous track in play order, wrapping from the first to the last. */
    public boolean previous() {
        // An empty list is the only case that returns false.
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition(currentIndex);
        // Example with 3 tracks in list order: current 0 gives position 0, position -1 is invalid,
        // so the last index 2 is selected; an invalid current index also lands on the last track.
        currentIndex = playIndex(isValidIndex(position - 1) ? position - 1 : items.size() - 1);
        return true;
    }

    void add(AudioItem item) {
        // Leaves any shuffled order with the old size; isShuffled notices the change and the next
        // step reshuffles.
        items.add(item);
    }

    /** Builds a playlist in the activity: id, modes, class name, and tracks from resources. */
    public static class Builder {
        public String id;
        public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public Builder(Context context) {
            remember(context);
        }

        /**
         * The four arrays are matched by position; addItems handles arrays of unequal length.
         */
        public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            addItems(tracks, res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // The id doubles as the asset folder that track uris are resolved against.
            playlist.folder = id;
            playlist.refreshMode = refreshMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // Copies the builder's tracks into the new playlist's own list, so later addTracks
            // calls on the builder leave it unchanged.
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    static void addItems(List<AudioItem> out, String[] files, String[] titles, String[] descriptions, String[] types) {
        // The files array sets the number of tracks; a missing title or description becomes an
        // empty string, and a missing type reaches fromType as null.
        for (int i = 0; i < files.length; i++) {
            out.add(new AudioItem(i < titles.length ? titles[i] : "", i < descriptions.length ? descriptions[i] : "",
                    files[i], AudioItem.Source.fromType(i < types.length ? types[i] : null)));
        }
    }

    /**
     * Turns the track arrays into tracks on a manager's worker thread. A playlist entry is a
     * playlist file (M3U) in the playlist's asset folder; its tracks are assets of that folder.
     */
    public static class PlaylistExpander {
        public String author;
        public String artwork;
        public String description;
        public String category;
        private final String id;
        private final String title;
        private final List<AudioItem> entries = new ArrayList<AudioItem>();
        /**
         * pending stays true until build starts; the three flags are volatile so another thread
         * can read them or cancel while build runs.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            addItems(entries, files, titles, descriptions, trackTypes);
            return this;
        }

        /** The expanded playlist, or null when cancelled or a playlist file can't be read. */
        public Playlist build() {
            // Marks the expander as started before any work, so isPending turns false at once.
            pending = false;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = id;
                playlist.title = title;
                playlist.folder = id;
                playlist.author = author;
                playlist.artwork = artwork;
                playlist.description = description;
                playlist.category = category;
                for (AudioItem entry : entries) {
                    // Cancellation is checked before each entry and once more at the end, so a
                    // cancel during the last expansion still yields null rather than a partial
                    // playlist.
                    if (cancelled) {
                        return null;
                    }
                    if (entry.source == AudioItem.Source.PLAYLIST) {
                        // A playlist entry is replaced in place by the tracks of its file, keeping
                        // entry order; other entries are copied as they are.
                        expand(playlist, entry);
                    } else {
                        playlist.add(entry);
                    }
                }
                return cancelled ? null : playlist;
            } catch (IOException e) {
                // One unreadable playlist file discards the whole playlist.
                e.printStackTrace();
                return null;
            } finally {
                // Cleared on every exit, including cancellation and errors.
                running = false;
            }
        }

        private void expand(Playlist playlist, AudioItem entry) throws IOException {
            // Without a stored context the assets cannot be opened, and build reports this as a
            // null playlist.
            if (appContext == null) {
                throw new IOException("No context to read " + entry.uri);
            }
            // Example: id AudioNNN/playlist_K and uri list.m3u open AudioNNN/playlist_K/list.m3u;
            // a null or empty id opens the uri at the asset root.
            String path = (id != null && id.length() > 0) ? id + "/" + entry.uri : entry.uri;
            BufferedReader reader = new BufferedReader(new InputStreamReader(appContext.getAssets().open(path), "UTF-8"));
            try {
                String trackTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // An #EXTINF line names the next track by the text after its first comma, so
                    // #EXTINF:123,Song A gives Song A; without a comma no title is kept.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1) : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A track with no preceding #EXTINF title is named by its own path; every
                        // track takes the entry's description, and a path containing :// counts as
                        // remote, anything else as an asset.
                        playlist.add(new AudioItem(trackTitle != null ? trackTitle : line, entry.description, line,
                                line.contains("://") ? AudioItem.Source.REMOTE : AudioItem.Source.ASSET));
                        // Reset so a title applies only to the very next track line.
                        trackTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // A cancelled expander is never pending, even before build.
            return pending && !cancelled;
        }
    }

    /** Reads and writes a playlist as JSON in the app's files, with the time it was saved. */
    public static class PlaylistLoader {
        public enum CancelMode { NONE, CANCEL }

        /**
         * Volatile so a cancel can be set from another thread while load reads.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        private boolean error;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads and parses the whole file into json; the playlist itself is built later by
         * getPlaylist.
         */
        public void load(Context context, String fileName) throws IOException {
            loading = true;
            try {
                File file = context.getFileStreamPath(fileName);
                // A missing file is reported as FileNotFoundException, which callers can tell
                // apart from an unreadable one.
                if (!file.exists()) {
                    throw new FileNotFoundException(file.getPath());
                }
                InputStream in = new FileInputStream(file);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    char[] buffer = new char[4096];
                    int n;
                    // Stops reading early once cancelMode becomes CANCEL.
                    while ((n = reader.read(buffer)) > 0 && cancelMode != CancelMode.CANCEL) {
                        text.append(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns without parsing, leaving json and timestamp as they
                // were and error unset.
                if (cancelMode == CancelMode.CANCEL) {
                    return;
                }
                try {
                    json = new JSONObject(text.toString());
                    // A file without a timestamp fails here just like malformed JSON.
                    timestamp = json.getLong("timestamp");
                } catch (JSONException e) {
                    error = true;
                    throw new IOException("Unreadable playlist file " + fileName, e);
                }
            } finally {
                // Cleared on every exit, including the cancel return and thrown errors.
                loading = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasError() {
            return error;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        /** The playlist read by load, or null when it could not be read. */
        public Playlist getPlaylist(Context context) {
            remember(context);
            // Nothing was loaded, or the only load was cancelled before parsing.
            if (json == null) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                // Keys that save left out because their value was null read back as null here.
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.author = json.optString("author", null);
                result.artwork = json.optString("artwork", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.folder = json.optString("folder", null);
                result.activityClassName = json.optString("activityClassName", null);
                // The modes and each track's source are required; an unknown enum name throws
                // IllegalArgumentException, caught below like a missing key.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Restored unchecked, so an index past the tracks reads as no current track.
                result.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("title", null), track.optString("description", null),
                            track.optString("uri", null), AudioItem.Source.valueOf(track.getString("source")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    result.add(item);
                }
                // The loaded playlist becomes the one a later save writes.
                playlist = result;
                return result;
            } catch (JSONException e) {
                error = true;
                return null;
            } catch (IllegalArgumentException e) {
                error = true;
                return null;
            }
        }

        /**
         * Needs a playlist, from the constructor or a successful getPlaylist; refreshMode and
         * playerState are not written, so a reloaded playlist has their defaults.
         */
        public void save(Context context, String fileName) throws IOException {
            saving = true;
            try {
                JSONObject out = new JSONObject();
                // The save time is what load later reads back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                // JSONObject.put with a null value removes the key, so null fields are simply
                // absent from the file.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("artwork", playlist.artwork);
                out.put("description", playlist.description);
                out.put("category", playlist.category);
                out.put("folder", playlist.folder);
                out.put("activityClassName", playlist.activityClassName);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("uri", item.uri);
                    track.put("source", item.source.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                FileOutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                // Wrapped so callers handle one IOException type for every failure.
                throw new IOException("Unable to write playlist " + fileName, e);
            } finally {
                saving = false;
            }
        }
    }
}
