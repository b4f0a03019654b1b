/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts. A load reads a playlist file through Playlist.PlaylistLoader,
 * rejects it when it is older than the requested maximum age, and stores the result in the static
 * lastPlaylist. Expand and save both start from that shared static, so a load, or a call to
 * setLastPlaylist, must come first for them to have anything to work on. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, which lets other components
 * query progress through readStatus and its helpers. Cancel requests act on the main thread in
 * onStartCommand by flagging the cancelled field and the current loader and expander.
 */
package com.valterio.laguhits2019.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous {@link Intent} requests in
 * a service on a separate handler thread.
 */
public class Audio626952_PlaylistManager extends IntentService {
    /**
     * Every request and broadcast action below is built from this prefix; the fields are static
     * and non-final, so they depend on being initialised in declaration order after this method is
     * available.
     */
    public static String getActionPrefix() { return "com.valterio.laguhits2019.offline.Audio626952.PlaylistManager."; }
    public static String INTENT_ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static String INTENT_ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static String INTENT_ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static String INTENT_ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered inside this app's
     * process get them.
     */
    public static String INTENT_ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static String INTENT_ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static String INTENT_ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static String INTENT_ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static String INTENT_ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

    public static String EXTRA_FILENAME = "com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME";
    public static String EXTRA_FILES_RES_ID = "com.valterio.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID";
    public static String EXTRA_TITLES_RES_ID = "com.valterio.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID";
    public static String EXTRA_DESCRIPTIONS_RES_ID = "com.valterio.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static String EXTRA_TRACK_TYPES_RES_ID = "com.valterio.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static String EXTRA_SAVE_AFTER_EXPANDING = "com.valterio.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * absent, a load uses one day.
     */
    public static String EXTRA_MAX_AGE_MILLISECS = "com.valterio.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static String EXTRA_PLAYLIST_ID = "com.valterio.laguhits2019.offline.PlaylistManager.extra.PLAYLIST_ID";
    public static String EXTRA_STATUS = "com.valterio.laguhits2019.offline.PlaylistManager.extra.STATUS";

    /**
     * Static so it outlives each service instance, since an IntentService stops once its queue
     * drains; it holds the most recently loaded or expanded playlist, which expand and save both
     * read.
     */
    private static Playlist lastPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * its name is also sent as the status extra in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three are written by onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio626952_PlaylistManager() {
        super("Audio626952_PlaylistManager");
    }

