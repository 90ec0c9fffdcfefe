/*
 * Keeps one download record per uri in an insertion-ordered map, guarded by the object's own lock.
 * The setters create a record on first use, while the getters fall back to defaults for unknown
 * keys without adding one. Listener calls and file deletion run outside the lock, after the change
 * is made. write and read turn the records into text lines and back, and merge folds another map
 * into this one, deleting files that lose their record.
 */
package com.mivorio.dev28487.app267985;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache held in one cache file: a record per uri (cached flag, file path, state and
 * saved progress), saved as one tab-separated line per record. Safe to use from several threads.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    // Shared placeholder for "no map yet"; AudioCacheService replaces it before writing.
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are optional; each use copies the field into a local first and skips it when
     * null.
     */
    public DeleteListener deleteListener;
    public TrackInfoLoader.StatusListener statusListener;

    /**
     * Insertion order is kept, so write puts records in the file in the order their keys first
     * appeared.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    /**
     * Mutable record; copy() lets merge move records between maps without the two maps sharing an
     * Entry.
     */
    static final class Entry {
        boolean cached;
        String path = "";
        CacheItem.CacheState state = CacheItem.CacheState.NONE;
        int progress;

        Entry copy() {
            Entry copy = new Entry();
            copy.cached = cached;
            copy.path = path;
            copy.state = state;
            copy.progress = progress;
            return copy;
        }
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    // Returns the record of key, adding an empty one if there is none. The caller holds the lock.
    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    /**
     * Deep-copies under this map's lock; merge calls it on the other map while holding its own
     * lock, so both locks are held together at that point.
     */
    private synchronized Map<String, Entry> copyEntries() {
        Map<String, Entry> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Entry> item : entries.entrySet()) {
            copy.put(item.getKey(), item.getValue().copy());
        }
        return copy;
    }

    // Adds the records of other, which win over this map's own, except that a record with a
    // cached file is not replaced by one without. A cached file left without a record (the same
    // uri cached at another path) is deleted and reported to the delete listener.
    public void merge(AudioCacheMap other) {
        // Orphan paths are collected under the lock and deleted only after it is released.
        Map<String, String> orphans = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, Entry> item : other.copyEntries().entrySet()) {
                String key = item.getKey();
                Entry theirs = item.getValue();
                Entry mine = entries.get(key);
                // Example: mine cached at a.mp3 and theirs cached at b.mp3 means theirs replaces
                // mine and a.mp3's absolute path is queued for deletion; if theirs is not cached,
                // mine stays as it is.
                if (mine != null && mine.cached) {
                    if (!theirs.cached) {
                        continue;
                    }
                    // Paths are compared after resolve, so a relative path and the absolute path
                    // of the same file inside getDirectory() count as equal.
                    if (!resolve(mine.path).equals(resolve(theirs.path))) {
                        orphans.put(key, resolve(mine.path));
                    }
                }
                // A record that is absent here, or present but not cached, is overwritten by
                // theirs without any further check.
                entries.put(key, theirs);
            }
        }
        DeleteListener listener = deleteListener;
        for (Map.Entry<String, String> orphan : orphans.entrySet()) {
            // The delete result is only reported, whether or not the file was removed; nothing is
            // retried.
            boolean deleted = new File(orphan.getValue()).delete();
            if (listener != null) {
                listener.onDeleteResult(orphan.getKey(), orphan.getValue(), deleted);
            }
        }
    }

    public synchronized boolean hasItem(String key) {
        return entries.containsKey(key);
    }

    // A copy of the record; an unknown key gives CacheItem.empty().
    public synchronized CacheItem getItem(String key) {
        // Only values are copied into the item, so changing it leaves the map's record untouched;
        // progress is not carried over.
        CacheItem item = CacheItem.empty();
        Entry entry = entries.get(key);
        if (entry != null) {
            item.cached = entry.cached;
            item.fileName = entry.path;
            item.state = entry.state;
        }
        return item;
    }

    // Adds the record if needed, then tells the status listener.
    public void setStatus(String key, CacheItem.CacheState status) {
        synchronized (this) {
            entry(key).state = status;
        }
        TrackInfoLoader.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        Entry entry = entries.get(key);
        // An unknown key reports NONE without adding a record, unlike setStatus.
        return entry != null ? entry.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized boolean isCached(String key) {
        Entry entry = entries.get(key);
        return entry != null && entry.cached;
    }

    // A key gives the absolute path of its record's file; anything else is taken as a stored
    // path. Never null: no path gives "".
    public synchronized String getPath(String keyOrName) {
        Entry entry = entries.get(keyOrName);
        // Example: a record whose path is x.mp3 gives getDirectory() plus /x.mp3; an unknown key
        // x.mp3 gives the same, since the argument itself is resolved.
        return resolve(entry != null ? entry.path : keyOrName);
    }

    // A relative path is taken inside getDirectory().
    private String resolve(String path) {
        if (path == null || path.length() == 0) {
            return "";
        }
        File file = new File(path);
        return file.isAbsolute() ? path : new File(getDirectory(), path).getAbsolutePath();
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    // The download file of a uri in getDirectory(): the uri's hash keeps apart uris that end in
    // the same file name.
    public String createPath(String key) {
        // Example: a uri whose hashCode is 0x1a2b and whose guessed file name is song.mp3 gives
        // 1a2b_song.mp3; a negative hashCode gives eight hex digits.
        String name = Integer.toHexString(key.hashCode()) + "_"
                + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    // Downloads go to shared storage, in the Music folder.
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "Mivorio").getAbsolutePath();
    }

    /**
     * Stored and written to the file, but getItem does not return it.
     */
    public synchronized void setProgress(String key, int percentRead) {
        entry(key).progress = percentRead;
    }

    // One line per record: key, cached, state, progress, path.
    public void write(OutputStream out) throws IOException {
        // The text is built under the lock and written after it is released, so slow output does
        // not hold up other threads that use the map.
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, Entry> item : entries.entrySet()) {
                Entry entry = item.getValue();
                // Keys and paths must not contain tabs or newlines, or read finds the wrong number
                // of fields on the line.
                text.append(item.getKey()).append('\t').append(entry.cached).append('\t')
                        .append(entry.state.name()).append('\t').append(entry.progress)
                        .append('\t').append(entry.path).append('\n');
            }
        }
        out.write(text.toString().getBytes("UTF-8"));
    }

    // Reads what write wrote; the new map has no listeners.
    public static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so a record with an empty path still
            // splits into five fields.
            String[] fields = line.split("\t", -1);
            // One bad line fails the whole read; no partial map is returned.
            if (fields.length != 5) {
                throw new IOException("Bad cache record: " + line);
            }
            // A repeated key reuses its record, so the last line for that key wins.
            Entry entry = map.entry(fields[0]);
            entry.cached = Boolean.parseBoolean(fields[1]);
            try {
                entry.state = CacheItem.CacheState.valueOf(fields[2]);
                entry.progress = Integer.parseInt(fields[3]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache record: " + line);
            }
            entry.path = fields[4];
        }
        return map;
    }
}
