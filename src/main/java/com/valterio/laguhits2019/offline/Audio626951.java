/*
 * Drives a single audio-list screen. It builds or loads a playlist from string-array resources,
 * shows it in a RecyclerView, and passes play, pause, skip, shuffle and repeat requests to a bound
 * AudioService as intents. onStart binds the service and registers three local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so service updates reach
 * the controls only between those two calls. Playlists that need expanding go to a
 * playlist-manager service, whose LOADED and EXPANDED broadcasts replace the activity's playlist
 * and push it into the service through syncServicePlaylist. Context-menu actions pass ringtone,
 * notification and alarm requests through write-settings and storage permission steps before
 * SetRingtoneService starts, and a pair of managed dialogs (progress id 3, info id 2) runs a
 * metadata task and shows its result.
 */
package com.valterio.laguhits2019.offline;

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
 * The activity is its own click listener for the transport buttons, and also the row-click and
 * context-menu listener handed to AudioListAdapter. Its playback view of the world comes from two
 * sources: the playlist field it owns, and the AudioService instance obtained through
 * playerConnection.
 */
public class Audio626951 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {

    private static boolean firstRun = true;

    /**
     * Each receiver field is non-null only between onStart, which creates and registers it after a
     * null check, and onStop, which unregisters it and sets it back to null; the null check keeps
     * a receiver from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate and used for every register and unregister call, so the receivers hear
     * only broadcasts sent through the in-process LocalBroadcastManager, not system-wide ones.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the last mainColor other than -1 passed to onToolbarSwatchReady, which is painted as
     * the controls bar background; it stays 0 until such a colour arrives.
     */
    private int swatchColor;
    /**
     * Mirrors the text last passed to setTrackTitle. It is saved and restored across recreation
     * and compared with the no_track string to decide whether a new now-playing text may replace
     * the shown title.
     */
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy, but not in onStop.
     * Nearly every playback path checks it for null, because it is absent until the first bind
     * completes.
     */
    private AudioService audioService;
    /**
     * serviceBinding turns true when bindService is called and serviceBound when
     * onServiceConnected runs; onServiceConnected does not clear serviceBinding, and onStop
     * unbinds if either flag is true, which also releases a bind still in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * A static checker shared by every instance of this activity; isParentReachable passes it this
     * activity and a fixed style key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio626951_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls, restores saved dialog and menu state, then chooses how the playlist is
     * obtained. If the manager service is idle, an expandable playlist is loaded from its saved
     * file and a plain one is built straight from the resource arrays. If the manager is busy,
     * nothing is built here and the result arrives later through PlaylistManagerReceiver, which
     * onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio626951_activity_title);

        // The transport controls live in a separate layout that the stub inflates in place; a
        // layout without the stub simply has no controls bar.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            // onToolbarSwatchReady later finds the controls by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so it takes no space in the screen.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // updatePlayPauseButtons looks these buttons up lazily as well; finding them here lets the
        // click listener be attached once at creation.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because setHasFixedSize is called on the
        // looked-up view directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not alter its own size, which spares it a
        // full relayout on the notifyDataSetChanged calls made throughout this class.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // playerType starts at -1 and is filled once with the app-name resource id; the share
        // paths later use it to name the app in the fallback "listening to" text.
        if (playerType == -1) {
            playerType = ResourceHelper.getAppNameResId(this);
        }

        boolean restored = false;

        // restored turns true when the info dialog was showing or a metadata lookup was pending;
        // either case makes the load below pass an age of 0 instead of a day.
        if (savedInstanceState != null) {
            restored = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = restored;
            // lastHtml is compared with a stream's uri in isNewTrackInfo; saving it under this key
            // keeps that comparison working after recreation.
            lastHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pendingItem means a metadata lookup was running; onPrepareDialog for id 3
            // reads it again to restart the lookup in the new instance.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Going through setTrackTitle also writes the restored text into the title view before
            // the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags carry the refresh-menu state across recreation: needRefreshAction keeps
            // the refresh item in the menu, startProgressWhenReady expands it once the menu
            // exists, and playlistExpandable decides whether onRestart and onStop talk to the
            // playlist manager.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra of n asks that track n play once both the list and the
            // service are ready; -1 means no request. refreshList or onServiceConnected consumes
            // it and resets it to -1.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager service is already loading or expanding, starting another request would
        // overlap it, so this branch only waits for its broadcast.
        if (!Audio626951_PlaylistManager.isLoadingOrExpanding(this)) {

            // Expandability is decided from the track-type and track-file arrays; an expandable
            // list is turned into tracks by the manager service, while a plain one can be filled
            // directly by the Builder.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio626951_track_types, R.array.Audio626951_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // a cached playlist file is accepted for up to one day
                long maxAge = (showingTrackInfo || restored) ? 0L : 86400000L;

                // Example: a fresh launch passes 86400000 ms, that is 24 × 60 × 60 × 1000; a
                // recreation with the info dialog open or a lookup pending passes 0.
                loadPlaylistFile(maxAge);
            }
            else {

                // Built with the same id, refresh mode, modes and activity class name that
                // expandPlaylist sets, so both paths describe the playlist identically to the
                // service.
                Playlist.Builder builder = new Playlist.Builder(this);

                builder.id = "Audio626951/playlist_5";
                builder = builder.addTracks(this, R.array.Audio626951_track_files, R.array.Audio626951_track_titles, R.array.Audio626951_track_descriptions, R.array.Audio626951_track_types);
                builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences first (see getShuffleMode),
                // so the user's choice carries across launches.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                // Binding starts only in onStart, so audioService is still null here on a fresh
                // instance and refreshList returns after attaching the adapter; the pending
                // auto-play is handled in onServiceConnected instead.
                refreshList();
            }

        }
        else {

            // Expandability is recomputed only on a fresh start; after recreation the restored
            // flags are kept so the refresh item matches what was showing.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio626951_track_types, R.array.Audio626951_track_files);

                needRefreshAction = playlistExpandable;
            }

            // While an expansion runs, the refresh item shows its progress view; before the menu
            // exists, enableRefreshMenu only records startProgressWhenReady for
            // onCreateOptionsMenu.
            if (Audio626951_PlaylistManager.isExpanding(this)) {
                enableRefreshMenu();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyColors to take the colour from the toolbar theme, since no swatch colour
        // is known yet.
        applyColors(-1);
    }

    /**
     * Sets primaryColor to the given swatch colour or, for -1, to the toolbar theme's text colour,
     * and derives secondaryColor from it. It then tints play, pause, prev, next and the time and
     * title labels with primaryColor, and the shuffle and repeat indicators with secondaryColor.
     * Because -1 is the sentinel, a swatch whose int value is -1 is treated as "use the theme".
     */
    private void applyColors(int swatchColor) {

        if (swatchColor == -1) {
            int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            // If the theme attribute does not resolve (resId 0), primaryColor keeps its previous
            // value, which at first is the field initialiser.
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            primaryColor = swatchColor;
        }

        // secondaryColor falls back to primaryColor when the toolbar theme cannot be resolved.
        secondaryColor = primaryColor;

        int resId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its colours with the tint, so the
            // same drawable works on any background.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            // Indicators start in the secondary tint; updateShuffleIcon and updateRepeatIcon
            // switch them to primaryColor when their mode is active.
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Called by the base class with two colours: mainColor becomes the controls bar background and
     * swatchColor the control tint through applyColors. A mainColor of -1 leaves the background
     * alone, and a swatchColor of -1 falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int mainColor, int swatchColor) {

        if (mainColor != -1) {

            this.swatchColor = mainColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        applyColors(swatchColor);
    }

    /**
     * Lowercases a fixed prefix and appends "_event", giving the same string on every call.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds AudioService and registers the service, ringtone and playlist-manager receivers; the
     * flag and null checks stop a second bind or registration. refreshPlaybackUi runs at once, and
     * with no service yet it puts the controls into the no-track state until onServiceConnected
     * refreshes them.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // A new bind starts only when none is pending or active; serviceBinding stays true until
        // onStop, because onServiceConnected sets only serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service for this bind if it is not running; the START
            // action and player-type extra travel with the bind intent.
            Intent intent = new Intent("com.example.laguhits2019.offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            // The filter lists the five broadcasts AudioServiceReceiver handles; adding
            // CATEGORY_DEFAULT lets broadcasts that carry that category still match.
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

        if (ringtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.example.laguhits2019.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {

            // Covers the manager service's outcomes: loaded, not loaded, saved, expanded and
            // error; PlaylistManagerReceiver answers a not-loaded result by starting an expansion.
            IntentFilter filter = new IntentFilter("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the seek bar, times, title and buttons in line with whatever service state is
        // known at this moment.
        refreshPlaybackUi();
    }

    /**
     * Runs when the activity comes back from stopped. For an expandable list it asks the manager
     * for its status: EXPANDED triggers another expansion and SAVED reloads the file with a
     * one-day age limit; other statuses change nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.resume();

            PlaylistStatus status = Audio626951_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list position and the playlist's state each time the screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Undoes onStart and more: saves an expandable playlist unless the manager is busy, cancels
     * the cache sync task, unbinds the player service, unregisters the three receivers, and drops
     * the cached title and seek-bar views so the next refresh looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is saving or expanding; expandPlaylist already
        // asks the manager to save once expansion ends.
        if (playlistExpandable && !Audio626951_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is needed while a bind is still pending too, because bindService registered
        // the connection as soon as it was called. audioService is left set here and is replaced
        // on the next connect.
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

        // A null titleView also makes refreshPlaybackUi take the service's now-playing text
        // instead of keeping statusText.
        titleView = null;
        seekBar = null;

        // The blink restarts from onServiceConnected once the next start binds again.
        if (blinker != null) {
            blinker.stop();
        }
        // Ends any blink with the current-time label visible, so it is not left in its hidden
        // phase while stopped.
        hideTimeIndicator();

        // Collapses the refresh progress view and clears startProgressWhenReady, so a stopped
        // screen keeps no pending progress request.
        disableRefreshMenu();
    }

    /**
     * Stops a metadata lookup that is still running and forgets the item it was for before the
     * activity is torn down.
     */
    @Override
    public void onDestroy() {

        // cancel(true) interrupts the task's background work and, by AsyncTask's contract,
        // replaces onPostExecute with onCancelled.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog texts, the refresh-menu flags and statusText under the keys onCreate reads
     * back. The scroll offset is read from the live dialog view and written only while the info
     * dialog is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is written only while a lookup is pending; onCreate treats its presence like
        // a showing dialog when choosing the load age.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to build the playlist from the four resource arrays, save it to the
     * JSON file afterwards and broadcast the result. First it registers with the manager, through
     * setLastPlaylist, a playlist built with no tracks but with the id, modes and activity class
     * name. The refresh item then shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast calls disableRefreshMenu.
     */
    private void expandPlaylist() {

        // The intent names its component through the application context; startService is still
        // called from this activity.
        Intent intent = new Intent("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio626951_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        builder.id = "Audio626951/playlist_5";
        builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio626951_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.exampledev.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio626951_track_files);
        intent.putExtra("com.exampledev.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio626951_track_titles);
        intent.putExtra("com.exampledev.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio626951_track_descriptions);
        intent.putExtra("com.exampledev.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio626951_track_types);
        intent.putExtra("com.exampledev.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio626951_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same file that
        // loadPlaylistFile reads, so the next launch can load instead of expanding.
        intent.putExtra("com.exampledev.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        enableRefreshMenu();
    }

    /**
     * Attaches a new AudioListAdapter the first time and later only swaps its playlist, then
     * scrolls to the saved position. With both a playlist and a bound service it handles a pending
     * auto-play: the requested track starts only when the service is stopped, or is paused on a
     * different list; if the service is playing, or paused on this list, the request is dropped.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // This activity is passed as context, row-click listener and context-menu listener,
            // and the row layout is specific to this screen.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio626951));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, including after a reload or expansion, so the list returns to the
        // row savePlaybackState recorded.
        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // playlist.matches compares this list with the one the service holds; a paused service on
        // another list counts as free to take this request.
        if (autoPlayIndex >= 0) {

            boolean isPlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                playTrack(autoPlayIndex);
            }

            // Reset whether or not playback started, so the extra acts at most once per launch.
            autoPlayIndex = -1;
        }

        else if (!autoPlayPending) {
            return;
        }

        else {

            boolean isPlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylist)) {
                playTrack(0);
            }
        }

        autoPlayPending = false;
    }

    /**
     * Negative indices are ignored; a valid tap plays that row and records a Play analytics event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio626951");
    }

    /**
     * Sets the list's current index, then, if the adapter has an item at that index and the
     * service is bound, hands the service this playlist and starts it with the index in a PLAY
     * intent. If the connection is not flagged bound it binds again with the same intent,
     * otherwise it refreshes the controls at once. With no adapter item or no service, only the
     * index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // recyclerView must be set here; the adapter, not the playlist, decides whether the index
        // has an item.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {

            audioService.setPlaylist(playlist);
            // The track to play travels in the intent's TRACK_INDEX extra, so startIndex is reset
            // to 0 and auto-start is turned off.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Action and class come from the bound service object itself, so the intent reaches
            // the same service that was just handed the playlist.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces refreshPlaybackUi to replace the title with the service's now-playing text
            // instead of keeping the old statusText.
            titleView = null;

            // serviceBound turns false in onServiceDisconnected; binding again with this intent
            // restores the connection.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * A named preference file, separate from the getPreferences file used by savePlaybackState;
     * this class keeps REPEAT_MODE and PLAYLIST_MODE in it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.exampledev.laguhits2019.offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist, redraws the icon, stores
     * the mode's enum name under REPEAT_MODE and shows the message as a toast when one is given;
     * menu callers pass null, so they show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the preference to disk on this thread before returning, rather
                // than in the background.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, shuffling each when
     * SHUFFLE is chosen. Choosing SEQUENTIAL only changes the mode field and reorders nothing
     * here. The chosen name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null) {

            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's list can be a separate object from this activity's, so it is updated on
        // its own.
        Playlist lastAudioListUsed = (audioService != null) ? audioService.getPlaylist() : null;
        if (lastAudioListUsed != null) {
            lastAudioListUsed.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when hasSameOrder reports a different order
                // from this list, and whenever this activity has no playlist.
                boolean needsShuffle = (playlist != null) ? !lastAudioListUsed.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    lastAudioListUsed.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Priority order: saved preference, then this playlist, then the service, then OFF.
     * getSavedRepeatMode supplies OFF as the preference default whenever the preference file
     * exists, so the later fallbacks apply only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    /**
     * Same priority as getRepeatMode: saved preference, playlist, service, then SEQUENTIAL; the
     * preference default makes the fallbacks apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {

        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf needs a stored name that matches a RepeatMode constant exactly; any other
            // stored text makes it throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {

        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Reads listIndex from this activity's own preference file, defaulting to 0, the top of the
     * list, and scrolls the layout manager there.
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
     * Saves the first fully visible row plus, with a playlist, its player state and current track.
     * It runs from onPause and before a refresh, so a recreated or re-expanded list scrolls back
     * to the same row.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            // NO_POSITION, returned when no row is fully visible such as with an empty list, is
            // stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Inflates the list menu, keeps or removes the share and refresh items according to their
     * flags, and remembers the refresh item so enableRefreshMenu can expand it. If progress was
     * requested before the menu existed, startProgressWhenReady is true and progress is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Without needRefreshAction the item is removed and refreshItem cleared, so
        // enableRefreshMenu falls back to only recording the flag.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                enableRefreshMenu();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries matching the current modes each time the menu opens, reading them
     * through getShuffleMode and getRepeatMode so saved preferences win.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem item = shuffleSubmenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItem = R.id.repeat_mode_off;
                // Any repeat mode besides ONE_TRACK and ALL_TRACKS checks the "off" entry.
                switch (repeatMode) {
                    case ONE_TRACK:     menuItem = R.id.repeat_mode_single;         break;
                    case ALL_TRACKS:    menuItem = R.id.repeat_mode_all;            break;
                    default:                                                        break;
                }
                MenuItem item = repeatSubmenu.findItem(menuItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Shuffle choices do not mark the item handled, so they also reach
     * the superclass; repeat choices take effect and count as handled only when a playlist exists;
     * stop, refresh and share count as handled whether or not they could act.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;

            // This entry only reports, through a toast, that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            } break;

            // Saves the scroll position first, so the re-expanded list, which refreshList scrolls,
            // opens at the same row.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio626951");

                handled = true;
            } break;

            // With a service track, the share text is the service's now-playing text plus the uri
            // of a remote current item; otherwise it comes from the playlist's current item; if
            // both give nothing, it names the app. It is sent as a plain-text ACTION_SEND.
            case R.id.share: {

                String listening_text = "";

                if (audioService != null && audioService.hasTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        listening_text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listening_text.length() > 0) {
                            listening_text += " ";
                        }
                        listening_text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listening_text = buildListeningText(playlist.getCurrentItem());
                }

                if (listening_text.length() == 0) {
                    listening_text = getString(R.string.listening_to, ResourceHelper.getAppName(this, playerType));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listening_text);

                startActivity(intent);
                handled = true;

            } break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service is bound and holds a playlist matching this activity's; it says
     * nothing about whether audio is playing. The receiver, seek listener and button logic use it
     * to decide whether service state belongs on this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the row position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Group 6 is the track-info entry and is matched by case 6 in onContextItemSelected.
            int id = 6;

            menu.add(id, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its option flag and a device with a phone radio, or one
        // that returns no TelephonyManager.
        if (showRingtoneOption && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id set in onCreateContextMenu and treats the item id as the row
     * index. An item id of -1 goes straight to the superclass, unknown groups do too, and every
     * recognised group returns true even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position passed as the second argument to menu.add.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // For ringtone, notification and alarm, write-settings access comes first. If it is
            // granted, the storage check follows directly; otherwise the user is sent to the
            // settings screen, and onActivityResult resumes the chain with the stored action and
            // row.
            case 1: {
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    }
                    else {
                        ensureWriteSettingsPermission(1, index);
                    }
                }
            } break;

            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    }
                    else {
                        ensureWriteSettingsPermission(2, index);
                    }
                }
            } break;

            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    }
                    else {
                        ensureWriteSettingsPermission(3, index);
                    }
                }
            } break;

            case 4: {
                if (showShareOption) {
                    Intent intent = null;

                    // Shares one row as plain text built by buildListeningText, with toasts when
                    // there is no playlist or no item at that row.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            String listening_text = buildListeningText(selectedItem);
                            if (listening_text.length() == 0) {
                                listening_text = getString(R.string.listening_to, ResourceHelper.getAppName(this, playerType));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listening_text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

            } break;

            // Stores the chosen item and shows the progress dialog (id 3), whose onPrepareDialog
            // starts the metadata lookup for pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {

                        pendingItem = selectedItem;

                        showDialog(3);
                    }
                }
            } break;

            // Downloads a remote, non-live track into the cache and plays it when done. A PLAY
            // intent for this row, playlist id and title is wrapped in a PendingIntent, together
            // with a second PendingIntent that starts a load of the playlist file, and both are
            // handed to the cache service with the download.
            case 11: {

                if (playlist == null) {
                    break;
                }

                AudioItem selectedItem = playlist.getItem(index);

                if (selectedItem == null || !selectedItem.isRemote() || selectedItem.source.isLive()) {
                    break;
                }

                // Each PendingIntent gets a fresh request code, because PendingIntents with equal
                // intents and request codes are shared and, with flags 0, keep the first one's
                // extras.
                int notificationId = RequestCodeGenerator.next();

                Playlist listInUse = playlist;

                String title = selectedItem.title;

                Intent autoPlayIntent = new Intent("com.example.laguhits2019.offline.audio.action.PLAY", null, this, AudioService.class);

                autoPlayIntent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", index);
                autoPlayIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);

                if (listInUse != null) {
                    autoPlayIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_ID", listInUse.id);
                }

                autoPlayIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio626951_PlaylistManager.getActionPrefix());

                if (title != null && !title.isEmpty()) {
                    autoPlayIntent.putExtra("com.example.laguhits2019.offline.extra.TITLE", title);
                }

                Intent loadPlaylistIntent = Audio626951_PlaylistManager.createLoadIntent(this, "Audio626951_playlist.json");

                // The playlist-load PendingIntent is nested in the PLAY intent's extras under
                // PLAYLIST_LOAD_INTENT.
                autoPlayIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));

                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, notificationId, autoPlayIntent, 0);

                if (autoPlayPendingIntent != null) {

                    // With the cache service bound, the request goes straight to it; otherwise a
                    // DOWNLOAD intent starts AudioCacheService with the same uri, autoplay flag
                    // and PendingIntent.
                    if (cacheService != null) {
                        cacheService.enqueueDownload(selectedItem.uri, false, true, autoPlayPendingIntent);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                        startService(downloadIntent);
                    }

                    eventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio626951");
                }
                else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
            } break;

            // Downloads a remote, non-live track without playing it, directly or through a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist == null) {
                    break;
                }

                AudioItem selectedItem = playlist.getItem(index);

                if (selectedItem == null || !selectedItem.isRemote() || selectedItem.source.isLive()) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.download(selectedItem.uri);
                }
                else {
                    Intent intent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", selectedItem.uri);
                    intent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", false);
                    startService(intent);
                }

            } break;

            // Cancelling a download needs a bound cache service; without one the request is
            // dropped.
            case 13: {
                if (playlist == null) {
                    break;
                }

                if (cacheService == null) {
                    break;
                }

                AudioItem selectedItem = playlist.getItem(index);

                if (selectedItem == null) {
                    break;
                }

                cacheService.cancelDownload(selectedItem.uri);

            } break;

            // Groups 14 and 15 both play the row exactly as a tap does and record the same Play
            // event.
            case 14: {
                playTrack(index);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio626951");
            } break;

            case 15: {
                playTrack(index);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio626951");
            } break;

            // Pause and stop (16 and 17) act only when the service holds this list and the chosen
            // row is its current track; other rows are ignored.
            case 16: {
                if (audioService != null && playlist != null) {

                    boolean isPlaylist = playlist.matches(audioService.getPlaylist());

                    if (isPlaylist && playlist.isCurrentIndex(index)) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;

            case 17: {
                if (audioService != null && playlist != null) {

                    boolean isPlaylist = playlist.matches(audioService.getPlaylist());

                    if (isPlaylist && playlist.isCurrentIndex(index)) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
            } break;

            // Restarts a row from the beginning. For the current track of this list in the service
            // it seeks to 0 and also resets the cached progress if the cache service is bound; for
            // any other row it only resets the cached progress, which needs the cache service. The
            // list is redrawn when either happens.
            case 18: {

                if (audioService != null && playlist != null) {

                    boolean restart = false;

                    boolean isPlaylist = playlist.matches(audioService.getPlaylist());

                    if (isPlaylist && playlist.isCurrentIndex(index)) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(index), 0);
                        }

                        restart = true;
                    }

                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(index), 0);

                        restart = true;
                    }

                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            // Deletes the row's cached file through the bound cache service or, when none is
            // bound, through a DELETE intent.
            case 19: {
                if (playlist == null) {
                    break;
                }

                AudioItem selectedItem = playlist.getItem(index);

                if (selectedItem == null) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.deleteCache(selectedItem.uri);
                }
                else {
                    Intent intent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", selectedItem.uri);
                    startService(intent);
                }
            } break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Hold the requested action (1 ringtone, 2 notification, 3 alarm) and its row across the
     * permission dialogs and the settings round-trip; -1 means nothing is pending, and each
     * outcome resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Records the request, then checks external-storage write access. If it is missing, it either
     * explains first in a confirm dialog or requests it directly, and the answer comes back in
     * onRequestPermissionsResult. If it is already granted, it applies the sound at once through
     * setRingtone and clears the pending state.
     */
    private void ensureStoragePermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = itemIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The rationale flag is true after the user has declined once without choosing not to
            // be asked again, so the dialog explains before asking a second time.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),

                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the pending action (1, 2 or 3),
                                        // which onRequestPermissionsResult switches on to pick the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio626951.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                    } break;

                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                    } break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        }
        else {
            // Here pendingPermissionTrack already holds itemIndex, set at the top of the method.
            switch (requestCode) {
                case 1: {
                    setRingtone(pendingPermissionTrack, android.media.RingtoneManager.TYPE_RINGTONE);
                } break;
                case 2: {
                    setRingtone(pendingPermissionTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
                } break;
                case 3: {
                    setRingtone(pendingPermissionTrack, android.media.RingtoneManager.TYPE_ALARM);
                } break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument;
     * dismissal by back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the action ids used by ensureStoragePermission, and the sound is
     * applied only if the first result is a grant. Pending state is cleared whatever the outcome,
     * including for codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1: {

                // A single permission is requested, so only grantResults[0] matters; an empty
                // array, as after an interrupted request, counts as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, android.media.RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case 2: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case 3: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionTrack, android.media.RingtoneManager.TYPE_ALARM);
                }
            } break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Records the request and always shows an explanation first. OK opens the system
     * write-settings screen for this package with request code 50, which onActivityResult checks;
     * cancel or dismissal clears the pending request.
     */
    private void ensureWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),

                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri points that settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, 50);
                            } break;

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            } break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions are treated as allowed without
     * asking.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * State of the track-info feature: trackInfoTask is the running metadata task, pendingItem the
     * item being looked up, and the trackInfo* strings and scroll offset are what the info dialog
     * shows; the strings and offset survive recreation through the saved state.
     */
    MetadataTask trackInfoTask;
    /**
     * Declared volatile, so a write from a background thread is seen by the main thread reading it
     * in isNewTrackInfo.
     */
    volatile String lastHtml;
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem pendingItem;

    /**
     * Receives a metadata result. It clears the task and the pending item at once, then posts the
     * dialog work to the handler, which was created with this activity, so the result may arrive
     * on another thread. The posted work removes the progress dialog, fills the trackInfo fields
     * and shows the info dialog.
     */
    void onTrackInfoLoaded(AudioItem item, DownloadResult metaData) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);

                    // With no metadata, or the empty result, the dialog shows the item title alone
                    // and no stream section.
                    if (metaData == null || metaData == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {

                        // Example: item title "Song A" with stream song title "Live B" gives "Song
                        // A", two line separators, then "Live B"; an empty stream song title keeps
                        // the plain item title.
                        String br = System.getProperty("line.separator");
                        if (metaData.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + br + br + metaData.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // The stream section lists, one per line, online or offline (any non-zero
                        // status counts as online), current and unique listeners, peak listeners,
                        // max listeners and bitrate.
                        trackInfoShoutcast = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + br;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metaData.peakListeners) + br;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, metaData.maxListeners) + br;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, metaData.bitrate);

                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo is set before showDialog(2), because onPrepareDialog fills
                    // the view only while it is true.
                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastHtml; a null uri counts as not new.
     */
    private boolean isNewTrackInfo(String contentURL) {

        return contentURL != null && !contentURL.equals(lastHtml);
    }

    /**
     * Creates each managed dialog once per id: 2 is the info dialog wrapped around the inflated
     * audio_track_info view, and 3 the indeterminate progress shown while metadata loads. Content
     * is filled in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2: {

                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                // Closing with OK, or cancelling, clears showingTrackInfo, after
                                // which onPrepareDialog leaves the view alone and
                                // onSaveInstanceState stops saving the scroll offset.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            } break;

            case 3: {

                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Backing out cancels the running task, forgets the item and removes the dialog so
                // the next showDialog(3) builds it afresh; with no task running, the cancel does
                // nothing further.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });
            } break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For id 2 it fills each row of the info view, hiding heading, divider and text together when
     * the value is empty. For id 3 it starts the lookup for pendingItem, or posts an error task
     * when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Returns without touching the view unless showingTrackInfo is set and the view has
            // been inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String title = trackInfoTitle;
                if (title != null && title.length() > 0) {
                    textView.setText(title);
                }
                else {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // The same visible-or-gone pattern repeats for artist, album, year, stream and
            // description; a missing heading, line or text view is skipped.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            String artist = trackInfoArtist;
            if (artist != null && artist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(artist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            String album = trackInfoAlbum;
            if (album != null && album.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(album);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            String year = trackInfoYear;
            if (year != null && year.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(year);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            // onTrackInfoLoaded sets this section to an empty string when there is no metadata, so
            // the section is hidden in that case.
            String shoutcast = trackInfoShoutcast;
            if (shoutcast != null && shoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(shoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            String description = trackInfoDescription;
            if (description != null && description.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(description);
                    textView.setVisibility(View.VISIBLE);

                    // restore the scroll position once the description is laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posting delays the scroll until after layout, when the restored offset
                        // can be reached.
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3) {

            // Live items query the stream only if their uri differs from lastHtml, and otherwise
            // get the empty result straight away. Non-live items read metadata from an asset file
            // descriptor or, for anything else, from the uri passed as a string. Each task is
            // stored in trackInfoTask so cancelling the dialog can stop it.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {

                    // A repeat request for the same stream skips the network query and shows the
                    // dialog without stream details.
                    if (isNewTrackInfo(item.uri)) {

                        pendingItem = item;

                        StreamInfoCallback callback = new StreamInfoCallback(this, item);

                        LoadCallbacks task = new LoadCallbacks(callback);

                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        onTrackInfoLoaded(item, DownloadResult.empty());
                    }
                }
                else {
                    pendingItem = item;

                    MediaInfoCallback callback = new MediaInfoCallback(this, item);

                    // Assets are read through an AssetFileDescriptor because they are packed in
                    // the app rather than stored as files.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(callback);

                        trackInfoTask = task;

                        try {
                            String filename = item.uri;

                            // Asset names are relative to the playlist's folder when it has one;
                            // for example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            // openFd throws IOException for a missing asset, and also for one
                            // stored compressed in the package; the catch then posts an empty-info
                            // dialog instead.
                            AssetFileDescriptor[] fd = new AssetFileDescriptor[] {
                                    getAssets().openFd(filename)
                            };

                            task.execute(fd);

                        } catch (IOException e) {
                            // The failed lookup's task and item are cleared so a later request
                            // starts clean.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {

                                handler.post(new ShowEmptyTrackInfoTask(this, item));
                            }
                        }
                    }
                    else {
                        // Other items are handed to the task by their uri string.
                        FileMetadataTask task = new FileMetadataTask(callback);

                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {

                // Reached when id 3 is shown with no pending item, for example after the lookup
                // state was cleared; an error task is posted instead.
                if (handler != null) {

                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Request 50 is the return from the write-settings screen. If access is now granted and a
     * request is pending, the storage step resumes with the stored action and row; otherwise the
     * pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the device reports a phone type other than none, and also when no TelephonyManager
     * is returned.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * source is not live, and, for the ringtone type, that the device has a phone radio; each
     * failure shows a toast and stops. On success SetRingtoneService receives the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {

        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (selectedItem.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are still allowed on devices without a phone radio; only
        // the ringtone type is refused.
        if (!hasPhoneService() && ringtoneType == android.media.RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps the three RingtoneManager types to display names for the toasts; any other value
     * throws, and setRingtone receives only these three types from this class.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case android.media.RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case android.media.RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case android.media.RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    /**
     * MEDIA_MOUNTED means mounted with read and write access; a read-only mount fails this test.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, appends the uri for remote
     * items and wraps the result in the listening_to string. Example: title "T", empty album,
     * artist "A" and year "Y" give "T (A, Y)". With no title the text is the uri alone, and with
     * no item the wrapper receives an empty string.
     */
    private String buildListeningText(AudioItem item) {

        String listening_text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesis is added only when at least one detail exists, so a bare title
                // stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String songInfo = title + " (";

                    if (hasAlbum) {
                        songInfo += album;

                        if (hasArtist) {
                            songInfo += ", " + artist;
                        }
                        if (hasYear) {
                            songInfo += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        songInfo += artist;

                        if (hasYear) {
                            songInfo += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        songInfo += year;
                    }

                    songInfo += ")";

                    title = songInfo;
                }

                // The uri follows the title after a space, so remote tracks can be found from the
                // shared text.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                listening_text = title;
            }

            else {
                // A row without a title falls back to its uri, which may also be empty.
                String filename = item.uri;
                if (filename != null && filename.length() > 0) {
                    listening_text = item.uri;
                }
            }
        }

        listening_text = getString(R.string.listening_to, listening_text);

        return listening_text;
    }

    /**
     * Dispatches the transport buttons by view id. Play, pause and stop go to the service only
     * when it is bound. Prev and next go to the service when it holds this list, and otherwise
     * only move this list's current index and redraw, without starting playback. Shuffle toggles
     * between its two modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this playlist and asks for its current index, or 0
                // without a playlist; unlike playTrack it does not rebind or change auto-start.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);

                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio626951");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds another list, skipping only moves the highlighted row in this
            // list.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();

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
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        else if (id == R.id.indicator_shuffle) {
            // The message shown names the new state, for example pressing with SEQUENTIAL active
            // turns shuffle on and shows "shuffle is on".
            Playlist.ShuffleMode mode = getShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();

            // Each press moves one step: OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
            // ALL_TRACKS back to OFF, each with its own toast.
            switch (mode) {
                case OFF:          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));     break;
                case ONE_TRACK:    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));      break;
                case ALL_TRACKS:   setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));                    break;
                default:                                                                                                         break;
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * needRefreshAction keeps the refresh item in the menu, startProgressWhenReady records a
     * progress request made before the menu existed, and refreshItem is that item while the menu
     * holds it.
     */
    private boolean needRefreshAction;

    private boolean startProgressWhenReady;

    private MenuItem refreshItem;

    /**
     * Shows progress by expanding the refresh item's action view; before the menu exists it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void enableRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later onCreateOptionsMenu does not show
     * stale progress.
     */
    private void disableRefreshMenu() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * View references looked up lazily by the set*Text helpers and refreshPlaybackUi; onStop nulls
     * titleView and seekBar so they are fetched again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 marks "not resolved yet"; onCreate replaces it with the app-name resource id.
     */
    int playerType = -1;
    private PlayerType streamType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    private Toast toast = null;

    /**
     * Starting colours used until applyColors runs; onCreate calls it with -1 before any swatch
     * arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On connect it takes the service from the binder, refreshes the controls, then reconciles
     * playlists. An empty service receives this list; a service already holding a matching list
     * lends its instance, which the activity and the adapter then share; an unrelated list is left
     * in the service. Any pending auto-play then runs, and the shuffle and repeat icons are
     * redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // The binder holds a reference to the service; if get() returns null, audioService
            // stays null and the service-dependent steps below are skipped.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused session on this list blinks the current time, just as AudioServiceReceiver
            // does on a Paused broadcast.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    AudioService.State state = audioService.getState();
                    if (state == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {

                Playlist lastAudioListUsed = audioService.getPlaylist();

                // A missing or empty service list counts as free, so the service takes this one
                // without starting it.
                if (lastAudioListUsed == null || lastAudioListUsed.size() == 0) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {

                    // Sharing the service's instance means index, order and mode changes made by
                    // either side are seen by both.
                    if (playlist.matches(lastAudioListUsed)) {

                        playlist = lastAudioListUsed;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(lastAudioListUsed);
                        }
                    }
                }

                // Here the requested track plays whatever the service's state, unlike the state
                // check in refreshList.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the service's process stops unexpectedly; audioService keeps the old
        // reference, and serviceBound false makes playTrack bind again.
        @Override
        public final void onServiceDisconnected(ComponentName className) {

            serviceBound = false;
        }
    };

    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; download, progress and delete actions use it directly
     * when it is present and fall back to intents for AudioCacheService otherwise.
     */
    private AudioCacheService cacheService;
    /**
     * On connect it selects one shared cache file, then calls mergeCache with this screen's own
     * cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");

            cacheService.mergeCache("Audio626951_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {

            cacheBound = false;
            pendingDialogTask = null;
        }
    };
    private CacheSyncTask cacheSyncTask;
    private AudioCacheApi pendingDialogTask;

    /**
     * Each run flips the current-time label between visible and invisible; Blinker runs it between
     * start and stop, and hideTimeIndicator ends it with the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean autoPlayPending;
    private boolean playlistExpandable;
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on that thread's
     * looper, the main thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayIndex = -1;

    /**
     * Polls the service about once a second while playing, moving the seek bar and the
     * current-time label. It reschedules itself through the seek bar only while isPlaying is true,
     * so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            int msec;

            // Without a seek bar, as after onStop, the loop stops without rescheduling.
            if (seekBar != null) {
                msec = audioService.getPosition();
                if (msec != -1) {
                    seekBar.setProgress(msec);
                    setCurrentTimeText(TimeFormatter.format(msec));
                }
                else {
                    seekBar.setProgress(msec);
                    setCurrentTimeText("0:00");
                }
            }
            else {
                return;
            }

            // postDelayed on the seek bar runs the next update on the UI thread one second later.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * All context-menu and share options are on; onCreateContextMenu, onCreateOptionsMenu and
     * onContextItemSelected still check them before offering or acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;

    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMsec as its age limit; the
     * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeMsec) {

        Intent intent = new Intent("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.action.LOAD", null, this, Audio626951_PlaylistManager.class);

        intent.putExtra("com.exampledev.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio626951_playlist.json");

        intent.putExtra("com.exampledev.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMsec);

        startService(intent);
    }

    /**
     * Hands the manager the current playlist through setLastPlaylist, then starts its SAVE action
     * for the same file name that load and expand use.
     */
    private void savePlaylistFile() {

        Intent intent = new Intent("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.action.SAVE", null, this, Audio626951_PlaylistManager.class);

        intent.putExtra("com.exampledev.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio626951_playlist.json");

        Audio626951_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * Re-reads the seek bar and sets the controls from the service. Without a bound service
     * playing this list, it shows the no-track state and redraws the rows. Otherwise it sets the
     * maximum, position and duration, replaces the title only when none is set or it is the
     * placeholder, starts progressUpdater while playing and attaches the seek listener.
     */
    private void refreshPlaybackUi() {
        int msec;

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // This branch resets times and title even when the service is busy with a different list,
        // since that state does not belong on this screen.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideTimeIndicator();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }

        seekBar.setEnabled(true);

        // Without a current track only the progress is reset; the time labels keep their last
        // text.
        if (audioService.hasTrack()) {

            seekBar.setMax(audioService.getDuration());

            // Example: after onStop nulls titleView, a statusText of "Song A" is still replaced by
            // the service's now-playing text on the next refresh.
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            msec = audioService.getPosition();
            // -1 means the service has no position yet, shown as 0:00.
            if (msec != -1) {
                seekBar.setProgress(msec);
                setCurrentTimeText(TimeFormatter.format(msec));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            msec = audioService.getDuration();
            if (msec != -1) {
                setTotalTimeText(TimeFormatter.format(msec));
            }
            else {
                setTotalTimeText("0:00");
            }

            // The first update runs one second later, and progressUpdater keeps rescheduling
            // itself while playback lasts.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }

        }
        else {
            seekBar.setProgress(0);
        }

        // Only user drags seek, and only while the service plays this list; the time label follows
        // the drag whenever the service is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // Final button state follows the service's isPlaying flag once the rest of the refresh is
        // done.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Shows pause instead of play only when isPlaying is true and the service holds this list; in
     * every other case play is visible. Buttons are looked up lazily if onCreate did not find
     * them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlaylist = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle drawable and tint it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {

            switch (shuffleMode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                } break;

                case SHUFFLE: {

                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } break;

                default: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, while OFF and ALL_TRACKS use the plain repeat
     * drawable; the active modes take primaryColor, and OFF and unknown modes secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            switch (repeatMode) {
                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                } break;

                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } break;

                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(color);
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                } break;

                default: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                } break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated toggles replace the message on screen instead of
     * queueing a new toast each time.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            // Created lazily with an empty text because the real message is set just before each
            // show.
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
     * The view is looked up on first use and kept; a layout without time_total makes this a no-op.
     */
    private void setTotalTimeText(String message) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(message);
        }
    }

