/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome as a local broadcast. Each request moves the status through values such as LOADING,
 * FRESH or SAVED, and every change is written to private SharedPreferences so other components can
 * read it through readStatus. The worker builds a loader or expander, and onStartCommand and
 * onDestroy reach those same objects from the main thread to cancel them. A successfully loaded or
 * expanded playlist is stored in the static currentPlaylist, which later expand and save requests
 * read.
 */
package com.valterio.laguhits2019.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio615221_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared by every instance of the service; only a successful load or expand
	 * replaces it, and the setter lets other classes in the package seed it.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	/**
	 * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Only the cancel action sets this, and nothing here clears it, so it stays set for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	public Audio615221_PlaylistManager() {
		super("Audio615221_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// um salvamento em andamento não é interrompido
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// The cancel action is handled here, on the main thread, because onHandleIntent would only
		// reach it after the current request finished. Flagging the loader and expander stops the
		// work already running. The intent is still handed to super, so it is queued and later
		// ignored by onHandleIntent.
		if ((intent != null) && Audio615221_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent The value passed to {@link
	 *            android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			
			// A load needs a non-empty filename. Without one it reports ERROR_LOADING at once,
			// carrying the filename extra only when it is not null.
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(Audio615221_PlaylistManager.EXTRA_FILENAME);
				// The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which turns
				// the age check in loadPlaylist off.
				long maxAgeMillis = intent.getLongExtra(Audio615221_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist p = null;
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMillis);
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				
				// Cancellation is checked after loading, so a playlist that was loaded anyway is
				// dropped. The expander is included because the cancel action flags both objects.
				if (cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled()
							|| (playlistExpander != null && playlistExpander.isCancelled()))) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				} else if (p != null) {
					if (p != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						
						Audio615221_PlaylistManager.currentPlaylist = p;
						i.putExtra(Audio615221_PlaylistManager.EXTRA_FILENAME, filename);
						i.putExtra(Audio615221_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(i);
					}
					return;
				} else {
					// A null result without cancellation carries the status loadPlaylist left
					// behind, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the
					// reasons apart.
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					i.putExtra(Audio615221_PlaylistManager.EXTRA_STATUS, status.name());
					i.putExtra(Audio615221_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				}
			} else if (Audio615221_PlaylistManager.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local, so a load that replaces the static field during this
				// request does not change which playlist gets expanded.
				Playlist current = currentPlaylist;
				if (current == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				String playlistId = current.id;
				
				int filesResId = intent.getIntExtra(Audio615221_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Audio615221_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(Audio615221_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(Audio615221_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(Audio615221_PlaylistManager.EXTRA_FILENAME);
				boolean save = false;
				// A null filename passes this test, so save can be true without a name;
				// savePlaylist then rejects it and reports ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(Audio615221_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false)) {
					save = true;
				}
				
				Playlist p;
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, current.id);
					return;
				} else if (current != null) {
					Resources res = getResources();
					if (res != null) {
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;
						
						// The expander keeps the current playlist's id and title, so the expanded
						// playlist carries the same id that the error broadcasts below use.
						playlistExpander = new Playlist.PlaylistExpander(current.id, current.title);
						if (playlistExpander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
	
							// preserva as informações da playlist atual
							playlistExpander.author = current.author;
							playlistExpander.category = current.category;
							playlistExpander.description = current.description;
							playlistExpander.artwork = current.artwork;
	
							// The four resource arrays are passed to addTracks together; every id
							// comes from the intent extras and defaults to 0 when the extra is
							// absent.
							p = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							p = null;
						}
					} else {
						p = null;
					}
				} else {
					p = null;
				}
	
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				} else if (p != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the playlist as it was before expansion, because the
					// static field is only replaced with the expanded one after this call.
					AudioService.onPlaylistExpanded(current);
					if (p != null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);

						Audio615221_PlaylistManager.currentPlaylist = p;
						i.putExtra(Audio615221_PlaylistManager.EXTRA_PLAYLIST_ID, p.id);
						broadcastManager.sendBroadcast(i);
					}
					if (save) {
						// Saving runs after the expanded broadcast, so receivers learn of the
						// expansion before the SAVING status is written.
						savePlaylist(p, filename);
					}
					return;
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; when none is loaded, savePlaylist reports
				// ERROR_SAVING.
				Playlist p = currentPlaylist;
				String filename = intent.getStringExtra(Audio615221_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(p, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// o cancelamento é tratado em onStartCommand, não aqui
				return;
			}
		}
	}

	/**
	 * Returns the playlist only if the load was not cancelled, raised no error and is fresh
	 * enough. Every other outcome returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;

		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load starts, so the age is measured from when the
				// request began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {
					long age = now - playlistLoader.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 25 hours old, the age is
					// 90000000, which is too old, so the status becomes STALE and null is
					// returned. A timestamp in the future gives a negative age and is also treated
					// as stale, while maxAgeMillis 0 skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
						// o chamador é que encerra as atividades nesse caso
					} else {
						p = playlistLoader.getPlaylist(this);
						// getPlaylist can itself set the loader's error flag, so the status is
						// decided only after it returns.
						this.setStatus(playlistLoader.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Success returns early. A null playlist, a null or empty filename, or an IOException all fall
	 * through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy and the cancel action can reach this loader
			// while it saves.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Each status change is also persisted, so readStatus in another component sees the latest
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}
	
	private void persistStatus(String token, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.example.laguhits2019.offline.Audio615221.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(token, status.name());
				// commit writes synchronously, which blocks only the worker thread or whichever
				// thread called setStatus.
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.example.laguhits2019.offline.Audio615221.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they can be
	 * called with any ContextWrapper, even when no service instance is reachable.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio615221_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio615221_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audio615221_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The prefix comes from a method returning a constant, so these initialisers do not depend on
	 * their order in the class.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extras use a separate prefix from the actions.
	 */
	public static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = getExtraPrefix() + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = getExtraPrefix() + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = getExtraPrefix() + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = getExtraPrefix() + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";

	public static String getActionPrefix() {
		return "com.example.laguhits2019.offline.Audio615221.PlaylistManager.";
	}
	private static String getExtraPrefix() {
		return "com.example.laguhits2019.offline.PlaylistManager.extra.";
	}
	
	/**
	 * Sets the maximum age to 0 so the age check is skipped; any saved copy is accepted however
	 * old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(Audio615221_PlaylistManager.ACTION_LOAD, null, context, Audio615221_PlaylistManager.class);
		i.putExtra(Audio615221_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Audio615221_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio615221_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * The status extra reads the current status field, so callers must call setStatus before this
	 * method.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(Audio615221_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(Audio615221_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(Audio615221_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
}
