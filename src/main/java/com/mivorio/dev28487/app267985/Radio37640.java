/*
 * Shows a playlist of audio tracks in a RecyclerView, controls playback through a bound
 * AudioService, and keeps each track's download state in step with a bound AudioCacheService. The
 * playlist is either built straight from resource arrays in onCreate or loaded and expanded by the
 * Radio37640_PlaylistManager service, whose results arrive as local broadcasts that replace the
 * playlist field and hand it to the audio service. The services are bound and the three receivers
 * registered in onStart, and all are released in onStop, so most methods check audioService,
 * cacheService and playlist for null before use. Audio broadcasts update the title, elapsed time
 * and play/pause buttons. Row context menus start sound-setting permission flows, sharing, cache
 * downloads and a track-info dialog filled by background tasks.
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
import android.support.v4.content.LocalBroadcastManager;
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

public class Radio37640 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance shares the one created in the static block; isParentReachable asks
     * it whether the "material" parent can be reached.
     */
    private static MivorioActivity.ParentChecker activityHelper;
    private static boolean defaultEnabled;
    /**
     * Root of the track-info layout, inflated when dialog 2 is first created. onPrepareDialog
     * fills its sections and onSaveInstanceState reads its scroll view, and both skip that work
     * while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the track-info scroll view. It is captured only while dialog 2 is
     * showing, saved across recreation and reapplied in a posted runnable, and each new track-info
     * result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are the content of dialog 2. onPrepareDialog hides a section's
     * heading, rule and text when its string is null or empty, and a missing title shows the
     * track_has_no_title text instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as
     * "GettingTrackInfo", and when it survives recreation onCreate loads the playlist file with a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Fetch started by onPrepareDialog for dialog 3. Cancelling that dialog or destroying the
     * activity cancels it, and the result callbacks clear it before showing dialog 2.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose status fetch yielded no stats. isNewTrackInfoHtml skips
     * the network fetch for that same uri, and the value is kept across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is requested until its OK button or a cancel clears it. It
     * gates onPrepareDialog's filling and the scroll capture in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is set only by the connection callback. bindRequested is set just before
     * bindService so that onStart does not issue a second bind while the first is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * The allowed flags gate both the context-menu entries offered and their handling in
     * onContextItemSelected, so a disabled action is ignored even if its group id arrives.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
     * toolbar.
     */
    private boolean showShare;
    /**
     * Visibility phase of the blinking time view: the blinker runnable shows the view when this is
     * true, hides it when false, and flips the flag on each run.
     */
    private boolean blinkOn;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity. Dialog work coming from task callbacks is posted through it.
     */
    private final Handler handler;
    private Playlist playlist;
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation;
    /**
     * Track index from the "AutoPlayTrack" launch extra, read only on a fresh start; -1 means
     * none. Whichever of the service connection or refreshTrackList first runs with both playlist
     * and service present consumes it and resets it to -1.
     */
    private int autoPlayIndex;
    /**
     * Asks for track 0 to be played once the playlist and the service are both ready.
     * autoPlayIndex takes priority when both are set.
     */
    private boolean pendingAutoPlay;
    /**
     * pendingRequestCode holds the menu request (1 ringtone, 2 notification, 3 alarm).
     * pendingSoundType holds the playlist row index passed from onContextItemSelected. Together
     * they survive the permission dialogs and the settings round trip, and -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingSoundType;
    private AudioService audioService;
    /**
     * Wraps the runnable built in the constructor. It is started while the service is paused on
     * this playlist; in the other states it is stopped and the time view is made visible again.
     */
    private Blinker blinker;
    /**
     * Seek bar looked up lazily when a Stopped broadcast arrives and dropped in onStop. While it
     * is null, progressUpdater and the position handler update the time view alone.
     */
    private SeekBar progressBar;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache reconciliation task, started each time the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask syncTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Self-rescheduling tick that refreshes the position once a second. It stops rescheduling
     * itself as soon as the service is no longer playing.
     */
    private Runnable progressUpdater;
    /**
     * Tint for the play, pause and stop icons and colour for the title and time text;
     * applyThemeColor overwrites the constructor's starting value.
     */
    private int themeColor;
    private int toolbarTint;
    private int toolbarColor;
    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist comes from the playlist manager's load and expand steps rather than
     * straight from resources. It decides whether onStop saves and onRestart reloads, and it
     * survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * Cached title view. refreshPlaybackUi writes the now-playing text only while this is null, so
     * playTrack and onStop null it to make the next refresh rewrite the title.
     */
    private TextView titleView;
    private ServiceConnection audioConnection;
    private ServiceConnection cacheConnection;
    /**
     * Last text written to the title. It is saved across recreation and compared with the no_track
     * string when playback stops.
     */
    private String statusText;
    /**
     * Refresh action from the options menu, null before the menu exists or when the action is
     * removed. The refresh animation expands and collapses its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it once refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh action in the menu; onCreate sets it for expandable playlists.
     */
    private boolean needRefresh;
    private TrackInfoLoader trackInfoTask;
    /**
     * One toast reused by showToast, so a new message replaces the text on screen instead of
     * queueing another toast.
     */
    private Toast toast;
    /**
     * Holds the value from AppTitles.getTitleIndex. onCreate fills it while it is still -1, and it
     * is later passed to AppTitles.getTitle for the fallback share text.
     */
    int accentColor;
    /**
     * Starts as STREAM and is reread from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode;

    /**
     * Sets the sentinel defaults and builds the two service connections and the two runnables
     * here. They therefore exist before onStart binds and before any broadcast can post the
     * ticker.
     */
    public Radio37640() {
        toast = null;
        themeColor = -536870913;
        toolbarTint = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = true;
        showShare = true;
        blinkOn = false;
        handler = new Handler();
        rotation = -1;
        autoPlayIndex = -1;
        accentColor = -1;
        pendingRequestCode = -1;
        pendingSoundType = -1;
        playerMode = PlayerMode.STREAM;
        // On connect it stores the service, refreshes the controls and then reconciles playlists.
        // A non-empty service playlist with the same content as ours replaces our object, so both
        // sides share one current index and state. A null or empty one receives ours. A non-empty
        // service playlist with other content is left alone and ours is not handed over. A pending
        // auto-play request is handled last, once the playlists agree.
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                refreshPlaybackUi();
                // A service that is already paused on this playlist gets the blinking time display
                // straight away, as the Paused broadcast would give it.
                if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            // The adapter is switched to the service's object too, so the rows
                            // reflect the index and state that the service updates.
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // Reached only when playlist and service are both present; otherwise the
                    // request waits for refreshTrackList.
                    if (autoPlayIndex >= 0) {
                        playTrack(autoPlayIndex);
                        autoPlayIndex = -1;
                        pendingAutoPlay = false;
                    }
                    else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy.
                serviceBound = false;
            }
        };
        // On connect it points the cache service at "audio_cache.dat", merges in
        // "Radio37640_cache.dat" and then launches a CacheSyncTask. The task's activity field is
        // set before execute because doInBackground reads every field through it.
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                cacheService.switchFile("audio_cache.dat");
                cacheService.mergeFile("Radio37640_cache.dat");
                syncTask = new CacheSyncTask();
                syncTask.activity = Radio37640.this;
                syncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                cacheBound = false;
                // Clears trackInfoTask along with the flag.
                trackInfoTask = null;
            }
        };
        // Each run flips the time view: with blinkOn false it hides the view and sets the flag,
        // and the next run shows the view and clears the flag. Nothing happens while the time view
        // has not been looked up yet.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (timeView != null) {
                    timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });
        // Reads the service position, where -1 means no position and shows 0:00. It reposts itself
        // 1000 ms later only while the service reports playing, so pausing or stopping ends the
        // loop without an explicit removal. The post goes through the seek bar when it exists and
        // through the time view otherwise.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (progressBar != null) {
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            progressBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            progressBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            progressBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                    else {
                        // Without a seek bar, only the time text is updated.
                        final int position = audioService.getPosition();
                        if (position != -1) {
                            setTimeText(TimeFormatter.format(position));
                        }
                        else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeView.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the share text for an item: the title, then whichever of artist, album and year are
     * non-empty in brackets, then a space and the uri when the item is shareable, all passed into
     * the listening_to string. For title "Song", artist "A" and year "1999" the inner text is
     * "Song (A, 1999)"; with only a year it is "Song (1999)". An item without a title uses its
     * bare uri, and a null item, or one with neither title nor uri, gives an empty argument.
     */
    private String formatNowPlaying(final AudioItem audioItem) {
        String string = "";
        if (audioItem != null) {
            String description = audioItem.title;
            if (description == null || description.length() <= 0) {
                description = audioItem.uri;
                if (description != null && description.length() > 0) {
                    string = audioItem.uri;
                }
            }
            else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Separators go only between parts that are present, so an album with no artist
                // gives "Song (B)" rather than text starting with a comma.
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            final StringBuilder append = new StringBuilder().append(description);
                            final String separator = ", ";
                            description = append.append(separator).append(year).toString();
                        }
                    }
                    else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description = new StringBuilder().append(description).append(", ").append(year).toString();
                        }
                    }
                    else if (hasYear) {
                        description = new StringBuilder().append(description).append(year).toString();
                    }
                    description += ")";
                }
                String shareText;
                // A shareable item gets the uri appended after a space, for example "Song (A) "
                // followed by the uri.
                if (audioItem.isShareable()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    shareText = description + audioItem.uri;
                }
                else {
                    shareText = description;
                }
                string = shareText;
            }
        }
        return this.getString(R.string.listening_to, new Object[] { string });
    }

    /**
     * Second step of the set-sound flow, after the write-settings check. Without storage write
     * permission it either shows a rationale dialog or requests the permission directly, using the
     * request code itself as the permission request code so onRequestPermissionsResult can
     * continue. With the permission granted it maps request codes 1, 2 and 3 to sound types 1, 2
     * and 4, passes the stored row index, and clears the pending pair.
     */
    private void setSoundWithPermission(final int pendingRequestCode, final int pendingSoundType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingSoundType = pendingSoundType;
        // 0 is PERMISSION_GRANTED, so any other result takes the request path.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The framework asks for a rationale only after an earlier refusal; in that case the
            // user confirms first and the system prompt follows.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // -1 is the positive button and -2 the negative one. Any other value is
                        // treated as a refusal and drops the pending request.
                        switch (n) {
                            case -1: {
                                // Reads the field rather than the parameter because the click
                                // arrives later; the field still holds the same code unless
                                // another request has replaced it in the meantime.
                                ActivityCompat.requestPermissions(Radio37640.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio37640.this.pendingRequestCode);
                                break;
                            }
                            default:
                            case -2: {
                                Radio37640.this.pendingRequestCode = -1;
                                Radio37640.this.pendingSoundType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio37640.this.pendingRequestCode = -1;
                        Radio37640.this.pendingSoundType = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
            }
        }
        else {
            switch (pendingRequestCode) {
                case 1: {
                    this.setAsSoundType(pendingSoundType, 1);
                    break;
                }
                case 2: {
                    this.setAsSoundType(pendingSoundType, 2);
                    break;
                }
                case 3: {
                    this.setAsSoundType(pendingSoundType, 4);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingSoundType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing n as the maximum-age
     * extra. Callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter triggers expandPlaylist.
     */
    private void loadPlaylistFile(final long n) {
        final Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.action.LOAD", null, this, Radio37640_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio37640_playlist.json");
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Applies the mode to our playlist and to the service's, which after syncing is often the same
     * object. It then stores the enum name under PLAYLIST_MODE, where getPlaylistMode reads it
     * back with valueOf. The message is shown only when non-empty, so the options menu passes null
     * to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mShuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mShuffleMode;
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = mShuffleMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mShuffleMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Completes a live-stream info request. It clears the pending fetch and then, on the handler's
     * thread, replaces progress dialog 3 with track-info dialog 2. All fields are set before
     * showDialog(2) because onPrepareDialog reads them to fill the layout.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio37640.this.removeDialog(3);
                    String details;
                    // Null and the shared empty instance, compared by identity, both mean there is
                    // no station data. Only the item title is shown and the details section stays
                    // hidden.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (listenerStats.getSongTitle().length() > 0) {
                            // A non-empty song title from the stats is appended after a blank
                            // line, so the title reads the station title, two line separators,
                            // then the current song.
                            Radio37640.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle();
                        }
                        else {
                            Radio37640.this.trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online. The following lines give current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        details = Radio37640.this.getString((listenerStats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Radio37640.this.getString(R.string.metadata_current_listeners, new Object[] { listenerStats.currentListeners, listenerStats.uniqueListeners }) + lineSeparator
                                + Radio37640.this.getString(R.string.metadata_peak_listeners, new Object[] { listenerStats.peakListeners }) + lineSeparator
                                + Radio37640.this.getString(R.string.metadata_max_listeners, new Object[] { listenerStats.maxListeners }) + lineSeparator
                                + Radio37640.this.getString(R.string.metadata_bitrate, new Object[] { listenerStats.bitrate });
                    }
                    else {
                        Radio37640.this.trackInfoTitle = audioItem.title;
                        details = "";
                    }
                    Radio37640.this.trackInfoShoutcast = details;
                    // Artist, album and year are blanked so that sections left over from an
                    // earlier track are hidden.
                    Radio37640.this.trackInfoArtist = "";
                    Radio37640.this.trackInfoAlbum = "";
                    Radio37640.this.trackInfoYear = "";
                    Radio37640.this.trackInfoDescription = audioItem.description;
                    Radio37640.this.trackInfoScrollY = 0;
                    Radio37640.this.showingTrackInfo = true;
                    Radio37640.this.showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", Radio37640.this.isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on our playlist directly, then
     * persists the enum name under REPEAT_MODE. As in setShuffleMode, the message is shown only
     * when non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode playlistMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(playlistMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = playlistMode;
        }
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * True for any non-null uri other than the last one that gave no stats. Only the most recent
     * failure is remembered: after stations X and then Y fail, X is queried again.
     */
    private boolean isNewTrackInfoHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument (-1 or
     * -2). Pressing back or touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Shows the pause button only when b is true and the service is playing this activity's
     * playlist, and the play button otherwise. Visibility 8 is GONE and 0 is VISIBLE, so the two
     * swap places. The buttons are looked up on first use.
     */
    private void updatePlayButtons(final boolean b) {
        final boolean showPause = b && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * False while the cache service is unbound or the name is null or empty. Otherwise it checks
     * whether a file exists at the path the cache service builds for that name.
     */
    private boolean isCachedFile(final String s) {
        return this.cacheService != null && s != null && s.length() > 0 && new File(this.cacheService.getPath(s)).exists();
    }

    /**
     * First step of the set-sound flow on devices that gate system settings. After confirmation it
     * opens the system screen for this package with request code 50, and onActivityResult resumes
     * with the stored request code and row index. Declining or cancelling clears both.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingSoundType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingSoundType = pendingSoundType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
                        Radio37640.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    case -2: {
                        Radio37640.this.pendingRequestCode = -1;
                        Radio37640.this.pendingSoundType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio37640.this.pendingRequestCode = -1;
                Radio37640.this.pendingSoundType = -1;
            }
        });
    }

    /**
     * Ignores null or empty text. The toast is created once with empty text and afterwards only
     * has its text replaced.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * -1 asks for the toolbar theme's text colour; if the theme attribute does not resolve,
     * themeColor keeps its previous value. toolbarTint becomes the theme's secondary colour
     * derived from themeColor, or themeColor itself when the attribute is missing. The play, pause
     * and stop icons are then tinted with SRC_IN, which keeps each icon's shape and replaces its
     * colour, and the title and time text take the same colour.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            final int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                this.themeColor = themeColor;
            }
        }
        else {
            this.themeColor = themeColor;
        }
        this.toolbarTint = this.themeColor;
        final int toolbarThemeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            this.toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeRes), this.themeColor);
        }
        final ImageView imageView = (ImageView) this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView) this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.themeColor);
        }
        final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.themeColor);
        }
        final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * index is the playlist index and soundType is the sound type (1, 2 or 4). External storage
     * must be mounted. Live streams are rejected. Ringtones (type 1) also need a phone radio. Each
     * failure shows a long toast.
     */
    private void setAsSoundType(final int index, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                final AudioItem audioItem;
                // An out-of-range index gives no item and ends in the could-not-get-item toast.
                if (this.playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The phone check applies only to ringtones; notification (2) and alarm
                        // (4) sounds skip it.
                        if (this.isPhoneCapable() || soundType != 1) {
                            // The service does the actual work, carrying the item, the playlist
                            // folder and the type. It reports back through the RINGTONE_SET or
                            // ERROR broadcasts registered in onStart.
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", soundType);
                            this.startService(intent);
                            return;
                        }
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getSoundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(final String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * Moves our playlist to index n, hands the playlist to the service and sends the service's
     * play action with the index. The item is looked up through the adapter, so nothing is sent
     * when the adapter is missing, n is outside it, or there is no service reference. titleView is
     * nulled so the next refreshPlaybackUi writes the new now-playing text.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem audioItem = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(n) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", n);
            this.startService(intent);
            this.titleView = null;
            // When unbound, it binds with the same intent and returns; the connection callback
            // then refreshes the controls instead of this method.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    /**
     * Also keeps the text in statusText, so it survives recreation and the Stopped handling can
     * compare it with no_track.
     */
    private void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Maps 4, 2 and 1 to the alarm, notification and ringtone names; any other value throws
     * IllegalArgumentException. Callers pass only those three values.
     */
    private String getSoundTypeName(final int n) {
        int string = 0;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 4: {
                string = R.string.alarm_sound;
                break;
            }
            case 2: {
                string = R.string.notification_sound;
                break;
            }
            case 1: {
                string = R.string.ringtone;
                break;
            }
        }
        return this.getString(string);
    }

    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a fresh playlist description with the manager and asks it to expand the resource
     * arrays into tracks and save the result to the JSON file. The builder's path, repeat OFF and
     * stored shuffle mode match the playlist that onCreate builds directly. The answer arrives as
     * PLAYLIST_EXPANDED, or as an ERROR with status ERROR_EXPANDING, and both stop the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio37640_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio37640/radio_playlist_267985_28487_37640";
        playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = this.getClass().getName();
        Radio37640_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio37640_track_files);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio37640_track_titles);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio37640_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio37640_track_types);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio37640_playlist.json");
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on the first call with this
     * activity as click and context-menu listener, and scrolls to the row saved by
     * savePlaybackState. It then handles a pending auto-play, but plays only when the service is
     * stopped, or paused on a different playlist, so playback already under way is not
     * interrupted. For autoPlayIndex 4 with the service paused on this playlist, nothing plays and
     * the index is still reset to -1.
     */
    private void refreshTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio37640));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both playlist and service, the request stays pending for the service connection
        // to handle.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            }
            else {
                // With no request at all, it returns before touching pendingAutoPlay.
                if (!this.pendingAutoPlay) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", 0);
    }

    /**
     * Order of precedence: the stored PLAYLIST_MODE name, then our playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mShuffleMode = null;
        final SharedPreferences audioPreferences = this.getAudioPreferences();
        final String storedMode = (audioPreferences != null) ? audioPreferences.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mShuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mShuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mShuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), and
     * refreshTrackList scrolls back to it. The player state name and current index are added only
     * when a playlist exists, and nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when there is a service reference holding a playlist with the same content as
     * ours. Most UI updates and audio broadcasts are ignored otherwise.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing telephony service counts as capable; otherwise PHONE_TYPE_NONE (0) marks a device
     * without a phone radio.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh action view when the menu exists; otherwise it records the request in
     * progressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        boolean progressWhenReady;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
        this.progressWhenReady = progressWhenReady;
    }

    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service when it is on this playlist. It writes the
     * title only while titleView is null, sets the elapsed time (0:00 for position -1 or no
     * track), updates the play/pause buttons, and starts the once-a-second ticker while playing.
     * It has no effect until audioService has been set.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                String time;
                if (position != -1) {
                    time = TimeFormatter.format(position);
                }
                else {
                    time = "0:00";
                }
                this.setTimeText(time);
                if (this.audioService.isPlaying() && this.timeView != null) {
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setTimeText("0:00");
            }
            this.updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes our playlist as the manager's current one and asks the manager to write the JSON
     * file. The PLAYLIST_SAVED broadcast that follows is received but needs no handling.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.action.SAVE", null, this, Radio37640_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio37640_playlist.json");
        Radio37640_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void syncPlaylist(final Playlist newPlaylist) {
        // With no service or no new playlist, nothing happens. When the service holds no playlist,
        // the new one is handed over without index or state matching.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.reset runs before any of the comparisons below.
                Playlist.reset();
                // Callers in the receiver have already set this.playlist to newPlaylist, so this
                // check skips matching when the service already holds that same object.
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    // Different content means the service is on another playlist; the method
                    // returns without handing the new one over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item equals the
                    // service's current item. Otherwise the current item is searched for in the
                    // new list, first as an item and then by uri. For a service index of -1 and a
                    // current item found at 7 in the new list, index becomes 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied whenever a service playlist exists and the
                // content check passed.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio37640");
    }

    /**
     * Each entry's group id names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
     * track info) and its item id carries the row index, which onContextItemSelected reads back.
     * An invalid row gets no entries at all. A valid row without an item still offers the
     * permitted sound and share entries under a generic title.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem audioItem = this.playlist.getItem(n);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone radio, the same check
            // setAsSoundType makes again.
            if (this.ringtoneAllowed && this.isPhoneCapable()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio37640_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The class names checked as possible parents come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio37640.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now held and a request is still
     * pending, the flow continues to the storage-permission step; otherwise the pending pair is
     * dropped. The superclass sees every result, including this one.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingSoundType != -1) {
                    this.setSoundWithPermission(this.pendingRequestCode, this.pendingSoundType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands our playlist to the service and plays its current index, or 0 when there is no
     * playlist. Previous and next go through the service while it plays our playlist; otherwise
     * they only move our playlist's index and redraw the rows, so nothing starts playing. Repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio37640");
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads getPlaylistMode, which prefers the stored preference.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // With no playlist, the cycle starts from OFF, so the tap asks for ONE_TRACK.
                final Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the row index and the group id selects the action. An item id of -1 or an
     * unknown group goes to the superclass, and every listed group returns true even when it ends
     * up doing nothing. Groups 1 to 3 pass the write-settings check first and the storage
     * permission next before setAsSoundType runs.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int n = 0;
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        // Request code 1 with the row index: setSoundWithPermission either
                        // finishes at once or keeps both values for the permission callbacks.
                        this.setSoundWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setSoundWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (this.shareAllowed) {
                    // The share text falls back to the listening_to string with the app title when
                    // formatNowPlaying returns an empty string.
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            final String formatNowPlaying = this.formatNowPlaying(audioItem);
                            String listening_to = formatNowPlaying;
                            if (formatNowPlaying.length() == 0) {
                                listening_to = this.getString(R.string.listening_to, new Object[] { AppTitles.getTitle(this, this.accentColor) });
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", listening_to);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        final SourceType sourceType = audioItem.type;
                        sourceType.isLiveStream();
                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingItem to choose and start the fetch.
                        this.pendingItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download then play: a PendingIntent for the service's PLAY action is built, carrying
            // the row, player type, playlist id, manager prefix, title, and a nested PendingIntent
            // that reloads the playlist file. It is handed to the cache service as the autoplay
            // intent for the row's download. Live streams and non-downloadable items are skipped.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // With flags 0, the framework returns an existing PendingIntent when the
                        // request code and intent match one already made, so each PendingIntent
                        // here takes a fresh RequestCodes.next() value.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = audioItem.title;
                        final Intent intent = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX", Radio37640_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio37640_PlaylistManager.createLoadIntent(this, "Radio37640_playlist.json");
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                        if (service == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(audioItem.uri, false, true, service);
                        } else {
                            // Without a bound cache service, the same request goes as a DOWNLOAD
                            // intent with AUTOPLAY true and the PendingIntent attached.
                            final Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio37640");
                        return true;
                    }
                }
                break;
            }
            // Downloads without autoplay, through the bound service or a DOWNLOAD intent with
            // AUTOPLAY false; live streams and non-downloadable items are skipped.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio37640");
                return true;
            }
            // Pause here and stop in group 17 are sent only for the row the service is currently
            // on in this playlist; other rows are ignored.
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        n = 1;
                    }
                    if (n != 0) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        n = 1;
                    }
                    if (n != 0) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return true;
                    }
                }
                break;
            }
            // Reset: for the current row of the active playlist it resets the service and zeroes
            // the row's saved progress. For any other row it only zeroes the progress, which needs
            // the cache service. The rows are redrawn when something was done.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.reset();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getTrackUri(itemId), 0);
                        }
                        n = 1;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getTrackUri(itemId), 0);
                        n = 1;
                    }
                    if (n != 0) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached copy through the bound service, or through a DELETE intent
            // when the service is unbound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
        }
        return true;
    }

    /**
     * Builds the screen, restores state, then chooses how the playlist is obtained. If the manager
     * is idle, expandable content is loaded from the saved file and other content is built
     * straight from the resource arrays. If the manager is busy, its pending broadcast delivers
     * the playlist. Theme colours are applied last, once the controls exist.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio37640_activity_title);
        // The stub inflates the radio controls; an inflated id of -1 lets the inflated layout keep
        // its own id.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppTitles.getTitleIndex(this);
        }
        // Local flag: a restored pendingItem means a track-info fetch was in progress.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Read only on a fresh start, so recreation does not replay the auto-play request.
        if (intent != null && bundle == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        if (!Radio37640_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio37640_track_types, R.array.Radio37640_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long n;
                // The maximum age is one day normally, and 0 when track info was showing or being
                // fetched at recreation.
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    n = 86400000L;
                }
                else {
                    n = 0L;
                }
                this.loadPlaylistFile(n);
            }
            else {
                // Non-expandable content is built synchronously and shown at once through
                // refreshTrackList.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio37640/radio_playlist_267985_28487_37640";
                final Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this, R.array.Radio37640_track_files, R.array.Radio37640_track_titles, R.array.Radio37640_track_descriptions, R.array.Radio37640_track_types);
                filledBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                filledBuilder.shuffleMode = this.getPlaylistMode();
                filledBuilder.repeatMode = Playlist.RepeatMode.OFF;
                filledBuilder.ownerClassName = this.getClass().getName();
                this.playlist = filledBuilder.build();
                this.refreshTrackList();
            }
        }
        else {
            // While the manager is busy, the expandable flags are recomputed only on a fresh
            // start; a recreation keeps the restored values.
            if (bundle == null) {
                final boolean playlistExpandable2 = Playlist.isExpandable(this, R.array.Radio37640_track_types, R.array.Radio37640_track_files);
                this.playlistExpandable = playlistExpandable2;
                this.needRefresh = playlistExpandable2;
            }
            if (Radio37640_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        this.applyThemeColor(-1);
    }

    /**
     * Dialog 2 is the track-info view; it is created once and afterwards only refilled by
     * onPrepareDialog. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio37640.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio37640.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancel cleans up only when a fetch exists. Removing dialog 3 makes the
                        // next showDialog(3) build a new one.
                        if (Radio37640.this.pendingTask != null) {
                            Radio37640.this.pendingTask.cancel(true);
                            Radio37640.this.pendingTask = null;
                            Radio37640.this.pendingItem = null;
                            Radio37640.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // 2 is SHOW_AS_ACTION_ALWAYS, which pins share to the toolbar.
        if (this.showShare) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh action stays only when needRefresh is set, and an animation requested before
        // the menu existed is replayed here.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info fetch and drops the service reference; unbinding is handled in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle items and unknown ids set b to false, so the
     * superclass also gets them and its answer is returned. Refresh saves the list position first
     * and then re-expands the playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio37640");
                Analytics.logEvent("Radio", "Refresh", null);
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat items are handled only when a playlist exists; without one the
                // superclass gets them.
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            // The share text prefers the service's now-playing text when the service has a track,
            // plus the uri if the item is shareable. Otherwise it uses the playlist's current
            // item, and if the result is still empty, listening_to with the app title.
            case R.id.share: {
                String string = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    // The no_track placeholder is never shared.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        string = this.getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (string.length() > 0) {
                            string = string + " ";
                        }
                        string = string + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    string = this.formatNowPlaying(this.playlist.getCurrentItem());
                }
                String shareText = string;
                if (string.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[] { AppTitles.getTitle(this, this.accentColor) });
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            if (!super.onOptionsItemSelected(menuItem)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Saves the list position and player state whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * Runs every time dialog 2 or 3 is shown, including when managed dialogs are restored after
     * recreation. For dialog 2 it fills five optional sections from the trackInfo fields. For
     * dialog 3 it starts the fetch for pendingItem, and the fetch's callbacks remove dialog 3 and
     * show dialog 2.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section follows one rule: heading, divider line and text become
                // VISIBLE (0), with the text set, when the field is non-empty, and all three
                // become GONE (8) otherwise.
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio37640.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
        }
        else if (n == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                final SourceType sourceType = pendingItem.type;
                // Live streams get listener statistics from RemoteTrackInfoTask. A uri that
                // already failed goes straight to showTrackInfo with empty stats.
                if (sourceType.isLiveStream()) {
                    if (this.isNewTrackInfoHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ActionListener() {
                            @Override
                            public void onStatsLoaded(final ListenerStats listenerStats) {
                                // remember a status page that gave no data so it is not queried again
                                if (listenerStats == null || listenerStats == ListenerStats.empty()) {
                                    Radio37640.this.lastBadHtml = pendingItem.uri;
                                }
                                Radio37640.this.showTrackInfo(pendingItem, listenerStats);
                            }
                        });
                        this.pendingTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(new String[] { pendingItem.uri });
                    }
                    else {
                        this.showTrackInfo(pendingItem, ListenerStats.empty());
                    }
                }
                else {
                    // Other items get tag metadata: AssetInfoTask reads a bundled asset and
                    // StreamInfoTask reads the uri.
                    this.pendingItem = pendingItem;
                    final MetadataCallback onTrackInfoReadyListener = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata md) { if (md == null) md = TrackMetadata.EMPTY; final String title = md.title, artist = md.artist, album = md.album, year = md.year;
                            Radio37640.this.pendingTask = null;
                            Radio37640.this.pendingItem = null;
                            Radio37640.this.removeDialog(3);
                            Radio37640.this.trackInfoTitle = (title != null && title.length() > 0) ? title : pendingItem.title;
                            Radio37640.this.trackInfoArtist = artist;
                            Radio37640.this.trackInfoAlbum = album;
                            Radio37640.this.trackInfoYear = year;
                            Radio37640.this.trackInfoShoutcast = "";
                            Radio37640.this.trackInfoDescription = pendingItem.description;
                            Radio37640.this.trackInfoScrollY = 0;
                            Radio37640.this.showingTrackInfo = true;
                            Radio37640.this.showDialog(2);
                        }
                    };
                    if (pendingItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(onTrackInfoReadyListener);
                        this.pendingTask = assetInfoTask;
                        try {
                            final String fileName = pendingItem.uri;
                            final String folder = this.playlist.folder;
                            // The asset path joins the playlist folder and the file name, so
                            // folder "tracks" with "a.mp3" opens "tracks/a.mp3"; a null or empty
                            // folder uses the name alone.
                            final String assetPath = (folder != null && !"".equals(folder)) ? (folder + "/" + fileName) : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(assetPath) });
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the fetch is abandoned and the
                            // progress dialog removed, so no track info appears.
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio37640.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(onTrackInfoReadyListener);
                        this.pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingItem.uri });
                    }
                }
            }
            else {
                // With no pendingItem there is nothing to fetch, so the progress dialog is removed
                // and the case is logged.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio37640.this.removeDialog(3);
                        }
                    });
                }
                Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ones setSoundWithPermission used. A first grant result of 0
     * (PERMISSION_GRANTED) continues with sound type 1, 2 or 4 and the stored row index. The
     * pending pair is cleared afterwards in every case, including denial and codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSoundType(this.pendingSoundType, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSoundType(this.pendingSoundType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsSoundType(this.pendingSoundType, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
    }

    /**
     * For expandable playlists it refreshes from the manager's last status: EXPANDED re-runs the
     * expansion, SAVED reloads the file with a one-day maximum age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Radio37640_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being handed over for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything that onCreate restores. The scroll offset is written only while dialog 2 is
     * showing, so otherwise it restores as 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with its START action and player type 3 unless it is bound or
     * already binding, binds the cache service, and registers the three local receivers. Each
     * receiver is registered only while its field is null, and onStop nulls them. The closing
     * refreshPlaybackUi has effect only once a service reference exists.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
            // 1 is BIND_AUTO_CREATE, which creates the service if it is not running.
            this.bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheBound) { this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1); }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. Cached views are dropped so
     * they are looked up again. audioService itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio37640_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) { this.unbindService(this.cacheConnection); this.cacheBound = false; }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.progressBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * backgroundRgb is the toolbar colour, where -1 means none, and it paints the music controls.
     * textColor goes to applyThemeColor, where -1 means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundRgb, final int textColor) {
        if (backgroundRgb != -1) {
            this.toolbarColor = backgroundRgb;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyThemeColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    static {
        // Static, so all instances share the helper created when the class loads.
        Radio37640.activityHelper = new MivorioActivity.ParentChecker();
        defaultEnabled = true;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every audio broadcast unless the service is on this activity's playlist, so playback
     * of another playlist does not touch these controls. State changes update the title, buttons,
     * blinking and time and then redraw the rows. Position changes update the bar and time,
     * now-playing changes update the title, and errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isPlaylistActive()) {
                if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 0);
                    // valueOf needs the STATE extra to name a PlayerState constant.
                    switch (AudioService.PlayerState.valueOf(stringExtra)) {
                        // Preparing shows the pause button and resets the time to 0:00 while the
                        // new track loads.
                        case Preparing: {
                            if (Radio37640.this.audioService != null) {
                                Radio37640.this.setTitleText(Radio37640.this.audioService.getNowPlayingText());
                            }
                            Radio37640.this.updatePlayButtons(true);
                            if (Radio37640.this.blinker != null && Radio37640.this.timeView != null) {
                                Radio37640.this.blinker.stop();
                                Radio37640.this.timeView.setVisibility(0);
                            }
                            if (progressBar != null) {
                                progressBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            Radio37640.this.refreshPlaybackUi();
                            Radio37640.this.updatePlayButtons(true);
                            if (Radio37640.this.blinker != null && Radio37640.this.timeView != null) {
                                Radio37640.this.blinker.stop();
                                Radio37640.this.timeView.setVisibility(0);
                                break;
                            }
                            break;
                        }
                        // Paused shows the play button and starts the time blinking.
                        case Paused: {
                            Radio37640.this.updatePlayButtons(false);
                            if (Radio37640.this.blinker != null) {
                                Radio37640.this.blinker.start();
                                break;
                            }
                            break;
                        }
                        // Stopped resets the bar and time and clears the title unless it already
                        // reads no_track.
                        case Stopped: {
                            if (Radio37640.this.progressBar == null) {
                                Radio37640.this.progressBar = (SeekBar) Radio37640.this.findViewById(R.id.seekbar);
                            }
                            if (Radio37640.this.progressBar != null) {
                                Radio37640.this.progressBar.setProgress(0);
                            }
                            Radio37640.this.setTimeText("0:00");
                            Radio37640.this.updatePlayButtons(false);
                            if (Radio37640.this.blinker != null && Radio37640.this.timeView != null) {
                                Radio37640.this.blinker.stop();
                                Radio37640.this.timeView.setVisibility(0);
                            }
                            if (Radio37640.this.statusText != null && !Radio37640.this.statusText.equals(getString(R.string.no_track))) {
                                Radio37640.this.setTitleText("");
                                break;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // The rows are redrawn after any state change so the row indicators follow the
                    // player.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action)) {
                    // A missing SEEK_POSITION extra reads as 0 and shows 0:00.
                    if (Radio37640.this.progressBar != null) {
                        final int intExtra = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                        Radio37640.this.progressBar.setProgress(intExtra);
                        Radio37640.this.setTimeText(TimeFormatter.format(intExtra));
                    }
                    else {
                        final int intExtra2 = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                        Radio37640.this.setTimeText(TimeFormatter.format(intExtra2));
                    }
                }
                else if ("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String stringExtra2 = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
                    // Empty text is replaced by no_track. While the service is stopped, any other
                    // text is blanked unless the title already reads no_track, matching the
                    // Stopped handling.
                    if (stringExtra2 == null || stringExtra2.length() == 0) {
                        stringExtra2 = getString(R.string.no_track);
                    }
                    else if (Radio37640.this.audioService != null && Radio37640.this.audioService.getState() == AudioService.PlayerState.Stopped && Radio37640.this.statusText != null && !Radio37640.this.statusText.equals(getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                    setTitleText(stringExtra2);
                }
                else if (!"com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is received but not acted on; only ERROR with a message
                    // changes the title.
                    final String stringExtra3 = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
                    if (stringExtra3 != null) {
                        Radio37640.this.setTitleText(stringExtra3);
                    }
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings each cache entry in line with the files on
     * storage and with the player, returning whether anything changed. onPostExecute then redraws
     * the rows once. It reads the playlist and services through the activity field, which must be
     * set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio37640 activity;

        @Override
        protected final Object doInBackground(final Object... array) {
            // Without both a playlist and a cache service, nothing is checked and false is
            // returned.
            final boolean ready = activity.playlist != null && activity.cacheService != null;
            boolean changed = false;
            if (ready) {
                final boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                final boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    final boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playlistActive) {
                        // When the service is on another playlist, AudioItem.empty() is used as
                        // the current item for the isCurrent comparisons.
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count; ++i) {
                        // Checked for each item, so a cancel from onStop ends the walk early; the
                        // changes made so far stay.
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            final boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem item = activity.cacheService.getItem(uri);
                                // A cached flag is cleared when storage is not mounted or the file
                                // is missing. For example, cached true with the file deleted gives
                                // setCached(uri, false) and changed true.
                                if (item.cached) {
                                    if (!(storageAvailable && activity.isCachedFile(item.fileName))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet marked cached becomes cached
                                    // when its file exists and is reset to NONE otherwise.
                                    if (storageAvailable && activity.isCachedFile(item.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the item read before the updates above.
                                final CacheItem.CacheState state = item.state;
                                // Queued downloads are started only while connected, and only for
                                // downloadable, non-live items.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current one becomes STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is marked STREAMING, PLAYING or PAUSED from the
                            // service. When the service is neither playing nor paused, the row is
                            // left as it is.
                            if (playlistActive && isCurrent) {
                                AudioCacheService audioCacheService = null;
                                CacheItem.CacheState cacheState = null;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        audioCacheService = activity.cacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        audioCacheService = activity.cacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService = activity.cacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setStatus(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run, and the play-state marks are
                    // left untouched.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < count; ++j) {
                        if (this.isCancelled()) {
                            break;
                        }
                        final AudioItem audioItem = activity.playlist.getItem(j);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem item2 = activity.cacheService.getItem(uri);
                                if (item2.cached) {
                                    if (storageAvailable && activity.isCachedFile(item2.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                }
                                else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFile(item2.fileName)) {
                                        activity.cacheService.setCached(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService audioCacheService2 = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // A cancelled task changes nothing; otherwise the rows are redrawn only when something
            // changed.
            final Boolean changed = (Boolean) o;
            if (!this.isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET".equals(action)) {}
            else if ("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR".equals(action)) {}
        }
    }

    /**
     * Applies playlist-manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with repeat OFF and the stored shuffle mode, carry over the service's position with
     * syncPlaylist and refresh the list. LOADED also saves the playlist and restarts the blinking
     * when the player is paused. NOT_LOADED falls back to expanding, and only an ERROR with status
     * ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it asks whether the service had no
                // playlist or held the previous one. Only in that case is the new playlist set on
                // the service afterwards.
                final boolean b = Radio37640.this.audioService != null && (Radio37640.this.audioService.getPlaylist() == null || Radio37640.this.audioService.getPlaylist().isSamePlaylist(Radio37640.this.playlist));
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode = getPlaylistMode();
                final Playlist currentPlaylist = Radio37640_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio37640.this.playlist = currentPlaylist;
                    Radio37640.this.playlist.repeatMode = off;
                    Radio37640.this.playlist.shuffleMode = playlistMode;
                    Radio37640.this.syncPlaylist(Radio37640.this.playlist);
                    Radio37640.this.refreshTrackList();
                    // The loaded playlist is written back straight away.
                    Radio37640.this.savePlaylist();
                    if (b) {
                        Radio37640.this.audioService.setPlaylist(Radio37640.this.playlist);
                        Radio37640.this.audioService.playerType = 3;
                    }
                    Radio37640.this.refreshPlaybackUi();
                    if (Radio37640.this.audioService != null && Radio37640.this.isPlaylistActive() && Radio37640.this.audioService.getState() == AudioService.PlayerState.Paused && Radio37640.this.blinker != null) {
                        Radio37640.this.blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or rejected file leads to a fresh expansion.
                Radio37640.this.expandPlaylist();
            }
            else if ("com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean b2 = Radio37640.this.audioService != null && (Radio37640.this.audioService.getPlaylist() == null || Radio37640.this.audioService.getPlaylist().isSamePlaylist(Radio37640.this.playlist));
                final Playlist.RepeatMode off2 = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistMode2 = getPlaylistMode();
                final Playlist currentPlaylist2 = Radio37640_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Radio37640.this.playlist = currentPlaylist2;
                    Radio37640.this.playlist.repeatMode = off2;
                    Radio37640.this.playlist.shuffleMode = playlistMode2;
                    Radio37640.this.syncPlaylist(Radio37640.this.playlist);
                    Radio37640.this.refreshTrackList();
                    if (b2) {
                        Radio37640.this.audioService.setPlaylist(Radio37640.this.playlist);
                        Radio37640.this.audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager had no playlist to deliver.
                Radio37640.this.stopRefreshAnimation();
            }
            else if (!"com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is received but not acted on; a missing STATUS extra leaves the
                // ERROR unhandled.
                final String stringExtra = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistStatus value = PlaylistStatus.valueOf(stringExtra);
                    switch (value) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Radio37640.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