    /**
     * Lets other classes in the package supply the playlist that a later EXPAND or SAVE request
     * will use.
     */
    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }
    static Playlist getLastPlaylist() { return lastPlaylist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here rather than in the constructor because it needs a context, which the
        // service has only once it is created; the handlers and broadcast helpers all depend on
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save underway is not flagged
        // when the service is destroyed; in any other state a loader that is still loading or
        // saving gets the CANCEL mode.
        if (status != PlaylistStatus.SAVING) {
            if ( loader != null && (loader.isLoading() || loader.isSaving()) ) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Cancel is acted on here, on the main thread, because onHandleIntent handles one
            // intent at a time and a queued cancel would only be seen after the current job ended.
            if (INTENT_ACTION_CANCEL.equals(intent.getAction())) {
                // This flag is never cleared in this class, so any later load or expand handled by
                // the same instance reports cancellation.
                cancelled = true;
                if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                if (expander != null) expander.cancel();
                // stopSelf leads to onDestroy, which also flags a busy loader and expander.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent; cancel intents go through too and
        // fall into the empty CANCEL branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // this will run on a separate thread
        if (intent != null) {
            final String action = intent.getAction();
            if (INTENT_ACTION_LOAD.equals(action)) {
                // load existing playlist from file
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                // The error broadcast carries ERROR_LOADING as its status; the filename extra is
                // added only when it is non-null, so an empty name is still sent.
                if (filename == null || "".equals(filename)) {
                    // no filename provided so exit with error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                // Checked only after loadPlaylist returns, so a cancel arriving mid-load yields
                // CANCELLED_LOADING even when a playlist was read, and lastPlaylist keeps its old
                // value; a cancelled expander left from an earlier expand also counts.
                if ((cancelled) || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // cancelled loading
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // report to UI
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // lastPlaylist is set before the broadcast because the broadcast carries
                        // only the id, and receivers fetch the playlist itself through
                        // getLastPlaylist.
                        lastPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // playlist not loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, e.g. STALE for a file
                    // older than the maximum age or NOT_FOUND for a missing file.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (INTENT_ACTION_EXPAND.equals(action)) {
                // expand currently loaded playlist tracks
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist loadedPlaylist = lastPlaylist;
                if (loadedPlaylist == null) {
                    // nothing loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured early so every later error broadcast can name the playlist being
                // expanded.
                String newPlaylistID = loadedPlaylist.id;

                // load UI extras
                final int fileNamesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int trackTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int trackDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off; a null filename passes this test but is
                // rejected by savePlaylist, which then broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding = (
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                );

                if (cancelled) {
                    // cancelled expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, newPlaylistID);
                    return;
                } else {
                    final Resources appResources = getResources();
                    if (appResources != null) {
                        // Stored in the field rather than a local so onStartCommand and onDestroy
                        // can cancel it from the main thread while addTracks runs.
                        expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (expander != null) {
                            String[] newTrackFiles = appResources.getStringArray(fileNamesResID);
                            String[] newTrackTitles = appResources.getStringArray(trackTitlesResID);
                            String[] newTrackDescriptions = appResources.getStringArray(trackDescriptionsResID);
                            // The four arrays are handed to addTracks together as parallel
                            // per-track lists, in files, titles, descriptions, fourth-array order.
                            String[] newTrackLyricsSrcURsRES = appResources.getStringArray(trackTypesResID);
                            // The expander starts from the loaded playlist's metadata before the
                            // new tracks are added.
                            expander.author = loadedPlaylist.author;
                            expander.description = loadedPlaylist.description;
                            expander.artwork = loadedPlaylist.artwork;
                            expander.category = loadedPlaylist.category;
                            expandedPlaylist = expander.addTracks(newTrackFiles, newTrackTitles,
                                    newTrackDescriptions, newTrackLyricsSrcURsRES).build();
                        }
                    }
                }
                // A second cancel check, because a cancel may land while addTracks or build is
                // running.
                if (expander != null && expander.isCancelled()) {
                    // cancelled expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, newPlaylistID);
                    return;
                }
                if (expandedPlaylist != null) {
                    //we expanded OK
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the playlist as it was before expansion, not the
                    // expanded one.
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (expandedPlaylist != null) {
                        // report to UI
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing lastPlaylist means a later SAVE request writes the expanded
                        // version.
                        lastPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    // The save runs synchronously on this worker thread after the EXPANDED
                    // broadcast, so its own SAVED or error broadcast follows it.
                    if (saveAfterExpanding) {
                        // save expanded playlist to file
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, newPlaylistID);
                    return;
                }
            } else if (INTENT_ACTION_SAVE.equals(action)) {
                // save playlist to file
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                final Playlist newPlaylist = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(newPlaylist, filename);
            } else if (INTENT_ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on every failure and leaves the reason in status; on success it has already
     * handed the playlist to AudioService.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        // connect to file system
        Playlist loaded = null;
        long now;
        long newestFileMilliseconds;
        long ageMilliseconds;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so read time does not add to the age; e.g.
                // with a one-day limit (86400000 ms), a file stamped two days earlier has age
                // 172800000 ms and is marked STALE.
                now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasError()) {
                    loaded = null;
                } else {
                    newestFileMilliseconds = loader.timestamp;
                    ageMilliseconds = now - newestFileMilliseconds;
                    // A negative age, meaning a timestamp after now, is treated as stale too; a
                    // limit of zero or less skips the test entirely, which is how createLoadIntent
                    // loads regardless of age.
                    if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
                        // return without any playlist but we will make a note we found an old one
                        loaded = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // continue with loading
                        loaded = loader.getPlaylist(this);
                        // getPlaylist can itself set an error, in which case the status becomes
                        // ERROR_LOADING but the returned playlist is still passed on and returned.
                        setStatus(loader.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                        // pass the playlist onto AudioService ASAP
                        AudioService.onPlaylistLoaded(loaded);
                    }
                }
            } catch (final FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // for a missing file to map to NOT_FOUND rather than ERROR_LOADING.
                loaded = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                loaded = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Success returns early after broadcasting SAVED; every other path, including a null playlist
     * or a null or empty filename, falls through to ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so that a CANCEL request reaches the saving loader; onDestroy
            // skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }



    private static String SETTINGS_KEY_STATUS = "STATUS";
    /**
     * Writes the field and shared preferences on every change, keeping the in-process value and
     * the stored one in step.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(SETTINGS_KEY_STATUS, newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        // save the new status to shared preferences in order to have an app-wide status
        SharedPreferences preferences =
                getSharedPreferences("com.appmaker.laguhits2019.offline.Audio626952.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously and returns a result that is ignored here; since
                // setStatus is only called from onHandleIntent and its helpers, the write stays
                // off the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Yields UNKNOWN when no status has ever been stored; the stored string is always a constant
     * name written by saveStatus, which valueOf needs, as it throws on any other value.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        // reads the app-wide status

        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                contextWrapper
                        .getSharedPreferences("com.appmaker.laguhits2019.offline.Audio626952.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(SETTINGS_KEY_STATUS)) {
            currentStatus = PlaylistStatus.valueOf(
                    preferences.getString(SETTINGS_KEY_STATUS, PlaylistStatus.UNKNOWN.name())
            );

        }
        return currentStatus;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts for both isBusy and isWorking; isBusy adds LOADING, while isWorking adds
     * SAVING.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (
                currentStatus == PlaylistStatus.LOADING ||
                        currentStatus == PlaylistStatus.EXPANDING
        );
    }

    static boolean isWorking(final ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return (
                currentStatus == PlaylistStatus.SAVING ||
                        currentStatus == PlaylistStatus.EXPANDING
        );
    }
    
    /**
     * Builds an explicit intent that targets this service class directly.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // prepare a load intent
        Intent initialLoadIntent = new Intent(
                Audio626952_PlaylistManager.INTENT_ACTION_LOAD,
                (Uri) null,
                context,
                Audio626952_PlaylistManager.class
        );
        initialLoadIntent.putExtra(Audio626952_PlaylistManager.EXTRA_FILENAME,
                filename);
        // use a zero max age to ignore staleness
        initialLoadIntent.putExtra(Audio626952_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return initialLoadIntent;
    }



    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Reads the current status field, so each caller sets the status before calling; filename and
     * id extras are added only when non-null, so receivers have to check whether they are present.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(INTENT_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

}
