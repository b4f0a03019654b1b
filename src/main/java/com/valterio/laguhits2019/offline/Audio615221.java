/*
 * Shows a fixed audio playlist in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The playlist is either built
 * directly from array resources in onCreate or, when it is expandable, loaded, expanded and saved
 * by Audio615221_PlaylistManager, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the player service and registers the receivers, and
 * onStop unbinds, unregisters and saves an expandable playlist, so those bindings exist only
 * between the two callbacks. Playback state comes back from the service through
 * AudioServiceReceiver and the self-reposting progressUpdater into the seek bar, time views, title
 * and rows. Context menu actions set ringtones after a write-settings and storage permission
 * chain, share track text, show track info fed by background metadata tasks, and ask
 * AudioCacheService for downloads, falling back to service intents when no connected instance is
 * held.
 */
package com.valterio.laguhits2019.offline;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button click listener and the adapter's item-click and context-menu callbacks, so
 * the adapter created in refreshAdapter reports rows back here by playlist position and the
 * control buttons all dispatch through onClick by view id.
 */
public class Audio615221 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnContextMenuListener {
    private static boolean sEnabled = true;

    /** Helper deciding whether the parent activity can be reached */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    /**
     * Name of the private preferences file used by getPlayerPrefs; it holds the REPEAT_MODE and
     * PLAYLIST_MODE strings, while list position, player state and current index are written to
     * the activity's own getPreferences file instead.
     */
    private static final String PREFS_NAME = "com.example.laguhits2019.offline.AudioActivity";

    /** App preference key for storing the current player state */
    private static final String PLAYER_STATE_KEY = "playerState";

    /** App preference key for storing the current track index */
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    /** App preference key for storing the current list view scroll position */
    private static final String LIST_VIEW_KEY = "listIndex";

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate, so an open track info
     * dialog, a track info load in flight and the dialog's scroll offset survive a configuration
     * change.
     */
    private static final String SHOW_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Bundle key for lastErrorHtml, the value shouldFetchMetadata compares a stream uri against
     * before a live metadata fetch.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Keys for the refresh-indicator and expandable flags, restored in onCreate so
     * onCreateOptionsMenu rebuilds the same Refresh item and replays a pending progress indicator
     * after a restart.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Bundle key for statusText; onCreate restores it and writes it straight back into the title
     * view.
     */
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Set as the id on both Playlist.Builder instances in this class, the resource-built playlist
     * in onCreate and the empty shell handed to the playlist manager in expandPlaylist.
     */
    private static final String DOWNLOAD_FOLDER = "Audio615221/playlist_3";

    /**
     * Returned by getActivityTypeForAnalytics; getAnalyticsEventName lower-cases the same literal
     * to form its event name.
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    /**
     * File the playlist manager loads from, saves to and names when expanding; it is also passed
     * to createLoadIntent for the pending load intent attached to download-then-play requests.
     */
    private static final String PLAYLIST_FILENAME_615221 = "Audio615221_playlist.json";

    /**
     * Cache file selected on the cache service once it connects, right after a shared cache file
     * is merged into it.
     */
    private static final String CACHE_FILENAME_615221 = "Audio615221_cache.dat";

    /** Track title/control box background color */
    private int toolbarColor;

    /** Status message */
    private String statusText;

    /** Playback service */
    private AudioService audioService;

    /** Audio service operation result receiver */
    private AudioServiceReceiver audioServiceReceiver;

    /** Flag indicating whether the AudioCacheService is bound to this Activity */
    private boolean cacheBound;

    /** Audio file caching service */
    private AudioCacheService audioCacheService;

    /** Ringtone service operation result receiver */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Playlist manager operation result receiver */
    private PlaylistManagerReceiver playlistReceiver;

    /** Local broadcast manager used to register the receivers */
    private LocalBroadcastManager broadcastManager;

    /** Updates track cached status in background */
    private CacheSyncTask cacheSyncTask;

    /** View to display track info */
    private View trackInfoView;

    /** Current position of scroll view within track info display */
    int trackInfoScrollY;

    /** Track info title */
    String trackInfoTitle;

    /** Track info album */
    String trackInfoAlbum;

    /** Track info artist */
    String trackInfoArtist;

    /** Track info year */
    String trackInfoYear;

    /** Track info Shoutcast metadata */
    String trackInfoShoutcast;

    /** Track info description */
    String trackInfoDescription;

    /** Track item whose info is being loaded */
    AudioItem pendingTrackInfoItem;

    /** Background task loading track info */
    MetadataTask trackInfoLoader;

    /** Value saved as "LastBad7Html" */
    volatile String lastErrorHtml;

    /** Flag indicating whether the playlist is expandable */
    private boolean playlistExpandable;

    /** Flag indicating that service should play when ready */
    private boolean autoPlayPending;

    /** Set while the activity is retained for a configuration change */
    private boolean retainingInstance;

    /** RecyclerView instance variable */
    protected RecyclerView recyclerView;

    /** LinearLayoutManager instance variable */
    protected LinearLayoutManager layoutManager;

    /** Menu item to use for custom refresh progress indicator */
    private MenuItem refreshMenuItem;

    /** Flag indicating whether to start custom progress indicator when ready */
    private boolean progressWhenReady;

    /** Flag to tell the UI it should add a Refresh item */
    private boolean needRefreshAction;

    /** Flag indicating whether track info display is active */
    boolean showingTrackInfo;

    /** Playlist */
    private Playlist playlist;

    /** Cleared when the cache service disconnects */
    private AudioCacheApi trackInfoHelper;

    /** Seek bar UI element */
    private SeekBar seekBar;

    /** TextView displaying elapsed playback time */
    private TextView currentTimeView;

    /** TextView displaying total playback time */
    private TextView totalTimeView;

