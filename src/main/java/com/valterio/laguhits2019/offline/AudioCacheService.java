/*
 * Keeps the in-memory record of cached audio files, keyed by URL, and drives separate worker
 * services that download, save, load and update those records. Requests arrive through
 * onStartCommand actions or the public methods. Results come back as local broadcasts and are
 * handled by four inner receivers. Those receivers move item states, track pending URLs and a
 * count of active downloads, and rebroadcast outcomes to the rest of the app. When the last
 * download hold is released, a changed cache is written out through the saver. Maps are shared by
 * name through a static registry, so a map registered under a cache name can be looked up with
 * findMap. onCreate must run before any broadcast is sent, because it sets broadcastManager.
 */
package com.valterio.laguhits2019.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles audio file caching
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry of maps keyed by cache file name, shared through registerMap and findMap. It
     * stays null until the first registerMap call, so findMap returns null before then. A
     * ConcurrentHashMap allows it to be read and written from more than one thread.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Name of the cache held in `cache`; empty until switchCache sets it. SAVE_CACHE and
     * LOAD_CACHE fall back to it when no name is given. Each download is tagged with it, so the
     * downloader receiver can tell whether a result belongs to the current cache.
     */
    private String cacheName = "";
    /**
     * Matched against the FILENAME of every non-merge loader result; results for any other name
     * are ignored. It is reset to "" in onCreate, in onDestroy and whenever a load ends.
     */
    private String loadingName;    // stores the file name of the cache being loaded,
    // to limit repeat loading attempts
    private String savingName;    // stores the file name of the cache being saved,
    // to limit repeat saving attempts
    private String pendingName = "";
    private long lastSaveTime;        // stores most recent save time of the cache
    private long lastChangeTime;    // stores most recent change time of the cache
    /**
     * hasUnsavedChanges compares lastChangeTime with lastSaveTime. On success lastSaveTime takes
     * this start time, not the finish time. Example: a save starts at 1000, an item changes at
     * 1500 and SAVED arrives at 2000. lastSaveTime becomes 1000, which is below 1500, so the
     * change made during the save still counts as unsaved.
     */
    private long saveStartTime;     // stores start time of the save that is running

    /**
     * Optional extra observer; statusListener forwards each state change to it, after the local
     * broadcast, when it is non-null.
     */
    private StatusListener listener;

    /**
     * The four receivers are created and registered in onCreate only while null, and onDestroy
     * unregisters them and sets them back to null, so a second onCreate does not register them
     * twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Set in onCreate; every broadcast helper and every receiver registration goes through it.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URLs whose downloads this service is tracking and that have not yet finished. Created lazily
     * and set back to null when it empties, so null means nothing is pending. Pending membership
     * decides whether a finished download releases a foreground hold.
     */
    private Set<String> pendingUrls;
    /**
     * Number of download holds on the foreground notification: raised by startDownloadForeground,
     * lowered by releaseDownload, and never left below 0.
     */
    private int activeDownloads;

    /**
     * Given to every map this service adopts. It turns evictions into a DELETED broadcast when the
     * file was removed, or into an ERROR broadcast with a message when it was not.
     */
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onEvicted(String url, String filePath, boolean succeeded) {
            if(succeeded) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The first constructor argument, 1024, matches defaultCacheSize(); onCreate and switchCache
     * build replacement maps the same way.
     */
    private AudioCacheMap cache = new AudioCacheMap(1024, evictionListener);    // contains the currently open cache

    /**
     * Installed on each adopted map. Each state change stamps lastChangeTime, which makes
     * hasUnsavedChanges true until a save that started later completes. It then sends a
     * STATUS_CHANGE broadcast carrying the state name and URL.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.example.laguhits2019.offline.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.example.laguhits2019.offline.extra.STATUS", state.name());
            statusIntent.putExtra("com.example.laguhits2019.offline.extra.FILE", url);
            broadcastManager.sendBroadcast(statusIntent);
            if (listener != null) {
                listener.onStatusChanged(url, state);
            }
        }
    };

    /**
     * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra picks between two modes:
     * merging a loaded cache into the current one, or switching to a newly loaded cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.laguhits2019.offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.laguhits2019.offline.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.example.laguhits2019.offline.extra.MERGE_AND_DELETE", false);
                    if(merge) {
                        // finishMerge folds the current entries into the loaded map and adopts it.
                        // LOADED is announced only when that map was found in the registry.
                        boolean success = finishMerge(fileName);
                        if(success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // Final switch to the registered map
                        if (fileName.equals(cacheName) || fileName.equals(loadingName)) {
                            // switchCache with merge=true looks the name up in the registry. If a
                            // map is there, the current entries are merged into it and it becomes
                            // current; if not, an empty map is created and a load is requested.
                            // Accepting either cacheName or loadingName lets a reload of the
                            // current cache land as well as a new one.
                            switchCache(fileName, true);
                            // valid cache has been loaded so nothing is pending
                            if (fileName.equals(pendingName)) {
                                pendingName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared only after switchCache. While switchCache runs, startLoader
                            // still sees this name as loading and does not start the same load
                            // again.
                            loadingName = "";
                        }
                    }
                }
            } else if ("com.example.laguhits2019.offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.laguhits2019.offline.extra.FILENAME");
                // Only a cancel for the load in progress is reported; a cancel for any other name
                // is ignored.
                if (fileName != null && fileName.equals(loadingName)) {
                    broadcastCancelled(fileName);
                    loadingName = "";
                }
            } else if ("com.example.laguhits2019.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.laguhits2019.offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.laguhits2019.offline.extra.MERGE_AND_DELETE", false);
                if(merge) {
                    // remember the missing file so it is not merged again
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingName)) {
                    // A non-merge miss for the active load is reported as a generic ERROR, and
                    // loadingName is freed so the same name can be requested again.
                    broadcastError();
                    loadingName = "";
                }
            } else if ("com.example.laguhits2019.offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.laguhits2019.offline.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.laguhits2019.offline.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not reported; only a failure of the active non-merge
                // load is broadcast.
                if(!merge && fileName != null && fileName.equals(loadingName)) {
                    broadcastError();
                    loadingName = "";
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results for the save in progress. All three outcomes clear
     * savingName and then start any pending load, so a load waiting behind a save runs whether the
     * save succeeded, was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.laguhits2019.offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.laguhits2019.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingName)) {
                    // Uses the start time rather than now; see the example on saveStartTime.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        // Saving our current data set, now we need to retrieve the new one
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            } else if ("com.example.laguhits2019.offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.laguhits2019.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingName)) {
                    broadcastCancelled(fileName);
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        // Saving our current data set, now we need to retrieve the new one
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            } else if ("com.example.laguhits2019.offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.laguhits2019.offline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingName)) {
                    broadcastError();
                    savingName = "";
                    if (pendingName != null && pendingName.length() > 0) {
                        // Saving our current data set, now we need to retrieve the new one
                        startLoader(pendingName);
                        pendingName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is acted on when its AUDIO_CACHE_FILENAME tag names
     * the current cache, or when the current map has the URL marked. Only DOWNLOADED also has a
     * path for events of other caches.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String fileCacheName = intent.getStringExtra("com.example.laguhits2019.offline.extra.AUDIO_CACHE_FILENAME");
            // A missing tag counts as not current, so such events depend on cache.isMarked alone.
            boolean isCurrentCache = (fileCacheName != null && fileCacheName.equals(cacheName));

            if ("com.example.laguhits2019.offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.example.laguhits2019.offline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || cache.isMarked(url)) {
                        String filePath = intent.getStringExtra("com.example.laguhits2019.offline.extra.TO_PATH");
                        cache.setState(url, CacheItem.State.DOWNLOADING);
                        // Adding is idempotent in a set, so a URL already queued by
                        // enqueueDownload is not counted twice.
                        addPending(url);

                        broadcastDownloading(url, filePath);
                    }
                }
            }
            if ("com.example.laguhits2019.offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.example.laguhits2019.offline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || cache.isMarked(url)) {
                        String filePath = intent.getStringExtra("com.example.laguhits2019.offline.extra.TO_PATH");
                        // The flag is set before the state, so status listeners see the file as
                        // present when DOWNLOADED fires.
                        cache.setFlag(url, true);
                        cache.setState(url, CacheItem.State.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent travels with the download extras. If it has
                        // been cancelled, the exception is swallowed and playback simply does not
                        // start.
                        if (autoplay) {
                            PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT");
                            if (pendingAutoplayIntent != null) {
                                try {
                                    pendingAutoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Worked out before removePending, which would otherwise make isPending
                        // false for this URL.
                        boolean updaterStarted = false;
                        if (isCurrentCache || isPending(url)) {
                            updaterStarted = true;
                        }

                        removePending(url);
                        broadcastDownloaded(url, filePath);

                        // Released after the DOWNLOADED broadcast. If this was the last hold,
                        // releaseDownload saves the cache and drops the foreground notification.
                        if (updaterStarted) {
                            releaseDownload();
                        }
                    }
                    // For another cache's download, the updater service records the file in that
                    // cache. This also happens when the URL was handled above because it was
                    // marked in the current map.
                    if (!isCurrentCache) {
                        String filePath = intent.getStringExtra("com.example.laguhits2019.offline.extra.TO_PATH");
                        // update the other cache's flag
                        startUpdaterService(fileCacheName, url, filePath, intent);
                    }
                }
            } else if ("com.example.laguhits2019.offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.example.laguhits2019.offline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || cache.isMarked(url)) {
                        // Both extras default to 0 when absent.
                        long bytesCopied = intent.getLongExtra("com.example.laguhits2019.offline.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.example.laguhits2019.offline.extra.TOTAL_BYTES", 0);
                        String fileName = "";
                        String filePath = intent.getStringExtra("com.example.laguhits2019.offline.extra.TO_PATH");
                        if (filePath != null) {
                            fileName = fileNameOf(filePath);
                        }
                        // The same builder is reused, and the content text shows the file name
                        // taken from the target path. Example: TOTAL_BYTES 4000 and PROGRESS_BYTES
                        // 1000 give a bar a quarter full.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) bytesTotal, (int) bytesCopied, false)
                                .build();
                        // Uses the same id as startForeground, so each progress update replaces
                        // the foreground notification instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.laguhits2019.offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.laguhits2019.offline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || cache.isMarked(url)) {
                        cache.setState(url, CacheItem.State.CANCELLED);
                        // Only a tracked URL, or one belonging to the current cache, gives back a
                        // foreground hold.
                        if (isCurrentCache || isPending(url)) {
                            removePending(url);
                            releaseDownload();
                        }
                    }
                }
            } else if ("com.example.laguhits2019.offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.laguhits2019.offline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrentCache || cache.isMarked(url)) {
                        cache.setState(url, CacheItem.State.ERROR);

                        String errorMessage = intent.getStringExtra("com.example.laguhits2019.offline.extra.ERROR_MESSAGE");
                        // A non-empty ERROR_MESSAGE is sent in the FILE extra of the error
                        // broadcast; otherwise a generic error with an empty FILE goes out.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFile(errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(url)) {
                            removePending(url);
                            releaseDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for entries of other caches. KEY carries the URL that
     * startUpdaterService put there.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.example.laguhits2019.offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.laguhits2019.offline.extra.KEY");
                if (key != null && key.length() > 0) {
                    // this is a cache event for a different cache
                    String filePath = intent.getStringExtra("com.example.laguhits2019.offline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT");
                        if (pendingAutoplayIntent != null) {
                            try {
                                pendingAutoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches; only a URL that was still pending
                    // also gives back its foreground hold.
                    if (isPending(key)) {
                        removePending(key);
                        broadcastDownloaded(key, filePath);
                        releaseDownload();
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.example.laguhits2019.offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.laguhits2019.offline.extra.KEY");
                // Cancel and error only matter for a pending key: they free its hold, and nothing
                // is broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    releaseDownload();
                }
            } else if ("com.example.laguhits2019.offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.laguhits2019.offline.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    removePending(key);
                    releaseDownload();
                }
            }

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map may have been set to null by onDestroy, or may be the shared EMPTY placeholder;
        // either way a fresh map is built before the listener is attached.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(1024, evictionListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter dlFilter = new IntentFilter("com.example.laguhits2019.offline.FileDownloader.broadcast.DOWNLOADED");
            dlFilter.addAction("com.example.laguhits2019.offline.FileDownloader.broadcast.DOWNLOADING");
            dlFilter.addAction("com.example.laguhits2019.offline.FileDownloader.broadcast.PROGRESS");
            dlFilter.addAction("com.example.laguhits2019.offline.FileDownloader.broadcast.CANCELLED");
            dlFilter.addAction("com.example.laguhits2019.offline.FileDownloader.broadcast.ERROR");
            dlFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, dlFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.example.laguhits2019.offline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.example.laguhits2019.offline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.example.laguhits2019.offline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save recorded, so a stale name cannot block startSaver.
                savingName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.example.laguhits2019.offline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.example.laguhits2019.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.example.laguhits2019.offline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.example.laguhits2019.offline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load recorded, so a stale name cannot block startLoader or match
                // a late loader result.
                loadingName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.example.laguhits2019.offline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.example.laguhits2019.offline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.example.laguhits2019.offline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Returns the text after the last '/', or after the last '\\' when there is no '/'. A path
     * with no separator is returned unchanged, and null gives "". Example: "music/a/song.mp3"
     * gives "song.mp3".
     */
    private static String fileNameOf(String path) {
        if(path == null) {
            return "";
        } else {
            int pos = path.lastIndexOf('/');
            if(pos < 0) {
                pos = path.lastIndexOf('\\');
            }
            if(pos >= 0) {
                return path.substring(pos + 1);
            }
            return path;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentAction = intent.getAction();
        if(intentAction.equals("com.example.laguhits2019.offline.AudioCache.action.START")) {
            // nothing to do when the service is only started
        } else if(intentAction.equals("com.example.laguhits2019.offline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.laguhits2019.offline.extra.FILENAME");
            // With no FILENAME the current cache name is used. If both are empty, startSaver
            // receives an empty name and starts nothing.
            if((fileName == null || fileName.length() == 0) && cacheName != null && cacheName.length() > 0) {
                fileName = cacheName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.laguhits2019.offline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the
            // start of the last successful save.
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }  else if(intentAction.equals("com.example.laguhits2019.offline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.laguhits2019.offline.extra.FILENAME");
            if((fileName == null || fileName.length() == 0) && cacheName != null && cacheName.length() > 0) {
                fileName = cacheName;
            }
            startLoader(fileName);
        } else if(intentAction.equals("com.example.laguhits2019.offline.AudioCache.action.SET_ITEM")) {
            // this action is ignored
        } else if(intentAction.equals("com.example.laguhits2019.offline.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.example.laguhits2019.offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.laguhits2019.offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", false);
            PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT");
            // The key may be null or empty; enqueueDownload then gives back the hold it took and
            // returns false.
            enqueueDownload(key, overwrite, autoplay, pendingAutoplayIntent);
        } else if (intentAction.equals("com.example.laguhits2019.offline.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.laguhits2019.offline.extra.FROM_URI");
            // deleteCache handles a null key by returning false.
            deleteCache(key);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Built once and reused. Progress updates set their content text on this shared builder, so
     * enqueueDownload resets the text to "" before building its notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Each call adds one hold. Calling startForeground again with the same id only updates the
     * notification that is already shown.
     */
    private void startDownloadForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: with two downloads running, the first release takes the count from 2 to 1 and
     * nothing else happens. The second takes it to 0, saves if changed, and removes the
     * notification with stopForeground(true). Clamping to 0 keeps extra releases from driving the
     * count negative.
     */
    private void releaseDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // All downloads are done
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Created on first use so that pendingUrls stays null when nothing is pending.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    /**
     * Drops the set once it is empty, keeping "null means none" true for isPending.
     */
    private void removePending(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    /**
     * Null-safe: a null URL or a null set both mean not pending.
     */
    final boolean isPending(String url) {
        if (pendingUrls != null && url != null) {
            if (pendingUrls.contains(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when a change is strictly later than lastSaveTime; equal timestamps count as
     * saved.
     */
    private boolean hasUnsavedChanges() {
        if (lastChangeTime > lastSaveTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes the current map under cacheName when it has changed. An unnamed cache is never
     * written, because startSaver ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();

            String fileName = cacheName;
            AudioCacheMap tempCache = cache;
            startSaver(fileName, tempCache);
        }
    }

    private void saveCurrent() {
        // save any cache updates prior to re-registering it
        registerMap(cacheName, cache);

        saveCache(cacheName);
    }

    /**
     * The parameter shadows the field. This always saves the current map, under whatever name is
     * given, which may differ from cacheName when SAVE_CACHE names another file.
     */
    private void saveCache(String cacheName) {
        startSaver(cacheName, cache);
    }

    /**
     * Ignores an empty name or a null map. A second save of a name that is already being saved is
     * dropped, not queued. The map is registered under the name sent as FILENAME, so that name
     * resolves through findMap.
     */
    private void startSaver(String destName, AudioCacheMap destMap) {
        if (destName != null && destName.length() > 0 && destMap != null) {
            if (!destName.equals(savingName)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(destName, destMap);
                saverIntent.putExtra("com.example.laguhits2019.offline.extra.FILENAME", destName);
                savingName = destName;
                saveStartTime = System.currentTimeMillis();
                // On Android O and later a service started this way must call startForeground
                // promptly; startWorkerForeground below supplies that notification.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Ignores an empty name and a name that is already loading. The loader is started with plain
     * startService, unlike the saver and the updater.
     */
    final void startLoader(String newCacheName) {
        if (newCacheName != null && newCacheName.length() > 0) {
            if (!newCacheName.equals(loadingName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.example.laguhits2019.offline.extra.FILENAME", newCacheName);
                loadingName = newCacheName;
                startService(loaderIntent);
                if (newCacheName.equals(pendingName)) {
                    pendingName = "";
                }
            }
        }
    }

    /**
     * A null map removes the name from the registry; an empty or null name is ignored. The
     * registry is created lazily on the first usable call.
     */
    public static void registerMap(String destName, AudioCacheMap destMap) {
        if (destName != null && destName.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (destMap != null) {
                    cacheRegistry.put(destName, destMap);
                } else {
                    cacheRegistry.remove(destName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap findMap(String newCacheName) {
        if (newCacheName != null && newCacheName.length() > 0) {
            if (cacheRegistry != null) {
                AudioCacheMap map = cacheRegistry.get(newCacheName);
                return map;
            }
        }
        return null;
    }

    /**
     * Skips names that are marked not found and the current cache itself. The loader runs with
     * MERGE_AND_DELETE, and its LOADED result comes back through finishMerge.
     */
    public final void mergeCache(String otherCacheName) {
        if (otherCacheName.length() > 0 && !isNotFound(this, otherCacheName) && !otherCacheName.equals(cacheName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.laguhits2019.offline.extra.FILENAME", otherCacheName);
            loaderIntent.putExtra("com.example.laguhits2019.offline.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    /**
     * With no registered map, a new empty map becomes current at once and a load is requested;
     * reads made meanwhile see no entries. With a registered map, it takes both listeners and,
     * when merge is set, absorbs the outgoing map's entries. In both cases cacheName changes to
     * the new name.
     */
    private void switchCache(String newCacheName, boolean merge) {
        AudioCacheMap map = findMap(newCacheName);
        if(map == null) {
            cache = new AudioCacheMap(1024, evictionListener);
            cache.statusListener = statusListener;
            registerMap(newCacheName, cache);
            startLoader(newCacheName);
        } else {
            map.evictionListener = evictionListener;
            map.statusListener = statusListener;
            if(merge && cache != null  && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }
        cacheName = newCacheName;
    }

    /**
     * Three cases. Selecting the current name does nothing. A named current cache is saved, then
     * replaced without merging. An unnamed cache is merged into the target, so entries gathered
     * before any name was chosen are kept. With a null map the switch happens without a merge.
     */
    public final void selectCache(String newCacheName) {
        if(newCacheName.length() > 0) {
            if(cache != null) {
                if(newCacheName.equals(cacheName)) {
                    // ignore, already set
                    return;
                } else if(cacheName != null && cacheName.length() > 0) {
                    // save the current cache before switching
                    saveCurrent();
                } else {
                    // no named cache yet, switch and merge right away
                    switchCache(newCacheName, true);
                    return;
                }
            }
            switchCache(newCacheName, false);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay and no callback intent.
     */
    public final boolean download(String url) {
        return enqueueDownload(url, false, false, null);
    }

    /**
     * A URL that is already pending returns true without doing anything more. Otherwise a
     * foreground hold is taken before any check. Paths that do not start a download give the hold
     * back and return either true (the file is already cached) or false (bad input or no storage).
     * A started download keeps its hold until a downloader or updater result releases it.
     */
    public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(url)) {
            return true;
        }
        startDownloadForeground(getNotificationBuilder().setContentText("").build());
        if (cache != null && url != null && url.length() > 0) {
            // A cached record whose file is missing on disk falls through and is downloaded again.
            // The overwrite argument only decides whether this shortcut is skipped.
            if (!overwrite && cache.isCached(url)) {
                String filePath = cache.getFilePath(url);
                if (new File(filePath).exists()) {
                    cache.setState(url, CacheItem.State.READY);
                    broadcastAlreadyInCache(url, filePath);
                    releaseDownload();
                    return true;
                }
            }
            if (Storage.isAvailable()) {
                cache.setState(url, CacheItem.State.QUEUED);
                // Creates the cache folder if needed; the result of mkdirs is not checked.
                new File(cache.getCachePath()).mkdirs();
                String fileName = cache.generateFileName(url);
                cache.setFileName(url, fileName);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", url);
                downloadIntent.putExtra("com.example.laguhits2019.offline.extra.TO_PATH", cache.getFilePath(url));
                downloadIntent.putExtra("com.example.laguhits2019.offline.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", autoplay);
                // The tag carries the current name, so a result that arrives after a switch is
                // treated as another cache's event.
                downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUDIO_CACHE_FILENAME", cacheName);
                downloadIntent.putExtra("com.example.laguhits2019.offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.example.laguhits2019.offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.laguhits2019.offline.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(downloadIntent);
                // Marked pending after the download service is started; the downloader receiver's
                // DOWNLOADING event adds it again without effect.
                addPending(url);
                return true;
            }
        }
        releaseDownload();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome returns as a CANCELLED
     * broadcast, which frees the hold if the URL is tracked.
     */
    public final void cancelDownload(String url) {
        if (cache != null && url != null && url.length() > 0) {
            CacheItem.State state = cache.getState(url);
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.example.laguhits2019.offline.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", url);
                cancelIntent.putExtra("com.example.laguhits2019.offline.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.example.laguhits2019.offline.extra.AUDIO_CACHE_FILENAME", cacheName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once a deletion is started, or once a missing file's record has been reset,
     * even though the asynchronous delete may still fail. deleteMap captures the map that is
     * current now, so the callback updates that map even if the service has switched caches by
     * then. An empty file path also returns true, with nothing changed.
     */
    public final boolean deleteCache(final String url) {
        if (cache != null && url != null && url.length() > 0 && Storage.isAvailable() && cache.isCached(url)) {
            final String filePath = cache.getFilePath(url);
            final AudioCacheMap deleteMap = cache;
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean succeeded) {
                            if (succeeded) {
                                deleteMap.setFlag(url, false);
                                deleteMap.setState(url, CacheItem.State.READY);
                                broadcastDeleted(url, filePath);
                                return;
                            }
                            broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(new String[]{filePath});
                } else {
                    // The file is already gone, so the record is reset right away and no DELETED
                    // broadcast is sent.
                    cache.setFlag(url, false);
                    cache.setState(url, CacheItem.State.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The accessors below forward to the current map and return "", false or an empty item when
     * the map is null, as it is after onDestroy.
     */
    public final String getCachePath() {
        if (cache != null) {
            return cache.getCachePath();
        }
        return "";
    }

    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isMarked(String url) {
        if (cache != null) {
            return cache.isMarked(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (cache != null) {
            return cache.isCached(url);
        }
        return false;
    }

    public final void setFlag(String url, boolean flag) {
        if (cache != null) {
            cache.setFlag(url, flag);
        }
    }

    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setState(String url, CacheItem.State state) {
        if (cache != null) {
            cache.setState(url, state);
        }
    }

    public final void setProgressState(String url, int progress, CacheItem.State state) {
        if (cache != null) {
            cache.setProgressState(url, progress, state);
        }
    }

    public final String getFilePath(String url) {
        if (cache != null) {
            return cache.getFilePath(url);
        }
        return "";
    }

    public final String getFileName(String url) {
        if (cache != null) {
            return cache.getFileName(url);
        }
        return "";
    }

    // Path of a cached file name inside the cache folder.
    public final String getPath(String fileName) {
        // Example: with a cache path "dir", the file name "song.mp3" becomes "dir/song.mp3". With
        // no map the prefix is "", giving "/song.mp3".
        return getCachePath() + "/" + fileName;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Each outgoing broadcast below is local, carries CATEGORY_DEFAULT and uses fixed action and
     * extra names that listeners must match exactly.
     */
    final void broadcastDownloaded(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguhits2019.offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", url);
        intent.putExtra("com.example.laguhits2019.offline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguhits2019.offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", url);
        intent.putExtra("com.example.laguhits2019.offline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguhits2019.offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", url);
        intent.putExtra("com.example.laguhits2019.offline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguhits2019.offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguhits2019.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguhits2019.offline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguhits2019.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguhits2019.offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguhits2019.offline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguhits2019.offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguhits2019.offline.extra.FROM_URI", url);
        intent.putExtra("com.example.laguhits2019.offline.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic failure: FILE is the empty string and no message is attached.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.laguhits2019.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguhits2019.offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Here the FILE extra carries the downloader's error message text, not a path.
     */
    private void broadcastErrorFile(String file) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguhits2019.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguhits2019.offline.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message and the URL in separate extras; used for failed deletions and evictions.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.example.laguhits2019.offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.laguhits2019.offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.laguhits2019.offline.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores a persistent "notfound_" flag for the name in private preferences, so it survives
     * restarts. mergeCache checks it, so a name that was missing or already merged is not loaded
     * for merging again.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(String.valueOf(fileName)), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False for an empty name or an unset flag; only markNotFound ever sets it.
     */
    private static boolean isNotFound(Context context, String fileName) {
        boolean notFound = false;
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                notFound = sharedPreferences.getBoolean("notfound_".concat(String.valueOf(fileName)), false);
            }
        }
        return notFound;
    }

    // Merges the current cache into the loaded one, then deletes the loaded cache's file
    private boolean finishMerge(String fileName) {
        // The merged map becomes current and is registered under the current cacheName, while the
        // loaded name's registry entry is removed. The loaded file sits in the app's private files
        // folder and is deleted asynchronously, ignoring the result. The name is then marked not
        // found. Fails when the name is the current cache or is not registered.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(cacheName)) {
            AudioCacheMap map = findMap(fileName);
            if (map != null) {
                map.evictionListener = evictionListener;
                map.statusListener = statusListener;
                if (map != cache && cache != null) {
                    map.mergeFrom(cache);
                }
                cache = map;
                registerMap(cacheName, cache);
                File file = getFileStreamPath(fileName);
                final String absolutePath = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean succeeded) {
                        }
                    }).execute(new String[]{absolutePath});
                }
                markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && cacheRegistry != null) {
                    cacheRegistry.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    private void startUpdaterService(String otherCacheName, String key, String filePath, Intent sourceIntent) {
        // Copies every extra of the downloader's intent, including autoplay, then sets the target
        // cache name, the key and the path. Nothing is started unless all three are non-empty.
        if (otherCacheName != null && !otherCacheName.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (filePath != null && !filePath.isEmpty()) {
                    Intent updaterIntent = new Intent("com.example.laguhits2019.offline.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (sourceIntent != null) {
                        updaterIntent.putExtras(sourceIntent.getExtras());
                    }
                    updaterIntent.putExtra("com.example.laguhits2019.offline.extra.AUDIO_CACHE_FILENAME", otherCacheName);
                    updaterIntent.putExtra("com.example.laguhits2019.offline.extra.KEY", key);
                    updaterIntent.putExtra("com.example.laguhits2019.offline.extra.PATH", filePath);
                    ContextCompat.startForegroundService(this, updaterIntent);
                }
            }
        }
    }

    /**
     * The same capacity that this service passes when it builds a new map.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * The saver and the updater are started with startForegroundService, so each goes foreground
     * as a start arrives, in the channel created in onCreate.
     */
    static void startWorkerForeground(Service worker, int notificationId) {
        // Before Android O, startForegroundService behaves like startService and no notification
        // channel exists, so no foreground notification is posted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            worker.startForeground(notificationId, new NotificationCompat.Builder(worker, "audio_cache")
                    .setContentTitle(worker.getString(R.string.audio_manager_notification_channel))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
    }
}
