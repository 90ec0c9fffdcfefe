/*
 * Shows a radio playlist with playback controls, drives playback through AudioService and keeps
 * the list's download marks in step with AudioCacheService. onStart binds both services and
 * registers the local broadcast receivers, and onStop saves the playlist, unbinds and unregisters
 * them, so binding and broadcast handling follow the activity's visible lifetime. The playlist is
 * either built straight from resource arrays or loaded and expanded by the
 * Radio74378_PlaylistManager service, whose results come back as PLAYLIST_* broadcasts and are
 * read through its static current playlist. Taps on the controls become play, pause, stop, next
 * and previous intents for AudioService, which reports state, position and now-playing text back
 * as broadcasts that update the same controls. Track context menus add track-info lookups,
 * sharing, cache downloads, and setting a track as ringtone, notification or alarm sound after a
 * write-settings check and a storage-permission request.
 */
package com.mivorio.dev28487.app267985;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * The same instance is passed to PlaylistAdapter as both its row click listener and its
 * context-menu listener, and to the play, pause and stop buttons as their OnClickListener, so all
 * user input arrives at the handlers below.
 */
public class Radio74378 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starts at -1, meaning not yet set; onCreate fills it from AppTitles.getTitleIndex, and both
     * share paths pass it to AppTitles.getTitle for the fallback text.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Holds the ringtone request while a permission dialog or the system write-settings screen is
     * open, so the request can be resumed afterwards; -1 means none. Types are the menu group ids
     * 1 to 3, which also serve as the permission request code.
     */
    private int pendingRequestType = -1;
    /**
     * Track index that goes with pendingRequestType; every success, refusal or cancel resets both
     * to -1.
     */
    private int pendingTrackIndex = -1;
    private PlayerMode playbackMode = PlayerMode.STREAM;
    /**
     * Created once and reused, so a new message replaces the one on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Last text given to the title view; it is saved in instance state and compared with the
     * no_track string by the broadcast handlers.
     */
    private String statusText;
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind has been requested, so onStart does not bind again while the first
     * connection is still pending; cleared only together with serviceBound in onStop.
     */
    private boolean serviceStarted = false;
    private boolean cacheBound;
    /**
     * These flags decide which context-menu entries appear and which menu actions
     * onContextItemSelected honours; share starts enabled, the three sound types start disabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Blink phase of the elapsed-time view, flipped on each Blinker tick; it is not tied to the
     * title view.
     */
    private boolean titleBlinkVisible = false;
    private TextView trackTitleView;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Created on the thread that builds the activity, so runnables posted from lookup callbacks
     * run the dialog changes on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Radio74378.CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, either when the audio service connects or when updateTrackList runs with a service
     * present.
     */
    private int autoPlayTrack = -1;
    private boolean playlistExpandable;
    /**
     * When true the first track is played as soon as the service and playlist are both ready;
     * onCreate resets it to false.
     */
    private boolean playFirstOnConnect;
    private boolean retainingInstance;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the options menu existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * When true the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;
    private View trackInfoView;
    /**
     * The fields from here to showingTrackInfo hold the contents of the track-info dialog so
     * onPrepareDialog can fill it and onSaveInstanceState can carry it across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is in progress; saved as a Parcelable so a recreated activity knows a
     * lookup was under way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * URI of the last live stream whose listener-stats lookup returned nothing; a repeated request
     * for that same URI skips the network. Volatile so a write from a callback thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;
    TrackInfoTask trackInfoTask;
    private TrackInfoLoader pendingTask;

    /**
     * On connect this takes the service object out of the ServiceBinder, refreshes the controls
     * and then reconciles playlists before any automatic playback starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio74378.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio74378.this.serviceBound = true;
            Radio74378.this.updatePlaybackUi();
            // If the service is paused on this playlist, the elapsed time starts blinking again so
            // the paused state shows after a reconnect.
            if(Radio74378.this.audioService != null && Radio74378.this.isPlayingThisPlaylist() && Radio74378.this.audioService.getState() == AudioService.PlayerState.Paused) {
                if(Radio74378.this.progressBlinker != null) {
                    Radio74378.this.progressBlinker.start();
                }
            }

            if(Radio74378.this.playlist != null && Radio74378.this.audioService != null) {
                Playlist servicePlaylist = Radio74378.this.audioService.getPlaylist();
                // A non-empty service playlist that matches ours replaces our copy, so the
                // activity and the service share one object with the same current index and state;
                // a different non-empty playlist is left alone so its playback continues.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Radio74378.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio74378.this.playlist = servicePlaylist;
                        Radio74378.this.audioService.playerType = 3;
                        Radio74378.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio74378.this.trackList.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so ours is handed over without
                    // starting playback.
                    Radio74378.this.audioService.setPlaylist(Radio74378.this.playlist);
                    Radio74378.this.audioService.playerType = 3;
                    Radio74378.this.audioService.setAutoStart(false);
                }

                // An explicit autoplay track wins over playFirstOnConnect; both are cleared so the
                // track plays only once per launch.
                if(Radio74378.this.autoPlayTrack >= 0) {
                    Radio74378.this.playTrack(Radio74378.this.autoPlayTrack);
                    Radio74378.this.autoPlayTrack = -1;
                    Radio74378.this.playFirstOnConnect = false;
                    return;
                }

                if(Radio74378.this.playFirstOnConnect) {
                    Radio74378.this.playTrack(0);
                    Radio74378.this.playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old object until a new
            // connection replaces it.
            Radio74378.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; its serviceReference gives the service object.
            Radio74378.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio74378.this.cacheBound = true;
            // The cache file is switched to before the activity's own file is merged in, and the
            // sync task starts only after both, so it checks the merged entries.
            Radio74378.this.audioCacheService.switchFile("audio_cache.dat");
            Radio74378.this.audioCacheService.mergeFile("Radio74378_cache.dat");
            Radio74378.this.cacheSyncTask = new CacheSyncTask();
            // The task reads the activity through this field, so it must be set before execute
            // starts doInBackground.
            Radio74378.this.cacheSyncTask.activity = Radio74378.this;
            Radio74378.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio74378.this.cacheBound = false;
            // The connection is gone, so the pending loader reference is dropped.
            Radio74378.this.pendingTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            // Each tick alternates between visible and invisible; invisible keeps the view's
            // space, so the controls row does not shift while blinking.
            if(Radio74378.this.currentTimeView != null) {
                if(Radio74378.this.titleBlinkVisible) {
                    Radio74378.this.currentTimeView.setVisibility(0);
                } else {
                    Radio74378.this.currentTimeView.setVisibility(4);
                }

                Radio74378.this.titleBlinkVisible = !Radio74378.this.titleBlinkVisible;
            }
        }
    });

    // Refreshes the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(Radio74378.this.audioService != null) {
                if(Radio74378.this.seekBar != null) {
                    // A position of -1 means the service has none; the bar is still set to it but
                    // the text reads "0:00".
                    int position = Radio74378.this.audioService.getPosition();
                    if(position != -1) {
                        Radio74378.this.seekBar.setProgress(position);
                        Radio74378.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio74378.this.seekBar.setProgress(position);
                        Radio74378.this.setCurrentTimeText("0:00");
                    }

                    // The next tick is posted only while the service is playing, so pausing or
                    // stopping ends the loop without any explicit cancel.
                    if(Radio74378.this.audioService.isPlaying()) {
                        Radio74378.this.seekBar.postDelayed(Radio74378.this.progressUpdater, 1000L);
                    }
                    return;
                }

                // Without a seek bar only the time text is updated, and the next tick is posted on
                // the time view instead.
                int position = Radio74378.this.audioService.getPosition();
                if(position != -1) {
                    Radio74378.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Radio74378.this.setCurrentTimeText("0:00");
                }

                if(Radio74378.this.audioService.isPlaying()) {
                    Radio74378.this.currentTimeView.postDelayed(Radio74378.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio74378_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // Returns whatever the shared checker reports for this activity and the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    private static String getEventName() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item as title, an optional "(artist, album, year)" part with
     * only the non-empty fields, and the URI when the item is shareable. For example title "Song",
     * no artist, album "B" and year "2001" gives "Song (B, 2001)". An item with no title falls
     * back to its URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if(showArtist || showAlbum || showYear) {
                    text = text + " (";
                    if(showArtist) {
                        text = text + artist;
                        if(showAlbum) {
                            text = text + ", " + album;
                        }

                        if(showYear) {
                            text = text + ", " + year;
                        }
                    } else if(showAlbum) {
                        text = text + album;
                        if(showYear) {
                            text = text + ", " + year;
                        }
                    } else if(showYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if(item.isShareable()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String file = item.uri;
                if(file != null && file.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // Even a null item is wrapped in the listening_to format, with an empty argument.
        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Runs a ringtone request once external storage can be written. Without the permission it
     * either shows a rationale first or asks directly, using requestType as the request code so
     * onRequestPermissionsResult can map the answer back; with the permission it runs now.
     */
    private void startSetRingtoneWithPermission(final int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -2 is the negative button and -1 the positive one; any other value also
                        // drops the request.
                        switch(which) {
                            case -2:
                                Radio74378.this.pendingRequestType = -1;
                                Radio74378.this.pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The stored type is used as the request code, the same value that
                                // was passed in.
                                ActivityCompat.requestPermissions(Radio74378.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio74378.this.pendingRequestType);
                                return;
                            default:
                                Radio74378.this.pendingRequestType = -1;
                                Radio74378.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio74378.this.pendingRequestType = -1;
                        Radio74378.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Menu type 3 becomes sound type 4, because getSoundTypeName and setAsRingtone treat 4
            // as the alarm sound and 3 as invalid.
            switch(requestType) {
                case 1:
                    this.setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    this.setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    this.setAsRingtone(trackIndex, 4);
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    private void loadPlaylist(long age) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled by
        // PlaylistManagerReceiver, rather than with a return value.
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.action.LOAD", (Uri)null, this, Radio74378_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio74378_playlist.json");
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        this.startService(intent);
    }

    /**
     * Called from the listener-stats callback. It drops the lookup references at once, then posts
     * the dialog swap to the handler so removeDialog and showDialog run on the handler's thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio74378.this.removeDialog(3);
                    // Stats are used only when present and not the ListenerStats.empty() object
                    // itself, which is compared by reference.
                    if(stats != null && stats != ListenerStats.empty()) {
                        String divider = System.getProperty("line.separator");
                        // With a current song the title gets a blank line and the song below it,
                        // for example "Station", blank line, "Tune"; without one it is the item
                        // title alone.
                        Radio74378.this.trackInfoTitle = stats.getSongTitle().length() > 0?item.title + divider + divider + stats.getSongTitle():item.title;
                        // A nonzero status counts as online; the listener counts and bitrate are
                        // added on separate lines below it.
                        String status = Radio74378.this.getString(stats.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
                        status = status + divider + Radio74378.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)});
                        status = status + divider + Radio74378.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(stats.peakListeners)});
                        status = status + divider + Radio74378.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(stats.maxListeners)});
                        status = status + divider + Radio74378.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(stats.bitrate)});
                        Radio74378.this.trackInfoShoutcast = status;
                    } else {
                        Radio74378.this.trackInfoTitle = item.title;
                        Radio74378.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared so onPrepareDialog hides those rows for a
                    // stream.
                    Radio74378.this.trackInfoArtist = "";
                    Radio74378.this.trackInfoAlbum = "";
                    Radio74378.this.trackInfoYear = "";
                    Radio74378.this.trackInfoDescription = item.description;
                    Radio74378.this.trackInfoScrollY = 0;
                    Radio74378.this.showingTrackInfo = true;
                    Radio74378.this.showDialog(2);
                    // The analytics label is chosen by isNewBadHtml at the time the posted
                    // runnable runs.
                    Analytics.logEvent("Radio", "Show Track Info", Radio74378.this.isNewBadHtml(item.uri)?"Valid 7.html":"Invalid 7.html");
                }
            });
        }

    }

    /**
     * The mode goes to both our playlist and the service's, which may be different objects, and is
     * stored under PLAYLIST_MODE where getPlaybackOrder reads it back. A null or empty message
     * skips the toast, as the options menu does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode while our playlist is set directly; the mode
     * name is stored under REPEAT_MODE and the optional toast works as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getAudioPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value; back or
     * an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(17039370, clickListener).setNegativeButton(17039360, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseVisibility(boolean show) {
        // The pause button is shown only if the caller says playing and the service is on this
        // playlist; otherwise play is shown. 8 removes a button from the layout and 0 shows it.
        boolean playing = show && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(playing) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }

    }

    /**
     * True for any non-null URI other than the last one that produced no stats; with no failure
     * recorded, every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Asks the user before opening the system write-settings screen for this package. The screen
     * returns with request code 50, and onActivityResult then resumes the stored request through
     * the storage-permission step.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Radio74378.this.pendingRequestType = -1;
                        Radio74378.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
                        Radio74378.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio74378.this.pendingRequestType = -1;
                        Radio74378.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio74378.this.pendingRequestType = -1;
                Radio74378.this.pendingTrackIndex = -1;
            }
        });
    }

    private void showToast(String text) {
        // Null or empty text is ignored so no blank toast appears.
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }

    }

    private void setCurrentTimeText(String text) {
        // The view is looked up once and cached; onStop does not clear it.
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * -1 means take the text color of the toolbar theme; any other value is used as given. The
     * accent is derived from that theme as a secondary color of themeColor, or equals themeColor
     * when the theme attribute does not resolve.
     */
    private void applyThemeColor(int themeColor) {
        if(themeColor == -1) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // If the attribute does not resolve and -1 was passed, themeColor keeps its previous
            // value.
            if(resId != 0) {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.themeColor = themeColor;
        }

        this.themeAccentColor = this.themeColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(resId != 0) {
            this.themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), this.themeColor);
        }

        // Play, pause and stop icons are tinted and the title and time texts recolored with the
        // same color.
        ImageView mainButton = (ImageView)this.findViewById(R.id.play);
        if(mainButton != null) {
            mainButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        mainButton = (ImageView)this.findViewById(R.id.pause);
        if(mainButton != null) {
            mainButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if(tv != null) {
            tv.setTextColor(this.themeColor);
        }

        tv = (TextView)this.findViewById(R.id.time_current);
        if(tv != null) {
            tv.setTextColor(this.themeColor);
        }

        mainButton = (ImageView)this.findViewById(R.id.stop);
        if(mainButton != null) {
            mainButton.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks storage, playlist, index, stream type and telephony in that order and shows a
     * specific toast for the first check that fails. On success the item, its folder and the sound
     * type go to SetRingtoneService, which answers with RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        // The storage state is compared with the "mounted" value that Environment returns for
        // writable external storage.
        if("mounted".equals(state)) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    private void setTrackTitle(String text) {
        // Stored before the view lookup, so the saved instance state has the text even when the
        // view is missing.
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Moves our playlist's cursor, hands the playlist to the service and sends a play intent with
     * the track index. The item is looked up through the adapter, so a missing adapter or service
     * sends nothing, though the cursor has already moved.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter tracks = (PlaylistAdapter)this.trackList.getAdapter();
        AudioItem track = tracks != null?(AudioItem)tracks.getItem(index):null;
        if(track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, since it sets the title only when this view is null.
            this.trackTitleView = null;
            if(!this.serviceBound) {
                this.serviceStarted = true;
                // The intent that started playback is reused to bind, so a later connection
                // reaches the same service.
                this.bindService(intent, this.audioConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    /**
     * Maps sound types 1, 2 and 4 to ringtone, notification and alarm names; 3 and every other
     * value throw IllegalArgumentException, which is why menu type 3 is turned into 4 first.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch(type) {
            case 1:
                typeName = this.getString(R.string.ringtone);
                break;
            case 2:
                typeName = this.getString(R.string.notification_sound);
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case 4:
                typeName = this.getString(R.string.alarm_sound);
        }

        return typeName;
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio74378_PlaylistManager.class);
        // An empty playlist with the path and modes is published through setCurrentPlaylist before
        // the EXPAND request starts; repeat starts OFF and shuffle comes from getPlaybackOrder.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio74378/radio_playlist_267985_28487_74378";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio74378_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio74378_track_files);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio74378_track_titles);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio74378_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio74378_track_types);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio74378_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist itself.
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops
        // it.
        this.startRefreshAction();
    }

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indexes, which mark rows without a track, are ignored.
        if(trackIndex >= 0) {
            this.playTrack(trackIndex);
            Radio74378.getEventName();
            this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio74378");
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses its group as the action and the track index as the item id;
        // onContextItemSelected reads them back the same way. An invalid index or no playlist
        // yields an empty menu.
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem track = this.playlist.getItem(trackIndex);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in setAsRingtone.
            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationSoundAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmSoundAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    private void updateTrackList() {
        if(this.trackList != null) {
            // The first call creates the adapter with this activity as both click and context
            // listener; later calls only swap its playlist.
            if(this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio74378));
            } else {
                PlaylistAdapter index = (PlaylistAdapter)this.trackList.getAdapter();
                if(index != null) {
                    index.setPlaylist(this.playlist);
                }
            }

            SharedPreferences index1 = this.getPreferences(0);
            if(index1 != null) {
                // Restores the row saved by saveListPosition, 0 when nothing was saved.
                int listIdx = index1.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIdx);
                }
            }

            if(this.playlist != null) {
                if(this.audioService != null) {
                    if(this.autoPlayTrack >= 0) {
                        boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // && binds tighter than ||, so this plays when the service is stopped, or
                        // paused on another playlist; paused on this playlist keeps the paused
                        // track. For example a service paused on an unrelated playlist with
                        // autoPlayTrack 2 starts track 2 here.
                        if(this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                            this.playTrack(this.autoPlayTrack);
                        }

                        // The autoplay request is dropped even when the service state kept it from
                        // playing.
                        this.autoPlayTrack = -1;
                    } else {
                        if(!this.playFirstOnConnect) {
                            return;
                        }

                        boolean same = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if(this.audioService.isStopped() || this.audioService.isPaused() && !same) {
                            this.playTrack(0);
                        }
                    }

                    // Only reached with a service present, so without one the first-track request
                    // waits for the connection.
                    this.playFirstOnConnect = false;
                }
            }
        }

    }

    private SharedPreferences getAudioPreferences() {
        // Audio preferences live in a separate private file (mode 0), apart from the
        // activity-private preferences used for the list position.
        return this.getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaybackOrder() {
        SharedPreferences prefs = this.getAudioPreferences();
        // A stored mode wins; otherwise our playlist's mode, then the service's, then SEQUENTIAL.
        // Playlist.ShuffleMode.valueOf throws IllegalArgumentException on a stored name that is
        // not a constant.
        String storedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Object order = storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null;
        if(order == null) {
            if(this.playlist != null) {
                order = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                order = this.audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (Playlist.ShuffleMode)order;
    }

    private void saveListPosition() {
        if(this.layoutManager != null) {
            // -1 means no row is fully visible, for example while scrolled halfway; it is saved as
            // 0 so updateTrackList scrolls to the top.
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", pos);
                    if(this.playlist != null) {
                        // The player state and current track are written only when a playlist
                        // exists, next to the list index in the same commit.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    private boolean isPlayingThisPlaylist() {
        // True only when the service is known and reports a playlist that isSamePlaylist matches
        // with ours; most UI updates are skipped otherwise.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service is on this playlist, so another screen's playback never
        // changes these controls.
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.hasTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                // Each call that finds playback running posts another progressUpdater tick on the
                // time view.
                this.setCurrentTimeText(position != -1?TimeFormatter.format(position):"0:00");
                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseVisibility(this.audioService.isPlaying());
        }
    }

    // Hands the loaded playlist to the audio service, keeping the track it is on.
    private void syncServicePlaylist(Playlist loaded) {
        // With no service playlist the loaded one is handed over without any index or state. When
        // the service's playlist is a different object for the same list, its current item is
        // found again in the loaded list; when it is our old object, only the player state is
        // copied.
        if(this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.reset();
                if(!servicePlaylist.isSameObject((Object)this.playlist)) {
                    // A different playlist in the service means it is playing something else, so
                    // nothing is handed over.
                    if(!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    // The service's index is kept only if its item still matches the current item;
                    // otherwise the current item is searched by value and then by URI. For example
                    // index 4 whose entry moved to 2 in the reloaded list ends up as 2, and a
                    // track no longer present leaves the index unchanged.
                    int requestedIndex = servicePlaylist.getCurrentIndex();
                    if(requestedIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(requestedIndex), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if(item != null) {
                            requestedIndex = loaded.indexOf(item);
                            if(requestedIndex == -1) {
                                requestedIndex = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            requestedIndex = -1;
                        }
                    }

                    if(loaded.isValidIndex(requestedIndex)) {
                        loaded.setCurrentIndex(requestedIndex);
                    }
                }

                // The loaded list takes over the service's player state so the list shows the same
                // playing or paused mark.
                loaded.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loaded);
            this.audioService.playerType = 3;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime write-settings grant, so it counts as allowed.
        return Build.VERSION.SDK_INT >= 23?Settings.System.canWrite(this):true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        // Phone type 0 means no telephony radio; a missing TelephonyManager is treated as having
        // one.
        return tm == null || tm.getPhoneType() != 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen; the answer is the current
        // grant, not the result code. With the grant the stored request continues to the
        // storage-permission step, otherwise it is dropped.
        if(requestCode == 50) {
            boolean canWrite = this.canWriteSettings();
            if(canWrite) {
                if(this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
                    this.startSetRingtoneWithPermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the menu types 1 to 3, mapped again to sound types 1, 2 and 4; a
        // grant result of 0 means granted.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, including ones passed to super.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    private void startRefreshAction() {
        // Without the menu item the animation cannot start yet, so progressWhenReady asks
        // onCreateOptionsMenu to start it later.
        boolean lastProgress = true;
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            lastProgress = false;
        }

        this.progressWhenReady = lastProgress;
    }

    private void stopRefreshAction() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The visible row is saved when leaving so updateTrackList can restore it next time.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int result = 0;
        // The item id carries the track index and the group id the action, as set up in
        // onCreateItemContextMenu; -1 marks a row without a track.
        int pos = item.getItemId();
        if(pos == -1) {
            return super.onContextItemSelected(item);
        } else {
            int fromList = item.getGroupId();
            // Any listed group whose conditions fail still ends at the final return true; only
            // unknown groups and id -1 reach super.
            switch(fromList) {
                case 1:
                    // Setting sounds needs write-settings first; with it the storage step runs at
                    // once, without it the system screen is opened and onActivityResult resumes
                    // the request.
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.startSetRingtoneWithPermission(1, pos);
                            return true;
                        }

                        this.requestWriteSettingsPermission(1, pos);
                        return true;
                    }
                    break;
                case 2:
                    if(this.notificationSoundAllowed) {
                        if(this.canWriteSettings()) {
                            this.startSetRingtoneWithPermission(2, pos);
                            return true;
                        }

                        this.requestWriteSettingsPermission(2, pos);
                        return true;
                    }
                    break;
                case 3:
                    if(this.alarmSoundAllowed) {
                        if(this.canWriteSettings()) {
                            this.startSetRingtoneWithPermission(3, pos);
                            return true;
                        }

                        this.requestWriteSettingsPermission(3, pos);
                        return true;
                    }
                    break;
                case 4:
                    // Shares the chosen row's text built by buildNowPlayingText, with the
                    // app-title line as fallback when that text is empty.
                    if(this.shareAllowed) {
                        Intent track1 = null;
                        if(this.playlist != null) {
                            AudioItem shareItem = this.playlist.getItem(pos);
                            if(shareItem != null) {
                                String text = this.buildNowPlayingText(shareItem);
                                if(text.length() == 0) {
                                    String appTitle = AppTitles.getTitle(this, this.accentColor);
                                    text = this.getString(R.string.listening_to, new Object[]{appTitle});
                                }

                                track1 = new Intent("android.intent.action.SEND");
                                track1.setType("text/plain");
                                track1.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                result = R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            result = R.string.error_no_playlist;
                            Toast.makeText(this, result, Toast.LENGTH_LONG).show();
                        }

                        if(track1 != null) {
                            this.startActivity(track1);
                            return true;
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for dialog 3
                // starts the actual lookup.
                case 6:
                    if(this.playlist != null) {
                        AudioItem track = this.playlist.getItem(pos);
                        if(track != null) {
                            track.type.isLiveStream();
                            this.pendingTrackInfoItem = track;
                            this.showDialog(3);
                        }
                    }

                    return true;
                case 11:
                    // Downloads the track and plays it when done. The completion intent names
                    // AudioService, the track index, player type 3, the playlist id and the
                    // manager's action prefix, and carries a second pending intent that reloads
                    // the saved playlist file.
                    if(this.playlist != null) {
                        AudioItem requestID = this.playlist.getItem(pos);
                        if(requestID != null && requestID.isDownloadable() && !requestID.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist copiedList = this.playlist;
                            String title = requestID.title;
                            Intent actualOnComplete = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            actualOnComplete.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", pos);
                            actualOnComplete.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                            if(copiedList != null) {
                                String customOnComplete = copiedList.id;
                                actualOnComplete.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", customOnComplete);
                            }

                            actualOnComplete.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX", Radio74378_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                actualOnComplete.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", title);
                            }

                            Intent pendingIntent = Radio74378_PlaylistManager.createLoadIntent(this, "Radio74378_playlist.json");
                            // Each PendingIntent gets its own code from RequestCodes.next, so
                            // an earlier one with an equal intent is not reused.
                            PendingIntent pi1 = PendingIntent.getService(this, RequestCodes.next(), pendingIntent, 0);
                            actualOnComplete.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT", pi1);
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, actualOnComplete, 0);
                            if(autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent starts it with the same autoplay pending intent.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(requestID.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", requestID.uri);
                                    downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    this.startService(downloadIntent);
                                }

                                Radio74378.getEventName();
                                this.getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio74378");
                            } else {
                                // Shown when PendingIntent.getService returns null.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }
                    break;
                case 12:
                    // Download without playing; same bound-or-intent choice as the
                    // download-and-play entry, with AUTOPLAY false.
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(pos);
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.download(downloadItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; no intent is sent when it is absent.
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(pos);
                        if(cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    this.playTrack(pos);
                    Radio74378.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio74378");
                    return true;
                case 16:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing, so other rows cannot control it.
                    if(this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean canPlay = samePlaylist && this.playlist.isCurrentIndex(pos);
                        if(canPlay) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        boolean canPlay1 = samePlaylist && this.playlist.isCurrentIndex(pos);
                        if(canPlay1) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // Resets the saved progress of the track to 0; when it is the track now
                        // playing the service is reset as well. The list is redrawn only if
                        // something was reset.
                        boolean canPlay2 = samePlaylist && this.playlist.isCurrentIndex(pos);
                        boolean reset = false;
                        if(canPlay2) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            this.audioService.reset();
                            if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress2(this.playlist.getTrackUri(pos), 0);
                            }

                            reset = true;
                        } else if(this.audioCacheService != null) {
                            this.audioCacheService.setProgress2(this.playlist.getTrackUri(pos), 0);
                            reset = true;
                        }

                        if(reset) {
                            RecyclerView.Adapter adapter = this.trackList.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        // Deletes the cached file, either through the bound service or with a
                        // DELETE intent.
                        AudioItem deleteItem = this.playlist.getItem(pos);
                        if(deleteItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteCache(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            }

                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int viewId = view.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    // The play button hands our playlist over and plays its current index, or
                    // index 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent track = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    int currentIndex = this.playlist != null?this.playlist.getCurrentIndex():0;
                    track.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", currentIndex);
                    track.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                    this.startService(track);
                    Radio74378.getEventName();
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio74378");
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(viewId == R.id.prev) {
                // While the service plays this playlist, previous and next go through it;
                // otherwise only our cursor moves and the list is redrawn to show the new
                // selection.
                if(this.isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = this.getPlaybackOrder();
                // Toggles between SEQUENTIAL and SHUFFLE, based on the stored order rather than
                // the playlist field.
                if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist it starts
                // from OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio74378_activity_title);
        ViewStub bottomControls = (ViewStub)this.findViewById(R.id.music_controls);
        if(bottomControls != null) {
            bottomControls.setLayoutResource(R.layout.radio_controls);
            // -1 leaves the inflated root with its own layout id instead of the stub's id.
            bottomControls.setInflatedId(-1);
            // If the stub yields no view, it is hidden so it takes no space.
            if(bottomControls.inflate() == null) {
                bottomControls.setVisibility(8);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.trackList = (RecyclerView)this.findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = AppTitles.getTitleIndex(this);
        }

        boolean initPlayer = false;
        // A saved lookup item means a track-info request was running before recreation; that marks
        // the restore so the playlist is loaded with a maximum age of 0 below.
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingTrackInfoItem != null) {
                initPlayer = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity does not
        // start the track again.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            // The extra is read but its value is not kept.
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnConnect = false;
        // If the manager is already loading, no second load is started; only the refresh flags are
        // restored and the animation shown when it is expanding.
        if(!Radio74378_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio74378_track_types, R.array.Radio74378_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 milliseconds is 24 hours; that maximum age is used unless track-info
                // state is being restored, where 0 is passed.
                this.loadPlaylist(!this.showingTrackInfo && !initPlayer?86400000L:0L);
            } else {
                // A non-expandable list is built straight from the four resource arrays and shown
                // at once, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio74378/radio_playlist_267985_28487_74378";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio74378_track_files, R.array.Radio74378_track_titles, R.array.Radio74378_track_descriptions, R.array.Radio74378_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updateTrackList();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio74378_track_types, R.array.Radio74378_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if(Radio74378_PlaylistManager.isExpanding(this)) {
                this.startRefreshAction();
            }
        }

        // 3 is the music stream, so the hardware volume keys control playback volume here.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            // The rotation is recorded at creation.
            this.displayRotation = display.getRotation();
        }

        this.applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 shows the share action always in the toolbar; with sharing off the item is removed.
        if(this.shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(2);
                if(shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a refresh requested before
        // the menu existed is started now.
        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.startRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode doneId;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast pl = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                pl.show();
                handled = true;
                break;
            // Saves the list position before replacing the playlist, then re-expands it from
            // resources with the refresh animation running.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                Radio74378.getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio74378");
                Analytics.logEvent("Radio", "Refresh", (String)null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices are applied only when a playlist exists; otherwise the item is
                // passed on to super.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, (String)null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, (String)null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                doneId = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(doneId, (String)null);
                break;
            case R.id.shuffle_mode_on:
                doneId = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(doneId, (String)null);
                break;
            case R.id.share:
                String shareText = "";
                // With a track in the service its now-playing text is used unless it is the
                // no_track text, followed by the URI when the current item is shareable. Without a
                // track the current playlist item is used, and an empty result falls back to the
                // app-title line.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, new Object[]{title});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isShareable()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else {
                    if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        AudioItem currentTrack = this.playlist.getCurrentItem();
                        shareText = this.buildNowPlayingText(currentTrack);
                    }

                }

                if(shareText.length() == 0) {
                    String appTitle = AppTitles.getTitle(this, this.accentColor);
                    shareText = this.getString(R.string.listening_to, new Object[]{appTitle});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                handled = true;
        }

        if(handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item)?true:false;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Fills each row group (heading, line, text) from the stored fields: a non-empty value
            // shows the group and a null or empty one removes it with 8. A missing title shows the
            // track_has_no_title text.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView divider = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(divider != null) {
                    String artistHeading;
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        artistHeading = this.trackInfoTitle;
                    } else {
                        artistHeading = this.getString(R.string.track_has_no_title);
                    }

                    divider.setText(artistHeading);
                }

                View divider1 = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(divider1 != null) {
                        divider1.setVisibility(0);
                    }

                    if(line != null) {
                        line.setVisibility(0);
                    }

                    if(text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(0);
                    }
                } else {
                    if(divider1 != null) {
                        divider1.setVisibility(8);
                    }

                    if(line != null) {
                        line.setVisibility(8);
                    }

                    if(text != null) {
                        text.setVisibility(8);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(0);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(8);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(8);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(0);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(8);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(8);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The saved scroll offset is applied in a posted runnable, after the
                        // dialog has been laid out and the text has its height.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio74378.this.trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
            }
        } else if(id == 3) {
            // Dialog 3 starts the lookup when it is prepared. Live streams ask for listener stats,
            // other tracks read metadata from the asset or the stream URI; a missing item closes
            // the dialog with a toast.
            final AudioItem requestedItem = this.pendingTrackInfoItem;
            if(requestedItem != null) {
                if(requestedItem.type.isLiveStream()) {
                    // A stream that returned no stats last time is not asked again and is shown
                    // with empty stats.
                    if(this.isNewBadHtml(requestedItem.uri)) {
                        this.pendingTrackInfoItem = requestedItem;
                        RemoteTrackInfoTask.ActionListener listener = new RemoteTrackInfoTask.ActionListener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) { String html = requestedItem.uri;
                                // The dialog is shown before lastBadHtml is updated, so the URI is
                                // recorded as bad only after an empty result and cleared after a
                                // good one.
                                Radio74378.this.showTrackInfo(requestedItem, stats);
                                if(stats == null || stats == ListenerStats.empty()) {
                                    Radio74378.this.lastBadHtml = html;
                                } else {
                                    Radio74378.this.lastBadHtml = null;
                                }

                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{requestedItem.uri});
                        return;
                    }

                    this.showTrackInfo(requestedItem, ListenerStats.empty());
                    return;
                }

                this.pendingTrackInfoItem = requestedItem;
                MetadataCallback trackInfoListener = new MetadataCallback() {
                    @Override
                    public void onMetadataLoaded(TrackMetadata info) {
                        Radio74378.this.trackInfoTask = null;
                        Radio74378.this.pendingTrackInfoItem = null;
                        if(info != null) {
                            // Metadata without a title falls back to the item title; the shoutcast
                            // row is cleared and the description comes from the item.
                            Radio74378.this.trackInfoTitle = info.hasTitle()?info.title:requestedItem.title;
                            Radio74378.this.trackInfoAlbum = info.album;
                            Radio74378.this.trackInfoArtist = info.artist;
                            Radio74378.this.trackInfoYear = info.year;
                            Radio74378.this.trackInfoShoutcast = "";
                            Radio74378.this.trackInfoDescription = requestedItem.description;
                            Radio74378.this.trackInfoScrollY = 0;
                            Radio74378.this.showingTrackInfo = true;
                            if(Radio74378.this.handler != null) {
                                Radio74378.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio74378.this.removeDialog(3);
                                        Radio74378.this.showDialog(2);
                                    }
                                });
                            }
                        } else {
                            if(Radio74378.this.handler != null) {
                                Radio74378.this.handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Radio74378.this.removeDialog(3);
                                        Radio74378.this.showToast(Radio74378.this.getString(R.string.unable_to_get_track_info));
                                    }
                                });
                            }
                        }

                    }
                };
                // Asset tracks are opened as file descriptors from the app assets; everything else
                // is read from its URI by StreamInfoTask.
                if(requestedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String assetPath = requestedItem.uri;
                        String audioFolder = this.playlist.folder;
                        // A folder "audio" with URI "a.mp3" gives "audio/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String fullPath = audioFolder != null && !"".equals(audioFolder)?audioFolder + "/" + assetPath:assetPath;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fullPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio74378.this.removeDialog(3);
                                    Radio74378.this.showToast(Radio74378.this.getString(R.string.unable_to_get_track_info));
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask remoteTask = new StreamInfoTask(trackInfoListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{requestedItem.uri});
                return;
            }

            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio74378.this.removeDialog(3);
                        Radio74378.this.showToast(Radio74378.this.getString(R.string.unable_to_get_track_info));
                    }
                });
            }

            Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }

    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                LayoutInflater confirmBuilder = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = confirmBuilder.inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not reopened
                        // after recreation.
                        Radio74378.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio74378.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(this.getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog interrupts the running lookup and forgets
                        // the item; with no task the dialog stays.
                        if(Radio74378.this.trackInfoTask != null) {
                            Radio74378.this.trackInfoTask.cancel(true);
                            Radio74378.this.trackInfoTask = null;
                            Radio74378.this.pendingTrackInfoItem = null;
                            Radio74378.this.removeDialog(3);
                        }

                    }
                });
                return d;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reloaded on return: an EXPANDED status re-expands, SAVED
        // reloads the file with a 24-hour age, and any other status does nothing.
        if(this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio74378_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }

            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        if(this.pendingTrackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }

        out.putString("LastBad7Html", this.lastBadHtml);
        out.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the previous value is not saved.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", this.trackInfoTitle);
        out.putString("TrackInfoAlbum", this.trackInfoAlbum);
        out.putString("TrackInfoArtist", this.trackInfoArtist);
        out.putString("TrackInfoYear", this.trackInfoYear);
        out.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        out.putString("TrackInfoDescription", this.trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        out.putBoolean("NeedRefreshAction", this.refreshNeeded);
        out.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        out.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player mode preference each time the activity becomes visible.
        this.playbackMode = PodcastPreferences.getPlayerMode(this);
        if(!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            // Binds with flag 1 so the service is created if needed; the START intent tells it
            // player type 3.
            Intent startIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", (Uri)null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, 1);
        }
        // The cache binding is requested on each start unless one is already connected.
        if(!this.cacheBound) { this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1); }

        // Each receiver is registered only if the matching field is null, and onStop nulls it
        // after unregistering, so there is one registration per start-stop cycle.
        if(this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Brings the controls up to date with whatever the service was doing while the activity
        // was hidden.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved only when the manager is not busy, so a running load or
        // expand is not overwritten.
        if(this.playlistExpandable && !Radio74378_PlaylistManager.isBusy(this)) {
            this.savePlaylist();
        }

        if(this.cacheSyncTask != null) {
            // Stops the cache sync task so its loop ends on the next isCancelled check and
            // onPostExecute does not touch the list.
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if(this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if(this.cacheBound) { this.unbindService(this.cacheConnection); this.cacheBound = false; }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Forgetting the cached title view makes the next updatePlaybackUi fetch the now-playing
        // text again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.action.SAVE", (Uri)null, this, Radio74378_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio74378_playlist.json");
        // The playlist is published through setCurrentPlaylist before the SAVE request starts.
        Radio74378_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // An unfinished track-info lookup is cancelled so its callback does not act on a destroyed
        // activity.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, which keeps the controls' current background; the text color is
        // applied either way, where -1 makes applyThemeColor take it from the theme.
        if(swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout top = (LinearLayout)this.findViewById(R.id.music_controls);
            if(top != null) {
                top.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise checks
        // the file at the path the cache service gives for that name.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && (new File(this.audioCacheService.getPath(fileName))).exists();
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces ours, a missing file
     * triggers expansion from resources, and errors may stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean synced;
            String status;
            Playlist loaded;
            if("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it asks whether the service had no
                // playlist or the old one; only then is the new list handed to it again.
                synced = Radio74378.this.audioService != null && (Radio74378.this.audioService.getPlaylist() == null || Radio74378.this.audioService.getPlaylist().isSamePlaylist(Radio74378.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio74378.this.getPlaybackOrder();
                loaded = Radio74378_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio74378.this.playlist = loaded;
                    // A newly loaded list starts with repeat OFF and the stored shuffle order.
                    Radio74378.this.playlist.repeatMode = repeatMode;
                    Radio74378.this.playlist.shuffleMode = shuffleMode;
                    Radio74378.this.syncServicePlaylist(Radio74378.this.playlist);
                    Radio74378.this.updateTrackList();
                    // A loaded list is saved back at once through the manager.
                    Radio74378.this.savePlaylist();
                    if(synced) {
                        Radio74378.this.audioService.setPlaylist(Radio74378.this.playlist);
                        Radio74378.this.audioService.playerType = 3;
                    }

                    Radio74378.this.updatePlaybackUi();
                    if(Radio74378.this.audioService != null && Radio74378.this.isPlayingThisPlaylist() && Radio74378.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if(Radio74378.this.progressBlinker != null) {
                            Radio74378.this.progressBlinker.start();
                        }
                    }
                }

                return;
            } else if("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the list is rebuilt from resources through the
                // expand request.
                Radio74378.this.expandPlaylist();
                return;
            } else if("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                synced = Radio74378.this.audioService != null && (Radio74378.this.audioService.getPlaylist() == null || Radio74378.this.audioService.getPlaylist().isSamePlaylist(Radio74378.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio74378.this.getPlaybackOrder();
                loaded = Radio74378_PlaylistManager.getCurrentPlaylist();
                if(loaded != null) {
                    Radio74378.this.playlist = loaded;
                    Radio74378.this.playlist.repeatMode = repeatMode;
                    Radio74378.this.playlist.shuffleMode = shuffleMode;
                    Radio74378.this.syncServicePlaylist(Radio74378.this.playlist);
                    Radio74378.this.updateTrackList();
                    if(synced) {
                        Radio74378.this.audioService.setPlaylist(Radio74378.this.playlist);
                        Radio74378.this.audioService.playerType = 3;
                    }
                }

                // The animation stops even if the manager's current playlist turned out null.
                Radio74378.this.stopRefreshAction();
                return;
            } else if("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            } else if("com.mivorio.dev28487.app267985.Radio74378.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException on an unknown status
                    // name; only ERROR_EXPANDING has an effect, stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                        case ERROR_EXPANDING:
                            Radio74378.this.stopRefreshAction();
                    }
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so another screen's playback never
            // changes these controls.
            if(!Radio74378.this.isPlayingThisPlaylist()) {
            } else {
                String text;
                if("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 0);
                    // AudioService.PlayerState.valueOf throws on a missing or unknown state name.
                    AudioService.PlayerState requestedIndex = AudioService.PlayerState.valueOf(text);
                    switch(requestedIndex) {
                        case Stopped:
                            // Stopped resets the bar, time and buttons, stops the blink, and
                            // blanks the title unless it already shows the no_track text.
                            if(Radio74378.this.seekBar == null) {
                                Radio74378.this.seekBar = (SeekBar)Radio74378.this.findViewById(R.id.seekbar);
                            }

                            if(Radio74378.this.seekBar != null) {
                                Radio74378.this.seekBar.setProgress(0);
                            }

                            Radio74378.this.setCurrentTimeText("0:00");
                            Radio74378.this.updatePlayPauseVisibility(false);
                            if(Radio74378.this.progressBlinker != null && Radio74378.this.currentTimeView != null) {
                                Radio74378.this.progressBlinker.stop();
                                Radio74378.this.currentTimeView.setVisibility(0);
                            }

                            if(Radio74378.this.statusText != null && !Radio74378.this.statusText.equals(Radio74378.this.getString(R.string.no_track))) {
                                Radio74378.this.setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            // Preparing shows the new title and the pause button at once and
                            // resets the progress before audio starts.
                            if(Radio74378.this.audioService != null) {
                                Radio74378.this.setTrackTitle(Radio74378.this.audioService.getNowPlayingText());
                            }

                            Radio74378.this.updatePlayPauseVisibility(true);
                            if(Radio74378.this.progressBlinker != null && Radio74378.this.currentTimeView != null) {
                                Radio74378.this.progressBlinker.stop();
                                Radio74378.this.currentTimeView.setVisibility(0);
                            }

                            if(Radio74378.this.seekBar != null) {
                                Radio74378.this.seekBar.setProgress(0);
                            }

                            Radio74378.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // Playing restarts the progress ticks through updatePlaybackUi; Paused
                            // starts the elapsed-time blink.
                            Radio74378.this.updatePlaybackUi();
                            Radio74378.this.updatePlayPauseVisibility(true);
                            if(Radio74378.this.progressBlinker != null && Radio74378.this.currentTimeView != null) {
                                Radio74378.this.progressBlinker.stop();
                                Radio74378.this.currentTimeView.setVisibility(0);
                            }
                            break;
                        case Paused:
                            Radio74378.this.updatePlayPauseVisibility(false);
                            if(Radio74378.this.progressBlinker != null) {
                                Radio74378.this.progressBlinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list so row marks follow the player.
                    RecyclerView.Adapter adapter = Radio74378.this.trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Radio74378.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                        Radio74378.this.seekBar.setProgress(position);
                        Radio74378.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                        Radio74378.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track string. Text that arrives while the service
                    // is stopped and the title shows something other than no_track is blanked,
                    // matching the Stopped handling.
                    if(text != null && text.length() != 0) {
                        if(Radio74378.this.audioService != null && Radio74378.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio74378.this.statusText != null && !Radio74378.this.statusText.equals(Radio74378.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Radio74378.this.getString(R.string.no_track);
                    }

                    Radio74378.this.setTrackTitle(text);
                } else if("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action)) {
                    ;
                } else if("com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a broadcast without a message leaves it
                    // unchanged.
                    text = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
                    if(text != null) {
                        Radio74378.this.setTrackTitle(text);
                    }
                }

            }
        }
    }

    /**
     * Reconciles the cache service's entries for each track with the files on disk and the
     * service's playback, on a worker thread. A true result means an entry changed and the list
     * needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio74378 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean dirty = false;
            if(this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Queued downloads are restarted only while the network is connected.
                boolean online = NetworkState.isConnected();
                if(this.activity.audioService != null) {
                    boolean itemCached = false;
                    boolean sameTrack = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // row is expected to match the current item.
                    AudioItem cachePath = sameTrack?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int i = 0;

                    // The loop checks isCancelled each round, so the cancel in onStop ends it
                    // early.
                    for(int count = this.activity.playlist.size(); i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String path = item.uri;
                            itemCached = item.isSameAs(cachePath);
                            if(this.activity.audioCacheService.hasItem(path)) {
                                CacheItem state = this.activity.audioCacheService.getItem(path);
                                if(state.cached) {
                                    // An entry stays cached only while its file exists.
                                    if(!this.activity.cachedFileExists(state.fileName)) {
                                        this.activity.audioCacheService.setCached(path, false);
                                        dirty = true;
                                    }
                                } else if(state.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(this.activity.cachedFileExists(state.fileName)) {
                                        this.activity.audioCacheService.setCached(path, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }

                                CacheItem.CacheState cacheState = state.state;
                                if(online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                } else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if(!sameTrack || !itemCached) {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused; a stopped service leaves its mark
                            // unchanged.
                            if(sameTrack && itemCached) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; no downloads are restarted and
                    // no playback marks are set.
                    int index = 0;

                    for(int count = this.activity.playlist.size(); index < count && !this.isCancelled(); ++index) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if(item != null) {
                            String path = item.uri;
                            if(this.activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(path);
                                if(cacheItem.cached) {
                                    if(this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setCached(path, false);
                                    dirty = true;
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCached(path, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }

            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread after the background work; a cancelled task or an unchanged
            // cache leaves the list as it is.
            if(!this.isCancelled()) {
                if(changed.booleanValue()) {
                    if(this.activity.trackList != null) {
                        RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
