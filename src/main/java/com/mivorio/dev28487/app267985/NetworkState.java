package com.mivorio.dev28487.app267985;

import android.os.Environment;

/**
 * State of the shared external storage that holds the downloaded audio (AudioCacheMap's
 * directory). isWifi: cached files can be read; isConnected and isAvailable: files can be
 * downloaded into it or deleted from it.
 */
public final class NetworkState {

    private NetworkState() {
    }

    public static boolean isWifi() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public static boolean isConnected() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAvailable() {
        return isConnected();
    }
}
