package com.valterio.laguhits2019.offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads an index file from the app's files into a new AudioCacheMap on the worker thread. The map
 * is registered under the file name before LOADED goes out, because the service looks it up there.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.example.laguhits2019.offline.extra.FILENAME");
        String action = "com.example.laguhits2019.offline.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.load(this, fileName);
            AudioCacheService.registerMap(fileName, map);
        } catch (FileNotFoundException e) {
            action = "com.example.laguhits2019.offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.example.laguhits2019.offline.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.laguhits2019.offline.extra.FILENAME", fileName);
        result.putExtra("com.example.laguhits2019.offline.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.laguhits2019.offline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
