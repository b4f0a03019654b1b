/*
 * Runs playlist work in the background as an IntentService, handling LOAD, EXPAND, SAVE and CANCEL
 * actions one at a time on its worker thread. The current playlist lives in a static field that
 * package code reads and writes through getPlaylist and setPlaylist. EXPAND and SAVE work on that
 * playlist, and a successful load or expansion replaces it. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, which readStatus and the is… helpers
 * poll. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. CANCEL is acted on in onStartCommand on the main thread, where it raises a flag and
 * cancels the live loader or expander.
 */
package com.valterio.laguhits2019.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1597809845_2837651d5c_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread in onDestroy, hence volatile; its
     * name is also copied into NOT_LOADED and ERROR broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Both the ACTION_ constants and every broadcast action are built on this prefix, so receivers
     * must match the full strings; extras use the separate EXTRA_PREFIX.
     */
    public static String getActionPrefix() {
        return "com.exampledev.laguhits2019.offline.Audioplayer_1597809845_2837651d5c.PlaylistManager.";
    }

    /**
     * Set only by a CANCEL intent and never set back to false here, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances: EXPAND reads it as the query and SAVE writes it to
     * disk.
     */
    private static Playlist playlist;
    static void setPlaylist(Playlist playlist) {
        Audioplayer_1597809845_2837651d5c_PlaylistManager.playlist = playlist;
    }
    static Playlist getPlaylist() {
        return playlist;
    }

    // Worker loaders/expanders
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Both are assigned on the worker thread but cancelled from the main thread, hence volatile;
     * each load and each save replaces loader with a new instance.
     */
    private volatile Playlist.PlaylistExpander expander;

    ///////////////////////////////////////////////////////////////////////////
    // Constructor and lifecycle
    ///////////////////////////////////////////////////////////////////////////

    public Audioplayer_1597809845_2837651d5c_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1597809845_2837651d5c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while status is SAVING, so a save already in progress runs to
        // completion.
        if (this.status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here rather than in onHandleIntent because the worker runs one
            // intent at a time, so a queued cancel would only be seen after the running job ended.
            final boolean isCancel = ACTION_CANCEL.equals(action);
            if (isCancel) {
                this.cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super, but its onHandleIntent branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    ///////////////////////////////////////////////////////////////////////////
    // IntentService
    ///////////////////////////////////////////////////////////////////////////

    private static final String EXTRA_PREFIX = "com.exampledev.laguhits2019.offline.PlaylistManager.extra.";

    // Playlist loading
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Playlist cancellation
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Playlist expansion
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Playlist saving
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    // Extras on broadcasts
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always sends 0,
                // which turns the age check off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails before any file access; broadcastError leaves out
                // a null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load returns, so a finished result is dropped
                // if a cancel arrived meanwhile, including a cancel that reached a leftover
                // expander.
                if (this.cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Also handles a null playlist (stale, not found or failed), which turns into
                    // a NOT_LOADED broadcast.
                    broadcastLoaded(filename, playlist);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The expanded playlist is built with the query's id and title.
                final Playlist query = Audioplayer_1597809845_2837651d5c_PlaylistManager.playlist;
                if (query != null) {
                    final String queryId = query.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveWhenDone = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, query.id);
                        return;
                    } else if (query != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that a CANCEL or onDestroy can reach it while
                            // addTracks runs.
                            expander = new Playlist.PlaylistExpander(query.id, query.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander can be cancelled during the build, so it is checked again after
                    // a playlist is produced.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // Cancelled _after_ finishing expansion; discard result
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, queryId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the original query, not the expanded playlist.
                        AudioService.onPlaylistExpanded(query);
                        if (playlist != null) {
                            // Carries over the position, shuffle, repeat and player state so the
                            // new playlist matches the one it replaces.
                            playlist.setCurrentIndex(query.getCurrentIndex());
                            playlist.shuffleMode = query.shuffleMode;
                            playlist.repeatMode = query.repeatMode;
                            playlist.playerState = query.playerState;
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers calling getPlaylist
                            // already see the expanded list.
                            setPlaylist(playlist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcasts the Intent to receivers in this app.
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so status then moves on to SAVING
                        // and then SAVED or ERROR_SAVING.
                        if (saveWhenDone) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, queryId);
                    }
                } else {
                    // Without a static playlist there is nothing to expand and no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist; a null playlist or filename ends in ERROR_SAVING and
                // an error broadcast.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without cancellation or error and passes the age
     * check; in every other case it returns null, with status set to STALE, NOT_FOUND or
     * ERROR_LOADING, or left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Assigned to the field before loading so that a cancel from the main thread can reach it
        // during load().
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            final Context context = this;
            try {
                // Taken before load() so that the time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                loader.load(context, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    ;  // do nothing
                } else {
                    long lastModifiedTime = loader.timestamp;
                    long age = now - lastModifiedTime;
                    // With the one-day default (86,400,000 ms), a file stamped two days ago has an
                    // age of 172,800,000, which is above the limit, so it is STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also STALE,
                    // while a max age of 0 skips the check.
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(context);
                        // getPlaylist may itself flag an error; the status then becomes
                        // ERROR_LOADING, but whatever it returned is still passed on and broadcast
                        // as loaded if non-null.
                        setStatus(loader.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This must come before the IOException catch because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after the SAVED broadcast, and every other path falls through to the
     * shared ERROR_SAVING tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            ; // nothing to save
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy sees status SAVING and leaves this save
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    Context context = this;
                    loader.save(context, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Status persistence
    ///////////////////////////////////////////////////////////////////////////

    private static final String STATUS_KEY = "STATUS";

    /**
     * Keeps the in-memory and persisted status in step so that other components can read it
     * through readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        persistStatus(STATUS_KEY, newStatus);
    }

    private final static String PLAYLIST_MANAGER_NAME =
            "com.exampledev.laguhits2019.offline.Audioplayer_1597809845_2837651d5c.PlaylistManager";
    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences playlistManager =
                getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (playlistManager != null) {
            SharedPreferences.Editor editor = playlistManager.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is on disk
                // before the broadcast that follows.
                editor.commit();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // State queries
    ///////////////////////////////////////////////////////////////////////////

    static PlaylistStatus readStatus(ContextWrapper context) {
        // Gives UNKNOWN when nothing has been stored yet; a stored value must be a PlaylistStatus
        // name, or valueOf throws IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences playlistManager =
                context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (playlistManager != null && playlistManager.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(playlistManager.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * These helpers read the persisted status, so they work from any component without a reference
     * to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 disables the staleness check, so any saved file is accepted whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1597809845_2837651d5c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Broadcasts
    ///////////////////////////////////////////////////////////////////////////

    private void broadcastLoaded(String filename, Playlist playlist) {
        // The static playlist is set before the broadcast so that receivers of PLAYLIST_LOADED can
        // fetch it by calling getPlaylist.
        if (playlist != null) {
            Intent localIntent = new Intent();
            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setPlaylist(playlist);
            localIntent.putExtra(EXTRA_FILENAME, filename);
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(localIntent);
        } else {
            Intent localIntent = new Intent();
            localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);
            // Broadcasts the Intent to receivers in this app.
            broadcastManager.sendBroadcast(localIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Callers set the status first, so EXTRA_STATUS names the failure; the filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String queryId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (queryId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, queryId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
