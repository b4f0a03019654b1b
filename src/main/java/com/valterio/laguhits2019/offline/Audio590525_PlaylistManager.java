/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and handles a cancel request on the main thread in onStartCommand. Results go out as local
 * broadcasts, and the playlist that was loaded or expanded is kept in a static field that other
 * classes in the package share. Each status change is stored in a volatile field and also in
 * private SharedPreferences, so the static helpers can check progress from another component. An
 * expand request reads the playlist that an earlier load stored, so a load must come first, and a
 * save writes whatever that field holds.
 */
package com.valterio.laguhits2019.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Loads, expands and saves playlists in the background */
public class Audio590525_PlaylistManager extends IntentService {
	
	/**
	 * Called while the static action and broadcast constants below are initialized, so those names
	 * are fixed when the class loads.
	 */
	public static String getPrefix() {
		return  "com.sampledev.laguhits2019.offline.Audio590525.PlaylistManager.";
	}
	
	private static final String	ACTION_LOAD						= getPrefix() + "action.LOAD";
	private static final String	ACTION_EXPAND					= getPrefix() + "action.EXPAND";
	private static final String	ACTION_SAVE 			 		= getPrefix() + "action.SAVE";
	private static final String 	ACTION_CANCEL					= getPrefix() + "action.CANCEL";
	
	private static final String	EXTRA_FILENAME					= "com.sampledev.laguhits2019.offline.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_FILES_RES_ID				= "com.sampledev.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID	 			= "com.sampledev.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID 		= "com.sampledev.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID 		= "com.sampledev.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_MAX_AGE_MILLISECS 		= "com.sampledev.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING		= "com.sampledev.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String	EXTRA_STATUS					= "com.sampledev.laguhits2019.offline.PlaylistManager.extra.STATUS";
	private static final String 	EXTRA_PLAYLIST_ID				= "com.sampledev.laguhits2019.offline.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String 	BROADCAST_PLAYLIST_LOADED		= getPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String	BROADCAST_PLAYLIST_EXPANDED		= getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String 	BROADCAST_PLAYLIST_SAVED 		= getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String 	BROADCAST_ERROR		 			= getPrefix() + "broadcast.ERROR";
	
	private static final String NAME					 		= "com.example.laguhits2019.offline.Audio590525.PlaylistManager";
	private static final String PREF_STATUS				 		= "STATUS";
	
