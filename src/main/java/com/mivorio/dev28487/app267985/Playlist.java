/*
 * Holds an ordered list of AudioItems with a cursor and shuffle and repeat modes, which previous()
 * and advance() move. PlaylistBuilder turns a station's parallel resource arrays into a Playlist,
 * downloading and expanding M3U entries in build(), and can be cancelled from another thread
 * through volatile flags. PlaylistLoader saves a playlist's id, folder, name and items as JSON in
 * the app's private files and reads them back in two calls: open() and then readPlaylist(). Both
 * helpers expose their progress as state that the managers query.
 */
package com.mivorio.dev28487.app267985;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A station's list of tracks, with its id (the owning activity's class name), its folder
 * ("RadioNNNNN/radio_playlist_267985_28487_NNNNN", the parent of asset uris), its modes and its
 * current index (-1 for none).
 * <p>
 * Track types (a station's TRACK_TYPES entries, see {@link SourceType}): "asset" is a file under
 * assets/&lt;folder&gt;/, "file" a remote audio file URL, "stream" a live stream URL and
 * "playlist" a remote M3U URL. A station is expandable when any entry is "playlist". Expanding
 * (PlaylistBuilder.build, on the manager's worker thread) downloads each M3U and replaces its entry
 * by one "stream" item per URL line, titled by the preceding "#EXTINF:-1,Title" line or else by
 * the entry's title; the other entries are kept as they are.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: build() expands "playlist" entries. */
    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL is the user's step; AUTOMATIC is the step at the end of a track, where repeat applies. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists, so every instance's shuffle picks draw from one sequence; reset()
     * swaps in a new one.
     */
    private static Random random = new Random();

    public String id;
    public String folder;
    public String name;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * getItem() and isCurrentIndex() check the range before use, so a stale or out-of-range value
     * reads as no track.
     */
    public int currentIndex = -1;
    public long lastPosition;
    /** The items. */
    public List<AudioItem> tracks = new ArrayList<AudioItem>();
    /** Metadata the playlist managers carry over to the expanded playlist. */
    public String title, author, description, descriptionUrl, shoutcastUrl, baseUrl, source, category,
            sortOrder, creator, info, annotation, image, sourceName, sourceTag, sourceType, sourceExtra,
            type, version, options, imageUrl, artwork, fileTemplate, titleTemplate, descriptionTemplate,
            trackTypeTemplate, link, settings, flags, extras;
    public long lastUpdated, randomSeed;

    /** True when a TRACK_TYPES entry is "playlist", so the list must be expanded by the manager. */
    public static boolean isExpandable(Context context, int trackTypesId, int filesId) {
        // An entry that names no SourceType throws IllegalArgumentException from typeOf() here.
        for (String trackType : context.getResources().getStringArray(trackTypesId)) {
            if (typeOf(trackType) == SourceType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist is matched with the service's one; starts a new shuffle sequence. */
    public static void reset() {
        random = new Random();
    }

    private static SourceType typeOf(String trackType) {
        // Matching trims and upper-cases, so " stream " gives STREAM; null gives null, and an
        // unknown name throws IllegalArgumentException.
        return trackType == null ? null : SourceType.valueOf(trackType.trim().toUpperCase(Locale.ROOT));
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indices, -1 included, give null rather than throwing.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Matches by AudioItem.isSameAs, not by equals or identity; the first match wins.
            if (tracks.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // A null uri never matches; with duplicate uris, the first index is returned.
            if (uri != null && uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same station playlist: same id and folder. */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two nulls as equal, so two playlists with null id and null
        // folder count as the same.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(folder, other.folder);
    }

    /** This very instance. */
    public boolean isSameObject(Object other) {
        return this == other;
    }

    public void previous() {
        int count = tracks.size();
        // Steps back with wrap-around. With 3 tracks, index 2 gives 1, and index 0, -1 or any
        // out-of-range index gives 2; an empty list gives -1.
        currentIndex = count == 0 ? -1 : (currentIndex > 0 && currentIndex <= count ? currentIndex - 1 : count - 1);
    }

    /**
     * Moves to the next track: a random other one when shuffling, else the following one. At the
     * end a MANUAL step wraps to the first track, an AUTOMATIC one only with ALL_TRACKS and
     * otherwise ends at -1. An AUTOMATIC step with ONE_TRACK stays on the current track.
     */
    public void advance(AdvanceMode mode) {
        int count = tracks.size();
        // The repeat-one hold applies only to a valid current track; from -1 the step continues
        // below as a normal advance.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        if (count == 0) {
            currentIndex = -1;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            int next;
            do {
                next = random.nextInt(count);
            } while (next == currentIndex);
            currentIndex = next;
        } else if (currentIndex + 1 < count) {
            currentIndex++;
        } else {
            // With 3 tracks at index 2, MANUAL gives 0, and AUTOMATIC gives 0 under ALL_TRACKS and
            // -1 under OFF.
            currentIndex = (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
    }

    /**
     * Makes a Playlist: a seed with no entries, a fixed list from a station's arrays, or, in the
     * managers, an expanded one (build() then downloads, may be cancelled and returns null on
     * failure).
     */
    public static class PlaylistBuilder {
        /** Folder string; becomes the playlist's folder and name. */
        public String path;
        /** Becomes the playlist's id. */
        public String ownerClassName;
        /**
         * Only AUTOMATIC exists, and with it build() downloads every "playlist" entry.
         */
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public long lastPosition;
        /** Items placed before the added entries. */
        public List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * build() copies these fields one by one into the Playlist, so a new field here needs a
         * matching line there.
         */
        public String title, author, description, descriptionUrl, shoutcastUrl, baseUrl, source, category,
                sortOrder, creator, info, annotation, image, sourceName, sourceTag, sourceType, sourceExtra,
                type, version, options, imageUrl, artwork, fileTemplate, titleTemplate, descriptionTemplate,
                trackTypeTemplate, link, settings, flags, extras;
        public long lastUpdated, randomSeed;

        /** Entries as {file, title, description, track type}. */
        private final List<String[]> entries = new ArrayList<String[]>();
        /**
         * Written by build() on the worker thread and read by the manager on another thread, hence
         * volatile.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            // The runtime class name of the Context becomes the id, so passing an activity ties
            // the playlist to that screen.
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String path) {
            ownerClassName = id;
            this.path = path;
        }

        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
            Resources res = context.getResources();
            // The four arrays are parallel and indexed by track.
            return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(trackTypesId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The files array sets the count; a shorter titles, descriptions or types array throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length; i++) {
                entries.add(new String[] { files[i], titles[i], descriptions[i], trackTypes[i] });
            }
            return this;
        }

        public Playlist build() {
            // started stays true after build() returns, so isPending() turns false for good.
            // running is cleared in finally, even when build() returns null or throws.
            started = true;
            running = true;
            try {
                Playlist playlist = new Playlist();
                playlist.id = ownerClassName;
                playlist.folder = path;
                playlist.name = path;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                playlist.currentIndex = currentIndex;
                playlist.lastPosition = lastPosition;
                playlist.lastUpdated = lastUpdated;
                playlist.randomSeed = randomSeed;
                playlist.title = title;
                playlist.author = author;
                playlist.description = description;
                playlist.descriptionUrl = descriptionUrl;
                playlist.shoutcastUrl = shoutcastUrl;
                playlist.baseUrl = baseUrl;
                playlist.source = source;
                playlist.category = category;
                playlist.sortOrder = sortOrder;
                playlist.creator = creator;
                playlist.info = info;
                playlist.annotation = annotation;
                playlist.image = image;
                playlist.sourceName = sourceName;
                playlist.sourceTag = sourceTag;
                playlist.sourceType = sourceType;
                playlist.sourceExtra = sourceExtra;
                playlist.type = type;
                playlist.version = version;
                playlist.options = options;
                playlist.imageUrl = imageUrl;
                playlist.artwork = artwork;
                playlist.fileTemplate = fileTemplate;
                playlist.titleTemplate = titleTemplate;
                playlist.descriptionTemplate = descriptionTemplate;
                playlist.trackTypeTemplate = trackTypeTemplate;
                playlist.link = link;
                playlist.settings = settings;
                playlist.flags = flags;
                playlist.extras = extras;
                // The preset tracks are copied first, so the builder's own list is not changed and
                // the added entries follow them.
                playlist.tracks = new ArrayList<AudioItem>(tracks);
                for (String[] entry : entries) {
                    // Cancellation is checked before each entry, and the partial playlist is
                    // dropped.
                    if (cancelled) {
                        return null;
                    }
                    SourceType entryType = typeOf(entry[3]);
                    if (entryType == SourceType.PLAYLIST && expansionMode == ExpansionMode.AUTOMATIC) {
                        // A failed or cancelled download of any one M3U discards the whole
                        // playlist.
                        if (!expand(entry, playlist.tracks)) {
                            return null;
                        }
                    } else {
                        // Every other entry becomes one AudioItem, reordered from {file, title,
                        // description, type} into the constructor's order of title, description,
                        // uri, type.
                        playlist.tracks.add(new AudioItem(entry[1], entry[2], entry[0], entryType));
                    }
                }
                return playlist;
            } finally {
                running = false;
            }
        }

        /** Adds one stream item per URL line of the M3U at entry's file; false on failure or cancel. */
        private boolean expand(String[] entry, List<AudioItem> items) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(entry[0]);
                connection = (HttpURLConnection) url.openConnection();
                // The M3U body is decoded as UTF-8, line by line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String lineTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (cancelled) {
                        return false;
                    }
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // A tag line without a comma clears the pending title, so the next URL
                        // falls back to the entry's title.
                        lineTitle = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String itemTitle = TextUtils.isEmpty(lineTitle) ? entry[1] : lineTitle;
                        // Relative lines resolve against the M3U's own URL, so "live.aac" points
                        // into the playlist's directory. Every item gets the entry's description
                        // and the type STREAM.
                        items.add(new AudioItem(itemTitle, entry[2], new URL(url, line).toString(), SourceType.STREAM));
                        // Each title applies to one URL only, and a URL with no #EXTINF before it
                        // takes the entry's title.
                        lineTitle = null;
                    }
                }
                reader.close();
                // A cancel that arrives after the last line still fails the expansion.
                return !cancelled;
            } catch (IOException e) {
                // A malformed URL line also lands here, since MalformedURLException is an
                // IOException, and fails the expansion.
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    // Disconnecting in finally also covers the cancel and error returns.
                    connection.disconnect();
                }
            }
        }

        public void cancel() {
            // Only sets a flag. build() and expand() notice it at their next check, between
            // entries or lines, so a blocking read is not interrupted.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Not built yet. */
        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads a Playlist from, or saves one to, a JSON file in the app's files directory. A manager
     * cancels it by setting {@link #state} to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on the main thread is seen by open() and save() on the
         * worker.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file read by open() was saved, in epoch milliseconds. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * The playlist passed here is what save() writes; the no-argument form serves open() and
         * readPlaylist().
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Keeps a CANCELLED state. */
        private void setState(LoadState next) {
            // Once the state is CANCELLED, later RUNNING, DONE or FAILED writes are ignored, so a
            // cancel is never lost.
            if (state != LoadState.CANCELLED) {
                state = next;
            }
        }

        /** Reads the file; throws FileNotFoundException when it is missing. */
        public void open(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            InputStream in = null;
            try {
                in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each 4096-byte read; a cancel returns early without parsing,
                    // and the stream is still closed in finally.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp throws JSONException, which marks the load FAILED.
                timestamp = json.getLong("timestamp");
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                // JSON errors surface as an IOException with the JSONException as its cause.
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /** The playlist read by open(). */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Only id, folder, name and items are restored; the modes, the index and the other
                // metadata keep their defaults.
                Playlist result = new Playlist();
                // optString with a null fallback keeps absent keys null rather than empty.
                result.id = json.optString("id", null);
                result.folder = json.optString("folder", null);
                result.name = json.optString("name", null);
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject object = items.getJSONObject(i);
                    // An unknown type name throws IllegalArgumentException from typeOf(), which is
                    // caught below and rethrown as IOException.
                    AudioItem item = new AudioItem(object.optString("title", null), object.optString("description", null),
                            object.optString("uri", null), typeOf(object.optString("type", null)));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    result.tracks.add(item);
                }
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try {
                JSONObject object = new JSONObject();
                // This save time is what open() later exposes as timestamp.
                object.put("timestamp", System.currentTimeMillis());
                object.put("id", playlist.id);
                object.put("folder", playlist.folder);
                object.put("name", playlist.name);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // org.json drops a key whose value is null, so null fields are left out and
                    // read back as null by optString.
                    items.put(new JSONObject().put("title", item.title).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type == null ? null : item.type.name()));
                }
                object.put("items", items);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // The state turns DONE only after the stream is written and closed.
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}
