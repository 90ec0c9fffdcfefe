/*
 * Runs every station activity through the same short tests, one per job: opening, playback
 * controls, list refresh, shuffle and repeat, sharing, track info, download and delete, and
 * recreation. Each parameter pair is the station number, used to build the expected title and
 * resource names, and its activity class. A fresh StationHarness is made before each test and
 * closed after it; tests drive the UI through it and then check AudioService, the adapter,
 * dialogs, toasts or cached files.
 */
package com.mivorio.dev28487.app267985;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

/** One short test a job, run on every station as the app starts it. A station joins by being listed here. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {
    /**
     * The name pattern uses the station number, so each run is reported as, for example, [31954].
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> stations() {
        return Arrays.asList(new Object[][] {
            {"31954", Radio31954.class}, {"31955", Radio31955.class}, {"31981", Radio31981.class},
            {"32092", Radio32092.class}, {"32556", Radio32556.class}, {"37639", Radio37639.class},
            {"37640", Radio37640.class}, {"41580", Radio41580.class}, {"52388", Radio52388.class},
            {"65519", Radio65519.class}, {"74376", Radio74376.class}, {"74377", Radio74377.class},
            {"74378", Radio74378.class}, {"74379", Radio74379.class}, {"74381", Radio74381.class},
            {"31956", Radio31956.class}, {"31961", Radio31961.class}, {"65520", Radio65520.class},
        });
    }

    /**
     * The number forms both the expected title ("Radio 31954") and resource names such as
     * "Radio31954_track_files".
     */
    private final String number;
    private final Class<?> station;
    private StationHarness harness;

    public StationJobsTest(String number, Class<?> station) {
        this.number = number;
        this.station = station;
    }

    @Before
    public void setUp() throws Exception {
        harness = new StationHarness();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /** The rows the arrays give: an expanded list has the M3U's one stream in place of its playlist entry. */
    private int listed() {
        Activity a = harness.activity();
        // Resources are looked up by name at run time; a station with no such array gets id 0, and
        // getStringArray then throws Resources.NotFoundException.
        return a.getResources().getStringArray(
                a.getResources().getIdentifier("Radio" + number + "_track_files", "array", a.getPackageName())).length;
    }

    private boolean expandable() {
        Activity a = harness.activity();
        int types = a.getResources().getIdentifier("Radio" + number + "_track_types", "array", a.getPackageName());
        int files = a.getResources().getIdentifier("Radio" + number + "_track_files", "array", a.getPackageName());
        // Hands both array ids to Playlist.isExpandable, so the test asks the same question the
        // app does.
        return Playlist.isExpandable(a, types, files);
    }

    private int rows() {
        RecyclerView.Adapter<?> adapter = harness.list().getAdapter();
        // A missing adapter counts as zero rows, so the count assertion fails instead of throwing
        // a NullPointerException.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    public void opensWithRowsAndTitle() {
        AppCompatActivity a = (AppCompatActivity) harness.open(station);
        assertEquals("Radio " + number, String.valueOf(a.getSupportActionBar().getTitle()));
        assertEquals(listed(), rows());
        // A child count above zero shows the rows were actually laid out, not only held by the
        // adapter.
        assertTrue(harness.list().getChildCount() > 0);
    }

    @Test
    public void playsPausesAndStepsThroughRows() {
        harness.open(station);
        // Every station must list at least one ASSET row; otherwise row() fails the test here.
        int asset = harness.row(SourceType.ASSET);
        harness.clickRow(asset);
        assertEquals(AudioService.PlayerState.Playing, harness.audioService.getState());
        TextView title = harness.activity().findViewById(R.id.track_title);
        assertEquals(harness.item(asset).title, title.getText().toString());
        harness.click(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, harness.audioService.getState());
        harness.click(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, harness.audioService.getState());
        harness.click(R.id.next);
        // Next must move off the asset row and prev must return to it exactly, so the two steps
        // have to mirror each other from that row.
        assertNotEquals(asset, harness.audioService.getPlaylist().getCurrentIndex());
        harness.click(R.id.prev);
        assertEquals(asset, harness.audioService.getPlaylist().getCurrentIndex());
        harness.click(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, harness.audioService.getState());
    }

    @Test
    public void refreshExpandsAnExpandableList() {
        harness.open(station);
        // The options menu is inflated into a fresh MenuBuilder so the test can check whether the
        // refresh item exists.
        MenuBuilder menu = new MenuBuilder(harness.activity());
        harness.activity().onCreateOptionsMenu(menu);
        if (expandable()) {
            assertNotNull(menu.findItem(R.id.refresh));
            // Services recorded so far are cleared, so the run() after the refresh only handles
            // what the refresh itself starts.
            shadowOf(harness.app).clearStartedServices();
            harness.option(R.id.refresh);
            assertEquals(listed(), rows());
            // After expansion the count still matches the arrays, and the last row must be the
            // stream titled "Local Live".
            assertEquals("Local Live", harness.item(rows() - 1).title);
        } else {
            assertEquals(null, menu.findItem(R.id.refresh));
        }
    }

    @Test
    public void shuffleAndRepeatReachTheService() {
        harness.open(station);
        harness.clickRow(harness.row(SourceType.ASSET));
        // The options menu sets shuffle and repeat-all; the indicator taps then cycle the modes:
        // shuffle becomes sequential, and repeat goes ALL_TRACKS to OFF to ONE_TRACK.
        harness.option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, harness.audioService.getShuffleMode());
        harness.option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, harness.audioService.getPlaylist().repeatMode);
        harness.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, harness.audioService.getShuffleMode());
        harness.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, harness.audioService.getPlaylist().repeatMode);
        harness.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, harness.audioService.getPlaylist().repeatMode);
        // Going to the current track is only checked not to throw.
        harness.option(R.id.goto_current_track);
    }

    @Test
    public void sharesTheCurrentTrack() {
        harness.open(station);
        // A STREAM row is played so the shared text can be checked against that row's uri.
        int stream = harness.row(SourceType.STREAM);
        harness.clickRow(stream);
        harness.option(R.id.share);
        Intent sent = shadowOf(harness.activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(harness.item(stream).uri));
    }

    @Test
    public void showsListenerStatsOfAStream() throws Exception {
        harness.open(station);
        // Context group 6 opens the track info for a row; for a stream this loads listener stats
        // in the background, so the test waits until an AlertDialog appears.
        harness.contextItem(6, harness.row(SourceType.STREAM));
        harness.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof android.support.v7.app.AlertDialog);
        TextView shoutcast = dialog.findViewById(R.id.shoutcast_text);
        // The shoutcast text has to contain "5", which has to come from the status page the local
        // server returns.
        assertTrue(shoutcast.getText().toString().contains("5"));
    }

    @Test
    public void showsTheTagsOfARemoteFile() throws Exception {
        harness.open(station);
        int file = harness.row(SourceType.FILE);
        // The shadow retriever is given an artist tag for this row's uri, so the dialog can only
        // show "Tag Artist" if it reads tags from that same address.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(harness.item(file).uri, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag Artist");
        harness.contextItem(6, file);
        harness.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        TextView artist = ShadowDialog.getLatestDialog().findViewById(R.id.artist_text);
        assertEquals("Tag Artist", artist.getText().toString());
    }

    @Test
    public void endsWithoutStatsWhenTheStatusPageFails() throws Exception {
        harness.open(station);
        // A 500 status makes the status page fail; the test accepts either an error toast or a
        // dialog that shows no stats.
        harness.server.statusCode = 500;
        harness.contextItem(6, harness.row(SourceType.STREAM));
        harness.await(() -> ShadowToast.getLatestToast() != null
                || ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        if (ShadowToast.getLatestToast() != null) {
            assertEquals(harness.activity().getString(R.string.unable_to_get_track_info),
                    ShadowToast.getTextOfLatestToast());
        } else {
            TextView shoutcast = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
            // Passes when the stats view is absent, empty or hidden.
            assertTrue(shoutcast == null || shoutcast.getText().length() == 0 || !shoutcast.isShown());
        }
    }

    @Test
    public void downloadsAndDeletesARow() throws Exception {
        harness.open(station);
        int file = harness.row(SourceType.FILE);
        String uri = harness.item(file).uri;
        // Context group 12 downloads the row; the wait ends once AudioCacheService marks the uri
        // cached.
        harness.contextItem(12, file);
        harness.await(() -> harness.cacheService.getItem(uri).cached);
        File cached = new File(harness.cacheService.getPath(uri));
        assertTrue(cached.exists());
        // Context group 19 deletes the download; the wait ends when the file is gone from disk.
        harness.contextItem(19, file);
        harness.await(() -> !cached.exists());
        assertTrue(!cached.exists());
    }

    @Test
    public void keepsPlayerAndDialogAcrossRecreation() throws Exception {
        harness.open(station);
        harness.clickRow(harness.row(SourceType.ASSET));
        harness.contextItem(6, harness.row(SourceType.ASSET));
        harness.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        // Recreation builds a new activity while the harness keeps the same service instances, so
        // playback, the list and the open dialog must all be restored from that state.
        harness.controller.recreate();
        harness.run();
        assertEquals(AudioService.PlayerState.Playing, harness.audioService.getState());
        assertEquals(listed(), rows());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void keepsAPausedAutoPlayTrackPausedAcrossRecreation() throws Exception {
        // Opens with AutoPlayTrack 0, which asks to play row 0, and waits until the service is
        // playing.
        harness.open(station, 0);
        harness.await(() -> harness.audioService.getState() == AudioService.PlayerState.Playing);
        harness.click(R.id.pause);
        harness.controller.recreate();
        harness.run();
        // After recreation the launch intent still carries the autoplay extra, so staying paused
        // shows the extra is not acted on again.
        assertEquals(AudioService.PlayerState.Paused, harness.audioService.getState());
    }
}
