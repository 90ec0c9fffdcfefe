/*
 * Handles each load request on the IntentService worker thread, one at a time. The result word is
 * appended to BROADCAST_ROOT to form the broadcast action, so a listener filters on the LOADED,
 * FILE_NOT_FOUND or ERROR action rather than on an extra.
 */
package com.mivorio.dev28487.app267985;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into a map, registers it under the file name
 * (AudioCacheService.putCache), and reports LOADED, FILE_NOT_FOUND or ERROR with the request's
 * MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_ROOT =
            "com.mivorio.dev28487.app267985.AudioCacheLoader.broadcast.";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.mivorio.dev28487.app267985.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "FILE_NOT_FOUND";
        // A missing file is not an error: result stays FILE_NOT_FOUND and no map is registered.
        if (getFileStreamPath(filename).exists()) {
            try {
                InputStream in = openFileInput(filename);
                try {
                    // The map is registered only when the whole file parses; a bad record throws
                    // IOException before putCache runs, and result becomes ERROR.
                    AudioCacheService.putCache(filename, AudioCacheMap.read(in));
                } finally {
                    // finally closes the stream even when parsing fails.
                    in.close();
                }
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Sent for every outcome, so whoever started the load hears back even when nothing was
        // loaded.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_ROOT + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE,
                        intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
