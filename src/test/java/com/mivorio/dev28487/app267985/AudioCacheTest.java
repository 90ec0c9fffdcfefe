/*
 * Exercises the cache download path under Robolectric against LocalServer on localhost:18930.
 * setUp reports external storage as mounted and records every FileDownloader local broadcast into
 * seen. The download helper runs one FileDownloader intent on the test thread, idles the main
 * looper so queued broadcasts arrive, and returns a copy of them. Listener captures the progress
 * values and total size that NetworkUtils reports, and can cancel on the first report. Tests that
 * need the network open LocalServer in try-with-resources, so the port is free again for the next
 * test.
 */
package com.mivorio.dev28487.app267985;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The download path of the audio cache: NetworkUtils, the cache records of AudioCacheMap, and FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Package prefix from which the app's intent actions and extra keys are built.
     */
    private static final String P = "com.mivorio.dev28487.app267985.";
    /**
     * LocalServer answers this path with 64 KiB of zero bytes typed audio/x-wav.
     */
    private static final String AUDIO = "http://localhost:18930/audio/show.wav";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every FileDownloader broadcast in arrival order. The download helper clears it before each
     * run.
     */
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // One action for each of the four downloader outcomes, named under P +
        // "FileDownloader.broadcast.".
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    /**
     * Records every progress value NetworkUtils reports and returns the cancel flag. A true answer
     * on the first report is what the cancelling case relies on.
     */
    private static final class Listener implements NetworkUtils.DownloadListener {
        final List<Long> progress = new ArrayList<>();
        boolean cancel;
        /**
         * Stays -1 until setTotalBytes is called, so the assertion proves the total was reported.
         */
        long total = -1;

        @Override
        public boolean onProgress(long progressBytes) {
            progress.add(progressBytes);
            return cancel;
        }

        @Override
        public int getChunkSize() {
            // Chunk size that NetworkUtils reads with. 16 KiB is a quarter of the 64 KiB test
            // body.
            return 16 * 1024;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            total = totalBytes;
        }
    }

    @Test
    public void networkUtilsChecksTypeAndStatusAndKeepsOnlyWholeFiles() throws Exception {
        File file = temp.newFile("show.wav");
        try (LocalServer server = new LocalServer()) {
            // An .html path comes back as text/html. The test expects it to count as unacceptable
            // even though the list spells it TEXT/HTML, so the comparison ignores case.
            HttpURLConnection page = NetworkUtils.openConnection("http://localhost:18930/a.html", null, null, 5000, 5000);
            assertTrue(NetworkUtils.hasUnacceptableContentType(page, Arrays.asList("audio/mpeg", "TEXT/HTML")));
            // Audio typed audio/x-wav is acceptable when only text/html is refused.
            HttpURLConnection audio = NetworkUtils.openConnection(AUDIO, "audio/*", "test", 5000, 5000);
            assertFalse(NetworkUtils.hasUnacceptableContentType(audio, Collections.singletonList("text/html")));
            Listener whole = new Listener();
            NetworkUtils.downloadToFile(audio, file, whole);
            // Both the reported total and the written file equal the 64 KiB body.
            assertEquals(64 * 1024, whole.total);
            assertEquals(64 * 1024, file.length());
            long first = whole.progress.get(0);
            assertTrue(first >= 16384 && first < 16384 + 8192); // once a chunk has arrived

            Listener cancelling = new Listener();
            cancelling.cancel = true;
            // Returning true from the first progress report cancels the download. Only one report
            // is recorded, and the partly written file is removed.
            NetworkUtils.downloadToFile(NetworkUtils.openConnection(AUDIO, null, null, 5000, 5000), file, cancelling);
            assertEquals(1, cancelling.progress.size());
            assertFalse(file.exists());

            // statusCode is read on the server's handler thread, which is why it is volatile. From
            // here on every request gets 503 with no body.
            server.statusCode = 503;
            try {
                NetworkUtils.openConnection(AUDIO, null, null, 5000, 5000);
                fail();
            } catch (IOException expected) {
                // openConnection itself throws on the 503 status, with the code and reason phrase
                // as the message.
                assertEquals("HTTP 503 Service Unavailable", expected.getMessage());
            }
        }
    }

    @Test
    public void networkStateAnswersFromTheActiveNetworkAndADownloadStaysAndDeletesOffWifi() throws Exception {
        try (StationHarness harness = new StationHarness()) {
            // The harness starts on a connected Wi-Fi network, and all three checks must report
            // it.
            assertTrue(NetworkState.isWifi() && NetworkState.isConnected() && NetworkState.isAvailable());
            harness.open(Radio74381.class);
            int file = harness.row(SourceType.FILE);
            String uri = harness.item(file).uri;
            harness.contextItem(12, file);
            // The FILE row's uri is the key the cache service tracks. The test waits until it is
            // reported cached.
            harness.await(() -> harness.cacheService.getItem(uri).cached);

            // A connected mobile network counts as connected and available, but not Wi-Fi.
            harness.network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
            assertFalse(NetworkState.isWifi());
            assertTrue(NetworkState.isConnected() && NetworkState.isAvailable());
            harness.controller.recreate(); // the new screen binds the cache service and runs its sync
            harness.await(() -> !harness.cacheService.getItem(uri).cached);
            assertTrue(harness.cacheService.getItem(uri).cached);
            // The downloaded file is still on disk after the screen is recreated off Wi-Fi.
            File cached = new File(harness.cacheService.getPath(uri));
            assertTrue(cached.exists());

            // A mobile network that is still CONNECTING counts as available but not connected.
            harness.network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTING);
            assertFalse(NetworkState.isConnected());
            assertTrue(NetworkState.isAvailable());
            // With a null state, all three checks answer false.
            harness.network(ConnectivityManager.TYPE_WIFI, null);
            assertFalse(NetworkState.isWifi() || NetworkState.isConnected() || NetworkState.isAvailable());
            // deleteCache returns true at once. The file disappears only once the service acts on
            // it, so the test polls for that.
            assertTrue(harness.cacheService.deleteCache(uri));
            harness.await(() -> !cached.exists());
            assertFalse(cached.exists());
            // With no network, download returns false.
            assertFalse(harness.cacheService.download(uri));
        }
    }

    @Test
    public void mergeLetsTheOtherMapWinButNeverLosesACachedFile() throws Exception {
        File mine = temp.newFile("mine.wav");
        File kept = temp.newFile("kept.wav");
        List<String> deleted = new ArrayList<>();
        // The delete callback records key, path and flag for each file this map removes. Only the
        // moved entry should trigger it.
        AudioCacheMap map = new AudioCacheMap((key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        map.setCached("cached", true);
        map.setPath("cached", kept.getPath());
        map.setCached("moved", true);
        map.setPath("moved", mine.getPath());
        map.setStatus("plain", CacheItem.CacheState.ERROR);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("cached", CacheItem.CacheState.NONE);
        other.setCached("moved", true);
        other.setPath("moved", "/elsewhere/moved.wav");
        other.setStatus("plain", CacheItem.CacheState.QUEUED);
        other.setStatus("new", CacheItem.CacheState.DOWNLOADING);
        map.merge(other);
        // The NONE status from other clears neither the cached flag nor the path of a file this
        // map already holds.
        assertTrue(map.isCached("cached"));
        assertEquals(kept.getPath(), map.getPath("cached"));
        // For moved, other's path wins. This map then deletes the file at its own old path, firing
        // the callback once with true.
        assertEquals("/elsewhere/moved.wav", map.getPath("moved"));
        // Plain statuses are taken from other, and keys that only other has are added.
        assertEquals(CacheItem.CacheState.QUEUED, map.getStatus("plain"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, map.getStatus("new"));
        assertEquals(Collections.singletonList("moved " + mine.getPath() + " true"), deleted);
        assertFalse(mine.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void writeAndReadRoundTripEveryField() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setCached(AUDIO, true);
        map.setPath(AUDIO, "show.wav");
        map.setStatus(AUDIO, CacheItem.CacheState.DOWNLOADED);
        map.setProgress(AUDIO, 100);
        // A second key, containing a space, with an ERROR state and partial progress.
        map.setStatus("http://x/y z", CacheItem.CacheState.ERROR);
        map.setProgress("http://x/y z", 42);
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        map.write(first);
        AudioCacheMap read = AudioCacheMap.read(new ByteArrayInputStream(first.toByteArray()));
        assertTrue(read.isCached(AUDIO));
        assertEquals(CacheItem.CacheState.ERROR, read.getStatus("http://x/y z"));
        // A relative path is read back resolved against the map's directory, so "show.wav" returns
        // as an absolute path under getDirectory().
        assertEquals(new File(map.getDirectory(), "show.wav").getAbsolutePath(), read.getPath(AUDIO));
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        read.write(second);
        // Writing the read map gives identical bytes, so a read followed by a write loses nothing.
        assertArrayEquals(first.toByteArray(), second.toByteArray());
        try {
            // A tab-separated record whose state value, NOPE, is not a CacheItem.CacheState makes
            // read throw IOException.
            AudioCacheMap.read(new ByteArrayInputStream("k\ttrue\tNOPE\t1\tp\n".getBytes("UTF-8")));
            fail();
        } catch (IOException expected) {
        }
    }

    /** Runs FileDownloader on this thread; returns the broadcasts it sent. */
    private List<Intent> download(Intent request) {
        seen.clear();
        // handleIntent runs the service's work on this thread, so the download has finished when
        // it returns.
        Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper. Idling it moves the queued
        // broadcasts into seen.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns a copy, because the next download call clears seen.
        return new ArrayList<>(seen);
    }

    private static List<String> kinds(List<Intent> intents) {
        List<String> kinds = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, so an action ending in .broadcast.ERROR becomes
            // ERROR.
            kinds.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return kinds;
    }

    /**
     * TO_PATH may be a directory or a file. The caller extra is expected back unchanged in the
     * downloader's broadcasts.
     */
    private Intent request(String uri, File to) {
        return new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.TO_PATH", to.getPath()).putExtra("caller", "cache");
    }

    @Test
    public void fileDownloaderReportsTheSavedFile() throws Exception {
        File dir = temp.newFolder();
        try (LocalServer server = new LocalServer()) {
            // Given a directory, the file is named after the uri's last path segment, show.wav.
            // DOWNLOADED carries its absolute path.
            List<Intent> sent = download(request(AUDIO, dir));
            assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED"), kinds(sent));
            Intent done = sent.get(1);
            File file = new File(dir, "show.wav");
            assertEquals(file.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
            assertEquals(AUDIO, done.getStringExtra(P + "extra.FROM_URI"));
            assertEquals("cache", done.getStringExtra("caller"));
            assertEquals(64 * 1024, file.length());
        }
    }

    @Test
    public void fileDownloaderReportsErrorsAndLeavesNoFile() throws Exception {
        File to = new File(temp.getRoot(), "page.wav");
        try (LocalServer server = new LocalServer()) {
            // A text/html response refused through UNACCEPTABLE_MIME_TYPES still sends DOWNLOADING
            // first, then ERROR.
            List<Intent> refused = download(request("http://localhost:18930/page.html", to).putStringArrayListExtra(
                    P + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Collections.singletonList("text/html"))));
            // A 500 status also fails after DOWNLOADING, and the error message names the status.
            server.statusCode = 500;
            List<Intent> failed = download(request(AUDIO, to));
            // With no TO_PATH, the downloader sends a single ERROR carrying the invalid-parameters
            // string and never sends DOWNLOADING.
            List<Intent> invalid = download(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", AUDIO));
            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), kinds(refused));
            assertEquals(Arrays.asList("DOWNLOADING", "ERROR"), kinds(failed));
            assertEquals(Arrays.asList("ERROR"), kinds(invalid));
            assertTrue(failed.get(1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("500"));
            assertEquals(AUDIO, failed.get(1).getStringExtra(P + "extra.FROM_URI"));
            assertEquals("cache", failed.get(1).getStringExtra("caller"));
            assertEquals(app.getString(R.string.error_invalid_parameters),
                    invalid.get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
            // None of the three failures leaves page.wav behind.
            assertFalse(to.exists());
        }
    }
}
