/*
 * Drives an audio list screen: it builds or loads a playlist of tracks from resource arrays, shows
 * it in a RecyclerView, and hands playback to a bound AudioService through start intents. It
 * mirrors the service's state back into the seek bar, time labels, title and play/pause buttons.
 * Local broadcasts from the audio service and the playlist manager service reach inner receivers
 * registered in onStart and removed in onStop; both paths funnel into updatePlaybackUi,
 * refreshPlaylistAdapter and syncServicePlaylist. Shuffle and repeat choices live in a private
 * preferences file and are pushed to both the local playlist and the service's copy. Long-press
 * menus route track info, ringtone-style settings, sharing and cache actions, and permission
 * prompts keep the pending choice in fields until the result callbacks consume it.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click and context-menu listener; refreshPlaylistAdapter passes it to the
 * adapter, so row taps arrive at onItemClick and long presses at onCreateContextMenu.
 */
public class Audio590519 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnContextMenuListener
{
	/**
	 * Set when the framework asks to retain a non-configuration instance, and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Shared by all instances: it is created in the static block below, and isParentReachable asks
	 * it whether a parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker helper;
	
	@Override
	protected boolean isParentReachable()
	{
		return helper.isParentReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}
	
	static
	{
		helper = new AndromoActivity.ParentChecker();
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	private static boolean sNeedsRefresh;
	private LocalBroadcastManager broadcastManager;
	
	static
	{
		sNeedsRefresh = true;
	}
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while track-info dialog 2 is meant to be showing. It is saved and restored with the
	 * instance state, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Remembers that the refresh action should show progress once the menu exists.
	 * hideRefreshAction sets it while refreshMenuItem is still null, and onCreateOptionsMenu
	 * applies it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * turns out to be expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the playlist comes from the manager service's saved or expanded file rather than
	 * being built directly from the resource arrays.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	private int toolbarSwatchColor;
	/**
	 * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState only while
	 * the dialog is shown, and onMetadataLoaded resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Initial tint until applyToolbarColors derives a value from the toolbar theme or from a
	 * swatch text color; inactiveColor starts with the same value.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * bindRequested is set as soon as bindService is called, before the connection callback sets
	 * serviceBound. This stops onStart from binding twice and lets onStop release a bind that has
	 * not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches checked twice: once when the context and options menus are built, and again
	 * when an item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationSoundEnabled = true;
	private boolean alarmSoundEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Display rotation captured at the end of onCreate; it stays -1 if no display was returned.
	 */
	private int lastRotation = -1;
	
