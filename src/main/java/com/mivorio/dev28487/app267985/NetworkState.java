/*
 * Answers connectivity questions from any thread by reading ConnectivityManager's active network
 * on each call. Nothing is cached except the application context, which init() stores once in a
 * volatile field so that worker threads see it.
 */
package com.mivorio.dev28487.app267985;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * State of the device's network, read from ConnectivityManager. isWifi: the active network is a
 * connected Wi-Fi network; isConnected: an active network is connected; isAvailable: an active
 * network is connected or connecting. AudioCacheService.onCreate hands in the application
 * context; until then every answer is false. Called from worker threads, so nothing throws.
 */
public final class NetworkState {

    private static volatile Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        // The application context is kept so that no activity or service is held beyond its life.
        NetworkState.context = context.getApplicationContext();
    }

    public static boolean isWifi() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    private static NetworkInfo activeNetwork() {
        // The field is read once into a local so that the null check and the use see the same
        // value.
        Context appContext = context;
        if (appContext == null) {
            return null;
        }
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
