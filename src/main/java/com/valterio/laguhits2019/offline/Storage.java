package com.valterio.laguhits2019.offline;

import android.os.Environment;

// External storage checks shared by the cache classes.
public class Storage {
    // True when external storage is mounted and writable.
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
