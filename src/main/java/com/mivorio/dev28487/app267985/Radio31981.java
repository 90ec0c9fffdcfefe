/*
 * Shows a fixed radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download records. onStart binds both services
 * and registers three local broadcast receivers. Service callbacks and broadcasts then update the
 * track title, elapsed-time text, seek bar and play/pause buttons, and onStop undoes all of it.
 * The playlist is either built directly from resource arrays or, when expandable, loaded or
 * expanded by Radio31981_PlaylistManager, which reports back by broadcast and hands over the
 * result through its static current playlist. Row context menus lead to ringtone setting after a
 * permission chain, sharing, cache operations and a two-step track-info dialog: a progress dialog
 * while a task fetches details, then the info dialog.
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
 * Receives toolbar button clicks through onClick, row taps through onItemClick and row context
 * menus through onCreateItemContextMenu, so all user input arrives at this one class.
 */
public class Radio31981 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    protected RecyclerView          recyclerView;
    protected LinearLayoutManager   layoutManager;
    /**
     * Static, so all instances share one checker; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    private AudioService            audioService;
    private Playlist                playlist;
    /**
     * serviceBound is set in onServiceConnected and cleared on disconnect or unbind. bindRequested
     * is set as soon as bindService is called, so onStart does not issue a second bind while the
     * first is still in flight. onStop clears both.
     */
    private boolean                 serviceBound = false;
    private boolean                 bindRequested = false;
    private static boolean          active = true;
    private ImageButton             playButton;
    private ImageButton             pauseButton;
    private ImageButton             stopButton;
    /**
     * Both icon colours start with the same literal and are replaced by applyToolbarTheme, which
     * onCreate calls with -1 and onToolbarSwatchReady calls again.
     */
    private int                     toolbarIconColor = 0xdfffffff;
    private int                     toolbarIconColorAlt = 0xdfffffff;
    private TextView                trackTitleView;
    /**
     * Holds the text last passed to setTrackTitle, even when the title view was not found. It is
     * saved in instance state and compared against the no_track string to decide whether a stopped
     * player clears the title.
     */
    private String                  statusText;
    private TextView                timeCurrentView;
    private boolean                 blinkVisible = false;
    private AudioServiceReceiver    audioServiceReceiver;
    /**
     * Created during activity construction on the main thread, so runnables posted to it from task
     * callbacks run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler mainHandler = new Handler();
    private int                     rotation = -1;
    private SeekBar                 seekBar;
    private AudioCacheService       audioCacheService;
    private boolean                 cacheConnected;
    /**
     * Cleared when the cache service disconnects.
     */
    private TrackInfoLoader           activeRequest;
    /**
     * True while track-info dialog 2 is meant to be visible. The dialog's OK and cancel listeners
     * clear it. It is saved across recreation and, when set, makes onCreate load the playlist with
     * a zero max age.
     */
    boolean                         showingTrackInfo;
    private View                    trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog. A new dialog resets it to 0.
     */
    int                             trackInfoScrollY;
    /**
     * The six track-info strings are filled by setStreamTrackInfo or by the metadata callback,
     * saved in and restored from instance state, and read by onPrepareDialog. Any empty or null
     * string hides that section of the dialog.
     */
    String                          trackTitle;
    String                          trackAlbum;
    String                          trackArtist;
    String                          trackYear;
    String                          trackShoutcast;
    String                          trackDescription;
    /**
     * The item whose info is being fetched. onPrepareDialog reads it for dialog 3, and it is
     * parcelled into saved state so a fetch in progress can be recognised after recreation.
     */
    AudioItem                       trackInfoItem;
    /**
     * The running fetch task. The progress dialog's cancel listener and onDestroy cancel it, and
     * the success and error paths set it back to null.
     */
    TrackInfoTask                   trackInfoTask;
    /**
     * URI of the last live stream whose stats fetch reported an error. isNewTrackHtml compares
     * against it so a repeated request for that stream goes straight to the info dialog with empty
     * stats. Declared volatile so a write made on one thread is seen by another.
     */
    volatile String                 lastBadHtml;
    /**
     * -1 means not yet resolved; onCreate fills it from AppTitles.getTitleIndex, and the share
     * paths pass it to AppTitles.getTitle for the fallback text.
     */
    int                             themeColor = -1;
    /**
     * Pending ringtone request carried across the settings and storage-permission dialogs.
     * permissionRequestCode holds the context-menu group (1, 2 or 3). ringtoneType holds the track
     * position that was long-pressed. Both return to -1 when the request finishes, is denied or is
     * cancelled.
     */
    private int                     permissionRequestCode = -1;
    private int                     ringtoneType = -1;
    private PlayerMode              playbackMode = PlayerMode.STREAM;
    private Toast                   toast = null;
    private LocalBroadcastManager   localBroadcastManager;
    private SetRingtoneReceiver     ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected or refreshList sees it first with both playlist and service present uses
     * it once and resets it.
     */
    private int                     autoPlayTrack = -1;
    private CacheSyncTask           cacheTask;
    private int                     toolbarColor;
    private boolean                 configRetained;
    /**
     * Decides the loading path. When true, the playlist goes through the manager service, onStop
     * saves it, onRestart reloads or re-expands it, and the refresh menu item is kept.
     */
    private boolean                 playlistExpandable;
    private boolean                 autoPlayFirst;
    /**
     * Null whenever the menu has no refresh item, for example when needRefresh is false.
     * startProgressIndicator then records progressPending instead of animating.
     */
    private MenuItem                refreshMenuItem;
    /**
     * progressPending records a progress request made before the menu existed, and
     * onCreateOptionsMenu honours it later. needRefresh keeps the refresh item in the menu. Both
     * survive recreation through instance state.
     */
    private boolean                 progressPending;
    private boolean                 needRefresh;
    /**
     * Feature switches for the row context menu and the share action. The selection handler checks
     * them again, so a disabled entry does nothing even if a menu item with its group id is
     * selected.
     */
    private boolean                 ringtoneAllowed = false;
    private boolean                 notificationAllowed = false;
    private boolean                 alarmAllowed = false;
    private boolean                 shareAllowed = true;
    private boolean                 shareEnabled = true;

    // Toggles the visibility of the current time while playback is paused
    private Blinker                 blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                // Each tick applies the current flag and then flips it, so successive ticks
                // alternate between visible and invisible. stopBlinking forces the view back to
                // visible when blinking ends.
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Row tap handler. A negative position such as -1 is ignored. Otherwise the tapped track
     * starts and a Play analytics event is recorded under fixed labels.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio31981");
    }

    /**
     * Lower-cases the literal and appends a suffix, so it returns "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts playback of one row. The activity playlist's current index moves first. The row's
     * item comes from the adapter, and nothing further happens unless both that item and
     * audioService exist. The service then receives this playlist and a play-action start intent
     * carrying the index. startService keeps the service running apart from the binding.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view matters because updateNowPlaying rewrites the title
            // only while trackTitleView is null. This forces the new track's text to be shown on
            // the next update.
            trackTitleView = null;
            // Reached when audioService is set but the connection was lost, as after
            // onServiceDisconnected. Rebinding with the same intent leads to onServiceConnected,
            // which calls updateNowPlaying itself.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }


    /**
     * Builds the long-press menu. Each entry's group id names the action and its item id carries
     * the track position, which onContextItemSelected decodes. The info entry (group 6) appears
     * only for a real item. The ringtone entry also needs a device with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        final AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed)
        {
            if (hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmAllowed)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareAllowed)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;
        // The item id is the playlist position set when the menu was built. An id of -1 is treated
        // as a menu item that does not belong to this scheme and is passed to the superclass.
        final int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        // Groups 1 to 3 are the three ringtone kinds, 4 is share and 6 is track info. Groups 11 to
        // 19 act on the audio cache and the player for the selected position. Unknown groups go to
        // the superclass.
        switch (item.getGroupId())
        {
            case 1:
                // Setting a sound needs the system write-settings permission first, then storage
                // permission. The chain runs asynchronously, so true is returned at once. A
                // disabled flag breaks out and the method still returns true at the end.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        handleStoragePermission(1, position);
                    else
                        requestWriteSettingsPermission(1, position);
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        handleStoragePermission(2, position);
                    else
                        requestWriteSettingsPermission(2, position);
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        handleStoragePermission(3, position);
                    else
                        requestWriteSettingsPermission(3, position);
                    return true;
                }
                break;
            case 4:
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        final AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            // describeTrack formats the item's text inside the listening_to
                            // string. The app title is used instead only when that result is
                            // empty.
                            String text = describeTrack(selectedItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
                    // When the playlist or item is missing, a toast has already been shown and
                    // intent stays null, so control falls to the break and the final return true.
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        selectedItem.type.isLiveStream();
                        // Dialog 3 is the progress dialog. Its onPrepareDialog reads trackInfoItem
                        // and starts the fetch, so the field must be set before showDialog is
                        // called.
                        trackInfoItem = selectedItem;
                        showDialog(2 + 1);
                    }
                }
                return true;
            // Download, then play. Only a downloadable item that is not a live stream qualifies. A
            // play intent for this position, player type, playlist id, manager prefix and title is
            // wrapped in a PendingIntent and handed to the cache service as the autoplay intent.
            // Inside it goes a second PendingIntent that reloads this activity's saved playlist
            // file.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        final int autoPlayRequestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = selectedItem.title;
                        final Intent playIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio31981_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", title);
                        // The load intent points at the same JSON file that savePlaylist writes,
                        // so the service side can rebuild this playlist when the autoplay intent
                        // fires.
                        final Intent loadIntent = Radio31981_PlaylistManager.createLoadIntent(this, PLAYLIST_CACHE_FILENAME);
                        playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent startPlayerIntent = PendingIntent.getService(this, autoPlayRequestCode, playIntent, 0);
                        if (startPlayerIntent != null)
                        {
                            // When the cache service is bound, it is called directly. Otherwise
                            // the same request goes out as a DOWNLOAD start intent whose extras
                            // carry the URI, the autoplay flag and the PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(selectedItem.uri, false, true, startPlayerIntent);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", startPlayerIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio31981");
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null; the menu event
                        // is still consumed.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            // Download without autoplay. The same eligibility rule as group 11 applies, and the
            // same choice between a direct call and a DOWNLOAD start intent with AUTOPLAY false.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(selectedItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", selectedItem.uri);
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; with no connection the selection is
            // consumed without doing anything.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        audioCacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                return true;
            }
            // Groups 14 and 15 both start the selected track, exactly as a row tap does.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio31981");
                return true;
            // Pause and stop (group 17) act only when the service is playing this playlist and the
            // selected row is its current track. Otherwise the selection is consumed with no
            // effect.
            case 16:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent intent1 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent1);
                    return true;
                }
                return true;
            }
            case 17:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent1);
                    return true;
                }
                return true;
            }
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    // The player has to let go of the track before its cache entry is reset
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the row is not the playing track, only the cache progress is zeroed,
                    // and that needs the cache service. needToRefresh records whether anything
                    // changed so the list is redrawn only then.
                    boolean isCurrentTrack = playlist.isCurrentIndex(position);
                    boolean needToRefresh = false;

                    if (isCurrent && isCurrentTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.reset();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getTrackUri(position), 0);
                        }
                        needToRefresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress2(playlist.getTrackUri(position), 0);
                        needToRefresh = true;
                    }
                    if (needToRefresh)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }
            // Delete the cached copy of the selected track. This goes through the bound service
            // when available, otherwise through a DELETE start intent carrying the URI.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCache(selectedItem.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", selectedItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * First step of the ringtone chain when settings cannot be written. It stores the pending
     * request, then asks the user. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult continues from there. Cancel, back or dismissal clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int request, int ringtoneType)
    {
        permissionRequestCode = request;
        this.ringtoneType = ringtoneType;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                Radio31981.this.ringtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        Radio31981.this.ringtoneType = -1;
                    }
                }
        );
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing by back or an outside tap goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show()
        ;
    }


    /**
     * Request 50 returns from the write-settings screen. The permission is read again with
     * canWriteSettings instead of trusting resultCode. If it was granted and a request is still
     * pending, the storage step runs with the stored group and position; otherwise the pending
     * state is cleared. The superclass sees every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && ringtoneType != -1)
                        handleStoragePermission(permissionRequestCode, ringtoneType);
                }
                else
                {
                    permissionRequestCode = -1;
                    ringtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M). Earlier releases have no runtime grant for
     * this, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Second step of the chain. It stores the pending request, then either sets the sound directly
     * when storage permission is held, or shows a rationale dialog, or asks the system at once.
     * The request code passed to the system is the group id (1, 2 or 3), which
     * onRequestPermissionsResult switches on.
     */
    private void handleStoragePermission(int request, int ringtoneType)
    {
        permissionRequestCode = request;
        this.ringtoneType = ringtoneType;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored permissionRequestCode rather than the
                                        // request parameter because this listener runs later,
                                        // after the dialog closes.
                                        ActivityCompat.requestPermissions(Radio31981.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        Radio31981.this.ringtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                Radio31981.this.ringtoneType = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        request);
            }
        }
        else
        {
            // Maps context-menu groups to RingtoneManager kinds: 1 ringtone, 2 notification, 3
            // alarm. The pending state is then cleared, since the request is complete.
            switch (request)
            {
                case 1:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            this.ringtoneType = -1;
        }
    }

    /**
     * The request code is the group id chosen in handleStoragePermission. An empty grantResults
     * array, which Android delivers when the request is interrupted, counts as a denial. The
     * ringtoneType field still holds the track position stored earlier. Pending state is cleared
     * afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionNames, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissionNames, grantResults);
                break;
        }
        permissionRequestCode = -1;
        ringtoneType = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio31981_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * True only when both the service and a local playlist exist and the service is playing the
     * same playlist according to isSamePlaylist. Service broadcasts and prev/next routing depend
     * on this test.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when the caller says
     * playback is active and this playlist is the service's. For example, assumeActive true while
     * the service plays another playlist still shows play. Button views are looked up once and
     * cached.
     */
    private void updatePlayPauseButtons(boolean assumeActive)
    {
        final boolean isPlaying = assumeActive && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }

        }
        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded before the view check, so the text survives in saved state even when
     * the title view is missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Stopping also forces the time view visible, so blinking cannot end with the text hidden.
     * Nothing happens until the time view has been looked up.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Zeroes both the seek bar and the time text; the seek bar is looked up lazily and onStop
     * drops it again.
     */
    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * Polls the service each second while it plays. Each run shows the position and reschedules
     * itself through the seek bar or the time view, so the chain ends on the first run after
     * playback stops. A position of -1 means no position: the text becomes "0:00" and -1 is passed
     * to the seek bar as it stands.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text. A titled item gives the title plus, in parentheses, whichever of artist,
     * album and year are non-empty, comma-separated. For example, title "Song", artist "A", year
     * "1999" gives "Song (A, 1999)". A shareable item then gets a space and its URI. An untitled
     * item uses just its URI. The result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            final String title = item.title;
            if (title != null && title.length() > 0)
            {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    text = title + " (";
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
                }
                else
                {
                    text = title;
                }
                if (item.isShareable())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
            else
            {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Called once the bind completes. It stores the service, marks the binding and refreshes the
     * now-playing display, blinking if this playlist is paused. A service with no or an empty
     * playlist is given this one. A service already holding the same playlist has its instance
     * adopted here and in the adapter, so both share one current index and state. A pending
     * autoplay request then runs once.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused)
            {
                startBlinking();
            }
            if (playlist != null && audioService != null)
            {
                final Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(currentPlaylist))
                    {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * After the bind, the cache service switches to "audio_cache.dat" and merges this activity's
     * cache file. Only then does a CacheSyncTask start to reconcile each track's record with
     * storage and the player. onStop cancels that task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheConnected = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeFile(CACHE_FILENAME);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio31981.this;
            cacheTask.execute();
        }

        // Clears the connection flag and activeRequest. audioCacheService keeps its reference, so
        // code that checks it for null still sees it set.
        public void onServiceDisconnected(ComponentName name)
        {
            cacheConnected = false;
            activeRequest = null;
        }
    };

    /**
     * True for a non-null URI that differs from lastBadHtml. For example, with lastBadHtml "u1",
     * "u1" gives false and "u2" gives true.
     */
    private boolean isNewTrackHtml(String trackHtml)
    {
        return (trackHtml != null && !trackHtml.equals(lastBadHtml));
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise the name is
     * resolved to a path by the service and checked on the file system.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Completion path for live-stream stats. Fetch state is cleared at once. The dialog work is
     * posted to the main handler so it runs on the UI thread whichever thread calls this. It
     * removes progress dialog 3, fills the fields, resets scrolling, shows info dialog 2 and logs
     * whether the stream had been marked bad.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the managed dialog rather than just hiding it, so the
                    // next showDialog(3) builds it again through onCreateDialog and runs
                    // onPrepareDialog, which starts a new fetch.
                    Radio31981.this.removeDialog(2 + 1);
                    setStreamTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio31981.this.showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the info fields for a live stream. Stats that are non-null and not the very object
     * ListenerStats.empty() returns (checked by identity) add the song title under the station
     * title after a blank line, as in "Station", blank line, "Tune". They also add a five-line
     * listener summary. Artist, album and year are blanked so their dialog sections hide.
     */
    private void setStreamTrackInfo(AudioItem item, ListenerStats stats)
    {
        String shoutcast;
        if (stats != null && stats != ListenerStats.empty())
        {
            String endOfLine = System.getProperty("line.separator");
            trackTitle = (stats.getSongTitle().length() > 0) ? (item.title + endOfLine + endOfLine + stats.getSongTitle()) : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(endOfLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)))
                    .append(endOfLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)))
                    .append(endOfLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)))
                    .append(endOfLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate)))
                    .toString();
        }
        else
        {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Gives the service a newly loaded playlist without losing its place. When the service holds a
     * different object describing the same playlist, the current index is rebuilt: the service's
     * index is kept if its item still matches the playing item, otherwise the playing item is
     * looked up by identity and then by URI. Player state is copied over. A service playing some
     * other playlist is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.reset();
                // Callers assign the field before calling, so playlist and newPlaylist are the
                // same object here. The test therefore asks whether the service already holds the
                // very object being installed, in which case no index needs rebuilding.
                if (!servicePlaylist.isSameObject((Object)playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 2 but the item there is not its current
                    // item. The current item is searched in newPlaylist, say found at 4, and 4
                    // becomes the new index. A miss leaves -1, which isValidIndex rejects, so the
                    // index is not changed.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Background reconciliation of cache records for every playlist track. It reads the activity's
     * fields from a worker thread through the activity reference set before execute.
     * doInBackground returns whether any record changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio31981 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean success = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Readable covers mounted and mounted read-only storage; writable needs fully
                // mounted storage. A cached file on unreadable storage counts as missing.
                final String storageState = Environment.getExternalStorageState();
                boolean isReadable = Environment.MEDIA_MOUNTED.equals(storageState)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
                boolean isWritable = Environment.MEDIA_MOUNTED.equals(storageState);

                if (activity.audioService != null)
                {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared with
                    // AudioItem.empty() instead of the playing item.
                    AudioItem currentAudioItem = (isCurrent) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int nTracks = activity.playlist.size();
                    // Stops early once cancelled, which onStop does through cancel(true).
                    for (int i = 0; i < nTracks && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            boolean isCurrentTrack = item.isSameAs(currentAudioItem);

                            // getItem is called only for URIs the cache service already has a
                            // record for.
                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record flagged cached loses the flag when its file cannot be
                                // read. A finished download not yet flagged gets the flag if its
                                // file exists, otherwise its status drops to NONE. Each of these
                                // counts as a change.
                                if (cacheItem.cached)
                                {
                                    // Forget the download if its file is gone
                                    if (!(isReadable && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setCached(uri, false);
                                        success = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (isReadable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    success = true;
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued downloads are requested again, but only on writable
                                // storage and only for downloadable items that are not live
                                // streams.
                                if (isWritable && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    // Re-enqueue queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                }
                                else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    success = true;
                                }
                            }
                            // The current track's status follows the live player: streaming or
                            // playing while it plays, paused while paused. A stopped current track
                            // keeps whatever status it had.
                            if (isCurrent && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    success = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    success = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    final int nTracks = activity.playlist.size();
                    for (int i = 0; i < nTracks && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached)
                                {
                                    // Forget the download if its file is gone
                                    if (isReadable && activity.cachedFileExists(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setCached(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (isReadable && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                success = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(success);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread. The list is redrawn only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            final Boolean itemsChanged = (Boolean)result;
            if (!isCancelled() && itemsChanged && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and to the local playlist, which may be different
     * objects, and stores its name under REPEAT_MODE in the shared file from getPreferences2.
     * commit writes synchronously. A non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        final SharedPreferences preferences = getPreferences2();
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg)
    {
        // The shuffle mode is applied even if the playlist is not being played
        if (playlist != null)
            playlist.shuffleMode = mode;
        // The service's playlist may be a separate object from the local one, so both receive the
        // mode.
        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
        }
        final SharedPreferences preferences = getPreferences2();
        if (preferences != null)
        {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // Stored by enum name in the same file getPreferences2 opens.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0)
            showToast(toastMsg);
    }

    /**
     * Order of precedence: the local playlist's mode, then the service's, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the same toast
     * instead of queueing another one behind it.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Chooses the toolbar content colour and tints the play, pause and stop icons and the title
     * and time text with it. An argument of -1 means derive the colour from the text colour of the
     * toolbar_theme attribute. If that attribute is not set, the previous colour stays. The
     * alternate colour starts equal to it and is refined from the same theme.
     */
    private void applyToolbarTheme(int navbarColor)
    {
        if (navbarColor == -1)
        {
            final int themeResource = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResource != 0)
            {
                navbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
                toolbarIconColor = navbarColor;
            }
        }
        else
        {
            toolbarIconColor = navbarColor;
        }
        toolbarIconColorAlt = toolbarIconColor;
        final int alternateValue = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (alternateValue != 0)
        {
            toolbarIconColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, alternateValue), toolbarIconColor);
        }
        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        image = (ImageView)findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(toolbarIconColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(toolbarIconColor);
        image = (ImageView)findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist rather than in the
     * intent, so that call must come before startService. The intent carries only the file name.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.action.SAVE", null,
                this, Radio31981_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        Radio31981_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved playlist, with a maximum age in milliseconds. The outcome
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        final Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.action.LOAD", null,
                this, Radio31981_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Final step of the ringtone chain. It needs mounted external storage, a valid position, an
     * item that is not a live stream and, for the ringtone kind, a telephony device. Each failure
     * shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
     * kind.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(trackIndex))
                selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null)
            {
                if (selectedItem.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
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
     * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager == null)
            return true;
        if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    /**
     * The cases 1, 2 and 4 are the values of RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM. Any other value throws, but setRingtone is only called with those three.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resId = 0;
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it tests the old local playlist. It is
                // true when the service has no playlist or is playing that same one.
                boolean canPlay = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist gets repeat OFF and the shuffle mode in force before the swap.
                // getPlaylistMode is read first because it consults the current field.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands the result back through a static field, not the broadcast, so
                // this read must happen before another load or expand replaces it.
                final Playlist currentPlaylist = Radio31981_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saved straight back so the file written next matches what is shown. The
                    // display is then refreshed, with blinking if this playlist is paused.
                    savePlaylist();
                    if (canPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlayerState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy, for example one older than the requested max age, so the
                // playlist is expanded again from the resource arrays.
                refreshPlaylist();
            }
            else if ("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean canPlay = (audioService != null) &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist currentPlaylist = Radio31981_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (canPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopProgressIndicator();
            }
            else if ("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Enum.valueOf throws on a name that is not a PlaylistStatus. Only an
                    // expanding error needs handling here, by stopping the progress indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Turns player broadcasts into UI updates. Every broadcast is ignored unless this activity's
     * playlist is the one the service is playing, so another screen's playback never changes this
     * display.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            boolean isCurrent = isPlaylistActive();
            if (!isCurrent)
                return;
            if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action))
            {
                final String state = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
                intent.getIntExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlayerState name; Enum.valueOf throws on null or an
                // unknown name.
                switch (AudioService.PlayerState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // On stop the title is blanked unless it already shows the no_track text, so
                    // that placeholder is left in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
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
                // After any state change the rows are redrawn.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action))
            {
                // The position extra defaults to 0 and is formatted by TimeFormatter.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // player is stopped and the title is not already no_track, matching the Stopped
                // case above.
                String text = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions; both branches leave the UI
     * unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Builds the screen in order: inflate the controls stub, wire the buttons, set up the list,
     * restore saved fields, read the autoplay extra, obtain a playlist, then set up volume, ad,
     * rotation and colours. Services and receivers are connected later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio31981_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep its own root id instead of taking the stub's id.
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = AppTitles.getTitleIndex(this);

        // Ends true when saved state says the info dialog was showing or a track-info fetch was in
        // progress. That makes the playlist load below use a zero max age.
        boolean appPaused;
        if (savedInstanceState != null)
        {
            appPaused = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = appPaused;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                appPaused = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            appPaused = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable playlist is loaded from its saved file, and a
        // plain one is built at once from the four resource arrays. When the manager is busy, its
        // broadcast will deliver the result later. Only a fresh launch recomputes expandability
        // here, and a running expansion shows the progress indicator.
        if (!Radio31981_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio31981_track_types, R.array.Radio31981_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // 1000 times 60 times 60 times 24 is 86,400,000 ms, one day, the age limit in
                // normal use; 0 is passed when track info was in play.
                loadPlaylist((!showingTrackInfo && !appPaused) ? (1000L * 60L * 60L * 24L) : 0L);
            }
            else
            {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio31981/radio_playlist_267985_28487_31981";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio31981_track_files,
                        R.array.Radio31981_track_titles,
                        R.array.Radio31981_track_descriptions,
                        R.array.Radio31981_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio31981_track_types, R.array.Radio31981_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio31981_PlaylistManager.isExpanding(this))
                startProgressIndicator();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The display rotation at creation time is recorded in the rotation field.
        final Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            rotation = defaultDisplay.getRotation();
        }
        applyToolbarTheme(-1);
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
     * Share is forced into the toolbar when enabled and removed otherwise. Refresh stays only when
     * needRefresh is set. Its item is then remembered, and a progress request made before the menu
     * existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startProgressIndicator();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Refresh first records the list position and player state, then re-expands the playlist. The
     * repeat items need a playlist. The shuffle cases leave handled false, so the item is also
     * passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                savePlaylistState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio31981");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's now-playing text when a track is loaded,
            // followed by the URI of a shareable item. Without a track, the local current item is
            // described instead. If nothing results, the text names the app title.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    final String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlayingText);
                    final AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isShareable())
                    {
                        if (text.length() > 0)
                            text += " ";
                        text += playingItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    final AudioItem selectedItem = playlist.getCurrentItem();
                    text = describeTrack(selectedItem);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    final Intent intent1 = new Intent(audioService.getStopAction(), null,
                            Radio31981.this, audioService.getClass());
                    startService(intent1);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A colorPrimary of -1 leaves the control bar colour alone. windowBackground goes to
     * applyToolbarTheme, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int windowBackground)
    {
        if (colorPrimary != -1)
        {
            toolbarColor = colorPrimary;
            final LinearLayout controlLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(windowBackground);
    }

    /**
     * The info dialog's scroll position is read from its live view only while it is showing;
     * otherwise no scroll key is written and restoration uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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

	/**
	 * Play gives the service this playlist and starts at its current index, or 0 without a
	 * playlist. Previous and next go to the service when it is playing this playlist; otherwise
	 * only the local index moves and the list redraws. The shuffle indicator toggles between the
	 * two modes. The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back.
	 */
	@Override
	public void onClick(View v)
	{
        int i = -1;
        if (v != null)
            i = v.getId();
        if (i == -1)
            return;

        if (i == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        Radio31981.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio31981");
            }
        }
        else if (i == R.id.pause)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getPauseAction(), null,
                        Radio31981.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (i == R.id.stop)
        {
            if (audioService != null)
            {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio31981.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (i == R.id.prev)
        {
            if (isPlaylistActive())
            {
                final Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Radio31981.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (i == R.id.next)
        {
            if (isPlaylistActive())
            {
                final Intent intent = new Intent(audioService.getNextAction(), null,
                        Radio31981.this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (i == R.id.indicator_shuffle)
        {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (i == R.id.indicator_repeat)
        {
            final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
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
                default:
                    break;
            }
        }
    }

    /**
     * Dialog 2 is the info dialog. Its inflated view is kept in trackInfoView so onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll. Both OK and cancel clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it stops the
     * fetch task and removes the dialog, so the next request rebuilds it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int whichButton)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface di)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create()
                        ;
            case 2 + 1:
            {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Radio31981.this.removeDialog(2 + 1);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each show. For dialog 2 it fills the title, using a fallback when it is empty,
     * and shows each heading, divider and text trio only when its string is non-empty. For dialog
     * 3 it starts the fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                        titleTextView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the view has been laid out
                            // with the new text; scrolling earlier would have no content height to
                            // move within.
                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
            {
                final AudioItem item = trackInfoItem;
                if (item == null)
                {
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Radio31981.this.removeDialog(2 + 1);
                            }
                        });
                    }
                    Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    break;
                }
                // Live streams fetch listener stats unless this URI is the last one that failed,
                // in which case the dialog opens with empty stats straight away. The error
                // callback only records the failed URI.
                if (item.type.isLiveStream())
                {
                    if (isNewTrackHtml(item.uri))
                    {
                        trackInfoItem = item;
                        RemoteTrackInfoTask.ActionListener callback = new RemoteTrackInfoTask.ActionListener()
                        {
                            @Override
                            public void onStatsLoaded(ListenerStats stats)
                            {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String html, int code)
                            {
                                lastBadHtml = item.uri;
                            }
                        };
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                    break;
                }
                trackInfoItem = item;
                // Shared by the asset and stream tasks. A null result goes down the error path. A
                // result fills the fields, clears fetch state and swaps progress dialog 3 for info
                // dialog 2.
                MetadataCallback callback = new MetadataCallback()
                {
                    @Override
                    public void onMetadataLoaded(TrackMetadata md)
                    { if (md == null) { onTrackInfoError(); return; } String title = md.title, album = md.album, artist = md.artist, year = md.year;
                        trackTitle = title;
                        trackAlbum = album;
                        trackArtist = artist;
                        trackYear = year;
                        trackShoutcast = "";
                        trackDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        Radio31981.this.removeDialog(2 + 1);
                        Radio31981.this.showDialog(2);
                    }

                    // The failure path clears fetch state and posts removal of the progress dialog
                    // to the main handler, so it can be called from any thread.
                    public void onTrackInfoError()
                    {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Radio31981.this.removeDialog(2 + 1);
                                }
                            });
                        }
                    }
                };
                // Assets are opened under the playlist folder when it is non-empty. For example,
                // folder "music" and URI "a.mp3" give "music/a.mp3". An IOException from openFd
                // clears the fetch and removes the progress dialog.
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try
                    {
                        String trackFilename = item.uri;
                        String assetFolder = playlist.folder;
                        String path = assetFolder != null && !"".equals(assetFolder) ? (assetFolder + "/" + trackFilename) : trackFilename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Radio31981.this.removeDialog(2 + 1);
                                }
                            });
                        }
                    }
                }
                else
                {
                    StreamInfoTask task = new StreamInfoTask(callback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                }
            }
            break;
        }
    }

    /**
     * Coming back to an expandable playlist: an EXPANDED status re-expands from resources, and
     * SAVED reloads the file with a one-day age limit. Other statuses change nothing here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            final PlaylistStatus status = Radio31981_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                final long oneDay = (1000L * 60L * 60L * 24L);
                loadPlaylist(oneDay);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the item and service references before the superclass
     * tears down.
     */
    @Override
    protected void onDestroy()
    {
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
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each pause records the first visible row, player state and current track, so refreshList can
     * restore the scroll position later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * sync task, unbinds both services and unregisters all three receivers. Cached views are
     * dropped so they are looked up again after the next start.
     */
    @Override
	protected void onStop()
    {
		super.onStop();
        if (playlistExpandable)
        {
            if (!Radio31981_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheConnected) { unbindService(cacheConnection); cacheConnected = false; }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
		// Clearing the title view makes the next updateNowPlaying write the title again.
		trackTitleView = null;
		seekBar = null;
        stopProgressIndicator();
	}

	/**
	 * Reads the player mode preference, binds the player with a START intent unless a bind is
	 * pending, binds the cache service and registers the three receivers. The closing
	 * updateNowPlaying does nothing until audioService has been set by a connection.
	 */
	@Override
	protected void onStart()
    {
		super.onStart();
        playbackMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                final Intent intent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null,
                        Radio31981.this, AudioService.class);
                intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheConnected) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE); }

        if (audioServiceReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null)
        {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updateNowPlaying();
	}

    /**
     * Refreshes the bar only when this playlist is the service's. The title is rewritten only
     * while trackTitleView is null; otherwise broadcasts keep it current. A position of -1 shows
     * "0:00". While playing, the one-second progressUpdater is scheduled.
     */
    private void updateNowPlaying()
    {
        if (audioService != null && isPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int seekPosition = audioService.getPosition();
                String positionText;
                if (seekPosition != -1)
                {
                    positionText = TimeFormatter.format(seekPosition);
                }
                else
                {
                    positionText = "0:00";
                }
                setTimeText(positionText);
                if (audioService.isPlaying() && timeCurrentView != null)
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

    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            // Records the first fully visible row, with -1 when none is fully visible stored as 0.
            // The player state name and current index are stored too, all in this activity's
            // private preferences, which refreshList reads back.
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == -1)
                firstIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
     * to the saved row. A pending autoplay runs only when the service is stopped, or paused on a
     * different playlist. The pending request is cleared either way.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio31981));
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int firstIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(firstIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canPlay))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                boolean canPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !canPlay))
                    playTrack(0);
                autoPlayFirst = false;
            }
        }
    }

    /**
     * The spinner is the refresh item's expanded action view. When the menu is not built yet,
     * progressPending makes onCreateOptionsMenu start it later.
     */
    private void startProgressIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }

    private void stopProgressIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * A named preferences file separate from getPreferences, holding the repeat and shuffle modes.
     */
    private SharedPreferences getPreferences2()
    {
        return this.getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Re-expands the playlist from the resource arrays. An empty builder result with the path,
     * modes and owner goes to the manager through its static field, and the intent carries the
     * four array ids, the cache file name and a save-after-expanding flag. The PLAYLIST_EXPANDED
     * or ERROR broadcast then stops the indicator started here.
     */
    private void refreshPlaylist()
    {
        final Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio31981.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio31981_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio31981/radio_playlist_267985_28487_31981";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio31981_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31981_track_files);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31981_track_titles);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31981_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31981_track_types);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressIndicator();
    }
    /**
     * Name of the playlist file shared by save, load, expand and the autoplay reload intent.
     */
    private static final String PLAYLIST_CACHE_FILENAME = "Radio31981_playlist.json";
    /**
     * This activity's cache records, merged into the cache service's main file when it connects.
     */
    private static final String CACHE_FILENAME = "Radio31981_cache.dat";
}
