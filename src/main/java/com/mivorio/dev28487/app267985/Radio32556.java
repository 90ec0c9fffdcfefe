/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService and file caching through a bound AudioCacheService. The
 * playlist is either built at once from four resource arrays or, when those arrays call for
 * expansion, requested from Radio32556_PlaylistManager. The manager answers with local broadcasts:
 * LOADED, or NOT_LOADED followed by EXPAND and then EXPANDED. onStart binds both services and
 * registers three broadcast receivers, and onStop undoes all of it, so every callback here runs
 * only between those two calls. Ringtone setting and track-info lookups are multi-step flows that
 * keep their progress in fields (pendingPermissionType/pendingTrackIndex,
 * pendingAudioItem/pendingTask), because permission results, settings screens and background tasks
 * return later.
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
import android.support.v4.content.ContextCompat;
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

/**
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist adapter. Those callbacks all end in playTrackAt, in the
 * service intents sent from onClick, or in the context-menu dispatch in onContextItemSelected.
 */
public class Radio32556 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
    private static boolean usingTestAds = true;

    /**
     * Static, so one checker is shared by every instance. isParentReachable asks it, with the key
     * "material", whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    // Dialogs
    private final static int TRACK_INFO_DIALOG_ID = 0x2;
    /**
     * These two ids select the managed dialog in onCreateDialog and onPrepareDialog.
     * GET_TRACK_INFO is the indeterminate progress dialog shown while details are fetched, and
     * TRACK_INFO shows the result that showTrackInfo collected.
     */
    private final static int GET_TRACK_INFO_DIALOG_ID = 0x3;
    
    /**
     * Each of the three sound-type ids serves as the request code for
     * ActivityCompat.requestPermissions and as the stored pendingPermissionType value.
     * onRequestPermissionsResult and requestStoragePermission map each one back to a
     * RingtoneManager type.
     */
    private final static int RINGTONE_PERMISSION_ID = 0x01;
    private final static int NOTIFICATION_PERMISSION_ID = 0x02;
    private final static int ALARM_SOUND_PERMISSION_ID = 0x03;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * the ringtone flow.
     */
    private final static int PERMISSION_WRITE_SETTINGS = 0x32;

    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE_ID = 0x1;
    /**
     * onCreateItemContextMenu adds entries in the track info, ringtone, notification, alarm and
     * share groups. onContextItemSelected also dispatches the download, cancel, play, pause, stop,
     * reset and cache-delete groups.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND_ID = 0x2;
    private static final int MENU_GROUP_SET_ALARM_SOUND_ID = 0x3;
    private static final int MENU_GROUP_SHARE_TRACK_ID = 0x4;
    private static final int MENU_GROUP_GET_TRACK_INFO_ID = 0x6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_ID = 0xb;
    private static final int MENU_GROUP_DOWNLOAD_ID = 0xc;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD_ID = 0xd;
    private static final int MENU_GROUP_PLAY_TRACK_ID = 0xe;
    private static final int MENU_GROUP_RESUME_TRACK_ID = 0xf;
    private static final int MENU_GROUP_PAUSE_TRACK_ID = 0x10;
    private static final int MENU_GROUP_STOP_TRACK_ID = 0x11;
    private static final int MENU_GROUP_RESET_TRACK_ID = 0x12;
    private static final int MENU_GROUP_DELETE_CACHE_ID = 0x13;
    
    // UI stuff
    private int toolbarColor;
    
    // UI state
    private String statusText;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Most playback code checks
     * it for null because the bind completes asynchronously after onStart.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Becomes true only once cacheConnection reports the connection, and false on disconnect or in
     * onStop. onStart binds the cache service only while it is false.
     */
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created anew on each cache-service connection and cancelled in onStop. Its loop checks
     * isCancelled between items, so cancelling stops it at the next item.
     */
    private CacheSyncTask cacheSyncTask;
    
    // Track info dialog stuff
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description. It is captured in onSaveInstanceState, reset to 0
     * by showTrackInfo and applied with a posted scrollTo once the dialog is laid out.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings hold what the TRACK_INFO dialog displays. showTrackInfo writes
     * them, and onSaveInstanceState and onCreate carry them across recreation, so the dialog can
     * be rebuilt without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. Saved as "GettingTrackInfo" when non-null, so after
     * recreation onCreate treats it as a track-info request still in progress.
     */
    AudioItem pendingAudioItem;
    /**
     * Fetch task running behind the progress dialog. Cancelling the dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose stats came back null or empty. isNewBadHtml returns false
     * for it, so the next info request for that stream skips the network fetch. Volatile, and
     * saved in the instance state as "LastBad7Html".
     */
    volatile String lastBadHtml;
    
    // From playlist manager
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts as soon as both the playlist and the service are available. Both
     * consumers, the service connection and refreshPlaylistView, clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Only set in onCreateOptionsMenu while needRefreshAction holds; null otherwise. Progress
     * requests made while it is null are remembered in startProgressOnReady instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the refresh menu item existed. onCreateOptionsMenu
     * replays it, and it survives recreation through the saved state.
     */
    private boolean startProgressOnReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the details dialog until OK or cancel closes it.
     * onPrepareDialog fills the view only while it holds.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen lists. When the service already holds an equivalent list,
     * onServiceConnected replaces this with the service's instance so both work on the same
     * current index.
     */
    private Playlist playlist;
    private TrackInfoLoader cacheBinding;

    // UI elements
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Cleared in onStop and in playTrackAt. updatePlaybackUi reloads the title from the service
     * only while this is null, so clearing it forces a title refresh on the next update.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * -1 until onCreate fills it from AppTitles.getTitleIndex. The share actions use it to fall
     * back to the station title when no track text is available.
     */
    int defaultStationId = -1;

    // For ringtones/sounds
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    
    // UI state
    private PlayerMode playerPreferences = PlayerMode.STREAM;
    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    
    // State stuff
    private int themeColor = 0xdfffffff;
    private int themeAccentColor = 0xdfffffff;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a second onStart or play request made before the
     * connection arrives does not bind again. onStop clears it along with serviceBound.
     */
    private boolean serviceStarted = false;
    /**
     * The ringtone, notification and alarm entries appear in the context menu only when their flag
     * is true, and the matching actions check the flag again. Sharing is on by default.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each ticker run to alternate the elapsed-time view between visible and invisible.
     */
    private boolean progressBlink = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructed the activity. showTrackInfo uses it to run dialog work there whichever thread
     * delivers the result.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh launch.
     * It takes priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;

    // Service connections  
    
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Assumes the service returns a ServiceBinder. Its serviceReference is dereferenced on
            // every connection, and the result may be null, which the checks below handle.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            
            // While the service is paused on this playlist, the blink ticker is stopped so the
            // time display stops flashing.
            if ((audioService != null) && isPlayingOurPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (progressTicker != null) {
                    progressTicker.stop();
                }
            }
            
            // Reconciles the two playlists. If the service holds none, it gets ours without auto
            // start. If it holds an equivalent one, this screen adopts the service's instance and
            // points the adapter at it, so row highlighting follows the service's current track.
            // If it holds a different playlist, nothing is changed here.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSamePlaylist(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }
                // Auto start?
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            audioCacheBound = true;
            // Runs in this order: "audio_cache.dat" is selected, then "Radio32556_cache.dat" is
            // merged, and only then does the sync task read item states from the service.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio32556_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The activity is assigned before execute because doInBackground reads the playlist
            // and both services through this field.
            cacheSyncTask.activity = Radio32556.this;
            cacheSyncTask.execute();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // Clears the flag, so the next onStart binds the cache service again.
            cacheBinding = null;
        }
    };

    // Progress stuff 
    private Blinker progressTicker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(progressBlink ? View.VISIBLE : View.INVISIBLE);
                progressBlink = !progressBlink;
            }
        }
    });  
    
    /**
     * Reads the service position, moves the seek bar and prints the elapsed time, then reposts
     * itself after 1000 ms while the service is playing. The chain therefore ends by itself once
     * playback halts, and updatePlaybackUi restarts it. A position of -1 means no position, and
     * the text shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
        
    }
    
    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED triggers expansion, and an ERROR with status ERROR_EXPANDING hides the
     * refresh progress. PLAYLIST_SAVED causes no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) 
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playAfter is worked out before the playlist field is replaced, because isSamePlaylist()
                // has to compare the service's playlist with the one this screen held until now.
                // Computed after the swap, it would test against the new list instead.
                boolean playAfter = ((audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Loaded lists always start with repeat off, and take the shuffle mode from the
                // saved preference through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio32556_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copy to service
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded list is written back through the manager under the same file
                    // name.
                    savePlaylistFile();
                    if (playAfter) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingOurPlaylist() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (progressTicker != null) {
                            progressTicker.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from resources. expandPlaylist
                // also shows the refresh progress until EXPANDED or an expansion error arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation steps as for LOADED, except that nothing is saved here, since
                // the expand request already asked the manager to save after expanding. The
                // progress is hidden even when the manager returns no playlist.
                boolean playAfter = ((audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio32556_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Copy to service
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playAfter) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if (!"com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errStr = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
                if (errStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev28487.app267985.SetRingtoneService.ERROR".equals(action);
            }
        }
        
    }
    
    /**
     * Applies AudioService broadcasts to the controls, but only while the service is playing this
     * screen's playlist. The check comes first, so state, position, text and error broadcasts
     * about another playlist are all ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingOurPlaylist()) {
                return;
            }
            
            if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf requires the STATE extra to hold the exact name of an
                // AudioService.PlayerState constant.
                String stateStr = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 0);
                
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    // Preparing shows the pause button, starts the blinking time display, and
                    // resets the seek bar and time to zero before any position arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi also schedules progressUpdater, which then keeps the
                        // seek bar moving once a second while playback lasts.
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (progressTicker != null) {
                            progressTicker.stop();
                        }
                        break;
                    // onStop clears seekBar, so it is looked up again before being reset. The
                    // title is blanked unless it already shows the "no track" text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (progressTicker != null && timeCurrentView != null) {
                            progressTicker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                
                // Every state change redraws all rows, so each row's play/pause status matches the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which shows as the start of the
                    // track.
                    int pos = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String npText = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" string. Non-empty text that arrives
                // while the service is stopped is blanked, unless the title already reads "no
                // track".
                if ((npText == null) || (npText.length() == 0)) {
                    npText = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) && 
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    npText = "";
                }
                setTrackTitle(npText);
            } else if (!"com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action)) {
                // An ERROR broadcast shows its message in the title line. TRACK_CHANGED matches
                // none of the branches and changes nothing.
                String m = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
                if (m != null) {
                    setTrackTitle(m);
                }
            }
        }
        
    }

    /**
     * Background pass that makes the cache records for each playlist item agree with the files on
     * disk and with the player's state. doInBackground reports whether any record changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio32556 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Sampled once before the loop. Queued downloads are started only when a
                // connection exists at that moment.
                boolean connected = NetworkState.isConnected();
                // Sync with current service?
                if (activity.audioService != null) {
                    // When the service is playing a different playlist, current is
                    // AudioItem.empty(). Every player-state update below also requires
                    // isOurPlaylist, so no item of this list is marked as playing in that case.
                    boolean isOurPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = isOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Checked before each item, so cancel(true) from onStop ends the pass at
                        // the next item.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            boolean isCurrent = ai.isSameAs(current);
                            // Sync cache status
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    // A record flagged cached keeps the flag only if it names a
                                    // non-empty file that exists at the service's path. Otherwise
                                    // the flag is cleared.
                                    boolean fileOK = activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getPath(ci.fileName)).exists();
                                    if (!fileOK) {
                                        changed = true;
                                        activity.audioCacheService.setCached(uri, false);
                                    }
                                } else {
                                    CacheItem.CacheState status = ci.state;
                                    // A DOWNLOADED record that is not yet flagged cached becomes
                                    // cached when its file exists, or falls back to NONE when the
                                    // file is missing.
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileOK = activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getPath(ci.fileName)).exists();
                                        if (fileOK) {
                                            changed = true;
                                            activity.audioCacheService.setCached(uri, true);
                                        } else {
                                            changed = true;
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                                CacheItem.CacheState state = ci.state;
                                // QUEUED items are handed to the downloader only when online,
                                // downloadable, and not live streams.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (ai.isDownloadable() && !ai.type.isLiveStream()) {
                                        activity.audioCacheService.download(ai.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record left as PLAYING or STREAMING for an item the
                                    // service is not currently playing from this list is reset to
                                    // STOPPED.
                                    if (!isOurPlaylist || !isCurrent) {
                                        changed = true;
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // For the service's current item the record mirrors the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused, and
                            // unchanged when stopped.
                            if (isOurPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    changed = true;
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    changed = true;
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    // No service sync
                    int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String uri = ai.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem ci = activity.audioCacheService.getItem(uri);
                                if (ci.cached) {
                                    boolean fileOK = activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getPath(ci.fileName)).exists();
                                    if (!fileOK) {
                                        changed = true;
                                        activity.audioCacheService.setCached(uri, false);
                                    }
                                } else {
                                    CacheItem.CacheState status = ci.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileOK = activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getPath(ci.fileName)).exists();
                                        if (fileOK) {
                                            changed = true;
                                            activity.audioCacheService.setCached(uri, true);
                                        } else {
                                            changed = true;
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The changed flag is boxed because the task is raw-typed and returns Object.
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. A cancelled task or a pass with no changes leaves the list
            // untouched.
            boolean changed = ((Boolean) result).booleanValue();
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Builds the share text for one item: the title, then artist, album and year in parentheses as
     * far as they are non-empty, then the URI when the item is shareable. For example, title
     * "Night", empty artist, album "Live" and year "2001" give "Night (Live, 2001)". With no
     * title, only the URI is used. The text is finally formatted into the listening_to string,
     * even when it is "".
     */
    private String buildNowPlayingText(AudioItem ai) {
        String txt = "";
        if (ai != null) {
            String name = ai.title;
            if (name == null || name.length() == 0) {
                name = ai.uri;
                if (name != null && name.length() > 0) {
                    txt = ai.uri;
                }
            } else {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addAlbum = (album != null) && (album.length() > 0);
                boolean addYear = (year != null) && (year.length() > 0);
                if (addArtist || addAlbum || addYear) {
                    name += " (";
                    if (addArtist) {
                        name += artist;
                        if (addAlbum) {
                            name += ", " + album;
                        }
                        if (addYear) {
                            name += ", " + year;
                        } 
                    } else if (addAlbum) {
                        name += album;
                        if (addYear) {
                            name += ", " + year;
                        }
                    } else if (addYear) {
                        name += year;
                    }
                    name += ")";
                }
                txt = name;
                if (ai.isShareable()) {
                    if (txt.length() > 0) {
                        txt += " ";
                    }
                    txt += ai.uri;
                }
            }
        }
        return getString(R.string.listening_to, txt);
    }
    
    /**
     * Second step of the ringtone flow. The type and row are stored first, because the rationale
     * dialog and the system prompt answer later. If access is already granted, the sound is set at
     * once and the pending values are cleared. Otherwise the request code is the type id, and
     * onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void requestStoragePermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system advises showing a rationale, the user confirms first. OK
                // requests the permission with the stored type as request code, and Cancel, the
                // back key or a tap outside drop the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio32556.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps each permission id to its RingtoneManager type. Any other id sets nothing but
            // still clears the pending values.
            switch (type) {
                case RINGTONE_PERMISSION_ID:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_ID:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_ID:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the playlist manager to load the saved JSON file, passing maxAge so the manager can
     * decide whether the file is recent enough. The answer comes back to PlaylistManagerReceiver
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent msg = new Intent("com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.action.LOAD", null,
                this, Radio32556_PlaylistManager.class);
        msg.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio32556_playlist.json");
        msg.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(msg);
    }

    /**
     * Final step of the track-info flow. The pending task and item are cleared at once. The rest
     * runs on the handler because the stats arrive from task callbacks: the progress dialog is
     * removed, the dialog fields are filled and the details dialog is shown.
     */
    void showTrackInfo(final AudioItem ai, final ListenerStats stats) {
        pendingTask = null;
        pendingAudioItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG_ID);
                    // Stats are compared by reference with ListenerStats.empty(). When there are
                    // no stats, only the item title is shown and the listener section stays empty,
                    // which hides it in onPrepareDialog.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = ai.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSep = System.getProperty("line.separator");
                        // With stats, a non-empty song title is appended to the item title after a
                        // blank line. Online status (any non-zero status), listener counts, peak,
                        // maximum and bitrate go into the listener section, one per line.
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = ai.title + lineSep + lineSep + stats.getSongTitle();
                        } else {
                            trackInfoTitle = ai.title;
                        }
                        StringBuilder sb = new StringBuilder();  
                        sb.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));  
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
                        sb.append(lineSep);
                        sb.append(getString(R.string.metadata_bitrate, stats.bitrate));
                        trackInfoShoutcast = sb.toString();          
                    }
                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden for items shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = ai.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);

                    // The label depends on whether the URI differs from lastBadHtml. The
                    // remote-stats listener sets lastBadHtml before calling in when no stats came
                    // back, so an empty result logs the "Invalid" label.
                    Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(ai.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }
    
    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be
     * different objects. It also persists the name under PLAYLIST_MODE, where getPlaylistMode
     * finds it first. commit writes synchronously, and a null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist ps = audioService != null ? audioService.getPlaylist() : null;
        if (ps != null) {
            ps.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    /**
     * Sets the mode on the service, on this screen's playlist and in REPEAT_MODE. As with shuffle,
     * a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }
    
    private void showConfirmDialog(String msg, 
            DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by the which argument. Dismissing
        // with back or an outside tap goes to cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }    
    
    /**
     * The pause button shows only when isPlaying is true and the service holds this screen's
     * playlist; otherwise the play button shows. For example, if the service is playing another
     * station, this screen still offers play. Missing buttons are looked up lazily.
     */
    void updatePlayButtons(boolean isPlaying) {
        boolean ourPlaylist = isPlaying && isPlayingOurPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (ourPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (ourPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * True for any non-null URI that differs from lastBadHtml. A null URI yields false.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    
    /**
     * First step of the ringtone flow on systems that restrict writing settings. After
     * confirmation, the system write-settings screen for this package opens, and onActivityResult
     * continues with requestStoragePermission if the permission was granted. Refusing or
     * cancelling drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
                        startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Copies the playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist apl = audioService.getPlaylist();
            if (apl != null) {
                // Called for every sync in which the service already holds a playlist, before the
                // comparison below.
                Playlist.reset();
                // When the service already holds this screen's playlist object, no index matching
                // is needed and only the player state is copied. A service playlist that differs
                // and is not equivalent is left alone, and the method returns without handing over
                // the new list.
                if (!apl.isSameObject((Object) playlist)) {
                    if (!apl.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Make sure current track in original is current track in new
                    int aindex = apl.getCurrentIndex();
                    // The index is kept when it still points at the service's current item.
                    // Otherwise the item is looked up in the new list by identity, then by URI.
                    // For example, with the current track at index 4 in the old list and its URI
                    // at index 2 in the new one, the new current index becomes 2. If it is not
                    // found, -1 is rejected by isValidIndex and the new list keeps its own index.
                    if (aindex == -1 || !AudioItem.areSame(apl.getItem(aindex), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            aindex = newPlaylist.indexOf(ai);
                            if (aindex == -1) {
                                aindex = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            aindex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(aindex)) {
                        newPlaylist.setCurrentIndex(aindex);
                    }
                }
                // The player state is copied so savePlaylistPosition can store it with the current
                // index.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * With -1 the color comes from the toolbar theme's text color. If no toolbar theme attribute
     * resolves, themeColor keeps its previous value. The accent is then derived from the theme,
     * and the play, pause and stop icons and both text views are tinted with themeColor.
     */
    private void applyThemeColors(int baseColor) {
        if (baseColor == -1) {
            // Try to load from theme
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                themeColor = baseColor;
            }
        } else {
            // Use supplied color
            themeColor = baseColor;
        }
        themeAccentColor = themeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(themeColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream, and that a phone exists when a ringtone is
     * requested. Each failure shows a long toast and stops. On success SetRingtoneService receives
     * the item, the playlist folder and the type, and its result comes back as a local broadcast.
     */
    private void setRingtoneFromItem(int idx, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(idx) ? playlist.getItem(idx) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }
    
    /**
     * Looks the view up again when needed, because nothing else assigns it until first use. If the
     * layout has no such view, the call does nothing.
     */
    void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }
    
    /**
     * Moves this playlist's cursor, takes the item from the adapter and hands the playlist to the
     * service without auto start before sending the play action with TRACK_INDEX. The adapter must
     * already be set, since a null item sends nothing. Clearing trackTitleView makes
     * updatePlaybackUi reload the title, and if the service is not yet bound, the play intent is
     * also used to bind it.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem ai = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (ai != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent msg = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            msg.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", index);
            startService(msg);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(msg, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }
    
    /**
     * statusText is stored even when the view is missing, because onSaveInstanceState saves it and
     * the Stopped and text-changed handlers compare against it.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * Only the three RingtoneManager types used in this activity have labels. Any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) 
    {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }
    
    /**
     * Lower-cases the type string, giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }
    
    private void expandPlaylist() {
        Intent msg = new Intent("com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio32556_PlaylistManager.class);
        // The playlist built here goes to the manager through setCurrentPlaylist before the EXPAND
        // intent starts. The four resource arrays are passed by id, along with the same file name
        // that loadPlaylist and savePlaylistFile use.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio32556/radio_playlist_267985_28487_32556";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio32556_PlaylistManager.setCurrentPlaylist(builder.build());
        msg.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio32556_track_files);
        msg.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio32556_track_titles);
        msg.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio32556_track_descriptions);
        msg.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio32556_track_types);
        msg.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio32556_playlist.json");
        msg.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msg);
        // The progress stays visible until a PLAYLIST_EXPANDED broadcast or an ERROR with status
        // ERROR_EXPANDING hides it.
        showRefreshProgress();
    }
    
    /**
     * Attaches an adapter on first use and otherwise swaps the playlist into the existing adapter.
     * It then scrolls to the row stored by savePlaylistPosition, and finally resolves any pending
     * auto play. Without a RecyclerView nothing happens.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // Switch to new playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio32556));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Scroll to saved position
        SharedPreferences stateEditor = getPreferences(MODE_PRIVATE);
        if (stateEditor != null) {
            int pos = stateEditor.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        
        // Auto play starts only when the service is stopped, or paused on a different playlist, so
        // it never interrupts playback of this list or of a playing station. The flags are cleared
        // even when playback was not started.
        if (playlist != null && audioService != null) {                  
            if (autoPlayTrack >= 0) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }               
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isOurPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }
    
    /**
     * Private preferences file holding the PLAYLIST_MODE and REPEAT_MODE names that the mode
     * setters write.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * The saved preference wins, then this screen's playlist, then the service, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            String savedMode = preferences.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0. It also
     * stores the player state and current index when a playlist exists. These are the activity's
     * own preferences, read back by refreshPlaylistView.
     */
    void savePlaylistPosition() {
        // Save list position        
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences stateEditor = getPreferences(MODE_PRIVATE);
            if (stateEditor != null) {
                SharedPreferences.Editor editor = stateEditor.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True only when the service is connected, this screen has a playlist, and the two playlists
     * are equivalent under isSamePlaylist.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /**
     * The runtime write-settings check exists from API level 23. Older systems are treated as
     * allowing it.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE rules a phone out.
     */
    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it remembers the
     * request for onCreateOptionsMenu.
     */
    void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
        } else {
            startProgressOnReady = true;
        }
    }
    
    /**
     * Also clears any deferred request, so a menu created later does not start the progress.
     */
    void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }
    
    /**
     * Does nothing unless the service is playing this screen's playlist. The title is fetched only
     * while trackTitleView is null. The time is shown, with -1 as "0:00", and progressUpdater is
     * scheduled while playing. The play/pause buttons follow the service's playing flag.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingOurPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }
    
    /**
     * The manager gets the playlist through setCurrentPlaylist before the SAVE intent starts. The
     * file name is the same one that loadPlaylist reads.
     */
    private void savePlaylistFile() {
        Intent msg = new Intent("com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.action.SAVE", null,
                this, Radio32556_PlaylistManager.class);
        msg.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio32556_playlist.json");
        Radio32556_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio32556");
    }

    // Context menu
    
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(MENU_GROUP_GET_TRACK_INFO_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularPhone()) {
                menu.add(MENU_GROUP_SET_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_SET_ALARM_SOUND_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE_TRACK_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio32556_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen: if writing is now allowed and a request is
        // still pending, the flow continues to the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (this.pendingPermissionType != -1 && 
                        this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingPermissionType,
                            this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() 
    {
        super.onBackPressed();
    }
    
    // For play button
    @Override
    public void onClick(View v){
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent msg = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                msg.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                msg.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                startService(msg);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio32556");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a press from that state switches to
            // SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Without a
            // playlist it starts from OFF.
            Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                rm = playlist.repeatMode;
            }
            switch (rm) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Track menu items carry the playlist position as their item id and the action as their
        // group id, as set up in onCreateItemContextMenu. An id of -1 marks an item that belongs
        // to no track.
        int idx = item.getItemId();
        if (idx == -1) {
            // Menu item is not playlist-specific
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Stores the item and opens the progress dialog. onPrepareDialog then starts the
            // matching fetch.
            case MENU_GROUP_GET_TRACK_INFO_ID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(idx);
                    if (ai != null) {
                        ai.type.isLiveStream();
                        pendingAudioItem = ai;
                        showDialog(GET_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;
            case MENU_GROUP_SET_RINGTONE_ID:
                // Each sound action checks its feature flag again. Writing system settings is
                // secured first, then storage access, and both steps carry the type and row in the
                // pending fields.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(RINGTONE_PERMISSION_ID, idx);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_ID, idx);
                    }
                }
                return true;
            case MENU_GROUP_SET_NOTIFICATION_SOUND_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(NOTIFICATION_PERMISSION_ID, idx);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_ID, idx);
                    }
                }
                return true;
            case MENU_GROUP_SET_ALARM_SOUND_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ALARM_SOUND_PERMISSION_ID, idx);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_ID, idx);
                    }
                }
                return true;
            case MENU_GROUP_SHARE_TRACK_ID:
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(idx);
                        if (ai != null) {
                            String linkTxt = buildNowPlayingText(ai);
                            // Falls back to the station title when the item text is empty.
                            if (linkTxt.length() == 0) {
                                linkTxt = getString(R.string.listening_to, AppTitles.getTitle(this, defaultStationId));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, linkTxt);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                return true;
            case MENU_GROUP_DOWNLOAD_AND_PLAY_ID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(idx);
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        // Two separate codes from RequestCodes.next() keep the play and reload
                        // PendingIntents distinct. The play intent carries the index, player type,
                        // playlist id, manager preferences name, title, and a pending load intent
                        // for the playlist file.
                        int requestCode = RequestCodes.next();
                        Playlist pl = this.playlist;
                        String title = ai.title;
                        Intent msg = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY", null, this, AudioService.class);
                        msg.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", idx);
                        msg.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            msg.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", pl.id);
                        }
                        msg.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX", Radio32556_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            msg.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", title);
                        }
                        Intent plIntent = Radio32556_PlaylistManager.createLoadIntent(this, "Radio32556_playlist.json");
                        msg.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), plIntent, 0));
                        PendingIntent playTrack = PendingIntent.getService(this, requestCode, msg, 0);
                        if (playTrack == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download is started directly with
                        // playTrack. Otherwise the DOWNLOAD intent asks the cache service to fire
                        // playTrack when the file is finished.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(ai.uri, false, true, playTrack);
                        } else {
                            // Play as soon as file finished downloading
                            Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", ai.uri);
                            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", playTrack);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio32556");
                    }
                }
                return true;
            case MENU_GROUP_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(idx);
                    // Only downloadable, non-live items are fetched. When the cache service is not
                    // bound, an intent starts the download with AUTOPLAY false.
                    if (ai != null && ai.isDownloadable() && !ai.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(ai.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", ai.uri);
                            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case MENU_GROUP_CANCEL_DOWNLOAD_ID:
                // Cancelling works only through a bound cache service. Without it the selection is
                // consumed with no effect.
                if (playlist != null && audioCacheService != null) {
                    AudioItem ai = playlist.getItem(idx);
                    if (ai != null) {
                        audioCacheService.cancelDownload(ai.uri);
                    }
                }
                return true;
            case MENU_GROUP_PLAY_TRACK_ID:
            case MENU_GROUP_RESUME_TRACK_ID:
                playTrackAt(idx);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio32556");
                return true;
            case MENU_GROUP_PAUSE_TRACK_ID:
                // Pause and stop apply only when the row is the current track of the playlist the
                // service is playing. For any other row the selection is consumed without effect.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case MENU_GROUP_STOP_TRACK_ID:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case MENU_GROUP_RESET_TRACK_ID:
                if ((audioService != null) && (playlist != null)) {
                    boolean invalidated = false;
                    // On the playing track the player is reset and the stored progress is set to
                    // 0. On any other row only the stored progress is set to 0, and only with the
                    // cache service bound. The rows are redrawn only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getTrackUri(idx), 0);
                        }
                        invalidated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getTrackUri(idx), 0);
                        invalidated = true;
                    }
                    if (invalidated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deleted through the bound cache service, or through a DELETE intent when not bound.
            case MENU_GROUP_DELETE_CACHE_ID:
                if (playlist != null) {
                    AudioItem ai = playlist.getItem(idx);
                    if (ai != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(ai.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", ai.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
       
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio32556_activity_title);
        
        // The controls layout is inflated into the stub. With NO_ID as inflated id, the inflated
        // root keeps the id given in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        
        // Recycler view
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only filled when still -1.
        if (defaultStationId == -1) {
            defaultStationId = AppTitles.getTitleIndex(this);
        }
        
        // Get prefs

        boolean wasShowingTrack = false;
        // Restores the track-info dialog fields, the status text and the refresh flags. A pending
        // item counts as a dialog that was showing, which later makes loadPlaylist use a max age
        // of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasShowingTrack = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                wasShowingTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreation after rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        
        autoPlayPending = false;
        
        // When the manager is idle, an expandable list is requested from it with a max age of
        // 86400000 ms (24 hours), or 0 when a track-info dialog was involved. Otherwise the
        // playlist is built at once from the resource arrays. When the manager is already busy,
        // its pending broadcast will deliver the list, and only the flags and the progress are set
        // here.
        if (!Radio32556_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio32556_track_types, R.array.Radio32556_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !wasShowingTrack ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio32556/radio_playlist_267985_28487_32556";
                Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Radio32556_track_files, R.array.Radio32556_track_titles,
                        R.array.Radio32556_track_descriptions, R.array.Radio32556_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio32556_track_types, R.array.Radio32556_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio32556_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to read the color from the toolbar theme.
        this.applyThemeColors(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Managed dialogs are created once and reused until removeDialog. onPrepareDialog fills
        // them on every show.
        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a later save does not
                            // restore the dialog.
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case GET_TRACK_INFO_DIALOG_ID: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request creates it fresh. Without a task, the cancel only dismisses it.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){                   
                    @Override
                    public final void onCancel(DialogInterface dialog){
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingAudioItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its icon, or removed when sharing is
        // disabled.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists, and any progress requested earlier
        // is started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    
    @Override
    public void onDelayedAdLoad() 
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
        
    @Override
    protected void onDestroy()
    {
        // The track-info fetch is cancelled so its callback does not open a dialog on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean handled = false;
        switch (item.getItemId()) {
            // The list position is saved first, so the refreshed list scrolls back to the same
            // row.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio32556");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so the superclass also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                    setRepeatMode(rm, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String linkTxt = "";
                // Prefers the service's now-playing text unless it is the "no track" string, then
                // appends the URI of a shareable current item. Without a track it uses the
                // playlist's current item, and with neither it uses the station title.
                if (audioService != null && audioService.hasTrack()) {
                    String npText = audioService.getNowPlayingText();
                    if ((npText != null) && (npText.length() > 0) && !npText.equals(getString(R.string.no_track))) {
                        linkTxt = getString(R.string.listening_to, npText);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isShareable()) {
                        if (linkTxt.length() > 0) {
                            linkTxt += " ";
                        }
                        linkTxt += ai.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    linkTxt = buildNowPlayingText(playlist.getCurrentItem());
                } 
                if (linkTxt.length() == 0) {
                    linkTxt = getString(R.string.listening_to, AppTitles.getTitle(this, defaultStationId));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, linkTxt);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item) ? true : false;
        } else {
            return true;
        }
    }
    
    @Override
    protected void onPause() 
    {
        // Saves the scroll position whenever the screen leaves the foreground.
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog, so each track-info request starts a new fetch here.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case GET_TRACK_INFO_DIALOG_ID:
                if (pendingAudioItem != null) {
                    final AudioItem ai = pendingAudioItem;
                    // For live streams, remote listener stats are fetched unless this URI already
                    // returned none last time. An empty or null result marks the URI in
                    // lastBadHtml before the dialog is shown.
                    if (ai.type.isLiveStream()) {
                        if (isNewBadHtml(ai.uri)) {
                            // Get shoutcast info
                            pendingAudioItem = ai;
                            RemoteTrackInfoTask.ActionListener listener = new RemoteTrackInfoTask.ActionListener() {
                                @Override
                                public void onStatsLoaded(ListenerStats stats) {
                                    if (stats == null || stats == ListenerStats.empty()) {
                                        lastBadHtml = ai.uri;
                                    }
                                    showTrackInfo(ai, stats);
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{ai.uri});
                        } else {
                            showTrackInfo(ai, ListenerStats.empty());
                        }
                    } else {
                        // Non-live items get their details from the file itself. Assets are read
                        // through a file descriptor and other URIs by StreamInfoTask, both
                        // reporting to the same callback.
                        pendingAudioItem = ai;
                        MetadataCallback listener = new Radio32556$16(this, ai);
                        if (ai.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                String uri = ai.uri;
                                String folder = playlist.folder;
                                // The asset path is the playlist folder joined to the URI. For
                                // example, folder "radio" and URI "a.mp3" give "radio/a.mp3", and
                                // a null or empty folder leaves "a.mp3".
                                String assetUri = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                            } catch (IOException ex) {
                                // If the asset cannot be opened, the pending state is dropped and
                                // the dialog opens with the item's own fields and no stats.
                                ex.printStackTrace();  
                                pendingTask = null;
                                pendingAudioItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(ai, ListenerStats.empty());
                                        }              
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                    }
                } else {
                    // The removal is posted rather than done here because this runs while the
                    // dialog is being prepared for showing.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG_ID);
                            }                                      
                        });
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
                
            case TRACK_INFO_DIALOG_ID:
                // Each section's heading, separator and text are shown only when their value is
                // non-empty, and hidden with GONE otherwise. A missing title shows the "no title"
                // string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }                    
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() { 
                                    @Override
                                    public final void run() { 
                                        scrollView.scrollTo(0, trackInfoScrollY); 
                                    } 
                                });  
                            }                           
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }   
                break;

            default:
                break;
        }        
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) 
    {
        switch (requestCode) {
            case RINGTONE_PERMISSION_ID: {
                // An empty result array, as when the request is interrupted, counts as denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND_PERMISSION_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared for every request code, including ones handled by the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    
    @Override
    protected void onRestart() 
    {
        super.onRestart();
        // Only expandable playlists reload. EXPANDED triggers a new expansion, SAVED triggers a
        // load with a 24-hour max age, and other statuses change nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio32556_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() 
    {
        // Marks the instance as kept across a configuration change; onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        // The scroll offset is read from the live dialog view before saving. The other track-info
        // strings are saved even when null, so onCreate restores them as they were.
        super.onSaveInstanceState(outState);
        if (pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() 
    {
        super.onStart();

        playerPreferences = PodcastPreferences.getPlayerMode(this);

        // START binds the player with this screen's player type. serviceStarted prevents a second
        // bind while the first connection is still pending.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); }

        // Each receiver is created and registered only when its field is null, and onStop nulls
        // them after unregistering. The LocalBroadcastManager delivers only broadcasts sent within
        // this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio32556.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the current state right away for a service that is already bound.
        updatePlaybackUi();
    }
    
    @Override
    protected void onStop() 
    {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is busy saving or expanding.
        if (playlistExpandable && !Radio32556_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also clears serviceStarted, so the next onStart binds the player again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioCacheBound) { unbindService(cacheConnection); audioCacheBound = false; }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next updates look them up again. trackTitleView
        // being null also makes updatePlaybackUi reload the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentColor) {
        // -1 means no swatch color. The controls background is then left alone while the icons are
        // still recolored, with -1 accent falling back to the theme.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }
    
    @Override
    protected void onUserLeaveHint() 
    {
    }
    
    @Override
    protected void setContentView() 
    {
        // audio_main must contain the stub, buttons and recycler that onCreate looks up.
        setContentView(R.layout.audio_main);
    }
}
