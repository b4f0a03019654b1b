/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and checks its age. EXPAND builds a new playlist from the last loaded one plus four string-array
 * resources. SAVE writes the last playlist to a file. The static lastPlaylist links the jobs: LOAD
 * and EXPAND replace it, and EXPAND and SAVE read it. Each job records progress through setStatus,
 * which persists it so the static getStatus helpers can read it from other components, and reports
 * results as local broadcasts.
 */
package com.valterio.laguhits2019.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled serially on one worker thread, while onStartCommand and onDestroy run on the
 * main thread; the volatile fields carry cancellation state between the two.
 */
public class Audio626951_PlaylistManager extends IntentService {

    // Persistent status.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Last loaded or expanded playlist.
    private static Playlist lastPlaylist;
    /**
     * Static, so the playlist outlives each service instance within the process and is visible to
     * other classes through this setter and getter.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    // Playlist loader, null pointer if no new loader has been created.
    private volatile Playlist.PlaylistLoader loader;

    // Playlist expander.
    private volatile Playlist.PlaylistExpander expander;

    // Indicates if last job was cancelled.
    private volatile boolean cancelled;

    // Broadcast intent manager.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio626951_PlaylistManager() {

        // Names the worker thread that runs onHandleIntent.
        super("Audio626951_PlaylistManager");
    }

    // PlaylistManager service lifecycle.

    @Override
    public void onCreate() {
        super.onCreate();
        // Created in onCreate, so every broadcast below is delivered only to receivers registered
        // in this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel current job.
        if (status != PlaylistStatus.SAVING) { // Not cancelled while saving.
            // The loader is stopped by setting its cancelMode field rather than by a call, and
            // only while it is loading or saving.
            if (loader != null && (loader.isLoading() || loader.isSaving()))
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intercepted here on the main thread because the worker thread may be busy; queued behind
        // a running job, the cancel would arrive only after that job finished.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }

        // The intent is still queued, so a CANCEL also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    // PlaylistManager intent actions.

    private static final String PREFIX = "com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.";
    public static String getActionPrefix() {
        return PREFIX;
    }

    private static final String ACTION_PREFIX = PREFIX + "action.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio626951_PlaylistManager.class);

        // The filename from where to load the playlist.
        intent.putExtra(EXTRA_FILENAME, fileName);

        // Note that we disable staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";


    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";


    /**
     * Public so other components can send it; onStartCommand acts on it before any queued job.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";


    // PlaylistManager intent broadcast actions.

    static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /**
     * PLAYLIST_LOADED carries the filename and playlist id, PLAYLIST_NOT_LOADED the status and
     * filename, PLAYLIST_EXPANDED the id, PLAYLIST_SAVED the filename, and ERROR the status plus a
     * filename or id when one is known.
     */
    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";


    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";


    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";


    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";


    public static final String ERROR = BROADCAST_PREFIX + "ERROR";


    // Intent and broadcast extras.

    private static final String EXTRA_PREFIX = "com.exampledev.laguhits2019.offline.PlaylistManager.extra.";

