package com.mivorio.dev540217.app691273;

import android.os.Environment;

/** Checks on the shared storage that holds the audio cache. */
public final class StorageUtils {
    private StorageUtils() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
