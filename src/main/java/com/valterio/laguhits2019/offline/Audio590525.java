/*
 * Shows an audio playlist in a scrolling list and drives a bound AudioService from a control bar
 * with play/pause, previous/next, shuffle, repeat, a seek bar and time labels. The playlist is
 * either built directly from string-array resources or, when expandable, loaded, expanded and
 * saved by the Audio590525_PlaylistManager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the service and registers the receivers, and onStop saves
 * the playlist, unbinds and unregisters, so service-driven UI updates only happen between those
 * two calls. A per-row context menu opens track-info dialogs, shares a track or starts the
 * ringtone, notification or alarm chain, which first goes through the write-settings and storage
 * permissions. Shuffle and repeat modes are kept in shared preferences and applied to both the
 * local playlist and the service's playlist.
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
 * Registers itself as the click listener for every control-bar button and as the item and
 * context-menu listener of AudioListAdapter, so list taps arrive in onItemClick and long presses
 * in onCreateContextMenu.
 */
public class Audio590525 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener {
	//region Constants
	private static final String TAG = "Audio590525";
	/**
	 * Keys in the activity-private preferences from getPreferences: saveListState writes the first
	 * fully visible row here and restoreListScroll scrolls back to it; the player state and
	 * current track are written alongside it.
	 */
	private static final String LIST_VIEW_INDEX_KEY = "listIndex";
	private static final String PLAYER_STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate, so the track-info
	 * dialog, status text, refresh-spinner request and expandable flag survive a recreation.
	 */
	private static final String LAST_ERROR_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String ACTIVITY_TYPE = "Audio";
	/**
	 * Context menu group ids; onContextItemSelected switches on the group id alone, because every
	 * entry's item id is the row index it was created for.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE_TRACK = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_1 = 14;
	private static final int MENU_GROUP_PLAY_2 = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESET = 18;
	private static final int MENU_GROUP_DELETE_CACHE = 19;
	/**
	 * Separate preferences file from getPreferences; it only holds the shuffle and repeat modes
	 * stored by setShuffleMode and setRepeatMode.
	 */
	private static final String PREFS_NAME = "com.sampledev.laguhits2019.offline.AudioActivity";
	/**
	 * Values are stored with Enum.name() and read back with valueOf, so renaming an enum constant
	 * would make valueOf throw IllegalArgumentException on a value saved earlier.
	 */
	private static final String ShuffleMode = "PLAYLIST_MODE";
	private static final String RepeatMode = "REPEAT_MODE";
	/**
	 * Ids passed to the dialog API: showDialog builds a dialog through onCreateDialog the first
	 * time and refills it in onPrepareDialog on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code of the system write-settings screen; it is kept apart from the permission
	 * request codes 1 to 3 that requestStoragePermission uses.
	 */
	private static final int REQUEST_CODE_SETTINGS = 50;
	//endregion
	private static boolean isFirstLaunch = true;
	/**
	 * One checker shared by every instance of this activity, since the field is static.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Builds the lowercase activity type plus a suffix, giving "audio_event".
	 */
	private static String buildEventKey() {
		return ACTIVITY_TYPE.toLowerCase() + "_event";
	}

	//region Member Variables
	int defaultColor = -1;
	/**
	 * Remember which ringtone action and row started the permission chain while dialogs, the
	 * settings screen or the permission prompt are up; -1 in both means no chain is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; almost every playback path checks it for
	 * null because clicks can arrive before the bind completes.
	 */
	private AudioService audioService;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and dropped in onStop so a background sync never outlives the visible activity.
	 */
	private CacheSyncTask cacheSyncTask = null;
	private int toolbarColor;
	/**
	 * Reused by showToast so a new message replaces the text of the previous toast.
	 */
	private Toast toast = null;
	/**
	 * Overwritten by applyThemeColors, which onCreate calls as its last step and
	 * onToolbarSwatchReady calls again.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart checks both so it never binds twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * Switches that gate both the context menu entries and their handlers; shareMenuAllowed
	 * separately decides whether the toolbar share action is kept.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;
	/**
	 * Track index from the launch intent, -1 for none; whichever of refreshAdapter or
	 * onServiceConnected first sees both a playlist and a service consumes it.
	 */
	private int autoPlayIndex = -1;
	private int displayRotation = -1;
	/**
	 * When set, the first track is played once a playlist and the service are both available;
	 * onCreate clears it.
	 */
	private boolean autoPlayPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingConfig;
	/**
	 * Metadata fetch started in onPrepareDialog; cancelled by the progress dialog's cancel
	 * listener or in onDestroy, and cleared when onTrackInfoLoaded runs.
	 */
	MetadataTask pendingTask;
	/**
	 * Compared by isNewHtml; volatile because it may be read from a thread other than the one that
	 * writes it.
	 */
	volatile String lastErrorHtml;
	private boolean playlistExpandable;
	/**
	 * Contents of the track-info dialog; onTrackInfoLoaded fills them and they are saved in the
	 * bundle so a recreated activity can show the same dialog again.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
	 * starts the spinner when it finds this set.
	 */
	private boolean needsProgressStart;
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text passed to setTrackTitle, saved even when no title view is found, so it can be
	 * restored and compared against the "no track" string.
	 */
	private String statusText;

	//endregion
	//region Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
	 * onStop unregisters it and sets it back to null.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * LocalBroadcastManager delivers only broadcasts sent inside this process, which is where the
	 * services post their state changes.
	 */
	private LocalBroadcastManager broadcastManager;
	//endregion

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio590525_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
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

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// A swatch of -1 means none was found, so the control bar keeps its current background.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		// A title color of -1 lets applyThemeColors fall back to the toolbar theme's text color.
		this.applyThemeColors(titleColor);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	//region Public Methods

