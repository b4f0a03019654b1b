/*
 * Shows a track list with play, pause, previous, next, shuffle and repeat controls. It drives a
 * bound AudioService through start intents and follows its local broadcasts to keep the seek bar,
 * times, title and list in step. The playlist is built at once from resource arrays or, when
 * expandable, loaded or expanded by Audio615230_PlaylistManager; its replies arrive as broadcasts
 * and its result is read through the static getCurrentPlaylist. onStart binds and registers
 * receivers and onStop undoes both, so code must tolerate a null audioService until
 * onServiceConnected runs. Long-pressing a track offers info, sharing and setting it as a system
 * sound.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity is the click listener for every music control button and the adapter's item-click
 * and context-menu listener. Taps on list rows therefore reach onItemClick, and long presses reach
 * onCreateContextMenu(ContextMenu, int), without any separate listener objects.
 */
public class Audio615230 extends AndromoActivity
                                   implements View.OnClickListener,
                                   AudioListAdapter.OnItemClickListener,
                                   AudioListAdapter.OnContextMenuListener {

    private static boolean enabled = true;

    /**
     * One checker instance is shared by every instance of this activity because the field is
     * static; isParentReachable only delegates to it.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the literal "material" to the shared checker; what that
        // argument selects is decided inside ParentChecker.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent classes come from a string array resource rather than code, so
        // changing navigation parents means editing R.array.activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio615230_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // The same "Audio" literal is used as the category in every Analytics.trackEvent call in
        // this class, so the two should be changed together.
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls ViewStub, the recycler, the contentAdLayout
        // and the seekbar ids that onCreate and updateSeekBar look up.
        setContentView(R.layout.audio_main);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The empty body means whatever AndromoActivity would do on this hint does not run for this
     * screen, so leaving the app does not trigger it here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleTextColor) {
        // A toolbarColor of -1 means the swatch had no usable color; the stored field and the
        // controls background then keep their previous values.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            // Match the music controls background to the toolbar

            LinearLayout parent = (LinearLayout)findViewById(R.id.music_controls);
            if (parent != null) {
                // Painting the controls strip with the toolbar color makes the strip and toolbar
                // read as one band; the text and icon colors on top of it are set by applyColors.
                parent.setBackgroundColor(this.toolbarColor);
            }
        }
        // applyColors runs even when no toolbar color was found, because the title text color can
        // still be valid on its own or fall back to the theme.
        applyColors(titleTextColor);
    }

    // CONTROLS
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Views are cached lazily by the setters below; a null field means the next setter call looks
     * the view up again.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set only in onServiceConnected and cleared only in onDestroy, so it can still refer to the
     * earlier service instance between onStop and the next connection.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart
     * prevents a second registration of the same receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheApi trackInfoTask;

    // Broadcast receivers
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts and
     * is the only path by which a loaded or expanded playlist reaches this activity.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager, for lower overhead
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Replaced in onCreate by the resource id from ResourceHelper.getAppNameResId, and later
     * passed back to ResourceHelper.getAppName to build a fallback share text with the app name.
     */
    int currentIndex = -1;
    /**
     * Read from the "AutoPlayTrack" intent extra; any value of 0 or more is played once both the
     * playlist and the service are available, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    /**
     * The playlist the list shows; after onServiceConnected it may be the very object the service
     * holds, so changes such as setCurrentIndex or shuffle can be seen by the service as well.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Kept only while needRefreshAction is true; showRefreshAction and hideRefreshAction expand or
     * collapse its action view to show loading progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * When true, refreshList or onServiceConnected plays track 0 once; both reset it after acting.
     */
    private boolean autoPlayPending;
    private Toast toast = null;
    /**
     * Placeholder colors until applyColors, which onCreate always calls, replaces them from the
     * swatch or the toolbar theme.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Mirrors the text last passed to setStatusText; it is saved across recreation and compared
     * with the no_track string to decide whether the service's now-playing text must be fetched
     * again.
     */
    private String statusText;
    /**
     * bindRequested is set as soon as bindService is called, serviceBound only once the connection
     * arrives; onStop unbinds when either is true so a bind still in flight is also released.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private boolean cacheServiceBound;
    /**
     * These flags gate which entries onCreateContextMenu adds and which actions
     * onContextItemSelected will carry out; all default to enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled by the blinker on each run so the current time alternately shows and hides while
     * playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Drives the paused-state blink of the current time; it is started when the service reports
     * Paused and stopped by stopTimeBlink, which also forces the time visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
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
     * Created on the thread that builds the activity, so runnables posted from metadata callbacks
     * run on the UI thread where dialogs may be shown.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The inflated body of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is up; saved across recreation, and a restored true value
     * forces the playlist load in onCreate to use a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the track info text, restored after recreation and reset to 0 whenever a
     * fresh result is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by populateTrackInfo and read by onPrepareDialog for
     * dialog 2; an empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it is also saved as a parcelable so that onCreate can
     * tell a fetch was in progress.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared when a result is delivered.
     */
    MetadataTask pendingTask;
    /**
     * Compared by isNewHtml; it is written into and read back from the saved instance state under
     * the "LastBad7Html" key.
     */
    volatile String lastHtml;
    /**
     * True when Playlist.isExpandable reports the resource arrays need the playlist manager; only
     * then do onRestart, onStop and the refresh action involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * Records that progress should be shown while the refresh menu item did not yet exist;
     * onCreateOptionsMenu then calls showRefreshAction.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Overwritten from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set true when a non-configuration instance is retained and set false again in onPause.
     */
    private boolean configurationChanging;

    /**
     * Rotation of the default display, captured once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Cancelled with interruption and cleared in onStop, so a pass of the background cache check
     * does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    // Keep track of pending URL-specific permission requests.
    private int pendingRequestCode = -1;
    /**
     * The code holds the context menu group (1 ringtone, 2 notification, 3 alarm) and the arg the
     * track position; both return to -1 once the request completes or is abandoned.
     */
    private int pendingRequestArg = -1;

    /**
     * Works out one active color for the main controls and a derived secondary color for the
     * shuffle and repeat indicators. The mode indicators start out in the secondary color, and
     * updateShuffleIndicator and updateRepeatIndicator later switch them to the active color when
     * a mode is on.
     */
    private void applyColors(int titleTextColor) {

        // -1 means no swatch color was found; fall back to the toolbar theme.

        if (titleTextColor == -1) {

            // If the toolbar theme cannot be resolved (resource id 0), activeColor keeps whatever
            // it held before, which on the first call is the placeholder value.
            int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = titleTextColor;
        }

        // Defaulting to the active color means that without a toolbar theme the indicators look
        // the same as the other controls.
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The secondary color is derived from the active one, so a swatch-supplied title color
            // also changes the indicator color.
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Every view lookup is null-checked because the controls come from an inflated stub and
        // may be absent from a given layout.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat indicators get the inactive color here; the mode indicator updates
        // may recolor them afterwards.
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Always yields "audio_event": "Audio" lowercased gives "audio", and the suffix is appended.
     */
    private static String getEventName() {
        String s = "Audio";
        s = s.toLowerCase();
        return s + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers the three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio615230_activity_title);

        // The controls live in a ViewStub so their layout can be chosen here; once inflated, the
        // stub is gone from the hierarchy, and the lookups below find the inflated buttons
        // directly.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflate the music controls
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout rather than
            // being given a new one.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // If inflation produced no view, the stub is hidden so it takes no space.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility often; the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout is expected to contain the recycler; later code such as playTrack calls
        // recyclerView.getAdapter() without a null check on the view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size means adapter content changes do not make the RecyclerView re-measure
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when the saved state carries a pending track info item, which makes the
        // playlist load below ask for a maximum age of 0.
        boolean gettingTrackInfo = false;

        // currentIndex starts at -1 on every new instance, so this always runs and stores the app
        // name resource id that the share fallback passes to getAppName.
        if (currentIndex == -1) {
            currentIndex = ResourceHelper.getAppNameResId(this);
        }
        // The keys read here match those written in onSaveInstanceState; missing booleans read as
        // false and the scroll offset defaults to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed to the title view at once so the bar does not
            // flash empty before the service reconnects.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared before any autoplay decision; only the intent extra read next can request
        // autoplay on creation.
        autoPlayPending = false;

        Intent data = getIntent();
        if (data != null) {
            // Defaults to -1, which means no autoplay; a non-negative index is acted on by
            // refreshList or onServiceConnected.
            autoPlayTrack = data.getIntExtra("AutoPlayTrack", -1);
            data.getBooleanExtra("fromNotification", false);
        }

        // While the manager is still busy, no second load is started; its broadcast will deliver
        // the result. A fresh start computes the expandable flag itself, while a recreated
        // activity keeps the flags it restored.
        if (Audio615230_PlaylistManager.isBusyLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                                     R.array.Audio615230_track_types,
                                                     R.array.Audio615230_track_files);
                needRefreshAction = playlistExpandable;
            }
            // During an expansion the refresh progress is shown; if the menu is not built yet,
            // showRefreshAction only records the request for onCreateOptionsMenu.
            if (Audio615230_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            // With an idle manager the activity decides for itself whether the resource arrays
            // describe an expandable playlist.
            playlistExpandable = Playlist.isExpandable(this,
                                                 R.array.Audio615230_track_types,
                                                 R.array.Audio615230_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                // One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, sent as the maximum
                // age of a saved playlist the manager may reuse.
                long maxAge = 1000 * 60 * 60 * 24;
                // When track info is shown or being fetched, 0 is sent instead of one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                // The outcome arrives as a broadcast: PLAYLIST_LOADED installs the manager's
                // playlist, and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
                loadPlaylist(maxAge);
            }
            else {
                // A non-expandable playlist is built straight from the resource arrays, and no
                // manager round trip is needed. Its id is the playlist folder, the same id that
                // expandPlaylist gives its builder.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio615230/playlist_4";
                Playlist.Builder tracksBuilder = builder.addTracks(this,
                                R.array.Audio615230_track_files,
                                R.array.Audio615230_track_titles,
                                R.array.Audio615230_track_descriptions,
                                R.array.Audio615230_track_types);
                // The builder returned by addTracks carries the modes, so the new playlist starts
                // with the persisted shuffle and repeat choices and records this activity's class
                // name.
                tracksBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.activityClassName = getClass().getName();
                playlist = tracksBuilder.build();

                // Installs the adapter now; autoplay inside refreshList only happens if the
                // service is already connected, otherwise onServiceConnected handles it.
                refreshList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, adLayout);

        // The display may be null, in which case displayRotation stays -1.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 takes the toolbar theme colors; onToolbarSwatchReady may later call
        // applyColors again with a swatch color.
        applyColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Re-read on every start so a change made in preferences elsewhere is picked up when
        // returning to this screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens at most once per start; onStop clears both flags so the next onStart
        // binds again.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.example.laguhits2019.offline.audio.action.START",
                                       null,
                                       this,
                                       AudioService.class);
            // The player type is sent as the fixed value 0, not taken from the playerType field.
            intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; the service reference arrives later
            // in audioServiceConnection.onServiceConnected.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The filter lists the five service broadcasts that AudioServiceReceiver handles; an
            // action missing here would never reach onReceive.
            IntentFilter filter = new IntentFilter("com.example.laguhits2019.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.example.laguhits2019.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.example.laguhits2019.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Ringtone results come back as local broadcasts from SetRingtoneService after
            // setAsSound starts it.
            IntentFilter filter = new IntentFilter("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.laguhits2019.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These five actions are the playlist manager's replies to the LOAD, EXPAND and SAVE
            // intents this activity sends.
            IntentFilter filter = new IntentFilter("com.example.laguhits2019.offline.Audio615230.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.example.laguhits2019.offline.Audio615230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.example.laguhits2019.offline.Audio615230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.example.laguhits2019.offline.Audio615230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.example.laguhits2019.offline.Audio615230.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // With no service yet, this resets the controls to the no-track state; onServiceConnected
        // calls it again once the binding completes.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist can have changed in the manager while the activity was
        // stopped. An EXPANDED status triggers a new expansion, a SAVED status reloads with the
        // one-day maximum age, and any other status does nothing.
        if (playlistExpandable == true) {
            // The ad resume sits inside the expandable branch, so it only runs for expandable
            // playlists.
            AdHelper.resume();
            PlaylistStatus status = Audio615230_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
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

        // Writes the list scroll position, player state and current track index to this activity's
        // own preferences before the screen can be destroyed.
        savePlaybackState();

        configurationChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Repeats the banner load from onCreate when the base activity signals a delayed ad load.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The blink restarts from onServiceConnected once the next start binds again.
        stopTimeBlink();

        // An expandable playlist is saved on each stop unless the manager is already saving, so
        // two SAVE requests do not overlap.
        if (playlistExpandable && !Audio615230_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }

        // cancel(true) lets the task's loop, which checks isCancelled on each item, stop early;
        // onPostExecute is then skipped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // unbindService is only valid for a connection that was bound; bindRequested covers a bind
        // whose onServiceConnected has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are unregistered and nulled so the null checks in onStart register fresh ones
        // on the next start.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these makes updateSeekBar and setStatusText look the views up again, and a null
        // title view also makes updateSeekBar re-read the now-playing text.
        trackTitleView = null;
        seekBar = null;

        // Collapses any refresh progress and clears startProgressWhenReady, so a stopped activity
        // never leaves the spinner requested.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // Clean up

        if (pendingTask != null) {
            // Cancelling stops a metadata task started for dialog 3 from delivering to an activity
            // that is going away.
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the retain as part of a configuration change; the retained object itself is
        // whatever the base class provides.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Saving the item lets onCreate see that a fetch was in progress (gettingTrackInfo) and
        // request the playlist with a maximum age of 0.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is shown; otherwise the key is not
        // written and onCreate falls back to 0.
        if (showingTrackInfo == true && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * All restoring is done in onCreate from the same bundle, so nothing extra happens here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Asks the playlist manager to build the playlist from the resource arrays. The manager first
     * gets an empty playlist carrying this id, the persisted modes and this class name through the
     * static setter. The EXPAND intent then supplies the array ids and the file name and asks for
     * a save afterwards. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.example.laguhits2019.offline.Audio615230.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Audio615230_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio615230/playlist_4";
        builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // Control passes through a static slot: the manager reads this playlist through
        // getCurrentPlaylist, and the receivers read the finished playlist back through it too.
        Audio615230_PlaylistManager.setCurrentPlaylist(builder.build());
        expand.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio615230_track_files);
        expand.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio615230_track_titles);
        expand.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio615230_track_descriptions);
        expand.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio615230_track_types);
        // Gives "Audio615230_playlist.json", the same file name loadPlaylist, savePlaylist and the
        // autoplay load intent use.
        expand.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio615230_playlist" + ".json");
        expand.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        // Shows refresh progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // hideRefreshAction.
        showRefreshAction();
    }

    /**
     * Installs or updates the list adapter, restores the saved scroll position, then acts on any
     * pending autoplay if both the playlist and the service are present.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both listeners and the row
        // layout; later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new AudioListAdapter(Audio615230.this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         R.layout.audio_list_row_audio615230));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the index saved by savePlaybackState, so a reload does not jump back to the
        // top.
        restoreListPosition();

        // Handle a pending autoplay request.

        if (playlist != null && audioService != null) {
            // Autoplay only starts when the service is stopped, or paused on a different playlist.
            // Playback already running, or paused on this playlist, is not interrupted. Either way
            // the request is consumed.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && playlistMatches == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistMatches = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && playlistMatches == false)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {

        // A negative position reported by the adapter is ignored rather than passed to the
        // playlist.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio615230");
    }

    /**
     * Sets the UI playlist's current index, checks through the adapter that the position has an
     * item, then hands the playlist to the service and starts playback of that index with a PLAY
     * intent. The index is updated even when the method returns early for lack of an item or a
     * service.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        // The item is taken from the adapter rather than the playlist, so a position the adapter
        // cannot resolve stops the play request.
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }

        // Every handoff to the service in this class is followed by startIndex = 0, and most by
        // setAutoStart(false); the same steps should be kept when adding new handoffs.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);

        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", position);
        // startService keeps the service running beyond the binding, so playback continues after
        // onStop unbinds.
        startService(playIntent);

        // Setting trackTitleView to null makes updateSeekBar query the audioService
        // for the current track.

        trackTitleView = null;

        // Bind to the service if not bound yet; otherwise just refresh the controls.

        if (serviceBound == false) {
            bindRequested = true;
            // The play intent doubles as the bind intent, so the connection callback arrives once
            // the service runs.
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            // Already bound, so the controls are refreshed at once from the service's state.
            updateSeekBar();
        }
    }

    /**
     * A shared file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences(MODE_PRIVATE), which is this activity's own file holding listIndex,
     * playerState and currentTrack.
     */
    private SharedPreferences getPlayerPrefs() {

        // Named by a fixed string, so these choices are shared with any other component that opens
        // the same file.
        return getSharedPreferences("com.example.laguhits2019.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the UI playlist, updates the indicator, persists the
     * enum name under REPEAT_MODE and optionally shows a toast. commit() writes synchronously, so
     * the stored value is on disk before the toast appears.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastText) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode for next time the app starts up.

        SharedPreferences sp = getPlayerPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null for the toast text, and indicator taps pass a message; only
        // non-empty text produces a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastText) {

        Playlist uiPlaylist = null;
        Playlist servicePlaylist = null;

        // Update whatever playlists we have -- the UI playlist and the
        // service playlist may point to the same object, or they may be
        // different objects.

        if (playlist != null) {
            uiPlaylist = playlist;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When hasSameOrder reports the service list already matches the UI list's order,
                // as it may when both fields refer to one object, a second shuffle is skipped so
                // the two orders stay aligned.
                if (uiPlaylist == null || servicePlaylist.hasSameOrder(uiPlaylist) == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode for next time the app starts up.

        SharedPreferences sp = getPlayerPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // Stored as the enum name under PLAYLIST_MODE; loadShuffleMode turns it back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private Playlist.RepeatMode getRepeatMode() {

        // The loader always returns a value when the preferences exist, because it falls back to
        // OFF. The other fallbacks apply only if getPlayerPrefs returns null.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {

        // Same lookup order as getRepeatMode: the stored preference, which falls back to
        // SEQUENTIAL, and only without a preferences object the playlist, the service and finally
        // SEQUENTIAL.
        Playlist.ShuffleMode playlistMode = loadShuffleMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Returns null only when there is no preferences object; otherwise the stored name, or OFF
     * when absent, goes through valueOf, which throws IllegalArgumentException for a string that
     * names no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences sp = getPlayerPrefs();
        if (sp != null) {
            String modeString = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(modeString);
        }
        return result;
    }

    /**
     * Same shape as loadRepeatMode, with SEQUENTIAL as the default name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences sp = getPlayerPrefs();
        if (sp != null) {
            String modeString = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(modeString);
        }
        return result;
    }

    /**
     * Reads listIndex from this activity's own preferences, defaulting to 0, the top of the list.
     */
    private void restoreListPosition() {

        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            int firstVisible = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * Saves the first fully visible row so restoreListPosition can scroll back to it. The
     * playlist's player state name and current index are saved only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is completely visible,
            // for example on an empty list, so 0 is stored instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu resource supplies the share, refresh, shuffle and repeat submenus, stop and
        // goto entries that the code below adjusts.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item is forced onto the action bar with its icon;
        // otherwise it is removed entirely.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for playlists needing the manager. If progress was
        // requested before the menu was built, it is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses AndromoActivity's three-argument overload with the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Ticks the submenu entries that match the persisted modes each time the menu opens, so the
     * menu stays consistent with indicator taps made since.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        int menuItemId = 0;

        Playlist.ShuffleMode playlistMode;
        MenuItem playlistItem = menu.findItem(R.id.shuffle_mode);
        if (playlistItem != null) {
            SubMenu submenu = playlistItem.getSubMenu();
            if (submenu != null) {
                playlistMode = getShuffleMode();
                // Only SEQUENTIAL maps to the off entry; any other shuffle mode ticks the on
                // entry.
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                playlistItem = submenu.findItem(menuItemId);
                if (playlistItem != null) {
                    playlistItem.setChecked(true);
                }
            }
        }

        Playlist.RepeatMode repeatMode;
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // A repeat mode without its own case falls through to the off entry.
                    default:
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }
                repeatItem = submenu.findItem(menuItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices apply even without a playlist, since the mode is still persisted; repeat
        // choices need a playlist and otherwise go to the base class.
        int id = item.getItemId();
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            return super.onOptionsItemSelected(item);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            return super.onOptionsItemSelected(item);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
                return super.onOptionsItemSelected(item);
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
                return super.onOptionsItemSelected(item);
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
                return super.onOptionsItemSelected(item);
            }
        }
        else if (id == R.id.goto_current_track) {
            // This entry only shows a no_current_track toast; it does not scroll the list.
            Toast.makeText(Audio615230.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                // Stopping goes through a start intent with the service's own stop action, like
                // the other transport commands.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.refresh) {
            // Saves the scroll position first so the list returns to it after the expanded
            // playlist is installed by refreshList.
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Audio", "Refresh", "Audio615230");
        }
        else if (id == R.id.share) {

            // Builds the share text in order of preference: the service's now-playing title, with
            // the URI appended for a remote item; otherwise the UI playlist's current item through
            // buildShareText; and if still empty, listening_to with the app name.
            String text = "";
            AudioItem item1 = null;

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // A now-playing text equal to the no_track string is treated as no title, so
                // "listening to" is never built around that placeholder.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                item1 = audioService.getCurrentItem();
                // Only remote items get their URI appended, since a local file path would mean
                // nothing to the recipient.
                if (item1 != null && item1.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item1.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                item1 = playlist.getCurrentItem();
                text = buildShareText(item1);
            }
            // currentIndex holds the resource id from onCreate, which getAppName turns into the
            // app name for the fallback text.
            if (text.length() == 0) {
                String siteName = ResourceHelper.getAppName(Audio615230.this, currentIndex);
                text = getString(R.string.listening_to, siteName);
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        // All branches that did not already return to the base class report the item as handled.
        return true;
    }

    /**
     * Returns true whenever the service's playlist matches the UI playlist, whether or not audio
     * is playing; callers combine it with isPlaying or getState where the state matters.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.matches(servicePlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Encodes the action as the menu group id and the track position as the item id;
     * onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification, 3
     * alarm and 4 share.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu,
                                               int position) {

        if (playlist != null && playlist.isValidIndex(position) == true) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only where hasTelephony reports phone hardware, or cannot tell.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateContextMenu; -1 is left to the
        // base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Stays true for every known group, so those selections are consumed here; only the
        // default case reaches the base class.
        boolean handledInPortal = true;
        int category = item.getGroupId();
        switch (category)  {
            // Groups 1 to 3 take the same route. If the app may write system settings, it goes on
            // to the storage permission check; otherwise the user is first sent to the
            // write-settings screen and the flow resumes in onActivityResult.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSetSound(1, position);
                    }
                    else {
                        checkWritePermissionThenSetRingtone(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSetSound(2, position);
                    }
                    else {
                        checkWritePermissionThenSetRingtone(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionThenSetSound(3, position);
                    }
                    else {
                        checkWritePermissionThenSetRingtone(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Shares one track's text; a missing playlist or item produces an error toast
                    // and no intent.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            // With text still empty, the app name is used instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                                 ResourceHelper.getAppName(this, currentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog(3) starts the metadata
            // task, and its result ends in showTrackInfo.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a remote, non-live track and plays it when done. The PLAY intent names the
            // track index, player type 0, playlist id, manager key prefix and title, and carries a
            // PendingIntent that reloads the saved playlist.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Each PendingIntent gets its own request code from the generator, because
                        // PendingIntents with the same code and equal intents would be treated as
                        // one.
                        int requestCode = RequestCodeGenerator.next();
                        Playlist tempPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playService = new Intent("com.example.laguhits2019.offline.audio.action.PLAY",
                                                        null,
                                                        this,
                                                        AudioService.class);
                        playService.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", position);
                        playService.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
                        if (tempPlaylist != null) {
                            playService.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        playService.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_MANAGER_PREFIX",
                                             Audio615230_PlaylistManager.getKeyPrefix());
                        if (title != null && !title.isEmpty()) {
                            playService.putExtra("com.example.laguhits2019.offline.extra.TITLE", title);
                        }

                        // The load intent points at the same playlist file as loadPlaylist,
                        // presumably so the playlist can be rebuilt if this activity is gone when
                        // the download finishes.
                        Intent loadService = Audio615230_PlaylistManager.createLoadIntent(
                            this,
                            "Audio615230" + "_playlist.json");
                        playService.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_LOAD_INTENT",
                                             PendingIntent.getService(this,
                                                                      RequestCodeGenerator.next(),
                                                                      loadService,
                                                                      0));

                        PendingIntent playIntent = PendingIntent.getService(this,
                                                                            requestCode,
                                                                            playService,
                                                                            0);
                        if (playIntent != null) {
                            // A bound cache service takes the job directly; otherwise an explicit
                            // DOWNLOAD intent with the URI, autoplay flag and play PendingIntent
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(
                                    audioItem.uri,
                                    false,
                                    true,
                                    playIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                    "com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI",
                                                     audioItem.uri);
                                cacheIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY",
                                                     true);
                                cacheIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT",
                                                     playIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Audio", "Play", "Audio615230");
                        }
                        else {
                            Toast.makeText(this,
                                           R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same eligibility as group 11 (remote and not live) but downloads without autoplay,
            // directly or through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both behave exactly like tapping the row: play the track and record
            // a Play event.
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio615230");
                break;
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio615230");
                break;
            // Pauses only when the service holds this playlist and the chosen row is its current
            // track, so pausing another row never affects playback.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.matches(servicePlaylist) == true) {
                        if (playlist.isCurrentIndex(position) == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent addIntent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(addIntent1);
                        }
                    }
                }
                break;
            // Stops under the same condition as pause: this playlist is the service's and the row
            // is current.
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentPlaylist = playlist.matches(servicePlaylist);
                    if (isCurrentPlaylist == true) {
                        boolean isCurrentTrack = playlist.isCurrentIndex(position);
                        if (isCurrentTrack == true) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            // Resets a track's saved progress. For the playing track the service seeks to 0 and
            // the cache progress is cleared. For any other track only the cache progress is
            // cleared, which needs the bound cache service. The list redraws only when a reset
            // happened.
            case 18:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isCurrentTrack = playlist.matches(servicePlaylist) && playlist.isCurrentIndex(position);
                    boolean removeVerified = false;
                    if (isCurrentTrack == true) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String filename = playlist.uriAt(position);
                            audioCacheService.setProgress(filename, 0);
                        }

                        removeVerified = true;
                    } else {
                        if (audioCacheService != null) {
                            String filename = playlist.uriAt(position);
                            audioCacheService.setProgress(filename, 0);
                            removeVerified = true;
                        }
                    }
                    if (removeVerified == true) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file for the track, through the bound service or an explicit
            // DELETE intent with the URI.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handledInPortal = false;
                break;
        }
        if (handledInPortal == true) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the pending request first, because both the rationale dialog and the permission
     * callback read it back. If storage permission is already granted it sets the sound at once;
     * otherwise it asks, using the type (1, 2 or 3) as the request code.
     */
    private void checkStoragePermissionThenSetSound(int type, int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Menu group 3 maps to sound type 4, so alarm is passed as 4 while ringtone and
            // notification keep 1 and 2.
            switch (type) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        } else {
            // After an earlier denial the user first sees an explanation, and only pressing OK
            // triggers the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio615230.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * The same click listener serves both buttons, so it must switch on the which argument; the
     * cancel listener handles back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the menu groups stored earlier, with the position in
     * pendingRequestArg; for example, alarm on row 5 gives code 3 and setAsSound(5, 4). The
     * pending values are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty grantResults array, which can happen when the request is interrupted,
                // counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestArg, 4);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Keeps the pending request and asks the user to allow writing system settings. OK opens the
     * system screen for this package, "package:" followed by the package name, with request code
     * 50. The resume happens in onActivityResult.
     */
    private void checkWritePermissionThenSetRingtone(int type, int position) {
        pendingRequestCode = type;
        pendingRequestArg = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            });
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Clears the pending fetch at once, since this can be called from a background callback. The
     * dialog work is then posted to the UI thread: remove progress dialog 3, fill the fields,
     * reset the scroll offset and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item,
                               final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog so the next showDialog(3)
                    // builds a fresh one and runs onPrepareDialog again.
                    removeDialog(3);
                    populateTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Entry point for the track info callbacks.
    static void deliverTrackInfo(Audio615230 audio, AudioItem item, DownloadResult result) {
        audio.showTrackInfo(item, result);
    }

    /**
     * Returns false for null or for a value equal to lastHtml, and true otherwise.
     */
    private boolean isNewHtml(String html) {
        if (html == null || html.equals(lastHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Builds the managed dialogs. Id 3 is an indeterminate progress dialog whose cancel stops the
     * fetch. Id 2 is the track info dialog around an inflated view kept in trackInfoView. Both
     * buttons of dialog 2 clear showingTrackInfo so the saved state stops reopening it.
     */
    @SuppressWarnings({"deprecation"})
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // The cleanup runs only while a task is pending; a cancel after the result
                        // arrived leaves everything to showTrackInfo.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with a null parent since the dialog supplies the frame; the reference
                // is kept so onPrepareDialog and onSaveInstanceState can reach its views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is refilled on every showing. A missing title shows track_has_no_title, and each
     * other section (artist, album, year, stream status, description) hides its heading, divider
     * and text when its value is null or empty. Dialog 3 starts the fetch matching the item's
     * source.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Without trackInfoView, which onCreateDialog(2) sets, there is nothing to fill,
                // so the dialog is shown as it was.
                if (showingTrackInfo == true && trackInfoView != null) {
                    TextView textView = null;
                    View headingView = null;
                    View lineView = null;
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            textView.setText(getString(R.string.track_has_no_title));
                        } else {
                            textView.setText(trackInfoTitle);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the layout has been posted.

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll offset is restored only when a description is shown,
                            // because that is the only branch that posts the scroll.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // A live source is asked for stream metadata through LoadCallbacks, unless
                    // isNewHtml says its URI equals lastHtml, in which case an empty result is
                    // shown straight away.
                    if (audioItem.source.isLive() == true) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            Audio615230_TrackInfoFetchListener listener = new Audio615230_TrackInfoFetchListener(this, audioItem);
                            LoadCallbacks shoutcastTask = new LoadCallbacks(listener);
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    } else {
                        // Non-live items are read locally: assets through a file descriptor,
                        // anything else by URI.
                        pendingItem = audioItem;
                        Audio615230_TrackInfoListener callbacks = new Audio615230_TrackInfoListener(this, audioItem);
                        if (audioItem.isAsset() == true) {
                            AssetMetadataTask task = new AssetMetadataTask(callbacks);
                            pendingTask = task;
                            try {
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                String path;
                                // The asset path joins the playlist folder and file name; for
                                // example folder "music" and file "a.mp3" give "music/a.mp3",
                                // while a null or empty folder leaves the bare file name.
                                if (folder == null || "".equals(folder) == true) {
                                    path = filename;
                                }
                                else {
                                    path = folder + "/" + filename;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Audio615230_ShowTrackInfoTask(this, audioItem));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callbacks);
                            pendingTask = fileTask;
                            fileTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // No pending item means there is nothing to fetch, so an error task is posted
                    // instead.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio615230_TrackInfoErrorTask(this));
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {

            // The binder holds a reference whose get() may return null, so every later use below
            // checks audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service already paused on this playlist resumes the time blink, which onStop had
            // stopped.
            if (audioService != null && isCurrentPlaylistPlaying() == true) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Prefer the service's playlist when it already holds the same tracks.

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist with the same tracks, that
                // object replaces the UI's so both share one current index and state. A null or
                // empty service playlist gets the UI playlist instead. A non-matching one is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // Pending autoplay waits for this moment because playTrack needs a service; each
                // request runs once and is then cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Recolors shuffle and repeat from the persisted modes once the service is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; bindRequested stays set, so onStop still calls
            // unbindService.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder binder) {

            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The shared cache file is selected before the activity-specific one is merged.
            audioCacheService.selectCache("audio_cache.dat");

            audioCacheService.mergeCache("Audio615230" + "_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            trackInfoTask = null;
        }

    };

    /**
     * Request 50 is the write-settings screen. If writing is now allowed and a request is pending,
     * the flow continues with the storage permission check; otherwise the pending request is
     * dropped. Every result is still passed to the base class.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                        checkStoragePermissionThenSetSound(pendingRequestCode, pendingRequestArg);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {

        // Ringtones are only offered on devices with telephony; when the
        // telephony manager is unavailable, setting is allowed.

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // No telephony manager is treated as having telephony, so ringtone entries stay available.
        if (tm == null) {
            return true;
        }
        // PHONE_TYPE_NONE marks devices without a phone radio, where a ringtone is not offered.
        if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }

        return true;
    }

    /**
     * @param track   Index of track item in the playlist
     * @param type    1 for ringtone, 2 for notification sound, 4 for alarm sound
     */
    private void setAsSound(int track,
                            int type) {

        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and telephony for a ringtone. Each failure shows its own toast. Only then is
        // SetRingtoneService started with the item, the playlist folder and the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // isValidIndex guards getItem, so a stale position from the permission flow yields
                // the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4, the values setAsSound receives; any other number throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch(type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; a read-only mount or missing storage reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the text inside listening_to from the item. With a title, whichever of artist, album
     * and year are present go in parentheses, for example "Song (A, 1999)" with no album, and a
     * remote item adds a space and its URI. Without a title the URI alone is used. A null item
     * formats an empty string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // At least one of artist, album or year must be present before any parentheses are
                // added, so a bare title gets none.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " ("; // -- title + "(" --
                    if (hasArtist) {
                        title += artist;  // -- title + "(artist"
                        if (hasAlbum) {
                            title += ", " + album; // -- title + "(artist, album"
                            if (hasYear) {
                                title += ", " + year; // title + "(artist, album, year"
                            }
                        } else if (hasYear) {
                            title += ", " + year; // title + "(artist, year
                        }
                    } else if (hasAlbum) {
                        title += album; // title + "(album"
                        if (hasYear) {
                            title += ", " + year; // title + "(album, year"
                        }
                    } else if (hasYear) {
                        title += year; // title + "(year"
                    }
                    title += ")"; // title + ")"
                }
                // Only remote items carry their URI; a local item's text stays the title and
                // details alone.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " "; // title + " "
                    }
                    title += item.uri; // title + " " + URL
                }
                text = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri; // URL
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play hands the UI playlist to the service and plays its current index, or 0 without a
        // playlist; unlike playTrack it neither checks the adapter nor rebinds.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                Intent playIntent = new Intent(audioService.getPlayAction(),
                                               null,
                                               Audio615230.this,
                                               audioService.getClass());
                playIntent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio615230");
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                                null,
                                                Audio615230.this,
                                                audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                                               null,
                                               Audio615230.this,
                                               audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service holds this playlist, the previous and next commands go to the
            // service. Otherwise only the UI playlist's cursor moves and the list redraws, without
            // starting playback.
            boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
            if (isCurrentPlaylist) {
                // audioService cannot be null here because isCurrentPlaylistPlaying returns true
                // only with a service.
                Intent prevIntent = new Intent(audioService.getPrevAction(),
                                               null,
                                               Audio615230.this,
                                               audioService.getClass());
                startService(prevIntent);
            } else {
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
        }
        else if (viewId == R.id.next) {
            boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
            if (isCurrentPlaylist) {
                Intent nextIntent = new Intent(
                    audioService.getNextAction(),
                    null,
                    Audio615230.this,
                    audioService.getClass());
                startService(nextIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, with a toast
            // naming the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                    Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                        Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                        Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                        Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With the menu item present, expanding its action view shows progress at once; without it,
     * the request is remembered and onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the seek bar and current time from the service and reposts itself every 1000 ms
     * while the service is playing. It stops reposting once playback stops or onStop has nulled
     * the seek bar.
     */
    private Runnable trackProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 means unknown; the time then reads "0:00".
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(trackProgressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Re-finds the seek bar, then either resets the controls to the no-track state when there is
     * no service or the service holds another playlist, or syncs the maximum, position, times,
     * title, progress updates and play/pause state from the service.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || isCurrentPlaylistPlaying() == false) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setStatusText(getString(R.string.no_track));
                stopTimeBlink();
                // A reset also redraws the list, since row highlighting depends on the service's
                // playlist.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int trackDuration = audioService.getDuration();
                    seekBar.setMax(trackDuration);
                    // The title is re-read when the cached view was dropped, as playTrack and
                    // onStop do, or when the status shows no text or the no_track placeholder, so
                    // a newly started track replaces it.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setStatusText(title);
                    }
                    int currentPosition;
                    currentPosition = audioService.getPosition();
                    // A position of -1 from the service shows 0 and "0:00"; a duration of -1
                    // likewise shows "0:00" as the total.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    trackDuration = audioService.getDuration();
                    if (trackDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(trackDuration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-a-second updater only while playing; paused or stopped
                    // states leave the bar where it is.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(trackProgressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only when the service holds this playlist; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar p1) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar p1) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Sends a LOAD request naming the playlist file and the maximum age in milliseconds; the reply
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {

        Intent load = new Intent("com.example.laguhits2019.offline.Audio615230.PlaylistManager.action.LOAD",
                                 null,
                                 this,
                                 Audio615230_PlaylistManager.class);
        load.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio615230" + "_playlist.json");
        load.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * The playlist must be placed in the manager's static slot before the SAVE intent, because the
     * manager saves whatever that slot holds.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.example.laguhits2019.offline.Audio615230.PlaylistManager.action.SAVE",
                                 null,
                                 this,
                                 Audio615230_PlaylistManager.class);
        save.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio615230" + "_playlist.json");
        Audio615230_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Shows pause only when the service reports playing and holds this playlist; otherwise play is
     * shown. Exactly one of the two buttons is visible after each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause = isPlaying;
        if (showPause == true) {
            showPause = isCurrentPlaylistPlaying();
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause == true) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause == true) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon and paints it in the inactive color; SHUFFLE keeps the
     * current drawable and paints it in the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleModeButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleModeButton.setColorFilter(
                        activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleModeButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
     * active color, and ALL_TRACKS the plain icon, whose final filter is also the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatModeButton.setColorFilter(
                        activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(
                        ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatModeButton.setColorFilter(
                        activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeButton.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatModeButton.setColorFilter(
                        inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast object is created lazily and reused, so quick repeated mode taps replace the text
     * instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The total-time view is looked up lazily and cached; a missing view silently drops the text.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Cached lazily like the total time; the blinker and stopTimeBlink use the same field.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setStatusText(String message) {
        // The text is stored even when the view is missing, so it can still be saved and compared
        // later.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * Does nothing until the time view has been looked up; otherwise it stops the blink and leaves
     * the time visible.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the service's local broadcasts, but only when the service holds this playlist, so
     * another screen's playback never drives these controls. STATE_CHANGED updates buttons, blink
     * and reset; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)  {

            String action = intent.getAction();

            if (isCurrentPlaylistPlaying() == false) {
                return;
            }

            if ("com.example.laguhits2019.offline.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.example.laguhits2019.offline.extra.STATE");
                intent.getIntExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of an AudioService.State constant, since
                // valueOf throws for any other value.
                AudioService.State serviceState = AudioService.State.valueOf(state);
                switch (serviceState) {
                    // Preparing shows pause and a zeroed position straight away, before playback
                    // actually begins.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing goes through updateSeekBar, which also sets the maximum and
                        // restarts the progress updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Stopped zeroes the position and clears the title, unless the title is
                    // already the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while the seek bar is null, that is after onStop
                // until updateSeekBar finds it again.
                if (seekBar != null) {
                    int current = intent.getIntExtra("com.example.laguhits2019.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                }
            }
            else if ("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.example.laguhits2019.offline.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track placeholder. A real text arriving
                // while the service is stopped is blanked, unless the title already shows the
                // placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                    audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        nowPlaying = "";
                    }
                }
                setStatusText(nowPlaying);
            }
            else if (!"com.example.laguhits2019.offline.broadcast.TRACK_CHANGED".equals(action)
                    && "com.example.laguhits2019.offline.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch; its message replaces the title when present.
                String errorMessage = intent.getStringExtra("com.example.laguhits2019.offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)  {
        }

    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. A real result adds the
     * song title below the item title, separated by two line separators, and builds the stream
     * status block. Artist, album and year are always emptied, and the description comes from the
     * item.
     */
    void populateTrackInfo (AudioItem item,
                            DownloadResult metadata) {

        String lineEnd = System.getProperty("line.separator");

        // The identity comparison treats the result as empty only when it is the very object
        // returned by DownloadResult.empty().
        if (metadata != null && metadata != DownloadResult.empty()) {
            String shoutTitle = metadata.getSongTitle();
            if (shoutTitle.length() > 0) {
                // For example item "Radio" and song "Tune" give "Radio", a blank line, then
                // "Tune", using the platform line separator.
                trackInfoTitle = item.title + lineEnd + lineEnd + shoutTitle;
            }
            else {
                trackInfoTitle = item.title;
            }
            // A non-zero status reads as online. The remaining lines give current and unique
            // listeners, peak, maximum and bitrate, each joined by the line separator.
            trackInfoShoutcast = getString(metadata.status !=0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineEnd +
                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnd +
                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnd +
                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnd +
                getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED install the manager's playlist with the
     * persisted modes, merge it with the service and refresh the list. LOADED also saves it and
     * resyncs the controls. NOT_LOADED starts an expansion, and an ERROR_EXPANDING status hides
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)  {

            String action = intent.getAction();

            if ("com.example.laguhits2019.offline.Audio615230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Hand the new playlist to the service only when it is not
                // holding a different playlist.

                boolean updatePlaybackState = true;
                // No service means no handoff; a service without a playlist takes the new one;
                // otherwise it is handed over only if the service's playlist matches the current
                // UI playlist.
                if (audioService == null) {
                    updatePlaybackState = false;
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        updatePlaybackState = true;
                    }
                    else {
                        // Computed before the playlist field is replaced, so it compares against
                        // the previous UI playlist.
                        updatePlaybackState = servicePlaylist.matches(playlist);
                    }
                }

                // The persisted modes win over whatever the manager stored, so the new playlist
                // keeps the user's latest shuffle and repeat choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio615230_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging must come before refreshList, because it can move the current index
                    // to the service's track, which the list then shows.
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is saved straight back, so the stored file reflects the
                    // persisted modes and any index taken over from the service.
                    savePlaylist();
                    if (updatePlaybackState == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // As in onServiceConnected, a service paused on this playlist restarts the
                    // time blink.
                    if (audioService != null && isCurrentPlaylistPlaying() == true) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.example.laguhits2019.offline.Audio615230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A playlist the manager could not load from file is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            }
            else if ("com.example.laguhits2019.offline.Audio615230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean updatePlaybackState = true;
                if (audioService == null) {
                    updatePlaybackState = false;
                }
                else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        updatePlaybackState = true;
                    }
                    else {
                        updatePlaybackState = servicePlaylist.matches(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio615230_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updatePlaybackState == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The expansion is over either way, so the progress shown by expandPlaylist is
                // collapsed.
                hideRefreshAction();
            }
            else if (!"com.example.laguhits2019.offline.Audio615230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.laguhits2019.offline.Audio615230.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant for valueOf; only
                // ERROR_EXPANDING changes the screen.
                String status = intent.getStringExtra("com.example.laguhits2019.offline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's track over to a newly loaded playlist. Callers assign playlist =
     * newPlaylist first, so sameAs checks whether the service already holds that new object.
     * Different objects with different items leave the service alone. Otherwise the current index
     * is copied, or searched by item and then by URI, before the player state is copied and the
     * service takes the new playlist.
     */
    private void mergePlaylist(Playlist newPlaylist) {

        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                // When the service holds a different playlist object with the same
                // items, carry its current track over to the new playlist.

                boolean sameObject = servicePlaylist.sameAs(playlist);
                if (sameObject == false) {
                    boolean isSameItems = servicePlaylist.matches(newPlaylist);
                    if (isSameItems == false) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is looked up in the new list.
                    if (trackIndex == -1 || AudioItem.areSame(
                                                 servicePlaylist.getItem(trackIndex),
                                                 audioService.getCurrentItem()) == false) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            trackIndex = newPlaylist.indexOf(trackItem);
                            if (trackIndex == -1) {
                                // The URI search is the fallback when indexOf does not find the
                                // item, for example when the item was recreated during loading.
                                trackIndex = newPlaylist.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the state lets the list draw the current row as playing or paused
                // straight away.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist of its own also gets the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Both indicators follow the persisted preferences rather than the playlist objects.
     */
    private void updateModeIndicators()  {

        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist.RepeatMode repeatMode = getRepeatMode();
        updateShuffleIndicator(shuffleMode);
        updateRepeatIndicator(repeatMode);
    }

    /**
     * Reconciles the cache service's records for each track with the files on disk and with the
     * service's playback. It returns a Boolean telling onPostExecute whether the list must redraw.
     * The loops stop early when the task is cancelled, as onStop does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio615230 audio;

        CacheSyncTask(Audio615230 portal) {
            super();
            this.audio = portal;
        }

        @Override
        protected Object doInBackground(Object[] objectArray) {

            Playlist currentPlaylist = audio.playlist;
            boolean modified = false;

            if (currentPlaylist != null && audio.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    // Both uses of isServiceItem are paired with sameList, so comparing against
                    // the empty placeholder never changes the outcome.
                    boolean sameList = audio.playlist.matches(audio.audioService.getPlaylist());
                    AudioItem serviceItem = sameList ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = audio.playlist.size();
                    modified = false;
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = audio.playlist.getItem(index);
                        if (item != null) {
                            String file = item.uri;
                            boolean isServiceItem = item.isSameAs(serviceItem);
                            if (audio.audioCacheService.isMarked(file)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(file);
                                // A record marked as cached is unflagged when caching is off or
                                // the file is gone. A DOWNLOADED record without the flag is
                                // flagged if its file exists, and otherwise reset to NONE.
                                if (cacheItem.isCached) {
                                    if (!(cacheEnabled && isCachedFile(audio, cacheItem.fileName))) {
                                        audio.audioCacheService.setFlag(file, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (cacheEnabled && isCachedFile(audio, cacheItem.fileName)) {
                                        audio.audioCacheService.setFlag(file, true);
                                    }
                                    else {
                                        audio.audioCacheService.setState(file, CacheItem.State.NONE);
                                    }
                                    modified = true;
                                }
                                // With auto-download on, queued remote non-live tracks start
                                // downloading. Tracks still marked PLAYING or STREAMING that are
                                // not the service's current track become STOPPED.
                                CacheItem.State cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.State.QUEUED) {
                                    if (item.isRemote() && !item.source.isLive()) {
                                        audio.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.State.PLAYING ||
                                              cacheState == CacheItem.State.STREAMING) &&
                                             (!sameList || !isServiceItem)) {
                                    audio.audioCacheService.setState(file, CacheItem.State.STOPPED);
                                    modified = true;
                                }
                            }
                            // The service's current track gets STREAMING or PLAYING while it
                            // plays, or PAUSED while paused; any other state skips the track
                            // without counting it as a change.
                            if (sameList && isServiceItem) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setState(file, CacheItem.State.STREAMING);
                                    }
                                    else {
                                        audio.audioCacheService.setState(file, CacheItem.State.PLAYING);
                                    }
                                }
                                else {
                                    if (!audio.audioService.isPaused()) {
                                        continue;
                                    }
                                    audio.audioCacheService.setState(file, CacheItem.State.PAUSED);
                                }
                                modified = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the file flags are reconciled: a valid
                    // cached file is left as it is, a cached record whose file is unusable is
                    // unflagged, a DOWNLOADED record is flagged or reset, and other states are
                    // skipped.
                    int count = audio.playlist.size();
                    modified = false;
                    for (int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = audio.playlist.getItem(index);
                        if (item != null) {
                            String file = item.uri;
                            if (audio.audioCacheService.isMarked(file)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(file);
                                if (cacheItem.isCached) {
                                    if (cacheEnabled && isCachedFile(audio, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setFlag(file, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFile(audio, cacheItem.fileName)) {
                                        audio.audioCacheService.setFlag(file, true);
                                    }
                                    else {
                                        audio.audioCacheService.setState(file, CacheItem.State.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            else if (audio.playlist != null) {
                AudioCacheService service = audio.audioCacheService;
            }

            return modified;
        }

        @Override
        protected final void onPostExecute(Object modified) {
            // A cancelled task skips the redraw; the Boolean result from doInBackground decides it
            // otherwise.
            if (isCancelled() == false) {
                if (((Boolean)modified).booleanValue()) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * False without a cache service or a file name; otherwise true only if the file exists at the
     * path the cache service resolves for that name.
     */
    private static boolean isCachedFile(Audio615230 audio,
                                        String cacheFile) {
        if (audio.audioCacheService == null) {
            return false;
        }
        if (cacheFile == null || cacheFile.length() == 0) {
            return false;
        }
        return new File(audio.audioCacheService.getPath(cacheFile)).exists();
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

}
