/*
 * Runs a radio-style playlist screen. It binds to an audio playback service and an audio cache
 * service, shows the playlist in a RecyclerView, and turns button, list-item, context-menu and
 * options-menu actions into intents started on those services. The playlist is built straight from
 * four resource arrays, or, when it is expandable, obtained from a playlist manager service that
 * loads, expands and saves a JSON file and answers by local broadcast. Service bindings and the
 * three broadcast receivers are set up in onStart and released in onStop, so fields that depend on
 * them may be null at other times. After the cache service connects, a background task matches
 * cache states to the files on disk, and track info is shown through two managed dialogs: a
 * progress dialog that starts the lookup and a result dialog filled from the trackInfo fields.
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
 * Acts as the click listener for its own transport buttons and as the playlist adapter's
 * item-click and context-menu listener. Every playback request from here passes player type 3,
 * both as an intent extra and on the service's playerType field, so the service can tell which
 * kind of screen is driving it.
 */
public class Radio74377 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Background colour from the toolbar swatch. It is painted onto the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and the title and time texts. applyThemeColors
     * recomputes it from the toolbar theme or from the swatch's title colour.
     */
    private int toolbarTextColor;
    private int toolbarAccentColor;
    /**
     * Set when the audio binding connects and cleared only in onDestroy. Code here checks it for
     * null rather than checking serviceBound, so it can still refer to the service after a
     * disconnect.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set when the cache binding connects. When it is null, download, delete and auto-play
     * requests go to the cache service through startService instead.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache reconciliation task started on each cache connection. onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask metadataTask;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra on a fresh start, or -1
     * for none. Whichever of setupList and the audio connection callback first has both a playlist
     * and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * When set and no explicit track is pending, track 0 is played once the playlist and the
     * service are both available. It is cleared after that attempt.
     */
    private boolean autoPlayPending;
    /**
     * Raised when the activity is retained for a configuration change and lowered again in
     * onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown and handed to the service. It can be replaced by the service's own list when
     * isSamePlaylist matches, so both then share one object.
     */
    private Playlist playlist;

    private static boolean enabled = true;
    /**
     * Shared by all instances. isParentReachable asks it about this activity with the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides between loading through the manager and building locally, and whether onStop saves
     * the list.
     */
    private boolean playlistExpandable;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Carries every broadcast this screen listens to. Receivers registered on it only get
     * in-process local broadcasts.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * -1 means not chosen yet. onCreate fills it from AppTitles.getTitleIndex, and the share
     * fallbacks use it to pick the app title.
     */
    int themeColor = -1;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound;
    /**
     * Set as soon as a bind is issued, so onStart and playTrack do not bind a second time while
     * the first connection is still pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBindRequested;
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * Created in the constructor, so it posts to the thread that built the activity. The
     * track-info callbacks use it to get back onto that thread before touching dialogs and fields.
     */
    private final Handler handler;

    /**
     * Contents of the track info dialog (id 2). They are filled by the lookup callbacks or
     * setTrackInfo and kept across recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's description, saved on recreation and reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. Group 6 of the
     * context menu sets it, and it is cleared when results arrive or the dialog is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask pendingTask;

    /**
     * One reused Toast, so quick repeated mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private TrackInfoLoader trackInfoTask;
    /**
     * These flags gate both the context menu entries and the handling of their groups, so a group
     * whose flag is off does nothing even if selected.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the action bar or
     * removed.
     */
    private boolean shareActionVisible;
    /**
     * Visibility to apply on the next blink tick. Each tick applies it and then flips it.
     */
    private boolean timeVisible;
    /**
     * Refresh menu item used to show expansion progress as an expanded action view. It is null
     * until the menu is built, or when the menu has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Progress was requested before the menu item existed. onCreateOptionsMenu applies it once the
     * item is found.
     */
    private boolean showRefreshProgress;
    /**
     * Whether the options menu keeps the refresh item. It is true when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be on screen. It survives recreation so
     * onPrepareDialog refills the dialog, and onCreate then asks for a fresh playlist load with
     * maximum age 0.
     */
    boolean showingTrackInfo;
    /**
     * Uri of the last live stream whose status lookup gave no stats. A later request for the same
     * uri skips the network lookup and shows empty stats at once.
     */
    volatile String lastBadHtml;
    /**
     * Last text given to setTrackTitle. It is saved and restored, and the Stopped handling
     * compares it with the no_track string.
     */
    private String statusText;
    /**
     * Display rotation read in onCreate, or -1 when no display was obtained.
     */
    private int rotation;
    private View trackInfoView;

    /**
     * Menu group (1, 2 or 3) of a sound-setting request waiting on a permission step, or -1 for
     * none. It also serves as the runtime permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist position for the pending sound-setting request, or -1 for none.
     */
    private int permissionTrackIndex = -1;

    /**
     * Sets the defaults before onCreate runs. The share entry is enabled and the ringtone,
     * notification and alarm entries are off; the Handler is bound to the constructing thread.
     */
    public Radio74377() {
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = false;
        notificationMenuEnabled = false;
        alarmMenuEnabled = false;
        shareMenuEnabled = true;
        shareActionVisible = true;
        timeVisible = false;
        handler = new Handler();
        rotation = -1;
        autoPlayTrack = -1;
        toolbarTextColor = 0xDFFFFFFF;
        toolbarAccentColor = 0xDFFFFFFF;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Delegates to the shared checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio74377_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Runs when the audio service connects. It takes the service from the binder's reference,
     * refreshes the now-playing UI and blinks the time if this screen's list is paused. It then
     * reconciles playlists: an empty service receives this list, while a service already holding
     * the same list wins, and this screen and the adapter adopt the service's object so positions
     * stay shared. Finally it starts any auto-play request that arrived before the connection.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // Paused playback of this screen's list is shown by blinking the elapsed time, as in
            // the Paused state broadcast.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty service is given this list without auto-start, so it is ready for play
                // without starting playback.
                if ( (serviceList == null) || (serviceList.size() == 0) ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit track from the launching intent takes priority over the generic
                // first-track auto-play. Both flags are cleared so the request runs once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service connects. It points the service at the shared cache file, merges
     * this screen's own cache file into it, and then starts a CacheSyncTask that uses the
     * now-bound service from a background thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile("Radio74377_cache.dat");
            metadataTask = new CacheSyncTask();
            metadataTask.activity = Radio74377.this;
            metadataTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // trackInfoTask is cleared along with the flag.
            cacheBound = false;
            trackInfoTask = null;
        }
    };

    // Blinks the elapsed time while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed-time text from the service position, then re-posts itself
     * 1000 ms later only while the service reports playing, so it stops on its own after a pause
     * or stop. A position of -1 is shown as 0:00. When no seek bar is found, the time view hosts
     * the re-post instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position, for example before preparation, so a
                    // formatted -1 is never shown.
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

    /**
     * With no playlist, OFF is reported, so the repeat button cycle starts at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies a repeat mode to the service, then to the local playlist, then saves its enum name
     * under REPEAT_MODE in the shared audio preferences. A null or empty message shows no toast,
     * which is how the options menu sets modes silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                edit.commit();
            }
        }
        if ( (toastMessage != null) && (toastMessage.length() > 0) ) {
            showToast(toastMessage);
        }
    }

    /**
     * The local playlist's shuffle mode wins. Without a playlist, the service's mode is used, and
     * with neither, SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                }
                else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Sets the shuffle mode on the local playlist and on whatever list the service holds, which
     * may be a different object, so both stay consistent. It then saves the name under
     * PLAYLIST_MODE and optionally shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if ( (toastMessage != null) && (toastMessage.length() > 0) ) {
            showToast(toastMessage);
        }
    }

    /**
     * Makes the toast lazily with empty text and reuses it afterwards. Empty or null messages are
     * ignored.
     */
    private void showToast(String message) {
        if ( (message != null) && (message.length() > 0) ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the share line for one item. A non-empty title gets the non-empty album, artist and
     * year, joined by ", ", in parentheses; a shareable item then gets a space and its uri
     * appended. With no title, the bare uri is used. For example, title Song, no album, artist
     * Band, year 1999 and not shareable gives "Song (Band, 1999)". The result always passes
     * through the listening_to format string, so it is not empty even for a null item; callers
     * test its length only as a guard.
     */
    private String buildShareText(AudioItem item) {
        String shareText = "";
        if (item != null) {
            String title = item.title;
            if ( (title != null) && (title.length() > 0) ) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses are added only if at least one of album, artist or year is
                // present, so a title alone stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    String s = title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " +year;
                        }
                    }
                    else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " +year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                    title = s;
                }
                // Only shareable items expose their uri. The others share just the title.
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    shareText = title + item.uri;
                }
                else {
                    shareText = title;
                }
            }
            else {
                String url = item.uri;
                if ( (url != null) && (url.length() > 0) ) {
                    shareText = item.uri;
                }
            }
        }
        String aui = getString(R.string.listening_to, shareText);
        return aui;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {

                    // The play button hands this screen's list to the service first, so pressing
                    // play always switches the service to this playlist, starting at its current
                    // index, or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    Analytics.trackEvent("Radio", "Play", "Radio74377");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // With the service on another list, previous and next only move the local
                // selection, and no playback starts.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }

                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle toggle treats any mode other than SEQUENTIAL as on and switches it
                // to SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            Analytics.trackEvent("Radio", "Play", "Radio74377");
        }
    }

    /**
     * Lowercases the category and appends _event, so "Radio" gives "radio_event".
     */
    private static String getEventName() {
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // The ringtone entry also needs telephony. hasPhoneService treats a missing
                    // TelephonyManager as having a phone.
                    if (hasPhoneService()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 set a system sound. When system settings cannot be written yet, the
            // write-settings screen is offered first and the flow resumes in onActivityResult.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleRingtonePermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            String shareHeading = buildShareText(ai);
                            // buildShareText wraps even an empty result in listening_to, so this
                            // fallback to the app title only applies if that formatting produces
                            // an empty string.
                            if (shareHeading.length() == 0) {
                                shareHeading = AppTitles.getTitle(this, themeColor);
                                shareHeading = getString(R.string.listening_to, shareHeading);
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareHeading);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            // Track info: the item is stored and the progress dialog is shown. Its onPrepareDialog
            // starts the lookup for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        pendingTrackItem = item2;
                        showDialog(3);
                    }
                }
                break;

            // Download and then play, for downloadable tracks that are not live streams. A PLAY
            // intent for this position, carrying the playlist id, the manager's broadcast prefix,
            // the title and a pending load-playlist intent, is wrapped in a PendingIntent and
            // given to the cache service to fire when the download completes. Each PendingIntent
            // gets its own request code from RequestCodes.next, so the system does not reuse an
            // existing one with different extras.
            case 11:
            {
                if (playlist != null) {
                    AudioItem at = playlist.getItem(position);
                    if ( (at != null) && (at.isDownloadable()) && (at.type.isLiveStream() == false) ) {
                        int rc = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = at.title;
                        Intent autoIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY", null, this, AudioService.class);
                        autoIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", position);
                        autoIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            autoIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", playlist.id);
                        }
                        autoIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX", Radio74377_PlaylistManager.getBroadcastIdPrefix());
                        if ( (trackTitle != null) && (! trackTitle.isEmpty()) ) {
                            autoIntent.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", trackTitle);
                        }
                        Intent loadReceiver = Radio74377_PlaylistManager.intentLoadPlaylist(this, "Radio74377_playlist.json");
                        autoIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadReceiver, 0));
                        PendingIntent autoIntentSender = PendingIntent.getService(this, rc, autoIntent, 0);
                        if (autoIntentSender != null) {
                            // A bound cache service takes the request directly. Otherwise the
                            // cache service is started with a DOWNLOAD intent that carries the
                            // same auto-play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(at.uri, false, true, autoIntentSender);
                            }
                            else {
                                Intent autoStartIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoStartIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", at.uri);
                                autoStartIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
                                autoStartIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", autoIntentSender);
                                startService(autoStartIntent);
                            }
                            Analytics.trackEvent("Radio", "Play", "Radio74377");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Plain download for downloadable tracks that are not live streams, either through the
            // bound cache service or by starting it with AUTOPLAY false.
            case 12:
            {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if ((item2.isDownloadable()) && (!item2.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri);
                            }
                            else {
                                Intent startIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", item2.uri);
                                startIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
                                startService(startIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling a download needs the bound cache service. With the service unbound, the
            // choice does nothing.
            case 13:
            {
                if (playlist != null ) {
                    if (audioCacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                }
                break;
            }

            // Groups 14 and 15 both just play the position.
            case 14:
            case 15:
            {
                playTrack(position);
                Analytics.trackEvent("Radio", "Play", "Radio74377");
                break;
            }

            // Pause and stop (16, 17) act only when the service holds this playlist and the chosen
            // row is its current track, so a row's menu cannot pause some other playback.
            case 16:
            {
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case 17:
            {
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (playlist.isCurrentIndex(position))) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            // Resets the saved playback progress of a track to 0. For the service's current track
            // the player is reset as well; for any other track only the cache progress is reset,
            // which needs the cache service. The list is redrawn only when something was reset.
            case 18:
            {
                boolean refreshList = false;
                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getTrackUri(position), 0);
                        }
                        refreshList = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getTrackUri(position), 0);
                        refreshList = true;
                    }
                    if (refreshList) {
                        RecyclerView.Adapter ra = recyclerView.getAdapter();
                        if (ra != null) {
                            ra.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes a cached file, either directly or by starting the cache service with a
            // DELETE intent for the uri.
            case 19:
            {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item2.uri);
                        } else {
                            Intent startIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", item2.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Plays a position. It makes the position current in the local list, reads the item from the
     * adapter, and, with a service present, hands it the list and sends PLAY with TRACK_INDEX.
     * Nothing starts when the adapter has no item there or the service is not yet set.
     * trackTitleView is nulled so that updateNowPlaying, which sets the title only when that view
     * is null, shows the new track's text.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter pa = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem at = pa != null ? (AudioItem)pa.getItem(position) : null;
        if ( (at != null) && (audioService != null) ) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // If not bound yet, the same PLAY intent is used to bind. The connection callback then
            // updates the UI; otherwise the UI is updated at once.
            if (! serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Builds the playlist template and passes it through setCurrentPlaylist before the service starts,
     * then asks the service to expand it from the four resource arrays into the playlist file.
     */
    private void expandPlaylist() {
        // The playlist template must be registered through setCurrentPlaylist before startService,
        // because the EXPAND intent carries only resource ids, the file name and the save flag,
        // not the list. The refresh item then shows progress until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING broadcast hides it.
        Intent startIntent = new Intent("com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio74377_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio74377/radio_playlist_267985_28487_74377";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio74377_PlaylistManager.setCurrentPlaylist(builder.build());
        startIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio74377_track_files);
        startIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio74377_track_titles);
        startIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio74377_track_descriptions);
        startIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio74377_track_types);
        startIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio74377_playlist.json");
        startIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        updateRefreshAction();
    }

    /**
     * Asks the manager service to load the saved JSON playlist. The maximum age is passed through
     * as MAX_AGE_MILLISECS. onCreate and onRestart pass 86400000 ms, which is 24 hours, and
     * onCreate passes 0 while track info is showing or pending. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void refreshPlaylist(long maxAgeMilliseconds) {
        Intent startIntent = new Intent("com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.action.LOAD", null, this, Radio74377_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio74377_playlist.json");
        startIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(startIntent);
    }

    /**
     * Attaches the playlist to the RecyclerView, creating the adapter the first time and swapping
     * its playlist afterwards. It restores the scroll position saved by savePlaylistState and then
     * handles any pending auto-play. Auto-play starts only if the service is stopped, or paused on
     * a different list, so active playback of this list is never restarted. For example, with
     * autoPlayTrack 2 and the service paused on the same list, nothing plays and autoPlayTrack
     * still becomes -1.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                              R.layout.audio_list_row_radio74377);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // listIndex lives in the activity-private preferences from getPreferences, not in the
            // shared audio preferences used for the repeat and shuffle modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // With no request pending, the method returns before clearing autoPlayPending,
                    // which is already false.
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playlistChanged)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * True when the service exists and isSamePlaylist reports its list as this screen's list,
     * whether that list is playing, paused or stopped. Receivers and button handlers use it to
     * ignore events that belong to another list.
     */
    private boolean isPlaylistPlaying() {
        if (audioService != null) {
            Playlist served = audioService.getPlaylist();
            if (playlist != null) {
                if (playlist.isSamePlaylist(served)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Preferences shared under a fixed name, holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Sends the local list to the manager service to save as the JSON playlist file.
     */
    private void savePlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.action.SAVE", null, this, Radio74377_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio74377_playlist.json");
        // The list must be passed through setCurrentPlaylist before startService, so the service finds it
        // when the SAVE intent arrives.
        Radio74377_PlaylistManager.setCurrentPlaylist(playlist);
        startService(startIntent);
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, together with the
     * list's player state name and current index, in the activity-private preferences. setupList
     * reads listIndex back to restore the scroll.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // Takes over the service's current position when the given playlist matches the one being played
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (! servicePlaylist.isSameObject((Object) playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4 but its current item is now at 6 in the new
                    // list; indexOf gives 6, and that becomes the new list's current index when
                    // valid.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem ai = audioService.getCurrentItem();
                        if (ai != null) {
                            currentIndex = newPlaylist.indexOf(ai);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(ai.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied so the list matches what the service is actually
                // doing.
                newPlaylist.playerState = audioService.getState();
            }
            // An empty service (null list) also receives the new list here.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False without a bound cache service or with an empty name. Otherwise the service's getPath
     * resolves the file name before the existence check.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Only a device whose phone type is NONE counts as having no telephony. A missing
     * TelephonyManager counts as a phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the time text visible after stopping, so a blink that ended on an invisible tick does
     * not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when onStop has cleared it, then zeroes both the bar and the
     * time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio74377_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated layout under the stub's id, so later lookups of
            // music_controls find the controls bar itself.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppTitles.getTitleIndex(this);
        }

        boolean checkRefreshAction = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info lookup interrupted by recreation marks the playlist refresh as urgent,
            // the same as an open track info dialog.
            if (pendingTrackItem != null) {
                checkRefreshAction = true;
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
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so rotating the screen does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is not already loading or expanding, a load is started here. An
        // expandable list is loaded fresh (maximum age 0) if track info is showing or pending, and
        // otherwise accepted if up to 24 hours old.
        if (Radio74377_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio74377_track_types, R.array.Radio74377_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (showingTrackInfo || checkRefreshAction) ? 0 : 86400000L;
                refreshPlaylist(maxAge);
            }
            else {
                // A non-expandable list is built at once from the files, titles, descriptions and
                // types arrays and shown without involving the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio74377/radio_playlist_267985_28487_74377";
                builder = builder.fromResources(this, R.array.Radio74377_track_files, R.array.Radio74377_track_titles, R.array.Radio74377_track_descriptions, R.array.Radio74377_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                setupList();
            }
        }
        else {
            // While the manager is busy, its broadcast will deliver the list. Only the menu flags
            // are worked out, and only on a fresh start, because saved state already restored
            // them.
            if (savedInstanceState == null) {
                boolean expandable = Playlist.isExpandable(this, R.array.Radio74377_track_types, R.array.Radio74377_track_files);
                playlistExpandable = expandable;
                needRefreshAction = expandable;
            }
            // The refresh progress is shown for an expansion already under way.
            if (Radio74377_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 makes applyThemeColors take the text colour from the toolbar theme, until a swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View info = trackInfoView.findViewById(R.id.scrollview);
            if (info != null) {
                trackInfoScrollY = info.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Maps RingtoneManager types to a display name: 1 is TYPE_RINGTONE, 2 is TYPE_NOTIFICATION and
     * 4 is TYPE_ALARM. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Asks the ringtone service to set a track as ringtone, notification or alarm sound. It
     * requires mounted external storage, a valid position and an item that is not a live stream,
     * and a ringtone additionally needs telephony. Each failure shows a toast naming the sound
     * type instead of starting the service.
     */
    private void setSoundFor(int position, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem ai = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if ( (! hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE) ) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", ai);
                            setRingtoneIntent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingtoneIntent);
                        }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The context-menu groups double as runtime permission request codes, so
     * onRequestPermissionsResult can map a grant back to the sound type.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;

    /**
     * Second step of the sound-setting flow, after write-settings access. It stores the group and
     * position, then either asks for storage permission, through a rationale dialog when Android
     * says one should be shown, or, with the permission already granted, sets the sound and clears
     * the stored request. The stored values are needed because the permission result callback
     * receives only the request code.
     */
    private void handleRingtonePermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = position;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog passes the same listener for OK and Cancel, so which
                        // tells them apart. Anything but OK drops the stored request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio74377.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case GROUP_RINGTONE:
                    setSoundFor(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    setSoundFor(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    setSoundFor(position, RingtoneManager.TYPE_ALARM);
                    break;
                // Other request codes set nothing but still clear the stored request.
                default:
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Write-settings access only became a separate grant in Android 6.0 (M), so older versions
     * always report true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE: {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setSoundFor(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSoundFor(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ALARM: {
                if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                    setSoundFor(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Request code for the system write-settings screen, which onActivityResult recognises. It is
     * kept apart from the 1 to 3 group codes.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * First step of the sound-setting flow. It stores the request and offers to open the system
     * write-settings screen for this package. The result returns to onActivityResult under code
     * 50; declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings()) {
                    if ( (permissionRequestCode != -1) && (permissionTrackIndex != -1) ) {
                        handleRingtonePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates the controls from audio service broadcasts. Broadcasts are ignored unless the
     * service is serving this screen's list, so playback on another screen does not change these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean matchingList = isPlaylistPlaying();
            if (matchingList == false) {
                return;
            }
            if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action)) {
                String playingState = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
                // The STATE extra must hold a PlayerState constant name, because it is parsed with
                // valueOf.
                switch (AudioService.PlayerState.valueOf(playingState)) {
                    // Preparing shows the service's now-playing text and the pause button and
                    // zeroes the progress until the new track reports positions.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On Stopped the title is cleared, unless it currently shows the no_track
                        // text, which is kept.
                        if ( (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false) ) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so row indicators follow the player state.
                RecyclerView.Adapter ra = recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar when present and always updates the time text. A missing
                // SEEK_POSITION counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // blanked instead, unless no_track is currently shown, matching the Stopped
                // handling.
                if ( (trackTitle == null) || (trackTitle.length() == 0) ) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if ( (audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped) ) {
                        if ( (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false) ) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {
        Radio74377 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if ( (list != null) && (activity.audioCacheService != null) ) {
                boolean connected = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean matchingList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service serves another list, no item is current, so a placeholder
                    // empty item is compared against.
                    AudioItem currentItem = matchingList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    AudioItem ai;
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String url = ai.uri;
                            boolean isCurrent = ai.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem al = activity.audioCacheService.getItem(url);
                                // A cached entry stays cached only while its file exists.
                                // Otherwise it is marked uncached.
                                if (al.cached) {
                                    if (!activity.cacheFileExists(al.fileName)) {
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                else if (al.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(al.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = al.state;
                                // Queued downloads resume only while the network is connected, and
                                // only for downloadable items that are not live streams.
                                if (connected && (state == CacheItem.CacheState.QUEUED)) {
                                    if ( (ai.isDownloadable()) && (! ai.type.isLiveStream()) ) {
                                        activity.audioCacheService.download(ai.uri);
                                    }
                                } else if ( ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!matchingList || !isCurrent) ) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the live player; a stopped player
                            // leaves it as it was.
                            if ( (matchingList) && (isCurrent) ){
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    AudioItem ai;
                    for (int i = 0; (i < count) && (! isCancelled()); i++) {
                        ai = activity.playlist.getItem(i);
                        if (ai != null) {
                            String url = ai.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem al = activity.audioCacheService.getItem(url);
                                if (al.cached) {
                                    if (activity.cacheFileExists(al.fileName)) {
                                        // Entries whose cached flag already matches the disk are
                                        // skipped without setting changed.
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (al.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(al.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed for the raw AsyncTask signature. onPostExecute redraws the list
            // only when it is true and the task was not cancelled.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter ra = activity.recyclerView.getAdapter();
                if (ra != null) {
                    ra.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * The pause button is shown only when isPlaying is true and this screen's list is being
     * served. In every other case play is shown, so controls never offer pause for another
     * screen's playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = false;
        if (isPlaying) {
            playing = isPlaylistPlaying();
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Also records the text in statusText for saving and for the no_track checks. The view is
     * looked up again after onStop or playTrack has nulled it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Refreshes the controls from the service, but only when it serves this list. The title is
     * taken from the service only when trackTitleView is null, meaning after a new track was
     * started here or after onStop. The time comes from the service position, and while playing
     * the progress updater is scheduled one second ahead.
     */
    private void updateNowPlaying() {
        if (audioService != null) {
            boolean matchingPlaylist = isPlaylistPlaying();
            if (matchingPlaylist) {
                boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);
        if ( !serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio74377_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                refreshPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int toolbarTitleColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout lay = (LinearLayout)findViewById(R.id.music_controls);
            if (lay != null) {
                lay.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTitleColor);
    }

    /**
     * Works out the text colour, either from the toolbar theme when given -1 or from the argument,
     * derives an accent from the same theme, and tints the play, pause and stop icons and both
     * control texts with the text colour.
     */
    private void applyThemeColors(int defaultTextColor) {
        int themeId;
        if (defaultTextColor == -1) {
            themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeId);
                toolbarTextColor = ThemeUtils.getTextColor(themedContext);
            }
        }
        else {
            toolbarTextColor = defaultTextColor;
        }
        toolbarAccentColor = toolbarTextColor;
        themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, themeId);
            toolbarAccentColor = ThemeUtils.getSecondaryColor(themedContext, toolbarTextColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarTextColor);
        }
        view = (ImageView)findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Radio74377_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            Analytics.trackEvent("Radio", "Refresh", "Radio74377");
            Analytics.logEvent("Radio", "Refresh", null);
            handled = true;
        }

        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }

        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }

        else if (id == R.id.share) {
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // The no_track placeholder is not shared as a title.
                if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isShareable()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = buildShareText(playlist.getCurrentItem());
            }
            if (shareText.length() == 0) {
                shareText = AppTitles.getTitle(this, themeColor);
                shareText = getString(R.string.listening_to, shareText);
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
        }

        else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }

        else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }

        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Shows an OK and Cancel dialog that routes both buttons to the same listener, so listeners
     * must branch on which. Dismissing it by back or outside touch calls the cancel listener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows expansion progress by expanding the refresh item's action view. Before the menu
     * exists, the request is remembered in showRefreshProgress and applied in onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        }
        else {
            // Applied once the menu item exists
            showRefreshProgress = true;
        }
    }

    /**
     * Collapses the progress view if the item exists and always clears the pending request, so a
     * later menu build does not show stale progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            case 3: // Track info in progress
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title falls back to the track_has_no_title text.
                        tv.setText( (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description follow one pattern: a
                    // non-empty value shows its heading, divider and text, and an empty one hides
                    // all three.
                    if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a post, after the new text
                                // has been laid out, since scrolling before layout would have no
                                // height to scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
            {
                final AudioItem ai = pendingTrackItem;
                if (ai != null) {
                    // Live streams get listener statistics instead of file metadata. A stream
                    // whose last lookup failed is not asked again and shows empty stats right
                    // away, and a new failure is recorded in lastBadHtml.
                    if (ai.type.isLiveStream()) {
                        if (isDifferentFromLastBad(ai.uri)) {
                            pendingTrackItem = ai;
                            RemoteTrackInfoTask.ActionListener statsListener = new RemoteTrackInfoTask.ActionListener() {
                                @Override
                                public void onStatsLoaded(ListenerStats stats) {
                                    // Remember a stream whose status page could not be read
                                    if (stats == null) {
                                        lastBadHtml = ai.uri;
                                    }
                                    showTrackInfo(ai, stats);
                                }
                            };
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(statsListener);
                            pendingTask = task;
                            task.execute(new String[]{ai.uri});
                        }
                        else {
                            showTrackInfo(ai, ListenerStats.empty());
                        }
                        break;
                    }
                    pendingTrackItem = ai;
                    // File metadata callback. A null result counts as empty metadata; the task
                    // references are cleared at once, and the dialog swap happens through the
                    // handler on the UI thread. An empty metadata title falls back to the item's
                    // title, and the stream status text is blank.
                    MetadataCallback listener = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(TrackMetadata md) { if (md == null) md = TrackMetadata.EMPTY; final String title = md.title, album = md.album, artist = md.artist, year = md.year;
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = (title != null) && (title.length() > 0) ? title : ai.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = ai.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened from the playlist folder when one is set, for example
                    // folder music and uri a.mp3 give music/a.mp3. If opening fails, the dialog
                    // still shows the item's own title and description.
                    if (ai.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try {
                            String url = ai.uri;
                            String folder = playlist.folder;
                            if ( (folder != null) && (folder.equals("") == false) ) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        setTrackInfo(ai, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Other items are looked up by uri on a stream info task.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTask = task;
                        task.execute(new String[]{ai.uri});
                    }
                }
                else {
                    // A null item can reach here when the progress dialog is reshown after the
                    // item was cleared. The dialog is then just removed, through the handler
                    // because it is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * A null uri never counts as different, so it is treated like the last failed stream.
     */
    boolean isDifferentFromLastBad(String url) {
        return (url != null) && (! url.equals(lastBadHtml) );
    }

    /**
     * Fills the dialog fields for a live stream. Non-empty stats, compared by reference with
     * ListenerStats.empty(), add the current song under the item title after two line separators
     * and build a status block: online or offline, current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always blank, and the description comes
     * from the item.
     */
    private void setTrackInfo(AudioItem ai, ListenerStats stats) {
        String shoutcast;
        if ( (stats != null) && (stats != ListenerStats.empty()) ) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ? ai.title + lineSep + lineSep + stats.getSongTitle() : ai.title;
            shoutcast = getString( (stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + lineSep +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + lineSep +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + lineSep +
                    getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
        }
        else {
            trackInfoTitle = ai.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = ai.description;
    }

    /**
     * Clears the pending lookup at once, then on the UI thread replaces the progress dialog with
     * the filled track info dialog. The logged label is Invalid when the stream's uri is the
     * recorded failure.
     */
    void showTrackInfo(final AudioItem ai, final ListenerStats stats) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(ai, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", isDifferentFromLastBad(ai.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED adopt the manager's current list
     * but keep the repeat and shuffle modes of the list being replaced, sync it with the service
     * and show it. NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, so it tells whether the
                // service was empty or serving the old list. Only then is the service switched to
                // the new list.
                boolean matchingList = (audioService != null) && ( (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio74377_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    // A list loaded from the file is saved straight back through the manager.
                    savePlaylist();
                    if (matchingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null) {
                        if (isPlaylistPlaying() && (audioService.getState() == AudioService.PlayerState.Paused) ) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old file leads to a full expansion, whose EXPANDED broadcast
                // delivers the list.
                expandPlaylist();
            }
            else if ("com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchingList = (audioService != null) && ( (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)) );
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio74377_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupList();
                    if (matchingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh progress is hidden even when the manager had no list to give.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.broadcast.ERROR".equals(action)) {
                String ss = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
                if (ss != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(ss);
                    switch (ps) {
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

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
}
