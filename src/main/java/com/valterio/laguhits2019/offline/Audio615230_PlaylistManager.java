/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onStartCommand sees CANCEL on the main thread
 * before the intent is queued, so it can flag cancellation and stop the loader or expander while
 * onHandleIntent is still busy. Every status change goes through setStatus, which writes it to
 * SharedPreferences so the static getStatus and isBusy helpers can read it from any Context. The
 * static currentPlaylist is shared across service instances: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it, so they need a prior LOAD or setCurrentPlaylist.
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


public class Audio615230_PlaylistManager extends IntentService {
	
	/**
	 * Serves both as the SharedPreferences file name and, through KEY_PREFIX, as the base of the
	 * action and broadcast names; extras use the separate EXTRA_KEY_PREFIX.
	 */
	private static final String PREFS_FILENAME = "com.example.laguhits2019.offline.Audio615230.PlaylistManager";
	private static final String KEY_PREFIX = PREFS_FILENAME + ".";
	private static final String EXTRA_KEY_PREFIX = "com.example.laguhits2019.offline.PlaylistManager.";
	
	private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";
	

	private static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";

	private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_KEY_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_KEY_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILENAME = EXTRA_KEY_PREFIX + "extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_STATUS = EXTRA_KEY_PREFIX + "extra.STATUS";	

	private static final String EXTRA_PLAYLIST_ID = EXTRA_KEY_PREFIX + "extra.PLAYLIST_ID";
	

	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance while the process lives; it is written from the
	 * worker thread and through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * once true it stays true for this instance, so later LOAD or EXPAND intents handled by it
	 * report a cancelled status.
	 */
	private volatile boolean cancelled;	
	
	/**
	 * Replaced by every load and every save; onDestroy and onStartCommand read it from the main
	 * thread to request cancellation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	
	/**
	 * Starts as UNKNOWN and changes only through setStatus, which also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	

	public Audio615230_PlaylistManager() {
		super("Audio615230_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not told to cancel, so a save in progress is left to finish;
		// the expander is cancelled in any state.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isLoading() || loader.isSaving())
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs before the intent reaches the worker queue; the CANCEL intent is still passed to
		// super and later arrives at onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}			
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);		// 1 day
				// A null or empty filename gives ERROR_LOADING; broadcastError then leaves out the
				// filename extra when it is null.
				if (filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAgeMs);
					// Check again for cancellation once loading has finished.
					if (cancelled || (loader != null && loader.isCancelled())|| (expander != null && expander.isCancelled())) {
						// An explicit cancel, a cancelled loader and a cancelled expander are all
						// reported as CANCELLED_LOADING.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// With p null, the status sent is whatever loadPlaylist left: STALE,
						// NOT_FOUND, ERROR_LOADING, or still LOADING after a loader error or
						// cancel.
						if (p != null) {
							if (p != null) {
								final Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers that call getCurrentPlaylist get the new one.
								Audio615230_PlaylistManager.currentPlaylist = p;
								result.putExtra(EXTRA_FILENAME, filename);
								result.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(result);
							}
						}
						else {
							final Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(result);
						}
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist cp = getCurrentPlaylist();
				if (cp != null) {
					final String playlistId = cp.id;
					// A missing extra gives id 0, and getStringArray(0) throws
					// Resources.NotFoundException, which is not caught here.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					final Playlist expandedPlaylist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						expandedPlaylist = null;										
					}
					else {
						if (cp != null) {
							final Resources r = getResources();
							if (r != null) {
								// Stored in the field before running so that onStartCommand and
								// onDestroy can cancel it from the main thread.
								expander = new Playlist.PlaylistExpander(cp.id, cp.title);
								if (expander != null) {
									final String[] files = r.getStringArray(filesResId);
									final String[] titles = r.getStringArray(titlesResId);
									final String[] descriptions = r.getStringArray(descrResId);
									final String[] trackTypes = r.getStringArray(trackTypesResId);
									// The expanded playlist keeps the author, artwork, description and
									// category of the current one.
									expander.author = cp.author;
									expander.artwork = cp.artwork;
									expander.description = cp.description;
									expander.category = cp.category;
									// The four resource arrays are passed to addTracks as separate
									// arguments in this order.
									final Playlist xp = expander.addTracks(files, titles, descriptions, trackTypes).build();
									expandedPlaylist = xp;									
								}
								else
									expandedPlaylist = null;
							}
							else
								expandedPlaylist = null;
						}
						else
							expandedPlaylist = null;
					}

					// Check again for cancellation once expanding has finished.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// The id comes from the playlist as it was before expansion, captured
						// before the expander ran.
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is given the playlist as it was before expansion;
							// currentPlaylist switches to the expanded one just below.
							AudioService.onPlaylistExpanded(cp);
							if (expandedPlaylist != null) {
								final Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_EXPANDED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								Audio615230_PlaylistManager.currentPlaylist = expandedPlaylist;
								result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(result);
							}
							// The save runs after the EXPANDED broadcast and changes the status to
							// SAVING, then to SAVED or ERROR_SAVING.
							if (shouldSave)
								savePlaylist(expandedPlaylist, filename);
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}

					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Without a current playlist there is no id or filename to send, only the
					// status.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation was already applied in onStartCommand.
				;
			}
		}
	}

	/**
	 * Returns null unless the file loads without error and is fresh. On hasError or isCancelled the
	 * status stays LOADING from the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from the time of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasError() || loader.isCancelled())
					;	// Do nothing
				else {
					// Example: maxAgeMs 86400000 and a timestamp two days old give an age of
					// 172800000, which is STALE and returns null; a timestamp in the future gives
					// a negative age, also STALE; maxAgeMs 0 skips the check.
					final long age = now - loader.timestamp;
					if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs))
						setStatus(PlaylistStatus.STALE);
					else {
						p = loader.getPlaylist(this);
						setStatus(loader.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						// AudioService hears of the playlist only on this path, after a fresh
						// read.
						AudioService.onPlaylistLoaded(p);
					}
				}
			}
			catch (final FileNotFoundException e) {
				// Caught before IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Success returns early after the SAVED broadcast; null playlist, null or empty filename, or
	 * an IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy sees it, where the SAVING status keeps it from being
			// cancelled.
			loader = new Playlist.PlaylistLoader(p);
			if (loader == null)
				return;
			else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus s) {
		status = s;
		// commit writes to disk at once on the worker thread, so other components reading
		// getStatus see the change right away.
		persistStatus(KEY_STATUS, s);
	}
	
	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences settings = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor e = settings.edit();
			if (e != null) {
				e.putString(key, status.name());
				e.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = c.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains(KEY_STATUS))
				status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return getStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusyLoading(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);;
		// EXPANDING counts as busy for both loading and saving, since an expand can end in a save.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isBusySaving(ContextWrapper c) {
		final PlaylistStatus status = getStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static Intent createLoadIntent(Context c, String filename) {
		final Intent i = new Intent(ACTION_LOAD, null, c, Audio615230_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so any file read without error
		// is accepted.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	
	private void broadcastSaved(String filename) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell the kind of failure apart by this status name, since all errors share one
		// action.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Gives the prefix used for action and broadcast names; extra names use EXTRA_KEY_PREFIX, not
	 * this prefix.
	 */
	public static String getKeyPrefix() {
		return KEY_PREFIX;
	}
}
