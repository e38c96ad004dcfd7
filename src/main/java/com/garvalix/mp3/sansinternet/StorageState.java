package com.garvalix.mp3.sansinternet;

import android.os.Environment;

/** Whether the external storage that holds the cache can be read and written. */
final class StorageState {

    private StorageState() {
    }

    static boolean isReadable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
