/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService by sending it play, pause, stop, next and previous
 * intents. onStart binds the service and registers three local broadcast receivers, and onStop
 * saves the playlist, unbinds and unregisters them, so the controls track the service only between
 * those two calls. Expandable playlists are loaded, expanded and saved by
 * Audio572660_PlaylistManager, which hands playlists back through a static slot and broadcasts the
 * outcome. Shuffle and repeat modes persist in shared preferences, and context-menu actions set
 * ringtones, share tracks, fetch track info in managed dialogs and drive the audio cache.
 */
package com.valterio.laguhits2019.offline;

import android.Manifest.permission;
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so every user action on the list or the control bar funnels into methods
 * of this activity.
 */
public class Audio572660 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener,
		AudioListAdapter.OnContextMenuListener {
	/**
	 * Holds -1 until onCreate resolves the app-name string resource; the share actions use that
	 * resource as the fallback text when no track text can be built.
	 */
	int fallbackNameRes = -1;

	/**
	 * Remembers which context-menu sound action (1 ringtone, 2 notification, 3 alarm) and which
	 * playlist position are waiting on a permission dialog, a runtime permission request or the
	 * system write-settings screen; -1 in either field means nothing is pending, and every outcome
	 * path resets both.
	 */
	private int pendingType = -1, pendingTrackIndex = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra; it is consumed once,
	 * either by refreshAdapter or by onServiceConnected, and then set back to -1 so a later
	 * refresh does not start playback again.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Static, so every instance of this activity shares one parent-reachability checker.
	 */
	private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();
	private static boolean firstRun = true;
	private Playlist playlist;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView playlistView;
	private TextView titleView, timeTotalView, timeCurrentView;
	private ImageButton playButton, pauseButton;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioCacheApi cacheApi;
	/**
	 * bindPending is set as soon as bindService is called and before the connection arrives;
	 * onStop unbinds when either bindPending or serviceBound is true, so a bind still in flight is
	 * also released.
	 */
	private boolean cacheBound, serviceBound = false, bindPending = false;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These four flags gate both the context-menu entries added in onCreateContextMenu and the
	 * matching branches in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Requests that track 0 be played once a playlist and the service are both available; cleared
	 * after refreshAdapter or onServiceConnected acts on it.
	 */
	private boolean autoPlayPending;
	private boolean showShareAction = true;
	/**
	 * showingTrackInfo and trackInfoScrollY survive rotation through the instance-state bundle so
	 * the track-info dialog can reopen at the same scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private int toolbarColor;
	/**
	 * Default tint values used until applyColors derives the real colors from the toolbar theme or
	 * a toolbar swatch.
	 */
	private int activeColor = -536870913, inactiveColor = -536870913;
	private int rotation = -1;
	/**
	 * Set true while the activity is handing over a non-configuration instance and cleared again
	 * on the next onPause.
	 */
	private boolean retainingInstance;
	private View trackInfoView;

	/**
	 * Managed-dialog ids: 2 shows the filled-in track info, 3 is the indeterminate progress dialog
	 * whose preparation starts the metadata lookup.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_GET_TRACK_INFO_ID = 3;

	/**
	 * Text for the track-info dialog rows; onPrepareDialog hides any row whose value is null or
	 * empty, and all six are saved and restored with the instance state.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The metadata lookup currently running, if any; it is cancelled when the progress dialog is
	 * cancelled and in onDestroy, and cleared when a result arrives.
	 */
	MetadataTask metadataTask;
	/**
	 * isNewTrack compares a live item's uri against this value; a match skips the network lookup
	 * and shows the dialog with an empty result instead. Volatile so a write from another thread
	 * is seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady records
	 * that the refresh spinner should start once that menu item exists; playlistExpandable marks a
	 * playlist that goes through the playlist manager service.
	 */
	private boolean needRefreshAction, startProgressWhenReady, playlistExpandable;
	private MenuItem refreshItem;
	private SeekBar seekBar;
	/**
	 * Each run flips the elapsed-time label between visible and invisible, giving the blinking
	 * time shown while playback is paused; it does nothing before setCurrentTime has found the
	 * label.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Lower-casing the literal gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio572660_activity_title);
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
	protected boolean isParentReachable() {
		// Delegates to the shared static checker with the "material" key.
		return reachability.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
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

	/**
	 * Left empty and does not call the superclass, so leaving the screen through the home key
	 * triggers no extra handling here.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Sets up the controls and list first, then restores saved state, then decides where the
	 * playlist comes from; that decision reads showingTrackInfo and hasTrackInfo, so the state
	 * restore must happen before it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio572660_activity_title);

		// Swaps the stub for the music_controls layout; NO_ID as the inflated id leaves the
		// inflated root with the id given in its own layout. If inflation yields nothing, the stub
		// is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because setPlayPauseVisible toggles them later; the
		// other buttons only need a click listener and stay local.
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

		// Rows do not change the RecyclerView's own size, so setHasFixedSize lets it skip
		// re-measuring itself when the adapter changes.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved once; a value already set before onCreate is kept.
		if (fallbackNameRes == -1) {
			fallbackNameRes = ResourceHelper.getAppNameResId(this);
		}

		// true when a track info dialog was showing or being loaded
		boolean hasTrackInfo = false;
		// Reads back the keys written by onSaveInstanceState. A saved pendingItem means a metadata
		// lookup was under way, which also counts as having track info to restore.
		if (savedInstanceState != null) {
			hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = hasTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				hasTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			statusText = savedInstanceState.getString("StatusText");

			// Restores the last title text into the label, which also sets statusText again
			// through setTrackTitle.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which means no automatic playback.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the playlist manager is idle: an expandable playlist is loaded from its saved JSON
		// file, with a maximum age of 86400000 ms (24 hours) on a plain start but 0 when a
		// track-info dialog is being restored; otherwise the playlist is built at once from the
		// resource arrays using the saved shuffle and repeat modes.
		if (!Audio572660_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio572660_track_types, R.array.Audio572660_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Example: a first launch passes 86400000; a rotation while the track-info dialog
				// is open passes 0.
				loadPlaylist(!showingTrackInfo && !hasTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio572660/playlist_0";
				Playlist.Builder resourceBuilder = builder.addTracks(this, R.array.Audio572660_track_files,
						R.array.Audio572660_track_titles, R.array.Audio572660_track_descriptions,
						R.array.Audio572660_track_types);
				// The built playlist carries the same id and activity class name that
				// expandPlaylist uses, so both sources produce playlists the service can match.
				resourceBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
				resourceBuilder.shuffleMode = currentShuffleMode();
				resourceBuilder.repeatMode = currentRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio572660_track_types,
						R.array.Audio572660_track_files);
			}

			// Shows the refresh spinner again when an expansion is still running, for instance
			// after a rotation.
			if (Audio572660_PlaylistManager.isExpanding(this)) {
				startProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 selects the colors from the toolbar theme rather than an explicit text color.
		applyColors(-1);
	}

	/**
	 * Tints the control bar: with color -1 the active color comes from the toolbar theme's text
	 * color, otherwise the given color is used; the inactive color is the theme's secondary text
	 * color derived from it, or the active color when no theme attribute resolves. Shuffle and
	 * repeat start tinted inactive; updateShuffleIndicator and updateRepeatIndicator later switch
	 * them to active.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int themeAttr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeAttr));
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		int themeAttr = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeAttr), activeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView statusTextView = (TextView) findViewById(R.id.track_title);
		if (statusTextView != null) {
			statusTextView.setTextColor(activeColor);
		}

		// A local lookup, so the timeCurrentView field is not set by this method.
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}

		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView durationView = (TextView) findViewById(R.id.time_total);
		if (durationView != null) {
			durationView.setTextColor(activeColor);
		}
	}

	/**
	 * A background of -1 means no swatch color, so the control bar keeps its background; the text
	 * color is passed on, where -1 again falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout seekLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (seekLayout != null) {
				seekLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyColors(textColor);
	}

	/**
	 * Order matters: the service bind and the receivers are set up before updatePlayback, which
	 * then shows either the bound service's state or the no-track state until onServiceConnected
	 * runs.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only once: a second onStart while the first bind is still pending or connected
		// does not bind again. The bind intent always asks for player type 0.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.example.laguhits2019.offline.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered with the local broadcast manager only when its field is
		// null; onStop unregisters and nulls all three, so start/stop cycles never register one
		// twice.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.example.laguhits2019.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.example.laguhits2019.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.example.laguhits2019.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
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
			IntentFilter filter = new IntentFilter(
					"com.example.laguhits2019.offline.Audio572660.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.example.laguhits2019.offline.Audio572660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.example.laguhits2019.offline.Audio572660.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.example.laguhits2019.offline.Audio572660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.example.laguhits2019.offline.Audio572660.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlayback();
	}

	/**
	 * Runs only when coming back from stopped. For an expandable playlist, the manager's stored
	 * status picks the next step: EXPANDED starts a new expansion, SAVED reloads the saved file
	 * with a 24-hour maximum age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio572660_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
	 * The list scroll position and the playlist's player state are written on every pause so
	 * restoreListPosition can reopen at the same row.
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
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		// The blink restarts from onServiceConnected once the next start binds again.
		stopBlink();
		// The playlist is saved unless the manager is already saving or expanding, in which case
		// that job writes the file itself.
		if (playlistExpandable && !Audio572660_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when the connection has not arrived yet, then clears both flags so the next
		// onStart binds again.
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these cached views makes setTrackTitle and updatePlayback look them up again
		// after the next start.
		titleView = null;
		seekBar = null;
		stopProgress();
	}

	/**
	 * Cancels any metadata lookup before the activity goes away, so its callback is not left
	 * running for a destroyed screen.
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
	 * Marks that a configuration change is in progress; the flag is cleared in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The track-info scroll offset is taken from the
	 * live dialog view only while the dialog is showing; otherwise the previous offset is not
	 * written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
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
	 * Seeds the manager's static playlist slot with an empty playlist carrying this screen's id,
	 * modes and activity class, then asks the manager service to fill it from the resource arrays
	 * and save it to the JSON file. The result comes back as a PLAYLIST_EXPANDED broadcast, and
	 * the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.example.laguhits2019.offline.Audio572660.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio572660_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio572660/playlist_0";
		builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio572660_PlaylistManager.setLoadedPlaylist(builder.build());

		intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio572660_track_files);
		intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio572660_track_titles);
		intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio572660_track_descriptions);
		intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio572660_track_types);
		intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio572660_playlist.json");
		intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startProgress();
	}

	/**
	 * Creates the adapter on first use and otherwise just swaps in the new playlist, then restores
	 * the scroll position. If the service is bound, a pending auto-play is honoured only when the
	 * service is stopped, or paused on a different playlist; for example with autoPlayTrack 3 and
	 * the service paused on this same playlist nothing plays, yet autoPlayTrack is still reset to
	 * -1.
	 */
	private void refreshAdapter() {
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio572660));
		} else {
			AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Without a bound service the auto-play request is kept, and onServiceConnected acts on it
		// once the connection arrives.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A negative position is ignored; otherwise the tapped row is played and a Play event is
	 * recorded.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio572660");
	}

	/**
	 * Marks the track as current in the local playlist, then hands the whole playlist to the
	 * service and starts it with the play action and the track index. Nothing is sent when the
	 * adapter has no item at that position or the service is not bound; if the connection has not
	 * arrived yet the same intent is used to bind again, otherwise the controls refresh at once.
	 */
	private void playTrack(int trackNum) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNum);
		}

		AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackNum) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", trackNum);
			startService(intent);
			// Clearing the cached title view makes updatePlayback replace the title with the
			// service's now-playing text.
			titleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayback();
			}
		}
	}

	/**
	 * This file holds the shuffle and repeat modes; the list position uses the activity's own
	 * getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.example.laguhits2019.offline.AudioActivity";

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the icon, and stores the
	 * enum name under REPEAT_MODE with a synchronous commit. A null or empty message shows no
	 * toast, which is how the options menu calls it.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
	 * reshuffled only if its order differs from the local one, or there is no local playlist, so
	 * when both already share one order it is shuffled once rather than twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean diffOrder = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
				if (diffOrder) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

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
	 * savedRepeatMode yields OFF when nothing is stored, so the playlist, service and default
	 * fallbacks below are reached only if getPrefs returns null.
	 */
	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = savedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode mode = savedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode savedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Same pattern as savedRepeatMode, defaulting to SEQUENTIAL; valueOf throws on a stored name
	 * that is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode savedShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row; NO_POSITION, for example with an empty list or one row
	 * taller than the screen, is saved as 0. The playlist's player state and current index are
	 * written alongside it.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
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
	 * The refresh item is kept only for expandable playlists and its reference is stored for
	 * startProgress; a spinner requested before the menu existed is started here. The share item
	 * is removed when showShareAction is false.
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
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Ticks the submenu entry matching the current modes each time the menu opens: SEQUENTIAL
	 * ticks the off entry, anything else the on entry; ONE_TRACK and ALL_TRACKS tick their entries
	 * and every other mode ticks repeat-off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem offItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (offItem != null) {
					offItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int itemId = R.id.repeat_mode_off;
				switch (currentRepeatMode()) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem offItem = subMenu.findItem(itemId);
				if (offItem != null) {
					offItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for the cases it handles; the shuffle cases and repeat cases without a playlist
	 * leave retval false, so the item is also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		switch (item.getItemId()) {
			// Saves the scroll position before expanding, since the new playlist replaces the
			// adapter contents.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Refresh", "Audio572660");
				retval = true;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retval = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retval = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retval = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				retval = true;
				break;
			}
			// Prefers the service's now-playing text unless it is empty or the no-track
			// placeholder, then appends the uri for remote items. Without a service track, the
			// local playlist's current item is formatted by buildShareText; an empty result falls
			// back to the app name.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildShareText(playlist.getCurrentItem());
				}

				shareText = shareText.length() == 0 ? getString(R.string.listening_to,
						ResourceHelper.getAppName(this, fallbackNameRes)) : shareText;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				retval = true;
				break;
			}
			default:
				break;
		}
		return retval || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when the service is bound and its playlist matches the one shown here; transport
	 * actions and state broadcasts depend on this.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id carries the playlist position, which onContextItemSelected reads back. An
	 * out-of-range position adds nothing.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int groupId) {
		if (playlist == null || !playlist.isValidIndex(groupId)) {
			return;
		}

		AudioItem item = playlist.getItem(groupId);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, groupId, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// A ringtone entry is offered only when hasPhone reports a phone radio.
		if (ringtoneEnabled) {
			if (hasPhone()) {
				menu.add(1, groupId, 0, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationEnabled) {
			menu.add(2, groupId, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, groupId, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, groupId, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Item id -1 carries no playlist position, so the superclass handles it. Every handled group
	 * returns true, even when its checks skip the action; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int playlistPosition = item.getItemId();
		if (playlistPosition == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Groups 1 to 3 first need the system write-settings permission; if it is missing, the
			// settings dialog is shown and onActivityResult resumes the request afterwards.
			case 1: {
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestPermissionForType(1, playlistPosition);
					} else {
						showWriteSettingsDialog(1, playlistPosition);
					}
				}
				break;
			}
			case 2: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestPermissionForType(2, playlistPosition);
					} else {
						showWriteSettingsDialog(2, playlistPosition);
					}
				}
				break;
			}
			case 3: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestPermissionForType(3, playlistPosition);
					} else {
						showWriteSettingsDialog(3, playlistPosition);
					}
				}
				break;
			}
			// Shares the formatted text of the chosen row, falling back to the app name; missing
			// playlist or item shows an error toast instead.
			case 4: {
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(playlistPosition);
						if (audioItem != null) {
							String shareText = buildShareText(audioItem);
							shareText = shareText.length() == 0 ? getString(R.string.listening_to,
									ResourceHelper.getAppName(this, fallbackNameRes)) : shareText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			// Stores the item and shows the progress dialog; its onPrepareDialog starts the actual
			// metadata lookup.
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_GET_TRACK_INFO_ID);
					}
				}
				break;
			}
			// Downloads a remote, non-live track and plays it afterwards: a PLAY intent for this
			// track is wrapped in a PendingIntent, together with a load intent the service can use
			// to reload the saved playlist. Both get fresh request codes so the PendingIntents
			// stay distinct instead of replacing each other.
			case 11: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistPosition);
					if (selectedItem != null && selectedItem.isRemote() && !selectedItem.source.isLive()) {
						int nextId = RequestCodeGenerator.next();
						Playlist p = playlist;
						String title = selectedItem.title;
						Intent intent = new Intent("com.example.laguhits2019.offline.audio.action.PLAY", null, this,
								AudioService.class);
						intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", playlistPosition);
						intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
						if (p != null) {
							intent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_ID", p.id);
						}
						intent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio572660_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.example.laguhits2019.offline.extra.TITLE", title);
						}
						Intent loadIntent = Audio572660_PlaylistManager.createLoadIntent(this, "Audio572660_playlist.json");
						intent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

						// The bound cache service takes the download directly; otherwise a
						// DOWNLOAD intent carrying the same autoplay PendingIntent is sent to the
						// cache service.
						PendingIntent autoPlayIntent = PendingIntent.getService(this, nextId, intent, 0);
						if (autoPlayIntent != null) {
							if (cacheService != null) {
								cacheService.enqueueDownload(selectedItem.uri, false, true, autoPlayIntent);
							} else {
								Intent downloadIntent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", selectedItem.uri);
								downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Audio", "Play", "Audio572660");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Downloads a remote, non-live track without playing it, through the bound cache
			// service or a DOWNLOAD intent with AUTOPLAY false.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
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
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14: {
				playTrack(playlistPosition);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio572660");
				break;
			}
			case 15: {
				playTrack(playlistPosition);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Audio", "Play", "Audio572660");
				break;
			}
			// Pauses only when the chosen row is the current track of the playlist the service is
			// playing.
			case 16: {
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(playlistPosition)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Stops only when the chosen row is the current track of the playlist the service is
			// playing.
			case 17: {
				if (audioService != null
						&& playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(playlistPosition)) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Resets a track's saved progress: the current track is also seeked to 0 in the
			// service, while any other track only has its cached progress cleared, which needs the
			// cache service. The list is redrawn only if something was reset.
			case 18: {
				boolean needUpdate = false;

				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(playlistPosition)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.uriAt(playlistPosition), 0);
						}
						needUpdate = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.uriAt(playlistPosition), 0);
						needUpdate = true;
					}
					if (needUpdate) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound cache service, or sends a DELETE intent
			// when it is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(playlistPosition);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * The menu type doubles as the runtime permission request code, so onRequestPermissionsResult
	 * can map it back: 1 and 2 pass through unchanged, while 3 (alarm) becomes ringtone type 4.
	 * With storage permission already granted the sound is set at once and the pending values are
	 * cleared.
	 */
	private void requestPermissionForType(int type, int pos) {
		pendingType = type;
		pendingTrackIndex = pos;

		if (ContextCompat.checkSelfPermission(this, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is made only after the user accepts the
			// explanation; declining or cancelling clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio572660.this, new String[]{permission.WRITE_EXTERNAL_STORAGE},
												pendingType);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtone(pos, 1);
					break;
				case 2:
					setRingtone(pos, 2);
					break;
				case 3:
					setRingtone(pos, 4);
					break;
				default:
					break;
			}

			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
	                                  DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * An empty grantResults array leaves the sound unset. Pending values are cleared on every
	 * outcome, including request codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Opens the system screen for this package's write-settings permission with request code 50;
	 * onActivityResult checks the permission again and continues with the stored type and
	 * position.
	 */
	private void showWriteSettingsDialog(int type, int pos) {
		pendingType = type;
		pendingTrackIndex = pos;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, 50);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before Android M no separate grant is needed, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * The item whose track info is being fetched; it is set from the context menu, read when the
	 * progress dialog is prepared, cleared when a result arrives or the lookup is cancelled, and
	 * saved across rotation as a Parcelable.
	 */
	AudioItem pendingItem;
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Clears the lookup state at once, then on the UI thread swaps the progress dialog for the
	 * track-info dialog. The scroll offset is reset so new info opens at the top.
	 */
	void onTrackInfoLoaded(final AudioItem item, final DownloadResult info) {
		metadataTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog rather than dismissDialog, so the next lookup builds a fresh
					// progress dialog and its preparation starts a new lookup.
					removeDialog(DIALOG_GET_TRACK_INFO_ID);
					applyTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewTrack(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null uri or one equal to lastBadHtml.
	 */
	private boolean isNewTrack(final String htmlString) {
		return htmlString != null && !htmlString.equals(lastBadHtml);
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog. The inflated info
	 * view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll offset. Cancelling the progress dialog cancels a running lookup and removes
	 * the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface di) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_GET_TRACK_INFO_ID: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;

							pendingItem = null;

							removeDialog(DIALOG_GET_TRACK_INFO_ID);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills the rows from the
	 * trackInfo fields; for the progress dialog it starts the metadata lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO_ID) {
			// Each optional row is a heading, a separator line and a text view; all three are
			// shown with the value when it is non-empty and set to GONE otherwise, so missing data
			// leaves no empty row.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeaderView != null) {
						artistHeaderView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeaderView != null) {
						albumHeaderView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeaderView != null) {
						yearHeaderView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeaderView != null) {
						shoutcastHeaderView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Posted so the saved offset is applied after the dialog has laid out its
						// content; scrolling earlier would be clamped to zero.
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeaderView != null) {
						descriptionHeaderView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GET_TRACK_INFO_ID) {
			// Chooses how to read metadata: a live stream is queried over the network unless its
			// uri equals lastBadHtml, in which case an empty result is delivered at once; an asset
			// is opened from the APK; any other item is read as a file by uri. With no pending
			// item a clearing runnable is posted.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (isNewTrack(item.uri)) {
						pendingItem = item;
						TrackInfoLoaderCallback callback = new TrackInfoLoaderCallback(this, item);
						LoadCallbacks metadataTask = new LoadCallbacks(callback);
						this.metadataTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					} else {
						onTrackInfoLoaded(item, DownloadResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoFetchCallback callback = new TrackInfoFetchCallback(this, item);
					if (item.isAsset()) {
						AssetMetadataTask metadataTask = new AssetMetadataTask(callback);
						this.metadataTask = metadataTask;
						try {
							String filename = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder prefixes the asset name, e.g. folder "music" and
							// uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves the
							// name as is.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							metadataTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							this.metadataTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new ResetTrackInfoRunnable(this, item));
							}
						}
					} else {
						FileMetadataTask metadataTask = new FileMetadataTask(callback);
						this.metadataTask = metadataTask;
						metadataTask.execute(new String[]{item.uri});
					}
				}
			} else {
				if (uiHandler != null) {
					uiHandler.post(new TrackInfoClearRunnable(this));
				}
			}
		}
	}

	/**
	 * Request code 50 is the write-settings screen: if the permission is now granted the stored
	 * request continues to the storage-permission step, otherwise the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingTrackIndex != -1) {
					requestPermissionForType(pendingType, pendingTrackIndex);
				}
			} else {
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts a device as having a phone when no telephony service is available at all, so only a
	 * reported phone type of NONE blocks ringtones.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks, in order, external storage, the playlist, the index, live streams and, for
	 * ringtones, a phone radio, each failure showing a toast. When all pass, SetRingtoneService
	 * receives the item, the playlist folder and the type (1 ringtone, 2 notification, 4 alarm).
	 */
	private void setRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.source.isLive()) {
						String error = getString(R.string.unable_to_set_live_stream, typeName(type));
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String error = getString(R.string.unable_to_set_no_external_storage, typeName(type));
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the types 1, 2 and 4 that setRingtone receives; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeName(int type) {
		String result = null;
		switch (type) {
			case 1:
				result = getString(R.string.ringtone);
				break;
			case 2:
				result = getString(R.string.notification_sound);
				break;
			case 4:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Appends artist, album and year in brackets, in that order and comma separated; for example
	 * title "Rain" with artist "A" and album "B" gives "Rain (A, B)", followed by a space and the
	 * uri when the item is remote. An item without a title uses only its uri. The text is then
	 * placed into the listening_to string.
	 */
	private String buildShareText(AudioItem item) {
		String shareText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					shareText = title + item.uri;
				} else {
					shareText = title;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					shareText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, shareText);
	}

	/**
	 * Play resumes the playlist's current index, or 0 without a playlist, after handing the
	 * playlist to the service. Previous and next go to the service only while it plays this
	 * playlist; otherwise they only move the local selection and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio572660");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// cycles off -> one track -> all tracks -> off
				switch (currentRepeatMode()) {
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
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Refreshes the seek bar and elapsed time from the service and reschedules itself every 1000
	 * ms through the seek bar while playback continues. It stops once the service is no longer
	 * playing or the seek bar field has been cleared, as onStop does.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Expands the refresh item's action view as a busy indicator; before the options menu exists
	 * the request is remembered, and onCreateOptionsMenu starts it later. The flag also survives
	 * rotation through the saved state.
	 */
	private void startProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears the deferred request, so a menu created later will not start the indicator.
	 */
	private void stopProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar and shows the service's track, position and duration when the service
	 * plays this playlist; otherwise it disables seeking, shows zero times and the no-track title,
	 * and redraws the list. A duration or position of -1 is shown as 0:00.
	 */
	private void updatePlayback() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// The title is replaced only when the label is not cached, no text is set, or
					// the text is the no-track placeholder, so other text such as an error message
					// stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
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

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only drags by the user are acted on; the service is asked to seek only if it
				// still plays this playlist, while the elapsed-time label follows the drag either
				// way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				setPlayPauseVisible(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayPauseVisible(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager service to read the saved JSON playlist no older than maxAge milliseconds;
	 * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * triggers an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.example.laguhits2019.offline.Audio572660.PlaylistManager.action.LOAD", null, this,
				Audio572660_PlaylistManager.class);
		intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio572660_playlist.json");
		intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * The intent carries only the file name; the playlist itself is handed over through the
	 * manager's static slot, which must be set before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.example.laguhits2019.offline.Audio572660.PlaylistManager.action.SAVE", null, this,
				Audio572660_PlaylistManager.class);
		intent.putExtra("com.example.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio572660_playlist.json");
		Audio572660_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * The pause button shows only when the service is playing this playlist; in every other case
	 * the play button shows, so exactly one of the two is visible.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * On connection the service is taken from the binder, the controls are refreshed, and blinking
	 * starts if this playlist is paused. The playlists are then reconciled: an empty service gets
	 * this playlist, and a matching one replaces the local instance so both share one current
	 * index and order. Any pending auto-play then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

			serviceBound = true;

			updatePlayback();
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoStart(false);

					AudioListAdapter adapter = (AudioListAdapter) playlistView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
		}

		// Only the bound flag is cleared; the audioService reference stays as it was.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When connected, the cache service switches to the shared cache file and merges this screen's
	 * own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder serviceBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) serviceBinder.serviceRef.get();

			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");
			cacheService.mergeCache("Audio572660_cache.dat");
		}

		// Clears the bound flag and cacheApi; the cacheService reference stays as it was.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheApi = null;
		}
	};

	/**
	 * Shuffle on keeps the current icon and tints it with the active color; sequential and any
	 * other mode restore the plain icon with the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Both repeating modes use the active tint, and ONE_TRACK also switches to the repeat-one
	 * icon; OFF and any other mode show the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * One Toast is reused, so rapid mode changes replace the shown text instead of queueing
	 * several toasts.
	 */
	private Toast toast = null;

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
	 * The view is looked up once and cached; nothing happens when the layout lacks it.
	 */
	private void setTotalTime(String duration) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(duration);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * The last text put in the title label; it is saved across rotation and compared with the
	 * no-track placeholder to decide whether later updates may replace it.
	 */
	private String statusText;

	/**
	 * statusText is updated even when the label cannot be found, so the text can still be saved
	 * and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void stopBlink() {
		// Blinking stops only after setCurrentTime has found the label. The label is left
		// visible.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Visibility state that the blinker's next run applies to the elapsed-time label.
	 */
	private boolean blinkState = false;

	/**
	 * Maps the url to a path through the cache service and checks that the file exists; false
	 * without a cache service or for a null or empty url.
	 */
	private boolean isCachedFile(String url) {
		boolean exists = false;
		if (cacheService != null && url != null && url.length() > 0) {
			String path = cacheService.getPath(url);
			File file = new File(path);
			exists = file.exists();
		}

		return exists;
	}

	/**
	 * For a result that is not DownloadResult.empty() (compared by reference), the title becomes
	 * the item title, a blank line and the stream's song title when one is present, and the stream
	 * block lists status, listeners, peak, maximum and bitrate on separate lines. Otherwise only
	 * the item title is used. Artist, album and year are always emptied, so those rows stay
	 * hidden.
	 */
	private void applyTrackInfo(AudioItem item, DownloadResult trackInfo) {
		if (trackInfo != null && trackInfo != DownloadResult.empty()) {
			String delimiter = System.getProperty("line.separator");

			String description;

			if (trackInfo.getSongTitle().length() > 0) {
				description = item.title + delimiter + delimiter
						+ trackInfo.getSongTitle();
			} else {
				description = item.title;
			}

			trackInfoTitle = description;

			trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + delimiter;
			trackInfoShoutcast += getString(R.string.metadata_current_listeners,
					trackInfo.currentListeners, trackInfo.uniqueListeners) + delimiter;
			trackInfoShoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + delimiter;
			trackInfoShoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + delimiter;
			trackInfoShoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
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
	 * Hands a newly loaded playlist to the service while keeping playback in place. When the
	 * service holds a different but matching playlist, the current index is carried over: the
	 * service's own index if it still points at the playing item, else the playing item's position
	 * in the new list, found by item and then by uri. A non-matching service playlist makes it
	 * return without changes.
	 */
	private void syncPlaylist(Playlist newPlaylist) {
		if (audioService == null || newPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.checkConsistency();

			if (!servicePlaylist.sameAs((Object) playlist)) {
				if (!servicePlaylist.matches(newPlaylist)) {
					return;
				}

				int selectedIndex = servicePlaylist.getCurrentIndex();
				if (selectedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedIndex), audioService.getCurrentItem())) {
					selectedIndex = -1;

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						selectedIndex = newPlaylist.indexOf(currentItem);
						if (selectedIndex == -1) {
							selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
					}
				}

				if (newPlaylist.isValidIndex(selectedIndex)) {
					newPlaylist.setCurrentIndex(selectedIndex);
				}
			}
			// The player state is copied so the new playlist reports the same playing or paused
			// state to the list rows.
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.startIndex = 0;
	}

	/**
	 * Reconciles cache records with the files on disk and with playback state for every playlist
	 * item, off the UI thread. Cached flags are cleared when the file is gone or caching is
	 * disabled, downloaded entries are marked cached or reset, queued items are downloaded when
	 * auto-download is on, and stale PLAYING or STREAMING marks are reset. The task returns
	 * whether any record changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio572660 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean dataChanged = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlayingCurrent = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used, so no row
					// counts as current.
					AudioItem currentItem = isPlayingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int i = 0, s = activity.playlist.size(); i < s; i++) {
						// Checked on every item so a cancel from onStop ends the loop early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.isMarked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.isCached) {
									boolean exists = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
									if (!exists) {
										activity.cacheService.setFlag(url, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean exists = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.State.NONE);
									}
									dataChanged = true;
								}

								CacheItem.State state = cacheItem.state;
								// Only remote, non-live items are downloaded automatically.
								if (autoDownload && state == CacheItem.State.QUEUED) {
									if (item.isRemote() && !item.source.isLive()) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING)
										&& (!isPlayingCurrent || !isCurrent)) {
									activity.cacheService.setState(url, CacheItem.State.STOPPED);
									dataChanged = true;
								}
							}
							// The current item's state follows the service: streaming, playing
							// from a file, or paused.
							if (isPlayingCurrent && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.State.STREAMING);
									} else {
										activity.cacheService.setState(url, CacheItem.State.PLAYING);
									}
									dataChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.State.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the on-disk checks run; no playback state
					// is written.
					for (int i = 0, s = activity.playlist.size(); i < s; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isMarked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.isCached) {
									boolean exists = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
									if (!exists) {
										activity.cacheService.setFlag(url, false);
										dataChanged = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									boolean exists = cacheEnabled && activity.isCachedFile(cacheItem.fileName);
									if (exists) {
										activity.cacheService.setFlag(url, true);
									} else {
										activity.cacheService.setState(url, CacheItem.State.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			return dataChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only for a task that finished uncancelled and changed at least one
		 * record.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			boolean dataChanged = (Boolean) result;
			if (!isCancelled()) {
				if (dataChanged && activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. Loaded and expanded playlists replace the local one,
	 * keep the modes the user has chosen, are synced to the service and shown; a loaded one is
	 * also saved, while an expanded one ends the refresh spinner. A failed load starts an
	 * expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean needUpdate;
			if ("com.example.laguhits2019.offline.Audio572660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the local playlist is replaced: the service receives the new
				// playlist only if it has none or its playlist matches the one being replaced.
				needUpdate = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						needUpdate = true;
					}
				}
				// Modes are read before the swap so the loaded file's own modes are overwritten
				// with the user's current choices.
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio572660_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());

					savePlaylist();

					if (needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayback();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.example.laguhits2019.offline.Audio572660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A saved playlist that could not be loaded is rebuilt from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.example.laguhits2019.offline.Audio572660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				needUpdate = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.matches(playlist)) {
						needUpdate = true;
					}
				}
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio572660_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());

					if (needUpdate) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopProgress();
			} else if (!"com.example.laguhits2019.offline.Audio572660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.example.laguhits2019.offline.Audio572660.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException if the status extra is not a
				// PlaylistStatus name; only ERROR_EXPANDING changes the UI.
				String stateName = intent.getStringExtra("com.example.laguhits2019.offline.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status) {
						case ERROR_EXPANDING:
							stopProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast while the service is not playing this playlist, then updates the
	 * controls for state, position, now-playing text and error broadcasts; TRACK_CHANGED causes no
	 * update.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean samePlaylist = isPlayingPlaylist();
			if (!samePlaylist) {
				return;
			}
			String stateName;
			AudioService.State state;
			String text;
			int position;
			if ("com.example.laguhits2019.offline.broadcast.STATE_CHANGED".equals(action)) {
				stateName = intent.getStringExtra("com.example.laguhits2019.offline.extra.STATE");
				intent.getIntExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
				// Each state sets the controls: preparing shows the new title and zero time with
				// the pause button; playing refreshes everything; paused shows the play button and
				// starts blinking; stopped zeroes the time and blanks the title unless it already
				// shows the placeholder. The list is redrawn afterwards so rows reflect the new
				// state.
				state = AudioService.State.valueOf(stateName);
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						setPlayPauseVisible(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayback();
						setPlayPauseVisible(true);
						stopBlink();
						break;
					case Paused:
						setPlayPauseVisible(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						setPlayPauseVisible(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates only apply while the seek bar is cached, that is between
					// updatePlayback and onStop.
					position = intent.getIntExtra("com.example.laguhits2019.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the no-track placeholder; new text while the service is
				// stopped and a real title is shown blanks the label instead.
				text = intent.getStringExtra("com.example.laguhits2019.offline.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.example.laguhits2019.offline.broadcast.TRACK_CHANGED".equals(action)
					&& "com.example.laguhits2019.offline.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; an error broadcast without a message leaves
				// the title unchanged.
				text = intent.getStringExtra("com.example.laguhits2019.offline.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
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
