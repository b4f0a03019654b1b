/*
 * Drives an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * passes play, pause, stop, previous, next, seek, shuffle and repeat requests to a bound
 * AudioService by starting that service with action intents. The lifecycle order matters: onCreate
 * builds the list inline or asks the separate playlist manager service to load it, onStart binds
 * the player service and registers three local broadcast receivers, and onStop saves, unbinds and
 * unregisters them. The player, playlist manager and ringtone services report back through those
 * receivers, which replace the shared playlist field and refresh the control bar and the list
 * adapter. Long-pressing a track adds ringtone, notification and alarm setting behind a
 * write-settings-then-storage permission chain, plus sharing, cache downloads and a metadata
 * dialog.
 */
package com.valterio.laguhits2019.offline;

import android.Manifest;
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

public class Audio559021 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {

    /**
     * Dialog ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them. The
     * progress dialog is shown first while metadata is fetched, and showTrackInfo then removes it
     * and shows the info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone request stored in pendingPermissionType and pendingIndex.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Playlist file name sent to the playlist manager with every load, save and expand intent, and
     * to createLoadIntent when a download-and-play intent needs to reload the list later.
     */
    private static final String AUDIO_FILENAME = "Audio559021_playlist.json";

    /**
     * Used as the builder id on both the inline and the expanded path, so playlists built either
     * way carry the same id.
     */
    private static final String PLAYLIST_SUBFOLDER = "Audio559021/playlist_8";

    /**
     * Shared preferences file that holds only the repeat and shuffle modes. The list position and
     * player state go to the activity's own getPreferences store instead.
     */
    private static final String PREFS_NAME = "com.example.laguhits2019.offline.AudioActivity";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity's getPreferences store; saveListPosition writes all three and
     * restoreListPosition reads the list index, defaulting to 0.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    private static final String ANALYTICS_CATEGORY = "Audio";

    /**
     * Actions the playlist manager broadcasts locally; onStart registers PlaylistManagerReceiver
     * for all five and onStop unregisters it.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            "com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.broadcast.ERROR";

    /**
     * Actions of the intents sent to Audio559021_PlaylistManager by loadPlaylist, savePlaylist and
     * expandPlaylist; results come back through the broadcast actions above.
     */
    private static final String PLAYLIST_ACTION_LOAD =
            "com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_ACTION_SAVE =
            "com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_ACTION_EXPAND =
            "com.valterio.laguhits2019.offline.Audio559021.PlaylistManager.action.EXPAND";

    private static boolean sFirstRun = true;

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    private String statusText;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Click handlers, menu items
     * and receivers check it for null because they can run before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    // Track cache connection
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. The context-menu download, delete and reset actions call
     * it directly when it is present and otherwise start AudioCacheService with an equivalent
     * intent.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private CacheCheckTask cacheCheckTask;

    /**
     * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset, so it stays null until that dialog has been
     * created once.
     */
    private View trackInfoView;

    // Saved instance state
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog. setTrackInfo fills these, and they are saved in
     * onSaveInstanceState and restored in onCreate so the dialog can be redrawn after recreation
     * without fetching metadata again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is set before the progress dialog is shown, read by
     * onPrepareDialog to start the task, and cleared once the result arrives or the fetch is
     * cancelled.
     */
    AudioItem pendingItem;
    MetadataTask infoTask;
    /**
     * Compared with an item's uri in isNewStatus and carried across recreation in the saved-state
     * bundle.
     */
    volatile String lastHtml;

    /**
     * True when the track resources must be expanded by the playlist manager. It selects between
     * loading through the manager and building the list inline in onCreate, and it gates the save
     * in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first place that has both a playlist and a service (onServiceConnected or
     * refreshList) plays index 0 and clears it. onCreate resets it to false.
     */
    private boolean playFirstTrackPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs only for configuration changes,
     * and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** The refresh item (displays the progress indicator) */
    private MenuItem refreshItem;

    /**
     * Records a request to show refresh progress made before the options menu existed.
     * onCreateOptionsMenu expands the refresh action when it finds this set.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept in the menu or removed; it
     * is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be filled. onPrepareDialog populates only when it is set,
     * and both dismiss paths of the dialog clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    private AudioCacheApi cacheApi;

    // Layout widgets
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet; onCreate sets it once, and the share paths pass it to
     * ResourceHelper.getAppName for the app-name fallback text.
     */
    int themeId = -1;

    // Pending ringtone request, kept while permissions are requested
    private int pendingPermissionType = -1;
    /**
     * Both -1 means no request is pending. The type is the context-menu group (1 ringtone, 2
     * notification, 3 alarm). It is also used as the permission request code, so
     * onRequestPermissionsResult can switch on it and read the index from here.
     */
    private int pendingIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    // Toast message.
    private Toast toast = null;

    /**
     * Tint colours for the control bar. Primary marks text and active controls, and secondary
     * marks the shuffle and repeat indicators when they are off; applyThemeColors recomputes both.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    // Player service binding state
    private boolean isBound = false;
    /**
     * bindRequested is set as soon as bindService is called, and isBound only once
     * playerConnection receives the service. onStart checks both so it does not bind twice, and
     * onStop unbinds if either is set, so a bind still in progress at stop is released as well.
     */
    private boolean bindRequested = false;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * Gates for the track context-menu entries. onCreateContextMenu adds an entry only when its
     * flag is set, and onContextItemSelected checks the same flag again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Toggled on each blinker tick; the current-time label is shown when it was true and hidden
     * when it was false.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted to it run on the UI
     * thread; the metadata paths post their dialog changes through it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it and
     * resets it to -1, so it plays at most once.
     */
    private int autoPlayIndex = -1;

