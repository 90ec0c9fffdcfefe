/*
 * Drives AudioService by calling onStartCommand directly with action intents. It checks the local
 * broadcasts the service sends, the state of the shadow MediaPlayers it creates, and its
 * foreground notification. setUp makes every data source report 60000 ms of media with no
 * preparation delay, and collects each created player's shadow in creation order. It then builds
 * the Radio31954 playlist from resources and hands it to the service. send idles the main looper
 * 200 ms after each command so preparation and broadcasts settle, and drain returns the recorded
 * events and clears them.
 */
package com.mivorio.dev28487.app267985;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** AudioService driven through its intents, as the station screens drive it; and SetRingtoneService's failures. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev28487.app267985.";
    /**
     * Folder path given both to the playlist builder and to SetRingtoneService.
     */
    private static final String FOLDER = "Radio31954/radio_playlist_267985_28487_31954";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Shadows of the created players in creation order, so index 0 is the first player. complete
     * and the assertions address players by this index.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The application's class name serves as the playlist id. A different id, as in
        // playForAnotherPlaylistWaitsForItsManager, gives a different playlist.
        playlist = build(app.getClass().getName());
        service.setPlaylist(playlist);
        listen("broadcast.STATE_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.ERROR");
    }

    /** Records each broadcast as "KIND [index] [state] [error message]" in events. */
    private void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Extras are appended in this fixed order and absent ones are skipped, giving
                // events such as "STATE_CHANGED Playing".
                StringBuilder event = new StringBuilder(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                for (String key : new String[] {"TRACK_INDEX", "STATE", "ERROR_MESSAGE"}) {
                    if (intent.hasExtra(P + "extra." + key)) {
                        event.append(' ').append(intent.getExtras().get(P + "extra." + key));
                    }
                }
                events.add(event.toString());
            }
        }, filter);
    }

    private Playlist build(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app).fromResources(app,
                R.array.Radio31954_track_files, R.array.Radio31954_track_titles,
                R.array.Radio31954_track_descriptions, R.array.Radio31954_track_types);
        builder.ownerClassName = id;
        builder.path = FOLDER;
        return builder.build();
    }

    private static Intent intent(String action, int index) {
        Intent intent = new Intent(P + "audio.action." + action);
        // A negative index leaves TRACK_INDEX out, and the service then acts on its current track.
        return index >= 0 ? intent.putExtra(P + "extra.TRACK_INDEX", index) : intent;
    }

    private void send(String action, int index) {
        service.onStartCommand(intent(action, index), 0, 1);
        // 200 ms of main-looper time lets a zero-delay preparation finish and its broadcasts
        // arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private void complete(int player) {
        // Fires that player's completion callback as if the track had ended, then runs whatever
        // the callback posted.
        players.get(player).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> drain() {
        List<String> seen = new ArrayList<>(events);
        events.clear();
        return seen;
    }

    @Test
    public void playAnnouncesTheTrackAndPlaysInTheForegroundUntilStopped() {
        send("PLAY", 0);
        // PLAY with an index announces the track first, then Preparing, then Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED 0", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), drain());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertTrue(players.get(0).isReallyPlaying());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Playback runs in the foreground, shown by exactly one posted notification.
        assertEquals(1, shadowOf(notifications).size());
        send("STOP", -1);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), drain());
        // STOP releases the player (END state), removes the notification and stops the service.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Playing again creates a second player instead of reusing the released one.
        send("PLAY", 0); // the stopped track starts over
        assertEquals("TRACK_CHANGED 0", drain().get(0));
        assertEquals(2, players.size());
    }

    @Test
    public void pauseHoldsThePlayerAndPlayResumesIt() {
        // A 500 ms preparation delay keeps the player preparing while PAUSE arrives.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 500));
        send("PLAY", 1);
        send("PAUSE", -1); // still preparing: the prepared player must not start
        // A further second lets preparation finish. The service stays Paused and the player is not
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertFalse(players.get(0).isReallyPlaying());
        // PLAY with the same index starts the already prepared player. Only one player exists by
        // the end.
        send("PLAY", 1);
        assertTrue(players.get(0).isReallyPlaying());
        send("PAUSE", -1);
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
        send("PLAY", -1); // no index: the current track resumes, no restart
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(1, players.size());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // With ALL_TRACKS, the completion of track 2 moves to track 0 on a new player.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 2);
        complete(0);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(players.get(1).isReallyPlaying());
        // ONE_TRACK replays the same index on a third player.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        complete(1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(players.get(2).isReallyPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With OFF, completing track 2 stops the service and clears its track instead of moving
        // on.
        send("PLAY", 2);
        // Drops the PLAY events so that only the completion's broadcasts are compared.
        drain();
        complete(3);
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), drain());
        assertFalse(service.hasTrack());
    }

    @Test
    public void aPlayerErrorOrAnUnusableSourceStopsAndReportsTheTrack() {
        send("PLAY", 0);
        drain();
        // A player error callback stops playback, releases the player and broadcasts ERROR with
        // the track's title.
        players.get(0).invokeErrorListener(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR Unable to play Radio 31954 jingle"), drain());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // An IOException from setDataSource for track 2's uri leaves the service Stopped and
        // reports that track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getTrackUri(2)), new IOException("no"));
        send("PLAY", 2);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("ERROR Unable to play Radio 31954 live", events.get(events.size() - 1));
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManager() {
        Playlist other = build("other.Station");
        // The playlist id differs from the service's current one, so the service sends the
        // PLAYLIST_LOAD_INTENT and creates no player yet.
        service.onStartCommand(intent("PLAY", 1).putExtra(P + "extra.PLAYLIST_ID", other.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", "mgr.")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("load"),
                        PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals("load", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(players.isEmpty());
        // The loaded playlist is handed over through the static call. Then PLAYLIST_LOADED, named
        // under the given "mgr." prefix, makes the service switch to it and play index 1.
        AudioService.onPlaylistLoaded(other);
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("mgr.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals(1, other.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    @Test
    public void setRingtoneAnswersErrorForWhatItCannotReadAndHonoursTheSoundType() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        listen("SetRingtoneService.ERROR", "SetRingtoneService.RINGTONE_SET");
        try (LocalServer server = new LocalServer()) {
            // Three items: a FILE whose server path returns 404, an ASSET named absent.wav, and
            // the jingle asset. Each run records the service's broadcast, then its latest toast.
            for (AudioItem item : new AudioItem[] {
                    new AudioItem("Gone", "", "http://localhost:18930/missing/x.wav", SourceType.FILE),
                    new AudioItem("No asset", "", "absent.wav", SourceType.ASSET),
                    new AudioItem("Jingle", "", "jingle.wav", SourceType.ASSET)}) {
                Intent intent = new Intent(app, SetRingtoneService.class)
                        .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                        .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", FOLDER)
                        .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
                // Each item runs in a fresh service instance on this thread.
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
                events.add(ShadowToast.getTextOfLatestToast());
            }
        }
        String unable = "Unable to set the notification sound";
        // For each item, the broadcast kind is followed by the toast text.
        assertEquals(Arrays.asList("ERROR", unable, "ERROR", unable, "RINGTONE_SET", "Set as notification sound"),
                events);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
