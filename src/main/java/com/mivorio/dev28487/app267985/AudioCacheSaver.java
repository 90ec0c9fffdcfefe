/*
 * Puts the service in the foreground for each start, then runs each save request on the
 * IntentService worker thread, writing the registered map through the static save helper that
 * AudioCacheUpdater also uses. The result word is appended to BROADCAST_ROOT to form the local
 * broadcast action.
 */
package com.mivorio.dev28487.app267985;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves the cache map registered under a file name (AudioCacheService.putCache) to the app file
 * of that name, and reports SAVED, CANCELLED (no map under that name) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_ROOT =
            "com.mivorio.dev28487.app267985.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The foreground notification of the saver and the updater, on AudioCacheService's channel.
    static Notification buildNotification(Context context) {
        // setOngoing keeps the user from dismissing the notification while a save is running.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        // super queues the intent for onHandleIntent; the foreground call above is made first, on
        // the main thread, for every start.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Only a map registered in memory is saved; nothing is read from disk here, so a name with
        // no registered map ends as CANCELLED.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "CANCELLED";
        if (cache != null) {
            try {
                save(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ROOT + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }

    /** Writes the map to the app-private file of that name. */
    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces the file's previous content, so the file ends up holding exactly
        // the map's current records.
        OutputStream out = context.openFileOutput(filename, MODE_PRIVATE);
        try {
            cache.write(out);
        } finally {
            out.close();
        }
    }
}
