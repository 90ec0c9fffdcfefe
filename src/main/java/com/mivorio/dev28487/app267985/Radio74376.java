/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService tracks downloads and cached files. The playlist is either built
 * from resource arrays at once or, when expandable, loaded, expanded and saved by
 * Radio74376_PlaylistManager, whose replies come back as local broadcasts to
 * PlaylistManagerReceiver. The player's broadcasts reach AudioServiceReceiver, which, with
 * refreshPlaybackUi and a one-second runnable, keeps the title, elapsed time, seek bar, play/pause
 * buttons and pause blinking current. onStart binds both services and registers the receivers;
 * onStop saves, cancels the cache sync, unbinds and unregisters. The row context menu offers track
 * info, sharing, downloads and sound setting, which runs a write-settings then storage permission
 * chain ending in SetRingtoneService.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Serves as click listener for the control bar buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter in updatePlaylistAdapter.
 */
public class Radio74376 extends MivorioActivity
                        implements View.OnClickListener,
                                   PlaylistAdapter.ItemClickListener,
                                   PlaylistAdapter.ContextMenuListener
{
    /**
     * Dialog ids for the managed-dialog API: showDialog builds a dialog once through
     * onCreateDialog and runs onPrepareDialog on every show, and removeDialog discards the cached
     * instance so the next show builds a fresh one.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for ActivityCompat.requestPermissions; the same values are kept in
     * pendingPermissionGroup and mapped to RingtoneManager types in requestStoragePermission and
     * onRequestPermissionsResult (1 ringtone, 2 notification, 3 alarm).
     */
    private static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming the storage-permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group, while the menu item id
     * carries the playlist position of the row the menu was opened on.
     */
    private static final int ITEM_GROUP_RINGTONE = 1;
    private static final int ITEM_GROUP_NOTIFICATION = 2;
    private static final int ITEM_GROUP_ALARM = 3;
    private static final int ITEM_GROUP_SHARE = 4;
    private static final int ITEM_GROUP_TRACK_INFO = 6;
    private static final int ITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int ITEM_GROUP_DOWNLOAD_ONLY = 12;
    private static final int ITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int ITEM_GROUP_PLAY = 14;
    private static final int ITEM_GROUP_PLAY_STREAM = 15;
    private static final int ITEM_GROUP_PAUSE = 16;
    private static final int ITEM_GROUP_STOP = 17;
    private static final int ITEM_GROUP_RESET = 18;
    private static final int ITEM_GROUP_DELETE = 19;

    /**
     * File name the playlist manager loads from and saves to; it also goes into the reload intent
     * attached to download-and-play requests.
     */
    private static final String PLAYLIST_FILENAME = "Radio74376_playlist.json";
    /**
     * Keys inside the preferences file from getAudioPreferences, holding enum names written with
     * name() and read back with valueOf.
     */
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Static, so every instance of this activity shares the one checker that isParentReachable
     * consults.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * A sound request waiting on a permission: its request code and track position, or -1 in both
     * when nothing is pending. They outlive the trip to the system settings screen or permission
     * prompt and are cleared on refusal, cancel or result.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks in onStart keep one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; only share starts enabled, in the constructor.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareAction;

    /**
     * Service instances taken from the binders; audioService can stay set after
     * onServiceDisconnected, which clears only serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TrackInfoLoader cacheObserver;
    /**
     * serviceBinding is raised when bindService is called and stops onStart from binding again
     * before onServiceConnected sets serviceBound.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    private boolean serviceBinding;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * Restored from saved state and recomputed in onCreate; when true the playlist comes from the
     * playlist manager instead of straight from resources, and onStop saves it back.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady records
     * that refresh progress was asked for before refreshMenuItem existed, so onCreateOptionsMenu
     * starts it once the menu is built.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    /**
     * Track-info dialog state: the strings are filled by setTrackInfo, read by onPrepareDialog and
     * saved in onSaveInstanceState so the dialog can be rebuilt after recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * URI of the last live stream whose remote stats came back null; written from the
     * RemoteTrackInfoTask listener and compared in isNewTrackInfoHtml so that URI is not fetched
     * again.
     */
    volatile String lastBadTrackInfoHtml;
    /**
     * Set when an info fetch is requested and cleared when it finishes, fails or is cancelled;
     * onCreate reads a restored value as a fetch that was under way.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    /**
     * One Toast reused by showToast for mode changes.
     */
    private Toast toast;
    /**
     * themeColorOverride tints the player controls and texts; themeAccentColor is derived from it
     * in applyThemeColor.
     */
    private int themeColor;
    private int themeColorOverride;
    private int themeAccentColor;
    /**
     * Drives the pause blinking of timeCurrentView; blinkVisible holds the visibility the next
     * tick applies.
     */
    private Blinker blinker;
    private boolean blinkVisible;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; task callbacks use it to change dialogs outside onPrepareDialog.
     */
    private final Handler handler;
    /**
     * Reconciles cache records with files on disk; started from cacheConnection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private Runnable progressUpdater;
    /**
     * -1 until onCreate fills it from AppTitles.getTitleIndex; passed to AppTitles.getTitle for
     * the fallback share text.
     */
    private int initialRotation;
    private int autoPlayTrack;
    private int defaultColor;

    /**
     * Sets defaults and builds the callbacks used later: the blink runnable, the two service
     * connections and the progress updater. None of them touch views or services until lifecycle
     * methods invoke them.
     */
    public Radio74376()
    {
        toast = null;
        // ~(1<<29) has every bit set except bit 29, i.e. 0xDFFFFFFF; applyThemeColor replaces it
        // when given a contrast color or when a toolbar theme attribute resolves.
        themeColorOverride = ~ (1<<29);
        themeAccentColor = ~ (1<<29);
        shareAllowed = true;
        showShareAction = true;
        blinker = new Blinker(new Runnable() {
            @Override
            public void run()
            {
                if (timeCurrentView != null)
                {
                    // Each tick applies the current flag and then flips it, so the time text
                    // alternates VISIBLE, INVISIBLE, VISIBLE on successive runs.
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        handler = new Handler();
        serviceBound = false;
        serviceBinding = false;
        cacheBound = false;
        initialRotation = -1;
        autoPlayTrack = -1;
        defaultColor = -1;

        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // The service instance comes from the ServiceBinder's stored reference. Every use
                // below checks it for null.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                // Brings title, time and buttons in line with whatever the service is already
                // doing for this playlist at the moment of binding.
                refreshPlaybackUi();
                if ((audioService != null) && isPlayingThisPlaylist()
                        && (audioService.getState() == AudioService.PlayerState.Paused))
                {
                    // A paused track of this playlist makes the elapsed time blink, the same
                    // response AudioServiceReceiver gives a Paused broadcast.
                    startBlinking();
                }
                // With no playlist yet, as while an expandable one is still loading, nothing is
                // synced here; PlaylistManagerReceiver hands it to the service when it arrives.
                if ((playlist != null) && (audioService != null))
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                        // If the service already holds this playlist, the activity adopts the
                        // service's instance so current index and player state are shared; a
                        // service busy with a different playlist is left alone.
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        // An empty or missing service playlist is replaced with this one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // A track requested through the AutoPlayTrack extra is played once and cleared
                    // so a later reconnect does not replay it, returning before the pending-play
                    // check.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                        return;
                    }
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                // The sync task starts only after switchFile and mergeFile return, so it reads the
                // cache service in the state those two calls leave.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.mergeFile("Radio74376_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio74376.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                cacheBound = false;
                cacheObserver = null;
            }
        };

        // Updates the seek bar and elapsed time once a second while playing
        progressUpdater = new Runnable() {
            @Override
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        // getPosition returns -1 when there is no position; the bar is then set to
                        // -1 and the text to 0:00.
                        int position = audioService.getPosition();
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setTimeText("0:00");
                        }
                        // The runnable reposts itself every 1000 ms only while the service reports
                        // playing, so the loop ends by itself on pause or stop and
                        // refreshPlaybackUi or the Playing broadcast restarts it.
                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                        return;
                    }
                    // Without a seek bar only the time text changes, and the repost goes through
                    // timeCurrentView, which setTimeText has just looked up and cached.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    // Interface from PlaylistAdapter.ItemClickListener
    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; any other position is played through playTrack and
        // counted in Analytics.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        Analytics.trackEvent("Radio", "Play", "Radio74376");
    }

    // Interface from PlaylistAdapter.ContextMenuListener
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry gets the track position as item id and an ITEM_GROUP constant as group, which
        // is how onContextItemSelected recovers both. A null item still gets the permitted entries
        // under a generic header, but no track-info entry.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(ITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony as judged by isPhoneDevice.
            if (ringtoneAllowed && isPhoneDevice())
            {
                menu.add(ITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(ITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(ITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio74376_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @SuppressWarnings("UnusedDeclaration")
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Coming back from the system write-settings screen: if permission is now granted and a
     * request is still pending, the chain moves on to storage permission; otherwise the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings())
                {
                    if ((pendingPermissionGroup != -1) && (pendingPermissionTrack != -1))
                    {
                        requestStoragePermission(pendingPermissionGroup, pendingPermissionTrack);
                    }
                }
                else
                {
                    pendingPermissionGroup = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Play, pause and stop need a connected service and do nothing without one; prev and next
        // fall back to moving the local playlist.
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands this playlist to the service and starts it at the playlist's current
            // index, or 0 with no playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                startService(intent);

                Analytics.trackEvent("Radio", "Play", "Radio74376");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev)
        {
            // When the service holds this playlist, previous goes through the service; otherwise
            // only the local index moves and the rows are redrawn, so a later play starts from
            // there.
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // getPlaylistMode reports, and toasts the new state.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position set in onCreateItemContextMenu; an id of -1 goes
        // straight to the superclass.
        int id = item.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;

        switch (groupId)
        {
            // Each sound entry first needs WRITE_SETTINGS and then storage permission. Without the
            // first, requestWriteSettingsPermission asks for it and onActivityResult resumes; the
            // REQUEST_STORAGE code travels along so setAsRingtone later gets the matching
            // RingtoneManager type.
            case ITEM_GROUP_RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, id);
                    }
                    return true;
                }
                break;
            case ITEM_GROUP_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, id);
                    }
                    return true;
                }
                break;
            case ITEM_GROUP_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND, id);
                    }
                    return true;
                }
                break;
            case ITEM_GROUP_TRACK_INFO:
                // The item is parked in trackInfoItem; onPrepareDialog for the progress dialog
                // starts the fetch, and showTrackInfo later swaps in the result dialog.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Share text comes from buildTrackDescription, with a listening-to line naming the app
            // as fallback when it is empty; missing items or playlists are toasted and the switch
            // breaks.
            case ITEM_GROUP_SHARE:
                intent = null;
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String text = buildTrackDescription(audioItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppTitles.getTitle(this, defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Download-and-play: a PLAY intent for this track, carrying playlist id, manager
            // prefix, title and a reload PendingIntent, is wrapped in a PendingIntent and handed
            // to the cache service with the download. Live streams and non-downloadable items fall
            // through to break.
            case ITEM_GROUP_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Two request codes from RequestCodes.next keep this PendingIntent and the
                        // reload one apart; getService with flags 0 otherwise returns an existing
                        // PendingIntent whose intent matches.
                        int requestCode = RequestCodes.next();
                        Playlist p = playlist;
                        String title = audioItem.title;

                        intent = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                        if (p != null)
                        {
                            intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", p.id);
                        }
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX", Radio74376_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            intent.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", title);
                        }

                        // Playlist intent allows the download to start playback after the activity is gone
                        Intent loadIntent = Radio74376_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (autoplayIntent != null)
                        {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent starts the service with the same URI, autoplay
                            // flag and PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            Analytics.trackEvent("Radio", "Play", "Radio74376");
                            return true;
                        }
                        // Reached only when getService returned null; the item is still reported
                        // as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case ITEM_GROUP_DOWNLOAD_ONLY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        AudioCacheService svc = audioCacheService;
                        if (svc != null)
                        {
                            svc.download(audioItem.uri);
                            return true;
                        }
                        // With the cache service unbound, it is started with a DOWNLOAD intent and
                        // AUTOPLAY false.
                        intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case ITEM_GROUP_CANCEL_DOWNLOAD:
            {
                // Cancelling needs a bound cache service; without one the switch breaks.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Both play entries go to playTrack with the row's position.
            case ITEM_GROUP_PLAY:
            case ITEM_GROUP_PLAY_STREAM:
            {
                playTrack(id);
                Analytics.trackEvent("Radio", "Play", "Radio74376");
                return true;
            }
            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track; otherwise the switch breaks.
            case ITEM_GROUP_PAUSE:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case ITEM_GROUP_STOP:
            {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            // Resetting the service's current track resets the player and zeroes the cache
            // service's saved progress for that URI; any other track only has its saved progress
            // zeroed, which needs the cache service. Rows are redrawn on success.
            case ITEM_GROUP_RESET:
            {
                if ((audioService != null) && (playlist != null))
                {
                    boolean success = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getTrackUri(id), 0);
                        }
                        success = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getTrackUri(id), 0);
                        success = true;
                    }
                    if (success)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Delete goes to the bound cache service, or starts it with a DELETE intent for the
            // track URI.
            case ITEM_GROUP_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // Unknown groups go to the superclass; every case that breaks out instead reaches the
            // final return true.
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Reached through break, so an entry whose condition failed is still consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio74376_activity_title);

        // The control bar is a ViewStub filled with radio_controls; NO_ID as inflated id leaves
        // the id declared in that layout on the inflated root, and a stub that yields no view is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, then gets this activity as click
        // listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, so
        // item updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = AppTitles.getTitleIndex(this);
        }

        // The local flag covers both an open info dialog and a fetch under way (a restored
        // trackInfoItem); the field keeps only the first.
        boolean showingTrackInfo = false; // true if we were showing or getting track info before we were stopped
        if (savedInstanceState != null)
        {
            Bundle bundle = savedInstanceState;
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadTrackInfoHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            showingTrackInfo = showingTrackInfo || (trackInfoItem != null);
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so recreation after rotation does not
        // replay it; -1 means no request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is requested from it and arrives later
        // as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; a non-expandable one is built
        // from resources here.
        if (!Radio74376_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio74376_track_types, R.array.Radio74376_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                long age;
                // The max age is 0 when track info was showing or being fetched, and otherwise one
                // day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                if (this.showingTrackInfo || showingTrackInfo)
                {
                    age = 0;
                }
                else
                {
                    age = (24 * 60 * 60 * 1000); // 1 day
                }
                loadPlaylist(age);
            }
            else
            {
                // Built from the files, titles, descriptions and types arrays and shown at once;
                // shuffle comes from preferences and repeat starts OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio74376/radio_playlist_267985_28487_74376";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio74376_track_files,
                        R.array.Radio74376_track_titles,
                        R.array.Radio74376_track_descriptions,
                        R.array.Radio74376_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistAdapter();
            }
        }
        else
        {
            // The manager is already loading or expanding, so no new request goes out. A fresh
            // start still works out the expandable flag, and an expansion under way starts the
            // refresh progress or marks it to start once the menu exists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Radio74376_track_types,
                                                R.array.Radio74376_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio74376_PlaylistManager.isExpanding(this))
            {
                updateRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the toolbar theme's text color; onToolbarSwatchReady calls
        // it again with the swatch's contrast color.
        applyThemeColor(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
            {
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                LayoutInflater factory = LayoutInflater.from(this);
                final View textEntryView = factory.inflate(R.layout.audio_track_info, null);
                trackInfoView = textEntryView;
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(textEntryView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        // Closing by button or by cancel clears showingTrackInfo,
                                        // so onSaveInstanceState records the dialog as closed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                final ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog so the cached instance is not
                // reused; a cancel with no task leaves state unchanged.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Radio74376.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pd;
                break;
            }

            default:
                return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With showShareAction set, the share item always shows in the toolbar with its icon;
        // otherwise it is removed.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only when needRefreshAction is set, and a refresh that began
        // before this menu existed starts its progress now. Otherwise refreshMenuItem is cleared,
        // leaving updateRefreshAction and stopRefreshAnimation nothing to expand or collapse.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                updateRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A pending info fetch is cancelled and the service reference dropped before the activity
        // goes away.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // success means handled here; false passes the item to the superclass, which is also where
        // the two shuffle items end up after their mode is set.
        boolean success = false;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // Scroll position and player state are stored before the expansion replaces the
                // playlist.
                savePlaybackState();
                refreshPlaylist();
                Analytics.trackEvent("Radio", "Refresh", "Radio74376");
                Analytics.logEvent("Radio", "Refresh", null);
                success = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.share:
            {
                // Share text prefers the service: its now-playing text unless empty or the
                // no-track string, followed by the item URI when shareable. Without a track in the
                // service it describes the local current item, and an empty result becomes a
                // listening-to line naming the app.
                String text = "";
                AudioService svc = audioService;
                if ((svc != null) && svc.hasTrack())
                {
                    String statusText = audioService.getNowPlayingText();
                    if ((statusText != null) && (statusText.length() > 0) && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, statusText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isShareable())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildTrackDescription(audioItem);
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppTitles.getTitle(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                success = true;
                break;
            }

            // Stop counts as handled even when the service is not connected.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;
            }
        }
        if (!success)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Save scroll position and player state
        savePlaybackState();

        // Reset on pause; onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                // Fills the dialog from the stored strings. For artist, album, year, the stats
                // text and the description, heading, divider and text are shown together when the
                // string is non-empty and hidden otherwise; the title always shows, with a
                // fallback text when empty.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    boolean visible;

                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    visible = ((trackInfoArtist != null) && (trackInfoArtist.length() > 0));
                    if (visible)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    visible = ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0));
                    if (visible)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    visible = ((trackInfoYear != null) && (trackInfoYear.length() > 0));
                    if (visible)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    visible = ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0));
                    if (visible)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    visible = ((trackInfoDescription != null) && (trackInfoDescription.length() > 0));
                    if (visible)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, after the dialog
                            // has laid out the new text, because scrolling before layout has no
                            // content to move.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;

                    // Live streams get remote stats unless this URI already failed, in which case
                    // empty stats are shown at once; other tracks get metadata from an asset or
                    // from the stream.
                    if (item.type.isLiveStream())
                    {
                        if (isNewTrackInfoHtml(item.uri))
                        {
                            trackInfoItem = item;
                            final RemoteTrackInfoTask.ActionListener listener = new RemoteTrackInfoTask.ActionListener() {
                                @Override
                                public void onStatsLoaded(ListenerStats stats) {
                                    if (stats == null)
                                    {
                                        // A null result marks the URI as bad, so the next request
                                        // for it skips the network and shows empty stats straight
                                        // away.
                                        lastBadTrackInfoHtml = item.uri;
                                    }
                                    showTrackInfo(item, stats);
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = item;
                        // The callback is built with this activity and the item and handed to
                        // whichever metadata task runs below.
                        final MetadataCallback listener = new Radio74376$16(this, item);
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try
                            {
                                String assetName = item.uri;
                                // Asset names are resolved under the playlist's folder when it is
                                // set: folder a and asset b.mp3 open a/b.mp3, while a null or
                                // empty folder opens b.mp3 itself.
                                String folder = playlist.folder;
                                String filename = (folder != null) && !"".equals(folder) ? (folder + "/" + assetName) : assetName;
                                AssetFileDescriptor asset = getAssets().openFd(filename);
                                task.execute(asset);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            setTrackInfo(item, null);
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no item, the progress dialog is removed in a posted runnable, again
                    // outside onPrepareDialog, and the error is logged.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Request codes equal the REQUEST_STORAGE constants; a grant calls setAsRingtone for the
        // pending track with the matching RingtoneManager type, and every outcome clears the
        // pending request below.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists resync on restart: EXPANDED starts a fresh expansion, SAVED
        // reloads the file with a one-day max age, and any other status leaves the playlist as it
        // is.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Radio74376_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000); // 1 day max age
            }
        }
    }

    @SuppressWarnings("deprecation")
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

    @SuppressWarnings("deprecation")
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        // trackInfoItem is saved only while set; onCreate reads its presence as a fetch that was
        // under way.
        if (trackInfoItem != null)
        {
            savedState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadTrackInfoHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is stored so onPrepareDialog can scroll back to it after
        // recreation.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                savedState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerMode(this);

        // Bind to the player service, creating it if it does not already exist
        if (!serviceBound && !serviceBinding)
        {
            // serviceBinding is raised before bindService so another onStart before
            // onServiceConnected does not bind again; the START intent carries the PLAYER_TYPE
            // extra.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not bound; its connection then starts the
        // cache sync.
        if (!cacheBound) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); }

        // Register receiver for audio service broadcasts
        if (audioServiceReceiver == null)
        {
            // Listens on the LocalBroadcastManager for state, now-playing text, position, track
            // and error broadcasts from the player; onStop unregisters and nulls each receiver, so
            // every start registers a fresh set.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            // Receives SetRingtoneService's success and error broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register receiver for playlist manager broadcasts
        if (playlistManagerReceiver == null)
        {
            // Playlist manager replies for loaded, not loaded, saved, expanded and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Syncs the UI with a service connection that may already exist; while audioService is
        // null this does nothing.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio74376_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The sync task is cancelled so its onPostExecute does not redraw rows; its loops also
        // check isCancelled on each item.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes later updates look them up again, and refreshPlaybackUi
        // only rewrites the title while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor)
    {
        // -1 means no swatch color: the control bar keeps its background and only the contrast
        // color is applied.
        if (swatchColor != -1)
        {
            themeColor = swatchColor;
            LinearLayout pc = (LinearLayout) findViewById(R.id.music_controls);
            if (pc != null)
            {
                pc.setBackgroundColor(themeColor);
            }
        }
        applyThemeColor(contrastColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year) uri" from the parts present and wraps it in the
     * listening-to string. With title Song, no artist, album Hits and year 1999 it gives "Song
     * (Hits, 1999)", plus " uri" when the item is shareable. Without a title it uses the URI
     * alone, skipping the brackets and the shareable check.
     */
    private String buildTrackDescription(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                text = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                // The third part is the item's year, held in a local named genre.
                String genre = audioItem.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveGenre = (genre != null) && (genre.length() > 0);
                if (haveArtist || haveAlbum || haveGenre)
                {
                    text += " (";
                    if (haveArtist)
                    {
                        text += artist;
                        if (haveAlbum)
                        {
                            text += ", " + album;
                        }
                        if (haveGenre)
                        {
                            text += ", " + genre;
                        }
                    }
                    else if (haveAlbum)
                    {
                        text += album;
                        if (haveGenre)
                        {
                            text += ", " + genre;
                        }
                    }
                    else if (haveGenre)
                    {
                        text += genre;
                    }
                    text += ")";
                }
                if (audioItem.isShareable())
                {
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    text = audioItem.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * WRITE_SETTINGS needs granting only from API 23 (M); earlier versions always report true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        else
        {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as a phone; only a reported PHONE_TYPE_NONE rules the
     * device out.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True when the connected service holds a playlist that isSamePlaylist matches with this one;
     * service commands for prev and next and every AudioServiceReceiver update depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Label for toasts; any type other than alarm, notification or ringtone throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        String name = "";
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Asks the playlist manager to load the saved file, with age as MAX_AGE_MILLISECS; the outcome
     * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long age)
    {
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.action.LOAD", null, this, Radio74376_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Starts an expansion: a playlist from a builder with this path, expansion mode, stored
     * shuffle and OFF repeat is set on the manager, the intent names the resource arrays and asks
     * for a save afterwards, and the refresh progress starts. PLAYLIST_EXPANDED or an ERROR
     * broadcast stops it.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio74376_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio74376/radio_playlist_267985_28487_74376";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio74376_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio74376_track_files);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio74376_track_titles);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio74376_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio74376_track_types);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist before the SAVE intent is sent;
     * the intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.action.SAVE", null, this, Radio74376_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio74376_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in this
     * activity's private preferences; updatePlaylistAdapter scrolls back to listIndex. When no row
     * is fully visible, -1 becomes 0, and commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null)
        {
            return;
        }

        int scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (scrollPosition == -1)
        {
            scrollPosition = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", scrollPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Preferences file opened by name, holding the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     * It toasts instead when external storage is not mounted, the position is invalid, the track
     * is a live stream, or a ringtone is requested on a device without telephony.
     */
    private void setAsRingtone(int groupPosition, int kind)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(kind)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist pl = playlist;
        AudioItem item = null;
        if (pl != null)
        {
            if (pl.isValidIndex(groupPosition))
            {
                item = pl.getItem(groupPosition);
            }
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(kind)), Toast.LENGTH_LONG).show();
                }
                else if (!isPhoneDevice() && (kind == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", pl.folder);
                    intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", kind);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by the fetch callbacks; clears the fetch state at once, then on the handler's thread
     * replaces the progress dialog with the info dialog scrolled to 0.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats stats)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(audioItem, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    // On a failed fetch the listener has already stored the URI in
                    // lastBadTrackInfoHtml, and a known bad URI arrives with it stored too, so
                    // both are logged as invalid.
                    Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With stats other than the shared ListenerStats.empty() instance (compared by reference), the
     * title gains the current song after a blank line, e.g. Station, blank line, Song, and a stats
     * block lists status, current and unique listeners, peak, max and bitrate, one per line.
     * Artist, album and year are always cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem audioItem, ListenerStats stats)
    {
        String shoutcastText;
        if ((stats != null) && (stats != ListenerStats.empty()))
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = (stats.getSongTitle().length() > 0)
                    ? audioItem.title + separator + separator + stats.getSongTitle()
                    : audioItem.title;
            shoutcastText = getString((stats.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else
        {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Writes the shuffle mode to the local playlist, to the service's playlist (possibly the same
     * object) and to preferences, then toasts msg when given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * True for a non-null URI other than the last one that failed; while lastBadTrackInfoHtml is
     * null every non-null URI passes.
     */
    private boolean isNewTrackInfoHtml(String currentHref)
    {
        String lastBadHref = this.lastBadTrackInfoHtml;
        return (currentHref != null) && !currentHref.equals(lastBadHref);
    }

    /**
     * Hands playlist2 to the service while keeping the service's place in it. If the service holds
     * another object that isSamePlaylist matches, its current track is carried over; a service
     * playlist that does not match leaves the service untouched, and a service with none simply
     * receives playlist2.
     */
    private void applyPlaylist(Playlist playlist2)
    {
        AudioService svc = audioService;
        if ((svc == null) || (playlist2 == null))
        {
            return;
        }
        Playlist servicePlaylist = svc.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.reset();
            if (!servicePlaylist.isSameObject(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(playlist2))
                {
                    return;
                }
                int currentTrackPos = servicePlaylist.getCurrentIndex();
                // The service's index is kept only if its item is the one the service reports as
                // current; if not, that item is looked up in playlist2, first with indexOf and
                // then by URI, and a missing current item gives -1.
                if ((currentTrackPos == -1) || !AudioItem.areSame(servicePlaylist.getItem(currentTrackPos), audioService.getCurrentItem()))
                {
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null)
                    {
                        currentTrackPos = playlist2.indexOf(currentTrack);
                        if (currentTrackPos == -1)
                        {
                            currentTrackPos = playlist2.indexOfUri(currentTrack.uri);
                        }
                    }
                    else
                    {
                        currentTrackPos = -1;
                    }
                }
                // A failed lookup (-1) leaves playlist2's own index unchanged.
                if (playlist2.isValidIndex(currentTrackPos))
                {
                    playlist2.setCurrentIndex(currentTrackPos);
                }
            }
            // Player state is copied even when the service already holds this very object.
            playlist2.playerState = audioService.getState();
        }
        audioService.setPlaylist(playlist2);
        audioService.playerType = 3;
    }

    /**
     * Order: the stored preference, then the local playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name matching no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getAudioPreferences();
        String modeName = (settings != null) ? settings.getString(PREFS_PLAYLIST_MODE, null) : null;
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode != null) {
            return mode;
        }
        if (playlist != null) {
            return playlist.shuffleMode;
        }
        return (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Pushes the repeat mode to the service and the local playlist and stores its name under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * Starts the refresh progress by expanding the refresh item's action view; without the item
     * yet, startProgressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void updateRefreshAction()
    {
        boolean startWhenReady;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else
        {
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time text visible, since a tick may have left it hidden; with no
     * cached time view the blinker is not stopped.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (timeCurrentView != null))
        {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Acts only when the service holds this playlist: updates the title (only while trackTitleView
     * is not cached), the elapsed time, the one-second updater and the play/pause buttons.
     */
    private void refreshPlaybackUi()
    {
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (timeCurrentView != null))
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The index moves even when nothing is then sent, so a later play starts from it.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        Object data = (adapter != null) ? adapter.getItem(trackIndex) : null;
        // adapter.getItem acts as the bounds check: no row at trackIndex means no PLAY intent.
        if ((data != null) && (audioService != null))
        {
            AudioService svc = audioService;
            svc.setPlaylist(playlist);
            svc.playerType = 3;
            svc.setAutoStart(false);
            Intent intent = new Intent(svc.getPlayAction(), null, this, svc.getClass());
            intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing trackTitleView makes the following refreshPlaybackUi rewrite the title for
            // the new track.
            trackTitleView = null;
            // If the connection has dropped, the same intent is used to bind again and
            // onServiceConnected refreshes the UI.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * A contrastColor of -1 means resolve the toolbar theme's text color; the result tints play,
     * pause and stop with SRC_IN and colors the title and time text. The accent is the theme's
     * secondary color derived from it.
     */
    private void applyThemeColor(int contrastColor)
    {
        if (contrastColor == -1)
        {
            int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0)
            {
                contrastColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr));
                themeColorOverride = contrastColor;
            }
        }
        else
        {
            themeColorOverride = contrastColor;
        }

        themeAccentColor = themeColorOverride;
        int toolbarThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0)
        {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeAttr), themeColorOverride);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(themeColorOverride, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(themeColorOverride, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(themeColorOverride);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(themeColorOverride);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(themeColorOverride, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looks up and caches the time view on first use; does nothing if the layout has none.
     */
    private void setTimeText(String text)
    {
        TextView title = timeCurrentView;
        if (title == null)
        {
            title = (TextView) findViewById(R.id.time_current);
            timeCurrentView = title;
        }
        if (title != null)
        {
            title.setText(text);
        }
    }

    /**
     * Also keeps the text in statusText, which is saved with the instance state and shown again in
     * onCreate.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        TextView titleView = trackTitleView;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
            trackTitleView = titleView;
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Records the pending request, then: with storage permission already held, sets the sound at
     * once; with a rationale due, shows a confirm dialog first; otherwise asks directly. The
     * answer arrives in onRequestPermissionsResult with ringtoneType as request code.
     */
    private void requestStoragePermission(int ringtoneType, int trackPosition)
    {
        pendingPermissionGroup = ringtoneType;
        pendingPermissionTrack = trackPosition;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which is DialogInterface.BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE
                                // (-2); anything but positive drops the pending request.
                                switch (which) {
                                default:
                                case -2:
                                    pendingPermissionGroup = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                                case -1:
                                    ActivityCompat.requestPermissions(Radio74376.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionGroup);
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else
        {
            switch (ringtoneType)
            {
                case REQUEST_STORAGE_PERMISSION_FOR_ALARM_SOUND:
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                    setAsRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the user to allow settings changes; OK opens the system write-settings screen for this
     * package and onActivityResult resumes from there, while Cancel or dismissal drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackPosition)
    {
        pendingPermissionGroup = ringtoneType;
        pendingPermissionTrack = trackPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                            case -2:
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case -1:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                                DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * One Toast is reused, so rapid toggles replace the message instead of queueing several
     * toasts.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            Toast toast = this.toast;
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                this.toast = toast;
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter on the first call or swaps in the current playlist, then scrolls back to
     * the row saved by savePlaybackState. An AutoPlayTrack request is played only if the service
     * is stopped, or paused on another playlist; playback in progress, or paused on this playlist,
     * is not interrupted.
     */
    private void updatePlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_radio74376));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int scrollPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        if ((playlist != null) && (audioService != null))
        {
            // The request is dropped after this check either way; without a playlist or service it
            // stays for onServiceConnected.
            if (autoPlayTrack >= 0)
            {
                boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistInService))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean playlistInService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistInService))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shows exactly one of play and pause, pause only while playing this playlist; buttons are
     * looked up if not cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingThisPlaylist();
        ImageButton button = playButton;
        if (button == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
            button = playButton;
        }
        if (button != null)
        {
            if (showPause)
            {
                button.setVisibility(View.GONE);
            }
            else
            {
                button.setVisibility(View.VISIBLE);
            }
        }
        button = pauseButton;
        if (button == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
            button = pauseButton;
        }
        if (button != null)
        {
            if (showPause)
            {
                button.setVisibility(View.VISIBLE);
            }
            else
            {
                button.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs in the background to bring cache records in line with files on disk and with the
     * service's playback, returning whether anything changed so onPostExecute can redraw rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio74376 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Queued downloads start only while NetworkState reports a connection.
                boolean autoCacheEnabled = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    boolean playlistInService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playlistInService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean trackInService = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A record marked cached whose file is gone is unmarked; a DOWNLOADED
                            // record not yet marked becomes cached if its file exists, or goes
                            // back to NONE.
                            if (cacheItem.cached)
                            {
                                if (!activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setCached(fromUri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setCached(fromUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // A QUEUED downloadable, non-live item is downloaded when connected; a
                            // PLAYING or STREAMING mark on a track the service is not playing
                            // becomes STOPPED.
                            if (autoCacheEnabled && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(item.uri);
                                }
                            }
                            else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!playlistInService || !trackInService))
                            {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The track the service holds gets STREAMING or PLAYING while playing and
                        // PAUSED while paused, so each sync also marks a change for it.
                        if (playlistInService && trackInService)
                        {
                            AudioService svc = activity.audioService;
                            if (svc.isPlaying())
                            {
                                if (svc.isStreaming())
                                {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (svc.isPaused())
                            {
                                activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the player service only the file checks run; continue skips items
                    // needing no correction, so changed is set only after one.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.audioCacheService.hasItem(fromUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.cached)
                            {
                                if (activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    continue;
                                }
                                activity.audioCacheService.setCached(fromUri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (activity.isCachedFileAvailable(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setCached(fromUri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The result is boxed because the raw AsyncTask hands Object to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean b = (Boolean) result;
            // Rows are redrawn only for an uncancelled run that changed something.
            if (!this.isCancelled() && b.booleanValue())
            {
                RecyclerView rv = activity.recyclerView;
                if (rv != null)
                {
                    RecyclerView.Adapter adapter = rv.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies playlist manager replies. For loaded and expanded playlists the service match is
     * measured against the old playlist first; the new one then gets OFF repeat and the stored
     * shuffle, keeps the service's position, is shown, and goes to the service when that was free
     * or on the old playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced; a service with no playlist counts as
                // free.
                boolean playlistInService = false;
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playlistInService = true;
                }

                // Update playlist, including shuffle and repeat state
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio74376_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the current track and player state, and apply to service
                    applyPlaylist(playlist);

                    // Update adapter with new playlist
                    updatePlaylistAdapter();

                    // Save playlist for next launch
                    savePlaylist();

                    if (playlistInService)
                    {
                        // Update service playlist with new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the displayed time and title
                    refreshPlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlayerState.Paused))
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A not-loaded reply starts an expansion through refreshPlaylist.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playlistInService = false;
                if ((audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playlistInService = true;
                }

                // Update playlist, including shuffle and repeat state
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio74376_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Keep the current track and player state, and apply to service
                    applyPlaylist(playlist);

                    // Update adapter with new playlist
                    updatePlaylistAdapter();
                    if (playlistInService)
                    {
                        // Update service playlist with new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev28487.app267985.Radio74376.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
                // handling, which stops the refresh progress.
                String text = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
                if (text != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Nothing to do
                            break;

                        default:
                            // Nothing to do
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR".equals(action))
            {
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the player's broadcasts onto the control bar and rows, but only while the service
     * holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If this playlist is not playing, ignore the broadcast
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
                // The STATE extra carries a PlayerState name; valueOf throws for a null or
                // unmatched name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(text);
                switch (state)
                {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // playback starts.
                    case Preparing:
                        AudioService svc = audioService;
                        if (svc != null)
                        {
                            setTrackTitle(svc.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing restarts the one-second updater through refreshPlaybackUi.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // Stopped zeroes the bar and clears the title unless it already shows the
                    // no-track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                }

                // Rows are redrawn after every state change so they can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // SEEK_POSITION defaults to 0 when absent.
                    int newPos = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setTimeText(TimeFormatter.format(newPos));
                }
                else
                {
                    int newPos = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newPos));
                }
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String statusText = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; while the service is stopped, any other
                // text is blanked unless the title already shows that string.
                if ((statusText == null) || statusText.length() == 0)
                {
                    statusText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)
                        && (Radio74376.this.statusText != null)
                        && !Radio74376.this.statusText.equals(getString(R.string.no_track)))
                {
                    statusText = "";
                }
                setTrackTitle(statusText);
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action))
            {
                // Error messages replace the track title.
                String text = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
                if (text != null)
                {
                    setTrackTitle(text);
                }
            }
        }
    }
}
