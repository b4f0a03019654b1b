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
 * Acts as its own button, list-item and context-menu listener, so the controls and the
 * AudioListAdapter all call back into this instance.
 */
public class Audio541148 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener,
        AudioListAdapter.OnContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the literal "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int swatchColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored with the instance state, and refreshPlaybackUi and the Stopped handlers compare it
     * against the no_track string to decide whether to overwrite or blank the title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache sync task; onStop cancels it and clears the field so a finished or cancelled task is
     * never reused.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;

    /**
     * Vertical scroll of the track info dialog. It is read from the live scroll view in
     * onSaveInstanceState, restored in onCreate, reset to 0 whenever new info is shown, and
     * applied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings feed the info dialog (id 2). They are filled by setTrackInfo for
     * streams or by the metadata callback for files, then saved and restored with the instance
     * state so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog (id 3); non-null means a fetch
     * should run or is running. It is saved as a parcelable, and a restored non-null value makes
     * onCreate load the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled and cleared in onDestroy and when the progress dialog is
     * cancelled; callbacks clear it themselves when they finish.
     */
    MetadataTask metadataTask;
    /**
     * Volatile because it is read while callbacks from background tasks are in flight. isNewStatus
     * compares a stream URI against it, and it is carried across recreation under its own state
     * key.
     */
    volatile String lastErrorHtml;

    /**
     * True when the track resource arrays need expansion by the playlist manager. That switches
     * onCreate to the load path and makes onRestart, onStop and the Refresh item load, save or
     * expand through the manager.
     */
    private boolean playlistIsExpandable;
    /**
     * When true and both the playlist and the service exist, track 0 is played once and the flag
     * is cleared; onCreate always starts it at false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in every onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, held only while the menu keeps it. When it is null,
     * startRefreshAnimation records the request in startProgress instead, and onCreateOptionsMenu
     * replays it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Deferred spinner request: set when the refresh animation was asked for before the menu
     * existed, cleared when the animation starts or stops, and saved across recreation.
     */
    private boolean startProgress;
    /**
     * Whether the Refresh menu item is kept; onCreate sets it for expandable playlists, and it is
     * saved with the instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to be visible. It is cleared by that dialog's OK
     * and cancel handlers, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi trackListAdapterRef;

    /**
     * Views looked up lazily. onStop and playTrack set seekBar and titleView back to null, which
     * forces a fresh findViewById and stops progressRunnable from rescheduling itself.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet set. onCreate fills it from ResourceHelper.getAppNameResId, and the share
     * paths pass it to ResourceHelper.getAppName to build fallback share text.
     */
    int pendingListIndex = -1;
    /**
     * Pending sound request, -1 when none. The type is 1 for ringtone, 2 for notification and 3
     * for alarm, and it doubles as the permission request code. The track is a playlist index.
     * Both must survive the settings screen round trip and the permission dialog.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Starting colours, used until applyToolbarColors resolves the theme or a swatch supplies an
     * override.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is set in onServiceConnected. bindPending is set just before each bindService
     * so a second onStart or playTrack does not bind again while the connection is still
     * outstanding; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches for the context menu and share; onCreateContextMenu adds each item only
     * when its flag is set, and the selection handlers check them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Blink phase: true means the next tick makes the time view visible.
     */
    private boolean blinkOn = false;
    /**
     * Created with no Looper argument while the activity is constructed, so it posts to the main
     * thread; metadata callbacks use it to get back onto the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, either in onServiceConnected or in refreshPlaylistAdapter, whichever first has both
     * the playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService instance when binding completes and reconciles the activity's
     * playlist with the one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service has been established
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Updates the controls from the service state before any playlist swap, then restarts
            // the blink that onStop stopped if this playlist is paused.
            refreshPlaybackUi();
            if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                startTitleBlink();
            }

            if ((playlist != null) && (audioService != null)) {
                // Sync the playlist object in the existing service instance
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it. When that playlist matches ours,
                // the activity adopts the service's instance so both share one current index and
                // player state, and the adapter is pointed at it. A non-matching service playlist
                // is left playing untouched. An empty or null one receives our playlist.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        // The service's playlist is the same as the Activity's playlist. Use the Service instance.
                        playlist = servicePlaylist;
                        // startIndex 0 and setAutoStart(false) stop the service from starting
                        // playback on its own after the hand-over; only the explicit playTrack
                        // calls below start audio.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has an empty or null Playlist instance. Set the Activity playlist instance
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track index takes priority over autoPlayPending, and each is cleared
                // after use so the play happens only once. Example: AutoPlayTrack 2 plays index 2
                // and both values are reset, so the next reconnect does not replay it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Runs last because getShuffleMode and getRepeatMode may fall back to the playlist or
            // service that was just reconciled.
            updateModeIndicators();
        }

        // Only the flag is cleared here; audioService keeps its last value, and onStop still calls
        // unbindService while bindPending is set.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly disconnected
            serviceBound = false;
        }
    };

    /**
     * Keeps cacheService up to date. The cache methods are called only after it is set, and the
     * code elsewhere falls back to start-service intents while it is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection with the service has been established
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Selects the shared cache file first, then merges this activity's own cache file into
            // it, so the merge targets the selected cache.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCache("Audio541148_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been unexpectedly disconnected
            cacheBound = false;
            // Drops the adapter-side cache reference as well, so nothing keeps talking to a
            // disconnected service through it.
            trackListAdapterRef = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible to show that playback is
     * paused. Because blinkOn starts false, the first tick hides it. stopTitleBlink forces the
     * view visible again so it is never left hidden.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while playing. It re-posts itself through
     * seekBar.postDelayed only while isPlaying is true and a seek bar is held, so pausing,
     * stopping or onStop (which clears seekBar) ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position. The bar is still given -1, which a
                    // SeekBar clamps to its minimum, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and the "material" key.
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Returns the parent class names from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio541148_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a LocalBroadcastManager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar title comes from a string resource, so analytics and the toolbar share one
        // title.
        setToolbarTitle(R.string.Audio541148_activity_title);

        // Inflates the music controls into the stub. With setInflatedId(NO_ID) the inflated root
        // keeps the id from its own layout, which the later lookups of R.id.music_controls and the
        // buttons depend on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View view = stub.inflate(); // Inflates requested layout and returns its root.
            if (view == null) {
                // Failed to find the requested layout
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields for updatePlayButtons. The other buttons
        // only need their click listener, since onClick dispatches on view id.
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = ((ImageButton) findViewById(R.id.prev));
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = ((ImageButton) findViewById(R.id.next));
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = ((ImageButton) findViewById(R.id.indicator_shuffle));
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = ((ImageButton) findViewById(R.id.indicator_repeat));
        if (button != null) {
            button.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so notifyDataSetChanged only rebinds rows.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled only while still -1, so a value already set is kept.
        if (pendingListIndex == -1) {
            pendingListIndex = ResourceHelper.getAppNameResId(this);
        }

        boolean showNow = false;

        // Restores what onSaveInstanceState wrote, using the same keys. showNow records that a
        // track-info fetch was pending so the playlist is loaded without a cache age limit.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showNow = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back on screen at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Reads the one-shot autoplay index; the fromNotification lookup's result is not stored.
        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared so that autoplay only comes from an explicit index or later code that sets it.
        autoPlayPending = false;

        // When the playlist manager is already loading or expanding, its broadcast will deliver
        // the playlist, so no new load is started. Otherwise expandable playlists are loaded from
        // the manager and plain ones are built here from the resource arrays.
        if (!Audio541148_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio541148_track_types, R.array.Audio541148_track_files);
            if (playlistIsExpandable) {
                needRefresh = true;
                // A restored info dialog or pending fetch needs the playlist now, so the maximum
                // age is 0. Otherwise a file up to 86,400,000 ms old (24 × 60 × 60 × 1000, one
                // day) is acceptable.
                if (showingTrackInfo || showNow) {
                    loadPlaylist(0L);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                // Builds the playlist directly from the four parallel track arrays. The id matches
                // the one used by expandPlaylist, so the service and the manager see the same
                // playlist identity.
                Playlist.Builder pb = new Playlist.Builder(this);
                pb.id = "Audio541148/playlist_7";
                Playlist.Builder resourceBuilder = pb.addTracks(this, R.array.Audio541148_track_files,
                        R.array.Audio541148_track_titles, R.array.Audio541148_track_descriptions,
                        R.array.Audio541148_track_types);
                // Shuffle and repeat come from the saved preferences first, so a rebuilt playlist
                // keeps the user's last choice.
                resourceBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The manager is busy. Without saved state the expandable flag is recomputed from
            // resources; with saved state the restored values are kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio541148_track_types, R.array.Audio541148_track_files);
                needRefresh = playlistIsExpandable;
            }

            // An expand already running shows the spinner. If the menu does not exist yet,
            // startProgress defers it.
            if (Audio541148_PlaylistManager.isExpanding(this)) {
                // Starts the spinner or, if the menu is not yet built, defers it through
                // startProgress.
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Records the rotation at creation; the value is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text colour from the toolbar theme rather than an
        // override.
        applyToolbarColors(-1);
    }

    /**
     * Tints the playback controls. -1 means resolve the toolbar theme's text colour; any other
     * value is used as the primary colour. An override whose int value is -1 is therefore treated
     * as the sentinel. If the theme attribute is missing, the previous primary colour is kept.
     */
    private void applyToolbarColors(int colorOverride) {
        if (colorOverride == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = colorOverride;
        }

        // secondaryColor starts equal to primary and is replaced by the theme's secondary text
        // colour when a toolbar theme exists. Shuffle and repeat use it here, and the indicator
        // methods later switch them to primary when their mode is active.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * A swatch of -1 means none is available, so the control strip keeps its background. The text
     * colour is always reapplied, and -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarTextColor) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarColors(toolbarTextColor);
    }

    /**
     * Lower-cases the literal, so it always yields "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to AudioService and registers the three local receivers; onStop releases all of them,
     * so these steps happen once per visible period.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a change made in the preferences while the activity was
        // stopped is picked up.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor already binding. BIND_AUTO_CREATE creates the service
        // if it is not running, and the connection callback then reconciles the playlist.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.example.laguhits2019.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the Audio Service broadcast receiver
        if (audioServiceReceiver == null) {
            // Local broadcasts from the audio service: state, now-playing text, position, track
            // change and error. AudioServiceReceiver ignores them unless the service is on this
            // playlist.
            IntentFilter filter = new IntentFilter("com.example.laguhits2019.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.laguhits2019.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.laguhits2019.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Create and register the Set Ringtone Service broadcast receiver
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.laguhits2019.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Create and register the Playlist Manager broadcast receiver
        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error. These
            // actions are the only way load and expand results reach the activity.
            IntentFilter filter = new IntentFilter("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService is not cleared in onStop, so this first refresh shows the last known
        // service state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * For expandable playlists, catches up on work the manager finished while the activity was
     * stopped: an EXPANDED status triggers a new expand (and skips the load), and a SAVED status
     * reloads with the one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio541148_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Saves the scroll position, player state and current track on every pause, so
     * restoreListPosition can scroll back after a rebuild.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Tears down in order: stop the blink, save an expandable playlist unless the manager is
     * already saving or expanding, cancel cache sync, unbind, unregister receivers, drop view
     * references and stop the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The blink restarts from onServiceConnected once the next start binds again.
        stopTitleBlink();

        if (playlistIsExpandable && !Audio541148_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A pending bind is unbound too, because bindService registers the connection as soon as
        // it is called, before onServiceConnected runs.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing these forces fresh lookups on the next refresh and stops progressRunnable,
        // which only reschedules while seekBar is non-null.
        titleView = null;
        seekBar = null;

        // Also clears startProgress, so a deferred spinner request does not survive the stop.
        stopRefreshAnimation();
    }

    /**
     * Cancels an outstanding metadata fetch and drops the pending item and service reference
     * before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. pendingItem is written only when set, and the info
     * dialog's scroll position is sampled from the live view only while the dialog is showing;
     * otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays. An empty builder with the
     * same id and current modes is parked in the manager's static slot before the service is
     * started, so the manager can read it. SAVE_AFTER_EXPANDING asks the manager to write the JSON
     * file itself. The result arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {

        // Build the expand playlist service intent
        Intent intent = new Intent("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio541148_PlaylistManager.class);
        Playlist.Builder pb = new Playlist.Builder(this);
        pb.id = "Audio541148/playlist_7";
        pb.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.activityClassName = getClass().getName();

        // Pass the partial playlist to be expanded
        Audio541148_PlaylistManager.setCurrentPlaylist(pb.build());

        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541148_track_files);
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541148_track_titles);
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541148_track_descriptions);
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541148_track_types);
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio541148_playlist.json");
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Sends the expand request; its result arrives later as a PLAYLIST_EXPANDED or ERROR
        // broadcast.
        startService(intent);

        // Starts the spinner now, or defers it until the menu exists; the expanded and error
        // broadcasts stop it.
        startRefreshAnimation();
    }

    /**
     * Installs the current playlist in the adapter (creating the adapter once), scrolls back to
     * the saved position, and then applies any pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio541148));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the saved scroll position after every adapter update, whether the adapter was
        // created or only given a new playlist.
        restoreListPosition();

        // Check if the player should start playing
        if ((playlist != null) && (audioService != null)) {
            // Autoplay starts only when the player is stopped, or paused on a different playlist,
            // so a playlist paused here is not restarted. Example: paused on this playlist with
            // autoPlayTrack 3 means nothing plays, but autoPlayTrack still becomes -1.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    // The player is stopped, or paused on a different playlist
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    // The player is stopped, or paused on a different playlist
                    playTrack(0);
                }
            } else {
                // Refreshing the list isn't supposed to start, stop or pause playback
                return;
            }

            // Reached only when one autoplay branch ran; a plain refresh returns above without
            // touching playback.
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row without an adapter position, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio541148");
    }

    /**
     * Moves the playlist's current index first, then hands the whole playlist to the service and
     * sends a play intent carrying the index. Nothing is sent unless the adapter returns an item
     * and the service is held, although the playlist index has already moved.
     */
    private void playTrack(int index) {

        if (playlist != null) {
            // Set the next track in the current playlist
            playlist.setCurrentIndex(index);
        }

        // The item is fetched through the adapter rather than the playlist, so an index the
        // adapter cannot resolve stops the play here.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes the next refreshPlaybackUi look it up again and take the
            // title from the service, since its condition checks titleView for null.
            titleView = null;

            // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes
            // the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Named preferences file shared by the shuffle and repeat settings. The list position uses the
     * activity-private getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.example.laguhits2019.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: service, playlist, indicator and saved
     * preference. Because getRepeatMode reads the preference first, the saved value is what later
     * code sees. A non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the new value is on disk before the indicators
                // or menu read it back.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on our playlist and on the service's playlist, shuffling each when
     * switching on. Switching to sequential only changes the mode field and does not reorder the
     * tracks.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle Playlist queue order
                playlist.shuffle();
            }
        }

        // Update the Playlist instance in the service, too
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when hasSameOrder reports an order
                // different from ours, or when we have no playlist; otherwise the shuffle of ours
                // is left standing.
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Prefers the saved preference. getSavedRepeatMode returns OFF when the key is missing and
     * null only when the preferences object is null, so the playlist, service and OFF fallbacks
     * run only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode: saved preference, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = getSavedShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to 0 on first run.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the player state and current track when a playlist
     * exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, such as an empty list or one row taller than the
            // screen, and it is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is forced onto the action bar when enabled and removed otherwise. Refresh is kept only
     * when needRefresh is set, and its item is captured so a deferred spinner request can start
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate a menu with XML options.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Always show the item on the action bar
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Do not offer the share feature.
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        } else {
            // Do not offer the Refresh feature.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens, checking the sub-menu entries that match the current modes.
     * Any mode other than SEQUENTIAL checks shuffle-on, and any repeat mode other than single or
     * all checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean result;
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                int selection = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(selection);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {

                int selection;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        selection = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selection = R.id.repeat_mode_all;
                        break;
                    default:
                        selection = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(selection);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Handles toolbar actions. Share, refresh and stop return true. The shuffle items fall through
     * to the superclass after changing the mode. The repeat items return true only when a playlist
     * exists, and otherwise go to the superclass without changing anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only shows the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
                String message = "";

                // With a loaded track, the text is the listening_to string around the now-playing
                // text (skipped when it is the no_track placeholder), followed by the URI for
                // remote items. Without one, a stopped playlist with a current index is described
                // instead. Example: now-playing T and remote URI u give the formatted T, then a
                // space and u.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // The player is stopped. Describe the current track
                    message = describeTrack(playlist.getCurrentItem());
                }

                // Fallback when nothing above produced text: the app name from pendingListIndex,
                // formatted with listening_to.
                if (message.length() == 0) {
                    String name = ResourceHelper.getAppName(this, this.pendingListIndex);

                    message = getString(R.string.listening_to, name);
                }

                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                return true;
            // Saves the scroll position before expanding, because the adapter is refreshed when
            // the expanded playlist arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio541148");

                return true;
            // Stop goes through the service's stop action; with no service held, nothing happens.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist are held and the service's playlist matches
     * ours. Most playback UI updates are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. Each item's id is the track index and its group id
     * names the action: 6 for info, 1 for ringtone, 2 for notification, 3 for alarm and 4 for
     * share. Nothing is added for an invalid index or while there is no playlist.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // The info item is added only when the row has an item; the sound and share
                    // items depend only on their flags.
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone item also needs telephony, matching the check setRingtone makes for
                // ringtones.
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationSoundEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmSoundEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id carrying the track index; -1 goes straight to
     * the superclass. Each handled group returns true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // For ringtone, notification and alarm, the system write-settings permission is
                // sought first and storage permission after it. The type numbers 1, 2 and 3 are
                // carried through both steps.
                case 1:
                    if (ringtoneEnabled) {
                        // Set the track as the phone's ringtone
                        if (!canWriteSettings()) {
                            // Ask permission to change Settings
                            requestWriteSettingsPermission(1, index);
                        } else {
                            // Ask permission to write to the ringtone file
                            requestRingtonePermission(1, index);
                        }
                    }
                    return true;
                case 2:
                    if (notificationSoundEnabled) {
                        // Set the track as the phone's Notification sound
                        if (!canWriteSettings()) {
                            // Ask permission to change Settings
                            requestWriteSettingsPermission(2, index);
                        } else {
                            // Ask permission to write to the ringtone file
                            requestRingtonePermission(2, index);
                        }
                    }
                    return true;
                case 3:
                    if (alarmSoundEnabled) {
                        // Set the track as the phone's Alarm sound
                        if (!canWriteSettings()) {
                            // Ask permission to change Settings
                            requestWriteSettingsPermission(3, index);
                        } else {
                            // Ask permission to write to the ringtone file
                            requestRingtonePermission(3, index);
                        }
                    }
                    return true;
                // Shares the describeTrack text for this row, with a toast instead of an intent
                // when the playlist or item is missing.
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);

                                if (message.length() == 0) {
                                    String name = ResourceHelper.getAppName(this, this.pendingListIndex);

                                    message = getString(R.string.listening_to, name);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                    return true;
                // Remembers the item and opens the progress dialog; onPrepareDialog for id 3 then
                // starts the fetch for pendingItem.
                case 6:
                    if (playlist != null) {
                        // Get the selected track.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    return true;

                // Downloads a remote, non-live track and plays it once cached. The play intent
                // carries the index, player type, playlist id, manager prefix, title and a pending
                // intent that reloads the playlist from its JSON file. Each PendingIntent gets its
                // own request code from RequestCodeGenerator so that equal intents are not merged
                // into one.
                case 11:
                    if (playlist != null) {
                        // Get the selected track.
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLive()) {
                            // Download the media, then start playing it
                            int requestCode = RequestCodeGenerator.next();

                            Playlist listOwner = playlist;
                            String title = audioItem.title;

                            // Intent to play the track
                            Intent audioIntent = new Intent("com.example.laguhits2019.offline.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", index);
                            audioIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
                            if (listOwner != null) {
                                audioIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_ID", listOwner.id);
                            }
                            audioIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio541148_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                audioIntent.putExtra("com.example.laguhits2019.offline.extra.TITLE", title);
                            }

                            // Load the playlist
                            Intent playlistIntent = Audio541148_PlaylistManager.createLoadIntent(this, "Audio541148_playlist.json");
                            audioIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), playlistIntent, 0));

                            // Pending intent that plays the track once it's downloaded
                            PendingIntent audioPendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                            // Enqueues through the bound cache service when available; otherwise
                            // it starts the cache service with a download intent carrying the
                            // autoplay pending intent.
                            if (audioPendingIntent != null) {
                                // Download the audio file (cache it)
                                if (cacheService != null) {
                                    cacheService.enqueueDownload(audioItem.uri, false, true, audioPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT", audioPendingIntent);
                                    startService(cacheIntent);
                                }

                                eventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Audio", "Play", "Audio541148");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    return true;
                // Download only: the same remote, non-live check, with AUTOPLAY false on the
                // fallback intent.
                case 12:
                    if (playlist != null) {
                        // Get the selected track.
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.source.isLive()) {
                            // Download the media to the Cache folder
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    return true;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if ((playlist != null) && (cacheService != null)) {
                        // Get the selected track.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    return true;
                // Groups 14 and 15 both play the track at the index.
                case 14:
                    playTrack(index);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio541148");

                    return true;

                case 15:
                    playTrack(index);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio541148");

                    return true;
                // Pause and stop act only when the service is on this playlist and the index is
                // its current track, so a long press on another row does nothing.
                case 16:
                    // Pause the track, if it's the current one of this playlist
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    return true;
                case 17:
                    // Stop the track, if it's the current one of this playlist
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    return true;
                // Resets playback progress. On the current track of this playlist it seeks to 0
                // and clears the stored progress. On any other track only the stored progress is
                // cleared, which needs the cache service. The list is redrawn only if something
                // was reset.
                case 18:
                    // Reset the current position
                    if ((audioService != null) && (playlist != null)) {
                        boolean refresh = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.uriAt(index), 0);
                            }

                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(index), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    return true;
                // Deletes the cached file through the bound service or, failing that, through a
                // delete intent.
                case 19:
                    if (playlist != null) {
                        // Get the selected track.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    return true;

            }
        }

        return super.onContextItemSelected(item);
    }

    private void requestRingtonePermission(int type, int index) {
        // Both values are stored because the permission callbacks only receive the request code,
        // and the track index is needed to finish the job.
        pendingPermissionType = type;
        pendingPermissionTrack = index;

        // See if the app has permission to write to the external store
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The app does not have permission to write to the external store

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a dialog requesting permission
                String msg = getString(R.string.file_save_permission_request);
                // OK requests the permission using the pending type as request code, so
                // onRequestPermissionsResult receives 1, 2 or 3. Cancel or any other button clears
                // the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask permission to write to the ringtone file
                                ActivityCompat.requestPermissions(Audio541148.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Don't change the ringtone
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Don't write to file
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                // Without a rationale the request is made at once, again using the type as request
                // code.
                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is given. Set the ringtone
            switch (type) {
                // Maps the menu types to RingtoneManager constants: 1 to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION, 3 to TYPE_ALARM.
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The pending request is done once the sound is set.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * One listener serves both buttons, telling them apart by the which argument; dismissing
     * without a button calls the cancel listener.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1, 2 and 3 are the menu types. The raw numbers 1, 2 and 4 passed on are the
     * values of TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. An empty grantResults, as when
     * the request is interrupted, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1: // Set ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, 1);
                }
                break;
            case 2: // Set notification sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, 2);
                }
                break;
            case 3: // Set alarm sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every outcome, including codes passed to the superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Asks the user to allow system-settings changes. OK opens the system screen for this package
     * with request code 50 and keeps the pending values so onActivityResult can continue the flow.
     * Cancel clears them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        // Dialog for requesting Write Settings permission
        pendingPermissionType = type;
        pendingPermissionTrack = index;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        i.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(i, 50);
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
            public void onCancel(DialogInterface dialog) {
                // Don't write to file
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Before API 23 there was no runtime check for writing system settings, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            // No runtime permission for changing system settings before Marshmallow
            return true;
        }
    }

    /**
     * Called from a fetch callback. The task and pending item are cleared at once, and the UI work
     * is posted to the main thread: the progress dialog is removed, the fields are filled, and the
     * info dialog is shown from its top.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog rather than dismiss discards dialog 3, so the next
                    // showDialog(3) builds it fresh and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null status different from lastErrorHtml; while lastErrorHtml is null,
     * every non-null status counts as new.
     */
    private boolean isNewStatus(String status) {
        return (status != null) && !status.equals(lastErrorHtml);
    }

    /**
     * Builds legacy managed dialogs: 2 is the info dialog around an inflated view kept in
     * trackInfoView, and 3 is an indeterminate progress dialog whose cancel stops the fetch. Other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Track info
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // Progress indicator while getting the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch only when a task exists; otherwise the dialog just
                // closes and stays cached.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // User cancelled the progress dialog. Stop getting the track info
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before each display of a managed dialog. For id 2 it fills the fields; for id 3 it
     * starts the fetch, so every showDialog(3) begins a new one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        String text;

        switch (id) {
            case 2: // Track info
                // The view is filled only while showingTrackInfo is set; an info dialog restored
                // after its flag was cleared keeps its earlier contents.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty title shows a placeholder string. Each optional section
                            // below shows its heading, separator and text together, and only when
                            // its value is non-empty.
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                text = trackInfoTitle;
                            } else {
                                text = getString(R.string.track_has_no_title);
                            }
                            textView.setText(text);
                        }

                        View header = trackInfoView.findViewById(R.id.artist_heading);
                        View separator = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.album_heading);
                        separator = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.year_heading);
                        separator = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.shoutcast_heading);
                        separator = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        header = trackInfoView.findViewById(R.id.description_heading);
                        separator = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (header != null) {
                                header.setVisibility(View.VISIBLE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.VISIBLE);
                            }
                            // The saved scroll is reapplied in a post so it runs after layout has
                            // measured the new text. This happens only when a description exists.
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Restore the scroll position
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (header != null) {
                                header.setVisibility(View.GONE);
                            }
                            if (separator != null) {
                                separator.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3: // Get Track Info

                // Takes a copy of pendingItem; the callbacks below capture it, so a later change
                // to the field does not change which item they report on.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch a status result only when isNewStatus approves the URI;
                    // otherwise the info dialog opens with an empty result, which setTrackInfo
                    // turns into title and description only.
                    if (item.source.isLive()) {
                        if (isNewStatus(item.uri)) {
                            pendingItem = item;

                            // Get the stream's status
                            LoadCallbacks.DownloadListener callbacks = new LoadCallbacks.DownloadListener() {

                                @Override
                                public void onError(final String message, int code) {
                                    metadataTask = null;
                                    pendingItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showToast(message);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };

                            // Stored in metadataTask before execute so a cancel from the progress
                            // dialog can reach it.
                            LoadCallbacks task = new LoadCallbacks(callbacks);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }

                    pendingItem = item;

                    // Extract the metadata from the file
                    MetadataCallback callbacks = new MetadataCallback() {

                        // Errors post back to the main thread to remove the progress dialog and
                        // show the message as a toast.
                        public void onError(final String message) {
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(message);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onMetadataLoaded(final TrackInfo metadata) {
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // A null metadata result only closes the progress dialog.
                                        // Otherwise the file tags fill the fields and the stream
                                        // status and description are blanked.
                                        if (metadata != null) {
                                            trackInfoTitle = metadata.title;
                                            trackInfoAlbum = metadata.album;
                                            trackInfoArtist = metadata.artist;
                                            trackInfoYear = metadata.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = "";
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened as file descriptors relative to the playlist folder.
                    // Example: folder music and URI a.mp3 give music/a.mp3; a null or empty folder
                    // uses the URI alone.
                    if (item.isAsset()) {
                        // The file is located in the assets. Get an AssetFileDescriptor
                        AssetMetadataTask task = new AssetMetadataTask(callbacks);
                        metadataTask = task;

                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When opening the asset fails, the fetch state is cleared and the
                            // progress dialog removed, with no message shown to the user.
                            metadataTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Usual file
                        FileMetadataTask task = new FileMetadataTask(callbacks);
                        // Any non-asset item is read by path from its URI.
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    // Nothing to fetch, for example after state was restored without an item, so
                    // the progress dialog is removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed and a request is
     * pending, the storage permission step follows; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 50) {
            // User has granted or denied Write Settings permission
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
     * device without phone support.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks external storage, playlist, index, that the item is not live, and telephony for
     * ringtones, then hands the item, folder and RingtoneManager type to SetRingtoneService. Every
     * failure is reported with a toast naming the sound type.
     */
    private void setRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // Live streams can't be set as a ringtone
                        String typeStr = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // The device doesn't have phone functionality
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Run an intent for updating the media database and set the ringtone
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                        setRingtoneIntent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeStr = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Every caller passes only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; anything else
     * throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Mounted means the storage is present and writable, which setRingtone requires before going
     * on.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the sentence used in shares: the title, then the non-empty album, artist and year in
     * brackets joined by commas, then a space and the URI for remote items. Without a title only
     * the URI is used. Example: title T, artist B and no album or year gives T (B).
     */
    private String describeTrack(AudioItem audioItem) {
        String message = "";

        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                // The brackets are added only if at least one of album, artist or year is
                // non-empty.
                boolean displayInfo = ((album != null) && (album.length() > 0)) ||
                        ((artist != null) && (artist.length() > 0)) ||
                        ((year != null) && (year.length() > 0));

                if (displayInfo) {
                    String info = trackTitle + " (";

                    boolean displayAlbum = ((album != null) && (album.length() > 0));
                    if (displayAlbum) {
                        info += album;
                        if ((artist != null) && (artist.length() > 0)) {
                            info += ", " + artist;
                        }
                        if ((year != null) && (year.length() > 0)) {
                            info += ", " + year;
                        }
                    } else {
                        if ((artist != null) && (artist.length() > 0)) {
                            info += artist;
                            if ((year != null) && (year.length() > 0)) {
                                info += ", " + year;
                            }
                        } else {
                            if ((year != null) && (year.length() > 0)) {
                                info += year;
                            }
                        }
                    }

                    info += ")";
                    trackTitle = info;
                }

                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }

                message = trackTitle;
            } else {
                String path = audioItem.uri;
                if ((path != null) && (path.length() > 0)) {
                    message = audioItem.uri;
                }
            }
        }

        // The text always passes through the listening_to format, even when the message is empty.
        return getString(R.string.listening_to, message);
    }

    /**
     * Dispatches the control buttons by view id: play, pause, stop, previous, next, and the
     * shuffle and repeat toggles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands our playlist to the service and starts it at the playlist's current
            // index, or 0 without a playlist. The autostart flag is not changed here.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio541148");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service only while it is on this playlist;
                // otherwise the selection moves locally and the list is redrawn without starting
                // audio.
                if (isPlayingThisPlaylist()) {
                    // Select the previous track
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Select the previous track but don't play it
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Select the next track
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // Select the next track but don't play it
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Switch to shuffled mode
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    // Switch to sequential mode
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles the repeat mode off, single track, all tracks, then off again, with a
                // toast for each step.
                switch (repeatMode) {
                    case OFF:
                        // Switch to single-track repeat mode
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Switch to all-track repeat mode
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Switch to no repeat
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh action view, which acts as the spinner. Without a menu item the request
     * is kept in startProgress until onCreateOptionsMenu can honour it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        } else {
            startProgress = true;
        }
    }

    /**
     * Collapses the action view if present and always clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The controls are
     * enabled only while the service is on this playlist; otherwise everything is reset to the
     * idle look and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // A song is either loaded or playing
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress and seeking use the
                    // service's position units directly.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or the
                    // no_track placeholder is showing, so error text or a newer title is not
                    // overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means unknown, for both position and duration, and shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second poll while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act. Seeking is re-checked against this playlist at drag
                        // time, while the time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                // It's this playlist. Seek to the position.
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Passes the service's playing state; updatePlayButtons checks the playlist again
                // itself.
                updatePlayButtons(audioService.isPlaying());

            } else {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the JSON playlist. maxAgeMillis is passed through, and the answer
     * is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.action.LOAD", null, this, Audio541148_PlaylistManager.class);
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio541148_playlist.json");
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Parks the current playlist in the manager's static slot before starting the save, because
     * the save intent carries only the file name.
     */
    private void savePlaylist() {
        // Save the playlist to disk
        Intent intent = new Intent("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.action.SAVE", null, this, Audio541148_PlaylistManager.class);
        intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio541148_playlist.json");
        Audio541148_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Pause shows only when playing and the service is on this playlist; in every other case play
     * shows. Example: audio playing from another playlist still shows play here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean thisList = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (thisList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (thisList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tints the shuffle toggle: shuffle uses the primary colour on the current drawable, while
     * sequential and any other value reset the icon and use the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // Show shuffle disabled
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Show shuffle enabled
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Show shuffle disabled
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Tints the repeat toggle: single track uses the repeat-one icon, and all tracks and off share
     * the plain repeat icon, told apart by primary versus secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    // Show no repeat
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Show repeat current
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Show repeat all
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Show no repeat
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored. The shared Toast is created on first use with empty
     * text, then given the message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // Recorded before the view lookup, so the text is kept for state saving even when the
        // title view is absent.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the blinker and
     * leaves the view visible.
     */
    private void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * True only when the cache service is held, the name is non-empty and the file at the
     * service's path for it exists.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Fills the info fields for a stream. A real result, compared by reference against
     * DownloadResult.empty(), adds the current song under the item title after two line
     * separators, plus a status block. A null or empty result leaves only the item title. Artist,
     * album and year are always blanked, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, DownloadResult info) {
        if ((info != null) && (info != DownloadResult.empty())) {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Status block lines: online when status is non-zero and offline otherwise, then
            // current and unique listeners, peak listeners, maximum listeners and bitrate, each
            // separated by the platform line separator.
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Puts the bar and elapsed time back to zero, looking up the seek bar again if onStop cleared
     * it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Installs a newly loaded playlist in the service while keeping the track it is on. A service
     * playlist with another identity is left alone. For a matching one, the current index carries
     * over, or the track is looked up in the new list by item and then by URI. Then the player
     * state is copied and the new list is set.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // Called after the field has already been set to the new list, so this asks
                // whether the service already holds that instance; if it does, the index search is
                // skipped.
                if (!servicePlaylist.sameAs((Object) playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Look for the currently-playing track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The old index is reused when it still points at the service's current item.
                    // Otherwise the new list is searched. Example: the service is on index 4 but
                    // playing a track that sits at 6 in the new list, so 6 becomes current; an
                    // index the new list cannot hold is ignored.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                // Look up by path
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Preserve the player state
                newPlaylist.playerState = audioService.getState();
            }

            // Change the playlist instance in the service
            audioService.setPlaylist(newPlaylist);
            // Leaves the service to start from its playlist's current index rather than a stale
            // start offset.
            audioService.startIndex = 0;
        }
    }

    /**
     * Refreshes both toggles from the effective modes, preference first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone was set
            } else if ("com.example.laguhits2019.offline.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed
            }
        }
    }

    /**
     * Handles manager results. For LOADED and EXPANDED it records whether the service was on our
     * playlist, or had none, before swapping in the manager's playlist with the current modes.
     * Then it syncs the service, refreshes the list and indicators, and re-points the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember if the service was using the preferred playlist instance
                boolean serviceOnPreferredPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // Remember previous repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before the swap: the saved preference usually wins, but if preferences are
                // unavailable the old playlist's modes are used, and these then override whatever
                // the file held.
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // The manager returns its result through its static slot; a null result changes
                // nothing.
                Playlist loadedPlaylist = Audio541148_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Keeps the service on its current track in the new list before the adapter
                    // shows it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    // Save the now up-to-date playlist
                    savePlaylist();

                    // A service that had no playlist or matched ours before the swap is moved onto
                    // the new instance, so later shuffle and index changes are shared.
                    if (serviceOnPreferredPlaylist) {
                        // The audio service was already using the preferred playlist object. It should continue to do so
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // LOADED also saves the reconciled list and refreshes the playback UI,
                    // restarting the blink when paused.
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.State.Paused)) {
                        startTitleBlink();
                    }
                }

            } else if ("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Failed to load the playlist, expand it instead
                expandPlaylist();

            } else if ("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember if the service was using the preferred playlist instance
                boolean serviceOnPreferredPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                // Remember previous repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Same steps as LOADED but with no save here, because the expand request already
                // asked the manager to save. The spinner stops even when no playlist came back.
                Playlist loadedPlaylist = Audio541148_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set repeat and shuffle mode
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIndicators();

                    if (serviceOnPreferredPlaylist) {
                        // The audio service was already using the preferred playlist object. It should continue to do so
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist is saved
            } else if ("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Error status names map to PlaylistStatus, and valueOf throws on an unknown name.
                // Only an expanding error stops the spinner; save and load errors return without
                // any UI change.
                String statusName = intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        }
    }

    /**
     * Keeps the controls in step with the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are dropped so the controls stay on this
            // playlist's idle state.
            if (!isPlayingThisPlaylist()) {
                // Not this playlist
                return;
            }

            // Maps each state to the controls. Preparing shows the new title and pause and resets
            // the position. Stopped resets and blanks a real title. Playing does a full refresh.
            // Paused shows play and starts the blink. Every state change then redraws the list.
            if ("com.example.laguhits2019.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.example.laguhits2019.offline.extra.STATE");
                intent.getIntExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTitleBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The position defaults to 0 when the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.laguhits2019.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.example.laguhits2019.offline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. Text arriving after playback has
                // stopped, while a real title is showing, blanks the title instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.State.Stopped) &&
                            (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // Clear the title from the status area, playback has stopped
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.example.laguhits2019.offline.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else if ("com.example.laguhits2019.offline.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.example.laguhits2019.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Syncs the cache states of the playlist's tracks with the cached files and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; the background loop reads the activity's playlist and
         * services through it.
         */
        Audio541148 activity;

        /**
         * Redraws the list only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles cache entries with reality for each track. A cached flag without a file, or
         * with storage disabled, is cleared. DOWNLOADED entries become cached or reset to NONE.
         * Queued remote, non-live tracks are downloaded when auto-download is on. The current
         * track's entry mirrors the player. Cancellation is checked on every iteration.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if ((list != null) && (activity.cacheService != null)) {
                boolean storageReady = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.isMarked(uri)) {
                                CacheItem entry = activity.cacheService.getItem(uri);
                                if (entry.isCached) {
                                    if (!(storageReady && activity.cachedFileExists(entry.fileName))) {
                                        activity.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (entry.state == CacheItem.State.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(entry.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.State state = entry.state;
                                // PLAYING or STREAMING on any track that is not the current one of
                                // this playlist becomes STOPPED.
                                if (downloadAllowed && state == CacheItem.State.QUEUED) {
                                    if (track.isRemote() && !track.source.isLive()) {
                                        activity.cacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.State.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING while audio plays
                            // and PAUSED while paused; when stopped, its entry is left alone.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.State.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.State.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached-file checks run; no playback states are
                    // touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.isMarked(uri)) {
                                CacheItem entry = activity.cacheService.getItem(uri);
                                if (entry.isCached) {
                                    if (storageReady && activity.cachedFileExists(entry.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(uri, false);
                                } else {
                                    if (entry.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(entry.fileName)) {
                                        activity.cacheService.setFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.State.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean result tells onPostExecute whether any entry changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
