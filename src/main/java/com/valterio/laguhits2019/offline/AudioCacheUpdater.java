/*
 * Acts only on the SET_DOWNLOADED action. It reads the cache name, key and path extras, updates
 * and saves the index, then sends one local broadcast, SAVED or ERROR, that echoes the key, the
 * path, the autoplay flag and the PendingIntent so a receiver can go on to playback.
 */
package com.valterio.laguhits2019.offline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in another cache's index file: the registered map of that name, or
 * else the file's own entries, gets the key flagged DOWNLOADED and is written back. Started with
 * startForegroundService, so it goes foreground as each start arrives.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started by startForegroundService must call startForeground soon, so this
        // happens before super queues the intent.
        AudioCacheService.startWorkerForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without a broadcast.
        if (intent == null || !"com.example.laguhits2019.offline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheName = intent.getStringExtra("com.example.laguhits2019.offline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.laguhits2019.offline.extra.KEY");
        String path = intent.getStringExtra("com.example.laguhits2019.offline.extra.PATH");
        String action = "com.example.laguhits2019.offline.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.findMap(cacheName);
            // With no registered map a fresh one is read from the file; a missing file leaves it
            // empty, while other read errors go to ERROR.
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try {
                    map.load(this, cacheName);
                } catch (FileNotFoundException e) {
                    // a cache without a file yet starts empty
                }
            }
            // Only the file name is stored, not its folder; e.g. a path ending in
            // /AudioCache/5d41402a.mp3 stores 5d41402a.mp3, and getFilePath rebuilds the full path
            // under the cache folder.
            map.setFileName(key, new File(path).getName());
            map.setFlag(key, true);
            // setState comes last because it is the only one of these three calls that notifies
            // the map's status listener, which then sees the name and flag already set.
            map.setState(key, CacheItem.State.DOWNLOADED);
            // A registered map is saved too, so its index file matches it at once.
            map.save(this, cacheName);
        } catch (IOException e) {
            // A failed load or save still sends a broadcast with the same extras, under the ERROR
            // action.
            action = "com.example.laguhits2019.offline.AudioCacheUpdater.broadcast.ERROR";
        }
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT");
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.laguhits2019.offline.extra.KEY", key);
        result.putExtra("com.example.laguhits2019.offline.extra.PATH", path);
        // The autoplay flag defaults to false when absent; the PendingIntent can be null and is
        // passed on as it is.
        result.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.laguhits2019.offline.extra.AUTOPLAY", false));
        result.putExtra("com.example.laguhits2019.offline.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
