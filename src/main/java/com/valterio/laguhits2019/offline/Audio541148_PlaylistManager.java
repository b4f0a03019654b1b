/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a saved playlist
 * from a file, expanding the current playlist with tracks read from string-array resources, and
 * saving it back. The result of a load or expand is kept in the static currentPlaylist, which
 * other classes in the package can read and set. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static helpers can report progress without a
 * reference to the service. Outcomes are announced through LocalBroadcastManager, which onCreate
 * must set up before any job or broadcast runs. A CANCEL intent is handled on the main thread
 * while a job is running, and the job checks the cancel flags after its long step.
 */
package com.valterio.laguhits2019.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio541148_PlaylistManager extends IntentService {
   /**
    * Static, so the playlist outlives each service instance; LOAD and EXPAND replace it only on
    * success.
    */
   private static Playlist currentPlaylist = null;
   /**
    * These fields are volatile because onStartCommand and onDestroy run on the main thread while
    * onHandleIntent uses them on the worker thread.
    */
   private volatile Playlist.PlaylistLoader playlistStore;
   private volatile Playlist.PlaylistExpander playlistBuilder;
   private volatile PlaylistStatus status;
   /**
    * Set only by a CANCEL intent; the LOAD and EXPAND branches read it after their long step to
    * choose a cancelled status.
    */
   private volatile boolean cancelRequested;
   private LocalBroadcastManager broadcastManager;

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   public Audio541148_PlaylistManager() {
      super("Audio541148_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   public void onDestroy() {
      // A save in progress is left to finish; only a load, or a save while the status is something
      // other than SAVING, gets its cancel mode set.
      if(this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving())) {
         this.playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
      }

      if(this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
         this.playlistBuilder.cancel();
      }

      super.onDestroy();
   }

   public int onStartCommand(Intent intent, int flags, int startId) {
      // CANCEL is acted on here, before queueing, because onHandleIntent only runs after the
      // current job ends.
      if(intent != null && "com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelRequested = true;
         if(this.playlistStore != null) {
            this.playlistStore.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
         }

         if(this.playlistBuilder != null) {
            this.playlistBuilder.cancel();
         }

         this.stopSelf();
      }

      // The CANCEL intent is still queued, but onHandleIntent has no branch for its action, so it
      // does nothing there.
      return super.onStartCommand(intent, flags, startId);
   }

   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         Intent broadcast;
         Resources resources;
         if("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME");
            // With no extra the default is 86400000 ms, which is 24 hours; createLoadIntent always
            // passes 0 instead.
            long maxAgeMillis = intent.getLongExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
               // Cancellation is checked after the load returns, so a cancelled run reports
               // CANCELLED_LOADING even if a playlist was read.
               if(this.cancelRequested || this.playlistStore != null && this.playlistStore.isCancelled() || this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.sendErrorBroadcast(fileName, null);
                  return;
               }

               if(playlist != null) {
                  if(playlist != null) {
                     broadcast = new Intent();
                     broadcast.setAction("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     broadcast.addCategory("android.intent.category.DEFAULT");
                     currentPlaylist = playlist;
                     broadcast.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", fileName);
                     broadcast.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                     this.broadcastManager.sendBroadcast(broadcast);
                  }
               } else {
                  // The broadcast carries whatever status loadPlaylist left, such as STALE or
                  // NOT_FOUND, so receivers can tell why nothing loaded.
                  broadcast = new Intent();
                  broadcast.setAction("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  broadcast.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.STATUS", this.status.name());
                  broadcast.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcastManager.sendBroadcast(broadcast);
               }
            } else {
               // A null or empty file name never reaches the loader and is reported as
               // ERROR_LOADING.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.sendErrorBroadcast(fileName, null);
            }
         } else if("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a current playlist; without one the job ends with ERROR_EXPANDING
            // and an error broadcast with no extras.
            Playlist oldPlaylist = currentPlaylist;
            boolean saveAfterExpanding = false;
            String playlistId;
            String fileName;
            Playlist expanded;
            if(oldPlaylist != null) {
               playlistId = oldPlaylist.id;
               fileName = intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME");
               // A null file name passes the empty-string test, so the save flag can be set
               // anyway; savePlaylist then reports ERROR_SAVING.
               if(!"".equals(fileName) && intent.getBooleanExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                  saveAfterExpanding = true;
               } else {
                  saveAfterExpanding = false;
               }

               // All four ids default to 0, so the intent must carry valid array resources for
               // getStringArray to succeed.
               int filesResId = intent.getIntExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               if(this.cancelRequested) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.sendErrorBroadcast(null, oldPlaylist.id);
                  return;
               } else if(oldPlaylist != null && (resources = this.getResources()) != null) {
                  this.playlistBuilder = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                  if(this.playlistBuilder != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     // The new playlist keeps the old id, title, author, description, category and
                     // artwork; only the tracks come from the resources.
                     this.playlistBuilder.author = oldPlaylist.author;
                     this.playlistBuilder.description = oldPlaylist.description;
                     this.playlistBuilder.category = oldPlaylist.category;
                     this.playlistBuilder.artwork = oldPlaylist.artwork;
                     expanded = this.playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                  } else {
                     expanded = null;
                  }
               } else {
                  expanded = null;
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.sendErrorBroadcast(null, null);
               return;
            }

            // The builder's own cancel flag, set from onStartCommand or onDestroy, wins over a
            // built result.
            if(this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.sendErrorBroadcast(null, playlistId);
            } else if(expanded != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               // AudioService is given the old playlist before currentPlaylist is replaced by the
               // expanded one.
               AudioService.onPlaylistExpanded(oldPlaylist);
               if(expanded != null) {
                  broadcast = new Intent();
                  broadcast.setAction("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcast.addCategory("android.intent.category.DEFAULT");
                  currentPlaylist = expanded;
                  broadcast.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(broadcast);
               }

               // The save runs only after the expanded broadcast, so receivers see
               // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
               if(saveAfterExpanding) {
                  this.savePlaylist(expanded, fileName);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.sendErrorBroadcast(null, playlistId);
            }
         } else if("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME"));
         }
      }

   }

   /**
    * Returns the playlist only when the load was not cancelled, raised no error, and passed the
    * age test; in every other case it returns null and leaves the reason in status.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistStore = new Playlist.PlaylistLoader();
      if(this.playlistStore != null) {
         try {
            // The time is taken before loading, so age is measured from the job start; for
            // example, with now 1000, a saved timestamp of 500 and a max age of 300, age is 500
            // and the result is STALE, and a timestamp after now gives a negative age, also STALE.
            long now = System.currentTimeMillis();
            this.playlistStore.load(this, fileName);
            if(!this.playlistStore.isCancelled() && !this.playlistStore.hasError()) {
               long age = now - this.playlistStore.timestamp;
               // a non-positive max age accepts any saved playlist
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.playlistStore.getPlaylist(this);
                  // getPlaylist can itself raise the loader's error flag, so the status is read
                  // again after it.
                  this.setStatus(this.playlistStore.hasError() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException error) {
            error.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * On success this sets SAVED and sends PLAYLIST_SAVED; a null playlist, a null or empty name,
    * or an IOException all end in ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistStore = new Playlist.PlaylistLoader(playlist);
         if(this.playlistStore == null) {
            return;
         }

         try {
            this.playlistStore.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.sendSavedBroadcast(fileName);
            return;
         } catch (IOException error) {
            error.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.sendErrorBroadcast(fileName, null);
   }

   /**
    * Every status change goes through here so the field and the stored copy stay equal.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      this.persistStatus("STATUS", newStatus);
   }

   private void persistStatus(String key, PlaylistStatus value) {
      SharedPreferences preferences = this.getSharedPreferences("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously on the worker thread, so a later readStatus call sees
            // the new value.
            editor.commit();
         }
      }

   }

   /**
    * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no constant
    * makes valueOf throw.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         result = PlaylistStatus.valueOf(name);
      }

      return result;
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True only while a LOAD or EXPAND job is between its start and its final status.
    */
   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      boolean result = false;
      PlaylistStatus current = readStatus(wrapper);
      if(current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING) {
         result = true;
      }

      return result;
   }

   /**
    * True only while a save or an expansion is underway, judged from the stored status.
    */
   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      boolean result = false;
      PlaylistStatus current = readStatus(wrapper);
      if(current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING) {
         result = true;
      }

      return result;
   }

   /**
    * A max age of 0 makes the loader accept a saved playlist of any age.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.action.LOAD", (Uri)null, context, Audio541148_PlaylistManager.class);
      intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", fileName);
      intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   private void sendSavedBroadcast(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * The current status is always included; the file name and playlist id are added only when they
    * are not null.
    */
   private void sendErrorBroadcast(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.valterio.laguhits2019.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Every action and broadcast string in this class starts with this prefix.
    */
   public static String getActionPrefix() {
      return "com.valterio.laguhits2019.offline.Audio541148.PlaylistManager.";
   }
}
