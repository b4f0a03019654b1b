/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * choosing the operation from the intent action. Each step records its progress through setStatus,
 * which updates the status field and a private SharedPreferences entry under "STATUS". The static
 * isExpanding, isLoadingOrExpanding and isSavingOrExpanding helpers read that entry from any
 * context. A successful load or expand stores its result in the static currentPlaylist, which
 * later EXPAND and SAVE requests work on, so a LOAD has to succeed first. Outcomes go out as local
 * broadcasts, and a CANCEL intent is caught in onStartCommand on the main thread so it can stop
 * work that is already running.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio559021_PlaylistManager extends IntentService {

    /* ==========
       MEMBERS
       ========== */

    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy and
     * broadcastError read it, onDestroy on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Each request replaces these, and savePlaylist replaces loader as well, so they always refer
     * to the most recent operation. onStartCommand and onDestroy read them from the main thread to
     * cancel that operation.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set only by a CANCEL intent and never reset here. After that, every LOAD or EXPAND this
     * instance handles reports cancellation, while SAVE never checks it.
     */
    private volatile boolean cancelled = false;

    private LocalBroadcastManager broadcastManager;

    /* =============
       CONSTRUCTORS
       ============= */

    public Audio559021_PlaylistManager() {
        super("Audio559021_PlaylistManager");
    }

    /* ===========================
       GETTERS & SETTERS
       =========================== */

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the shared playlist, which is null until a load or expand succeeds or
     * setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /* ===========================
       METHODS
       =========================== */

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every result path sends its broadcast
        // through this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is running while the status is SAVING is not cancelled, so its write can
        // finish. A load, or a save started under another status, is asked to cancel.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
            // effect while the worker is still busy with an earlier request.
            final String cancel = "com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.action.CANCEL";
            final String action = intent.getAction();
            if (cancel.equals(action)) {
                this.cancelled = true;
                if (this.loader != null)
                    this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                if (this.expander != null)
                    this.expander.cancel();
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued here, and it reaches the empty CANCEL branch in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if ("com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.action.LOAD".equals(action)) {

                this.setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME");
                // The 24-hour default is 86,400,000 ms and applies only when the extra is absent.
                // createLoadIntent passes 0, which turns the age check in loadPlaylist off.
                final long maxAgeMS = intent.getLongExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);   // Default to 24 hours

                // An empty filename is still put on the ERROR broadcast, but a null one is left
                // out by broadcastError.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = this.loadPlaylist(filename, maxAgeMS);

                // Checked after loading, so a cancel that arrives while the file is being read
                // throws the result away before it is published.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // When no playlist comes back, the NOT_LOADED broadcast carries whatever status
                // loadPlaylist left, for example STALE or NOT_FOUND, so receivers can tell why.
                if (playlist != null)
                    this.loadPlaylistFinalize(playlist, filename);
                else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }

            } else if ("com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.action.EXPAND".equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                // Takes a snapshot of the shared playlist at the start, so the rest of the expand
                // works on one object even if currentPlaylist changes meanwhile.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                String oldPlaylistId = null;

                if (oldPlaylist != null)
                    oldPlaylistId = oldPlaylist.id;
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // Ids of the four string-array resources whose contents are passed together to
                // addTracks.
                final int filesResId = intent.getIntExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME");
                // Saving needs both the flag and a non-empty filename. A null filename passes this
                // test, but savePlaylist rejects it and reports ERROR_SAVING.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The new playlist keeps the old id and title, and the lines below copy
                        // over author, artwork, description and category before the resource
                        // tracks are added.
                        this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = oldPlaylist.author;
                            this.expander.artwork = oldPlaylist.artwork;
                            this.expander.description = oldPlaylist.description;
                            this.expander.category = oldPlaylist.category;
                            newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives while build runs is detected only here, and the built
                // playlist is discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, oldPlaylistId);
                    return;
                }

                // AudioService is told about the old playlist before expandPlaylistFinalize
                // replaces currentPlaylist. The optional save runs last, so the final status is
                // SAVED or ERROR_SAVING rather than EXPANDED.
                if (newPlaylist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    this.expandPlaylistFinalize(newPlaylist);
                    if (save) {
                        this.savePlaylist(newPlaylist, filename);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, oldPlaylistId);
                }

            } else if ("com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.action.SAVE".equals(action)) {

                // Saves whatever currentPlaylist holds at this point. A null playlist or filename
                // ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME");
                this.savePlaylist(currentPlaylist, filename);

            } else if ("com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancellation is handled in onStartCommand

            }
        }
    }

    /**
     * Returns the playlist only when the load was neither cancelled nor failed and the data is
     * young enough. Otherwise it returns null and leaves the reason in status. For example, with
     * maxAgeMS = 86,400,000 and a timestamp 25 hours old, ageMS is 90,000,000, so the status
     * becomes STALE and the result is null. A timestamp in the future gives a negative age and is
     * also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load, so the time the read takes does not count towards the age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // On cancel or error the status stays LOADING, and onHandleIntent's cancel check
                // or the NOT_LOADED broadcast deals with it.
                if (!this.loader.isCancelled() && !this.loader.hasError()) {
                    final long ageMS = now - this.loader.timestamp;
                    if (maxAgeMS > 0 && (ageMS < 0l || ageMS > maxAgeMS)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.getPlaylist(this);
                        // getPlaylist can itself flag an error. The playlist is still returned and
                        // AudioService is still notified, but the status becomes ERROR_LOADING.
                        this.setStatus(this.loader.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void loadPlaylistFinalize(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is set before the broadcast, so receivers that call
            // getCurrentPlaylist see the new one.
            Audio559021_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void expandPlaylistFinalize(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction("com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is replaced before the broadcast for the same reason as in
            // loadPlaylistFinalize.
            Audio559021_PlaylistManager.currentPlaylist = playlist;
            intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Sets SAVING itself because the EXPAND path calls this directly. Missing input and
     * IOException both fall through to the shared ERROR_SAVING report below.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) return;
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field serves this instance's own checks and broadcasts, while the preference serves
     * other components through getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = this.getSharedPreferences("com.valterio.laguhits2019.offline.Audio559021.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a getStatus call that follows sees the new
                // value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf would throw on a name that is not
     * a PlaylistStatus constant, but putStatus only ever stores enum names.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences("com.valterio.laguhits2019.offline.Audio559021.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the max age to 0, so a load started this way accepts the saved playlist however old it
     * is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        final Intent intent = new Intent("com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.action.LOAD", null, context, Audio559021_PlaylistManager.class);
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;

    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Uses the status field at send time, which is why every caller calls setStatus before
        // broadcastError.
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * This is the same string that starts every action and broadcast name in this class, and it is
     * also the preferences file name without its trailing dot.
     */
    public static String getPrefix() {
        return "com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.";
    }
}