    /**
     * Receives the player service. On connect it refreshes the UI, reconciles this screen's
     * playlist with the one the service holds, and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            Audio559021.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Audio559021.this.isBound = true;

            // Refreshes the controls now that the service is known; isPlayingThisPlaylist inside
            // this call needs both the service and the playlist.
            Audio559021.this.updatePlaybackUi();
            isProgressLoggingEnabled();

            // A paused service that is playing this list gets the blinking current time, the same
            // cue the Paused broadcast starts.
            if (Audio559021.this.audioService != null && Audio559021.this.isPlayingThisPlaylist()
                    && Audio559021.this.audioService.getState() == AudioService.State.Paused) {
                Audio559021.this.startBlink();
            }

            if (Audio559021.this.playlist != null && Audio559021.this.audioService != null) {
                Playlist servicePlaylist = Audio559021.this.audioService.getPlaylist();
                // The service already holds a non-empty list. It replaces the local list only when
                // matches() reports the same playlist, so the current track and state carry over;
                // a non-matching service list stays untouched. With no service list, or an empty
                // one, the service receives the local playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio559021.this.playlist.matches(servicePlaylist)) {
                        // The service is playing this playlist, so use the service's copy.
                        Audio559021.this.playlist = servicePlaylist;
                        Audio559021.this.audioService.startIndex = 0;
                        // startCacheCheckTask always returns false, so this turns auto start off
                        // on the service.
                        Audio559021.this.audioService.setAutoStart(startCacheCheckTask());
                        startCacheCheckTask();

                        AudioListAdapter adapter =
                                (AudioListAdapter) Audio559021.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service playlist is empty, so give it this one.
                    Audio559021.this.audioService.setPlaylist(Audio559021.this.playlist);
                    Audio559021.this.audioService.startIndex = 0;
                    Audio559021.this.audioService.setAutoStart(startCacheCheckTask());
                }
                startCacheCheckTask();

                // Set or start playing the auto play track.
                if (Audio559021.this.autoPlayIndex >= 0) {
                    Audio559021.this.playTrack(Audio559021.this.autoPlayIndex);
                    Audio559021.this.autoPlayIndex = -1;
                    Audio559021.this.playFirstTrackPending = false;
                } else if (Audio559021.this.playFirstTrackPending) {
                    Audio559021.this.playTrack(0);
                    Audio559021.this.playFirstTrackPending = false;
                }
            }

            Audio559021.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio559021.this.isBound = false;
        }
    };

    /**
     * Receives the cache service. On connect it selects the shared cache file before merging this
     * screen's cache file into it; on disconnect it drops both the service flag and cacheApi.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio559021.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio559021.this.cacheBound = true;

            Audio559021.this.cacheService.selectCache("audio_cache.dat");
            Audio559021.this.cacheService.mergeCache("Audio559021_cache.dat");

            startCacheCheckTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio559021.this.cacheBound = false;
            Audio559021.this.cacheApi = null;
            startCacheCheckTask();
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible using blinkOn;
     * startBlink starts it while paused, and resetBlink stops it and forces the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a service nothing is updated and nothing is reposted, so the loop ends.
            if (Audio559021.this.audioService != null) {
                if (Audio559021.this.seekBar != null) {
                    int position = Audio559021.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position; the seek bar still
                    // receives that value, but the label shows 0:00 instead of a formatted -1.
                    if (position != -1) {
                        Audio559021.this.seekBar.setProgress(position);
                        Audio559021.this.setCurrentTime(formatTime(position));
                    } else {
                        Audio559021.this.seekBar.setProgress(position);
                        Audio559021.this.setCurrentTime("0:00");
                    }

                    // The updater reposts itself only while the service is playing, so it ends by
                    // itself on pause or stop; updatePlaybackUi posts it again when playback
                    // resumes.
                    if (Audio559021.this.audioService.isPlaying()) {
                        Audio559021.this.seekBar.postDelayed(Audio559021.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio559021_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio559021_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The control bar is a ViewStub swapped for music_controls. If nothing is inflated, the
        // stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields that setPlayControls also fills lazily.
        // All six controls found here send clicks to this activity's onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
                (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; setHasFixedSize tells RecyclerView that
        // adapter changes do not change its own size.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (themeId == -1) {
            themeId = ResourceHelper.getAppNameResId(this);
        }

        // Restore the saved instance state.
        boolean restoredTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys. restoredTrackInfo records
        // that a metadata fetch was pending, which below forces an immediate playlist reload.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoredTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Putting the saved title back into the view keeps the now-playing line across
            // rotation until the service reports again.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if this is an auto play activity.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstTrackPending = false;

        // Create or restore the playlist.
        if (!Audio559021_PlaylistManager.isLoadingOrExpanding(this)) {
            // Runs only when the manager is not already loading or expanding; if it is, that
            // request will report through the receiver registered in onStart, so no second request
            // is made.
            this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio559021_track_types,
                            R.array.Audio559021_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is 0 when the info dialog is showing or being restored.
                // Otherwise it is 1440 * 60 * 1000 = 86,400,000 ms, one day, and it is sent to the
                // manager as MAX_AGE_MILLISECS.
                this.loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0
                        : 1440 * 60 * 1000L);
            } else {
                // A non-expandable list is built at once from the track string-array resources.
                // Shuffle and repeat come from the saved preferences, and refreshList shows it
                // right away.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = PLAYLIST_SUBFOLDER;
                Playlist.Builder tracksBuilder = builder.addTracks(this, R.array.Audio559021_track_files,
                        R.array.Audio559021_track_titles,
                        R.array.Audio559021_track_descriptions,
                        R.array.Audio559021_track_types);
                tracksBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.refreshList();
            }
        } else {
            // The playlist manager already holds the playlist.
            if (savedInstanceState == null) {
                // After recreation these flags were already restored from the bundle; on a fresh
                // start while the manager is busy they are recomputed so the refresh action is
                // still offered.
                this.playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio559021_track_types,
                                R.array.Audio559021_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if (Audio559021_PlaylistManager.isExpanding(this)) {
                // Shows the refresh progress again for an expansion that is already running; the
                // EXPANDED or ERROR broadcast hides it.
                this.showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display an ad, as appropriate.
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // Note the current screen orientation.
        Display display = ((WindowManager) this.getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the current rotation; lastRotation stays -1 when there is no display.
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text colour from the toolbar theme;
        // onToolbarSwatchReady later applies the swatch colours.
        applyThemeColors(-1);
    }

    /**
     * A colour of -1 means use the toolbar theme's text colour; any other value is used as is.
     * Because -1 is 0xFFFFFFFF, an opaque white argument also falls back to the theme. The
     * secondary colour is derived from the primary through the theme, or equals it when no toolbar
     * theme resolves.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeResId), this.primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // An opaque white toolbar colour leaves the control bar background as it is; any other
        // colour is copied to the music_controls layout.
        if (toolbarColor != 0xFFFFFFFF) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    private static String analyticsEventName() {
        // "Audio".toLowerCase() + "_event" yields "audio_event"; the callers ignore the returned
        // value.
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the user's preferred player implementation.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Create and bind the player service.
        if (!this.isBound && !this.bindRequested) {
            // The bind uses the START action with a player type extra of 0. BIND_AUTO_CREATE
            // creates the service if needed, and the result arrives later in playerConnection.
            this.bindRequested = true;
            Intent intent =
                    new Intent("com.example.laguhits2019.offline.audio.action.START", null, this,
                            AudioService.class);
            intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so each start/stop pair registers and unregisters exactly once.
        if (audioReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("com.example.laguhits2019.offline.broadcast.STATE_CHANGED");
            audioFilter
                    .addAction("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter
                    .addAction("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED");
            audioFilter.addAction(
                    "com.example.laguhits2019.offline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.example.laguhits2019.offline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.example.laguhits2019.offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter(BROADCAST_PLAYLIST_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_SAVED);
            playlistFilter.addAction(BROADCAST_PLAYLIST_EXPANDED);
            playlistFilter.addAction(BROADCAST_ERROR);
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }

        // Updates the controls using the service reference already held; onServiceConnected
        // updates them again once the bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload when the screen returns. EXPANDED runs the expansion
        // again, which also saves; SAVED reloads the file with the one-day maximum age; any other
        // status does nothing.
        if (this.playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio559021_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(1440 * 60 * 1000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row and the playlist's player state and current index
        // before the screen leaves the foreground.
        this.saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The blink restarts from onServiceConnected once the next start binds again.
        this.resetBlink();

        // Expandable lists are written back through the manager, unless the manager is already
        // saving or expanding.
        if (this.playlistExpandable && !Audio559021_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }

        // Unbind the player service.
        if (this.isBound || this.bindRequested) {
            // Unbinding before the receivers are removed. Afterwards isBound and bindRequested are
            // false, so the next onStart binds again.
            this.unbindService(this.playerConnection);
            this.isBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Clearing trackTitleView makes the next updatePlaybackUi take the title from the service,
        // because that method checks this field for null; setTrackTitle and updatePlaybackUi look
        // both views up again.
        this.trackTitleView = null;
        this.seekBar = null;

        // Collapses the refresh progress and clears the pending flag, so onCreateOptionsMenu does
        // not expand it on the next start.
        this.hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // Stops an unfinished metadata fetch so its callback cannot reach a destroyed activity.
        if (this.infoTask != null) {
            // Cancel any previous track info task.
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys written here must match the ones onCreate reads. The scroll offset is written only
        // while the info dialog shows and its view exists; otherwise onCreate falls back to 0.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The trackInfoView may not exist if the dialog hasn't been created.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                this.trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Expand the playlist and save it.
        Intent serviceIntent =
                new Intent(PLAYLIST_ACTION_EXPAND, null, this.getApplicationContext(),
                        Audio559021_PlaylistManager.class);
        // Gives the manager a playlist built without adding tracks, carrying this screen's id,
        // modes and activity class, through the static setCurrentPlaylist. The intent then names
        // the four track resources, and SAVE_AFTER_EXPANDING asks the manager to write the result
        // to AUDIO_FILENAME.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = PLAYLIST_SUBFOLDER;
        builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio559021_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio559021_track_files);
        serviceIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio559021_track_titles);
        serviceIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio559021_track_descriptions);
        serviceIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio559021_track_types);
        serviceIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        serviceIntent.putExtra(
                "com.valterio.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The application context is used for the intent. The result arrives as PLAYLIST_EXPANDED
        // or ERROR, and both handlers hide the refresh progress shown next.
        this.startService(serviceIntent);
        this.showRefreshItem();
    }

    /**
     * Creates the adapter the first time and swaps the playlist into it afterwards, then scrolls
     * to the saved row. A pending auto-play or play-first request starts playback only when the
     * service is stopped, or paused on a different playlist.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        AudioListAdapter adapter;
        if (this.recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio559021);
            this.recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        this.restoreListPosition();

        if (this.playlist != null && this.audioService != null) {
            // Determine whether to play the track immediately.
            boolean playThisTrack = false;
            // For example, a service paused on this same list with autoPlayIndex 3 gives
            // isSamePlaylist true and does not play. autoPlayIndex still becomes -1, so the
            // request is dropped rather than kept.
            if (this.autoPlayIndex >= 0) {
                boolean isSamePlaylist =
                        this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    playThisTrack = true;
                } else if (this.audioService.isPaused() && !isSamePlaylist) {
                    playThisTrack = true;
                }

                if (playThisTrack) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else if (this.playFirstTrackPending) {
                boolean isSamePlaylist =
                        this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    playThisTrack = true;
                } else if (this.audioService.isPaused() && !isSamePlaylist) {
                    playThisTrack = true;
                }

                if (playThisTrack) {
                    this.playTrack(0);
                }
            }
            // Cleared whether or not anything played, so the play-first request is tried only once
            // per service and playlist.
            this.playFirstTrackPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        this.playTrack(index);

        analyticsEventName();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio559021");
    }

    private void playTrack(int index) {
        // Select the index but don't update the list's selection highlight.
        if (this.playlist != null) {
            // Stores the index as current before handing the list to the service, so the service
            // starts at that track.
            this.playlist.setCurrentIndex(index);
        }

        // The adapter item is looked up only to confirm that the index maps to a track. Without an
        // item, or without a service, nothing is played.
        AudioListAdapter adapter =
                (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item =
                (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null) {
            // Autoplay the selected item.
            if (this.audioService != null) {
                // The service receives this playlist with auto start off and is told which track
                // to play through the TRACK_INDEX extra of a play-action intent.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);

                Intent intent = new Intent(
                        this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX",
                        index);

                this.startService(intent);

                // Nulling the cached title view lets updatePlaybackUi take the new title from the
                // service.
                this.trackTitleView = null;

                // When not bound yet, the same intent is used to bind, and onServiceConnected
                // refreshes the UI; when bound, the UI is refreshed now.
                if (!this.isBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Applies the mode to the service and to the local playlist, repaints the indicator, and
     * stores the enum name with a synchronous commit. A toast appears only for a non-empty
     * message: menu items pass null and indicator clicks pass text.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * On SHUFFLE the local list is shuffled first. The service's list is shuffled only when there
     * is no local list or its order differs from the local one, so a list already in that order is
     * not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist serviceList = (this.audioService != null
                ? this.audioService.getPlaylist() : null);
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist == null || !serviceList.hasSameOrder(this.playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);

        // The shuffle mode is stored by enum name under PREF_PLAYLIST_MODE in the same preferences
        // file that getSavedShuffleMode reads.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. Because the saved value defaults to OFF, the playlist,
        // service and OFF fallbacks apply only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved value (default SEQUENTIAL) comes first, then the
        // playlist, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // A stored string that is not the name of a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            String text = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(text);
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String text = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(text);
        }

        return shuffleMode;
    }

    private void restoreListPosition() {
        // Restore the last list position.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        // Save the first completely visible list position.
        if (this.layoutManager != null) {
            int index =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully on screen,
            // for example with an empty list, and 0 is stored in that case.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, index);

                    // The player state name and current index are stored only when a playlist
                    // exists; the list index is stored regardless.
                    if (this.playlist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                                this.playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK,
                                this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareInMenu the share item is pinned to the action bar with an icon; otherwise it
        // is removed from the menu.
        if (shareInMenu) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save a reference to the refresh action. Initialize it if the flag is
        // set.
        if (this.needRefreshAction) {
            // Keeps a reference so showRefreshItem and hideRefreshItem can expand or collapse the
            // action later; a request made before the menu existed is applied now.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.showRefreshItem();
            }
        } else {
            // Don't show the refresh action if not needed.
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle mode indicator.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Checks the sub-menu entry that matches the current mode each time the menu opens;
        // SEQUENTIAL maps to shuffle off and any other mode to shuffle on.
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Update the repeat mode indicator.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        // ONE_TRACK and ALL_TRACKS map to their entries; OFF and any other mode leave
        // repeat_mode_off checked.
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void showRefreshItem() {
        // The option menu may not have been created yet, so the refresh item
        // might be null. In that case, set a flag to show it in
        // onCreateOptionsMenu.
        if (this.refreshItem != null) {
            // Expanding the refresh item's action view is what shows the progress. The flag is
            // cleared so onCreateOptionsMenu does not expand it again.
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);

            this.startProgressWhenActionReady = false;
        } else {
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Hide the refresh action and reset the menu state.
     */
    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.startProgressWhenActionReady = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Each case sets handled only when it acted. Repeat items without a playlist, and both
        // shuffle items, leave handled false, so super.onOptionsItemSelected still receives them.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                this.saveListPosition();

