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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * Results and errors are sent as local broadcasts; the current status is persisted
 * to SharedPreferences.
 * There are four intent actions for the service.
 * <ul><li>LOAD: load a playlist file; Intent extras specify the filename and the
 * maximum permitted age of the file</li><li>EXPAND: expand the most recently loaded
 * playlist with the tracks files and details given by resource IDs in the Intent extras;
 * optionally save the playlist afterwards</li>
 * <li>SAVE: save the current playlist to the file named in the Intent extras</li>
 * <li>CANCEL: interrupt any current LOAD or EXPAND operation</li>
 * </ul>
 */
public class Audio572660_PlaylistManager extends IntentService {

    /**
     * The worker thread of onHandleIntent and the main thread of onStartCommand and onDestroy both
     * touch these fields, so they are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * CANCEL sets this to true, and it is never cleared, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives any one service instance. LOAD and EXPAND replace it, and
     * SAVE writes it.
     */
    private static Playlist loadedPlaylist;
    private static final String ACTION_PREFIX =
            "com.example.laguhits2019.offline"
                    + ".Audio572660.PlaylistManager";


    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.example.laguhits2019.offline"
            + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.example.laguhits2019.offline"
            + ".PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.example.laguhits2019.offline"
            + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.laguhits2019.offline"
            + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.laguhits2019.offline"
            + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.laguhits2019.offline"
            + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.example.laguhits2019.offline"
            + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.laguhits2019.offline"
            + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.laguhits2019.offline"
            + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the default max age when a LOAD intent carries
     * no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;


    /**
     * Creates the service with the worker thread name "Audio572660_PlaylistManager".
     */
    public Audio572660_PlaylistManager ( ) {
        super( "Audio572660_PlaylistManager" );
    }


    /**
     *
     * @param playlist loaded playlist, or null
     */
    static void setLoadedPlaylist ( Playlist playlist ) {
        Audio572660_PlaylistManager.loadedPlaylist = playlist;
    }


