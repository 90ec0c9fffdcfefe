/*
 * Keeps an in-memory map of downloaded audio items for one named cache file at a time, starts
 * downloads, loads and saves of that map through other services, and reports every outcome as a
 * local broadcast. Requests arrive through onStartCommand or through the bound methods such as
 * switchFile, mergeFile, startDownload, cancelDownload and deleteCache; the work is handed to
 * AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater and FileDownloader by intent, and their
 * replies come back to the four inner receivers registered in onCreate. The state these share is
 * the static registry of maps by file name, the active map in cache, the name markers currentFile,
 * loadingFile, savingFile and queuedFile, and the pending-download set with its counter, which
 * keeps the service in the foreground until the last counted download ends and the map is saved.
 * The change and save timestamps decide whether a save is needed at all.
 */
package com.mivorio.dev28487.app267985;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements TrackInfoLoader {

    // Handles loader replies in one of two modes chosen by the MERGE_AND_DELETE extra. In merge
    // mode the map loaded for another file is taken from the static registry, the active map is
    // folded into it, and the result becomes the active map under currentFile, after which the
    // other file is deleted and marked not found. In plain mode a LOADED reply counts only for the
    // file that is still current; CANCELLED, FILE_NOT_FOUND and ERROR count only for the name in
    // loadingFile.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean loadComplete = false;
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev28487.app267985.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge reply naming the current file itself is ignored, so loadComplete
                        // stays false and nothing is broadcast.
                        if (filename != null && filename.length() > 0 && !(filename.equals(currentFile))) {
                            // If no map is registered under the loaded name, the reply is dropped:
                            // nothing is merged, deleted or marked.
                            AudioCacheMap temp = getCache(filename);

                            if (temp != null) {
                                if (temp != null) {
                                    // Rewiring both listeners makes delete results and status
                                    // changes of the adopted map reach this service's broadcasts.
                                    temp.deleteListener = cacheListener;
                                    temp.statusListener = statusCallback;
                                    if ((temp != cache) && (cache != null)) {
                                        // the current cache may have files not yet added to the
                                        // current cache. Merge now.
                                        temp.merge(cache);
                                    }
                                    // Registering the adopted map under currentFile means a later
                                    // getCache(currentFile), including the one in setCurrentFile,
                                    // returns the merged map rather than an older one.
                                    AudioCacheService.this.cache = temp;
                                    putCache(currentFile, cache);
                                }

                                // delete the file
                                File file = getFileStreamPath(filename);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleter deleter =
                                        new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean result) {
                                        }
                                    });
                                    deleter.execute(filePath);
                                }

                                // Once marked, later mergeFile calls for this name skip the
                                // loader, even if the asynchronous delete above fails.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0
                                    && cacheRegistry != null) {
                                    // The merged data now lives only under currentFile, so the
                                    // merged file's own registry entry is dropped.
                                    cacheRegistry.remove(filename);
                                }

                                loadComplete = true;
                            }
                        }
                    }
                    else {
                        // A load that finishes after switchFile has moved to another name fails
                        // this check and is ignored.
                        if (filename.equals(currentFile)) {
                            // merge=true folds items added to the placeholder map during the load
                            // into the loaded map. If no map is registered under the name,
                            // setCurrentFile calls loadFile, but loadingFile still equals filename
                            // here (it is cleared only below), so loadFile returns at once and no
                            // second load starts.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFile)) {
                                queuedFile = "";
                            }

                            loadComplete = true;
                        }
                    }

                    if (loadComplete) {
                        // Stamping the change time makes isChanged() true, so the next
                        // saveIfChanged writes the loaded or merged map back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // mergeFile starts the loader without setting loadingFile, so only a plain
                        // load clears it.
                        if (!mergeAndDelete) {
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A cancel for any name other than the load in flight is dropped without a
                // broadcast.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev28487.app267985.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev28487.app267985.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only recorded, so mergeFile will not try it
                // again, and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev28487.app267985.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are ignored completely and the file is not marked, so a later
                // mergeFile retries it.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // Completes a save started by startSaving. Each outcome counts only when the reply names the
    // file in savingFile; it then clears savingFile and starts the load of any queued file, so a
    // queued load waits until the save has ended, whatever its result.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Setting the save time to now makes isChanged() false until a status change
                    // newer than this one.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save, like a failed one below, frees savingFile and the queued load
                // but leaves lastSaveTime alone, so isChanged() stays true and the next
                // saveIfChanged tries again.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    // Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
    // that belong to a cache file other than the current one. These replies carry the key in the
    // KEY extra and the path in the PATH extra instead of FROM_URI and TO_PATH.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    String filePath = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.PATH");

                    // Should we autoplay?
                    boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        // The PendingIntent carried through from the original download is fired
                        // here; one that was already cancelled is ignored.
                        PendingIntent ai = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (ai != null) {
                            try {
                                ai.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // Only a pending key is counted in activeDownloads, so only then is the
                    // counter lowered; a non-pending key just gets the DOWNLOADED broadcast.
                    if (isPending(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when empty; isPending treats null as empty
                                // and addPending recreates it.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(filename, filePath);
                        activeDownloads--;
                        // Clamping at zero keeps extra replies from driving the counter negative;
                        // when none remain, the map is saved if changed and stopForeground(true)
                        // leaves the foreground and removes the progress notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(filename, filePath);
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only does the pending bookkeeping; no broadcast is sent.
                String filename = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    if (isPending(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled like a cancelled one: bookkeeping only, no error
                // broadcast.
                String filename = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.KEY");
                if (filename != null && filename.length() > 0) {
                    if (isPending(filename)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(filename);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Handles FileDownloader events. An event touches the active map only when its
    // AUDIO_CACHE_FILENAME extra equals currentFile or the key is already in the map. A finished
    // download started under another cache file is also forwarded to AudioCacheUpdater with that
    // file's name.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while currentFile was "a" carries "a"; after
            // switchFile("b") this is false, and only cache.hasItem(key) can still let the event
            // through.
            boolean matchingCacheFilename = ((cacheFilename != null) && cacheFilename.equals(currentFile));
            if ("com.mivorio.dev28487.app267985.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (matchingCacheFilename || cache.hasItem(key))) {
                    String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    // The key is marked pending without touching activeDownloads; a key already
                    // added by startDownload stays a single entry in the set.
                    addPending(key);
                    broadcastDownloading(key, filePath);
                }
            }

            // This is a separate if rather than part of the else-if chain; an intent has one
            // action, so at most one branch still runs.
            if ("com.mivorio.dev28487.app267985.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    boolean isPending = false;
                    if (matchingCacheFilename || cache.hasItem(key)) {
                        String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The map is updated before the DOWNLOADED broadcast, so listeners that
                        // read the map on receipt see the cached, downloaded state.
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // Should we autoplay?
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent ai = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (ai != null) {
                                try {
                                    ai.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // A download counts against activeDownloads when it was started under the
                        // current file or is in the pending set; its pending entry is removed in
                        // either case.
                        if (matchingCacheFilename || isPending(key)) {
                            isPending = true;
                        }

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);

                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download stamped with another cache file, an SET_DOWNLOADED request
                    // goes to AudioCacheUpdater, but only when the cache name, key and path are
                    // all non-empty.
                    if (!matchingCacheFilename) {
                        final String filePath = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFilename != null && !cacheFilename.isEmpty()
                            && key != null && !key.isEmpty()
                            && filePath != null && !filePath.isEmpty()) {
                            Intent service = new Intent("com.mivorio.dev28487.app267985.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader broadcast are copied first and the
                                // three named extras are then set over them, so the autoplay flag
                                // and PendingIntent travel with the request.
                                service.putExtras(intent.getExtras());
                            }
                            service.putExtra("com.mivorio.dev28487.app267985.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            service.putExtra("com.mivorio.dev28487.app267985.extra.KEY", key);
                            service.putExtra("com.mivorio.dev28487.app267985.extra.PATH", filePath);
                            // A key of the current map already had its autoplay intent sent above.
                            if (cache.hasItem(key)) {
                                service.putExtra(EXTRA_AUTOPLAY, false);
                            }

                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService on older versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress events update the ongoing notification with the file's short name and a
                // bar of progress against total bytes.
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchingCacheFilename || cache.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev28487.app267985.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev28487.app267985.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        String shortName = "";
                        if (toPath != null) {
                            // Takes the last path segment: "/data/files/song.mp3" gives
                            // "song.mp3"; a backslash is tried only when no slash occurs, and a
                            // path with neither is used whole.
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0) {
                                pos = toPath.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                shortName = toPath.substring(pos + 1);
                            }
                            else {
                                shortName = toPath;
                            }
                        }
                        // The shared builder is changed in place, so the text and progress set
                        // here stay on it for the next build.
                        Notification notification = getNotificationBuilder()
                                .setContentText(shortName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // The notification id is the one passed to startForeground, so each update
                        // replaces the foreground notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchingCacheFilename || cache.hasItem(fromUri)) {
                        // A cancelled download gets its state set and its pending entry and
                        // counter released like a finished one, but no broadcast is sent here.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (matchingCacheFilename || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (matchingCacheFilename || cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // With a message, the error broadcast carries the message in EXTRA_FILE;
                        // without one, broadcastError sends EXTRA_FILE as "".
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastManager.sendBroadcast(new Intent()
                                .setAction(BROADCAST_ERROR)
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .putExtra(EXTRA_FILE, errorMessage)
                            );
                        }
                        else {
                            broadcastError();
                        }

                        // The pending release matches the cancel branch: the counter drops only
                        // for downloads of the current file or keys in the pending set.
                        if (matchingCacheFilename || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Starting with this action runs onCreate on first start and otherwise does nothing in
    // onStartCommand.
    public static final String ACTION_START =
        "com.mivorio.dev28487.app267985.AudioCache.action.START";

    public static final String ACTION_SAVE_CACHE =
        "com.mivorio.dev28487.app267985.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_LOAD_CACHE =
        "com.mivorio.dev28487.app267985.AudioCache.action.LOAD_CACHE";

    public static final String ACTION_SET_ITEM =
        "com.mivorio.dev28487.app267985.AudioCache.action.SET_ITEM";

    public static final String EXTRA_FILENAME =
        "com.mivorio.dev28487.app267985.extra.FILENAME";

    // Read by SAVE_CACHE: when true, the save is skipped unless isChanged() reports a change.
    public static final String EXTRA_ONLY_IF_CHANGED =
        "com.mivorio.dev28487.app267985.extra.ONLY_IF_CHANGED";

    public static final String ACTION_DOWNLOAD =
        "com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD";

    public static final String ACTION_DELETE =
        "com.mivorio.dev28487.app267985.AudioCache.action.DELETE";

    public static final String EXTRA_FROM_URI =
        "com.mivorio.dev28487.app267985.extra.FROM_URI";

    public static final String EXTRA_TO_PATH =
        "com.mivorio.dev28487.app267985.extra.TO_PATH";

    public static final String EXTRA_OVERWRITE =
        "com.mivorio.dev28487.app267985.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY =
        "com.mivorio.dev28487.app267985.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_ERROR_MESSAGE =
        "com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE";

    // The CacheState name, as sent with STATUS_CHANGE by statusCallback.
    public static final String EXTRA_STATUS =
        "com.mivorio.dev28487.app267985.extra.STATUS";

    public static final String BROADCAST_STATUS_CHANGE =
        "com.mivorio.dev28487.app267985.AudioCache.broadcast.STATUS_CHANGE";

    public static final String BROADCAST_DOWNLOADING =
        "com.mivorio.dev28487.app267985.AudioCache.broadcast.DOWNLOADING";

    public static final String BROADCAST_DOWNLOADED =
        "com.mivorio.dev28487.app267985.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_ALREADY_IN_CACHE =
        "com.mivorio.dev28487.app267985.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_DELETED =
        "com.mivorio.dev28487.app267985.AudioCache.broadcast.DELETED";

    public static final String BROADCAST_SAVED =
        "com.mivorio.dev28487.app267985.AudioCache.broadcast.SAVED";

    public static final String BROADCAST_LOADED =
        "com.mivorio.dev28487.app267985.AudioCache.broadcast.LOADED";

    public static final String BROADCAST_CANCELLED =
        "com.mivorio.dev28487.app267985.AudioCache.broadcast.CANCELLED";

    // Sent in three shapes: EXTRA_FILE "" only, EXTRA_FILE with the downloader's message, or
    // EXTRA_FILE with the key plus EXTRA_ERROR_MESSAGE.
    public static final String BROADCAST_ERROR =
        "com.mivorio.dev28487.app267985.AudioCache.broadcast.ERROR";

    // Carries a key, an empty string or an error message depending on the broadcast that sends it.
    public static final String EXTRA_FILE =
        "com.mivorio.dev28487.app267985.extra.FILE";

    // Static, so the maps it holds outlive any one service instance; created lazily on the first
    // putCache with a non-empty name.
    private static Map<String, AudioCacheMap> cacheRegistry = null;
    // Null or empty names are ignored; a null map removes the entry, as ConcurrentHashMap does not
    // accept null values.
    public static void putCache(String name, AudioCacheMap cache) {
        if (name != null && name.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }

            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(name, cache);
                }
                else {
                    cacheRegistry.remove(name);
                }
            }
        }
    }

    // Returns null for a null or empty name, before the first putCache, or when no map is stored
    // under the name.
    public static AudioCacheMap getCache(String name) {
        AudioCacheMap result = null;
        if (name != null && name.length() > 0 && cacheRegistry != null) {
            result = cacheRegistry.get(name);
        }

        return result;
    }

    // Name of the file whose map is in cache; "" until the first switchFile.
    private String currentFile = "";
    // Name whose load should start once the current save ends; the saver receiver starts it and
    // loadFile clears it.
    private String queuedFile = "";

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    // Keys of downloads in flight, added by startDownload or on a DOWNLOADING event; null whenever
    // empty.
    private Set<String> pendingDownloads;
    // Raised once per download that startDownload sends; the service stays in the foreground while
    // it is above zero.
    private int activeDownloads;
    // Both timestamps start at 0, so nothing counts as changed until the first status change or
    // completed load.
    private long lastSaveTime = 0;
    private long lastChangeTime = 0;
    // Name of the save in flight, or "" when idle; a repeat save of the same name is skipped while
    // it is set.
    private String savingFile;
    // Name of the plain load in flight, or "" when idle; loadFile ignores a repeat of it.
    private String loadingFile;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Turns each delete result from the map into DELETED or, on failure, an error broadcast with a
    // message naming the path.
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Field initializers run in declaration order, so cacheListener above is already set when this
    // map is built.
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    private TrackInfoLoader.StatusListener callback;
    // Every status change stamps lastChangeTime, which marks the map as needing a save, then
    // broadcasts STATUS_CHANGE with the state name and key before passing it to callback if one is
    // set.
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_STATUS_CHANGE)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_STATUS, status.name())
                .putExtra(EXTRA_FILE, key)
            );

            if (callback != null) {
                callback.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialized here because startDownload checks NetworkState.isAvailable() before sending
        // a download.
        NetworkState.init(this);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the one given to the builder in
        // getNotificationBuilder; the channel is quiet: low importance, no lights, vibration or
        // badge, hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel mChannel;
            String CHANNEL_ID = "audio_cache";

            mChannel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // The EMPTY map is replaced by a real one, so the active map can take status listeners and
        // items.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        cache.statusListener = statusCallback;

        IntentFilter downloadFilter;
        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent through
        // it in this process reach it; the null checks register each one at most once.
        if (downloaderReceiver == null) {
            downloadFilter = new IntentFilter("com.mivorio.dev28487.app267985.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev28487.app267985.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev28487.app267985.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev28487.app267985.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev28487.app267985.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.mivorio.dev28487.app267985.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.mivorio.dev28487.app267985.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.mivorio.dev28487.app267985.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // savingFile starts as "" so startSaving's duplicate check compares against an
                // idle value.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev28487.app267985.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.mivorio.dev28487.app267985.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.mivorio.dev28487.app267985.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.mivorio.dev28487.app267985.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // loadingFile likewise starts as "" so the first loadFile is not mistaken for a
                // repeat.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.mivorio.dev28487.app267985.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.mivorio.dev28487.app267985.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.mivorio.dev28487.app267985.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    // Saves the active map under currentFile only when a change is newer than the last save; with
    // an empty currentFile, startSaving does nothing.
    private void saveIfChanged() {
        if (isChanged()) {
            long now = System.currentTimeMillis();
            startSaving(currentFile, cache);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no reply is handled while the service is torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here keeps the final saveIfChanged below from being skipped as a
            // repeat of a save still in flight.
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving registers the map in the static registry before cache is set to null below,
        // so the registry still holds it.
        saveIfChanged();

        if (cache != null) {
            // With both listeners cleared, the map left in the registry no longer calls back into
            // this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // From here on, the public accessors return their defaults: false, an empty item or "".
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    // Dispatches by action and returns START_NOT_STICKY, so the system does not recreate the
    // service after killing it.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename falls back to currentFile; when both are empty, startSaving
            // ignores the request.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isChanged()) {
                save(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving; loadFile ignores an empty name and a repeat of the load
            // in flight.
            if ((filename == null || filename.length() == 0)
                    && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // overwrite forces a new download even when the item is cached; see startDownload for
            // the full decision.
            String file = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overWrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent playIntent = intent.getParcelableExtra((EXTRA_AUTOPLAY_INTENT));
            startDownload(file, overWrite, autoplay, playIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String filename = intent.getStringExtra(EXTRA_FROM_URI);
            // Deletion only happens for items the map marks as cached.
            deleteCache(filename);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true; // allow rebinding
    }

    // Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences;
    // apply() writes asynchronously. mergeFile reads the same key.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // The saver gets only the file name, so the map is registered under that name first. A second
    // save of the same name while one is in flight is dropped; a save of another name replaces
    // savingFile, and then only the later name's reply is matched.
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(savingFile)) {
                Intent service = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                service.putExtra(EXTRA_FILENAME, filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, service);
            }
        }
    }

    // For a name with no registered map, a fresh empty map is made active, registered and loaded;
    // for a known name, the registered map is adopted and, when merge is true, the old active map
    // is folded into it. Example: switchFile("b") from "a" saves "a", then finds no "b" map and
    // starts loading "b".
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            this.cache = new AudioCacheMap(cacheListener);
            this.cache.statusListener = statusCallback;
            putCache(filename, this.cache);

            loadFile(filename);
        }
        else {
            cache.deleteListener = cacheListener;
            cache.statusListener = statusCallback;
            if (merge && this.cache != null && cache != this.cache) {
                // the current cache may have files not yet added to the current cache. Merge now.
                cache.merge(this.cache);
            }
            this.cache = cache;
        }

        // currentFile is updated after the map is chosen, in both branches.
        currentFile = filename;
    }

    private boolean isChanged() {
        // Example: a status change at time 500 after a save at 400 gives true; a save reply at 600
        // then gives false.
        return lastChangeTime > lastSaveTime;
    }

    // Built once and shared; the title, icon, ongoing flag and alert-once flag set here hold for
    // every notification built from it.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Saves the active map under the given name through startSaving, with the same empty-name and
    // repeat checks.
    private void save(String filename) {
        startSaving(filename, cache);
    }


    // The broadcast helpers below all send through LocalBroadcastManager with CATEGORY_DEFAULT,
    // the category the receivers in this service also filter on.
    void broadcastDownloading(String file, String toPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_DOWNLOADING)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, file)
                .putExtra(EXTRA_TO_PATH, toPath)
        );
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_DOWNLOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, fromUri)
                .putExtra(EXTRA_TO_PATH, toPath)
        );
    }

    void broadcastDeleted(String fromUri, String toPath) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_DELETED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FROM_URI, fromUri)
                .putExtra(EXTRA_TO_PATH, toPath)
        );
    }

    void broadcastSaved(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_SAVED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
        );
    }

    void broadcastLoaded(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_LOADED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
        );
    }

    void broadcastCancelled(String filename) {
        broadcastManager.sendBroadcast(new Intent()
                .setAction(BROADCAST_CANCELLED)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA_FILENAME, filename)
        );
    }

    // An error with no file: EXTRA_FILE is "" and no message is attached.
    void broadcastError() {
        broadcastManager.sendBroadcast(new Intent()
            .setAction(BROADCAST_ERROR)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_FILE, "")
        );
    }

    // An error tied to a key, with the message in EXTRA_ERROR_MESSAGE and the key in EXTRA_FILE.
    void broadcastFileError(String filename, String errorMessage) {
        broadcastManager.sendBroadcast(new Intent()
            .setAction(BROADCAST_ERROR)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_ERROR_MESSAGE, errorMessage)
            .putExtra(EXTRA_FILE, filename)
        );
    }

    // Ignores empty names and a repeat of the load in flight. loadingFile is set before the loader
    // starts and is cleared by the loader receiver's replies.
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFile)) {
                return;
            }

            Intent service = new Intent(this, AudioCacheLoader.class);
            service.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(service);

            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    // Same name as current does nothing. With a current file, its map is registered and saved,
    // then the new file becomes current without merging. With no current file yet, the new file is
    // adopted with merging. With no active map, it switches without merging.
    public void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    return;
                }

                if (currentFile != null && currentFile.length() > 0) {
                    putCache(currentFile, cache);
                    save(currentFile);
                }
                else {
                    // no current file yet: keep what the current cache already holds
                    setCurrentFile(filename, true);
                    return;
                }
            }
            setCurrentFile(filename, false);
        }
    }

    // Starts the loader in merge mode unless the name was marked not found or is the current file.
    // loadingFile is not set here, so two merges of the same name both start.
    public void mergeFile(String filename) {
        if (filename.length() > 0) {
            boolean fileNotFound = false;
            if (filename != null && filename.length() > 0) {
                SharedPreferences prefs =
                        getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    fileNotFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!fileNotFound) {
                if (filename.equals(currentFile)) {
                    return;
                }

                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra(EXTRA_FILENAME, filename);
                service.putExtra("com.mivorio.dev28487.app267985.extra.MERGE_AND_DELETE", true);
                startService(service);
            }
        }
    }

    // The item lookups below forward to the active map and return false, an empty item or "" when
    // there is none.
    public boolean hasItem(String filename) {
        return cache != null && cache.hasItem(filename);
    }

    public CacheItem getItem(String filename) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(filename);
        }
        else {
            result = CacheItem.empty();
        }
        return result;
    }

    // Forwards the percentage read to the active map's setProgress; does nothing when there is no
    // map.
    public void setProgress2(String filename, int percentRead) {
        if (cache != null) {
            cache.setProgress(filename, percentRead);
        }
    }

    public void setCached(String filename, boolean isCached) {
        if (cache != null) {
            cache.setCached(filename, isCached);
        }
    }

    public boolean isCached(String filename) {
        return cache != null && cache.isCached(filename);
    }

    public String getPath(String filename) {
        String result = "";
        if (cache != null) {
            result = cache.getPath(filename);
        }
        return result;
    }


    public void setStatus(String filename, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(filename, status);
        }
    }

    // The set is created on first use; adding a key that is already present has no effect.
    private void addPending(String fileName) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fileName);
    }

    // False for a null key or while the set is null.
    boolean isPending(String fileName) {
        return pendingDownloads != null && fileName != null
                && pendingDownloads.contains(fileName);
    }

    // Returns true when the key is already pending, a download was sent, or the item is already
    // cached; false for a null or empty key, no active map, or no network. A download is sent when
    // overwrite is set, the item is not cached, or the file at its stored path is missing.
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay,
                                 PendingIntent playIntent) {
        boolean result = false;

        if (isPending(fromUri)) {
            result = true;
        }
        else {
            if (cache != null && fromUri != null && fromUri.length() > 0) {
                // Example: an item marked cached whose file was removed from disk fails the
                // exists() check and is downloaded again.
                if (overwrite || !cache.isCached(fromUri)
                        || !new File(cache.getPath(fromUri)).exists()) {
                    // Without a network nothing changes: no status, path or foreground, and false
                    // is returned.
                    if (NetworkState.isAvailable()) {
                        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                        // Creates the map's directory first so the path built next can be written
                        // to.
                        new File(cache.getDirectory()).mkdirs();
                        String path = cache.createPath(fromUri);
                        cache.setPath(fromUri, path);

                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                        downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                        // currentFile is stamped on the request so replies can be matched to this
                        // cache file after a switchFile.
                        downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUDIO_CACHE_FILENAME", currentFile);
                        downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.TIMESTAMP", System.currentTimeMillis());
                        if (playIntent != null) {
                            downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
                        }

                        // The downloader is always told not to overwrite; the overwrite argument
                        // only decides whether a download starts.
                        downloadIntent.putExtra(EXTRA_OVERWRITE, false);

                        // Responses of type text/html are listed as unacceptable to the
                        // downloader.
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.mivorio.dev28487.app267985.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        // Only a sent download raises activeDownloads. The receivers lower it
                        // again when a pending key finishes, is cancelled or fails.
                        activeDownloads++;
                        // startForeground shows the download notification under the same id that
                        // PROGRESS events update.
                        startForeground(R.id.audio_download_notification, notification);

                        startService(downloadIntent);
                        addPending(fromUri);
                        result = true;
                    }
                }
                else {
                    // Already cached: the item is marked READY and ALREADY_IN_CACHE is broadcast
                    // with its stored path, with no download and no foreground.
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                    String path = cache.getPath(fromUri);
                    broadcastManager.sendBroadcast(new Intent()
                        .setAction(BROADCAST_ALREADY_IN_CACHE)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FROM_URI, fromUri)
                        .putExtra(EXTRA_TO_PATH, path));
                    result = true;
                }
            }
        }

        return result;
    }

    // Plain download: no overwrite, no autoplay, no play intent.
    public boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    // Sends a CANCEL to FileDownloader only for items QUEUED or DOWNLOADING; the pending set and
    // counter change only when the receiver handles the resulting CANCELLED event.
    public void cancelDownload(String fileName) {
        if (cache == null || fileName == null || fileName.length() == 0) {
            return;
        }

        CacheItem.CacheState status = cache.getStatus(fileName);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            downloadIntent.putExtra(EXTRA_FROM_URI, fileName);
            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.TIMESTAMP", System.currentTimeMillis());
            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUDIO_CACHE_FILENAME", currentFile);

            startService(downloadIntent);
        }
    }

    // Returns true whenever the item is marked cached, even when its path is empty or the
    // asynchronous delete later fails. An existing file is deleted by FileDeleter, which resets
    // the item and broadcasts DELETED or an error; a missing file resets the item with no
    // broadcast.
    public boolean deleteCache(final String fileName) {
        boolean result =  false;
        if (cache != null && fileName != null && fileName.length() > 0) {
            if (cache.isCached(fileName)) {
                final String path = cache.getPath(fileName);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // The callback runs after deleteCache has returned and acts on
                                    // the map held in cache at that moment.
                                    cache.setCached(fileName, false);
                                    cache.setStatus(fileName, CacheItem.CacheState.READY);
                                    broadcastDeleted(fileName, path);
                                }
                                else {
                                    broadcastFileError(fileName, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    }
                    else {
                        cache.setCached(fileName, false);
                        cache.setStatus(fileName, CacheItem.CacheState.READY);
                    }
                }
                result = true;
            }
        }

        return result;
    }
}
