/*
 * Enters the foreground with the saver's notification for each start, then handles each update on
 * the IntentService worker thread. When a map is registered under the name, the change is made on
 * that very map, so its holders see it; otherwise the map read from disk, or a new one, exists
 * only for this request and is saved and dropped.
 */
package com.mivorio.dev28487.app267985;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download in a cache file other than the current one: in its registered
 * map, else in the file read from disk (or a new map), the key becomes cached and DOWNLOADED at
 * the path, and the file is saved. Reports SAVED, CANCELLED (nothing to record) or ERROR, with
 * all the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST_ROOT =
            "com.mivorio.dev28487.app267985.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.mivorio.dev28487.app267985.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev28487.app267985.extra.KEY";
    private static final String EXTRA_PATH = "com.mivorio.dev28487.app267985.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = "CANCELLED";
        // A null or empty cache name, a null key or a null path cancels the request without
        // touching any file; an empty key or path is still recorded.
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    // Starts empty, so a cache file that does not exist yet is created by the save
                    // below.
                    cache = new AudioCacheMap(null);
                    if (getFileStreamPath(filename).exists()) {
                        InputStream in = openFileInput(filename);
                        try {
                            // A corrupt file throws IOException here, so the request ends as ERROR
                            // and the file is not overwritten.
                            cache = AudioCacheMap.read(in);
                        } finally {
                            in.close();
                        }
                    }
                }
                cache.setCached(key, true);
                cache.setPath(key, path);
                // setStatus runs last, so a status listener on a registered map sees cached and
                // path already set.
                cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.save(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ROOT + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
