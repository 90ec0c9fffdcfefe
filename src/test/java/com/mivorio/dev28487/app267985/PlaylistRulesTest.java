/*
 * Checks Playlist stepping and shuffling, identity, M3U expansion, saving and loading, AudioItem
 * parcelling, and Radio31954_PlaylistManager's intent actions, all under Robolectric. setUp clears
 * the manager's shared playlist and starts recording two things: every manager broadcast as a
 * comma-joined string, and every change to the manager's SharedPreferences as the stored status
 * with its flags. The run helpers clear both lists, execute one intent on the test thread, idle
 * the main looper so local broadcasts arrive, and return the broadcasts joined by "; ". Tests that
 * expand an M3U open LocalServer.
 */
package com.mivorio.dev28487.app267985;

import static com.mivorio.dev28487.app267985.Radio31954_PlaylistManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The rules Playlist, its builder and loader, AudioItem and a station's PlaylistManager rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Action prefix and SharedPreferences name of the Radio31954 manager. The receiver strips it,
     * plus ".broadcast.", to get the bare action name.
     */
    private static final String PREFIX = "com.mivorio.dev28487.app267985.Radio31954.PlaylistManager";
    /**
     * One day in milliseconds, used to write saved playlists that are too old or dated in the
     * future.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<String> statuses = new ArrayList<>();
    /** Each broadcast as "ACTION,status,playlist id,filename". */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            // A missing extra prints as null, so "PLAYLIST_SAVED,null,null,s.json" means no status
            // and no playlist id.
            broadcasts.add(i.getAction().substring(PREFIX.length() + ".broadcast.".length()) + "," + i.getStringExtra(EXTRA_STATUS)
                    + "," + i.getStringExtra(EXTRA_PLAYLIST_ID) + "," + i.getStringExtra(EXTRA_FILENAME));
        }
    };
    /** Each change of the stored status, with L, S, E when isLoading, isSaving, isExpanding say so. */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener = (prefs, key) -> statuses.add(
            readStatus(app) + (isLoading(app) ? " L" : "") + (isSaving(app) ? " S" : "") + (isExpanding(app) ? " E" : ""));

    @Before
    public void setUp() {
        // Resets the static shared playlist so no test sees another test's playlist.
        setSharedPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.getSharedPreferences(PREFIX, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(statusListener);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static Playlist playlist(int count) {
        Playlist p = new Playlist();
        p.id = "owner";
        p.folder = p.name = "Radio/folder";
        for (int i = 0; i < count; i++) {
            p.tracks.add(new AudioItem("t" + i, "d" + i, "http://h/" + i, SourceType.FILE));
        }
        return p;
    }

    /** A track with every field set, and one with only a title and a uri. */
    private static List<AudioItem> items() {
        AudioItem full = new AudioItem("T", "D", "http://h/t", SourceType.STREAM);
        full.artist = "A";
        full.album = "B";
        full.year = "2001";
        // The bare item has a null description and a null type, so the tests show that nulls
        // survive saving and parcelling.
        return new ArrayList<>(Arrays.asList(full, new AudioItem("Bare", null, "jingle.wav", null)));
    }

    private static String fields(List<AudioItem> items) {
        return items.stream().map(a -> a.title + "|" + a.artist + "|" + a.album + "|" + a.year + "|" + a.description
                + "|" + a.uri + "|" + a.type).collect(Collectors.joining("; "));
    }

    /**
     * Sets the current index, takes one step (previous when mode is null) and returns the new
     * index.
     */
    private static int step(Playlist p, int from, Playlist.AdvanceMode mode) {
        p.currentIndex = from;
        if (mode == null) {
            p.previous();
        } else {
            p.advance(mode);
        }
        return p.currentIndex;
    }

    @Test
    public void stepsWrapAtTheEndsAsTheRepeatModeSays() {
        Playlist p = playlist(3);
        assertEquals(1, step(p, 0, Playlist.AdvanceMode.AUTOMATIC));
        // Without repeat, MANUAL wraps from the last index 2 to 0, while AUTOMATIC past the end
        // gives -1.
        assertEquals(0, step(p, 2, Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, step(p, 2, Playlist.AdvanceMode.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS makes AUTOMATIC wrap too.
        assertEquals(0, step(p, 2, Playlist.AdvanceMode.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only for AUTOMATIC. MANUAL still moves on, and previous wraps from 0
        // to 2.
        assertEquals(1, step(p, 1, Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, step(p, 1, Playlist.AdvanceMode.MANUAL));
        assertEquals(1, step(p, 2, null));
        assertEquals(2, step(p, 0, null));
        // An empty playlist answers -1 in both directions.
        assertEquals(-1, step(playlist(0), 0, Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, step(playlist(0), 0, null));
    }

    @Test
    public void shuffleAlwaysMovesToAnotherTrackAndReachesEachButAloneStaysPut() {
        Playlist.reset();
        Playlist p = playlist(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> seen = new HashSet<>();
        // Each of 60 shuffled steps must land on a different index, and together they must reach
        // all three.
        for (int i = 0, last = 0; i < 60; i++, last = p.currentIndex) {
            assertNotEquals(last, step(p, last, Playlist.AdvanceMode.AUTOMATIC));
            seen.add(p.currentIndex);
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), seen);
        Playlist single = playlist(1);
        single.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With one track there is nowhere else to go, so the index stays at 0.
        assertEquals(0, step(single, 0, Playlist.AdvanceMode.MANUAL));
    }

    @Test
    public void samePlaylistMeansSameIdAndFolderAndExpandableMeansAPlaylistEntry() {
        Playlist a = playlist(1);
        Playlist b = playlist(0);
        // isSamePlaylist compares id and folder only, so track counts may differ. Null is never
        // the same.
        assertTrue(a.isSamePlaylist(b));
        b.folder = "Radio/other";
        assertFalse(a.isSamePlaylist(b));
        b.folder = a.folder;
        b.id = "other";
        assertFalse(a.isSamePlaylist(b));
        assertFalse(a.isSamePlaylist(null));
        // Radio31955's track types include a playlist entry, and Radio31954's do not.
        assertTrue(Playlist.isExpandable(app, R.array.Radio31955_track_types, R.array.Radio31955_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio31954_track_types, R.array.Radio31954_track_files));
    }

    private static Playlist.PlaylistBuilder builder(String m3u) {
        // Two tracks: an asset, and a "playlist" entry whose uri is the given M3U.
        return new Playlist.PlaylistBuilder("owner", "Radio/folder").addTracks(new String[] {"jingle.wav", m3u},
                new String[] {"Jingle", "More"}, new String[] {"d1", "d2"}, new String[] {"asset", "playlist"});
    }

    @Test
    public void buildPutsTheStreamsOfAnM3uInPlaceOfItsEntryOrGivesNullOnFailureOrCancel() throws Exception {
        try (LocalServer ignored = new LocalServer()) {
            Playlist.PlaylistBuilder b = builder("http://localhost:18930/playlist/x.m3u");
            // A track added directly to tracks before build comes first in the result.
            b.tracks.add(new AudioItem("Kept", "d0", "http://h/kept", SourceType.FILE));
            Playlist p = b.build();
            assertTrue(p.isSamePlaylist(playlist(0)));
            // The "playlist" entry is replaced by the M3U's stream. The stream is titled from the
            // EXTINF line and keeps the entry's description, d2.
            assertEquals("Kept|null|null|null|d0|http://h/kept|FILE; Jingle|null|null|null|d1|jingle.wav|ASSET; "
                    + "Local Live|null|null|null|d2|http://localhost:18930/live|STREAM", fields(p.tracks));
            // A 404 for the M3U makes build return null.
            assertNull(builder("http://localhost:18930/missing.m3u").build());
        }
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("owner", "Radio/folder")
                .addTracks(new String[] {"jingle.wav"}, new String[] {"Jingle"}, new String[] {"d1"}, new String[] {"asset"});
        // Calling cancel before build makes it return null, even with no M3U to fetch.
        cancelled.cancel();
        assertNull(cancelled.build());
    }

    @Test
    public void loaderReadsBackWhatItSavedFailsOnAMissingFileAndKeepsACancel() throws Exception {
        Playlist p = playlist(0);
        p.tracks = items();
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(app, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "p.json");
        // open reads back a timestamp that lies between the times taken just before and just after
        // save.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(app);
        assertTrue(read.isSamePlaylist(p));
        assertEquals(p.name, read.name);
        assertEquals(fields(p.tracks), fields(read.tracks));
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        // A missing file throws FileNotFoundException from open and marks the loader as failed.
        assertThrows(FileNotFoundException.class, () -> missing.open(app, "none.json"));
        assertTrue(missing.hasFailed());
        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // A loader already in the CANCELLED state opens without reading anything, so its timestamp
        // stays 0.
        cancelled.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.open(app, "p.json");
        assertTrue(cancelled.isCancelled());
        assertEquals(0, cancelled.timestamp);
    }

    @Test
    public void audioItemCrossesAParcelWholeAndAreSameIsNullSafe() {
        List<AudioItem> items = items();
        Parcel parcel = Parcel.obtain();
        for (AudioItem item : items) {
            item.writeToParcel(parcel, 0);
        }
        parcel.setDataPosition(0);
        // Items come back from the one parcel in the order they were written.
        List<AudioItem> copies = Arrays.asList(AudioItem.CREATOR.createFromParcel(parcel), AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        assertEquals(fields(items), fields(copies));
        AudioItem full = items.get(0);
        // areSame matches on title and uri. Description and type are ignored, so a different title
        // is enough to differ.
        assertTrue(AudioItem.areSame(full, new AudioItem("T", null, "http://h/t", SourceType.FILE)));
        assertFalse(AudioItem.areSame(full, new AudioItem("U", null, "http://h/t", SourceType.STREAM)));
        assertFalse(AudioItem.areSame(null, full));
        assertFalse(AudioItem.areSame(full, null));
        // Two empty items are not the same, so emptiness never counts as a match.
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
    }

    // --- Radio31954_PlaylistManager, driven through its intents ---

    private Intent pm(String action, String filename) {
        // Actions are PREFIX + ".action." + name. The filename travels in EXTRA_FILENAME, even
        // when it is null.
        return new Intent(PREFIX + ".action." + action, null, app, Radio31954_PlaylistManager.class)
                .putExtra(EXTRA_FILENAME, filename);
    }

    /** Runs the manager's work for its intent and returns the broadcasts it sent. */
    private String run(IntentServiceController<Radio31954_PlaylistManager> manager) {
        broadcasts.clear();
        statuses.clear();
        // Runs the manager's work on the test thread for the intent the controller was built with.
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return String.join("; ", broadcasts);
    }

    private String run(Intent intent) {
        return run(Robolectric.buildIntentService(Radio31954_PlaylistManager.class, intent).create());
    }

    private void writeSaved(String filename, long timestamp) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // Writes a minimal saved playlist with one FILE track and the chosen timestamp, in the
            // JSON form the loader reads.
            out.write(("{\"timestamp\":" + timestamp + ",\"id\":\"owner\",\"folder\":\"f\",\"name\":\"f\",\"items\":"
                    + "[{\"title\":\"t\",\"uri\":\"u\",\"type\":\"FILE\"}]}").getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void loadKeepsAFreshPlaylistAndRejectsAStaleMissingOrBadOne() throws Exception {
        // No status is stored before the first action.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        writeSaved("fresh.json", System.currentTimeMillis() - 1000);
        writeSaved("old.json", System.currentTimeMillis() - 2 * DAY);
        writeSaved("future.json", System.currentTimeMillis() + DAY);
        // An empty file stands for unreadable content.
        app.openFileOutput("bad.json", Context.MODE_PRIVATE).close();
        assertEquals("PLAYLIST_LOADED,null,owner,fresh.json", run(pm("LOAD", "fresh.json")));
        // The stored status goes to LOADING with the loading flag, then to FRESH.
        assertEquals("[LOADING L, FRESH]", statuses.toString());
        assertEquals("t", getSharedPlaylist().getItem(0).title);
        setSharedPlaylist(null);
        // A file two days old and one dated a day ahead both count as STALE and leave no shared
        // playlist.
        assertEquals("PLAYLIST_NOT_LOADED,STALE,null,old.json", run(pm("LOAD", "old.json")));
        assertEquals("PLAYLIST_NOT_LOADED,STALE,null,future.json", run(pm("LOAD", "future.json")));
        assertNull(getSharedPlaylist());
        // The test expects createLoadIntent to load the stale file anyway.
        assertEquals("PLAYLIST_LOADED,null,owner,old.json", run(createLoadIntent(app, "old.json")));
        // A missing file is NOT_FOUND and an empty one is ERROR_LOADING. An empty filename gives
        // an ERROR broadcast with an empty filename.
        assertEquals("PLAYLIST_NOT_LOADED,NOT_FOUND,null,none.json", run(pm("LOAD", "none.json")));
        assertEquals("PLAYLIST_NOT_LOADED,ERROR_LOADING,null,bad.json", run(pm("LOAD", "bad.json")));
        assertEquals("ERROR,ERROR_LOADING,null,", run(pm("LOAD", "")));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
    }

    @Test
    public void saveWritesTheSharedPlaylistOrReportsErrorSaving() throws Exception {
        // With no shared playlist, SAVE reports ERROR_SAVING.
        assertEquals("ERROR,ERROR_SAVING,null,s.json", run(pm("SAVE", "s.json")));
        setSharedPlaylist(playlist(2));
        assertEquals("PLAYLIST_SAVED,null,null,s.json", run(pm("SAVE", "s.json")));
        // The status goes to SAVING with the saving flag, then SAVED. Loading the file afterwards
        // brings back both tracks.
        assertEquals("[SAVING S, SAVED]", statuses.toString());
        assertEquals("PLAYLIST_LOADED,null,owner,s.json", run(createLoadIntent(app, "s.json")));
        assertEquals(2, getSharedPlaylist().size());
    }

    @Test
    public void expandReplacesTheSeedAndSavesItOrReportsErrorExpanding() throws Exception {
        // EXPAND with no shared playlist is an error.
        assertEquals("ERROR,ERROR_EXPANDING,null,null", run(pm("EXPAND", null)));
        Playlist seed = playlist(0);
        setSharedPlaylist(seed);
        // The Radio31955 resource arrays supply the tracks, and EXTRA_SAVE_AFTER_EXPANDING chains
        // a save to e.json.
        Intent expand = pm("EXPAND", "e.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Radio31955_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Radio31955_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Radio31955_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Radio31955_track_types);
        try (LocalServer server = new LocalServer()) {
            assertEquals("PLAYLIST_EXPANDED,null,owner,null; PLAYLIST_SAVED,null,null,e.json", run(expand));
            // EXPANDING sets all three flags at once. EXPANDED, SAVING and SAVED follow.
            assertEquals("[EXPANDING L S E, EXPANDED, SAVING S, SAVED]", statuses.toString());
            Playlist expanded = getSharedPlaylist();
            assertTrue(expanded.isSamePlaylist(seed));
            // The expanded playlist keeps the seed's id and folder, and its fourth track is the
            // M3U's Local Live stream.
            assertEquals(4, expanded.size());
            assertEquals("Local Live", expanded.getItem(3).title);
            // When the M3U fetch fails, ERROR_EXPANDING is broadcast and the earlier expanded
            // playlist stays shared.
            server.statusCode = 500;
            assertEquals("ERROR,ERROR_EXPANDING,owner,null", run(expand));
            assertSame(expanded, getSharedPlaylist());
        }
    }

    @Test
    public void cancelStopsALoadOrAnExpandFromReplacingThePlaylist() throws Exception {
        writeSaved("fresh.json", System.currentTimeMillis());
        IntentServiceController<Radio31954_PlaylistManager> manager =
                Robolectric.buildIntentService(Radio31954_PlaylistManager.class, pm("LOAD", "fresh.json")).create();
        // CANCEL reaches the service before the queued LOAD runs, so the load ends as
        // CANCELLED_LOADING and sets no playlist.
        manager.get().onStartCommand(pm("CANCEL", null), 0, 1);
        assertEquals("ERROR,CANCELLED_LOADING,null,fresh.json", run(manager));
        assertNull(getSharedPlaylist());

        Playlist seed = playlist(0);
        setSharedPlaylist(seed);
        manager = Robolectric.buildIntentService(Radio31954_PlaylistManager.class, pm("EXPAND", null)).create();
        manager.get().onStartCommand(pm("CANCEL", null), 0, 1);
        // A cancelled expand keeps the seed as the shared playlist and stores CANCELLED_EXPANDING.
        assertEquals("ERROR,CANCELLED_EXPANDING,owner,null", run(manager));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        assertSame(seed, getSharedPlaylist());
    }
}