	/**
	 * A load and a save each replace this. It is volatile because the main thread reads it in
	 * onStartCommand and finishDestroy while the worker thread assigns it.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Set on the main thread by a cancel request, then checked by the worker after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Holds the last value passed to setStatus, and goes into EXTRA_STATUS on not-loaded and error
	 * broadcasts as the reason.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances. A successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio590525_PlaylistManager() {
		super("Audio590525_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		finishCreate();
	}
	
	@Override
	public void onDestroy() {
		finishDestroy();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Cancel is caught here because IntentService queues intents for onHandleIntent one at a
		// time, so a queued cancel would wait behind the job it is meant to stop. stopSelf ends
		// the service, whose onDestroy then runs finishDestroy.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) { playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL; }
			if (playlistBuilder != null) { playlistBuilder.cancel(); }
			stopSelf();
		}
		// The cancel intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty or missing name fails at once. broadcastError leaves out a null
				// filename, so that error broadcast carries only the status.
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				} else {
					// loadPlaylist sets the status itself, such as FRESH, STALE or NOT_FOUND, and
					// returns null for every outcome except a fresh playlist.
					final Playlist playlist = loadPlaylist(playlistFileName, maxAge);

					// All three cancel sources are checked. The builder can be one left over from
					// an earlier expand.
					if (cancelled
					|| (playlistStore != null && playlistStore.isCancelled())
					|| (playlistBuilder != null && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent outgoingIntent = new Intent();
								outgoingIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver that calls
								// getCurrentPlaylist sees the new playlist.
								currentPlaylist = playlist;
								outgoingIntent.putExtra(EXTRA_FILENAME, playlistFileName);
								outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(outgoingIntent);
							}
						} else {
							// The status set by loadPlaylist is sent as the reason, for example
							// STALE when the file is older than maxAge.
							final Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							outgoingIntent.putExtra(EXTRA_STATUS, status.name());
							outgoingIntent.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastManager.sendBroadcast(outgoingIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Takes the playlist from an earlier load. If it is null, the request ends in
				// ERROR_EXPANDING with a null id.
				final Playlist compressedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistID = null;
				if (compressedPlaylist != null) {
					playlistID = compressedPlaylist.id;
					// All four extras must hold string-array resource ids. A missing extra gives
					// 0, which is never a valid resource id, so getStringArray throws
					// Resources.NotFoundException.
					final int baseFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int baseTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int baseDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int baseTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. With the flag set, savePlaylist then
					// rejects the null name and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding = (! "".equals(playlistFileName))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compressedPlaylist.id);
						return;
					} else if (compressedPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							// Kept in a field so that a cancel on the main thread can reach the
							// running builder.
							playlistBuilder = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.title);
							if (playlistBuilder != null) {
								final String[] locFiles = res.getStringArray(baseFilesResId);
								final String[] locTitles = res.getStringArray(baseTitlesResId);
								final String[] locDescriptions = res.getStringArray(baseDescriptionsResId);
								final String[] locTypes = res.getStringArray(baseTrackTypesResId);
								final Playlist.PlaylistExpander builder = playlistBuilder;
								// Metadata comes from the compressed playlist. Tracks come from
								// the four parallel resource arrays, matched by index.
								builder.author = compressedPlaylist.author;
								builder.artwork = compressedPlaylist.artwork;
								builder.category = compressedPlaylist.category;
								builder.description = compressedPlaylist.description;
								expandedPlaylist = builder.addTracks(locFiles, locTitles, locDescriptions, locTypes)
									.build();
							}
						}
					}
	
					// Catches a cancel that arrived while addTracks or build was running.
					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compressedPlaylist.id);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the compressed playlist before
							// currentPlaylist is replaced by the expanded one.
							AudioService.onPlaylistExpanded(compressedPlaylist);
							if (expandedPlaylist != null) {
								final Intent outgoingIntent = new Intent();
								outgoingIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expandedPlaylist;
								outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(outgoingIntent);
							}
							// The save runs after the expanded broadcast and sends its own saved
							// or error broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, playlistFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, compressedPlaylist.id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. A null playlist or filename ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here, because it was handled in onStartCommand()
			}
		}
	}

	private void finishCreate() {
		// Every broadcast in this class goes through this manager, so it has to be set in onCreate
		// before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	private void finishDestroy() {
		// A running load or save is set to CANCEL, except while status is SAVING, so a save under
		// way is left alone.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
			playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		// Stops a builder that is still running or waiting, so it does not outlive the service.
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
	}

	/**
	 * Uses a new loader on each call and returns the playlist only when it loaded without error
	 * and is fresh enough. In every other case it returns null with the status set.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// Taken before the load, so the time spent reading the file does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasError()) {
					final long age = now - playlistStore.timestamp;
					// Example: maxAge 86400000 and timestamp 25 hours ago give age 90000000, so
					// STALE and null. A timestamp in the future also counts as stale.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistStore.getPlaylist(this);
						// getPlaylist can itself report an error, so the status is chosen after
						// the call.
						setStatus(playlistStore.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Wraps the playlist in a new loader for writing. A null playlist, a null or empty name, or an
	 * IOException each end in ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String playlistFileName) {
		boolean saveSuccessful = false;
		if (playlistToSave != null
		&& playlistFileName != null
		&& (! "".equals(playlistFileName))) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlistToSave);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, playlistFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFileName);
					saveSuccessful = true;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (! saveSuccessful) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
		}
	}
	
	/**
	 * Writes the field and the preference together, so readStatus in another component matches
	 * this instance.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}

	private void writeStatusPref(final String keyName, final PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(keyName, status.name());
				// commit writes synchronously, so the stored status is current by the time
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before the first request.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the stored status rather than the instance field, so it works without a reference to
	 * the running service.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds the intent that a caller starts to request a load.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent result = new Intent(ACTION_LOAD, null, context, Audio590525_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A maxAge of 0 turns off the stale check in loadPlaylist, so a playlist of any age loads
		// as FRESH.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	private void broadcastSaved(final String filename) {
		final Intent outgoingIntent = new Intent();
		outgoingIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outgoingIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(outgoingIntent);
	}

	/**
	 * Sends the current status as the reason. The filename and playlist id are added only when
	 * they are not null, so receivers must expect either one to be missing.
	 */
	private void broadcastError(final String filename, final String playlistID) {
		final Intent outgoingIntent = new Intent();
		outgoingIntent.setAction(BROADCAST_ERROR);
		outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outgoingIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			outgoingIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(outgoingIntent);
	}

}
