/*
 * Holds at most one MediaPlayer at a time and drives it from started-service intents, while bound
 * screens read its state through the getters. Every track change goes through start, which
 * releases the old player, moves the shared playlist's current index and prepares asynchronously;
 * onPrepared then starts playback only if the state is still Preparing. Every state change goes
 * through setState, which copies it into the playlist, broadcasts it and moves the service into or
 * out of the foreground. Completion advances the playlist, and player errors stop playback and
 * broadcast an error.
 */
package com.mivorio.dev28487.app267985;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The playback service shared by every station screen. The screens hand it their Playlist (the
 * service keeps that very object), send it PLAY / PAUSE / STOP / NEXT / PREVIOUS intents and follow
 * it through local broadcasts. Asset items are played from the playlist folder in the assets,
 * remote files and streams from their URL. It stays in the foreground while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev28487.app267985.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * One id for every startForeground call, so each switch to Playing replaces the single
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    // The playlists the managers loaded last, by playlist id (see onPlaylistLoaded).
    private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();

    /** Tag of the screen that drives playback; echoed as the PLAYER_TYPE extra of STATE_CHANGED. */
    public int playerType;

    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile String nowPlayingText = "";
    private boolean autoStart;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; code that needs a prepared player
     * checks it first.
     */
    private boolean prepared;
    private LocalBroadcastManager broadcastManager;
    /**
     * At most one pending load wait at a time; a new playAfterLoad replaces it.
     */
    private BroadcastReceiver loadReceiver;

    /** Called by the playlist managers on their worker threads with every freshly loaded playlist. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // A playlist without an id could never be looked up, so it is not kept.
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.put(playlist.id, playlist);
        }
    }

    /** Called with the source playlist of an expansion: its loaded copy is outdated. */
    public static void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            loadedPlaylists.remove(playlist.id);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; on older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as no action.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            Playlist p = playlist;
            // Example: PLAY for playlist X while the service holds Y, or nothing, reloads X first;
            // with no id, or with X already held, the track plays at once.
            if (playlistId != null && (p == null || !playlistId.equals(p.id))) {
                playAfterLoad(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause acts only while playing or preparing; a paused or stopped service ignores it.
            if (state == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            } else if (state == PlayerState.Preparing) {
                // onPrepared does not start a player that was paused while preparing.
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            reset();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            Playlist p = playlist;
            // The playlist picks the new index, then the track always restarts with a new player,
            // even when the index did not change.
            if (p != null) {
                if (ACTION_NEXT.equals(action)) {
                    p.advance(Playlist.AdvanceMode.MANUAL);
                } else {
                    p.previous();
                }
                start(p.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending load wait is dropped too, so a late load broadcast cannot reach a destroyed
        // service.
        releasePlayer();
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        super.onDestroy();
    }

    /**
     * These getters let callers build intents without access to the private action constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The service keeps this very object, and goes on with its current track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Handing over a playlist never interrupts a track that is playing or paused; only a
        // stopped service with autoStart on starts the playlist's current track.
        if (autoStart && playlist != null && state == PlayerState.Stopped && playlist.isValidIndex(playlist.getCurrentIndex())) {
            start(playlist.getCurrentIndex());
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether a playlist handed over to a stopped service starts playing by itself (default false). */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode is stored on the shared playlist, so it goes with that playlist when a
        // different one is handed over.
        Playlist p = playlist;
        if (p != null) {
            p.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist p = playlist;
        return p != null && p.shuffleMode != null ? p.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlayerState getState() {
        return state;
    }

    public boolean hasTrack() {
        return state != PlayerState.Stopped && currentItem != null;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    /** True while the current item comes over the network (a remote file or a stream). */
    public boolean isStreaming() {
        AudioItem item = currentItem;
        return state != PlayerState.Stopped && item != null && !item.isAsset();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Position of the current track in milliseconds, -1 when there is none. */
    public int getPosition() {
        // Preparing also gives -1, since prepared stays false until onPrepared.
        return prepared && (state == PlayerState.Playing || state == PlayerState.Paused) ? player.getCurrentPosition() : -1;
    }

    /** Stops the current track at once; the next play starts it from the beginning. */
    public void reset() {
        // stopSelf only ends the started part of the service; while screens are still bound it
        // lives on, now Stopped.
        releasePlayer();
        setState(PlayerState.Stopped);
        stopSelf();
    }

    // Plays the given track, resuming it when it is the paused current one. An invalid index means
    // the playlist's current track, or else the first one.
    private void play(int index) {
        Playlist p = playlist;
        if (p == null) {
            return;
        }
        if (!p.isValidIndex(index)) {
            // Example: index -1 with current index 3 plays track 3; with no valid current index it
            // falls back to 0, which start checks again.
            index = p.isValidIndex(p.getCurrentIndex()) ? p.getCurrentIndex() : 0;
        }
        // Same uri and title as the loaded track: no restart, only the index is moved and a pause
        // is resumed; a Playing or Preparing track is left as it is.
        if (state != PlayerState.Stopped && AudioItem.areSame(p.getItem(index), currentItem)) {
            p.setCurrentIndex(index);
            if (state == PlayerState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlayerState.Playing);
                } else {
                    // Not prepared yet: back to Preparing, so onPrepared starts playback when it
                    // arrives.
                    setState(PlayerState.Preparing);
                }
            }
        } else {
            start(index);
        }
    }

    private void start(int index) {
        Playlist p = playlist;
        // The old player is released before the index check, so an invalid index still stops
        // whatever was playing.
        releasePlayer();
        if (p == null || !p.isValidIndex(index)) {
            setState(PlayerState.Stopped);
            return;
        }
        p.setCurrentIndex(index);
        AudioItem item = p.getItem(index);
        currentItem = item;
        // A track without a title shows its uri instead.
        nowPlayingText = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        Intent trackChanged = new Intent(PREFIX + "broadcast.TRACK_CHANGED");
        // The track and text broadcasts go out before the Preparing state, so screens already know
        // the new track when that state arrives.
        broadcast(trackChanged.putExtra(EXTRA_TRACK_INDEX, index));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        setState(PlayerState.Preparing);
        player = new MediaPlayer();
        // PARTIAL_WAKE_LOCK keeps the CPU running during playback with the screen off; it needs
        // the WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist folder, and an empty folder means the
                // assets root; example: folder rock and uri a.mp3 open rock/a.mp3.
                AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(p.folder) ? item.uri : p.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer takes its own copy of the descriptor in setDataSource, so closing it
                // here does not end playback.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (Exception e) {
            // A missing asset or an unusable URL.
            fail();
        }
    }

    // A delayed PLAY (sent after a download) for a playlist the service does not hold: the playlist
    // is reloaded through the manager, and the track is played once the manager reports it loaded.
    private void playAfterLoad(Intent intent, final String playlistId, final int index) {
        final String prefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        if (prefix == null || loadIntent == null) {
            return;
        }
        // Only the latest delayed PLAY waits; an earlier one is dropped.
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
        }
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                // Loaded, not loaded or failed: the wait is over. The manager hands a loaded
                // playlist to onPlaylistLoaded before it broadcasts.
                broadcastManager.unregisterReceiver(this);
                loadReceiver = null;
                Playlist p = loadedPlaylists.get(playlistId);
                // NOT_LOADED and ERROR also end the wait but play nothing, and so does a LOADED
                // broadcast with no stored playlist.
                if ((prefix + "broadcast.PLAYLIST_LOADED").equals(result.getAction()) && p != null) {
                    setPlaylist(p);
                    play(index);
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        // An older stored copy is removed before sending, so the lookup above does not pick up a
        // copy stored before this reload.
        loadedPlaylists.remove(playlistId);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause during preparation left the state Paused; the prepared player then waits for
        // PLAY, which play resumes through player.start.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist p = playlist;
        if (p != null) {
            // The playlist picks the next index; an invalid one ends playback through reset, which
            // also stops the service.
            p.advance(Playlist.AdvanceMode.AUTOMATIC);
        }
        if (p != null && p.isValidIndex(p.getCurrentIndex())) {
            start(p.getCurrentIndex());
        } else {
            reset();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    // Stops, then reports the error; the playlist stays, so the screens still take the broadcasts.
    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, nowPlayingText)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there is no player, so getPosition never asks a released or missing
        // player for its position.
        prepared = false;
    }

    // The shared playlist gets the state first, so rows redrawn on the broadcast show it.
    private void setState(PlayerState newState) {
        state = newState;
        Playlist p = playlist;
        if (p != null) {
            p.playerState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
        // Only Playing enters the foreground and posts the position; Paused keeps the
        // notification, Stopped removes it, and Preparing changes neither.
        if (newState == PlayerState.Playing) {
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
            startForeground(NOTIFICATION_ID, buildNotification(p));
        } else if (newState != PlayerState.Preparing) {
            stopForeground(newState == PlayerState.Stopped);
        }
    }

    // Ongoing notification with the track title; it opens the playlist's station screen.
    private android.app.Notification buildNotification(Playlist p) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(true)
                .setShowWhen(false);
        if (p != null && p.id != null) {
            // The playlist id is used as an activity class name in this app's package, so it must
            // name such an activity for the tap to open anything.
            Intent open = new Intent().setClassName(this, p.id).putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent rather
            // than keeping the old ones.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so it matches receivers whose filters include
        // that category.
        broadcastManager.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