	/**
	 * A colorOverride of -1 means the active color comes from the toolbar theme's text color; if
	 * no toolbar theme resolves, activeColor keeps its previous value. The inactive color is
	 * recomputed from the theme's secondary text color relative to the active one, so a swatch
	 * text color also gets a dimmed companion. Playback buttons and time labels get the active
	 * color. Shuffle and repeat start with the inactive color until their update methods retint
	 * them.
	 */
	private void applyToolbarColors(int colorOverride) {
		if (colorOverride == -1) {
			final int themeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
			}
		}
		else {
			this.activeColor = colorOverride;
		}
		// Falls back to the active color when no toolbar theme is available.
		this.inactiveColor = this.activeColor;
		final int themeRes = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), this.activeColor);
		}
		final ImageView playImage = (ImageView)this.findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView)this.findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleText = (TextView)this.findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(this.activeColor);
		}
		final TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.activeColor);
		}
		final ImageView prevImage = (ImageView)this.findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView)this.findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleImage = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatImage = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(this.activeColor);
		}
	}
	
	/**
	 * A toolbarColor of -1 leaves the music controls' background unchanged. textColor goes
	 * straight to applyToolbarColors, where -1 again means the theme colors are used.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
		if (toolbarColor != -1) {
			this.toolbarSwatchColor = toolbarColor;
			final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarSwatchColor);
			}
		}
		this.applyToolbarColors(textColor);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio590519_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	/**
	 * Always yields "audio_event", because "Audio" lowercased is "audio".
	 */
	private static String analyticsAudioEvent() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Stays -1 until onCreate fills it from ResourceHelper.getAppNameResId. It is later passed to
	 * ResourceHelper.getAppName for the share fallback text.
	 */
	int playerType = -1;
	/**
	 * -1 means nothing is pending. Otherwise it holds request code 1, 2 or 3 (ringtone,
	 * notification sound, alarm), and pendingPermissionArg holds the track index. Both survive the
	 * settings screen and the permission dialog until they are consumed or cancelled.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionArg = -1;
	/**
	 * Reads the stored enum name, using OFF's name when the key is absent. valueOf throws
	 * IllegalArgumentException if the stored string is not a RepeatMode constant. The method
	 * returns null only when no preferences object is available.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		final SharedPreferences playerPreferences = this.getPlayerPreferences();
		Playlist.RepeatMode repeatMode = null;
		if (playerPreferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(playerPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	
	/**
	 * Applies the mode everywhere it is held: the service, the local playlist, the repeat
	 * indicator and the preferences file, so getRepeatMode reads it back next time. commit()
	 * writes synchronously. A null or empty message shows no toast, which is how the options menu
	 * calls it.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		this.updateRepeatIndicator(repeatMode);
		final SharedPreferences playerPreferences = this.getPlayerPreferences();
		if (playerPreferences != null) {
			final SharedPreferences.Editor edit = playerPreferences.edit();
			if (edit != null) {
				// repeatMode must be non-null because name() is called on it.
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * Private preferences file shared by the repeat and shuffle settings. It is separate from the
	 * getPreferences file that holds the list scroll state.
	 */
	private SharedPreferences getPlayerPreferences() {
		return this.getSharedPreferences("com.valterio.laguhits2019.offline.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Same as loadRepeatModePref, but the default is SEQUENTIAL and an unknown stored name makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleModePref() {
		final SharedPreferences playerPreferences = this.getPlayerPreferences();
		Playlist.ShuffleMode shuffleMode = null;
		if (playerPreferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(playerPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return shuffleMode;
	}
	
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType podcastPlayerType = PlayerType.STREAM;
	private Toast toast = null;
	
	/**
	 * Switching to SHUFFLE reorders the local playlist. The service's playlist is shuffled only
	 * when it does not already share the local order, so a list held by both is not shuffled
	 * twice. Switching to SEQUENTIAL only changes the mode field; no original order is restored
	 * here.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Example: the service holds the same list object that was just shuffled above.
			// hasSameOrder is then true, so no second shuffle happens.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
				playlist.shuffle();
			}
		}
		this.updateShuffleIndicator(shuffleMode);
		final SharedPreferences playerPreferences = this.getPlayerPreferences();
		if (playerPreferences != null) {
			final SharedPreferences.Editor edit = playerPreferences.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}
	
	/**
	 * The stored preference wins. The local playlist, then the service, then SEQUENTIAL are
	 * consulted only when loadShuffleModePref returned null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		final Playlist.ShuffleMode loadShuffleModePref = this.loadShuffleModePref();
		Playlist.ShuffleMode shuffleMode;
		if ((shuffleMode = loadShuffleModePref) == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			}
			else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * Same precedence as getShuffleMode: preference first, then local playlist, then service, then
	 * OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final Playlist.RepeatMode loadRepeatModePref = this.loadRepeatModePref();
		Playlist.RepeatMode repeatMode;
		if ((repeatMode = loadRepeatModePref) == null) {
			if (this.playlist != null) {
				repeatMode = this.playlist.repeatMode;
			}
			else if (this.audioService != null) {
				repeatMode = this.audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}
	
	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}
	
	/**
	 * Sets up the controls and the list, restores any saved dialog and title state, then either
	 * asks the manager service for an expandable playlist or builds a fixed playlist from the
	 * resource arrays at once. The service binding itself waits until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio590519_activity_title);
		// The controls layout is inflated in place of the stub. With NO_ID, the inflated root
		// keeps the id declared in its own layout instead of taking the stub's.
		final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The play and pause buttons are cached in fields because setPlayPauseVisibility toggles
		// them on every state change; the other buttons only need a click listener.
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip measuring itself again when the adapter's contents
		// change.
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.playerType == -1) {
			this.playerType = ResourceHelper.getAppNameResId(this);
		}
		// True when the track info dialog was showing or its info was still being loaded
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			// The key must stay identical to the one written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A restored item means the track info lookup was still running, so the info counts as
			// pending even if the dialog flag was false.
			this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			// Re-applies the last title so that, after recreation, the title text matches the
			// restored statusText.
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}
		final Intent intent = this.getIntent();
		if (intent != null) {
			// -1 when the launching intent asks for no automatic playback. refreshPlaylistAdapter
			// or onServiceConnected consumes it, whichever first finds both a playlist and a
			// service.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// While the manager service is already loading or expanding, no new request is started;
		// its broadcast later delivers the playlist to PlaylistManagerReceiver.
		if (!Audio590519_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio590519_track_types, R.array.Audio590519_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// The maximum age is 86400000 ms (24 hours) in the normal case, and 0 when the
				// track info dialog was showing or its lookup was pending before recreation.
				this.loadPlaylistAsync(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			}
			else {
				final Playlist.Builder builder = new Playlist.Builder(this);
				// Uses the same playlist id string as startPlaylistExpansion.
				builder.id = "Audio590519/playlist_1";
				final Playlist.Builder trackBuilder = builder.addTracks(this, R.array.Audio590519_track_files, R.array.Audio590519_track_titles, R.array.Audio590519_track_descriptions, R.array.Audio590519_track_types);
				trackBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
				trackBuilder.shuffleMode = this.getShuffleMode();
				trackBuilder.repeatMode = this.getRepeatMode();
				trackBuilder.activityClassName = this.getClass().getName();
				this.playlist = trackBuilder.build();
				this.refreshPlaylistAdapter();
			}
		}
		else {
			// Only a fresh start recomputes these values; after recreation the values restored
			// from the bundle are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio590519_track_types, R.array.Audio590519_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			// Shows progress on the refresh action while expansion runs; hideRefreshAction defers
			// this until the menu exists.
			if (Audio590519_PlaylistManager.isExpanding(this)) {
				this.hideRefreshAction();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
		// "window" is the value of Context.WINDOW_SERVICE.
		final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
		// -1 selects the theme-derived colors; onToolbarSwatchReady may replace them later.
		this.applyToolbarColors(-1);
	}
	
	/**
	 * A missing TelephonyManager counts as capable. Otherwise any phone type other than 0
	 * (PHONE_TYPE_NONE) counts. The result hides the ringtone option and refuses ringtone requests
	 * on devices without telephony.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}
	
	/**
	 * Binds AudioService with an explicit intent and BIND_AUTO_CREATE, so the service is created
	 * if needed, and the connection callback then fills audioService. Each receiver is registered
	 * only while its field is null, which pairs one registration here with one unregistration in
	 * onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();
		this.podcastPlayerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			final Intent intent = new Intent("com.example.laguhits2019.offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.example.laguhits2019.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.example.laguhits2019.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.example.laguhits2019.offline.broadcast.ERROR");
			// These receivers go through LocalBroadcastManager, so only in-process broadcasts sent
			// through the same manager arrive, and the broadcasts must carry the DEFAULT category.
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.example.laguhits2019.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		// Also runs before the service connects; with audioService still null it puts the controls
		// into the idle state.
		this.updatePlaybackUi();
	}
	
	/**
	 * Only expandable lists are refreshed here. If the manager reports EXPANDED, the list is
	 * expanded again and the method returns. If it reports SAVED, the list is reloaded with a
	 * 24-hour maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.resume();
			final PlaylistStatus status = Audio590519_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.startPlaylistExpansion();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				this.loadPlaylistAsync(86400000L);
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
	 * The scroll position and player state are written on every pause, so restoreListScroll can
	 * use them the next time the adapter is refreshed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		this.saveListState();
		this.retainingInstance = false;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds, unregisters all three receivers and drops the
	 * cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// The blink restarts from onServiceConnected once the next start binds again.
		this.showTimeViews();
		if (this.playlistExpandable && !Audio590519_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		if (this.cacheStateTask != null) {
			this.cacheStateTask.cancel(true);
			this.cacheStateTask = null;
		}
		// A bind that was requested but has not connected yet is released too, and both flags are
		// reset so the next onStart binds afresh.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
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
		// These views are looked up again on demand: setTrackTitle and updatePlaybackUi fill them
		// back in.
		this.trackTitleView = null;
		this.seekBar = null;
		// Collapses any refresh progress, so the next start begins with the plain refresh action.
		this.showRefreshAction();
	}
	
	/**
	 * Cancels a running metadata lookup, then drops the pending item and the service reference
	 * before the base class finishes.
	 */
	@Override
	public void onDestroy() {
		if (this.metadataTask != null) {
			this.metadataTask.cancel(true);
			this.metadataTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Every key written here is read back in onCreate's savedInstanceState branch, so a rename
	 * must change both places.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is captured only while the dialog is on screen. Otherwise no key is
		// written, and onCreate's default of 0 applies.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Publishes, through setCurrentPlaylist, a playlist built without adding tracks here; it
	 * carries this screen's id, refresh mode, shuffle and repeat modes and class name. It then
	 * starts an EXPAND request naming the resource arrays to expand from and the JSON file to save
	 * into. The outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast in
	 * PlaylistManagerReceiver, and the refresh action shows progress until then.
	 */
	private void startPlaylistExpansion() {
		final Intent intent = new Intent("com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio590519_PlaylistManager.class);
		final Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio590519/playlist_1";
		builder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		// Static state on the manager class; PlaylistManagerReceiver later reads the result back
		// through getCurrentPlaylist.
		Audio590519_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590519_track_files);
		intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590519_track_titles);
		intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590519_track_descriptions);
		intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590519_track_types);
		intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio590519_playlist.json");
		intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.hideRefreshAction();
	}
	
	/**
	 * Creates the adapter once, with this activity as its click and context listener; after that
	 * it only swaps the playlist. It then restores the saved scroll position. If both a playlist
	 * and a service exist, it runs any pending auto-play: the track index from the launching
	 * intent, or track 0 when autoPlayPending is set.
	 */
	private void refreshPlaylistAdapter() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio590519));
		}
		else {
			final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
			if (audioListAdapter != null) {
				audioListAdapter.setPlaylist(this.playlist);
			}
		}
		this.restoreListScroll();
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack < 0) {
				if (!this.autoPlayPending) {
					return;
				}
				final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
				// Plays only when the service is stopped, or paused on a different list, so a
				// paused session of this list is not restarted.
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
					this.playTrack(0);
				}
			}
			else {
				// Example: autoPlayTrack 3 with the service stopped plays track 3. If the service
				// is paused on this same list, nothing plays. In both cases autoPlayTrack is reset
				// to -1.
				final boolean sameAs = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			this.autoPlayPending = false;
		}
	}
	
	/**
	 * Negative positions from the adapter are ignored; any other position plays that track and
	 * logs a Play event.
	 */
	@Override
	public final void onItemClick(final int currentIndex) {
		if (currentIndex < 0) {
			return;
		}
		this.playTrack(currentIndex);
		analyticsAudioEvent();
		this.getActivityTitleForAnalytics();
		Analytics.trackEvent("Audio", "Play", "Audio590519");
	}
	
	/**
	 * Sets the current index on the local playlist first, then hands the whole playlist to the
	 * service and sends a play intent carrying the index. The item is looked up through the
	 * adapter, so nothing is sent when there is no adapter or the index does not resolve to an
	 * item. If the service is not bound yet, the same intent is used to bind, and the UI refresh
	 * is left to onServiceConnected.
	 */
	private void playTrack(final int currentIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(currentIndex);
		}
		final AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
		final AudioItem audioItem = audioListAdapter != null ? (AudioItem)audioListAdapter.getItem(currentIndex) : null;
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", currentIndex);
			this.startService(intent);
			// Cleared so that updatePlaybackUi treats the title as unset and takes the service's
			// now-playing text.
			this.trackTitleView = null;
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			this.updatePlaybackUi();
		}
	}
	
	/**
	 * getPreferences(MODE_PRIVATE) is this activity's private file, separate from the player
	 * preferences.
	 */
	private void restoreListScroll() {
		final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			// Defaults to row 0 when no position has been saved.
			final int listIndex = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * The layout manager returns -1 when no row is completely visible, for example with an empty
	 * list, and 0 is stored instead. The player state and current track are written only when a
	 * playlist exists.
	 */
	private void saveListState() {
		if (this.layoutManager != null) {
			int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (findFirstCompletelyVisibleItemPosition == -1) {
				findFirstCompletelyVisibleItemPosition = 0;
			}
			final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}
	
	/**
	 * With sharing enabled, the share item is pinned to the toolbar with its icon; otherwise it is
	 * removed. The refresh item is kept only when needRefreshAction is set, and it is stored so
	 * hideRefreshAction and showRefreshAction can expand or collapse it. A deferred progress
	 * request is applied now. The base class's three-argument variant completes the menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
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
			if (this.startProgressWhenReady) {
				this.hideRefreshAction();
			}
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}
	
	/**
	 * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
	 * are checked, so changes made with the toolbar buttons also show up here.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				final MenuItem shuffleChoice = shuffleMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleChoice != null) {
					shuffleChoice.setChecked(true);
				}
			}
		}
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				final MenuItem repeatChoice = repeatMenu.findItem(this.getRepeatModeMenuID(this.getRepeatMode()));
				if (repeatChoice != null) {
					repeatChoice.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Any mode other than ONE_TRACK and ALL_TRACKS maps to the repeat-off entry.
	 */
	private int getRepeatModeMenuID(final Playlist.RepeatMode repeatMode) {
		switch (repeatMode) {
		case ONE_TRACK: {
			return R.id.repeat_mode_single;
		}
		case ALL_TRACKS: {
			return R.id.repeat_mode_all;
		}
		default: {
			return R.id.repeat_mode_off;
		}
		}
	}
	
	/**
	 * Items not handled here, and the shuffle entries, which report false after applying their
	 * mode, fall through to super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		// Shows the no-current-track toast whatever is playing.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.refresh: {
			// The scroll position is saved before expansion replaces the list, so
			// refreshPlaylistAdapter can return to it.
			this.saveListState();
			this.startPlaylistExpansion();
			analyticsAudioEvent();
			this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Refresh", "Audio590519");
			handled = true;
			break;
		}
		// The repeat entries need a local playlist; without one they report the item as unhandled
		// and change no mode.
		case R.id.repeat_mode_all: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_off: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		case R.id.repeat_mode_single: {
			if (this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		}
		// Prefers the service's now-playing text, ignoring the no_track placeholder, then appends
		// the URI of a remote item. Without a service track, it describes the local current item.
		// An empty result falls back to the listening_to text with the app name. Example:
		// now-playing "Song" and a remote URI u give the listening_to text for "Song", then a
		// space, then u.
		case R.id.share: {
			String message = "";
			if (this.audioService != null && this.audioService.hasTrack()) {
				final String nowPlayingText = this.audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
					message = this.getString(R.string.listening_to, nowPlayingText);
				}
				final AudioItem currentItem = this.audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			}
			else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				message = this.buildListeningToText(this.playlist.getCurrentItem());
			}
			final String text = message.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.playerType)) : message;
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			intent.putExtra("android.intent.extra.TEXT", text);
			this.startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off: {
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		}
		case R.id.shuffle_mode_on: {
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		// Stops through the service's own stop action; without a bound service the item is still
		// reported as handled.
		case R.id.stop: {
			if (this.audioService != null) {
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			handled = true;
			break;
		}
		default: {
			handled = false;
			break;
		}
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * True only when both the service and the local playlist exist and the service's playlist
	 * matches the local one. Most UI updates, and all AudioServiceReceiver handling, depend on it.
	 */
	private boolean isPlaylistPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Cancelled and cleared in onStop; its activity field must be set before it runs.
	 */
	private CacheStateUpdateTask cacheStateTask;
	/**
	 * The track whose info dialog 3 is loading. It is saved under GettingTrackInfo, so the lookup
	 * starts again after recreation.
	 */
	AudioItem pendingItem;
	MetadataTask metadataTask;
	/**
	 * isNewStatus compares against this value, and it is saved and restored with the instance
	 * state. Being volatile, a write from another thread becomes visible to the UI thread.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Each entry encodes its action in the group id (6 info, 1 ringtone, 2 notification sound, 3
	 * alarm, 4 share) and the track index in the item id; onContextItemSelected decodes both.
	 * Nothing is added for an invalid index. The info entry needs a non-null item, and the
	 * ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateContextMenu(final ContextMenu menu, final int index) {
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			final AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationSoundEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmSoundEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; a null URI is never new.
	 */
	private boolean isNewStatus(final String url) {
		return url != null && !url.equals(this.lastBadHtml);
	}
	
	/**
	 * Below API 23 there is no runtime grant, so writing settings counts as allowed; from API 23
	 * on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}
	
	/**
	 * Stores the pending action, then asks the user to open the system write-settings screen. Only
	 * the positive button (-1, BUTTON_POSITIVE) launches it, with request code 50, which
	 * onActivityResult checks. The negative button and a cancel clear the pending action.
	 */
	private void requestWriteSettingsThenSet(final int pendingPermissionRequest, final int pendingPermissionArg) {
		this.pendingPermissionRequest = pendingPermissionRequest;
		this.pendingPermissionArg = pendingPermissionArg;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
				case -1: {
					final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.valterio.laguhits2019.offline"));
					Audio590519.this.startActivityForResult(intent, 50);
					return;
				}
				default: {
					Audio590519.this.pendingPermissionRequest = -1;
					Audio590519.this.pendingPermissionArg = -1;
					return;
				}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				Audio590519.this.pendingPermissionRequest = -1;
				Audio590519.this.pendingPermissionArg = -1;
			}
		});
	}

	/**
	 * If the storage write permission is missing, it shows a rationale dialog when the system asks
	 * for one, or requests the permission directly with the pending request code;
	 * onRequestPermissionsResult then finishes the job. When the permission is already granted, it
	 * acts at once. Request codes map to setAsRingtone types as 1 to 1, 2 to 2 and 3 to 4,
	 * matching getRingtoneTypeName's ringtone, notification sound and alarm sound.
	 */
	private void requestStoragePermissionThenSet(final int pendingPermissionRequest, final int pendingPermissionArg) {
		this.pendingPermissionRequest = pendingPermissionRequest;
		this.pendingPermissionArg = pendingPermissionArg;
		// 0 is PERMISSION_GRANTED.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case -1: {
							ActivityCompat.requestPermissions(Audio590519.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio590519.this.pendingPermissionRequest);
							return;
						}
						default: {
							Audio590519.this.pendingPermissionRequest = -1;
							Audio590519.this.pendingPermissionArg = -1;
							return;
						}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						Audio590519.this.pendingPermissionRequest = -1;
						Audio590519.this.pendingPermissionArg = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
			return;
		}
		switch (pendingPermissionRequest) {
		case 1: {
			this.setAsRingtone(pendingPermissionArg, 1);
			break;
		}
		case 2: {
			this.setAsRingtone(pendingPermissionArg, 2);
			break;
		}
		case 3: {
			this.setAsRingtone(pendingPermissionArg, 4);
			break;
		}
		default: {
			break;
		}
		}
		// Cleared only after acting. The early-return paths keep the pending values, so the
		// permission result can still use the track index.
		this.pendingPermissionRequest = -1;
		this.pendingPermissionArg = -1;
	}

	/**
	 * One listener serves both buttons, so it must branch on the button it receives.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}
	
	/**
	 * Acts only when the first result is a grant; an empty results array, as with an interrupted
	 * request, does nothing. The pending action is cleared in every case, including unrelated
	 * codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsRingtone(this.pendingPermissionArg, 1);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsRingtone(this.pendingPermissionArg, 2);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				this.setAsRingtone(this.pendingPermissionArg, 4);
			}
			break;
		}
		default: {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionArg = -1;
	}
	
	/**
	 * Decodes the group id as the action and the item id as the track index. Ringtone-type groups
	 * first need the write-settings grant and then the storage permission, and each path ends in
	 * setAsRingtone. Groups 11 to 19 drive caching and playback of the chosen track through the
	 * cache and audio services.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		// Items with id -1 are left to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(menuItem);
		}
		final int groupId = menuItem.getGroupId();
		switch (groupId) {
		// Shows the progress dialog; onPrepareDialog(3) then starts the metadata lookup for
		// pendingItem.
		case 6: {
			if (this.playlist != null) {
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					this.pendingItem = item;
					this.showDialog(3);
				}
			}
			break;
		}
		case 1: {
			if (this.ringtoneEnabled) {
				// Example: on API 23 or later without the grant, the settings screen opens first,
				// and onActivityResult resumes with the storage step.
				if (this.canWriteSettings()) {
					this.requestStoragePermissionThenSet(1, itemId);
					break;
				}
				this.requestWriteSettingsThenSet(1, itemId);
			}
			break;
		}
		case 2: {
			if (this.notificationSoundEnabled) {
				if (this.canWriteSettings()) {
					this.requestStoragePermissionThenSet(2, itemId);
					break;
				}
				this.requestWriteSettingsThenSet(2, itemId);
			}
			break;
		}
		case 3: {
			if (this.alarmSoundEnabled) {
				if (this.canWriteSettings()) {
					this.requestStoragePermissionThenSet(3, itemId);
					break;
				}
				this.requestWriteSettingsThenSet(3, itemId);
			}
			break;
		}
		case 4: {
			if (this.shareEnabled) {
				Intent intent = null;
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(itemId);
					if (item != null) {
						final String message = this.buildListeningToText(item);
						final String text = message.length() == 0 ? this.getString(R.string.listening_to, ResourceHelper.getAppName(this, this.playerType)) : message;
						intent = new Intent("android.intent.action.SEND");
						intent.setType("text/plain");
						intent.putExtra("android.intent.extra.TEXT", text);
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
			break;
		}
		// Download and play, for remote non-live items only. A play intent for AudioService, which
		// also carries a PendingIntent to reload the saved playlist, is wrapped in a
		// PendingIntent. That is handed to the cache service as the autoplay intent, directly when
		// the service is bound or through a DOWNLOAD start intent.
		case 11: {
			if (this.playlist != null) {
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null && item.isRemote() && !item.source.isLive()) {
					// Separate request codes keep the two PendingIntents distinct. PendingIntents
					// built from equal intents with the same request code count as the same one,
					// and extras alone do not tell them apart.
					final int requestCode = RequestCodeGenerator.next();
					final Playlist playlist = this.playlist;
					final String title = item.title;
					final Intent playIntent = new Intent("com.example.laguhits2019.offline.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_MANAGER_PREFIX", Audio590519_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.example.laguhits2019.offline.extra.TITLE", title);
					}
					final Intent loadIntent = Audio590519_PlaylistManager.createLoadIntent(this, "Audio590519_playlist.json");
					playIntent.putExtra("com.example.laguhits2019.offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
					final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent != null) {
						if (this.cacheService != null) {
							this.cacheService.enqueueDownload(item.uri, false, true, autoplayIntent);
						}
						else {
							final Intent downloadIntent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
							this.startService(downloadIntent);
						}
						analyticsAudioEvent();
						this.getActivityTitleForAnalytics();
						Analytics.trackEvent("Audio", "Play", "Audio590519");
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		}
		// Download without autoplay, for remote non-live items; it goes through the bound cache
		// service or through a DOWNLOAD start intent.
		case 12: {
			if (this.playlist != null) {
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null && item.isRemote() && !item.source.isLive()) {
					if (this.cacheService != null) {
						this.cacheService.download(item.uri);
					}
					else {
						final Intent downloadIntent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", item.uri);
						downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", false);
						this.startService(downloadIntent);
					}
				}
			}
			break;
		}
		// Cancelling a download needs a bound cache service; without one nothing happens.
		case 13: {
			if (this.playlist != null && this.cacheService != null) {
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					this.cacheService.cancelDownload(item.uri);
				}
			}
			break;
		}
		// Groups 14 and 15 behave the same: they play the chosen track and log a Play event.
		case 14: {
			this.playTrack(itemId);
			analyticsAudioEvent();
			this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio590519");
			break;
		}
		case 15: {
			this.playTrack(itemId);
			analyticsAudioEvent();
			this.getActivityTitleForAnalytics();
			Analytics.trackEvent("Audio", "Play", "Audio590519");
			break;
		}
		// Pause and stop act only when the service plays this list and the chosen row is its
		// current track.
		case 16: {
			if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
				this.audioService.startIndex = 0;
				this.audioService.setAutoStart(false);
				this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
			break;
		}
		case 17: {
			if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
				this.audioService.startIndex = 0;
				this.audioService.setAutoStart(false);
				this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
			break;
		}
		// Resets the track's stored progress to 0 and seeks the playing track to 0 when it is the
		// current one. Rows are redrawn only when something changed, and for a track that is not
		// current that needs the cache service.
		case 18: {
			if (this.audioService != null && this.playlist != null) {
				boolean changed = false;
				if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoStart(false);
					this.audioService.seekTo(0);
					if (this.cacheService != null) {
						this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
					}
					changed = true;
				}
				else if (this.cacheService != null) {
					this.cacheService.setProgress(this.playlist.uriAt(itemId), 0);
					changed = true;
				}
				if (changed) {
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		// Deletes the cached copy through the bound cache service, or through a DELETE start
		// intent when the service is not bound.
		case 19: {
			if (this.playlist != null) {
				final AudioItem item = this.playlist.getItem(itemId);
				if (item != null) {
					if (this.cacheService != null) {
						this.cacheService.deleteCache(item.uri);
					}
					else {
						final Intent deleteIntent = new Intent("com.example.laguhits2019.offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", item.uri);
						this.startService(deleteIntent);
					}
				}
			}
			break;
		}
		default: {
			return super.onContextItemSelected(menuItem);
		}
		}
		// Every group handled above counts as consumed, even when a guard skipped the action.
		return true;
	}

	/**
	 * Needs a bound cache service and a non-empty name. The cache service turns the name into a
	 * path before the file system is checked.
	 */
	static boolean cacheFileExists(final Audio590519 activity, final String path) {
		return activity.cacheService != null && path != null && path.length() > 0 && new File(activity.cacheService.getPath(path)).exists();
	}
	
	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; closing it with OK or by cancelling clears showingTrackInfo. Dialog 3
	 * is an indeterminate progress dialog. When a lookup is running, cancelling it stops the
	 * lookup and removes the dialog, so the next showDialog(3) builds it fresh.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case 2: {
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					Audio590519.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					Audio590519.this.showingTrackInfo = false;
				}
			}).create();
		}
		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (Audio590519.this.metadataTask != null) {
						Audio590519.this.metadataTask.cancel(true);
						Audio590519.this.metadataTask = null;
						Audio590519.this.pendingItem = null;
						Audio590519.this.removeDialog(3);
					}
				}
			});
			return progressDialog;
		}
		default: {
			return super.onCreateDialog(id);
		}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Does not call the base implementation, so any base behaviour for the user leaving the screen
	 * is skipped.
	 */
	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Dialog 2 fills each section from the trackInfo fields, hiding the heading, divider and text
	 * when a field is null or empty; a missing title shows the no-title string. Dialog 3 starts
	 * the metadata lookup that fits the item: a status fetch for a live stream, a read through an
	 * asset descriptor, or a file read.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					}
					else {
						titleView.setText(this.getString(R.string.track_has_no_title));
					}
				}
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(this.trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(this.trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(this.trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(this.trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(this.trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						// The scroll restore is posted so it runs after the dialog's layout pass,
						// when the content has a height to scroll into.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio590519.this.trackInfoScrollY);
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem pendingItem = this.pendingItem;
			if (pendingItem != null) {
				// For live items, the fetch runs only when isNewStatus reports a new URI;
				// otherwise the dialog is filled from the item alone with an empty result.
				if (pendingItem.source.isLive()) {
					if (this.isNewStatus(pendingItem.uri)) {
						this.pendingItem = pendingItem;
						final Audio590519_TrackInfoFetchListener fetchListener = new Audio590519_TrackInfoFetchListener(this, pendingItem);
						final LoadCallbacks liveTask = new LoadCallbacks(fetchListener);
						this.metadataTask = liveTask;
						liveTask.execute(new String[] { pendingItem.uri });
					}
					else {
						this.onMetadataLoaded(pendingItem, DownloadResult.empty());
					}
				}
				else {
					this.pendingItem = pendingItem;
					final Audio590519_TrackInfoListener infoListener = new Audio590519_TrackInfoListener(this, pendingItem);
					if (pendingItem.isAsset()) {
						final AssetMetadataTask assetTask = new AssetMetadataTask(infoListener);
						this.metadataTask = assetTask;
						try {
							final String url = pendingItem.uri;
							final String folder = this.playlist != null ? this.playlist.folder : null;
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder uses the uri unchanged.
							final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
						}
						catch (IOException ex) {
							ex.printStackTrace();
							this.metadataTask = null;
							this.pendingItem = null;
							if (this.handler != null) {
								this.handler.post(new Audio590519_ShowTrackInfoTask(this, pendingItem));
							}
						}
					}
					else {
						final FileMetadataTask fileTask = new FileMetadataTask(infoListener);
						this.metadataTask = fileTask;
						fileTask.execute(new String[] { pendingItem.uri });
					}
				}
			}
			else if (this.handler != null) {
				this.handler.post(new Audio590519_TrackInfoErrorTask(this));
			}
		}
	}
	
	private View trackInfoView;
	
	/**
	 * Request 50 returns from the write-settings screen. If the grant now holds and an action is
	 * pending, the storage step runs next; otherwise the pending action is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (this.canWriteSettings()) {
				if (this.pendingPermissionRequest != -1 && this.pendingPermissionArg != -1) {
					this.requestStoragePermissionThenSet(this.pendingPermissionRequest, this.pendingPermissionArg);
				}
			}
			else {
				this.pendingPermissionRequest = -1;
				this.pendingPermissionArg = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Static entry that forwards to the instance method, for callers holding only an activity
	 * reference.
	 */
	static void onMetadataLoaded(final Audio590519 activity, final AudioItem audioItem, final DownloadResult downloadResult) {
		activity.onMetadataLoaded(audioItem, downloadResult);
	}
	
	/**
	 * Clears the task state at once, then, through the handler, removes progress dialog 3, fills
	 * the track info fields and shows dialog 2. An empty result, compared by identity with
	 * DownloadResult.empty(), uses only the item's title and description. Otherwise the song title
	 * goes below the item title after a blank line, and the stream status lines are built from the
	 * result. Example: title "Radio" and song "Tune" give "Radio", two line separators, then
	 * "Tune".
	 */
	private void onMetadataLoaded(final AudioItem audioItem, final DownloadResult downloadResult) {
		this.metadataTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio590519.this.removeDialog(3);
					if (downloadResult == null || downloadResult == DownloadResult.empty()) {
						Audio590519.this.trackInfoTitle = audioItem.title;
						Audio590519.this.trackInfoShoutcast = "";
					}
					else {
						final String newline = System.getProperty("line.separator");
						if (downloadResult.getSongTitle().length() > 0) {
							Audio590519.this.trackInfoTitle = audioItem.title + newline + newline + downloadResult.getSongTitle();
						}
						else {
							Audio590519.this.trackInfoTitle = audioItem.title;
						}
						// A non-zero status selects the online text, and 0 selects the offline
						// text; the listener counts and bitrate each follow on their own line.
						Audio590519.this.trackInfoShoutcast = Audio590519.this.getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + Audio590519.this.getString(R.string.metadata_current_listeners, downloadResult.currentListeners, downloadResult.uniqueListeners) + newline + Audio590519.this.getString(R.string.metadata_peak_listeners, downloadResult.peakListeners) + newline + Audio590519.this.getString(R.string.metadata_max_listeners, downloadResult.maxListeners) + newline + Audio590519.this.getString(R.string.metadata_bitrate, downloadResult.bitrate);
					}
					Audio590519.this.trackInfoArtist = "";
					Audio590519.this.trackInfoAlbum = "";
					Audio590519.this.trackInfoYear = "";
					Audio590519.this.trackInfoDescription = audioItem.description;
					Audio590519.this.trackInfoScrollY = 0;
					Audio590519.this.showingTrackInfo = true;
					Audio590519.this.showDialog(2);
					Audio590519.this.isNewStatus(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and, for type 1 only, a device with telephony. Each failed check shows a toast. On success,
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(final int index, final int type) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(index)) {
					item = this.playlist.getItem(index);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.source.isLive()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (this.hasTelephony() || type != 1) {
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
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
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the exact mounted state counts; a read-only mount does not.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Accepts only 1, 2 and 4; any other type throws IllegalArgumentException, so callers must
	 * pass a mapped type.
	 */
	private String getRingtoneTypeName(final int type) {
		switch (type) {
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		case 1: {
			return this.getString(R.string.ringtone);
		}
		case 2: {
			return this.getString(R.string.notification_sound);
		}
		case 4: {
			return this.getString(R.string.alarm_sound);
		}
		}
	}
	
	/**
	 * Example: title "Song", artist "A" and album "B" give "Song (A, B)". When isRemote() is
	 * true the URL follows after a space. Without a title only the URL is used; a null item gives
	 * an empty argument.
	 */
	private String buildListeningToText(final AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				final String artist = audioItem.artist;
				final String album = audioItem.album;
				final String year = audioItem.year;
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				// Missing parts are skipped without stray commas. Example: with no artist, album
				// "B" and year "1999" give "Song (B, 1999)", and a year alone gives "Song (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					String info = title + " (";
					if (hasArtist) {
						info += artist;
						if (hasAlbum) {
							info = info + ", " + album;
						}
						if (hasYear) {
							info = info + ", " + year;
						}
					}
					else if (hasAlbum) {
						info += album;
						if (hasYear) {
							info = info + ", " + year;
						}
					}
					else if (hasYear) {
						info += year;
					}
					message = info + ")";
				}
				else {
					message = title;
				}
				if (audioItem.isRemote()) {
					String prefix = message;
					if (message.length() > 0) {
						prefix = message + " ";
					}
					message = prefix + audioItem.uri;
				}
			}
			else {
				final String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					message = audioItem.uri;
				}
			}
		}
		return this.getString(R.string.listening_to, message);
	}
	
	/**
	 * Play resends the local playlist and its current index (0 without a playlist) to the service.
	 * Prev and next go to the service when it plays this list; otherwise they only move the local
	 * current index and redraw the rows, so nothing starts playing. Shuffle toggles between
	 * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each with a toast.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.example.laguhits2019.offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					analyticsAudioEvent();
					this.getActivityTitleForAnalytics();
					Analytics.trackEvent("Audio", "Play", "Audio590519");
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
				if (this.isPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next) {
				if (this.isPlaylistPlaying()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
					return;
				}
				if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				}
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle) {
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
					return;
				}
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				switch (this.getRepeatMode()) {
				case OFF: {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					return;
				}
				case ONE_TRACK: {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					return;
				}
				case ALL_TRACKS: {
					this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
				}
			}
		}
	}
	
	// Shows the progress state of the refresh action, or defers it until the menu exists
	private void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
			return;
		}
		this.startProgressWhenReady = true;
	}
	
	/**
	 * Also clears any deferred request, so a later onCreateOptionsMenu does not start progress.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}
	
	/**
	 * Looks the seek bar up on every call, since onStop drops it. When the service plays this
	 * list, the bar's maximum becomes the track duration and its progress the current position; -1
	 * from the service shows 0:00. While playing, progressRunnable is posted to run after 1000 ms.
	 * Otherwise the bar is disabled, both labels reset to 0:00 and the title shows the no_track
	 * text.
	 */
	private void updatePlaybackUi() {
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && this.isPlaylistPlaying()) {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					this.seekBar.setMax(this.audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached, no status text exists, or the title shows the no_track placeholder,
					// so an error message set by the receiver is kept.
					if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					final int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						this.setTotalTimeText("0:00");
					}
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressRunnable, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// A listener is attached on every call. Only user drags seek, and only while this
				// list is the one playing; the time label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
						if (fromUser && Audio590519.this.audioService != null) {
							if (Audio590519.this.isPlaylistPlaying()) {
								Audio590519.this.audioService.seekTo(progress);
							}
							Audio590519.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar bar) {
					}
				});
				this.setPlayPauseVisibility(this.audioService.isPlaying());
				return;
			}
			this.seekBar.setEnabled(false);
			this.seekBar.setProgress(0);
			this.setPlayPauseVisibility(false);
			this.setCurrentTimeText("0:00");
			this.setTotalTimeText("0:00");
			this.setTrackTitle(this.getString(R.string.no_track));
			this.showTimeViews();
			final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	private void loadPlaylistAsync(final long maxAgeMillis) {
		final Intent intent = new Intent("com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.action.LOAD", null, this, Audio590519_PlaylistManager.class);
		intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio590519_playlist.json");
		intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(intent);
	}
	
	private void savePlaylist() {
		final Intent intent = new Intent("com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.action.SAVE", null, this, Audio590519_PlaylistManager.class);
		intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", "Audio590519_playlist.json");
		Audio590519_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}
	
	/**
	 * When both buttons exist, exactly one is visible. Pause shows only when playing is true and
	 * the service plays this list.
	 */
	private void setPlayPauseVisibility(final boolean playing) {
		final boolean showPause = playing && this.isPlaylistPlaying();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
				return;
			}
			this.pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * SHUFFLE only retints the current drawable with the active color; the other modes reset the
	 * shuffle icon and use the inactive color.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
			case SEQUENTIAL: {
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			case SHUFFLE: {
				button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			default: {
				button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon and
	 * are told apart by the active versus inactive tint.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF: {
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			case ONE_TRACK: {
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			case ALL_TRACKS: {
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			default: {
				view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}
		}
	}
	
	/**
	 * Reuses one Toast, so quick repeated toggles replace the text of the visible toast instead of
	 * queueing one toast per press.
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	
	/**
	 * The view lookup is cached in a field that onStop does not clear, unlike the title view.
	 */
	private void setTotalTimeText(final String totalTime) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView)this.findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(totalTime);
		}
	}
	
	private void setCurrentTimeText(final String currentTime) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(currentTime);
		}
	}
	
	/**
	 * Stores the text in statusText even when no view exists, so it is saved with the instance
	 * state and compared with no_track by the receivers.
	 */
	private void setTrackTitle(final String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}
	
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * All broadcasts are ignored unless the service plays this activity's list. The state extra
	 * must name a State constant.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!Audio590519.this.isPlaylistPlaying()) {
				return;
			}
			// Preparing shows the now-playing title and the pause button and resets the time.
			// Stopped resets the bar, shows play, and blanks the title unless it already shows
			// no_track. Playing refreshes the whole UI. Paused shows play and starts the time
			// blink. The rows are redrawn after any state.
			if ("com.example.laguhits2019.offline.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.example.laguhits2019.offline.extra.STATE");
				intent.getIntExtra("com.example.laguhits2019.offline.extra.PLAYER_TYPE", 0);
				switch (AudioService.State.valueOf(state)) {
				case Preparing: {
					if (Audio590519.this.audioService != null) {
						Audio590519.this.setTrackTitle(Audio590519.this.audioService.getNowPlayingText());
					}
					Audio590519.this.setPlayPauseVisibility(true);
					Audio590519.this.showTimeViews();
					if (Audio590519.this.seekBar != null) {
						Audio590519.this.seekBar.setProgress(0);
					}
					Audio590519.this.setCurrentTimeText("0:00");
					break;
				}
				case Stopped: {
					resetSeekBar(Audio590519.this);
					Audio590519.this.setPlayPauseVisibility(false);
					Audio590519.this.showTimeViews();
					if (Audio590519.this.statusText != null && !Audio590519.this.statusText.equals(Audio590519.this.getString(R.string.no_track))) {
						Audio590519.this.setTrackTitle("");
					}
					break;
				}
				case Playing: {
					beginUiRefresh();
					Audio590519.this.updatePlaybackUi();
					Audio590519.this.setPlayPauseVisibility(true);
					Audio590519.this.showTimeViews();
					break;
				}
				case Paused: {
					Audio590519.this.setPlayPauseVisibility(false);
					startBlinking(Audio590519.this);
					break;
				}
				default: {
					break;
				}
				}
				final RecyclerView.Adapter adapter = Audio590519.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.example.laguhits2019.offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio590519.this.seekBar != null) {
					// Moves the bar and the time label to the broadcast position, using 0 when the
					// extra is missing.
					final int position = intent.getIntExtra("com.example.laguhits2019.offline.extra.SEEK_POSITION", 0);
					Audio590519.this.seekBar.setProgress(position);
					Audio590519.this.setCurrentTimeText(TimeFormatter.format(position));
					return;
				}
				endUiRefresh();
				return;
			}
			if ("com.example.laguhits2019.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				nowPlayingTextUpdated();
				String nowPlayingText = intent.getStringExtra("com.example.laguhits2019.offline.extra.NOW_PLAYING_TEXT");
				// A missing or empty text becomes the no_track placeholder. A non-empty text is
				// blanked when the service is stopped and the title is not already the
				// placeholder.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (Audio590519.this.audioService != null && Audio590519.this.audioService.getState() == AudioService.State.Stopped && Audio590519.this.statusText != null && !Audio590519.this.statusText.equals(Audio590519.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				else {
					nowPlayingText = Audio590519.this.getString(R.string.no_track);
				}
				Audio590519.this.setTrackTitle(nowPlayingText);
				return;
			}
			// TRACK_CHANGED changes nothing here; ERROR shows its message in the title when one is
			// present.
			if (!"com.example.laguhits2019.offline.broadcast.TRACK_CHANGED".equals(action) && "com.example.laguhits2019.offline.broadcast.ERROR".equals(action)) {
				final String errorMessage = intent.getStringExtra("com.example.laguhits2019.offline.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					Audio590519.this.setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	private void showTimeViews() {
		// Stops the blink and makes the current time visible again; without a cached time view
		// nothing happens, not even the blink stop.
		if (this.blinkHelper != null && this.timeCurrentView != null) {
			this.blinkHelper.stop();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	private SeekBar seekBar;
	private AudioService audioService;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Filled by cacheConnection. Several context actions fall back to start intents for
	 * AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * -1 means no auto-play is requested; otherwise it holds the track index from the launching
	 * intent.
	 */
	private int autoPlayTrack = -1;
	private AudioCacheApi serviceAdapter;
	private String statusText;
	/**
	 * Phase of the blink; each tick flips it.
	 */
	private boolean progressVisible = false;
	
	// Toggles the current time view so that it blinks while playback is paused
	private Blinker blinkHelper = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (Audio590519.this.timeCurrentView != null) {
				// Each run flips the phase, so two runs make one visible-then-hidden cycle.
				if (Audio590519.this.progressVisible) {
					Audio590519.this.timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					Audio590519.this.timeCurrentView.setVisibility(View.INVISIBLE);
				}
				Audio590519.this.progressVisible = !Audio590519.this.progressVisible;
			}
		}
	});
	
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so pausing ends the
	 * loop; updatePlaybackUi restarts it. It also stops once onStop has dropped the seek bar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (Audio590519.this.audioService != null) {
				if (Audio590519.this.seekBar != null) {
					final int position = Audio590519.this.audioService.getPosition();
					if (position != -1) {
						Audio590519.this.seekBar.setProgress(position);
						Audio590519.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						Audio590519.this.seekBar.setProgress(position);
						Audio590519.this.setCurrentTimeText("0:00");
					}
					if (Audio590519.this.audioService.isPlaying()) {
						Audio590519.this.seekBar.postDelayed(Audio590519.this.progressRunnable, 1000L);
					}
					return;
				}
				endUiRefresh();
			}
		}
	};
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Gets the service through the binder's reference, refreshes the UI and resumes the pause
		// blink. If the service already holds a non-empty list matching the local one, the
		// service's instance replaces the local playlist, so both share its current track and
		// state. If it holds none, or an empty one, the local playlist is pushed to it. Pending
		// auto-play, from the intent or from autoPlayPending, then runs. cacheStateChanged()
		// returns false, so auto-start is switched off.
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			Audio590519.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			Audio590519.this.serviceBound = true;
			Audio590519.this.updatePlaybackUi();
			endUiRefresh();
			if (Audio590519.this.audioService != null && Audio590519.this.isPlaylistPlaying() && Audio590519.this.audioService.getState() == AudioService.State.Paused) {
				startBlinking(Audio590519.this);
			}
			if (Audio590519.this.playlist != null && Audio590519.this.audioService != null) {
				final Playlist playlist = Audio590519.this.audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0) {
					if (Audio590519.this.playlist.matches(playlist)) {
						Audio590519.this.playlist = playlist;
						Audio590519.this.audioService.startIndex = 0;
						Audio590519.this.audioService.setAutoStart(cacheStateChanged());
						cacheStateChanged();
						final AudioListAdapter adapter = (AudioListAdapter)Audio590519.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlist);
						}
					}
				}
				else {
					Audio590519.this.audioService.setPlaylist(Audio590519.this.playlist);
					Audio590519.this.audioService.startIndex = 0;
					Audio590519.this.audioService.setAutoStart(cacheStateChanged());
				}
				cacheStateChanged();
				if (Audio590519.this.autoPlayTrack >= 0) {
					Audio590519.this.playTrack(Audio590519.this.autoPlayTrack);
					Audio590519.this.autoPlayTrack = -1;
					Audio590519.this.autoPlayPending = false;
				}
				else if (Audio590519.this.autoPlayPending) {
					Audio590519.this.playTrack(0);
					Audio590519.this.autoPlayPending = false;
				}
			}
			// Runs even without a playlist, so the shuffle and repeat icons show the stored modes.
			updateModeIndicators(Audio590519.this);
		}
		
		// Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			Audio590519.this.serviceBound = false;
		}
	};
	
	/**
	 * When the cache service binds, it selects the shared cache file and then merges this screen's
	 * own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			Audio590519.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			Audio590519.this.cacheServiceBound = true;
			Audio590519.this.cacheService.selectCache("audio_cache.dat");
			Audio590519.this.cacheService.mergeCache("Audio590519_cache.dat");
			cacheStateChanged();
		}
		
		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			Audio590519.this.cacheServiceBound = false;
			Audio590519.this.serviceAdapter = null;
			cacheStateChanged();
		}
	};
	
	/**
	 * Looks the bar up again if onStop dropped it; the time label resets even when no bar is
	 * found.
	 */
	static void resetSeekBar(final Audio590519 activity) {
		if (activity.seekBar == null) {
			activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		}
		if (activity.seekBar != null) {
			activity.seekBar.setProgress(0);
		}
		activity.setCurrentTimeText("0:00");
	}
	
	static void startBlinking(final Audio590519 activity) {
		if (activity.blinkHelper != null) {
			activity.blinkHelper.start();
		}
	}
	
	// Keeps the service's current track and state when it already plays an equivalent playlist
	static void syncServicePlaylist(final Audio590519 activity, final Playlist playlist) {
		if (activity.audioService != null && playlist != null) {
			final Playlist servicePlaylist = activity.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Callers have already stored playlist in activity.playlist, so both checks
				// compare the service's list with the new one. If the two are not the same list
				// but still match, the service's current index is reused when it still points at
				// the service's current item; otherwise that item is searched for by identity,
				// then by URI. Example: the service's list reports index -1 while playing URI u,
				// and u sits at index 2 of the new list, so index 2 becomes current.
				if (!servicePlaylist.sameAs(activity.playlist)) {
					if (!servicePlaylist.matches(playlist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), activity.audioService.getCurrentItem())) {
						final AudioItem currentItem = activity.audioService.getCurrentItem();
						if (currentItem != null) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				// The player state is copied even when the lists are the same, and the new list is
				// handed to the service afterwards in every case.
				playlist.playerState = activity.audioService.getState();
			}
			activity.audioService.setPlaylist(playlist);
			activity.audioService.startIndex = 0;
		}
	}
	
	/**
	 * Both indicators read the stored modes through the same precedence as the getters.
	 */
	static void updateModeIndicators(final Audio590519 activity) {
		activity.updateShuffleIndicator(activity.getShuffleMode());
		activity.updateRepeatIndicator(activity.getRepeatMode());
	}
	
	static boolean beginUiRefresh() {
		return true;
	}
	
	static boolean endUiRefresh() {
		return false;
	}
	
	static boolean nowPlayingTextUpdated() {
		return true;
	}
	
	static boolean cacheStateChanged() {
		return false;
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.example.laguhits2019.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.example.laguhits2019.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Handles the manager service's results. A loaded or expanded list replaces the local
	 * playlist, keeps the current shuffle and repeat settings, is synced with the service and
	 * redrawn. A failed load starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// Decided before the local playlist is replaced: the service later gets the new
				// list only if it is bound and either holds no list or holds one matching the old
				// local list.
				if (Audio590519.this.audioService == null || Audio590519.this.audioService.getPlaylist() != null && !Audio590519.this.audioService.getPlaylist().matches(Audio590519.this.playlist)) {
					updateService = false;
				}
				// The modes are read before the replacement, so the stored preferences override
				// whatever modes the loaded list carried.
				final Playlist.RepeatMode repeatMode = Audio590519.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio590519.this.getShuffleMode();
				final Playlist playlist = Audio590519_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio590519.this.playlist = playlist;
					Audio590519.this.playlist.repeatMode = repeatMode;
					Audio590519.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio590519.this, Audio590519.this.playlist);
					Audio590519.this.refreshPlaylistAdapter();
					updateModeIndicators(Audio590519.this);
					// The loaded list is written back to the file at once through savePlaylist.
					Audio590519.this.savePlaylist();
					if (updateService) {
						Audio590519.this.audioService.setPlaylist(Audio590519.this.playlist);
						Audio590519.this.audioService.startIndex = 0;
					}
					beginUiRefresh();
					Audio590519.this.updatePlaybackUi();
					endUiRefresh();
					if (Audio590519.this.audioService != null && Audio590519.this.isPlaylistPlaying() && Audio590519.this.audioService.getState() == AudioService.State.Paused) {
						startBlinking(Audio590519.this);
					}
					cacheStateChanged();
				}
				return;
			}
			if ("com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays, and that request
				// asks for a save after expanding.
				Audio590519.this.startPlaylistExpansion();
				return;
			}
			if ("com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (Audio590519.this.audioService == null || Audio590519.this.audioService.getPlaylist() != null && !Audio590519.this.audioService.getPlaylist().matches(Audio590519.this.playlist)) {
					updateService = false;
				}
				final Playlist.RepeatMode repeatMode = Audio590519.this.getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = Audio590519.this.getShuffleMode();
				final Playlist playlist = Audio590519_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio590519.this.playlist = playlist;
					Audio590519.this.playlist.repeatMode = repeatMode;
					Audio590519.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio590519.this, Audio590519.this.playlist);
					Audio590519.this.refreshPlaylistAdapter();
					updateModeIndicators(Audio590519.this);
					if (updateService) {
						Audio590519.this.audioService.setPlaylist(Audio590519.this.playlist);
						Audio590519.this.audioService.startIndex = 0;
					}
					cacheStateChanged();
				}
				// Refresh progress ends whether or not a playlist came back.
				Audio590519.this.showRefreshAction();
				return;
			}
			// Only ERROR broadcasts reach the status switch. An expansion error ends the refresh
			// progress, while save and load errors change nothing. valueOf throws for a status
			// string that is not a PlaylistStatus constant.
			if (!"com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.valterio.laguhits2019.offline.Audio590519.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING: {
						return;
					}
					case ERROR_LOADING: {
						return;
					}
					case ERROR_EXPANDING: {
						Audio590519.this.showRefreshAction();
						break;
					}
					default: {
						break;
					}
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			cacheStateChanged();
		}
	}
	
	/**
	 * Reconciles the cache service's per-track records with the playlist and the player in the
	 * background, and redraws the list in onPostExecute when a record changed and the task was not
	 * cancelled. activity must be assigned before execute, because doInBackground reads it without
	 * a null check.
	 */
	final class CacheStateUpdateTask extends AsyncTask
	{
		/**
		 * Target activity, read from the background thread.
		 */
		Audio590519 activity;
		
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				final boolean cacheEnabled = CachePreferences.isCacheEnabled();
				final boolean queueEnabled = CachePreferences.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					// The current item comes from the service only when the service plays this
					// list; otherwise the comparison is against AudioItem.empty().
					final boolean sameAs = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !this.isCancelled(); i++) {
						final AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							// Only tracks the cache service has marked are reconciled. A cached
							// flag with no file on disk, or with caching disabled, is cleared. A
							// DOWNLOADED record gains the cached flag if its file exists and
							// caching is on, and is reset to NONE otherwise.
							if (this.activity.cacheService.isMarked(url)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(url);
								if (cacheItem.isCached) {
									if (!(cacheEnabled && cacheFileExists(this.activity, cacheItem.fileName))) {
										this.activity.cacheService.setFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									if (cacheEnabled && cacheFileExists(this.activity, cacheItem.fileName)) {
										this.activity.cacheService.setFlag(url, true);
									}
									else {
										this.activity.cacheService.setState(url, CacheItem.State.NONE);
									}
									changed = true;
								}
								final CacheItem.State state = cacheItem.state;
								// With auto-download on, a QUEUED remote non-live track starts
								// downloading. A PLAYING or STREAMING record for a track that is
								// no longer current becomes STOPPED.
								if (queueEnabled && state == CacheItem.State.QUEUED) {
									if (item.isRemote() && !item.source.isLive()) {
										this.activity.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING) && (!sameAs || !isCurrent)) {
									this.activity.cacheService.setState(url, CacheItem.State.STOPPED);
									changed = true;
								}
							}
							// The current track's record follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused. In any other state it is left
							// alone and changed is not set.
							if (sameAs && isCurrent) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setState(url, CacheItem.State.STREAMING);
									}
									else {
										this.activity.cacheService.setState(url, CacheItem.State.PLAYING);
									}
								}
								else {
									if (!this.activity.audioService.isPaused()) {
										continue;
									}
									this.activity.cacheService.setState(url, CacheItem.State.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without an audio service, only the cached-flag and DOWNLOADED checks run.
					final int size = this.activity.playlist.size();
					changed = false;
					for (int j = 0; j < size && !this.isCancelled(); j++) {
						final AudioItem item = this.activity.playlist.getItem(j);
						if (item != null) {
							final String url = item.uri;
							if (this.activity.cacheService.isMarked(url)) {
								final CacheItem cacheItem = this.activity.cacheService.getItem(url);
								if (cacheItem.isCached) {
									if (cacheEnabled && cacheFileExists(this.activity, cacheItem.fileName)) {
										continue;
									}
									this.activity.cacheService.setFlag(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.State.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && cacheFileExists(this.activity, cacheItem.fileName)) {
										this.activity.cacheService.setFlag(url, true);
									}
									else {
										this.activity.cacheService.setState(url, CacheItem.State.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null) {
				final AudioCacheService cacheService = this.activity.cacheService;
			}
			// Boxed to a Boolean for onPostExecute, which unboxes it; false is returned when no
			// cache service or playlist exists.
			return changed;
		}
		
		@Override
		protected final void onCancelled() {
		}
	}
}