	/**
	 * Called when the activity is first created.
	 *
	 * @param savedInstanceState If the activity is being re-initialized after
	 * previously being shut down then this Bundle contains the data it most
	 * recently supplied in {@link #onSaveInstanceState}. <b>Note: Otherwise it is null.</b>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs the base setup first, which calls setContentView so the views looked up below
		// exist.
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio590525_activity_title);

		ViewStub stub;

		// Inflate the music controls stub; hide it if nothing was inflated.
		stub = findViewById(R.id.music_controls);
		// The inflated controls keep the id from the music_controls layout because the inflated id
		// is NO_ID; if inflation yields nothing the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Hook up the the play button listener if we can.
		if (this.playButton == null) {
			// The button is cached in a field because updateControlVisibility toggles it on every
			// state change.
			this.playButton = findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		// Hook up the pause button listener if we can.
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		// Hook up the previous button listener if we can.
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Hook up the next button listener if we can.
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Hook up the shuffle indicator listener.
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		// Hook up the repeat indicator listener.
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Changes in content do not change the layout size of the RecyclerView.
		this.recyclerView = findViewById(R.id.recycler);
		// Row changes never resize the list itself, so the RecyclerView can skip a full relayout
		// when the adapter changes.
		this.recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Despite the field's name, it holds the value from getAppNameResId, which the share
		// handlers later pass to ResourceHelper.getAppName for their fallback text.
		if (this.defaultColor == -1) {
			this.defaultColor = ResourceHelper.getAppNameResId(this);
		}

		// True when the track-info dialog was showing, or when a fetch was still running, which
		// shows up as a saved trackInfoItem; it selects the playlist age limit below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			this.showingTrackInfo = trackInfoPending;
			this.lastErrorHtml = savedInstanceState.getString(LAST_ERROR_HTML_KEY);
			this.trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (this.trackInfoItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			this.trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			this.trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			this.trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			this.trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			this.trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			this.trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			this.statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// Puts the previous status or error text back on the control bar before the service
			// reconnects.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.needsProgressStart = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			this.needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			this.playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		else {
			trackInfoPending = false;
		}

		Intent intent;
		intent = this.getIntent();
		if (intent != null) {
			// The launcher can name a track to start with; -1 means none.
			this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", - 1);
			intent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayPending = false;

		// While the manager is already loading or expanding, its result broadcast will still
		// arrive, so no second request is started.
		boolean isPlaylistManagerActive = Audio590525_PlaylistManager.isLoadingOrExpanding(this);
		if (! isPlaylistManagerActive) {
			// Whether the playlist needs expansion is decided from the track-types and track-files
			// arrays.
			this.playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio590525_track_types, R.array.Audio590525_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;

				// Load the playlist saved to disk; any age is accepted while track info is shown
				long millisPerDay = 24 * 60 * 60 * 1000;
				// 24*60*60*1000 is 86,400,000, which fits in an int before it widens to long, so a
				// normal launch accepts a saved playlist up to one day old.
				long duration = ! this.showingTrackInfo && ! trackInfoPending ? millisPerDay : 0; // milliseconds
				this.loadPlaylistAsync(duration);
			}
			else {
				// A playlist that doesn't need expansion is built synchronously from the resource
				// arrays, with the same id that requestExpandPlaylist gives its playlist.
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.id = "Audio590525/playlist_2";
				playlistBuilder = playlistBuilder.addTracks(this,
						R.array.Audio590525_track_files,
						R.array.Audio590525_track_titles,
						R.array.Audio590525_track_descriptions,
						R.array.Audio590525_track_types);
				playlistBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
				playlistBuilder.shuffleMode = this.currentShuffleMode();
				playlistBuilder.repeatMode = this.currentRepeatMode();
				playlistBuilder.activityClassName = this.getClass().getName();
				this.playlist = playlistBuilder.build();
				// The playlist exists now, so the list can be filled at once and any auto-play can
				// run if the service is already bound.
				this.refreshAdapter();
			}
		}
		else {
			// On a fresh launch the expandable flag is recomputed; after a recreation the values
			// restored from the bundle are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio590525_track_types, R.array.Audio590525_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Audio590525_PlaylistManager.isExpanding(this)) {
				// If the menu isn't created yet, startRefreshSpinner only records the request and
				// onCreateOptionsMenu starts the spinner later.
				this.startRefreshSpinner();
			}
		}

		// Set the hardware buttons to control the music.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		// Records the rotation at creation time in displayRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		this.applyThemeColors(-1);
	}

	/**
	 * A titleColor of -1 takes the text color of the toolbar theme; otherwise the given color is
	 * used as is. The secondary color is derived from the primary one with that theme, and it
	 * tints the shuffle and repeat icons, while the primary color tints the transport buttons, the
	 * title and both time labels. updateShuffleIndicator and updateRepeatIndicator later retint
	 * the two mode icons according to the current mode.
	 */
	private void applyThemeColors(int titleColor) {
		if (titleColor == -1) {
			int attrResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (attrResId != 0) {
				this.primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrResId));
			}
		} else {
			this.primaryColor = titleColor;
		}

		this.secondaryColor = this.primaryColor;
		int attrResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (attrResId != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attrResId), this.primaryColor);
		}

		ImageView img = findViewById(R.id.play);
		if (img != null) {
			img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		img = findViewById(R.id.pause);
		if (img != null) {
			img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}

		img = findViewById(R.id.prev);
		if (img != null) {
			img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		img = findViewById(R.id.next);
		if (img != null) {
			img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		img = findViewById(R.id.indicator_shuffle);
		if (img != null) {
			img.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		img = findViewById(R.id.indicator_repeat);
		if (img != null) {
			img.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reads the player type from preferences on every start, so a change made elsewhere takes
		// effect when the user comes back.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if it isn't running; the connection
		// callback then fills audioService and refreshes the controls.
		if (! this.serviceBound && ! this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.example.laguhits2019.offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the receivers if they aren't already set up
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.laguhits2019.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.laguhits2019.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.laguhits2019.offline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.laguhits2019.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}

		// Runs before the service connects, so the bar first shows the idle "no track" state;
		// onServiceConnected calls it again with real data.
		this.updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		// Only reached after onStop, where the playlist may have been saved. An EXPANDED status
		// asks for a fresh expansion, while SAVED reloads the file with the same one-day age limit
		// onCreate uses.
		super.onRestart();

		if (this.playlistExpandable) {
			AdHelper.resume();

			PlaylistStatus status = Audio590525_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.requestExpandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				long millisPerDay = 24 * 60 * 60 * 1000;
				this.loadPlaylistAsync(millisPerDay); //  milliseconds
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

		// Stores the scroll position on every pause so restoreListScroll can return to it.
		this.saveListState();

		this.retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);
	}

	@Override
	public void onStop() {
		// Order matters here: the playlist is saved while it is still held, then background work
		// is cancelled, the service is unbound and the receivers are removed, so no broadcast
		// reaches a stopped activity.
		super.onStop();
		// The blink restarts from onServiceConnected once the next start binds again.
		this.stopBlink();

		if (this.playlistExpandable) {
			// When the manager is already saving or expanding, a second save is skipped; an
			// expansion started by requestExpandPlaylist saves its own result.
			boolean isPlaylistRecentlySavedOrExpanded = Audio590525_PlaylistManager.isSavingOrExpanding(this);
			if (! isPlaylistRecentlySavedOrExpanded) {
				// Save the playlist, so it will be ready to go when we return
				this.savePlaylist();
			}
		}

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Checking serviceBinding too covers a bind that was requested but hasn't connected yet.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Dropping these forces setTrackTitle and updatePlaybackUi to look the views up again on
		// the next start; a null trackTitleView also makes updatePlaybackUi reload the title from
		// the service.
		this.trackTitleView = null;
		this.seekBar = null;

		this.stopRefreshSpinner();
	}

	@Override
	public void onDestroy() {
		// Stops a running metadata fetch so onTrackInfoLoaded isn't called for a destroyed
		// activity.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save the user's current state
		super.onSaveInstanceState(savedInstanceState);

		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is killed and restarted.
		if (this.trackInfoItem != null) {
			// Saved only while a fetch is in progress; onCreate treats a restored item as a
			// pending track-info dialog.
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, this.trackInfoItem);
		}

		savedInstanceState.putString(LAST_ERROR_HTML_KEY, this.lastErrorHtml);

		// Save the state of the track info dialog in case it's open
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, this.showingTrackInfo);
		// The scroll offset is read from the live dialog view and restored in onPrepareDialog by a
		// posted scrollTo.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, this.trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, this.trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, this.trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, this.trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, this.trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, this.trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, this.needsProgressStart);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, this.needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, this.playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds an empty playlist with the shared id and the current modes, hands it to the manager
	 * through its static setter, and passes the resource ids of the four arrays in the intent. The
	 * manager answers with a PLAYLIST_EXPANDED or ERROR broadcast, and PlaylistManagerReceiver
	 * stops the spinner started here.
	 */
	private void requestExpandPlaylist() {
		Intent intent = new Intent(
				"com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio590525_PlaylistManager.class);

		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.id = "Audio590525/playlist_2";
		playlistBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
		playlistBuilder.shuffleMode = this.currentShuffleMode();
		playlistBuilder.repeatMode = this.currentRepeatMode();
		playlistBuilder.activityClassName = this.getClass().getName();
		Playlist playlist = playlistBuilder.build();
		Audio590525_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.sampledev.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590525_track_files);
		intent.putExtra("com.sampledev.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590525_track_titles);
		intent.putExtra("com.sampledev.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590525_track_descriptions);
		intent.putExtra("com.sampledev.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590525_track_types);

		String filename;
		// The same file name is used by loadPlaylistAsync, savePlaylist and the download-and-play
		// load intent, so all of them read and write one saved playlist.
		filename = "Audio590525_playlist.json";

		intent.putExtra("com.sampledev.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);

		// Tell the Playlist Manager to save the playlist once it has been expanded.
		intent.putExtra("com.sampledev.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		this.startRefreshSpinner();
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps in the current playlist, then
	 * restores the scroll position. Auto-play only runs when both a playlist and a bound service
	 * exist; if the service isn't bound yet, onServiceConnected handles it later. Example:
	 * launched with track 3 while the service is stopped, playTrack(3) runs and autoPlayIndex
	 * becomes -1; if the service is paused on the same playlist nothing plays, but the index is
	 * still cleared so it is never retried.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null) {
			return;
		}

		AudioListAdapter adapter;
		AudioListAdapter.OnItemClickListener itemClickListener = this;
		AudioListAdapter.OnContextMenuListener contextMenuListener = this;
		int listRowId = R.layout.audio_list_row_audio590525;

		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(
					this, itemClickListener, contextMenuListener, this.playlist, listRowId));
		}
		else {
			adapter = (AudioListAdapter) this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		this.restoreListScroll();

		if (this.playlist != null && this.audioService != null) {
			// The track index from the launch intent plays only if the service is stopped, or
			// paused on a different playlist; a paused matching playlist is left alone.
			if (this.autoPlayIndex >= 0) {
				Playlist playlist = this.audioService.getPlaylist();
				boolean isPlaylistSameAsCurrent = this.playlist.matches(playlist);
				if (this.audioService.isStopped()) {
					this.playTrack(this.autoPlayIndex);
				}
				else if (this.audioService.isPaused() && ! isPlaylistSameAsCurrent) {
					this.playTrack(this.autoPlayIndex);
				}
				this.autoPlayIndex = - 1;
			}
			else if (this.autoPlayPending) {
				Playlist playlist = this.audioService.getPlaylist();
				boolean isPlaylistSameAsCurrent = this.playlist.matches(playlist);
				if (this.audioService.isStopped()) {
					this.playTrack(0);
				}
				else if (this.audioService.isPaused() && ! isPlaylistSameAsCurrent) {
					this.playTrack(0);
				}
			}
			else {
				// Neither kind of auto-play is pending, so there is nothing more to do.
				return;
			}

			this.autoPlayPending = false;
		}
	}

	/**
	 * Called when an item in the list is clicked.
	 *
	 * @param itemIndex The index of the item that was clicked (or long-pressed).
	 */
	@Override
	public final void onItemClick(int itemIndex) {
		// Negative indexes come from rows without a valid position and are ignored.
		if (itemIndex < 0) return;

		this.playTrack(itemIndex);

		buildEventKey();
		this.getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", TAG);
	}

	/**
	 * Moves the local current index first so the list highlights the row even if the service isn't
	 * ready. Playback only starts when the adapter has an item at that index and the service is
	 * bound. The service gets the playlist and the index through a started-service intent, so
	 * playback continues after unbinding. Clearing trackTitleView makes updatePlaybackUi reload
	 * the title from the service; if the service has come unbound, the same play intent is used to
	 * bind again.
	 */
	private void playTrack(int itemIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(itemIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", itemIndex);
			this.startService(intent);
			this.trackTitleView = null;
			if (! this.serviceBound) {
				this.serviceBinding = true;
				this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updatePlaybackUi();
			}
		}
	}

	private SharedPreferences getPrefs() {
		return this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then persists it with
	 * commit, which writes synchronously so the next currentRepeatMode call reads the new value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
				editor.putString(RepeatMode, repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * Shuffles the local list and then the service's list, but only when hasSameOrder reports that
	 * the service's order differs from the local one; with no local list the service's list is
	 * always shuffled. Switching to SEQUENTIAL only changes the mode field here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (this.playlist != null ? ! servicePlaylist.hasSameOrder(this.playlist) : true) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(ShuffleMode, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			this.showToast(toastMessage);
		}
	}

	/**
	 * The saved preference wins; the playlist, service or OFF fallbacks are used only if getPrefs
	 * returns null, because the read below always supplies a default.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = this.savedRepeatMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = this.savedShuffleMode();
		if (mode == null) {
			if (this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Returns a non-null mode whenever preferences exist, since OFF is supplied as the default
	 * string.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String string = prefs.getString(RepeatMode, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(string);
		}
		return mode;
	}

	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			String string = prefs.getString(ShuffleMode, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(string);
		}
		return mode;
	}

	/**
	 * Reads from the activity-private preferences of getPreferences, not the mode file; with
	 * nothing saved it scrolls to row 0.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int itemIndex = prefs.getInt(LIST_VIEW_INDEX_KEY, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(itemIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
	 * on an empty list or a row taller than the list, and that is stored as 0.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int itemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == - 1) {
				itemIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_VIEW_INDEX_KEY, itemIndex);

					if (this.playlist != null) {
						editor.putString(PLAYER_STATE_KEY, this.playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	//endregion
	//region Menu Methods

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is forced onto the toolbar with an icon when sharing is allowed and
		// removed otherwise. The refresh item is kept only for an expandable playlist, and its
		// reference is stored so the spinner can be expanded and collapsed later.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuAllowed) {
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

		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts the spinner that was requested before this menu existed.
			if (this.needsProgressStart) {
				this.startRefreshSpinner();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem = subMenu.findItem(this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = this.currentRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}

				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;

			// Prefers what the service is playing: the now-playing text in the "listening to"
			// string, plus the item's uri when it is remote. Example: now playing "Song A" with
			// remote uri U gives "listening to Song A" followed by a space and U. Without a
			// service track it describes the local current item, and it falls back to the app name
			// when no text was produced.
			case R.id.share: {
				String trackName = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals(this.getString(R.string.no_track))) {
						trackName = this.getString(R.string.listening_to, nowPlaying);
					}

					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}
						trackName += audioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != - 1) {
					AudioItem audioItem = this.playlist.getCurrentItem();
					trackName = this.describeItem(audioItem);
				}

				if (trackName.length() == 0) {
					trackName = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.defaultColor));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
				this.startActivity(shareIntent);
			}
			result = true;
			break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;

			case R.id.stop:
				if (this.audioService != null) {
					Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				result = true;
				break;

			case R.id.refresh: {
				// Saves the scroll position before the list is replaced by the expanded playlist,
				// so refreshAdapter can return to it.
				this.saveListState();
				this.requestExpandPlaylist();

				buildEventKey();
				this.getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", TAG);
			}
			result = true;
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Every UI path that acts on the service first checks that the service is playing a playlist
	 * that matches this activity's playlist.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int itemIndex) {
		// Items are added only for a valid index, so every later getItem(itemIndex) in
		// onContextItemSelected refers to a real row.
		if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
			AudioItem item = this.playlist.getItem(itemIndex);
			if (item != null) {
				String trackTitle = item.title;
				menu.setHeaderTitle(trackTitle);
				menu.add(MENU_GROUP_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone radio, checked by canUseRingtone; notification
			// and alarm entries don't.
			if (this.ringtoneAllowed && this.canUseRingtone()) {
				menu.add(MENU_GROUP_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationAllowed) {
				menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmAllowed) {
				menu.add(MENU_GROUP_SET_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed) {
				menu.add(MENU_GROUP_SHARE_TRACK, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		// The item id is the row index set in onCreateContextMenu; -1 marks items from elsewhere
		// and is passed to the base class.
		int itemIndex = item.getItemId();
		if (itemIndex != - 1) {

			switch (item.getGroupId()) {
				case MENU_GROUP_TRACK_INFO: {
					AudioItem audioItem = this.playlist != null ? this.playlist.getItem(itemIndex) : null;
					if (audioItem != null) {
						// onPrepareDialog for the progress dialog reads trackInfoItem to start the
						// fetch, so it must be set before showDialog.
						this.trackInfoItem = audioItem;

						this.showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;

				case MENU_GROUP_SET_RINGTONE:
					// Without write-settings access, requestWriteSettings stores the group id as
					// the pending code and onActivityResult passes it on to
					// requestStoragePermission, which expects 1 to 3; this only works because the
					// ringtone, notification and alarm groups are numbered 1, 2 and 3.
					if (this.ringtoneAllowed) {
						if (this.canWriteSettings()) {
							this.requestStoragePermission(1, itemIndex);
						}
						else {
							this.requestWriteSettings(MENU_GROUP_SET_RINGTONE, itemIndex);
						}
					}
					break;

				case MENU_GROUP_SET_NOTIFICATION_SOUND:
					if (this.notificationAllowed) {
						if (this.canWriteSettings()) {
							this.requestStoragePermission(2, itemIndex);
						}
						else {
							this.requestWriteSettings(MENU_GROUP_SET_NOTIFICATION_SOUND, itemIndex);
						}
					}
					break;

				case MENU_GROUP_SET_ALARM_SOUND:
					if (this.alarmAllowed) {
						if (this.canWriteSettings()) {
							this.requestStoragePermission(3, itemIndex);
						}
						else {
							this.requestWriteSettings(MENU_GROUP_SET_ALARM_SOUND, itemIndex);
						}
					}
					break;

				case MENU_GROUP_SHARE_TRACK: {
					Intent intent = null;

					if (this.shareAllowed) {
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemIndex);
							if (audioItem != null) {
								String trackName = this.describeItem(audioItem);
								if (trackName.length() == 0) {
									trackName = this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.defaultColor));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, trackName);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							this.startActivity(intent);
						}
					}
				}
				break;

				// Only remote, non-live items can be downloaded; the bound cache service is used
				// directly when available, otherwise the download is started as a service intent
				// with autoplay off.
				case MENU_GROUP_DOWNLOAD: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioItem.isRemote()) {
								if (! audioItem.source.isLive()) {
									if (this.audioCacheService != null) {
										this.audioCacheService.download(audioItem.uri);
									}
									else {
										Intent intent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", false);
										this.startService(intent);
									}
								}
							}
						}
					}
				}
				break;

				case MENU_GROUP_DOWNLOAD_AND_PLAY: {
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (audioItem.isRemote()) {
								if (! audioItem.source.isLive()) {
									// Each PendingIntent gets its own code from
									// RequestCodeGenerator, because PendingIntents that differ
									// only in extras would otherwise be treated as the same one
									// and reuse the first one's extras.
									int requestCode = RequestCodeGenerator.next();

									Playlist playlist = this.playlist;
									String title = audioItem.title;

									// AUTOPLAY INTENT
									Intent playIntent = new Intent("com.example.laguhits2019.offline.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", itemIndex);
									playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);

									if (playlist != null) {
										playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_ID", playlist.id);
									}

									playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio590525_PlaylistManager.getPrefix());

									if (title != null && ! title.isEmpty()) {
										playIntent.putExtra("com.example.laguhits2019.offline.extra.TITLE", title);
									}

									// LOAD PLAYLIST
									{
										String filename;
										filename = "Audio590525_playlist.json";

										Intent intent = Audio590525_PlaylistManager.createLoadIntent(this, filename);
										// The play intent carries a second PendingIntent that
										// loads the saved playlist file, built with
										// createLoadIntent and the shared file name.
										playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), intent, 0));
									}

									// AUTOPLAY INTENT
									PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
									if (autoPlayIntent != null) {
										if (this.audioCacheService != null) {
											this.audioCacheService.enqueueDownload(audioItem.uri, false, true, autoPlayIntent);
										}
										else {
											Intent intent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", audioItem.uri);
											intent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", true);
											intent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
											this.startService(intent);
										}

										buildEventKey();
										this.getActivityTitleForAnalytics();
										Analytics.trackEvent("Audio", "Play", TAG);
									}
									else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
				break;

				case MENU_GROUP_CANCEL_DOWNLOAD: {
					if (this.playlist != null && this.audioCacheService != null) {
						AudioItem audioItem = this.playlist.getItem(itemIndex);
						if (audioItem != null) {
							this.audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

				case MENU_GROUP_PLAY_1:
				{
					this.playTrack(itemIndex);

					buildEventKey();
					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", TAG);
				}
				break;

				case MENU_GROUP_PLAY_2:
				{
					this.playTrack(itemIndex);

					buildEventKey();
					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", TAG);
				}
				break;

				case MENU_GROUP_PAUSE: {
					// Pause and stop act only when the long-pressed row is the current track of
					// the playlist the service is playing.
					boolean isPlaying = this.audioService != null &&
							this.isPlayingPlaylist()
							&& this.playlist.isCurrentIndex(itemIndex);

					if (isPlaying) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;

				case MENU_GROUP_STOP: {
					boolean isPlaying = this.audioService != null &&
							this.isPlayingPlaylist()
							&& this.playlist.isCurrentIndex(itemIndex);

					if (isPlaying) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoStart(false);
						Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
						this.startService(intent);
					}
				}
				break;

				case MENU_GROUP_RESET: {
					// The current track is rewound in the service and its cached progress cleared;
					// any other row only has its cached progress cleared, which needs the cache
					// service. The list is redrawn only if something changed.
					if (this.audioService != null && this.playlist != null) {
						boolean changed = false;
						if (this.isPlayingPlaylist() && this.playlist.isCurrentIndex(itemIndex)) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoStart(false);
							this.audioService.seekTo(0);
							if (this.audioCacheService != null) {
								this.audioCacheService.setProgress(this.playlist.uriAt(itemIndex), 0);
							}
							changed = true;
						}
						else if (this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.uriAt(itemIndex), 0);
							changed = true;
						}

						if (changed) {
							RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;

				case MENU_GROUP_DELETE_CACHE:
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(itemIndex);
						if (audioItem != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.deleteCache(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", audioItem.uri);
								this.startService(intent);
							}
						}
					}
					break;

				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Stores the pending action first, because both the rationale dialog and the system prompt
	 * finish asynchronously. If permission is already granted, requestCode 1, 2 or 3 is mapped at
	 * once to the ringtone, notification or alarm type and the pending state is cleared.
	 */
	private void requestStoragePermission(int requestCode, int itemIndex) {

		this.pendingRequestCode = requestCode;
		this.pendingItemIndex = itemIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				int resId = R.string.file_save_permission_request;
				String message = this.getString(resId);

				this.showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int button) {
								switch (button) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio590525.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}

									default:
										// The negative button shares this listener, so any button
										// other than positive abandons the pending action.
										Audio590525.this.pendingRequestCode = - 1;
										Audio590525.this.pendingItemIndex = - 1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio590525.this.pendingRequestCode = - 1;
								Audio590525.this.pendingItemIndex = - 1;
							}
						}
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					this.setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					this.setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					this.setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			this.pendingRequestCode = - 1;
			this.pendingItemIndex = - 1;
		}
	}

	/**
	 * The request code is the 1 to 3 passed to requestPermissions, and the row comes from
	 * pendingItemIndex; the pending state is cleared after every result, whether the permission
	 * was granted or denied.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		this.pendingRequestCode = - 1;
		this.pendingItemIndex = - 1;
	}

	/**
	 * Both buttons use one listener, which tells them apart by the button constant; dismissing
	 * with back goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener positiveListener,
									  DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The positive button opens the system write-settings screen for this package; the answer
	 * comes back through onActivityResult with REQUEST_CODE_SETTINGS, where access is checked
	 * again instead of trusting the result code.
	 */
	private void requestWriteSettings(int groupId, int itemIndex) {
		this.pendingRequestCode = groupId;
		this.pendingItemIndex = itemIndex;

		int resId = R.string.write_settings_permission_request;
		String message = this.getString(resId);

		this.showPermissionDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + Audio590525.this.getPackageName()));
								Audio590525.this.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
							}
							break;

							default:
								Audio590525.this.pendingRequestCode = - 1;
								Audio590525.this.pendingItemIndex = - 1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio590525.this.pendingRequestCode = - 1;
						Audio590525.this.pendingItemIndex = - 1;
					}
				}
		);
	}

	/**
	 * Settings.System.canWrite exists only from Android M; earlier versions grant the permission
	 * at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * Called when an activity you launched exits, giving you the requestCode
	 * you started it with, the resultCode it returned, and any additional
	 * data from it.
	 *
	 * @param requestCode The integer request code originally supplied to
	 *                    startActivityForResult(), allowing you to identify who this
	 *                    result came from.
	 * @param resultCode  The integer result code returned by the child activity
	 *                    through its setResult().
	 * @param data        An Intent, which can return result data to the caller
	 *                    (various data can be attached to Intent "extras").
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is ignored; canWriteSettings is checked again, and the chain goes on to
		// the storage permission only if a pending action survived the trip to the settings
		// screen.
		if (requestCode == REQUEST_CODE_SETTINGS) {
			if (this.canWriteSettings()) {
				if (this.pendingRequestCode != - 1 && this.pendingItemIndex != - 1) {
					this.requestStoragePermission(this.pendingRequestCode, this.pendingItemIndex);
				}
			}
			else {
				this.pendingRequestCode = - 1;
				this.pendingItemIndex = - 1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * PHONE_TYPE_NONE means the device has no telephony radio, as on a Wi-Fi-only tablet; if no
	 * TelephonyManager is returned, ringtones are allowed.
	 */
	private boolean canUseRingtone() {
		boolean result = true;

		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return result;
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid row, not a live stream and,
	 * for ringtones only, a phone radio. Each failure shows its own toast. The work is handed to
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
	 */
	private void setAsRingtone(int itemIndex, int type) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (! this.canUseRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_TYPE", type);
					this.startService(intent);
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Callers only pass the three RingtoneManager types, so the throw is reached only for any
	 * other value.
	 */
	private String ringtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return this.getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return this.getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return this.getString(R.string.alarm_sound);
		}

		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds the "listening to" share text for a track: title with artist, album and year,
	 * followed by the track's uri when it is shareable.
	 */
	private String describeItem(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasYear) {
						details = details + year;
					}
					title = details + ")";
				}

				description = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					description = audioItem.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, description);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Hands the service this playlist and asks it to play the playlist's current
				// index, or 0 when there is no playlist.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					buildEventKey();
					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", TAG);
				}
			}
			else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service is playing this playlist it moves the track itself; otherwise
				// only the local current index moves and the list is redrawn to show the new row.
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
					return;
				}

				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (this.isPlayingPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					return;
				}

				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, and each change is confirmed with a
				// toast.
				if (this.currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					return;
				}

				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.currentRepeatMode();
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi trackInfoLoaderTask;

	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/**
	 * The item whose information is being fetched; set by the track-info menu entry and cleared
	 * when the fetch ends or is cancelled.
	 */
	AudioItem trackInfoItem;

	/**
	 * Reuses one Toast, so quick repeated toggles replace the visible text instead of queueing
	 * several toasts.
	 */
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(toastMessage);
				this.toast.show();
			}
		}
	}

	/**
	 * When the service already holds a non-empty playlist matching this one, the activity adopts
	 * the service's instance so both share the current index and state; when the service has no or
	 * an empty playlist, it is given the activity's. Auto-play that couldn't run in refreshAdapter
	 * before the bind runs here, and the mode indicators are refreshed last.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = ((ServiceBinder) service);
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			isDebugEnabled();

			// A paused service playlist makes the elapsed time blink as soon as the activity
			// reconnects.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
				startBlink();
			}

			if (Audio590525.this.playlist != null && audioService != null) {
				Playlist playlist = audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (Audio590525.this.playlist.matches(playlist)) {
						Audio590525.this.playlist = playlist;
						audioService.startIndex = 0;
						// shouldRestorePosition returns false, so auto-start is switched off each
						// time the playlist is handed over.
						audioService.setAutoStart(shouldRestorePosition());
						shouldRestorePosition();
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					audioService.setPlaylist(Audio590525.this.playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(shouldRestorePosition());
				}
				shouldRestorePosition();

				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = - 1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connection it selects the shared cache file and merges this activity's own cache file
	 * into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = ((ServiceBinder) service);
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio590525_cache.dat");
			shouldRestorePosition();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			trackInfoLoaderTask = null;
			shouldRestorePosition();
		}
	};

	private SeekBar seekBar;

	private TextView totalTimeView;

	private TextView currentTimeView;

	private TextView trackTitleView;

	/**
	 * Each run flips the visibility of the elapsed-time label; started while paused and stopped by
	 * stopBlink, which leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkState = ! blinkState;
			}
		}
	});

	private boolean blinkState = false;
	private final Handler handler = new Handler();

	/**
	 * Refreshes the seek bar and elapsed time once, then posts itself again 1000 ms later only
	 * while the service is playing, so the ticking stops on pause or stop. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (Audio590525.this.seekBar != null) {
					int position = audioService.getPosition();
					if (position != - 1) {
						Audio590525.this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						Audio590525.this.seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						Audio590525.this.seekBar.postDelayed(Audio590525.this.progressRunnable, 1000);
					}
					return;
				}

				isDebugEnabled();
			}
		}
	};

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Expands the refresh item's action view; without a menu item yet, the request is recorded in
	 * needsProgressStart for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.needsProgressStart = false;
		}
		else {
			this.needsProgressStart = true;
		}
	}

	/**
	 * Collapsing and clearing the flag together makes sure a spinner request recorded earlier
	 * isn't replayed by a later onCreateOptionsMenu.
	 */
	private void stopRefreshSpinner() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.needsProgressStart = false;
	}

	/**
	 * Looks the seek bar up again each time because onStop drops the cached reference. With no
	 * service, or a service playing another playlist, the bar goes idle: disabled, zeroed, "no
	 * track", no blinking. Otherwise the bar's maximum becomes the track duration and the
	 * position, times and title come from the service, with the progress ticker scheduled while
	 * playing.
	 */
	private void updatePlaybackUi() {
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || ! this.isPlayingPlaylist()) {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				this.updateControlVisibility(false);
				this.setCurrentTime("0:00");
				this.setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				this.stopBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				this.seekBar.setEnabled(true);

				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());

					// The title is reloaded only if the view was dropped, nothing is shown, or "no
					// track" is shown, so an error text set from a broadcast isn't overwritten.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}

					int position = this.audioService.getPosition();
					if (position != - 1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					int duration = this.audioService.getDuration();
					if (duration != - 1) {
						this.setTotalTime(TimeFormatter.format(duration));
					}
					else {
						this.setTotalTime("0:00");
					}

					if (this.audioService.isPlaying()) {
						final int POSITION_UPDATE_TIME_MS = 1000;
						this.seekBar.postDelayed(this.progressRunnable, POSITION_UPDATE_TIME_MS);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}

				// User drags seek the service only while it plays this playlist, but the
				// elapsed-time label follows the drag in every case.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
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

				this.updateControlVisibility(this.audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when the saved file can't
	 * be used within maxAge, and the receiver then falls back to requestExpandPlaylist.
	 */
	private void loadPlaylistAsync(long maxAge) {
		Intent intent = new Intent(
				"com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.action.LOAD", null, this, Audio590525_PlaylistManager.class);

		String filename;
		filename = "Audio590525_playlist.json";

		intent.putExtra("com.sampledev.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.sampledev.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		this.startService(intent);
	}

	/**
	 * The playlist is passed through the manager's static holder before the service starts, so it
	 * is in place when the SAVE action runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.action.SAVE", null, this, Audio590525_PlaylistManager.class);

		String filename;
		filename = "Audio590525_playlist.json";

		intent.putExtra("com.sampledev.laguhits2019.offline.PlaylistManager.extra.FILENAME", filename);
		Audio590525_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private void updateControlVisibility(boolean isPlaying) {
		// Show the pause button only while this playlist is playing, otherwise the play button.
		isPlaying = isPlaying && this.isPlayingPlaylist();

		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (isPlaying) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and gives it the primary tint; SEQUENTIAL and any other
	 * value reset the icon and dim it with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton img = findViewById(R.id.indicator_shuffle);
		if (img != null) {
			switch (mode) {
				case SEQUENTIAL:
					img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					img.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					img.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon, ALL_TRACKS shows the normal icon in the primary
	 * tint, and OFF dims it with the secondary tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView img = findViewById(R.id.indicator_repeat);
		if (img != null) {
			switch (mode) {
				case OFF:
					img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					img.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					img.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					img.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	//endregion
	//region Helper Methods

	void onTrackInfoLoaded(final AudioItem audioItem, final DownloadResult trackInfo) {
		this.pendingTask = null;

		this.trackInfoItem = null;

		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio590525.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					// The check against DownloadResult.empty() compares object references, not
					// contents.
					if (trackInfo != null && trackInfo != DownloadResult.empty()) {
						String newLine = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0) {
							Audio590525.this.trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
						}
						else {
							Audio590525.this.trackInfoTitle = audioItem.title;
						}

						// A non-zero status selects the online text, and zero the offline one.
						String statusText = trackInfo.status != 0 ? Audio590525.this.getString(R.string.metadata_status_online) : Audio590525.this.getString(R.string.metadata_status_offline);
						Audio590525.this.trackInfoShoutcast =
								statusText + newLine +
										Audio590525.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine +
										Audio590525.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
										Audio590525.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
										newLine + Audio590525.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else {
						Audio590525.this.trackInfoTitle = audioItem.title;
						Audio590525.this.trackInfoShoutcast = "";
					}

					// Artist, album and year are cleared, so onPrepareDialog hides those sections
					// for any fetched result.
					Audio590525.this.trackInfoArtist = "";
					Audio590525.this.trackInfoAlbum = "";
					Audio590525.this.trackInfoYear = "";
					Audio590525.this.trackInfoDescription = audioItem.description;

					// A freshly loaded dialog starts at the top; only a recreated one restores its
					// saved offset.
					Audio590525.this.trackInfoScrollY = 0;

					Audio590525.this.showingTrackInfo = true;
					Audio590525.this.showDialog(DIALOG_TRACK_INFO);
					Audio590525.this.isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null string that differs from lastErrorHtml, so when lastErrorHtml is null
	 * every non-null uri counts as new.
	 */
	private boolean isNewHtml(String html) {
		boolean newHtml = html != null && ! html.equals(this.lastErrorHtml);
		return newHtml;
	}

	/**
	 * Looks the view up lazily and keeps it; a missing view makes the call do nothing.
	 */
	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = findViewById(R.id.time_total);
		}

		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated before the view check, so the text is remembered even when the control
	 * bar isn't inflated.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;

		if (this.trackTitleView == null) {
			this.trackTitleView = findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * Needs the time view to have been found; it forces the label visible so a blink never stops
	 * while the label is hidden.
	 */
	private void stopBlink() {
		if (this.blinker != null && this.currentTimeView != null) {
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (this.blinker != null) {
			this.blinker.start();
		}
	}

	/**
	 * Called from CacheSyncTask's background thread; it asks the cache service for the file path
	 * and checks that the file exists.
	 */
	private boolean isCachedFileAvailable(String path) {
		return this.audioCacheService != null && path != null && path.length() > 0
				&& new File(this.audioCacheService.getPath(path)).exists();
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * Hands the given playlist to the audio service, carrying over the service's current track
	 * and player state when the service is playing an equivalent playlist.
	 */
	private void syncServicePlaylist(Playlist playlist) {
		// Both callers pass this.playlist, so sameAs compares the service's playlist with the new
		// one too. If that test fails but matches succeeds, the service's current track is located
		// in the new list: first by the service's index when that index still holds its current
		// item, then by the item, then by its uri. Example: the service's index 5 no longer holds
		// its current item, and the uri is found at 7, so the new list's current index becomes 7.
		// A list that neither equals nor matches returns early and isn't handed over.
		if (this.audioService != null && playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (! servicePlaylist.sameAs(this.playlist)) {
					if (! servicePlaylist.matches(playlist)) {
						return;
					}

					int index = servicePlaylist.getCurrentIndex();
					if (index == - 1 || ! AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == - 1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = - 1;
						}
					}

					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// Copies the service's player state so the list rows show the real state of the
				// current track.
				playlist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(playlist);
			this.audioService.startIndex = 0;
		}
	}

	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.currentShuffleMode());
		this.updateRepeatIndicator(this.currentRepeatMode());
	}

	// Fixed feature switches.
	private static boolean isPlaybackUiEnabled() {
		return true;
	}

	private static boolean isDebugEnabled() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	/**
	 * Because this returns false, every setAutoStart(shouldRestorePosition()) call passes false.
	 */
	private static boolean shouldRestorePosition() {
		return false;
	}

	//endregion
	//region Unhandled Callbacks

	@Override
	protected Dialog onCreateDialog(int id) {
		// The info dialog's OK button and cancel both clear showingTrackInfo, so a later save
		// doesn't recreate a dismissed dialog. The progress dialog's cancel stops the fetch and
		// removes the dialog, and removeDialog discards the cached instance so the next showDialog
		// builds and prepares it afresh.
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(Audio590525.this);
				this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(Audio590525.this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								Audio590525.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								Audio590525.this.showingTrackInfo = false;
							}
						})
						.create();
			}
			break;

			case DIALOG_GETTING_TRACK_INFO: {
				dialog = new ProgressDialog(Audio590525.this);
				ProgressDialog progressDialog = (ProgressDialog) dialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio590525.this.pendingTask != null) {
							Audio590525.this.pendingTask.cancel(true);
							Audio590525.this.pendingTask = null;
							Audio590525.this.trackInfoItem = null;
							Audio590525.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			}
			break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section's heading, divider line and text are shown together when its field
				// is non-empty and hidden together otherwise; a missing title shows the "no title"
				// text instead.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					View heading;
					TextView textView;
					View line;

					textView = this.trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							textView.setText(this.trackInfoTitle);
						}
						else {
							textView.setText(this.getString(R.string.track_has_no_title));
						}
					}

					heading = this.trackInfoView.findViewById(R.id.artist_heading);
					line = this.trackInfoView.findViewById(R.id.artist_line);
					textView = this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.album_heading);
					line = this.trackInfoView.findViewById(R.id.album_line);
					textView = this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.year_heading);
					line = this.trackInfoView.findViewById(R.id.year_line);
					textView = this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					line = this.trackInfoView.findViewById(R.id.shoutcast_line);
					textView = this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = this.trackInfoView.findViewById(R.id.description_heading);
					line = this.trackInfoView.findViewById(R.id.description_line);
					textView = this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(this.trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// scrollTo is posted so it runs after the new text has been laid out,
							// otherwise the saved offset would be clamped against the old height.
							final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, Audio590525.this.trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// The fetch starts when the progress dialog is prepared. Live streams use
				// LoadCallbacks on the uri, unless isNewHtml says the uri equals lastErrorHtml, in
				// which case an empty result is reported at once. Assets go to AssetMetadataTask
				// and local files to FileMetadataTask. With no item the dialog is removed in a
				// posted Runnable, outside the prepare call.
				if (this.trackInfoItem != null) {
					final AudioItem audioItem = this.trackInfoItem;
					if (audioItem.source.isLive()) {
						final boolean newHtml = this.isNewHtml(audioItem.uri);

						if (newHtml) {
							this.trackInfoItem = audioItem;

							final AudioItem finalAudioItem = this.trackInfoItem;

							final MetadataTask.Listener callback = new MetadataTask.Listener() {
								@Override
								public final void onMetadataLoaded(DownloadResult trackInfo) {
									Audio590525.this.onTrackInfoLoaded(finalAudioItem, trackInfo);
								}
							};

							this.pendingTask = new LoadCallbacks(callback);

							((LoadCallbacks) this.pendingTask).execute(audioItem.uri);
						}
						else {
							this.onTrackInfoLoaded(audioItem, DownloadResult.empty());
						}
					}
					else {
						this.trackInfoItem = audioItem;

						final MetadataTask.Listener callback = new MetadataTask.Listener() {
							@Override
							public final void onMetadataLoaded(DownloadResult trackInfo) {
								Audio590525.this.onTrackInfoLoaded(audioItem, trackInfo);
							}
						};

						if (audioItem.isAsset()) {
							this.pendingTask = new AssetMetadataTask(callback);

							try {
								String uri = audioItem.uri;

								String folder = this.playlist != null ? this.playlist.folder : null;
								// A non-empty folder is prepended: folder "music" with uri "a.mp3"
								// opens "music/a.mp3" from the assets.
								if (folder != null && ! "".equals(folder)) {
									uri = folder + "/" + uri;
								}

								AssetFileDescriptor afd = this.getAssets().openFd(uri);
								((AssetMetadataTask) this.pendingTask).execute(afd);
							} catch (IOException e) {
								e.printStackTrace();

								// If the asset can't be opened, the pending state is cleared and
								// an empty result is reported, so the info dialog still opens
								// showing the title.
								this.pendingTask = null;

								this.trackInfoItem = null;

								if (this.handler != null) {
									this.handler.post(
											new Runnable() {

												@Override
												public void run() {
													Audio590525.this.onTrackInfoLoaded(audioItem, DownloadResult.empty());
												}
											});
								}
							}
						}

						else {
							this.pendingTask = new FileMetadataTask(callback);

							((FileMetadataTask) this.pendingTask).execute(audioItem.uri);
						}
					}
				}
				else {

					if (this.handler != null) {
						this.handler.post(new Runnable() {
							@Override
							public void run() {
								Audio590525.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
		}
	}

	//endregion
	//region Receiver Classes

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.laguhits2019.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED replace the playlist, keep the current
	 * modes, sync with the service, refresh the list and indicators, and give the playlist back to
	 * the service if it was using the old one; only LOADED saves and refreshes the control bar.
	 * NOT_LOADED starts an expansion, and EXPANDED or an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// With no service the flag is false; a service with no playlist leaves it true,
				// since && binds tighter than ||, and only a non-null, non-matching playlist makes
				// it false.
				boolean serviceUsesPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(Audio590525.this.playlist)) {
					serviceUsesPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio590525_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					Audio590525.this.playlist = loadedPlaylist;
					Audio590525.this.playlist.repeatMode = repeatMode;
					Audio590525.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio590525.this.playlist);
					refreshAdapter();
					updateModeIndicators();
					savePlaylist();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(Audio590525.this.playlist);
						audioService.startIndex = 0;
					}
					isPlaybackUiEnabled();
					updatePlaybackUi();
					isDebugEnabled();
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startBlink();
					}
					shouldRestorePosition();
				}
				return;
			}

			if ("com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				requestExpandPlaylist();
				return;
			}

			if ("com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceUsesPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && ! audioService.getPlaylist().matches(Audio590525.this.playlist)) {
					serviceUsesPlaylist = false;
				}

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist expandedPlaylist = Audio590525_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					Audio590525.this.playlist = expandedPlaylist;
					Audio590525.this.playlist.repeatMode = repeatMode;
					Audio590525.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio590525.this.playlist);
					refreshAdapter();
					updateModeIndicators();
					if (serviceUsesPlaylist) {
						audioService.setPlaylist(Audio590525.this.playlist);
						audioService.startIndex = 0;
					}
					shouldRestorePosition();
				}
				stopRefreshSpinner();
				return;
			}

			// Because the two action strings differ, the test is true only for ERROR;
			// PLAYLIST_SAVED falls through with no effect.
			if (! "com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.sampledev.laguhits2019.offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The status string is turned back into an enum with valueOf, so it must be
					// the exact name of a PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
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
			shouldRestorePosition();
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist, so
	 * messages about another playlist never change this control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! isPlayingPlaylist()) {
				return;
			}

			if ("com.example.laguhits2019.offline.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.example.laguhits2019.offline.extra.STATE");
				intent.getIntExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
				// A missing STATE extra makes valueOf throw, because Enum.valueOf rejects a null
				// name.
				switch (AudioService.State.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControlVisibility(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetSeekBar();
						updateControlVisibility(false);
						stopBlink();
						// On stop the title is blanked, unless it already shows "no track".
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						isPlaybackUiEnabled();
						updatePlaybackUi();
						updateControlVisibility(true);
						stopBlink();
						break;
					case Paused:
						updateControlVisibility(false);
						startBlink();
						break;
					default:
						break;
				}

				// Each state change redraws the list so the row of the current track shows its new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.example.laguhits2019.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}

				isDebugEnabled();
				return;
			}

			if ("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String nowPlaying = intent.getStringExtra("com.example.laguhits2019.offline.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows "no track"; a text that arrives after the service
				// has stopped is blanked unless "no track" is already showing.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& ! statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				else {
					nowPlaying = getString(R.string.no_track);
				}
				setTrackTitle(nowPlaying);
				return;
			}

			// Like the playlist receiver's test, this is true only for ERROR; TRACK_CHANGED takes
			// no action.
			if (! "com.example.laguhits2019.offline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.laguhits2019.offline.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.example.laguhits2019.offline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache state of every playlist item with the files on disk and the
	 * current playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads this activity's playlist and both
		 * services from a background thread.
		 */
		Audio590525 activity;

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean from doInBackground is unboxed here; the list is redrawn only when
			// something changed and the task wasn't cancelled.
			Boolean changed = (Boolean) result;
			if (! isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			// Nothing is reconciled without both a playlist and a bound cache service; changed
			// then stays false.
			if (playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, so no row is treated as current.
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isMarked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A cached entry whose file is gone, or with caching disabled,
								// loses its cached flag; a DOWNLOADED entry without the flag gets
								// it when the file exists, otherwise it is reset to NONE.
								if (cacheItem.isCached) {
									if (! (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.State.NONE);
									}
									changed = true;
								}

								CacheItem.State state = cacheItem.state;
								// With auto-download on, queued remote non-live items start
								// downloading; a row still marked playing or streaming that is no
								// longer current is set to STOPPED.
								if (autoDownload && state == CacheItem.State.QUEUED) {
									if (audioItem.isRemote() && ! audioItem.source.isLive()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (! isPlaying || ! isCurrent)) {
									activity.audioCacheService.setState(uri, CacheItem.State.STOPPED);
									changed = true;
								}
							}

							// The current row's state comes from the service: streaming, playing
							// or paused. When the service is neither playing nor paused, continue
							// skips the row without marking a change.
							if (isPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.State.STREAMING);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.State.PLAYING);
									}
								}
								else {
									if (! activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setState(uri, CacheItem.State.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without a playback service only the cached flag and DOWNLOADED state are
					// reconciled; a continue skips rows that already agree, so changed is set only
					// when an entry was actually updated.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && ! isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isMarked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.isCached) {
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFlag(uri, true);
									}
									else {
										activity.audioCacheService.setState(uri, CacheItem.State.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}
	}

	//endregion
}