    /**
     *
     * @return currently loaded playlist, or null
     */
    static Playlist getLoadedPlaylist ( ) {
        return Audio572660_PlaylistManager.loadedPlaylist;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate ( ) {
        super.onCreate();
        // Every broadcast goes through this manager. It is set here, before any intent reaches
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    private LocalBroadcastManager broadcastManager;
    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy ( ) {
        // The save path reuses playlistLoader, so the loader is left alone while SAVING to let a
        // save finish.
        if ( ( this.status != PlaylistStatus.SAVING ) && ( this.playlistLoader != null ) ) {
            if ( this.playlistLoader.isLoading() || this.playlistLoader.isSaving() ) {
                // interrupt task
                this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
        }

        // Cancels an expansion that is still queued or building, so its result is dropped.
        if ( ( this.playlistExpander != null ) && ( this.playlistExpander.isRunning() || this.playlistExpander.isPending() ) ) {
            // interrupt task if applicable
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand ( Intent intent, int flags, int startId ) {

        // CANCEL is handled here on the main thread. If it waited for onHandleIntent, it would
        // only run after the current LOAD or EXPAND had finished.
        if ( ( intent != null ) && ACTION_CANCEL.equals(intent.getAction()) ) {
            // cancel running task
            this.cancelled = true;
            if ( this.playlistLoader != null ) {
                this.playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
            }
            if ( this.playlistExpander != null ) {
                this.playlistExpander.cancel();
            }

            // destroy service
            this.stopSelf();
        }

        // CANCEL still goes to the queue, but onHandleIntent has no branch for it, so nothing more
        // happens there.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent ( Intent intent ) {

        // A null intent carries no action, so there is nothing to do.
        if ( intent == null )
            return;

        final String action = intent.getAction();

        if ( ACTION_LOAD.equals(action) ) {
            this.setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means one day. 0 or less disables the age check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

            // A null or empty filename is reported at once. A null filename leaves the filename
            // extra off the error broadcast.
            if ( filename == null || "".equals(filename) ) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAge);

            // This covers a CANCEL request and a loader or expander cancelled by CANCEL or
            // onDestroy. A cancelled load never reaches the not-loaded branch.
            if ( cancelled || ( ( playlistLoader != null ) && playlistLoader.isCancelled() )
                    || ( ( playlistExpander != null ) && playlistExpander.isCancelled() ) ) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }


            // A null playlist can mean NOT_FOUND, STALE or ERROR_LOADING. The status extra tells
            // receivers which one.
            if ( playlist == null ) {
                // broadcast playlist not-loaded message
                Intent replyIntent = new Intent();
                replyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                replyIntent.putExtra(EXTRA_STATUS, status.name());
                replyIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(replyIntent);
            }
            else {
                // broadcast playlist loaded message
                if ( playlist != null ) {
                    Intent replyIntent = new Intent();
                    replyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is stored before the broadcast, so receivers that call
                    // getLoadedPlaylist see the new one.
                    setLoadedPlaylist(playlist);

                    replyIntent.putExtra(EXTRA_FILENAME, filename);
                    replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(replyIntent);
                }
            }
        }
        else if ( ACTION_EXPAND.equals(action) ) {
            this.setStatus(PlaylistStatus.EXPANDING);

            // EXPAND always works on the playlist from the last LOAD or EXPAND.
            final Playlist playlist = getLoadedPlaylist();
            if ( playlist == null ) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            // The id is kept so every later error broadcast can name the playlist.
            final String playlistId = playlist.id;

            /** get playlist resource IDs from extras */
            int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            // A missing extra gives resource ID 0. For that ID, getStringArray throws
            // Resources.NotFoundException.
            int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            /** if set, indicates that playlist should be saved, using given filename, after expansion */
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this check. savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


            Playlist expandedPlaylist;

            if ( cancelled ) {
                /// broadcast error message
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                expandedPlaylist = null;
                return;
            }
            /// no playlist loaded, can't expand
            else if ( playlist == null ) {
                /** error message broadcast in error below */
                expandedPlaylist = null;
            }
            else {
                Resources resources = this.getResources();

                if ( resources == null ) {
                    /** error message broadcast in error below */
                    expandedPlaylist = null;
                }
                else {
                    // The expander is stored in the field so CANCEL and onDestroy can reach it
                    // from the main thread.
                    this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if ( playlistExpander == null ) {
                        /** error message broadcast in error below */
                        expandedPlaylist = null;
                    }
                    else {
                        final String[] filesArray = resources.getStringArray(filesId);
                        final String[] titlesArray = resources.getStringArray(titlesId);
                        final String[] descriptionsArray = resources.getStringArray(descriptionsId);
                        final String[] trackTypesArray = resources.getStringArray(trackTypesId);

                        /** preserve Playlist metadata */
                        playlistExpander.artwork = playlist.artwork;
                        playlistExpander.author = playlist.author;
                        playlistExpander.description = playlist.description;
                        playlistExpander.category = playlist.category;

                        /** expand the playlist */
                        expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray,
                                trackTypesArray).build();
                    }
                }
            }

            // Cancellation during build wins. A built playlist is then thrown away, and the loaded
            // one is not replaced.
            if ( playlistExpander != null && playlistExpander.isCancelled() ) {
                /** cancelled */
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            // The order is: the audio service gets the old playlist, the loaded playlist is
            // replaced, EXPANDED is broadcast, then the optional save runs.
            if ( expandedPlaylist != null ) {
                /** SUCCESS */
                this.setStatus(PlaylistStatus.EXPANDED);

                /** hand the previous playlist to the audio service */
                AudioService.onPlaylistExpanded(playlist);

                /** update the loaded playlist */
                if ( expandedPlaylist != null ) {
                    /** message all receivers to inform that playlist was expanded */
                    Intent replyIntent = new Intent();
                    replyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    replyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist is stored before the broadcast, for the same reason as
                    // after LOAD.
                    setLoadedPlaylist(expandedPlaylist);

                    replyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(replyIntent);
                }

                /** save playlist */
                if ( saveAfterExpanding ) {
                    // The save runs on this worker thread after the EXPANDED broadcast, and it
                    // sends its own SAVED or error broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                /** error message broadcast */
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if ( ACTION_SAVE.equals(action) ) {
            this.setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no loaded playlist, savePlaylist reports ERROR_SAVING.
            savePlaylist(getLoadedPlaylist(), filename);
        }
    }


    /**
     *
     * @param filename name of the playlist file to load
     * @param maxAgeMillis maximum permitted age of existing playlist file on disk; 0 or less for no limit
     * @return loaded playlist or null
     */
    private Playlist loadPlaylist ( String filename, long maxAgeMillis ) {
        Playlist playlist = null;
        // The loader is kept in the field so CANCEL and onDestroy can cancel it.
        playlistLoader = new Playlist.PlaylistLoader();
        if ( playlistLoader == null ) {
            return null;
        }

        try {
            // The start time is taken before loading, so age is measured from when the load began.
            final long start = System.currentTimeMillis();

            playlistLoader.load(this, filename);

            if ( playlistLoader.isCancelled() || playlistLoader.hasError() ) {
                playlist = null;
            }
            else {
                // Example: with max age 86,400,000, a file modified 90,000,000 ms before start is
                // STALE. A negative age, from a modification time after start, is also STALE
                // unless the age check is off.
                long savedMillisecsAgo = start - playlistLoader.timestamp;

                /// return playlist only if there is no max-age or it is younger than max-age
                if ( (maxAgeMillis <= 0) || ((savedMillisecsAgo >= 0) && (savedMillisecsAgo <= maxAgeMillis)) ) {
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(playlistLoader.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);

                    // Only a fresh playlist is handed to the audio service.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch( FileNotFoundException e ) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND.
            this.setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch( IOException ioe ) {
            ioe.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     *
     * @param expandedPlaylist the Playlist object to be saved
     * @param filename name of the file to save the playlist to
     */
    private void savePlaylist ( Playlist expandedPlaylist, String filename ) {
        // A missing playlist or filename fails before any file access.
        if ( ( expandedPlaylist == null ) || ( filename == null ) || "".equals(filename) ) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }

        this.setStatus(PlaylistStatus.SAVING);

        // The save reuses playlistLoader. onDestroy sees SAVING and lets it run.
        this.playlistLoader = new Playlist.PlaylistLoader(expandedPlaylist);
        if ( this.playlistLoader == null ) {
            return;
        }

        try {
            this.playlistLoader.save(this, filename);

            // SAVED is set only after save returns without an IOException.
            this.setStatus(PlaylistStatus.SAVED);

            // broadcast playlist saved message
            this.broadcastSaved(filename);
        }
        catch ( IOException ioe ) {
            ioe.printStackTrace();

            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }


    /**
     *
     * @param status new status; it is also persisted to SharedPreferences
     */
    private void setStatus ( PlaylistStatus status ) {
        // The field is updated first because broadcastError sends this.status. Callers must set
        // the status before broadcasting an error.
        this.status = status;
        storeStatus("STATUS", status);
    }


    /**
     * @param property name of property to be persisted
     * @param value value to be persisted
     */
    private void storeStatus ( String property, PlaylistStatus value ) {
        // readStatus must use the same preferences name and the "STATUS" key.
        SharedPreferences settings = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putString(property, value.name());
                // commit writes synchronously on the worker thread, so the value is stored before
                // the next step runs.
                editor.commit();
            }
        }
    }


    /**
     *
     * @return current playlist status as read from SharedPreferences
     */
    static PlaylistStatus readStatus ( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if ( settings != null && settings.contains("STATUS") ) {
            String storedStatusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a stored name that is no longer a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(storedStatusName);
        }

        return status;
    }


    /**
     * These read the persisted status, which remains after the service has stopped.
     */
    static boolean isExpanding ( ContextWrapper context ) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    static boolean isLoadingOrExpanding ( ContextWrapper context ) {
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }


    static boolean isSavingOrExpanding ( ContextWrapper context ) {
        PlaylistStatus status = readStatus(context);
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }


    /**
     * A max age of 0 turns off the age check, so any existing playlist file is accepted.
     */
    static Intent createLoadIntent ( Context context, String playlistFileName ) {
        // create Intent for loading a playlist from disk
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio572660_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l); // no age limit
        return intent;
    }


    /**
     *
     * @param filename name of the file that was saved
     */
    private void broadcastSaved ( String filename ) {
        Intent replyIntent = new Intent();
        replyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(replyIntent);
    }


    /**
     *
     * @param filename filename of the affected file, or null
     * @param playlistId id of the affected playlist, or null
     */
    private void broadcastError ( String filename, String playlistId ) {
        Intent replyIntent = new Intent();

        replyIntent.setAction(BROADCAST_ERROR);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sends the status current at the call.
        replyIntent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) {
            replyIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if ( playlistId != null ) {
            replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(replyIntent);
    }


    /**
     * The trailing dot lets callers append action or extra names.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

}
