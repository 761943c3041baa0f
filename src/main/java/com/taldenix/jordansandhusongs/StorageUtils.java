/*
 * Reports whether external storage can be written by comparing its reported state with the mounted
 * constant.
 */
package com.taldenix.jordansandhusongs;

import android.os.Environment;

public final class StorageUtils {
    /**
     * True when external storage, where the audio cache lives, is mounted and writable.
     */
    public static boolean isWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
