package com.valterio.laguhits2019.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under the given file name to that index file on the worker thread.
 * It is started with startForegroundService, so it goes foreground as each start arrives.
 */
public class AudioCacheSaver extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheService.startWorkerForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.laguhits2019.offline.extra.FILENAME");
        String action = "com.example.laguhits2019.offline.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        if (map != null) {
            try {
                map.save(this, fileName);
                action = "com.example.laguhits2019.offline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.laguhits2019.offline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