                // Start refreshing the playlist.
                this.expandPlaylist();

                analyticsEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent(ANALYTICS_CATEGORY, "Refresh", "Audio559021");

                handled = true;
                break;
            }
            case R.id.stop:
                // Stop the service and the audio track.
                if (audioService != null) {
                    // Stopping goes through a stop-action intent to the service; the STATE_CHANGED
                    // broadcast then resets the control bar.
                    Intent intent = new Intent(
                            this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            case R.id.share:
                // The share text is the now-playing text (skipped when it equals the no_track
                // string) followed by a remote item's uri. With nothing playing, the current list
                // item's description is used. An empty result falls back to the app name. Example:
                // "Tune" with a remote uri gives listening_to("Tune") + " " + uri.
                StringBuilder sb = new StringBuilder();
                if (this.audioService != null &&
                        this.audioService.hasTrack()) {
                    // Use the current track's description.
                    String trackText = this.audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(this
                                    .getString(R.string.no_track))) {
                        trackText = this.getString(R.string.listening_to, trackText);
                        sb.append(trackText);
                    }

                    AudioItem item0 =
                            this.audioService.getCurrentItem();
                    if (item0 != null && item0.isRemote()) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(item0.uri);
                    }
                } else if (this.playlist != null &&
                        this.playlist.getCurrentIndex() != -1) {
                    // Nothing is playing. Use the current list item.
                    AudioItem item0 =
                            this.playlist.getCurrentItem();
                    sb.append(this.describeItem(item0));
                }
                String song = sb.toString();
                if (song.length() == 0) {
                    // Use the app name if there is no current track.
                    song = this.getString(R.string.listening_to,
                            ResourceHelper.getAppName(this, themeId));
                }

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, song);
                this.startActivity(sharingIntent);
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {
        // Gates most playback UI: controls follow the service only when it holds a list that
        // matches() this one.
        return (this.audioService != null
                && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist()));
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group id is the action: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes entries the
        // same way. The ringtone entry also needs a device phone type other than NONE.
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                AudioItem item =
                        this.playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    int groupId = 6;
                    menu.add(groupId, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (this.ringtoneEnabled) {
                    if (this.hasPhoneService()) {
                        int groupId = 1;
                        menu.add(groupId, index, 0,
                                R.string.audio_context_menu_ringtone);
                    }
                }

                if (this.notificationEnabled) {
                    int groupId = 2;
                    menu.add(
                            groupId, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    int groupId = 3;
                    menu.add(groupId, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    int groupId = 4;
                    menu.add(groupId, index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The action comes from the group id. The sound actions need write-settings access first
        // and then storage permission; handled groups return true and unknown groups go to super.
        int index = item.getItemId();	// context menu item index in the list
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    // Set the track as the ringtone.
                    if (this.ringtoneEnabled) {
                        // Without write-settings access the request goes to the settings screen,
                        // and onActivityResult later continues into requestWritePermissions; with
                        // access it goes straight there.
                        if (!this.canWriteSettings()) {
                            this.requestWriteSettings(1, index);
                        } else {
                            this.requestWritePermissions(1, index);
                        }
                    }
                    break;
                case 2:
                    // Set the track as the notification sound.
                    if (this.notificationEnabled) {
                        if (!this.canWriteSettings()) {
                            this.requestWriteSettings(2, index);
                        } else {
                            this.requestWritePermissions(2, index);
                        }
                    }
                    break;

                case 3:
                    // Set the track as the alarm sound.
                    if (this.alarmEnabled) {
                        if (!this.canWriteSettings()) {
                            this.requestWriteSettings(3, index);
                        } else {
                            this.requestWritePermissions(3, index);
                        }
                    }
                    break;

                case 4:
                    // Share the audio item.
                    if (this.shareEnabled) {
                        // Shares the described track as plain text, or shows a toast when there is
                        // no playlist or no item at that index.
                        Intent sharingIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem =
                                    this.playlist.getItem(index);
                            if (audioItem != null) {
                                String song = this.describeItem(audioItem);
                                if (song.length() == 0) {
                                    // Use the app name if there is no current track.
                                    song = this.getString(R.string.listening_to,
                                            ResourceHelper.getAppName(this, themeId));
                                }

                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, song);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (sharingIntent != null) {
                            this.startActivity(sharingIntent);
                        }
                    }
                    break;

                case 6:
                    // Show item metadata.
                    if (this.playlist != null) {
                        AudioItem audioItem =
                                this.playlist.getItem(index);
                        if (audioItem != null) {
                            // Stores the item before showing the progress dialog, because
                            // onPrepareDialog reads pendingItem to start the fetch.
                            this.pendingItem = audioItem;
                            this.showDialog(Audio559021.DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;

                case 11:
                    // Download the track and play it when the download finishes.
                    if (this.playlist != null) {
                        // Only remote, non-live tracks can be downloaded. A PLAY intent for the
                        // service carries the track index, the playlist id, the manager prefix and
                        // the title, plus a nested pending intent that reloads the playlist from
                        // AUDIO_FILENAME.
                        AudioItem audioItem =
                                this.playlist.getItem(index);

                        if (audioItem != null
                                && audioItem.isRemote()
                                && !audioItem.source.isLive()) {

                            // Fresh request codes matter: with flags 0, a PendingIntent that
                            // matches an existing one (same request code and equal intent, extras
                            // ignored) is returned with its old extras. A new code per download
                            // keeps this track's index.
                            int requestCode = RequestCodeGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;

                            // Create an intent to start playing the
                            // track when it finishes downloading.
                            Intent playIntent = new Intent(
                                    "com.example.laguhits2019.offline.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra(
                                    "com.example.laguhits2019.offline.extra.TRACK_INDEX",
                                    index);
                            playIntent.putExtra(
                                    "com.example.laguhits2019.offline.extra.PLAYER_TYPE",
                                    0);
                            if (playlist != null) {
                                playIntent.putExtra(
                                        "com.example.laguhits2019.offline.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra(
                                    "com.example.laguhits2019.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio559021_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra(
                                        "com.example.laguhits2019.offline.extra.TITLE",
                                        title);
                            }

                            Intent loadIntent =
                                    Audio559021_PlaylistManager.createLoadIntent(this,
                                            AUDIO_FILENAME);
                            playIntent.putExtra(
                                    "com.example.laguhits2019.offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodeGenerator.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service queues the download with this pending
                                // intent directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                                // carries the same pending intent to AudioCacheService.
                                if (this.cacheService != null) {
                                    this.cacheService.enqueueDownload(audioItem.uri, false, true,
                                            pendingIntent);
                                } else {
                                    // Ask the Audio Cache service to download the
                                    // track and play it when downloaded.
                                    Intent cacheIntent =
                                            new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD", null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.example.laguhits2019.offline.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra(
                                            "com.example.laguhits2019.offline.extra.AUTOPLAY",
                                            true);
                                    cacheIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    this.startService(cacheIntent);
                                }
                                analyticsEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio559021");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the track.
                    if (this.playlist != null) {
                        AudioItem audioItem =
                                this.playlist.getItem(index);

                        // A plain download without autoplay has the same eligibility rule: the
                        // track must be remote and not live.
                        if (audioItem != null
                                && audioItem.isRemote()
                                && !audioItem.source.isLive()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.example.laguhits2019.offline.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra(
                                        "com.example.laguhits2019.offline.extra.AUTOPLAY",
                                        false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download.
                    if (this.playlist != null &&
                            this.cacheService != null) {
                        // Cancelling is possible only through a bound cache service; there is no
                        // intent fallback here.
                        AudioItem item0 =
                                this.playlist.getItem(index);
                        if (item0 != null) {
                            this.cacheService.cancelDownload(item0.uri);
                        }
                    }
                    break;

                case 14:
                    this.playTrack(index);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio559021");
                    break;

                case 15:
                    this.playTrack(index);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio559021");
                    break;

                case 16:
                    // Pause the current track.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index)) {
                        // Pause and stop apply only when the service is playing this list and the
                        // index is its current track; auto start is turned off first.
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);

                        Intent intent = new Intent(
                                this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case 17:
                    // Stop the current track.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);

                        Intent intent = new Intent(
                                this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case 18:
                    // Reset the track position to the start.
                    if (this.audioService != null &&
                            this.playlist != null) {
                        // For the service's current track it seeks to 0 and, with a cache bound,
                        // also zeroes the stored progress. For any other track only the stored
                        // progress is zeroed, which needs a bound cache. The list is redrawn only
                        // when one of these happened.
                        boolean handled = false;
                        if (this.playlist.matches(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(index)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(
                                        this.playlist.uriAt(index), 0);
                            }

                            handled = true;
                        } else if (this.cacheService != null) {
                            // Set the position without starting playback.
                            this.cacheService.setProgress(
                                    this.playlist.uriAt(index), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached track.
                    if (this.playlist != null) {
                        // Deletes the cached copy through the bound cache service, or through a
                        // DELETE intent when it is not bound.
                        AudioItem item0 =
                                this.playlist.getItem(index);
                        if (item0 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCache(item0.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent(
                                                "com.example.laguhits2019.offline.AudioCache.action.DELETE", null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI",
                                        item0.uri);
                                this.startService(cacheIntent);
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

    private void requestWritePermissions(int type, int index) {
        // Type and index are stored first because the permission result only brings back the
        // request code.
        this.pendingPermissionType = type;
        this.pendingIndex = index;

        // Ask for permission to write the external storage.
        int permission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When the system says to show a rationale, a confirm dialog asks first. OK requests the
        // permission with the stored type as request code; Cancel or dismissal clears the pending
        // request.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(
                        R.string.file_save_permission_request);
                this.showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio559021.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio559021.this.pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio559021.this.pendingPermissionType = -1;
                                        Audio559021.this.pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio559021.this.pendingPermissionType = -1;
                                Audio559021.this.pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already granted, so set the sound now.
            switch (type) {
                // Permission is already there. Menu type 3 is passed on as sound type 4, while 1
                // and 2 pass through unchanged, matching the cases in ringtoneTypeLabel.
                case 1:
                    this.setSoundFromTrack(index, 1);
                    break;

                case 2:
                    this.setSoundFromTrack(index, 2);
                    break;

                case 3:
                    this.setSoundFromTrack(index, 4);
                    break;

                default:
                    break;
            }

            this.pendingPermissionType = -1;
            this.pendingIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by whichButton; a back-press or
        // outside touch goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                        clickListener)
                .setNegativeButton(android.R.string.cancel,
                        clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the pending types. An empty grantResults array, as happens when
        // the request is interrupted, counts as denied. The pending request is cleared after every
        // result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so write the sound file.
                    this.setSoundFromTrack(this.pendingIndex, 1);
                }
                break;

            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so write the sound file.
                    this.setSoundFromTrack(this.pendingIndex, 2);
                }
                break;
            }

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, so write the sound file.
                    this.setSoundFromTrack(this.pendingIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingPermissionType = -1;
        this.pendingIndex = -1;
    }

    private void requestWriteSettings(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingIndex = index;

        // OK opens the system write-settings screen for this package and returns through
        // onActivityResult with REQUEST_MANAGE_WRITE_SETTINGS; Cancel or dismissal drops the
        // pending request.
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Let the user allow writing settings for this app.
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                Audio559021.this.startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio559021.this.pendingPermissionType = -1;
                                Audio559021.this.pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio559021.this.pendingPermissionType = -1;
                        Audio559021.this.pendingIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 no runtime check exists, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task has reported, so neither the task nor the pending item is needed any more.
        this.infoTask = null;
        this.pendingItem = null;

        if (this.handler != null) {
            // Posting delays the dialog swap until the current call has returned, including when
            // onPrepareDialog calls this directly for a live stream that is not new.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog.
                    Audio559021.this.removeDialog(
                            Audio559021.DIALOG_TRACK_INFO_PROGRESS);

                    Audio559021.this.setTrackInfo(item, result);
                    Audio559021.this.trackInfoScrollY = 0;
                    Audio559021.this.showingTrackInfo = true;

                    // Show the dialog.
                    Audio559021.this.showDialog(Audio559021.DIALOG_TRACK_INFO);

                    Audio559021.this.isNewStatus(item.uri);
                }
            });
        }
    }

    private boolean isNewStatus(String html) {
        // True only for a non-null string that differs from lastHtml; for example, lastHtml null
        // and uri "x" gives true, and a null uri gives false.
        boolean isNew = (html != null && !html.equals(this.lastHtml));
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Both ways of dismissing the dialog clear showingTrackInfo, which onPrepareDialog
                // and onSaveInstanceState consult.
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this))
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        Audio559021.this.showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        Audio559021.this.showingTrackInfo = false;
                                    }
                                })
                        .create();
                break;
            case DIALOG_TRACK_INFO_PROGRESS: {
                // Shown while the track's metadata is being retrieved.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and forgets the item, so no info
                // dialog follows; with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel the metadata task.
                        if (Audio559021.this.infoTask != null) {
                            Audio559021.this.infoTask.cancel(true);
                            Audio559021.this.infoTask = null;
                            Audio559021.this.pendingItem = null;

                            // Dismiss the progress dialog.
                            Audio559021.this.removeDialog(
                                    Audio559021.DIALOG_TRACK_INFO_PROGRESS);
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
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Populate and display the dialog.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                // The title falls back to track_has_no_title. Each other section shows its
                // heading, line and text only when its string is non-empty; setTrackInfo always
                // blanks artist, album and year, so those sections stay hidden after it.
                TextView titleText = (TextView) this.trackInfoView.findViewById(
                        R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null &&
                            this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading =
                        this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(
                        R.id.artist_text);
                if (this.trackInfoArtist != null &&
                        this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading =
                        this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(
                        R.id.album_text);
                if (this.trackInfoAlbum != null &&
                        this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                View yearHeading =
                        this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(
                        R.id.year_text);
                if (this.trackInfoYear != null &&
                        this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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

                View shoutcastHeading =
                        this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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

                View descriptionHeading =
                        this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(
                        R.id.description_text);
                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to the previous position.
                        final ScrollView scrollview =
                                (ScrollView) this.trackInfoView.findViewById(
                                        R.id.scrollview);
                        // The scroll is posted so that it runs after the newly set text has been
                        // laid out.
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, Audio559021.this.trackInfoScrollY);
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

        } else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // Every show of the progress dialog starts one fetch for pendingItem. Live streams go
            // through LoadCallbacks with the uri, assets through an AssetFileDescriptor, and all
            // other items through FileMetadataTask.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Start retrieving the item's metadata.
                if (item.source.isLive()) {
                    // A live stream is fetched only when isNewStatus says the uri differs from
                    // lastHtml; otherwise the dialog is shown with an empty result.
                    if (this.isNewStatus(item.uri)) {
                        this.pendingItem = item;

                        MetadataTask.Listener listener = new MetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(DownloadResult result) {
                                Audio559021.this.showTrackInfo(item, result);
                            }
                        };

                        LoadCallbacks task = new LoadCallbacks(listener);
                        this.infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item,
                                DownloadResult.empty());
                    }
                    return;
                }

                this.pendingItem = item;

                MetadataTask.Listener listener = new MetadataTask.Listener() {
                    @Override
                    public void onMetadataLoaded(DownloadResult result) {
                        Audio559021.this.showTrackInfo(item, result);
                    }
                };

                if (item.isAsset()) {
                    // Read the metadata from the asset file.
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    this.infoTask = task;

                    try {
                        // The asset path is the playlist folder plus the item uri. For example,
                        // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or empty
                        // folder leaves "a.mp3".
                        String itemPath = item.uri;
                        String playlistPathName = this.playlist != null ? this.playlist.folder : null;
                        String pathName = itemPath;
                        if (playlistPathName != null && !"".equals(
                                playlistPathName)) {
                            pathName = playlistPathName + "/" + itemPath;
                        }
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(pathName)});
                    } catch (IOException e) {
                        // A missing or unreadable asset still opens the info dialog, with only the
                        // item's own title and description.
                        e.printStackTrace();
                        // Show the track info dialog without the file's metadata.
                        this.infoTask = null;
                        this.pendingItem = null;

                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Audio559021.this.removeDialog(
                                            Audio559021.DIALOG_TRACK_INFO_PROGRESS);

                                    Audio559021.this.setTrackInfo(item, null);
                                    Audio559021.this.trackInfoScrollY = 0;
                                    Audio559021.this.showingTrackInfo = true;

                                    // Show the dialog.
                                    Audio559021.this.showDialog(
                                            Audio559021.DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }

                // Read the metadata from the local audio file.
                FileMetadataTask task = new FileMetadataTask(listener);
                this.infoTask = task;
                task.execute(new String[]{item.uri});
            } else {
                // With no pending item, the progress dialog is removed so it does not spin
                // forever.
                if (this.handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismiss the progress dialog.
                            Audio559021.this.removeDialog(
                                    Audio559021.DIALOG_TRACK_INFO_PROGRESS);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called when returning from the settings screen that allows writing
        // settings.
        switch (requestCode) {
            // Back from the settings screen. If writing is now allowed and a request is stored, it
            // continues to the storage permission step; otherwise the stored request is dropped.
            case REQUEST_MANAGE_WRITE_SETTINGS:
                if (this.canWriteSettings()) {
                    // Writing settings is now allowed, so continue the pending request.
                    if (this.pendingPermissionType != -1 &&
                            this.pendingIndex != -1) {
                        this.requestWritePermissions(this.pendingPermissionType,
                                this.pendingIndex);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhoneService() {
        // See if the device supports the phone service, and if so allow
        // setting the ringtone.
        boolean supported = true;

        // A null TelephonyManager counts as supported; only PHONE_TYPE_NONE turns ringtone setting
        // off.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                supported = false;
            }
        }

        return supported;
    }

    private void setSoundFromTrack(int index, int type) {
        // The checks run in order: external storage mounted, playlist present, item at a valid
        // index, not a live stream, and a phone for ringtones (type 1). When all pass,
        // SetRingtoneService receives the item, the playlist folder and the type. A pendingIndex
        // of -1 fails the index check and shows the could-not-get-item toast.
        final int position = index;
        final int ringtoneType = type;
        AudioItem item = null;

        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can only be set on devices with a phone.
                        if (this.hasPhoneService() ||
                                ringtoneType != 1) {
                            Intent intent = new Intent(Audio559021.this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.example.laguhits2019.offline.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra(
                                    "com.example.laguhits2019.offline.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra(
                                    "com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeLabel(int type) {
        // Accepts the sound types 1, 2 and 4 and throws for any other, so callers must already
        // have mapped menu type 3 to 4.
        String label;
        switch (type) {
            case 1:
                label = this.getString(R.string.ringtone);
                break;

            case 2:
                label = this.getString(R.string.notification_sound);
                break;

            case 4:
                label = this.getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean external = Environment.MEDIA_MOUNTED.equals(state);
        return external;
    }

    /**
     * Builds share text. A titled item with extras gives "Song (Band, Live)", with only the fields
     * that are set, and a remote item then gets " " plus its uri. An untitled item uses just its
     * uri. The result is always wrapped in listening_to.
     */
    private String describeItem(AudioItem item0) {
        String itemDescription = "";
        if (item0 != null) {
            String title = item0.title;
            if (title == null || title.length() <= 0) {
                title = item0.uri;
                if (title != null && title.length() > 0) {
                    itemDescription = item0.uri;
                }
            } else {
                String artist = item0.artist;
                String album = item0.album;
                String year = item0.year;
                // Add the artist, album, and year if any of them are set.
                boolean artistSet = (artist != null && artist.length() > 0);
                boolean albumSet = (album != null && album.length() > 0);
                boolean yearSet = (year != null && year.length() > 0);
                if (artistSet || albumSet || yearSet) {
                    String space = title;
                    title = space + " (";
                    if (artistSet) {
                        title = title + artist;
                        if (albumSet) {
                            title = title + ", " + album;
                        }
                        if (yearSet) {
                            title = title + ", " + year;
                        }
                    } else if (albumSet) {
                        title = title + album;
                        if (yearSet) {
                            title = title + ", " + year;
                        }
                    } else if (yearSet) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                // Append the URL, if the item has one.
                if (item0.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item0.uri;
                }

                itemDescription = title;
            }
        }

        return getString(R.string.listening_to, itemDescription);
    }

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and plays the current index, or 0 without a
        // playlist. Prev and next move the service when it plays this list; otherwise they move
        // only the local selection and redraw the list.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;

                    // Start playing the current track.
                    Intent intent = new Intent(this.audioService.getPlayAction(), null,
                            this, this.audioService.getClass());
                    intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX",
                            (this.playlist != null
                                    ? this.playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE",
                            0);

                    this.startService(intent);

                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent(ANALYTICS_CATEGORY, "Play", "Audio559021");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(
                            this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop the service and the audio track.
                if (audioService != null) {
                    Intent intent = new Intent(
                            this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    // Ask the service to move to the previous track.
                    Intent intent = new Intent(
                            this.audioService.getPrevAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    // Select the previous track for playing next time.
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    // Ask the service to move to the next track.
                    Intent intent = new Intent(
                            this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    // Select the next track for playing next time.
                    if (this.playlist != null) {
                        this.playlist.next(
                                Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, each with a confirming toast.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(
                                        R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(
                                        R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field; without it
        // nothing here runs.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            // When the service plays this list, the bar, the times and the buttons follow the
            // player. Otherwise the bar is disabled, everything reads 0:00 and no_track, the blink
            // stops and the list is redrawn.
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                // The seek bar and buttons should match the player state.
                this.seekBar.setEnabled(true);

                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The title is replaced only when the view is not cached, there is no status,
                    // or the status is no_track, so a title set by broadcasts is kept.
                    if (this.trackTitleView == null
                            || this.statusText == null
                            || this.statusText
                            .equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int progress = this.audioService.getPosition();
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        this.setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressUpdater stops reposting
                        // itself when playback stops.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Seeking happens only for user drags while the service plays this list; the time
                // label follows any user drag.
                this.seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && Audio559021.this.audioService != null) {
                                    if (Audio559021.this.isPlayingThisPlaylist()) {
                                        Audio559021.this.audioService.seekTo(progress);
                                    }
                                    Audio559021.this.setCurrentTime(formatTime(progress));
                                }
                            }
                        });

                this.setPlayControls(this.audioService.isPlaying());
            } else {
                // Nothing from this playlist is playing.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);

                this.setPlayControls(false);

                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(
                        R.string.no_track));
                this.resetBlink();

                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver start an expansion.
        Intent serviceIntent =
                new Intent(PLAYLIST_ACTION_LOAD, null, this, Audio559021_PlaylistManager.class);
        serviceIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        serviceIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(serviceIntent);
    }

    private void savePlaylist() {
        Intent serviceIntent =
                new Intent(PLAYLIST_ACTION_SAVE, null, this, Audio559021_PlaylistManager.class);
        serviceIntent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", AUDIO_FILENAME);
        // The playlist travels through the static setCurrentPlaylist rather than the intent, so it
        // must be set before the service is started.
        Audio559021_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(serviceIntent);
    }

    private void setPlayControls(boolean playing) {
        // Exactly one of play and pause is visible; pause shows only when playing and the service
        // holds this list.
        boolean showPause = (playing && this.isPlayingThisPlaylist());

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            // SHUFFLE keeps the current drawable and only tints it with the primary colour; the
            // other modes reset the icon and use the secondary colour.
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SHUFFLE:
                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));

                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            // ONE_TRACK swaps in the repeat-one icon. ALL_TRACKS keeps the plain repeat icon but
            // uses the primary tint, which sets it apart from OFF.
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));

                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    indicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));

                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created and reused, so successive mode messages update the same toast
            // text.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is what onSaveInstanceState stores and what the receivers compare with
        // no_track, so every title change goes through here.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void resetBlink() {
        // Does nothing until the current-time view has been looked up; afterwards it stops the
        // blinker and leaves the label visible.
        if (this.blinker != null && this.timeCurrentView != null) {
            this.blinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackInfo(AudioItem item, DownloadResult result) {
        // With a non-empty result, a song title is appended after a blank line ("Radio" and "Tune"
        // give "Radio", an empty line, then "Tune"). The stream section becomes five lines: online
        // or offline by status, listeners, peak, maximum and bitrate. Without a result the stream
        // section is empty and hidden.
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(this.getString(
                    result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline));
            sb.append(lineSeparator);
            sb.append(this.getString(
                    R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners),
                    Integer.valueOf(result.uniqueListeners)));
            sb.append(lineSeparator);
            sb.append(this.getString(
                    R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners)));
            sb.append(lineSeparator);
            sb.append(this.getString(
                    R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners)));
            sb.append(lineSeparator);
            sb.append(this.getString(
                    R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate)));
            this.trackInfoShoutcast = sb.toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    private void resetSeekBar() {
        // Resets both the bar and the current-time label, looking the bar up if onStop cleared it.
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Hands the newly loaded playlist to the player service, keeping the
     * service's current track selected if it plays the same playlist.
     */
    private void setPlaylistFromManager(Playlist newPlaylist) {
        // If the service's list is not sameAs the local one but matches the new one, its current
        // track is carried over. Its index is used directly while it still points at the service's
        // current item; otherwise the item is searched by identity and then by uri. For example, a
        // track moved from 5 to 7 ends up as index 7.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.sameAs(this.playlist)) {
                    // A service list that matches neither the local list nor the new one belongs
                    // to other playback, and the method returns without handing anything over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the player's state so the list rows show it; a service
                // without a list simply receives the new one.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators() {
        // Both indicators are repainted from getShuffleMode and getRepeatMode, which prefer saved
        // preferences.
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    private static boolean isUiRefreshEnabled() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isTitleUpdateEnabled() {
        return true;
    }

    // Cache checking is disabled; no task is started.
    private static boolean startCacheCheckTask() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.example.laguhits2019.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED adopt the manager's playlist with this
     * screen's modes, NOT_LOADED starts an expansion, and ERROR hides the progress for a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Update the service only if it is running this playlist or none.
                boolean isServiceUpdated = true;
                // Computed before the local playlist is replaced, so it compares the service
                // against the old list. It is false without a service, or when the service holds a
                // different list.
                if (Audio559021.this.audioService == null
                        || Audio559021.this.audioService.getPlaylist() != null
                        && !Audio559021.this.audioService.getPlaylist().matches(Audio559021.this.playlist)) {
                    isServiceUpdated = false;
                }

                Playlist.RepeatMode repeatMode = Audio559021.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio559021.this.getShuffleMode();

                // The manager's playlist replaces the local one and takes on the saved modes
                // before it reaches the service and the list.
                Playlist list = Audio559021_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Audio559021.this.playlist = list;
                    Audio559021.this.playlist.repeatMode = repeatMode;
                    Audio559021.this.playlist.shuffleMode = shuffleMode;

                    Audio559021.this.setPlaylistFromManager(Audio559021.this.playlist);
                    Audio559021.this.refreshList();

                    Audio559021.this.updateModeIndicators();
                    // Saving right after loading writes the list back through the manager together
                    // with the modes just applied.
                    Audio559021.this.savePlaylist();

                    if (isServiceUpdated) {
                        Audio559021.this.audioService.setPlaylist(Audio559021.this.playlist);
                        Audio559021.this.audioService.startIndex = 0;
                    }

                    isUiRefreshEnabled();
                    Audio559021.this.updatePlaybackUi();
                    isProgressLoggingEnabled();

                    if (Audio559021.this.audioService != null
                            && Audio559021.this.isPlayingThisPlaylist()
                            && Audio559021.this.audioService
                            .getState() == AudioService.State.Paused) {
                        Audio559021.this.startBlink();
                    }

                    startCacheCheckTask();
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the track resources and
                // saved, which ends in PLAYLIST_EXPANDED.
                Audio559021.this.expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Update the service only if it is running this playlist or none.
                boolean isServiceUpdated = true;
                // Same handling as LOADED, without the immediate save, because the expansion
                // already asked the manager to save; the refresh progress is hidden at the end.
                if (Audio559021.this.audioService == null
                        || Audio559021.this.audioService.getPlaylist() != null
                        && !Audio559021.this.audioService.getPlaylist().matches(Audio559021.this.playlist)) {
                    isServiceUpdated = false;
                }

                Playlist.RepeatMode repeatMode = Audio559021.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio559021.this.getShuffleMode();

                Playlist list = Audio559021_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    Audio559021.this.playlist = list;
                    Audio559021.this.playlist.repeatMode = repeatMode;
                    Audio559021.this.playlist.shuffleMode = shuffleMode;
                    Audio559021.this.setPlaylistFromManager(Audio559021.this.playlist);
                    Audio559021.this.refreshList();

                    Audio559021.this.updateModeIndicators();

                    if (isServiceUpdated) {
                        Audio559021.this.audioService.setPlaylist(Audio559021.this.playlist);
                        Audio559021.this.audioService.startIndex = 0;
                    }

                    startCacheCheckTask();
                }

                // The playlist has been expanded, so hide the refresh action.
                Audio559021.this.hideRefreshItem();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) && BROADCAST_ERROR.equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the UI, by hiding the refresh progress.
                String value = intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio559021.this.hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheCheckTask();
        }
    }

    /**
     * Follows the player service. Every broadcast is ignored unless the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio559021.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("com.example.laguhits2019.offline.broadcast.STATE_CHANGED".equals(action)) {
                // Handle state changed.
                String value = intent.getStringExtra("com.example.laguhits2019.offline.extra.STATE");

                intent.getIntExtra(
                        "com.example.laguhits2019.offline.extra.PLAYER_TYPE",
                        0);

                // Preparing and Playing show the pause button and stop the blink. Stopped resets
                // the bar and blanks the title unless it already reads no_track. Paused shows play
                // and starts the blink. The list is redrawn after every state.
                AudioService.State state = AudioService.State.valueOf(value);
                switch (state) {
                    case Preparing:
                        // Get the track title.
                        if (Audio559021.this.audioService != null) {
                            Audio559021.this.setTrackTitle(
                                    Audio559021.this.audioService
                                            .getNowPlayingText());
                        }

                        Audio559021.this.setPlayControls(true);
                        Audio559021.this.resetBlink();

                        if (Audio559021.this.seekBar != null) {
                            Audio559021.this.seekBar.setProgress(0);
                        }
                        Audio559021.this.setCurrentTime("0:00");

                        break;

                    case Stopped:
                        Audio559021.this.resetSeekBar();
                        Audio559021.this.setPlayControls(false);
                        Audio559021.this.resetBlink();

                        if (Audio559021.this.statusText != null) {
                            String stopped = Audio559021.this.getString(
                                    R.string.no_track);

                            if (!Audio559021.this.statusText.equals(stopped)) {
                                Audio559021.this.setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        isUiRefreshEnabled();
                        Audio559021.this.updatePlaybackUi();

                        Audio559021.this.setPlayControls(true);
                        Audio559021.this.resetBlink();
                        break;

                    case Paused:
                        Audio559021.this.setPlayControls(false);
                        Audio559021.this.startBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio559021.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Handle position changed.
                if (Audio559021.this.seekBar != null) {
                    // Moves the bar and the label to the position the service reports, 0 when the
                    // extra is missing.
                    int estimated = intent.getIntExtra(
                            "com.example.laguhits2019.offline.extra.SEEK_POSITION", 0);
                    Audio559021.this.seekBar.setProgress(estimated);
                    Audio559021.this.setCurrentTime(formatTime(estimated));
                } else {
                    isProgressLoggingEnabled();
                }
            } else if ("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTitleUpdateEnabled();
                String textValue = intent.getStringExtra(
                        "com.example.laguhits2019.offline.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. While the service is stopped, a non-empty text
                // blanks the title instead, unless the title already reads no_track.
                if (textValue == null || textValue.length() == 0) {
                    textValue = Audio559021.this.getString(
                            R.string.no_track);
                } else {
                    if (Audio559021.this.audioService != null) {
                        AudioService.State state = Audio559021.this.audioService.getState();
                        if (state == AudioService.State.Stopped &&
                                Audio559021.this.statusText != null) {
                            String stopped = Audio559021.this.getString(
                                    R.string.no_track);

                            if (!Audio559021.this.statusText.equals(stopped)) {
                                textValue = "";
                            }
                        }
                    }
                }
                Audio559021.this.setTrackTitle(textValue);
            } else if (!"com.example.laguhits2019.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.laguhits2019.offline.broadcast.ERROR".equals(action)) {
                // Handle error.
                String value = intent.getStringExtra(
                        "com.example.laguhits2019.offline.extra.ERROR_MESSAGE");
                // An error message from the service replaces the track title; a missing message
                // leaves the title as it is.
                if (value != null) {
                    Audio559021.this.setTrackTitle(value);
                }
            }
        }
    }

    /**
     * Checks which tracks are cached for each playlist item and whether the
     * item's cache state still matches the player.
     */
    final class CacheCheckTask extends AsyncTask {
        /**
         * Set by whoever creates the task. doInBackground reaches the activity's playlist, cache
         * service and player service through it on the background thread.
         */
        Audio559021 activity;

        /**
         * Runs only with a playlist and a cache service. Each marked item's cached flag is checked
         * against the file on disk; with a player service it also requeues queued items and
         * corrects the play state. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] obj) {
            Playlist list = this.activity.playlist;
            boolean updated = false;

            boolean checkCachedState = false;
            if (list != null &&
                    this.activity.cacheService != null) {
                // When cache checking is off, isDownloaded stays false below. Then every item
                // flagged cached loses its flag, and every DOWNLOADED item goes back to NONE.
                checkCachedState = CachePreferences.isCacheEnabled();
                boolean checkQueued = CachePreferences.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {
                    // Items are compared with the service's current item only when the service
                    // holds this list; otherwise an empty item is used.
                    boolean isSamePlaylist =
                            this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem serviceItem = (isSamePlaylist
                            ? this.activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item =
                                this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);

                            // Fix up cached audio cache flags.
                            if (this.activity.cacheService.isMarked(uri)) {
                                // A cached-flagged item whose file is missing loses the flag. An
                                // unflagged DOWNLOADED item gets the flag back if its file exists
                                // and is reset to NONE if not.
                                CacheItem cacheItem =
                                        this.activity.cacheService.getItem(uri);
                                if (cacheItem.isCached) {
                                    boolean isDownloaded = false;
                                    if (checkCachedState &&
                                            this.activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName
                                                    .length() > 0) {
                                        String path =
                                                this.activity.cacheService.getPath(
                                                        cacheItem.fileName);
                                        File file = new File(path);

                                        isDownloaded = file.exists();
                                    }

                                    if (!isDownloaded) {
                                        this.activity.cacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        boolean isDownloaded = false;
                                        if (checkCachedState &&
                                                this.activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName
                                                        .length() > 0) {
                                            String path =
                                                    this.activity.cacheService.getPath(
                                                            cacheItem.fileName);
                                            File file = new File(path);
                                            isDownloaded = file.exists();
                                        }

                                        if (isDownloaded) {
                                            this.activity.cacheService.setFlag(uri, true);
                                        } else {
                                            this.activity.cacheService.setState(uri,
                                                    CacheItem.State.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                CacheItem.State state = cacheItem.state;

                                // With auto download on, QUEUED remote non-live items are queued
                                // again. PLAYING or STREAMING items that are not the service's
                                // current track become STOPPED.
                                if (checkQueued &&
                                        state ==
                                                CacheItem.State.QUEUED) {
                                    // Queue the item again.
                                    if (item.isRemote() &&
                                            !item.source.isLive()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if (state ==
                                        CacheItem.State.PLAYING ||
                                        state ==
                                                CacheItem.State.STREAMING) {
                                    // Stop items that are no longer being played.
                                    if (!isSamePlaylist ||
                                            !isServiceItem) {
                                        this.activity.cacheService.setState(uri,
                                                CacheItem.State.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Fix up playing state in the list.
                            if (isSamePlaylist && isServiceItem) {
                                // The service's current track is marked STREAMING or PLAYING while
                                // playing, or PAUSED when paused; a stopped service changes
                                // nothing.
                                boolean isUpdated = false;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setState(uri,
                                                CacheItem.State.STREAMING);
                                    } else {
                                        this.activity.cacheService.setState(uri,
                                                CacheItem.State.PLAYING);
                                    }
                                    isUpdated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setState(uri,
                                            CacheItem.State.PAUSED);
                                    isUpdated = true;
                                }

                                if (isUpdated) {
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service, only the cached-flag check runs for each marked
                    // item.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item =
                                this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            // Fix up cached audio cache flags.
                            if (this.activity.cacheService.isMarked(uri)) {
                                CacheItem cacheItem =
                                        this.activity.cacheService.getItem(uri);
                                if (cacheItem.isCached) {
                                    boolean isDownloaded = false;
                                    if (checkCachedState &&
                                            this.activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName
                                                    .length() > 0) {
                                        String path =
                                                this.activity.cacheService.getPath(
                                                        cacheItem.fileName);
                                        File file = new File(path);

                                        isDownloaded = file.exists();
                                    }

                                    if (!isDownloaded) {
                                        this.activity.cacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                        boolean isDownloaded = false;
                                        if (checkCachedState &&
                                                this.activity.cacheService != null &&
                                                cacheItem.fileName != null &&
                                                cacheItem.fileName
                                                        .length() > 0) {
                                            String path =
                                                    this.activity.cacheService.getPath(
                                                            cacheItem.fileName);
                                            File file = new File(path);
                                            isDownloaded = file.exists();
                                        }

                                        if (isDownloaded) {
                                            this.activity.cacheService.setFlag(uri, true);
                                        } else {
                                            this.activity.cacheService.setState(uri,
                                                    CacheItem.State.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }

            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when something changed and the task was not cancelled; onStop
         * cancels it.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updated = (Boolean) result;
            if (!this.isCancelled() && updated) {
                // Update the list view.
                if (this.activity.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                            this.activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