    private void setCurrentTimeText(String message) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(message);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no_track
     * comparisons match what was last requested.
     */
    private void setTrackTitle(String message) {
        statusText = message;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(message);
        }
    }

    /**
     * Stops the blink and forces the time label visible; it does nothing until currentTimeView has
     * been looked up, because the check covers both objects.
     */
    private void hideTimeIndicator() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the path the service
     * gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
    }

    // hands the loaded playlist to the service, keeping the current track when the service plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only when the service is bound and a new list is given; a service with no list
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {

            Playlist lastAudioListUsed = audioService.getPlaylist();
            if (lastAudioListUsed != null) {

                Playlist.checkConsistency();

                // At the receiver call sites the playlist field already holds newPlaylist, so this
                // compares the service's list with the new list itself.
                if (!lastAudioListUsed.sameAs(playlist)) {

                    if (!lastAudioListUsed.matches(newPlaylist)) {
                        return;
                    }

                    // The service list's own index is kept when it still points at the item the
                    // service is playing.
                    int trackIndex = lastAudioListUsed.getCurrentIndex();
                    // Example: if the service list's index is 3 but the playing item is elsewhere,
                    // the item is looked up in the new list, first as an object, then by uri;
                    // found at 5, index 5 is set. If neither lookup finds it, -1 is applied only
                    // if isValidIndex accepts it.
                    if (trackIndex == -1 || !AudioItem.areSame(lastAudioListUsed.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // The new list's index is set only when the chosen index is valid for it;
                    // otherwise its own index stays.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Reached when the lists are the same object or match; the new list takes the
                // service's playback state before it replaces the service's list.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset as on the other paths that hand the service a list; the
            // service's current track is not restarted here.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.example.laguhits2019.offline.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Walks the playlist in the background to bring cache records in line with files on disk and
     * with playback. Cached records whose file is gone are unflagged, DOWNLOADED records are
     * flagged or reset to NONE according to whether their file exists, queued remote items
     * download when auto-download is on, and stale PLAYING or STREAMING states become STOPPED. It
     * returns whether anything changed so the list can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        Audio626951 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after doInBackground; only an uncancelled run that changed
         * something redraws the list.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Reads the activity's playlist and services from a worker thread; onStop cancels the task
         * before these are torn down.
         */
        @Override
        protected final Boolean doInBackground(Object[] params) {
            // render turns true whenever a record is changed or a state set, telling onPostExecute
            // to redraw.
            boolean render = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean storeAvailable = CachePreferences.isCacheEnabled();
                boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isPlaylist false also blocks every later use of isCurrentItem, so rows of
                    // another list keep their recorded states.
                    boolean isPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());

                    // When the service is not playing this list, AudioItem.empty() stands in for
                    // the current item.
                    AudioItem currentItem = isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int j = 0; j < count; j++) {
                        // Checked for each item, so cancel(true) from onStop ends the loop between
                        // items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isMarked(url)) {

                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // With the cache store disabled, fileExists stays false, so cached
                                // records are unflagged.
                                if (cacheItem.isCached) {

                                    boolean fileExists = false;
                                    if (storeAvailable) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setFlag(url, false);
                                        render = true;
                                    }

                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {

                                    // A DOWNLOADED record is confirmed as cached only when its
                                    // file is present; otherwise it is reset to NONE so it can be
                                    // fetched again.
                                    boolean fileExists = false;
                                    if (storeAvailable) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.State.NONE);
                                    }

                                    render = true;
                                }

                                // The state is read from the record fetched before the updates
                                // above, not from the service.
                                CacheItem.State state = cacheItem.state;

                                // Only remote, non-live items are downloaded; live streams are
                                // left queued.
                                if (downloadEnabled && state == CacheItem.State.QUEUED) {

                                    if (item.isRemote() && !item.source.isLive()) {

                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) {

                                    // A playing or streaming state is kept only for the row the
                                    // service is playing from this list; any other such row
                                    // becomes STOPPED.
                                    boolean keepState = false;
                                    if (isPlaylist && isCurrentItem) {
                                        keepState = true;
                                    }
                                    if (!keepState) {
                                        activity.cacheService.setState(url, CacheItem.State.STOPPED);
                                        render = true;
                                    }
                                }
                            }

                            // The current row's state is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped service leaves
                            // it as it is.
                            if (isPlaylist && isCurrentItem) {

                                CacheItem.State state;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.State.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.State.PLAYING;
                                    }
                                    activity.cacheService.setState(url, state);
                                    render = true;
                                }

                                else if (activity.audioService.isPaused()) {
                                    state = CacheItem.State.PAUSED;

                                    activity.cacheService.setState(url, state);
                                    render = true;
                                }
                            }
                        }
                    }
                }

                else {
                    // Without a bound player service only the file checks run; queued downloads
                    // and playback states are left untouched.
                    int count = activity.playlist.size();

                    for (int j = 0; j < count; j++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isMarked(url)) {

                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.isCached) {

                                    boolean fileExists = false;
                                    if (storeAvailable) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }
                                    if (!fileExists) {

                                        activity.cacheService.setFlag(url, false);
                                        render = true;
                                    }

                                }
                                else if (cacheItem.state == CacheItem.State.DOWNLOADED) {

                                    boolean fileExists = false;
                                    if (storeAvailable) {
                                        fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setFlag(url, true);
                                    }
                                    else {
                                        activity.cacheService.setState(url, CacheItem.State.NONE);
                                    }

                                    render = true;
                                }
                            }
                        }
                    }
                }

            }
            else if (activity.playlist != null) {

                AudioCacheService service = activity.cacheService;
            }

            return render;
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Updates the controls from the player service's broadcasts, but only while the service holds
     * this activity's list; broadcasts about another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // isPlayingPlaylist also needs audioService, so broadcasts before the first connect
            // are dropped too.
            if (isPlayingPlaylist() == false) {
                return;
            }

            if ("com.example.laguhits2019.offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.example.laguhits2019.offline.extra.STATE");
                intent.getIntExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.State constant; a null or unknown name
                // makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the pause button and resets the position at once, so the
                    // controls look active before audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        hideTimeIndicator();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                    } break;

                    // Playing runs the full refresh, which also restarts the one-second progress
                    // loop.
                    case Playing: {

                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);

                        hideTimeIndicator();
                    } break;

                    // Paused starts the time blink, which hideTimeIndicator ends on the next
                    // Preparing, Playing or Stopped.
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                    } break;

                    // Stopped resets the position and clears a real title to an empty string, but
                    // keeps the no_track placeholder.
                    case Stopped: {

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        hideTimeIndicator();

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }

                    } break;

                    default:
                        break;
                }

                // Any state broadcast redraws the rows, so each row reflects the new service
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }

            else if ("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is not looked up here, so a position broadcast after onStop, when
                // seekBar is null, is ignored.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.example.laguhits2019.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track placeholder. A non-empty text arriving while
                // the service is stopped is replaced by an empty title, unless the placeholder is
                // showing, in which case the text is shown.
                String message = intent.getStringExtra("com.example.laguhits2019.offline.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                }
                else {

                    if (audioService != null) {

                        AudioService.State state = audioService.getState();

                        if (state == AudioService.State.Stopped) {

                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                message = "";
                            }
                        }
                    }
                }

                setTrackTitle(message);
            }

            else if ("com.example.laguhits2019.offline.broadcast.TRACK_CHANGED".equals(action)) {

            }

            else if ("com.example.laguhits2019.offline.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one changes nothing.
                String message = intent.getStringExtra("com.example.laguhits2019.offline.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Handles the manager's results: a loaded or expanded list replaces the activity's playlist,
     * keeps the current shuffle and repeat modes, is synced into the service and shown; a
     * not-loaded result starts an expansion; an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no list or holds one matching the old list.
                boolean wasPlaying = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) : false;

                // Modes are read before the swap and written onto the loaded list, so a loaded
                // file does not change the user's shuffle or repeat setting.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio626951_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries the service's current track and state over into the new list before
                    // the list is shown.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved straight back to the same file through the manager.
                    savePlaylistFile();

                    // In that case the service is given the new list again after the sync, with
                    // startIndex reset, even where syncServicePlaylist returned early.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the controls and restarts the blink for a paused session, matching
                    // onServiceConnected.
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            AudioService.State state = audioService.getState();
                            if (state == AudioService.State.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }

            else if ("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A missing or too-old file is answered by building the list from resources.
                expandPlaylist();
            }

            else if ("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null) ? (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) : false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio626951_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh progress stops even when the manager returned no list.
                disableRefreshMenu();
            }

            else if ("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }

            else if ("com.exampledev.laguhits2019.offline.Audio626951.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is parsed as a PlaylistStatus name and must match a constant;
                // only ERROR_EXPANDING changes the screen, by stopping the refresh progress.
                String validationValue = intent.getStringExtra("com.exampledev.laguhits2019.offline.PlaylistManager.extra.STATUS");
                if (validationValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(validationValue);
                    switch (status) {
                        case ERROR_SAVING: {
                        } break;

                        case ERROR_LOADING: {
                        } break;

                        case ERROR_EXPANDING: {
                            disableRefreshMenu();
                        } break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
