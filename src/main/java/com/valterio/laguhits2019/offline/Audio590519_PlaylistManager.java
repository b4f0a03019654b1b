/*
 * Runs a background service that loads, expands and saves playlists one request at a time on its
 * worker thread. Requests are intents whose actions are built from getActionPrefix(). Each step's
 * PlaylistStatus is kept in memory and also written to SharedPreferences, so other components can
 * poll it with readStatus. Results go out as local broadcasts. The static currentPlaylist is
 * shared state: a successful LOAD or EXPAND replaces it, EXPAND uses it as its template, and SAVE
 * writes it out. CANCEL is handled at once in onStartCommand on the main thread, which sets flags
 * that the worker checks after each step.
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

public class Audio590519_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance and is shared with the other classes of the
     * package through the getter and setter. It is null until something sets it, and EXPAND fails
     * when it is null.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader for the current load or save. It is volatile because the main thread
     * (onStartCommand, onDestroy) sets its cancelMode while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status set by setStatus. Broadcasts read it for their STATUS
     * extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only CANCEL sets this, and nothing here sets it back to false. Every later LOAD or EXPAND
     * handled by the same service instance therefore ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio590519_PlaylistManager() {
        super("Audio590519_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, because every broadcast below goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save runs to its end.
        // Otherwise a loader that is still loading or saving is told to cancel.
        if ((this.status != PlaylistStatus.SAVING) && (playlistFile != null) && ((playlistFile.isLoading() || playlistFile.isSaving()))) {
            playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        }
        if ((playlistExpander != null) && ((playlistExpander.isRunning() || playlistExpander.isPending()))) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so CANCEL takes effect at once instead of
        // waiting behind queued work. The intent still goes on to super, which queues it, and the
        // CANCEL branch in onHandleIntent does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86,400,000 ms) when the extra is absent. createLoadIntent
                // passes 0, which accepts a file of any age.
                long maxAgeMillis = intent.getLongExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading finishes, so even a finished load is
                    // discarded. In that case the status loadPlaylist recorded is overwritten with
                    // CANCELLED_LOADING.
                    if ((this.cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        // The status comes from loadPlaylist, for example STALE, NOT_FOUND or
                        // ERROR_LOADING. If the loader reported an error without throwing, it is
                        // still LOADING.
                        broadcastIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.STATUS", this.status.name());
                        broadcastIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The template is only ever the current playlist. With none set, EXPAND reports
                // ERROR_EXPANDING with neither a filename nor a playlist id.
                Playlist templatePlaylist = currentPlaylist;
                if (templatePlaylist != null) {
                    String templatePlaylistId = templatePlaylist.id;
                    // All four ids must name string-array resources, because each one is passed to
                    // getStringArray. The default of 0 names no resource.
                    int filesRes = intent.getIntExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleRes = intent.getIntExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionRes = intent.getIntExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypeRes = intent.getIntExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME");
                    // Example: if filename is null, !"".equals(null) is true, so save follows the
                    // flag alone. savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && (intent.getBooleanExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point ends the request before any
                    // resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else if (templatePlaylist != null) {
                        Resources resources = getResources();
                        String[] files;
                        if (resources != null) {
                            // A fresh expander is made for each EXPAND and stored in the field, so
                            // CANCEL and onDestroy can reach it. It takes its id and title, then
                            // the other metadata, from the template.
                            this.playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
                            if (this.playlistExpander != null) {
                                files = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titleRes);
                                String[] descriptions = resources.getStringArray(descriptionRes);
                                String[] trackTypes = resources.getStringArray(trackTypeRes);
                                this.playlistExpander.author = templatePlaylist.author;
                                this.playlistExpander.description = templatePlaylist.description;
                                this.playlistExpander.artwork = templatePlaylist.artwork;
                                this.playlistExpander.category = templatePlaylist.category;
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence, even if build() returned a playlist.
                    if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the template, not the expanded playlist.
                        AudioService.onPlaylistExpanded(templatePlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast. The status then moves on to
                        // SAVING and SAVED or ERROR_SAVING, and a separate broadcast follows.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, templatePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME");
                // Writes whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            }
        }
    }

    /**
     * Returns a playlist only when the load was not cancelled, raised no error and the file is
     * young enough. Otherwise it returns null and leaves the reason in the status. Example with
     * the one-day default: a file saved 2 hours ago is 7,200,000 ms old, which is within
     * 86,400,000, so it is FRESH. A file saved 2 days ago is STALE. A timestamp later than now
     * gives a negative age, which is also STALE unless the max age is non-positive.
     */
    private Playlist loadPlaylist(String filename, long ageMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The time is read before loading, so the time spent loading does not count toward
                // the file's age.
                long nowMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasError())) {
                    long fileAgeInMillis = nowMillis - this.playlistFile.timestamp;
                    // A non-positive max age accepts the saved file regardless of its age
                    if ((ageMillis <= 0L) || ((fileAgeInMillis >= 0L) && (fileAgeInMillis <= ageMillis))) {
                        playlist = this.playlistFile.getPlaylist(this);
                        // getPlaylist can itself set an error. The status then becomes
                        // ERROR_LOADING, yet the playlist is still returned and passed to
                        // AudioService.
                        setStatus(this.playlistFile.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so the not-loaded broadcast can tell it
                // apart from a read failure.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
     * through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile lets CANCEL reach the saving loader, although onDestroy
            // leaves it alone while the status is SAVING.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change is persisted at once. The stored value stays until the next change, even
     * after the service stops.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        // The file name is the action prefix without its trailing dot.
        SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit() writes synchronously. That is acceptable here because every caller runs
                // on the worker thread, and readers see the new value straight away.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever stored. The stored string always comes from name() in
     * saveStatus, so valueOf gets a valid constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS"))) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status. Because that status outlives the service, these helpers report
     * the last recorded state rather than whether work is running right now.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * The caller must start the service with this intent. Its max age of 0 makes loadPlaylist
     * accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio590519_PlaylistManager.class);
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra tells receivers which stage failed or was cancelled. FILENAME and
     * PLAYLIST_ID are added only when they are non-null, so receivers must allow for them being
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    // Prefix shared by the actions and broadcasts of this service
    public static String getActionPrefix() {
        // The trailing dot is needed because action and broadcast names are built by plain
        // concatenation, for example the prefix followed by "action.LOAD".
        return "com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.";
    }
}
