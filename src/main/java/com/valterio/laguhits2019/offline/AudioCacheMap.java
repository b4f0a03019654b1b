package com.valterio.laguhits2019.offline;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache index, keyed by track url. Past its capacity the oldest entry is
 * evicted and its file deleted. The methods are synchronized because the workers use maps on
 * their own threads; the status listener is called outside the lock.
 */
public class AudioCacheMap {

    public interface EvictionListener {
        void onEvicted(String url, String filePath, boolean succeeded);
    }

    // Marks "no map"; compared by identity.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    StatusListener statusListener;
    EvictionListener evictionListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    // The entry for url, created if missing (which may evict the oldest entry).
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = CacheItem.empty();
            items.put(url, item);
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> eldest = it.next();
                it.remove();
                String fileName = eldest.getValue().fileName;
                File file = new File(getCachePath(), fileName);
                if (fileName.length() > 0 && file.exists()) {
                    boolean succeeded = file.delete();
                    if (evictionListener != null) {
                        evictionListener.onEvicted(eldest.getKey(), file.getPath(), succeeded);
                    }
                }
            }
        }
        return item;
    }

    public synchronized boolean isMarked(String url) {
        return items.containsKey(url);
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.isCached;
    }

    public void setState(String url, CacheItem.State state) {
        synchronized (this) {
            item(url).state = state;
        }
        notifyStatus(url, state);
    }

    public void setProgressState(String url, int progress, CacheItem.State state) {
        synchronized (this) {
            CacheItem item = item(url);
            item.progress = progress;
            item.state = state;
        }
        notifyStatus(url, state);
    }

    private void notifyStatus(String url, CacheItem.State state) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, state);
        }
    }

    public synchronized void setFlag(String url, boolean flag) {
        item(url).isCached = flag;
    }

    public synchronized void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    public synchronized CacheItem.State getState(String url) {
        return getItem(url).state;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    // Downloaded audio lives in one folder on external storage.
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    // The url's hash in hex plus the extension of its last path segment, e.g. "5d41402a.mp3".
    public String generateFileName(String url) {
        String fileName = Integer.toHexString(url.hashCode());
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment != null && segment.matches(".*\\.[A-Za-z0-9]{1,5}")) {
            fileName += segment.substring(segment.lastIndexOf('.'));
        }
        return fileName;
    }

    public synchronized void setFileName(String url, String fileName) {
        item(url).fileName = fileName;
    }

    public synchronized String getFileName(String url) {
        return getItem(url).fileName;
    }

    // "" while the url has no file name.
    public synchronized String getFilePath(String url) {
        String fileName = getFileName(url);
        return fileName.length() > 0 ? getCachePath() + "/" + fileName : "";
    }

    // Copies the other map's entries into this one; on the same url the other map's entry wins.
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        synchronized (other) {
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                CacheItem source = entry.getValue();
                CacheItem item = item(entry.getKey());
                item.state = source.state;
                item.fileName = source.fileName;
                item.isCached = source.isCached;
                item.progress = source.progress;
            }
        }
    }

    // Reads the index file fileName from the app's files into this map.
    public synchronized void load(Context context, String fileName) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = item(in.readUTF());
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.isCached = in.readBoolean();
                item.progress = in.readInt();
            }
        } finally {
            in.close();
        }
    }

    // Writes this map to the index file fileName in the app's files, in the format load reads.
    public synchronized void save(Context context, String fileName) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.isCached);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }
}
