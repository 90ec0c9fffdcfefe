/*
 * Shows one radio station's track list in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and cached files. onStart binds
 * both services and registers local receivers for player, ringtone and playlist-manager
 * broadcasts. onStop saves, cancels the cache sync task, unbinds and unregisters, so paths that
 * use audioService or audioCacheService check them first. The playlist is built from resource
 * arrays or, when expandable, loaded or expanded by Radio65519_PlaylistManager, whose broadcasts
 * replace the playlist field and reconcile it with the service's playlist. Track context actions
 * start playback, downloads, sharing, a track-info dialog, or a permission chain that ends in
 * setAsSound.
 */
package com.mivorio.dev28487.app267985;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Plays multiple audio tracks with some screen feedback.
 */
public class Radio65519
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Station index used for the share fallback text through AppTitles.getTitle. -1 means not yet
     * looked up, and onCreate then fills it from AppTitles.getTitleIndex.
     */
    int stationId = -1;
    /**
     * Sound type waiting for a permission outcome: 1 ringtone, 2 notification, 3 alarm. -1 means
     * nothing is pending. It survives the confirm dialog and the system settings round-trip, and
     * each outcome path sets it back to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track that the pending sound request applies to. It is paired with
     * pendingRequestCode and reset to -1 with it.
     */
    private int pendingPermissionCode = -1;
    /**
     * Replaced in onStart with the player mode read from PodcastPreferences.
     */
    private PlayerMode playerType = PlayerMode.STREAM;
    private Playlist playlist;
    /**
     * Created lazily by showToast and then reused, so each shuffle or repeat message sets the text
     * of the same Toast object instead of creating a new one.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved in instance state and compared with the no_track string by the service receiver.
     */
    private String statusText;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop set it back to null, which makes the
     * next updatePlaybackUi rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * Looked up lazily by setTimeText; both progressRunnable and the pause blinker work on this
     * view.
     */
    private TextView timeCurrentView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Looked up only when a Stopped broadcast arrives, and cleared in onStop. While it is null,
     * progress updates go to the time text alone.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True from cacheConnection's connect callback until onStop's unbind or a disconnect. onStart
     * binds the cache service only while this is false.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind to AudioService is requested, so onStart and playTrack do not issue a
     * second bind before the connection callback arrives. onStop clears it together with
     * serviceBound.
     */
    private boolean bindRequested = false;
    /**
     * Reference obtained from the binder on connect. It stays set after a disconnect and is only
     * dropped in onDestroy, so callers test it for null or use isPlayingThisPlaylist rather than
     * reading serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources describe a playlist that Radio65519_PlaylistManager must load
     * or expand. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The refresh item from the last created options menu, or null when the menu is not built yet
     * or the item was removed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgress; // when the refresh action is ready, start its progress
    /**
     * Context menu switches. An entry is added only when its flag is true, and
     * onContextItemSelected checks the flag again before starting the permission chain.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Text and icon color for the control bar; applyToolbarTheme replaces both from the theme or
     * from a palette swatch.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    private int toolbarTintColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Cache reconciliation started after the cache service connects; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Toggled on each blinker tick; each tick applies the current value to the elapsed-time view
     * before flipping it.
     */
    private boolean progressVisible = false;
    /**
     * Handler on the thread that constructs the activity. It moves dialog work from task callbacks
     * onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Request to start the first track once both playlist and service are available. onCreate
     * resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of the
     * service connection or updatePlaylistView first sees both playlist and service consumes it
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Brings the title, elapsed time and play/pause buttons in line with the service, and does
     * nothing unless the service is set and holds this playlist. The title is rewritten only when
     * trackTitleView is null, which playTrack and onStop arrange. While the service reports
     * playing, it posts progressRunnable one second later, and that runnable keeps reposting
     * itself until playback stops.
     */
    private void updatePlaybackUi() {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // getPosition yields -1 when the position is unknown. That case shows 0:00 instead of
            // formatting -1.
            int elapsed = audioService.getPosition();
            String elapsedText;
            if (elapsed != -1) {
                elapsedText = TimeFormatter.format(elapsed);
            } else {
                elapsedText = "0:00";
            }
            setTimeText(elapsedText);
            // Only a playing track needs the ticking update; a paused one is handled by the
            // blinker instead.
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(progressRunnable, 1000);
            }
        } else {
            // A service with no track shows a zero time but still updates the buttons below.
            setTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }


    /**
     * Gets now playing text.
     * @param item the item that's playing
     * @return the now playing text
     */
    private String formatNowPlaying(AudioItem item) {
        // Starts empty, so a null item, or one with neither title nor URI, yields the listening_to
        // text around an empty string.
        String trackTitle = "";
        if (item != null) {
            String displayTitle = item.title;
            if (displayTitle != null && displayTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                // Each part counts only when it is non-null and non-empty; empty strings are
                // skipped like missing ones.
                boolean hasAlbum =
                        album != null && album.length() > 0;
                boolean hasArtist =
                        artist != null && artist.length() > 0;
                boolean hasYear =
                        year != null && year.length() > 0;
                // Parentheses are added only when at least one extra part exists. With title Song,
                // no album, artist Band and year 1999 the artist branch runs and the text becomes
                // Song (Band, 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder array = new StringBuilder();
                    String delim = "";
                    array.append(displayTitle);
                    array.append(" (");
                    // When an album exists, artist and year follow it, each preceded by a comma
                    // and a space. Title Song, album Live and year 1999 give Song (Live, 1999).
                    if (hasAlbum) {
                        array.append(album);
                        delim = ", ";
                        if (hasArtist) {
                            array.append(delim);
                            delim = ", ";
                            array.append(artist);
                        }
                        if (hasYear) {
                            array.append(delim);
                            array.append(year);
                        }
                    }
                    else if (hasArtist) {
                        array.append(artist);
                        delim = ", ";
                        if (hasYear) {
                            array.append(delim);
                            array.append(year);
                        }
                    }
                    else if (hasYear) {
                        // With only a year the text becomes, for example, Song (1999).
                        array.append(year);
                    }

                    // Add the close paren
                    array.append(")");
                    displayTitle = array.toString();
                }

                // Shareable items get their URI appended after a single space; the share menu path
                // does the same with the service's current item.
                if (item.isShareable()) { // append the URI
                    if (displayTitle.length() > 0)
                        displayTitle += " ";
                    displayTitle += item.uri;
                }
                trackTitle = displayTitle;


            } else { // use the URI
                // Untitled items fall back to the bare URI, without album, artist or year.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to resource string, with the built text as
        // its argument.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Check storage permission and prompt user to grant permission if needed.
     * If permission is already granted then execute setAsSound for audio file.
     * @param requestCode 1 (ringtone), 2 (notification sound) or 3 (alarm sound).
     * @param itemIndex Index of the selected item.
     */
    private void checkStoragePermission(int requestCode, int itemIndex) {
        // The pending values are stored first, so the rationale dialog and
        // onRequestPermissionsResult can find the sound type and track after the asynchronous
        // prompt.
        pendingRequestCode = requestCode;
        pendingPermissionCode = itemIndex;
        int hasStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Already granted: code 1 sets a ringtone, 2 a notification sound, 3 an alarm sound. The
        // pending pair is then cleared, since no permission callback will follow.
        if (hasStoragePermission == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                // Codes outside 1 to 3 do nothing here but still clear the pending pair below.
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        } else {
            // The rationale dialog appears only when the platform says an explanation should be
            // shown; otherwise the system prompt is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The permission request code is the sound type, so
                                        // onRequestPermissionsResult can switch on it to pick the
                                        // ringtone, notification or alarm type.
                                        ActivityCompat.requestPermissions(Radio65519.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, abandons the request.
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog without pressing a button also abandons
                                // the request.
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load this station's saved JSON playlist, accepting a
     * copy no older than cacheAge milliseconds. The answer comes back asynchronously as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long cacheAge) {
        Intent loadIntent = new Intent("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.action.LOAD",
                null,
                this,
                Radio65519_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio65519_playlist.json");
        loadIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAge);
        startService(loadIntent);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String s) {
        if (s == null || s.length() <= 0)
            return;
        // The toast is created once with empty text and reused; its text is set just before each
        // show.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(s);
            toast.show();
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, stores its name under
     * REPEAT_MODE in the getPrefs file, and shows the optional toast. PlaylistManagerReceiver sets
     * loaded and expanded playlists back to OFF, whatever is stored here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the preference is stored before the toast
                // appears.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Handle click events for indicators and control buttons.
     *
     * @param v the view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int viewId = v.getId();

        // Play hands the current playlist to the service and starts it at the playlist's current
        // index, or 0 when there is no playlist. Player type 3 is both assigned on the service and
        // sent in the PLAYER_TYPE extra.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                startIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                // The play action and TRACK_INDEX travel in this started-service intent, not
                // through the binding.
                Radio65519.this.startService(startIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio65519");
            }
        } else if (viewId == R.id.pause) {
            // Pause and stop need the bound service for their action names; without it the click
            // is ignored.
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // When the service is playing this playlist, it moves the track itself. Otherwise only
            // the local cursor moves, and the rows are redrawn so the highlighted item changes,
            // without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                Radio65519.this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else { // no playlist, this is an error
                Toast.makeText(Radio65519.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                Radio65519.this.startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else { // no playlist, this is an error
                Toast.makeText(Radio65519.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) { // toggle shuffle mode
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, Radio65519.this.getString(R.string.audio_shuffle_is_on));
            else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, Radio65519.this.getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) { // toggle OFF/ONE_TRACK/ALL_TRACKS
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
            // current mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Radio65519.this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Radio65519.this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, Radio65519.this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * own preferences, separate from the getPrefs file. updatePlaylistView reads listIndex back to
     * restore scrolling. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is completely visible, as with an empty list; 0 is stored instead.
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences prefs = Radio65519.this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are written only when a playlist exists;
                    // listIndex is written regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binding callbacks for AudioService. On connect, the UI is refreshed, the pause blinker is
     * restarted if needed, the local and service playlists are reconciled, and any pending
     * auto-play request is carried out.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference. If get() returns null, the
            // later null checks skip the playlist work.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // See what state the service is in
            updatePlaybackUi();
            // A service already paused on this playlist starts the blinking time display, as the
            // receiver does for a Paused broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (progressTicker != null)
                    progressTicker.start();
            }

            // If our playlist object is saved, associate it with the service
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches the local one replaces the local
                // object, so the list and the service share one current index. A different
                // non-empty playlist is left playing and untouched.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);

                    }
                } else {
                    // An empty or missing service playlist receives the local one, with auto-start
                    // switched off.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A specific track from the launch intent wins over autoPlayPending. Either
                // request is consumed here, so updatePlaylistView does not repeat it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. After the service switches to the shared cache file
     * and merges this station's file, a CacheSyncTask is started. It can only start here, because
     * it reads activity.audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio65519_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio65519.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private TrackInfoLoader cacheLoader;

    // Blinks the elapsed time while paused
    private Blinker progressTicker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the time view and then flips the flag. Code that stops the
            // blinker sets the view VISIBLE, so it does not stay hidden.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
                progressVisible = !progressVisible;
            }
        }
    });

    /**
     * Periodic position refresh. It reads the service position, moves the seek bar when present,
     * writes the time text, and reposts itself after 1000 ms while the service reports playing.
     * Once playback stops the chain ends; updatePlaybackUi, called on connect, on start and on
     * Playing broadcasts, starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                final int delayMillisecs = 1000;
                int currentPosition;
                // The repost goes through the seek bar when it exists and through the time view
                // otherwise; both post to the UI thread.
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    String timeString;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormatter.format(currentPosition);
                        setTimeText(timeString);
                    } else {
                        timeString = "0:00";
                        seekBar.setProgress(currentPosition);
                        setTimeText(timeString);
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, delayMillisecs);
                } else {
                    currentPosition = audioService.getPosition();
                    String timeString;
                    if (currentPosition != -1) {
                        timeString = TimeFormatter.format(currentPosition);
                        setTimeText(timeString);
                    } else {
                        timeString = "0:00";
                        setTimeText(timeString);
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressRunnable, delayMillisecs);
                }
            }
        }
    };

    /**
     * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist, then
     * scrolls to the row saved by savePlaybackState. A pending auto-play starts only when the
     * service is stopped, or paused on a different playlist, so playback already under way is not
     * interrupted. The request is cleared either way.
     */
    private void updatePlaylistView() {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        if (currentAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Radio65519.this, Radio65519.this, Radio65519.this,
                    playlist, R.layout.audio_list_row_radio65519);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) currentAdapter;
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Now scroll to where we were
        SharedPreferences prefs = Radio65519.this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {

                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
                boolean isStopped = audioService.isStopped();
                // A service paused on this same playlist is not restarted; one paused on another
                // playlist, or stopped, starts the requested track.
                if (isStopped || (audioService.isPaused() && !isPlayingThisPlaylist)) { // not playing, so start playing the requested track
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {

                Playlist currentPlaylist = audioService.getPlaylist();
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(currentPlaylist);
                boolean isStopped = audioService.isStopped();
                if (isStopped || (audioService.isPaused() && !isPlayingThisPlaylist)) { // not playing, so start playing the first track
                    playTrack(0);
                }
                autoPlayPending = false;
            }

        }
    }

    /**
     * Reacts to AudioService broadcasts, but only while the service holds this playlist, so
     * playback of other playlists leaves this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
            if (!isPlayingThisPlaylist) {
                return;
            }

            // STATE_CHANGED carries the state name. Each handled state updates the buttons and
            // time display, and then the rows are redrawn so each reflects the new state.
            if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant exactly; valueOf throws for any
                // other string.
                switch (AudioService.PlayerState.valueOf(stateString)) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Preparing means a new track is loading: show its title and the pause button,
                    // stop blinking, and reset the progress to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        String timeString = "0:00";
                        setTimeText(timeString);
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text, so that
                        // message stays visible after stopping.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Paused keeps the last time on screen and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressTicker != null) {
                            progressTicker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED gives the new position in SEEK_POSITION, 0 when absent,
                // formatted with the same TimeFormatter as the periodic refresh.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String timeCurrent = TimeFormatter.format(progress);
                    setTimeText(timeCurrent);

                } else {
                    int progress = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                    String timeCurrent = TimeFormatter.format(progress);
                    setTimeText(timeCurrent);
                }
            } else if ("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track message. A non-empty text that arrives while
                // the service is stopped is replaced by an empty title, unless no_track is already
                // showing.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) { // no track
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action)) {
                // Error broadcasts show their message in the title line; a missing message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receiver of cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver of ringtone service broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev28487.app267985.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver of playlist manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager's answers. A loaded or expanded playlist replaces the
            // local one and is synced with the service, a missing saved copy triggers an
            // expansion, and an expansion error ends the refresh animation.
            String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If the service has no playlist or the same one, make the loaded playlist the service's playlist
                boolean startPlaying = false;
                // This compares the service playlist with the old local playlist, before it is
                // replaced below. The service takes the new playlist when it has none or is
                // already using the same one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    startPlaying = true;

                // Repeat is always reset to OFF. getShuffleMode runs while the field still holds
                // the old playlist, so the previous shuffle mode carries over.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio65519_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // After syncing, the list is redrawn and the playlist saved, which also stores
                    // it as the manager's current copy.
                    syncWithServicePlaylist(playlist);

                    updatePlaylistView();
                    savePlaylist();

                    if (startPlaying) { // make the currently playing song the service song
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update player indicators/buttons/etc
                    updatePlaybackUi();
                    // Matches the service-connect path: a service paused on this playlist starts
                    // the blinking time.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (progressTicker != null)
                            progressTicker.start();
                    }
                }
            } else if ("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist yet, so start a refresh.
                refreshPlaylist();
            } else if ("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same replace-and-sync steps as loading but does not save,
                // because refreshPlaylist already asked the manager to save after expanding. The
                // refresh animation is stopped even when no playlist came back.
                boolean startPlaying = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    startPlaying = true;

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio65519_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    updatePlaylistView();
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name. Only ERROR_EXPANDING stops the
                // refresh animation, since only expansion paths start it.
                String statusString = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes the service use the given playlist, keeping the service's current track if the playlist
     * is the same one.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Without a service playlist, newPlaylist is handed over as it is.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // isSameObject is checked against the playlist field, which both receiver callers
                // have already set to newPlaylist. When the service already holds that very
                // object, no index work is needed.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A different playlist in the service is left alone, and newPlaylist is not
                    // handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the playing item is looked up in newPlaylist, first by
                    // object and then by URI. For example, if the service plays item B and B sits
                    // at index 5 in newPlaylist, the new current index is 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) { // not found by object, find by the URI instead
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one outside newPlaylist, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // Copy state to new playlist object
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileValid(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    @SuppressWarnings("unchecked")
    final class CacheSyncTask extends AsyncTask {
        Radio65519 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network state only decides whether queued downloads are resumed.
                boolean mobileConnected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // With a service, the playback state is mirrored as well; without one, only
                    // the cached flags are checked.
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() never equals a real track item
                    AudioItem playlistCurrentItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled, as onStop does.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(playlistCurrentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                            // A cached flag survives only while the cached file still exists;
                            // otherwise it is cleared.
                            if (cachedItem.cached) {
                                if (!activity.isCachedFileValid(cachedItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record not yet flagged as cached gets the flag when
                                // its file exists, or is reset to NONE when it does not; both
                                // count as a change.
                                if (activity.isCachedFileValid(cachedItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cachedItem.state;
                            // Continue downloads that were left over when we quit
                            if (mobileConnected && state == CacheItem.CacheState.QUEUED) {
                                // Only downloadable items that are not live streams are resumed.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingThisPlaylist || !isCurrent)) {
                                // A record still marked PLAYING or STREAMING for an item that is
                                // not the service's current track of this playlist is set to
                                // STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Handle the current track
                        if (isPlayingThisPlaylist && isCurrent) {
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state leaves
                            // the record untouched and does not set the change flag.
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused())
                                    continue;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, state);
                            changed = true;
                        }
                    }
                } else {
                    // No service: flagged items keep their flag while the file exists and lose it
                    // otherwise, and unflagged DOWNLOADED items gain it or fall back to NONE.
                    // Other records are skipped.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cachedItem = activity.audioCacheService.getItem(uri);
                            if (cachedItem.cached) {
                                if (activity.isCachedFileValid(cachedItem.fileName))
                                    continue;
                                activity.audioCacheService.setCached(uri, false);
                            } else {
                                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (activity.isCachedFileValid(cachedItem.fileName)) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Rows are redrawn only for an uncancelled run that changed something, while the list
            // view exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // Update the playlist view to show the changes
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other type throws
     * IllegalArgumentException; the callers pass only the three handled types.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Applies the shuffle mode to the local playlist and, separately, to the service's playlist,
     * which may be a different object. It then stores the name under PLAYLIST_MODE and shows the
     * optional toast. getShuffleMode reads the playlists, not this preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) playlist.shuffleMode = mode;

        // Synchronize the service mode if any
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Records the pending sound request and asks whether to open the system screen for changing
     * system settings. The positive button opens it with request code 50, which onActivityResult
     * matches to continue with checkStoragePermission; declining or cancelling clears the pending
     * pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent modifyIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                modifyIntent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
                                startActivityForResult(modifyIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    /**
     * Set the track as a ringtone, notification or alarm sound.
     * @param itemIndex The index of the item in the playlist to set.
     * @param type The sound type: ringtone, notification, or alarm.
     */
    private void setAsSound(int itemIndex, int type) {
        String externalStorageState =
                Environment.getExternalStorageState();
        // Only a mounted external volume allows the request; otherwise the toast names the sound
        // type.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    // Live streams cannot become sounds, and ringtones need a telephony device;
                    // either case ends with a toast.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Radio65519.this,
                                Radio65519.this.getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Radio65519.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work from the item, the playlist's media
                        // folder and the type. Its outcome arrives as a RINGTONE_SET or ERROR
                        // broadcast.
                        Intent setIntent = new Intent(Radio65519.this, SetRingtoneService.class);
                        setIntent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", item);
                        setIntent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else { // no playlist, this is an error
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else { // no external storage to copy the file to
            Toast.makeText(Radio65519.this,
                    Radio65519.this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Treats a missing TelephonyManager as a phone; only a reported phone type of NONE counts as
     * no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;
        return false;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in this order: control bar stub, button listeners, list, restored
        // state, launch extras, then the playlist source.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio65519_activity_title);

        // Setup player view
        ViewStub playerViewStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub; if inflation returns nothing, the stub is
        // hidden.
        if (playerViewStub != null) {
            int playerLayoutId = R.layout.radio_controls;
            playerViewStub.setLayoutResource(playerLayoutId);
            playerViewStub.setInflatedId(View.NO_ID);
            if (playerViewStub.inflate() == null) {
                playerViewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and all share this activity's onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }


        // The layout must contain R.id.recycler; later methods use recyclerView without checking
        // it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1)
            stationId = AppTitles.getTitleIndex(this);

        boolean trackInfoShowing = false;
        // trackInfoShowing records that a track-info fetch was in progress when state was saved,
        // which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoShowing = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is shown again in the title line.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // replay the auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        boolean isLoadingOrExpanding = Radio65519_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio65519_track_types, R.array.Radio65519_track_files);
            if (playlistExpandable) { // load it
                // Expandable playlists get the refresh action and load asynchronously;
                // updatePlaylistView runs when the PLAYLIST_LOADED broadcast arrives.
                needRefreshAction = true;
                // Always reload when track info is being shown, otherwise allow a day old copy
                long cacheAge = showingTrackInfo || trackInfoShowing ? 0L : 86400000L;
                requestPlaylistLoad(cacheAge);
            } else { // create playlist from resources
                // Non-expandable playlists are built synchronously from the resource arrays, with
                // automatic expansion, the current shuffle mode and repeat OFF, and are shown at
                // once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio65519/radio_playlist_267985_28487_65519";
                Playlist.PlaylistBuilder configured = builder.fromResources(this,
                        R.array.Radio65519_track_files,
                        R.array.Radio65519_track_titles,
                        R.array.Radio65519_track_descriptions,
                        R.array.Radio65519_track_types);
                configured.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();

                updatePlaylistView();
            }
        } else {
            // If this activity was just created, and the manager has a job going,
            // that means we need a refresh action.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio65519_track_types, R.array.Radio65519_track_files);
            // A running expansion restarts the refresh animation, deferred until the menu exists.
            // After recreation, the restored flags are kept instead of being recomputed.
            boolean isExpanding = Radio65519_PlaylistManager.isExpanding(this);
            if (isExpanding)
                showRefreshAction();
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the text color from the theme.
        applyToolbarTheme(-1);
    }

    /**
     * Colors the control bar. The given text color, or with -1 the toolbar theme's text color,
     * goes to the play, pause and stop icons and to the title and time texts. The tint is the
     * theme's secondary color derived from the text color, and stays equal to the text color when
     * no toolbar theme resolves.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }
        toolbarTintColor = toolbarTextColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), toolbarTextColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(toolbarTextColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(toolbarTextColor);
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(swatchTextRgb);
    }

    // region Popup menu handling
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu entries use the group id for the action and the item id for the row position, which
        // onContextItemSelected decodes. The track-info entry needs a real item; the others depend
        // only on their allow flags.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony device, matching the check in setAsSound.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio65519_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id carries the playlist position; -1 and unknown groups go to the superclass.
        // Cases that break out of the switch still end in return true, so the menu event is
        // consumed.
        int itemIndex = item.getItemId();
        if (itemIndex == -1)
            return super.onContextItemSelected(item);
        int recyclerPosition = itemIndex;
        switch (item.getGroupId()) {
            // Reset: for the service's current track of this playlist, the service is reset and
            // the stored progress zeroed. For any other row only the progress is zeroed, which
            // needs the cache service.
            case 18: // reset resume position
                handled = false;
                if (audioService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentItem = playlist.isCurrentIndex(recyclerPosition);
                    if (isPlayingThisPlaylist && isCurrentItem) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (audioCacheService != null)
                            audioCacheService.setProgress2(playlist.getTrackUri(recyclerPosition), 0);
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getTrackUri(recyclerPosition), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            // Pause and stop act only on the row that is the service's current track of this
            // playlist.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(recyclerPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(recyclerPosition)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            // Cancelling a download needs the bound cache service.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(recyclerPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15: // play
                playTrack(recyclerPosition);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio65519");
                return true;
            // The share text comes from formatNowPlaying for the chosen row, with the station
            // title as fallback; problems are reported by toast.
            case 4: // share
                if (shareAllowed) {
                    int errorCode = -1;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(recyclerPosition);
                        if (playItem != null) {
                            String nowPlaying = formatNowPlaying(playItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            errorCode = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorCode = R.string.error_no_playlist;
                    }
                    if (errorCode != -1) {
                        Toast.makeText(Radio65519.this, errorCode, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Sound entries run a chain: the write-settings permission first, then the storage
            // permission, then setAsSound. A disabled type is consumed without action.
            case 1: {
                if (ringtoneAllowed == false) return true;
                if (canWriteSettings()) {
                    checkStoragePermission(1, recyclerPosition);
                } else {
                    requestWriteSettingsPermission(1, recyclerPosition);
                }
            }
            return true;

            case 2: {
                if (notificationAllowed == false) return true;
                if (canWriteSettings()) {
                    checkStoragePermission(2, recyclerPosition);
                } else {
                    requestWriteSettingsPermission(2, recyclerPosition);
                }
                return true;
            }
            case 3: {
                if (alarmAllowed == false) return true;
                if (canWriteSettings()) {
                    checkStoragePermission(3, recyclerPosition);
                } else {
                    requestWriteSettingsPermission(3, recyclerPosition);
                }
                return true;
            }
            // Deleting uses the bound cache service directly; before binding, a DELETE intent is
            // sent to the service instead.
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(recyclerPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            String url = audioItem.uri;
                            audioCacheService.deleteCache(url);
                            return true;
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                }
                break;
            // Downloading is offered only for downloadable items that are not live streams, either
            // directly or through a DOWNLOAD intent with AUTOPLAY false.
            case 12: // download (cached)
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(recyclerPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            String url = audioItem.uri;
                            audioCacheService.download(url);
                            return true;
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                }
                break;
            // Download-then-play wraps a play intent for AudioService in a PendingIntent and gives
            // it to the cache service, which fires it after the download. The play intent carries
            // the track index, playlist id, manager prefix, title, and a second PendingIntent that
            // reloads the saved playlist.
            case 11: { // download then play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(recyclerPosition);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate RequestCodes.next() values keep the two PendingIntents apart.
                        int requestCode = RequestCodes.next();
                        Playlist startPlaylist = playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY", null, Radio65519.this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", recyclerPosition);
                        startIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                        if (startPlaylist != null)
                            startIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", startPlaylist.id);
                        startIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX", Radio65519_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            startIntent.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", title);
                        Intent managerLoadIntent = Radio65519_PlaylistManager.createLoadIntent(this, "Radio65519_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), managerLoadIntent, 0);
                        startIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            // Without a PendingIntent nothing is downloaded, and an error toast is
                            // shown.
                            Toast.makeText(Radio65519.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio65519");
                    }
                }
                return true;
            }

            // Track info stores the item and opens the progress dialog; onPrepareDialog then
            // starts the matching fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(recyclerPosition);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        pendingTrackItem = item2;
                        showDialog(SHOW_TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                return true;
        }
        return true;
    }

    /**
     * Lower-cases the type name and appends _event, giving radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Check android version and if >= M check the ACTION_MANAGE_WRITE_SETTINGS permission.
     * @return Return true if user is allowed to update system settings.
     */
    private boolean canWriteSettings() {
        // From API 23 the user must grant system-settings writes explicitly; earlier versions
        // always allow them.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener actionListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share actionListener, which tells them apart by its which argument; back
        // presses or outside taps go to cancelListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Called when the item at a given index is clicked.
     * See also context menu handler onContextItemSelected.
     * @param position the index within the playlist.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the RecyclerView no-position value -1, are ignored.
        if (position < 0) {
            return;
        }
        int trackIndex = position;
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio65519");
    }

    // endregion

    private void playTrack(int index) {
        // Moves the playlist cursor first, so the service receives a playlist already pointing at
        // the track. The adapter confirms that the index holds an item; without an item or a
        // service, only the cursor moves.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached title view makes updatePlaybackUi rewrite the title for the new
            // track.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same start intent and the
            // connection callback refreshes the UI; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else updatePlaybackUi();
        }
    }

    /**
     * Finds the time view on first use; if the layout lacks it, the text is dropped.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        TextView titleView = timeCurrentView;
        if (titleView != null)
            titleView.setText(timeText);
    }

    /**
     * statusText is recorded even when the title view is missing, so it can be saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        TextView titleView = trackTitleView;
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The manager's static copy is replaced before the SAVE request starts, so the service writes
     * this playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.action.SAVE",
                null,
                this,
                Radio65519_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio65519_playlist.json");
        Radio65519_PlaylistManager.setCurrentPlaylist(playlist); // replace the static copy
        startService(intent);
    }

    /**
     * True only when the service is set, a local playlist exists, and isSamePlaylist matches it
     * with the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible: pause only while playing this playlist, play
        // otherwise.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (!showPause)
                playButton.setVisibility(View.VISIBLE);
            else playButton.setVisibility(View.GONE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False for a null URI or for the stream whose listener page last failed, so that stream is
     * not fetched again.
     */
    private boolean isNewTrackInfoHtml (String uri) {
        boolean isNew = uri != null && !uri.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Called from fetch callbacks that may run off the UI thread. It clears the pending fetch at
     * once and posts the dialog work through handler: dismiss the progress dialog, fill the
     * fields, reset scrolling and show the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog
                    removeDialog(SHOW_TRACK_INFO_PROGRESS_DIALOG);

                    setTrackInfoFields(item, stats);
                    trackInfoScrollY = 0;

                    // Show the dialog
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);

                    // For live streams, the logged label tells whether this stream's listener page
                    // could be read.
                    Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Fills the fields displayed in the track info dialog
    private void setTrackInfoFields(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        // ListenerStats.empty() is compared by identity, and it is treated the same as null.
        if (stats != null && stats != ListenerStats.empty()) {
            // With stats, the title gains the current song after two line separators; a station
            // titled Jazz playing song Blue gives Jazz, two line breaks, then Blue. The listener
            // block lists status, current and unique listeners, peak, maximum and bitrate, one per
            // line.
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + stats.getSongTitle()
                    : item.title;
            shoutcastText = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections;
        // the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Preference file shared by name; the shuffle and repeat modes are stored here.
     */
    private SharedPreferences getPrefs() {
        return Radio65519.this.getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Takes the local playlist's mode first, then the service's, and SEQUENTIAL when neither
        // exists.
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // Share is forced onto the bar with its icon unless disabled. The refresh item is kept
        // only when needRefreshAction is set, and a progress request recorded before the menu
        // existed is started now.
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Shuffle choices are applied here and also passed to the superclass; repeat choices are
        // handled only when a playlist exists.
        int id = item.getItemId();
        if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false; // let MivorioActivity handle it too
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false; // let MivorioActivity handle it too
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else handled = false;
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else handled = false;
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else handled = false;
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(Radio65519.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position first, then asks the manager to rebuild the
            // playlist.
            savePlaybackState();
            refreshPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio65519");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
        } else if (id == R.id.share) {
            // The share text prefers the service's now-playing text, skipping the no_track
            // message, plus the current item's URI when it is shareable. Without a track it
            // formats the playlist's current item, and finally falls back to the station title.
            handled = true;
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    shareText = getString(R.string.listening_to, nowPlayingText);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable())
                    shareText += (shareText.length() > 0 ? " " : "") + currentItem.uri;
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = formatNowPlaying(playlist.getCurrentItem());
            }
            if (shareText.length() == 0)
                shareText = getString(R.string.listening_to, AppTitles.getTitle(this, stationId));
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
        } else {
            handled = false;
        }
        // Unhandled items return whatever the superclass reports.
        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else return false;
        }
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Seeds the manager with an empty playlist carrying path, modes and owner, then asks it to
     * expand the resource arrays into it and save the result to the JSON file. The answer arrives
     * as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
     */
    private void refreshPlaylist() {
        Intent refreshIntent = new Intent("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio65519_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio65519/radio_playlist_267985_28487_65519";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio65519_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set expander parameters
        refreshIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio65519_track_files);
        refreshIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio65519_track_titles);
        refreshIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio65519_track_descriptions);
        refreshIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio65519_track_types);
        refreshIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio65519_playlist.json");
        refreshIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        showRefreshAction();
    }

    /**
     * Show the progress animation on the refresh action, or remember
     * to start it once the action is available.
     */
    private void showRefreshAction() {
        boolean shouldShow;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            shouldShow = false;
        } else shouldShow = true;
        // startProgress stays true only when the menu item was missing, so onCreateOptionsMenu can
        // start the animation later.
        startProgress = shouldShow;
    }

    /**
     * Stop the progress animation on the refresh action.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clearing startProgress also cancels a deferred start.
        startProgress = false;
    }

    /**
     * Dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int SHOW_TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Track info dialog state, filled by setTrackInfoFields and saved in instance state so the
     * dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, or null when no fetch is pending. It is saved as a parcel.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;


    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Refreshes the info dialog from the stored fields or, for the progress dialog, starts the
        // fetch for pendingTrackItem.
        super.onPrepareDialog(id, dialog);
        if (id == SHOW_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title text.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each optional section has a heading, a divider line and a text view. All three
                // are hidden when the text is empty, and shown with the text otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View decoration = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (decoration != null)
                        decoration.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (decoration != null)
                        decoration.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                decoration = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (decoration != null)
                        decoration.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (decoration != null)
                        decoration.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                decoration = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (decoration != null)
                        decoration.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (decoration != null)
                        decoration.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                decoration = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (decoration != null)
                        decoration.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (decoration != null)
                        decoration.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                decoration = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (decoration != null)
                        decoration.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                } else {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (decoration != null)
                        decoration.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it applies after the dialog has laid out its
                            // content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == SHOW_TRACK_INFO_PROGRESS_DIALOG) {
            // Live streams fetch listener stats remotely, unless this stream failed last time, in
            // which case the dialog shows at once with empty stats. File tracks read their
            // metadata from the packaged asset or from the URI.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewTrackInfoHtml(item.uri)) {
                        pendingTrackItem = item;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ActionListener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                // Remember a stream whose listener page could not be read
                                if (stats == null || stats == ListenerStats.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, stats);
                            }
                        });
                        pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else { // file-based track
                    pendingTrackItem = item;
                    MetadataCallback callback = new Radio65519$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            String mediaFolder = playlist.folder;
                            // Assets are opened relative to the playlist's folder: folder music
                            // and URI a.mp3 give music/a.mp3, while a null or empty folder uses
                            // the URI alone.
                            String path = mediaFolder != null && !"".equals(mediaFolder) ? mediaFolder + "/" + uri : uri;
                            task.execute(getAssets().openFd(path));
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with what
                            // the item itself provides.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dismiss the progress dialog and show what is known
                                        removeDialog(SHOW_TRACK_INFO_PROGRESS_DIALOG);
                                        setTrackInfoFields(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(SHOW_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no pending item there is nothing to fetch; the progress dialog is dismissed
                // and the case is logged.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Dismiss the progress dialog
                            removeDialog(SHOW_TRACK_INFO_PROGRESS_DIALOG);
                        }
                    });
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is kept in trackInfoView, so onPrepareDialog can fill it and
        // onSaveInstanceState can read its scroll position. OK or cancel ends showingTrackInfo.
        if (id == SHOW_TRACK_INFO_DIALOG) {
            LayoutInflater blurbLayout = LayoutInflater.from(this);
            trackInfoView = blurbLayout.inflate(R.layout.audio_track_info, null);
            View view = trackInfoView;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title)
                    .setView(view)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
            AlertDialog builtDialog = builder.create();
            return builtDialog;
        } else if (id == SHOW_TRACK_INFO_PROGRESS_DIALOG) {
            // The progress dialog spins indefinitely. Cancelling it interrupts the pending fetch
            // and removes the dialog, so the next request creates it anew.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                     if (pendingTask != null) {
                         pendingTask.cancel(true);
                         pendingTask = null;
                         pendingTrackItem = null;
                         removeDialog(SHOW_TRACK_INFO_PROGRESS_DIALOG);
                     }
                 }
             });
            return progressDialog;
        } else return super.onCreateDialog(id);
    }

    @Override
    protected void onPause() {
        // The scroll position and player state are saved each time the screen leaves the
        // foreground.
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Set when the activity hands over a non-configuration instance, and cleared in onPause.
     */
    private boolean retainingConfig;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Written by the stats callback; volatile makes each write visible wherever it is read.
     */
    volatile String lastBadHtml;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        // On returning to an expandable playlist, the ad state is reset. A manager that last
        // expanded triggers a fresh refresh, and a saved one triggers a load accepting the same
        // one-day-old copy as onCreate.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio65519_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the request from requestWriteSettingsPermission. Once system-settings writes
        // are allowed, the sound chain continues with the storage check; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionCode != -1) {
                    checkStoragePermission(pendingRequestCode, pendingPermissionCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the sound types used as request codes in checkStoragePermission, and a
        // grant applies the sound to the pending track. The pending pair is cleared afterwards
        // whatever the result.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Stops any info fetch and drops the service reference before the superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding. It then
        // cancels the sync task, unbinds both services, unregisters the receivers and forgets
        // cached views, so onStart can redo all of it.
        super.onStop();

        if (playlistExpandable && !Radio65519_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stop the sync task
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The refresh animation and any deferred start are cleared.
        hideRefreshAction();
    }


    @Override
    protected void onStart() {
        // Reads the player mode, binds AudioService and AudioCacheService if needed, and registers
        // each receiver only when onStop has cleared it, so each start registers it once.
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        // Bind AudioService if not bound yet
        if (!serviceBound && !bindRequested) {
            // The START action and PLAYER_TYPE 3 go in the bind intent; bindRequested blocks a
            // repeat bind until onStop.
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); }

        // Handle service broadcasts
        if (audioServiceReceiver == null) {
            // Player broadcasts cover state, now-playing text, position, track change and errors,
            // all handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio65519.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Update the UI
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys match the reads in onCreate. The info dialog's scroll position is written only
        // while the dialog is showing; otherwise no scroll key is written and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View viewport = trackInfoView.findViewById(R.id.scrollview);
            if (viewport != null) {
                trackInfoScrollY = viewport.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that holds the list, the control stub, the ad area and the other
        // views this activity looks up.
        int layoutId = R.layout.audio_main;
        setContentView(layoutId);
    }
}