    /**
     * Holds a PlaylistStatus constant name, as written by name().
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * These four array ids are read with a default of 0 and passed straight to
     * Resources.getStringArray, so an EXPAND intent must supply each of them.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";



    // Intent handling.

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before any work so getStatus callers see LOADING while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // 1000 * 60 * 60 * 24 1 day

                if (filename != null && !"".equals(filename)) {
                    // Load file.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Was the operation cancelled?
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation wins over any result, including a playlist that was fully
                        // loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent loaded_intent = new Intent();
                                loaded_intent.setAction(PLAYLIST_LOADED);
                                loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored so a later EXPAND or SAVE works on this playlist.
                                lastPlaylist = playlist;
                                loaded_intent.putExtra(EXTRA_FILENAME, filename);
                                loaded_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loaded_intent);
                            }
                        } else {
                            final Intent not_loaded_intent = new Intent();
                            not_loaded_intent.setAction(PLAYLIST_NOT_LOADED);
                            not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells why nothing was returned: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader reported an error
                            // before the age check.
                            not_loaded_intent.putExtra(EXTRA_STATUS, status.name());
                            not_loaded_intent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(not_loaded_intent);
                        }
                    }
                } else {
                    // A null or empty filename fails at once without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // This service works on the last fetched playlist.
                final Playlist lastPlaylist = Audio626951_PlaylistManager.lastPlaylist;
                // Without a loaded playlist there is nothing to expand, so the error carries
                // neither a filename nor an id.
                if (lastPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion so error broadcasts name the source playlist.
                final String playlistId = lastPlaylist.id;

                // Extract extras.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // A null filename still passes the empty test below, so the save flag is read;
                // savePlaylist then rejects it with ERROR_SAVING.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Save after expanding only if requested and the filename is not empty.
                final boolean save = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                Playlist expanded = null;
                // A job cancelled before it starts never builds an expander.
                if (cancelled) { // do not start if cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylist.id);
                    return;
                } else if (lastPlaylist != null) {
                    final Resources r = getResources();
                    if (r != null) {
                        // Init expander.
                        expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);

                        // Kick off.
                        if (expander != null) {
                            // The four arrays are handed to addTracks in the order files, titles,
                            // descriptions, track types.
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] trackTypes = r.getStringArray(trackTypesResId);
                            // Copies the source playlist's metadata so the expanded playlist keeps
                            // it.
                            expander.description = lastPlaylist.description;
                            expander.category = lastPlaylist.category;
                            expander.author = lastPlaylist.author;
                            expander.artwork = lastPlaylist.artwork;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build because a cancel can arrive while tracks are added; it takes
                // precedence over a non-null result.
                final boolean cancelledExpander = (expander != null && expander.isCancelled());

                if (cancelledExpander) { // check here again to print proper status.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told before lastPlaylist is replaced, so it receives the
                    // playlist as it was before expansion.
                    AudioService.onPlaylistExpanded(lastPlaylist);

                    if (expanded != null) {
                        final Intent intent_expanded = new Intent();
                        intent_expanded.setAction(PLAYLIST_EXPANDED);
                        intent_expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only after this assignment does a later SAVE intent write the expanded
                        // playlist.
                        Audio626951_PlaylistManager.lastPlaylist = expanded;
                        intent_expanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(intent_expanded);
                    }

                    // Save if requested.
                    if (save)
                        savePlaylist(expanded, filename);
                } else {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever lastPlaylist holds now; savePlaylist reports ERROR_SAVING if it
                // is null.
                savePlaylist(lastPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // NOP.
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Load persistent object.
        loader = new Playlist.PlaylistLoader();
        // The new loader is stored in the field so onStartCommand and onDestroy can cancel it
        // mid-load.
        if (loader != null) {
            try {
                // Load file from flash.
                final long startTimeMillisecs = System.currentTimeMillis();
                // The start time is taken before the read so the file's age is measured against
                // when loading began.
                loader.load(this, filename);

                // Assess file staleness and report.
                if (loader.isCancelled() || loader.hasError()) {
                    // cancelled or error
                } else {
                    // Example: start 10000, file timestamp 4000, age 6000; with maxAge 5000 the
                    // file is STALE, with maxAge 0 it is accepted. A negative age, a timestamp
                    // later than the start, is rejected unless maxAge is 0 or less.
                    final long ageMillisecs = startTimeMillisecs - loader.timestamp;
                    if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) { // fresh enough?
                        playlist = loader.getPlaylist(this);
                        // getPlaylist can itself flag an error, so the status is decided only
                        // after it returns.
                        setStatus(loader.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);

                        // AudioService is notified even when the status just set is ERROR_LOADING.
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException e2) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes the playlist through a loader built around it, broadcasting PLAYLIST_SAVED on
     * success; every other path falls through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, but onDestroy leaves it running because status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Returns early so the error reporting after the if block runs only on failure.
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Status persistence.

    private void setStatus(PlaylistStatus status) {
        // Memory and preferences are updated together, so broadcasts and getStatus readers agree.
        this.status = status;
        storeStatus(STATUS, status);
    }

    private static final String PREFS_NAME = "com.example.laguhits2019.offline.Audio626951.PlaylistManager";

    private static final String STATUS = "STATUS";


    private void storeStatus(String id, PlaylistStatus status) {
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(id, status.name());
                // commit writes synchronously, so the new status is on disk before the broadcast
                // that follows it.
                spe.commit();
            }
        }
    }


    /**
     * Reads the persisted status without needing a running service; gives UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS)) {
            // valueOf needs the stored string to be a constant name, which setStatus guarantees by
            // storing name().
            status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * These helpers test only the last persisted status, so a job that ended without a final
     * setStatus still reads as in progress.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Always includes the current status, so callers set the failure status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