    /** TextView displaying the track title */
    private TextView titleView;

    /** Image button for start playback */
    private ImageButton playButton;

    /** Image button for pause playback  */
    private ImageButton pauseButton;

    /**
     * Holds the resource id from ResourceHelper.getAppNameResId, set once in onCreate while still
     * -1, and passed to ResourceHelper.getAppName when share text falls back to naming the app.
     */
    int accentColorIndex = -1;

    /** Ringtone type requested while a permission dialog was active */
    private int pendingPermissionType = -1;

    /** Playlist position of the track requested while a permission dialog was active */
    private int pendingPermissionTrack = -1;

    /** Current player type */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast for displaying status messages to the user */
    private Toast statusToast = null;

    /** Color to use for play controls and text */
    private int primaryColor = -536870913;

    /** Color to use for indicator icons */
    private int secondaryColor = -536870913;

    /** Flag indicating whether the AudioService is bound to this Activity */
    private boolean serviceBound = false;

    /** Flag indicating whether the AudioService bind is pending */
    private boolean serviceBinding = false;

    /** Allow context menu item to set as ringtone */
    private boolean allowRingtone = true;

    /** Allow context menu item to set as notification sound */
    private boolean allowNotificationSound = true;

    /** Allow context menu item to set as alarm sound */
    private boolean allowAlarmSound = true;

    /** Flag to tell the UI it should allow share action */
    private boolean allowShare = true;

    /** Flag to tell the UI it should show share action */
    private boolean showShareAction = true;

    /** Visibility toggle state of the elapsed time view */
    private boolean blinkState = false;

    /** Update handler */
    private final Handler handler = new Handler();

    /** Last seen rotation (set in onCreate) */
    private int rotation = -1;

    /** Auto play track index passed in from calling activity */
    private int autoPlayTrack = -1;

    /**
     * Listener for AudioService connection changes
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs on the main thread once a bind from onStart or playTrack completes. It takes the
        // service out of the binder, redraws the controls, then reconciles playlists: a nonempty
        // service playlist that matches this screen's list replaces the local instance so both
        // share one current index and state, otherwise the local list is pushed to the service. A
        // pending auto play is started last, once the service has the right list.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            final ServiceBinder audioBinder = (ServiceBinder) binder;
            audioService = (AudioService) audioBinder.serviceRef.get();
            serviceBound = true;

            // Redrawing first makes the seek bar, title and play/pause buttons reflect whatever
            // the service was already doing before this activity connected.
            refreshPlaybackUi();
            // A paused track of this playlist gets its blinker started, the same as the Paused
            // branch of AudioServiceReceiver.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Without a local playlist (an expandable list still loading) the reconciliation is
            // skipped; PlaylistManagerReceiver hands the list over through adoptPlaylist when it
            // arrives.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A match means the service is already working on this screen's list, so
                    // taking its instance keeps the index the service advanced while the activity
                    // was away instead of overwriting it with the stale local copy.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-off to the service in this class resets startIndex to 0, and
                        // most also turn auto start off; the same pair appears in playTrack and in
                        // the pause, stop and reset menu actions.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the service's instance so the rows and the
                        // activity read the same Playlist object.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A missing or empty service playlist is replaced with this one, so prev and
                    // next from the controls act on this screen's tracks.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An AutoPlayTrack index from the launching intent takes precedence over the
                // generic pending flag; both are cleared after use so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The icons come from getShuffleMode and getRepeatMode, which read saved preferences
            // first, so they show the stored choice even if the service holds other modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its last reference until
            // onDestroy nulls it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Merges a shared cache file into the service and then selects this screen's own cache
            // file, in that order.
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.mergeCache("audio_cache.dat");
            audioCacheService.selectCache(CACHE_FILENAME_615221);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing both values means code that tests cacheBound or trackInfoHelper stops
            // treating the cache connection as available once it is lost.
            cacheBound = false;
            trackInfoHelper = null;
        }
    };

    /** Toggles the elapsed time display on and off */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips currentTimeView between visible and invisible, so a blinker calling it
        // repeatedly makes the elapsed time flash while paused; blinkState starts false, so the
        // first run hides the view and the second shows it.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Runnable that gets called at set intervals to update the progress bar
     */
    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself on the seek bar every 1000 ms only while the service reports playing, so
        // the chain ends by itself on pause or stop and refreshPlaybackUi has to post it again to
        // restart it. It also ends once audioService or seekBar is null; onStop nulls seekBar,
        // which stops the chain while the screen is hidden.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                // getPosition returns -1 when no position is available yet; the bar receives that
                // value and the elapsed text is reset to 0:00 in that case instead of formatting
                // it.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00"); // Clear elapsed time textView
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ParentChecker with the theme name this screen uses.
        return themeHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent class names come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio615221_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Overridden with an empty body, so any base-class handling of the user leaving the screen
     * does not run for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls and list, restores saved dialog and menu state, then decides how the
        // playlist arrives. Unless the playlist manager is already loading or expanding, an
        // expandable playlist is requested from its saved file while a fixed one is built from
        // array resources and shown at once. When the manager is busy its later result is handled
        // by PlaylistManagerReceiver, which onStart registers.
        super.onCreate(savedInstanceState);

        // All receivers are registered through this local manager in onStart and unregistered
        // through it in onStop, so the broadcasts they handle stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio615221_activity_title);

