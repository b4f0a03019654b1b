/*
 * Runs on the IntentService worker thread: onHandleIntent reads the track, its asset folder and
 * the sound type, hands them to setTone, and turns its boolean result or an IOException into one
 * local broadcast per non-null intent. setTone first builds the media-store row, then opens the
 * destination by one of two routes depending on the platform level. It streams the source into
 * that destination and only afterwards points the system default at the new row. Listeners
 * register with LocalBroadcastManager to hear the outcome.
 */
package com.valterio.laguhits2019.offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the shared ringtone, notification or alarm folder, registers the copy with
 * the media store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Package-private names of the extras read in onHandleIntent and of the two actions it
     * broadcasts, all built on one shared prefix.
     */
    static final String PREFIX = "com.example.laguhits2019.offline.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * IntentService needs a name for its worker thread; the no-argument constructor lets the
     * system instantiate the service.
     */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast, so a listener hears nothing in that
        // case.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to the ringtone, so a sender only has to pass it for
        // notifications and alarms.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays false when the item is missing or the copy throws, which selects BROADCAST_ERROR
        // below.
        boolean done = false;
        try {
            if (item != null) {
                done = setTone(item, folder, type);
            }
        } catch (IOException e) {
            // The exception goes no further; listeners learn of it only through the ERROR
            // broadcast.
            e.printStackTrace();
        }
        Intent result = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // The broadcast carries CATEGORY_DEFAULT, so a receiver's filter has to list that category
        // as well as the action to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setTone(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own public folders; any other type value, not
        // only TYPE_RINGTONE, lands in the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The copy keeps the source's last path segment as its name, e.g. an item uri of
        // songs/intro.mp3 gives intro.mp3.
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        // For the three standard types exactly one flag is true; an unknown type sets none but is
        // still copied into the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        OutputStream out;
        // From API 29 the row is inserted first, with a relative path, and the stream comes from
        // the resolver; a null insert leaves out null, which returns false below.
        if (Build.VERSION.SDK_INT >= 29) {
            // Shared storage is written through the media store.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            out = uri != null ? getContentResolver().openOutputStream(uri) : null;
        } else {
            // Older platforms write the file directly under the public directory and create it if
            // needed; if it cannot be created, the method returns false before anything is
            // inserted.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            File copy = new File(dir, name);
            // DATA tells the media store where the file lies, because on this route the app writes
            // the file itself rather than through the resolver.
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            out = new FileOutputStream(copy);
            // The row is inserted after the output file is opened but before any bytes are copied;
            // its uri is checked only after the copy.
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()), values);
        }
        if (out == null) {
            return false;
        }
        try {
            // Asset items are read from the app's assets, prefixed by the folder when one is given
            // (folder hits and uri a.mp3 open hits/a.mp3); other items are read as a file path.
            InputStream in = item.isAsset()
                    ? getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri)
                    : new FileInputStream(item.uri);
            try {
                byte[] buffer = new byte[8192];
                int n;
                // Copies in 8 KB chunks until read returns -1; the nested finally blocks close the
                // input and then the output even when a read or write throws.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            out.close();
        }
        // Even after a successful copy, a missing row uri leaves nothing to set as default, so the
        // result is an error.
        if (uri == null) {
            return false;
        }
        // The default is stored in the system settings, which requires that the app be allowed to
        // modify them.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
