/*
 * An IntentService that handles load, expand and save requests for playlists one at a time on its
 * worker thread, and reports each result as a local broadcast: PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR. A static currentPlaylist links
 * the requests across service instances. A successful load or expand replaces it, expand reads it
 * as the parent, and save writes it to a file. Every status change goes through setStatus into
 * SharedPreferences, so the static readStatus helpers can answer even after the service has
 * stopped. A cancel request is handled in onStartCommand on the main thread, before it would be
 * queued, so it can reach a load or expansion that is already running.
 */
package com.valterio.laguhits2019.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves playlists and broadcasts the results.
 *
 * */
public
class
Audioplayer_1597809834_964b84377b_PlaylistManager
extends
    IntentService
{
    /**
     * Set to true by a cancel intent on the main thread and read by the worker thread, so it is
     * volatile for visibility across threads.
     */
    private volatile boolean
    cancelled;

    /**
     * Static, so it outlives any one service instance. A load or expand replaces it only on
     * success, expand uses it as the parent, and save writes it out.
     */
    private static Playlist
    currentPlaylist;

    /**
     * Mirrored into SharedPreferences by setStatus, and its name is sent as EXTRA_STATUS in error
     * and not-loaded broadcasts.
     */
    private volatile PlaylistStatus
    status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager
    localBroadcastManager;

    /**
     * A new loader is created for every load and save. onStartCommand and onDestroy change its
     * cancelMode from the main thread while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader
    playlistLoader;

    /**
     * A new expander is created for each expand request, and it stays set after the expansion
     * finishes.
     */
    private volatile Playlist.PlaylistExpander
    playlistExpander;



    public
    Audioplayer_1597809834_964b84377b_PlaylistManager()
    {
        super("Audioplayer_1597809834_964b84377b_PlaylistManager");
    }

    /**
     * Set the playlist for which subsequent operations will be performed.
     *
     * */
    static void
    setCurrentPlaylist(Playlist p){
        currentPlaylist = p;
    }

    /**
     * Get the playlist for which subsequent operations will be performed.
     *
     * */
    static Playlist
    getCurrentPlaylist(){
        return currentPlaylist;
    }

    @Override
    public
    void
    onCreate()
    {
        super.onCreate();

        // Every broadcast helper dereferences this field. It is safe to use there because onCreate
        // runs before any intent reaches onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handle load, expand and save requests on the service's worker thread.
     *
     */
    @Override
    protected
    void
    onHandleIntent(Intent intent)
    {
        if(intent != null){
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)){
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default 86400000 ms is 24 hours. createLoadIntent passes 0 instead, which
                // switches off the age check in loadPlaylist.
                final long maxAgeMillisecs
                    = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename ends the request with ERROR_LOADING. A null filename
                // also means the ERROR broadcast carries no filename extra.
                if(filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked only after the load returns. The check also looks at an
                // expander left over from an earlier expand in this same instance.
                if(cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    ||(playlistExpander != null && playlistExpander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename,null);
                }else if(playlist == null)
                {
                    // A null playlist that was not cancelled carries the status loadPlaylist left
                    // behind, such as STALE or NOT_FOUND, so receivers can tell why the load
                    // failed.
                    Intent notLoadedIntent;
                    notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(notLoadedIntent);

                }else if(playlist != null){
                    Intent loadedIntent;
                    loadedIntent = new Intent();
                    loadedIntent.setAction(PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only on success, so a later expand or save
                    // acts on the loaded playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs a current playlist, set either by a successful earlier load or
                // by setCurrentPlaylist. Without one, the request is broadcast as ERROR_EXPANDING.
                final Playlist parent = currentPlaylist;
                if(parent == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }
                // The parent id is kept here so the error broadcasts below can name the playlist.
                String type = parent.id;
                // All four ids must name string-array resources, because they are read with
                // getStringArray below.
                final int filesArrayId
                    = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayId
                    =intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsArrayId
                    =intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesArrayId
                    =intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty. A null
                // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean save
                    = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                // If a cancel arrived before the expansion starts, the request stops here without
                // creating an expander.
                if(cancelled){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,parent.id);
                    return;
                }
                else if(parent != null){
                    final Resources res = getResources();
                    if(res != null){
                        // The expander takes its id and title from the parent. The next lines copy
                        // the parent's other metadata onto it.
                        playlistExpander = new Playlist.PlaylistExpander(parent.id, parent.title);
                        if(playlistExpander != null){
                            final String[] files = res.getStringArray(filesArrayId);
                            final String[] titles = res.getStringArray(titlesArrayId);
                            final String[] descriptions = res.getStringArray(descriptionsArrayId);
                            final String[] trackTypes = res.getStringArray(trackTypesArrayId);
                            playlistExpander.description = parent.description;
                            playlistExpander.category = parent.category;
                            playlistExpander.artwork = parent.artwork;
                            playlistExpander.author = parent.author;

                            expandedPlaylist =
                                playlistExpander.addTracks(
                                        files, titles, descriptions, trackTypes
                                    ).build();
                        }
                    }
                }
                // A cancellation during addTracks or build wins, even if build still returned a
                // playlist.
                if(playlistExpander != null && playlistExpander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,type);
                }
                else if(expandedPlaylist != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is notified with the parent playlist, not with the expanded
                    // result.
                    AudioService.onPlaylistExpanded(parent);
                    if(expandedPlaylist != null){
                        Intent expandedIntent;
                        expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the parent, so a later ACTION_SAVE writes
                        // the expanded version.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the expanded broadcast. It sets the status to SAVING and
                    // then SAVED or ERROR_SAVING, overwriting EXPANDED.
                    if(save){
                        savePlaylist(expandedPlaylist, filename);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,type);
                }
            }
            else if(ACTION_SAVE.equals(action)){
                // savePlaylist sets SAVING again itself. A null current playlist or a missing
                // filename ends in ERROR_SAVING and an ERROR broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME)
                );
            }
            else if(ACTION_CANCEL.equals(action)){
            }
        }

    }

    /**
     * Load a playlist from a file; returns null if the file is missing, stale,
     * unreadable or the load was cancelled.
     *
     * */
    private
    Playlist
    loadPlaylist(final String filename, final long maxAgeMillisecs)
    {
        Playlist p = null;
        // The loader is stored in the field before loading starts, so a cancel arriving on the
        // main thread can reach it.
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null){
            try {
                // The time is taken before the load starts, so the age is measured from the start
                // of the request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(playlistLoader.isCancelled()
                    || playlistLoader.hasError())
                {
                }else{
                    // For example, with a timestamp of 1000, now at 90,000,000 and a maximum of
                    // 86,400,000, the age is 89,999,000, which is greater than the maximum, so the
                    // status is STALE. A negative age, from a timestamp in the future, also counts
                    // as stale. A maximum of 0 or less skips the check.
                    long playlistAgeMillis = now - playlistLoader.timestamp;
                    if(maxAgeMillisecs > 0
                        && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }else{
                        // hasError is checked again after getPlaylist, so a failure while building
                        // the playlist turns into ERROR_LOADING.
                        p = playlistLoader.getPlaylist(this);
                        setStatus(playlistLoader.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            }catch (IOException e1)
            {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private
    void
    savePlaylist(Playlist p, String filename)
    {
        // A null playlist or a null or empty filename skips the save and falls through to the
        // error path at the end.
        if(p != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // The loader is stored in the field so onStartCommand and onDestroy can reach it while
            // it saves.
            playlistLoader = new Playlist.PlaylistLoader(p);
            if(playlistLoader == null){
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the ERROR_SAVING path that follows the if block.
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }

    /**
     * Cancel the service and any IO operation in progress.
     *
     * */
    @Override
    public
    int
    onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect at once, even while the worker is busy with another request.
        if(intent != null){
            if(ACTION_CANCEL.equals(intent.getAction())){
                cancelled = true;
                if(playlistLoader != null){
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if(playlistExpander != null){
                    playlistExpander.cancel();
                }
                // stopSelf() with no start id stops the service whatever is still queued, which
                // leads to onDestroy.
                stopSelf();
            }

        }
        // The superclass queues the intent for onHandleIntent. A cancel intent is queued too, and
        // the ACTION_CANCEL branch there does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Cancel any IO operation in progress.
     *
     * */
    @Override
    public
    void
    onDestroy()
    {
        // While the status is SAVING, the loader is left to finish instead of being cancelled.
        if(status != PlaylistStatus.SAVING){
            if(playlistLoader != null
                && (playlistLoader.isLoading() || playlistLoader.isSaving()))
            {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }
        if(playlistExpander != null
            && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Persist the current playlist status to file so it can be accessed independently of a service
     * object after the service stops.
     *
     * */
    private
    void
    setStatus(PlaylistStatus s)
    {
        this.status = s;
        // Writing the status on every change lets the static readers see the latest state without
        // holding a service instance.
        persistStatus("STATUS", s);
    }

    /**
     * Persist a value to the playlist manager's shared preferences.
     *
     * */
    private
    void
    persistStatus(String key, PlaylistStatus value)
    {
        final SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        if(sharedPrefs != null){
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if(sharedPrefsEditor != null){
                sharedPrefsEditor.putString(key,value.name());
                // commit writes synchronously. setStatus is called only from the onHandleIntent
                // path, which runs on the worker thread.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Read the playlist status value persisted to a file.
     *
     * */
    static
    PlaylistStatus
    readStatus(ContextWrapper ctx)
    {
        // If no status has been stored yet, the result is UNKNOWN.
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = ctx.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
        if(sharedPrefs != null
            && sharedPrefs.contains("STATUS"))
        {
            // valueOf throws IllegalArgumentException if the stored string does not match an enum
            // constant name.
            value = PlaylistStatus.valueOf(
                sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        return value;
    }

    static
    boolean
    isExpanding(ContextWrapper ctx)
    {
        // These helpers read the persisted value rather than the field, so they work whether or
        // not the service is running.
        return readStatus(ctx)
                == PlaylistStatus.EXPANDING;
    }

    static
    boolean
    isLoadingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.LOADING
                || s== PlaylistStatus.EXPANDING;
    }

    static
    boolean
    isSavingOrExpanding(ContextWrapper ctx)
    {
        PlaylistStatus s = readStatus(ctx);
        return s == PlaylistStatus.SAVING
                || s== PlaylistStatus.EXPANDING;
    }

    /**
     * Create an intent that loads the given playlist file regardless of its age.
     *
     * @param ctx: context in which the intent should exist
     * @param filename: name of the file to load
     *
     **/
    static
    Intent
    createLoadIntent(Context ctx, String filename)
    {
        Intent i;
        // The intent is explicit, naming this service class, so it is delivered only to this
        // service.
        i = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1597809834_964b84377b_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist skip its staleness check, so a file of any age
        // loads.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Broadcast notification of playlist saved to file.
     *
     **/
    private
    void
    broadcastSaved(String filename)
    {
        Intent i;
        i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Broadcast playlist error status messaging.
     *
     **/
    private
    void
    broadcastError(String filename, String playlistId)
    {
        Intent i;
        i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The status was set by the caller just before this broadcast, so receivers get the reason
        // for the failure.
        i.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null){
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Static initializers run in textual order. These three fields must stay above
     * SHARED_PREF_KEY, ACTION and BROADCAST, or those would be built from null strings.
     */
    private static String PACKAGE = "com.exampledev.laguhits2019.offline";
    private static String CLASS = "Audioplayer_1597809834_964b84377b";
    private static String NAME = "PlaylistManager";
    public static String getActionPrefix(){
        // For example, ACTION_LOAD becomes this prefix followed by "action.LOAD".
        return PACKAGE+"."+CLASS+"."+NAME+".";
    }
    /**
     * persistStatus and readStatus both use this key, so they open the same preferences file.
     */
    private static final String SHARED_PREF_KEY = PACKAGE+"."+CLASS+"."+NAME;
    //
    // Actions
    //
    private static final String ACTION =
        getActionPrefix()+"action.";
    public static final String ACTION_CANCEL =
        ACTION+"CANCEL";
    public static final String ACTION_LOAD =
        ACTION+"LOAD";
    public static final String ACTION_EXPAND =
        ACTION+"EXPAND";
    public static final String ACTION_SAVE =
        ACTION+"SAVE";
    //
    // Broadcasts
    //
    private static final String BROADCAST =
        getActionPrefix()+"broadcast.";

    public static final String ERROR =
        BROADCAST+"ERROR";

    public static final String PLAYLIST_NOT_LOADED =
        BROADCAST+"PLAYLIST_NOT_LOADED";

    public static final String PLAYLIST_LOADED =
        BROADCAST+"PLAYLIST_LOADED";

    public static final String PLAYLIST_EXPANDED =
        BROADCAST+"PLAYLIST_EXPANDED";

    public static final String PLAYLIST_SAVED =
        BROADCAST+"PLAYLIST_SAVED";
    //
    // Action extras (these omit the generated class part of the prefix)
    //
    private static final String EXTRA =
        PACKAGE+"."+NAME+".extra.";
    /**
     * The extra keys are built from PACKAGE and NAME only, without CLASS, unlike the actions and
     * broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID =
        EXTRA+"PLAYLIST_ID";
    public static final String EXTRA_FILENAME =
        EXTRA+"FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA+"MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS =
        EXTRA+"STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA+"SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID =
        EXTRA+"FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        EXTRA+"TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA+"DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA+"TRACK_TYPES_RES_ID";
}