        // The music controls layout is inflated into the stub; with NO_ID the inflated root keeps
        // whatever id its own layout gives it instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set click handler for play button
        if (playButton == null) {
            // Buttons are looked up only when not already cached, and every listener is this
            // activity, whose onClick dispatches on the view id.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        // Set click handler for pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Set click handler for previous button
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        // Set click handler for next button
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        // Set click handler for shuffle mode indicator
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        // Set click handler for repeat mode indicator
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size, so adapter updates do not trigger a full relayout of the list view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only on the first call while the field is still -1.
        if (accentColorIndex == -1) {
            accentColorIndex = ResourceHelper.getAppNameResId(this);
        }

        // True when track info was shown or being loaded before the restart
        boolean restoredTrackInfoTitle;

        // restoredTrackInfoTitle ends up true when the track info dialog was showing or a track
        // info load was in flight, and it later changes the maximum age passed to
        // loadPlaylistFile.
        if (savedInstanceState != null) {
            restoredTrackInfoTitle = savedInstanceState.getBoolean(SHOW_TRACK_INFO);
            showingTrackInfo = restoredTrackInfoTitle;
            lastErrorHtml = savedInstanceState.getString(LAST_BAD7_HTML);

            // A parcelled item under GETTING_TRACK_INFO means a metadata load was running; when
            // onPrepareDialog next prepares dialog 3 it reads this field to start a new load.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoredTrackInfoTitle = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            // Restore status text
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTitleText(statusText);
            }

            // These flags drive the menu: needRefreshAction keeps the Refresh item and
            // progressWhenReady replays the progress indicator once the menu exists.
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(IS_EXPANDABLE);
        } else {
            restoredTrackInfoTitle = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack selects a track to start once the service connects or the adapter is
            // refreshed; -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not busy the screen starts its own load or build; otherwise it waits
        // for the manager's broadcast.
        if (!Audio615221_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable inspects the track types and files arrays, and its answer chooses
            // between the manager-backed path and the direct builder below.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio615221_track_types, R.array.Audio615221_track_files);

            if (playlistExpandable) {
                // An expandable playlist gets a Refresh menu item, whose selection calls
                // expandPlaylist.
                needRefreshAction = true;
                // On a fresh start one day is passed as the maximum age of the saved file; when
                // track info was showing or loading before the restart, 0 is passed instead.
                loadPlaylistFile(!showingTrackInfo && !restoredTrackInfoTitle ? AlarmManager.INTERVAL_DAY : 0L);
            } else {
                // A fixed playlist is built from the four parallel arrays of files, titles,
                // descriptions and types, with modes taken from getShuffleMode and getRepeatMode
                // while playlist is still null.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.id = DOWNLOAD_FOLDER;
                Playlist.Builder tracks = expander.addTracks(this, R.array.Audio615221_track_files,
                        R.array.Audio615221_track_titles, R.array.Audio615221_track_descriptions,
                        R.array.Audio615221_track_types);
                tracks.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();

                // The list is shown immediately because no manager round trip is needed for a
                // fixed playlist.
                refreshAdapter();
            }
        } else {
            // After a restart the flags came from the bundle; only on a fresh start while the
            // manager is busy are they computed here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio615221_track_types, R.array.Audio615221_track_files);
            }

            // An expansion already running shows the refresh progress indicator, deferred through
            // progressWhenReady if the menu does not exist yet.
            if (Audio615221_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyColors take the primary color from the toolbar theme; onToolbarSwatchReady
        // can later reapply with a concrete color.
        applyColors(-1);
    }

    /**
     * Applies the control colors; -1 takes the primary color from the toolbar theme
     */
    private void applyColors(int color) {
        // -1 means use the theme; if the toolbar theme attribute resolves to 0, primaryColor keeps
        // its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts as primaryColor and is replaced by a theme-derived secondary text
        // color when the theme resolves; it tints the shuffle and repeat indicators, while
        // primaryColor tints buttons and text.
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toobarColor, int primaryColor) {
        // A toolbar color of -1 means no swatch color, so the controls background is left alone,
        // but the primary color is still applied and applyColors treats a -1 primary as use the
        // theme.
        if (toobarColor != -1) {
            this.toolbarColor = toobarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(primaryColor);
    }

    private static String getAnalyticsEventName() {
        // Lower-cases the analytics type and appends _event, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        // Binds the player service unless already bound or binding, and registers each receiver
        // that is not yet registered; onStop reverses both, so they exist only while the activity
        // is started. refreshPlaybackUi then draws the controls from whatever service reference is
        // held.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // serviceBinding is raised before bindService so a repeated onStart does not bind a
            // second time while the first connection is still pending.
            serviceBinding = true;
            Intent intent = new Intent("com.example.laguhits2019.offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are built fresh on each start because onStop unregisters them and nulls
        // the fields.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.laguhits2019.offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.example.laguhits2019.offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.example.laguhits2019.offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.example.laguhits2019.offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.example.laguhits2019.offline.Audio615221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.example.laguhits2019.offline.Audio615221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.example.laguhits2019.offline.Audio615221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.example.laguhits2019.offline.Audio615221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.example.laguhits2019.offline.Audio615221.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        // Runs only when returning from a stopped state. For an expandable playlist it checks the
        // manager's last status: EXPANDED triggers a new expansion, SAVED reloads the file with a
        // one-day maximum age, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.resume();

            final PlaylistStatus playlistStatus = Audio615221_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position, player state and current index are written on every pause so
        // restoreListPosition can scroll back after a restart.
        saveListPosition();
        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it again when the
        // instance is kept across a configuration change.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();
        // The blink restarts from onServiceConnected once the next start binds again.
        stopBlinking();

        // An expandable playlist is saved on stop, except while the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio615221_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelling lets the background loop end early, since doInBackground checks isCancelled
        // on each iteration, and dropping the field releases the task.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from playback service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Both views are dropped so the next refreshPlaybackUi and setTitleText look them up
        // again; a null seekBar also keeps progressUpdater from re-posting.
        titleView = null;
        seekBar = null;

        // Collapses the refresh indicator and clears progressWhenReady, since the receiver that
        // would hide it has just been unregistered.
        hideRefreshItem();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // A running metadata load is cancelled and its item dropped before the service reference
        // is released and the base class tears down.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; the flag is reset
        // by the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Saves dialog state, status text and menu flags under the keys onCreate reads back. The
        // pending item is stored only while a load is in flight, so its absence on restore means
        // none was running.
        super.onSaveInstanceState(state);

        if (pendingTrackInfoItem != null) {
            state.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        state.putString(LAST_BAD7_HTML, lastErrorHtml);

        state.putBoolean(SHOW_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // nothing is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        state.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        state.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        state.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        state.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        state.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        state.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        state.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(IS_EXPANDABLE, playlistExpandable);

        state.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /** Asks the playlist manager to expand the playlist resources */
    private void expandPlaylist() {

        // Hands an empty playlist shell with this screen's id and modes to the manager, then
        // starts the manager with the array resource ids to fill it and the file to save into. The
        // result comes back as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides
        // the refresh indicator shown here.
        Intent intent = new Intent("com.example.laguhits2019.offline.Audio615221.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio615221_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = DOWNLOAD_FOLDER;
        playlistBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();

        // The shell is published through the manager's static setter before the service is started
        // with the intent.
        Audio615221_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio615221_track_files);
        intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio615221_track_titles);
        intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio615221_track_descriptions);
        intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio615221_track_types);
        intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_615221);
        intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshItem();
    }

    /**
     * Populates the list with the current playlist and handles pending auto play
     */
    private void refreshAdapter() {
        // Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
        // saved position and handles pending auto play. Auto play starts only when the service is
        // stopped, or paused on a different playlist, so a paused track of this same list is not
        // restarted from the beginning.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Create a new adapter
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio615221));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // autoPlayTrack is consumed whether or not playback started, e.g. launched with
            // AutoPlayTrack 3 while the service is stopped, playTrack(3) runs and the index resets
            // to -1; if the service were paused on this same list, the index still resets but
            // nothing plays.
            if (autoPlayTrack >= 0) {
                boolean shouldPlay = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !shouldPlay)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean shouldPlay = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !shouldPlay)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            // Reached only after one of the two auto play branches; when neither was pending the
            // method returned above with both values untouched.
            autoPlayPending = false;
        }
    }

    /**
     * Click event handler (required for AudioListAdapter.OnItemClickListener)
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio615221");
    }

    /**
     * Starts playing a music track
     *
     * @param position index of the track to play
     */
    private void playTrack(int position) {
        // The local current index is set first, so the selection is recorded even when no service
        // or adapter item is available; the service is asked to play only when the adapter returns
        // an item at that position.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // The whole playlist goes to the service with the position in the intent, so next and
            // previous then continue within this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The action string and class come from the service instance itself, so the intent
            // targets the same service that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping titleView makes the next refreshPlaybackUi find it null and reset the title
            // from the service's now-playing text.
            titleView = null;

            // Without a binding the same play intent is used to bind, and the redraw then happens
            // in onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /** Gets the shared preferences
     *
     * @return SharedPreferences object
     */
    private SharedPreferences getPlayerPrefs() {
        // This file holds the shuffle and repeat modes; the list
        // position uses getPreferences instead.
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode value, String statusToastText) {
        // Applies the mode to the service, the local playlist and the indicator, then persists it
        // as the enum name under REPEAT_MODE; commit writes synchronously, so a read right after
        // returns the new value.
        if (audioService != null) {
            audioService.setRepeatMode(value);
        }

        if (playlist != null) {
            playlist.repeatMode = value;
        }
        updateRepeatIcon(value);

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        // A toast appears only for a nonempty message; menu selections pass null and change modes
        // silently, while the indicator button passes a message.
        if ((statusToastText != null) && statusToastText.length() > 0) {
            showToast(statusToastText);
        }
    }

    /**
     * Sets the shuffle mode
     */
    private void setShuffleMode(Playlist.ShuffleMode value, String statusToastText) {
        // Shuffles the local playlist when turning shuffle on, then brings the service's playlist
        // to the same mode. The service copy is shuffled only when there is no local playlist or
        // hasSameOrder reports a different order from the local one. Turning shuffle off only
        // changes the mode fields; neither list is reordered here.
        Playlist otherPlaylist = null;

        // Change shuffled state of current playlist and shuffle if turning on...
        if (playlist != null) {
            playlist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Change shuffled state of service playlist and shuffle as needed...
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = value;
            if (value == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !otherPlaylist.hasSameOrder(playlist)) {
                    otherPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(value);

        SharedPreferences settings = getPlayerPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, the key loadSavedShuffleMode reads.
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if ((statusToastText != null) && statusToastText.length() > 0) {
            showToast(statusToastText);
        }
    }

    /**
     * Gets the repeat mode to use
     *
     * @return current Playlist.RepeatMode to use
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins; since loadSavedRepeatMode supplies OFF when nothing is
        // stored, the playlist, service and OFF fallbacks apply only when getPlayerPrefs returns
        // null.
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Gets the shuffle mode to use
     *
     * @return current Playlist.ShuffleMode to use
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved preference first, with SEQUENTIAL supplied for a
        // missing key, then the playlist, the service and SEQUENTIAL.
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /** Loads previous repeat mode
     *
     * @return previously saved mode, or null
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // The mode is stored as the enum name; a missing key yields OFF, and valueOf throws
            // IllegalArgumentException if a stored string is not a constant name.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /** Loads previous shuffle mode
     *
     * @return previously saved mode, or null
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; a stored string that is not a constant name makes
            // valueOf throw.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * Loads previous list position
     */
    private void restoreListPosition() {
        // Reads the activity's own preferences file, separate from PREFS_NAME; with nothing saved
        // the list scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(LIST_VIEW_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /** Saves list position for restoring */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, e.g. rows 4 to 11 fully shown saves 4; -1,
            // returned when no row is fully visible, is stored as 0. Player state and current
            // index are added only when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(LIST_VIEW_KEY, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared audio menu and prunes it: Share is pinned to the action bar or
        // removed, and Refresh is kept only for an expandable playlist. Keeping refreshMenuItem
        // lets showRefreshItem expand its action view, and a request made before the menu existed
        // is replayed here through progressWhenReady.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Configure the share item
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the current modes each time the menu is prepared, so
        // changes made with the indicator buttons show up; SEQUENTIAL maps to the off entry and
        // any other shuffle mode to the on entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem checkItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // repeat_mode_off is the default, covering OFF and any value the switch does not
                // list.
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem checkItem = submenu.findItem(id);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that set handled return true; shuffle items break without setting it and also go
        // to the base class, as do repeat items when there is no playlist.
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows a message and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saving the list position first lets restoreListPosition scroll back to the same
                // row once refreshAdapter runs with the expanded list.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio615221");
                handled = true;
                break;

            case R.id.share:
                // Share text priority: the service's now-playing text plus the uri of its current
                // item if remote, else a description of this list's current track, else a message
                // naming the app. E.g. now-playing text N with a remote item at uri U gives the
                // listening_to text for N, a space, then U.
                String shareText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is not used as a title in share text.
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                // An empty result at this point, from either source, falls back to the
                // listening_to text with the app name.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColorIndex));
                }

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(send);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop is sent to the service without checking whose playlist it is playing.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist() {
        // True only when a service is held and its playlist matches this screen's; most control
        // and broadcast handling is gated on this so another list's playback does not drive these
        // views.
        return (audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Creates a context menu for each item in the playlist
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int playlistIndex) {
        // Each entry's item id is the playlist position and its group id is the action code
        // onContextItemSelected switches on: 6 track info, 1 ringtone, 2 notification sound, 3
        // alarm sound, 4 share. An invalid position gets no entries at all.
        if (playlist != null && playlist.isValidIndex(playlistIndex)) {
            AudioItem item = playlist.getItem(playlistIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, playlistIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally requires phone service, checked through
            // hasPhoneService.
            if (allowRingtone && hasPhoneService()) {
                menu.add(1, playlistIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (allowNotificationSound) {
                menu.add(2, playlistIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (allowAlarmSound) {
                menu.add(3, playlistIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (allowShare) {
                menu.add(4, playlistIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles context menu item click event
     * @param item selected menu item
     * @return true if handled
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        // The item id carries the playlist position set in onCreateContextMenu and the group id
        // selects the action; handled groups return true and unknown groups go to the base class.
        final int position = item.getItemId();

        if (position != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm requests first need write-settings access;
                // without it the settings screen is offered, and onActivityResult continues with
                // the storage request once access is granted.
                case 1: // ringtone
                    if (allowRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (allowNotificationSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (allowAlarmSound) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4: // share
                    if (allowShare) {
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = describeTrack(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColorIndex));
                                }
                                Intent sendShare = new Intent(Intent.ACTION_SEND);
                                sendShare.setType("text/plain");
                                sendShare.putExtra(Intent.EXTRA_TEXT, shareText);
                                intent = sendShare;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // track info
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // metadata load for pendingTrackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                // Download-then-play builds a pending play intent carrying the position, playlist
                // id, manager action prefix, optional title and a pending load intent for the
                // playlist file, and gives it to the cache service with the download. Items that
                // are not remote, or are live streams, are skipped.
                case 11: { // download, then play
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            // Each PendingIntent.getService call gets its own
                            // RequestCodeGenerator.next() value; with flags 0, pending intents
                            // that differ only in extras but share a request code would resolve to
                            // the same existing PendingIntent.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.example.laguhits2019.offline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio615221_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.example.laguhits2019.offline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio615221_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME_615221);
                            playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                // With a connected cache service the download is queued directly;
                                // otherwise a DOWNLOAD intent carries the same uri with AUTOPLAY
                                // true and the pending play intent.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio615221");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download uses the same remote, non-live checks and the same
                // service-or-intent fallback, with AUTOPLAY false and no play intent.
                case 12: // download
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // cancel download
                    // Cancelling needs a connected cache service; without one nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // play
                    // Groups 14 and 15 both start the track and record a Play event.
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio615221");
                    break;
                case 15: // start
                    playTrack(position);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio615221");
                    break;
                case 16: // pause
                    // Pause and stop act only when the service is playing this list and the chosen
                    // row is its current track; any other row is ignored.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case 18: { // reset playback position
                    // For the current track of this list the service seeks to 0 and the stored
                    // cache progress is zeroed; for any other row only the cache progress is
                    // reset, which needs the cache service. Rows are redrawn only when something
                    // was reset.
                    boolean result = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.uriAt(position), 0);
                            }
                            result = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(position), 0);
                            result = true;
                        }
                        if (result) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: // delete cached file
                    // Deletes the cached copy through the connected service, or through a DELETE
                    // intent when none is held.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent in = new Intent("com.example.laguhits2019.offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                in.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", audioItem.uri);
                                startService(in);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Requests Write External Storage permission for newer devices
     *
     * If the permission has already been granted, simply set the file as a ringtone.
     */
    private void requestStoragePermission(int requestType, int localposition) {
        // Stores the type and position because the permission result callback gets only the
        // request code; the type, 1 to 3, doubles as that request code.
        pendingPermissionType = requestType;
        pendingPermissionTrack = localposition;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio615221.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                // Show an asynchronous modal dialog
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }

        } else {

            // Permission has already been granted
            switch (requestType) {
                // Already granted: the type maps straight to a RingtoneManager type and the
                // pending values are cleared at once.
                case 1:
                    setAsRingtone(localposition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(localposition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(localposition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /** Shows a permission dialog with OK and Cancel buttons.
     *
     * @param title Message to use for dialog
     * @param buttonsListener Dialog click listener
     * @param cancelListener Cancel click listener
     */
    private void showPermissionDialog(String title, DialogInterface.OnClickListener buttonsListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles both buttons and tells them apart by whichButton, while
        // dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, buttonsListener)
                .setNegativeButton(android.R.string.cancel, buttonsListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Callback for storage access request result.
     *
     * If permission is granted, sets file as a ringtone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // requestCode is the type passed by requestStoragePermission and pendingPermissionTrack
        // supplies the position; an empty grantResults array, as when the request is interrupted,
        // counts as denied. The pending values are cleared after every outcome.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // other requests...
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /** Starts a system activity so user can grant Write Setting permission
     *
     * @param requestType Type of the set as request
     * @param localposition Position in list of item user asked to set
     */
    private void requestWriteSettingsPermission(int requestType, int localposition) {

        // OK opens the system write-settings screen for this package with request code 50;
        // onActivityResult then continues with the storage request if access was granted, while
        // Cancel or dismissal clears the pending values.
        DialogInterface.OnClickListener listener;
        DialogInterface.OnCancelListener cancelListener;

        pendingPermissionType = requestType;
        pendingPermissionTrack = localposition;

        listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }

        };

        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };

        // Show an asynchronous modal dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /** Determines whether app can access Write Settings
     *
     * Before Android M the permission is implied, so this returns true.
     *
     * @return true if the app may change system settings, false if not
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else
            return true;
    }

    /** Stores Shoutcast info for the item and shows the track info dialog */
    void loadTrackInfo(final AudioItem item, final DownloadResult metadata) {
        // Clears the loader and pending item at once, then posts to the handler, which was created
        // on the main thread, to replace progress dialog 3 with info dialog 2 filled from the
        // metadata.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setShoutcastTrackInfo(item, metadata);
                    // A newly loaded track's info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchMetadata(item.uri);
                }
            });
        }
    }

    /** Returns true unless the uri is null or equals the last stored error value */
    private boolean shouldFetchMetadata(String uri) {
        return uri != null && !uri.equals(lastErrorHtml);
    }

    /** Fills the track info fields from Shoutcast metadata */
    private void setShoutcastTrackInfo(AudioItem item, DownloadResult metadata) {
        // With usable metadata the title gets the current song appended after two line separators,
        // e.g. item title R and song S give R, a blank line, then S, and the stream section lists
        // status, current and unique listeners, peak, maximum and bitrate on separate lines. With
        // no metadata or the empty result only the item title is kept and the stream section is
        // emptied.
        if (metadata != null && metadata != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked, so onPrepareDialog hides those sections; the
        // description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info in an inflated layout kept in trackInfoView for
        // onPrepareDialog, and closing it by OK or cancel clears showingTrackInfo so it is not
        // restored. Dialog 3 is an indeterminate progress dialog whose cancel stops a running
        // metadata task and discards the pending item.
        Dialog dialog;
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: { // loading track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            // removeDialog drops the managed instance, so the next showDialog(3)
                            // builds it afresh.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2 each section shows its heading, divider and text only when the text is
        // nonempty, and otherwise all three views are gone; the title falls back to a no-title
        // string. For dialog 3 it starts the metadata loader that suits pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Loader choice: live streams fetch stream metadata by uri unless shouldFetchMetadata
            // declines, in which case the info dialog shows with the empty result; assets are read
            // through a file descriptor; anything else reads the uri as a file. Each started task
            // goes into trackInfoLoader so cancel and onDestroy can stop it.
            AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                if (pendingItem.source.isLive()) {
                    // Live streams: query the Shoutcast metadata
                    if (shouldFetchMetadata(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        AudioTrackInfoFetchListener callback = new AudioTrackInfoFetchListener(this, pendingItem);
                        LoadCallbacks task = new LoadCallbacks(callback);
                        trackInfoLoader = task;
                        task.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    loadTrackInfo(pendingItem, DownloadResult.empty());
                    return;
                }
                pendingTrackInfoItem = pendingItem;
                AudioTrackInfoListener callback = new AudioTrackInfoListener(this, pendingItem);
                if (pendingItem.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(callback);
                    trackInfoLoader = task;
                    try {
                        String uri = pendingItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The folder prefix applies only when nonempty, e.g. folder music and uri
                        // a.mp3 give music/a.mp3, while a missing or empty folder leaves a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the loader state is cleared and a task
                        // holding the item is posted instead of a metadata load.
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new AudioShowTrackInfoTask(this, pendingItem));
                        }
                        return;
                    }
                }
                FileMetadataTask task = new FileMetadataTask(callback);
                trackInfoLoader = task;
                task.execute(new String[]{pendingItem.uri});
                return;
            }
            // Preparing dialog 3 without a pending item posts the error task.
            if (handler != null) {
                handler.post(new AudioTrackInfoErrorTask(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the write-settings screen; the outcome is read from
        // canWriteSettings rather than resultCode. When granted with a pending request it
        // continues into requestStoragePermission, otherwise the pending values are cleared.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String describeTrack(AudioItem item1) {
        // Builds the listening_to text for one item: the title, then available album, artist and
        // year in parentheses separated by commas, then a space and the uri for remote items. E.g.
        // title T, artist A and year Y give T (A, Y). A title-less item uses its uri, or an empty
        // string, and a null item also formats an empty string.
        String result = "";
        if (item1 != null) {
            result = item1.title;
            if ((result != null) && (result.length() > 0)) {
                String album = item1.album;
                String artist = item1.artist;
                String year = item1.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", ";
                            result += artist;
                        }
                        if (hasYear) {
                            result += ", ";
                            result += year;
                        }
                    } else {
                        if (hasArtist) {
                            result += artist;
                            if (hasYear) {
                                result += ", ";
                                result += year;
                            }
                        } else {
                            if (hasYear) {
                                result += year;
                            }
                        }
                    }
                    result += ")";
                }

                if (item1.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item1.uri;
                }
            } else {
                result = item1.uri;
                if ((result == null) || (result.length() <= 0)) {
                    result = "";
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Event handler. Process clicked UI elements
     *
     * @param view ImageView that was clicked
     */
    @Override
    public void onClick(View view) {
        // Dispatches the control buttons by view id; ids without a case are ignored.
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            // Play hands the playlist to the service and asks it to play the list's current index,
            // or 0 without a playlist; auto start is left as it is here.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio615221");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // Prev and next go through the service only when it is playing this list;
                // otherwise only the local current index moves and the rows are redrawn, so the
                // next play starts from there.
                if (isPlayingPlaylist()) {
                    Intent previous = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(previous);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    final Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle button toggles between the two modes and shows a toast for the new
                // one.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each new mode.
                switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
        }
    }

    /** Places refresh indicator in view, or defers it until the menu item exists
     */
    private void showRefreshItem() {
        // Expanding the action view of the refresh item shows the progress indicator; without the
        // item yet, progressWhenReady makes onCreateOptionsMenu do it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /** Removes the progress indicator from view */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the seek bar, times, title and buttons from the playback service
     */
    private void refreshPlaybackUi() {
        // Looks up the seek bar on every call, since onStop clears it. When this list is the one
        // playing, the bar runs from 0 to getDuration, the title is refreshed if unset or showing
        // no_track, and progressUpdater is posted while playing. Otherwise every control returns
        // to an idle state and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, no status was set, or it
                    // still shows no_track.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) { // If MediaPlayer is ready
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0); // Clear progress slider
                        setCurrentTimeText("0:00"); // Clear elapsed time textView
                    }

                    int duration = audioService.getDuration();
                    // A duration of -1, like a position of -1, means unknown and shows 0:00.
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L); // Set delayed callback to update progress GUI
                    }
                } else {
                    seekBar.setProgress(0); // Clear progress slider
                }
                // A new listener is set on each refresh; only user drags reach the service, and
                // the elapsed text follows the drag even when this list is not the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser || (audioService == null)) {
                            return;
                        }
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else { // If player state is not ready
                seekBar.setEnabled(false);
                seekBar.setProgress(0); // Clear progress slider
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00"); // Clear elapsed time textView
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                // stopBlinking leaves the elapsed time visible in the idle state.
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /** Asks the playlist manager to load the saved playlist file
     *
     * @param minAgeMillis maximum age of the saved file
     */
    private void loadPlaylistFile(long minAgeMillis) {
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand from resources instead.
        Intent intent = new Intent("com.example.laguhits2019.offline.Audio615221.PlaylistManager.action.LOAD",
                null, this, Audio615221_PlaylistManager.class);
        intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_615221);
        intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMillis);
        startService(intent);
    }

    /** Asks the playlist manager to save the playlist to storage
     */
    private void savePlaylistFile() {
        // Publishes the current playlist through the manager's static setter before asking it to
        // save, so the save writes this activity's instance.
        Intent intent = new Intent("com.example.laguhits2019.offline.Audio615221.PlaylistManager.action.SAVE",
                null, this, Audio615221_PlaylistManager.class);
        intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME_615221);

        Audio615221_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Sets which play-pause button is enabled and visible
     *
     * @param isPlaying True if track is playing, otherwise false
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when playing and this list is the service's, play shows otherwise;
        // playback of another list therefore shows the play button here.
        boolean enable = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the shuffle indicator image
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        // Shuffle on keeps the current drawable and tints it with primaryColor; off resets the
        // drawable and tints it with secondaryColor, so the tint tells the two states apart.
        final ImageButton shuffleMode = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleMode != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    shuffleMode.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SEQUENTIAL:
                default:
                    shuffleMode.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleMode.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode indicator image
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
        // drawable and differ by primaryColor versus secondaryColor. In the ALL_TRACKS case the
        // second setColorFilter replaces the first.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // A single Toast is reused, so rapid mode changes replace its text instead of queuing
            // several toasts.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    /**
     * Sets the status bar total time text
     *
     * @param text Text to display
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the status bar elapsed time text
     *
     * @param text Text to display
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // Displays a new player state message
    private void setTitleText(String text) {
        // statusText is stored even when no view exists, so refreshPlaybackUi, the receivers and
        // onSaveInstanceState see the latest message.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /** Notifies the blinker and makes the current time text visible
     */
    private void stopBlinking() {
        // Nothing happens until currentTimeView has been looked up by setCurrentTimeText.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /** Checks whether the cached file exists on disk */
    private boolean isCachedFileAvailable(String fileName) {
        // False without a cache service or a nonempty name; otherwise the service maps the name to
        // a path that is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /** Hands the loaded playlist to the playback service, keeping the current track */
    private void adoptPlaylist(Playlist newPlaylist) {
        // Gives the service the newly loaded list while keeping its current track. When the
        // service's list is not this same list but matches it, the index is carried over: the
        // service list's index is kept if that row is the service's current item, else the item is
        // searched in the new list with indexOf and then indexOfUri, e.g. found at 7 sets index 7,
        // while -1 fails isValidIndex and leaves the new list's index alone. A non-matching
        // service list returns early and leaves the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.checkConsistency();
                if (!existingPlaylist.sameAs(playlist)) {
                    if (!existingPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = existingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(existingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied onto the new list before it replaces the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Updates track cache status on background thread */
    final class CacheSyncTask extends AsyncTask {
        /** The main activity */
        Audio615221 activity;

        /**
         * Runs on the main thread; the adapter is redrawn only when the background pass changed a
         * flag or state and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshed = (Boolean) result;
            if (!isCancelled() && refreshed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshed = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean allowCaching = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean matches = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist the comparison item is
                    // AudioItem.empty(), and the matches check below keeps any row from being
                    // treated as current.
                    AudioItem item = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    refreshed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item1 = activity.playlist.getItem(i);
                        if (item1 != null) {
                            String uri1 = item1.uri;
                            boolean matched = item1.isSameAs(item);

                            if (activity.audioCacheService.isMarked(uri1)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri1);
                                if (cacheItem.isCached) {
                                    // If the item is marked as cached, make sure it still is
                                    if (!(allowCaching && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri1, false);
                                        refreshed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri1, true);
                                    } else {
                                        activity.audioCacheService.setState(uri1, CacheItem.State.NONE);
                                    }
                                    refreshed = true;
                                }

                                CacheItem.State state = cacheItem.state;
                                if (autoDownload && state == CacheItem.State.QUEUED) {
                                    if (item1.isRemote() && !item1.source.isLive()) {
                                        activity.audioCacheService.download(item1.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
                                        && (!matches || !matched)) {
                                    activity.audioCacheService.setState(uri1, CacheItem.State.STOPPED);
                                    refreshed = true;
                                }
                            }

                            if (matches && matched) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri1, CacheItem.State.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri1, CacheItem.State.PLAYING);
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // state and does not mark the pass as refreshed.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setState(uri1, CacheItem.State.PAUSED);
                                }
                                refreshed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-file checks run; rows that are already
                    // consistent are skipped with continue and leave refreshed unchanged.
                    int count = activity.playlist.size();
                    refreshed = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isMarked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.isCached) {
                                    if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                }
                                refreshed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return refreshed;
        }

        @Override
        protected final void onCancelled() {

        }

    }

    /** Receives changes in the AudioService playback state
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service is playing this screen's list, so another
            // list's playback does not alter these controls.
            final String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.example.laguhits2019.offline.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.example.laguhits2019.offline.extra.STATE");
                intent.getIntExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name; valueOf throws on a name that is not
                // a constant, and on null.
                AudioService.State state = AudioService.State.valueOf(name);
                switch (state) {
                    // Preparing shows the new title and the pause button ahead of actual playback
                    // and clears the progress.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0); // Clear progress slider
                        }
                        setCurrentTimeText("0:00"); // Clear elapsed time textView
                        break;

                    // Stopped resets progress and buttons and blanks the title, unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0); // Clear progress slider
                        }
                        setCurrentTimeText("0:00"); // Clear elapsed time textView
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Playing redraws everything through refreshPlaybackUi, which also posts
                    // progressUpdater again.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused flashes the elapsed time; the blink runs until stopBlinking on the
                    // next state change, an idle refresh or onStop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state broadcast.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar only while a seek bar is held, that is between
                // refreshPlaybackUi and onStop.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.example.laguhits2019.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.laguhits2019.offline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a nonempty text arriving while the service is
                // stopped becomes an empty title, except when the title currently shows no_track
                // or no status was set.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTitleText(nowPlayingText);
            } else if ("com.example.laguhits2019.offline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.example.laguhits2019.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /** Receiver for audio cache broadcasts; ignores them */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Receives playlist manager load, expand, save and error broadcasts */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Loaded and expanded results both take the manager's current playlist, reapply the
            // saved modes, hand it to the service through adoptPlaylist and redraw the list.
            // LOADED also writes the list back and refreshes the controls, EXPANDED and expansion
            // errors hide the refresh indicator, and NOT_LOADED falls back to expandPlaylist.
            final String action = intent.getAction();

            if ("com.example.laguhits2019.offline.Audio615221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // startPlayback is decided against the old playlist before it is replaced: false
                // without a service, or when the service holds a list that does not match it; when
                // true, the new list is set on the service once more after adoptPlaylist.
                boolean startPlayback = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    startPlayback = false;
                }
                // Modes are read before the swap, so the saved preferences rather than the
                // manager's list decide them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio615221_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylistFile();

                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // A paused track of this list restarts the blinker, the same as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.example.laguhits2019.offline.Audio615221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.example.laguhits2019.offline.Audio615221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlayback = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))) {
                    startPlayback = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Audio615221_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            } else if ("com.example.laguhits2019.offline.Audio615221.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusAction = intent.getStringExtra("com.example.laguhits2019.offline.PlaylistManager.extra.STATUS");
                if (statusAction != null) {
                    // ERROR_SAVING and ERROR_LOADING return without any UI change; ERROR_EXPANDING
                    // hides the indicator that expandPlaylist showed.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAction);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /** Receives the results of the ringtone service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.example.laguhits2019.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /** Checks for external storage availability for read and write
     *
     * @return true if external storage is available for reading and writing, otherwise false
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and returns
        // false.
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, as on
        // devices without a cellular radio, counts as none.
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /** Sets selected audio file as a ringtone
     *
     * @param localposition Position of ringtone in playlist
     */
    private void setAsRingtone(int localposition, int ringtoneType) {
        // Refuses with a toast when external storage is not mounted, the position is invalid, the
        // item is a live stream, or a ringtone is requested without phone service; otherwise
        // starts SetRingtoneService with the item, the playlist folder and the RingtoneManager
        // type, whose result broadcasts reach SetRingtoneReceiver.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(localposition)) {
                item = playlist.getItem(localposition);
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        // Only the three RingtoneManager types used in this class are accepted, and every caller
        // passes one of them; any other value throws IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
        return result;
    }
}
