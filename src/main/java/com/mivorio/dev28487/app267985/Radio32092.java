/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * cache state kept in a bound AudioCacheService. The playlist is either built at once from
 * resource arrays in onCreate or obtained from the Radio32092_PlaylistManager service, which
 * reports back through local broadcasts that PlaylistManagerReceiver turns into a new playlist
 * field and hands to the audio service via syncServicePlaylist. onStart binds both services and
 * registers three receivers, and onStop unbinds, unregisters and saves the playlist, so the
 * service references and cached views can be null between those calls. Context-menu actions cover
 * ringtone setting behind permission prompts, sharing, downloads and track info. Track info is
 * fetched by a background task started when dialog 3 is prepared and is then shown in dialog 2.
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
 * The activity is its own click listener for the control buttons and receives PlaylistAdapter
 * callbacks, so list taps go to onItemClick and long presses build their menu in
 * onCreateItemContextMenu.
 */
@SuppressWarnings("ConstantConditions")
public class Radio32092 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by all instances of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last swatch colour from onToolbarSwatchReady, applied as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the instance state, restored in onCreate, and compared against the no_track string
     * when playback stops.
     */
    private String statusText;

    /**
     * Set when audioConnection connects and cleared only in onDestroy, so it can still hold the
     * last service after onStop has unbound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    /**
     * True between a cacheConnection connect and either a disconnect or the unbind in onStop;
     * onStart binds the cache service only while this is false.
     */
    private boolean cacheBound;
    /**
     * The reconciliation pass started each time the cache service connects; onStop cancels it so
     * it does not keep running against an unbound service.
     */
    private CacheSyncTask cacheTask;

    /**
     * Receivers are non-null only between registration in onStart and unregistration in onStop,
     * and the null checks in onStart keep them from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    // Content view of the track info dialog
    private View trackInfoView;

    // Data shown in the track info dialog
    int trackInfoScrollY;
    /**
     * The track info fields are written by fillTrackInfo, read by onPrepareDialog for dialog 2,
     * and carried across recreation through onSaveInstanceState and onCreate. fillTrackInfo sets
     * artist, album and year to empty strings, so after a fill their rows are hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info we are getting
    AudioItem trackInfoItem;

    // Task to run to get track info
    TrackInfoTask trackInfoTask;

    // Stream URL whose 7.html did not deliver track info
    volatile String lastBadHtml;

    // Playlist
    private boolean playlistExpandable;

    /**
     * When true, refreshPlaylistView and the service connection start track 0 once, if the service
     * is idle or holds another playlist, and then clear the flag.
     */
    private boolean autoPlayFirst;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retaining;

    // List and how it is laid out
    protected RecyclerView recycler;
    /**
     * Used to restore the saved scroll position and to read the first fully visible row when
     * saving.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, expanded to show progress while the playlist is loading or
     * expanding; null before the menu exists or when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh animation was asked for while refreshItem was still null, so
     * onCreateOptionsMenu can start it once the item exists; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;

    /**
     * -1 means not yet loaded; onCreate fills it from AppTitles.getTitleIndex, and the share
     * fallbacks pass it to AppTitles.getTitle.
     */
    int accentColor = -1;

    // True while the track info dialog is shown
    boolean showingTrackInfo;

    /**
     * The list shown on screen. It may be the same object the audio service plays, which
     * onServiceConnected arranges by adopting the service's copy when both are the same playlist.
     */
    private Playlist playlist;

    private TrackInfoLoader cacheJob;

    /**
     * Looked up only when a Stopped state arrives and cleared in onStop; while null, the progress
     * code updates just the time text.
     */
    private SeekBar seekBar;

    /**
     * Cached lookups of views in the controls bar; each is found lazily on first use and cleared
     * in onStop so it is looked up again after the activity returns.
     */
    private TextView timeCurrentView;

    private TextView trackTitleView;

    // Music control buttons
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * -1 means no ringtone request is pending. Otherwise it holds the request code (1 ringtone, 2
     * notification sound, 3 alarm, as used in onContextItemSelected) while permission prompts or
     * the settings screen are open, and the position field holds the list position that came in as
     * the menu item id.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of the one showing instead of
     * queueing another.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarTheme; primaryColor tints the play, pause and stop icons and
     * colours the title and time text.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    // True when the service is bound to the Activity
    private boolean serviceBound = false;

    // True while we are waiting for service start from Activity
    private boolean serviceStarting = false;

    // True if we should show a Ringtone menu item
    private boolean ringtoneEnabled = false;

    // True if we should show a notification sound menu item
    private boolean notificationEnabled = false;

    // True if we should show an alarm sound menu item
    private boolean alarmEnabled = false;

    // TRUE if we should show an Share menu item in the context menu
    private boolean shareEnabled = true;

    // TRUE if we should show a Share menu item in the options menu
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on each blinkTimer tick, so the time text alternates between visible and invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created with the no-argument constructor, so posted runnables run on the thread that built
     * the activity, the main thread, where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Track index from the launching Intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is used once by refreshPlaylistView or onServiceConnected and then reset
     * to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Returns a descriptive string for the given track.
     *
     * @param track The track generating the descriptive string
     * @return descr
     */
    private String describeTrack(AudioItem track) {
        String descr = "";
        if (track != null) {
            String name = track.title;
            if (name != null && name.length() > 0) {
                String album = track.album;
                String album_artist = track.year;
                String artist = track.artist;
                boolean has_album = album != null && album.length() > 0;
                boolean has_album_artist = album_artist != null && album_artist.length() > 0;
                boolean has_artist = artist != null && artist.length() > 0;
                // When any of album, year or artist is present, the title is followed by the
                // present ones in that order, joined by ", " inside parentheses. Note that
                // album_artist holds track.year. For example, title "Song", an empty album, year
                // "1999" and artist "Band" give "Song (1999, Band)".
                if (has_album || has_album_artist || has_artist) {
                    descr = name + " (";
                    if (has_album) {
                        descr = descr + album;
                        if (has_album_artist) {
                            descr = descr + ", " + album_artist;
                        }
                        if (has_artist) {
                            descr = descr + ", " + artist;
                        }
                    } else if (has_album_artist) {
                        descr = descr + album_artist;
                        if (has_artist) {
                            descr = descr + ", " + artist;
                        }
                    } else if (has_artist) {
                        descr = descr + artist;
                    }

                    descr = descr + ")";
                } else {
                    descr = name;
                }

                // For shareable tracks the URI is appended after a space, so the shared text lets
                // the receiver open the stream. A track with no title falls to the branch below
                // and uses only its URI, whatever isShareable says.
                if (track.isShareable()) {
                    if (descr.length() > 0) {
                        descr = descr + " ";
                    }
                    descr = descr + track.uri;
                }
            } else {
                String url = track.uri;
                if (url != null && url.length() > 0) {
                    descr = track.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format string, with descr as its
        // argument.
        return getString(R.string.listening_to, descr);
    }

    /**
     * Stores the pending pair first, because the permission result arrives later in
     * onRequestPermissionsResult, which reads the position from pendingRingtoneType. With storage
     * permission already granted, it dispatches at once by request code (1 ringtone, 2
     * notification, 3 alarm) and clears the pending pair. Otherwise it asks for
     * WRITE_EXTERNAL_STORAGE, showing an explanation dialog first when the platform says a
     * rationale is due.
     */
    private void requestRingtoneSet(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        int perm_check = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (perm_check != PackageManager.PERMISSION_GRANTED) {
            // Permission to save files has NOT been granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // Both dialog buttons share this listener; only OK goes on to the
                                // system permission request, and Cancel or a dismissal clears the
                                // pending pair so a later result cannot act on a stale position.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio32092.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed--we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Here the ringtoneType argument is the list position that onContextItemSelected
            // passed as itemId, so it goes in as setRingtoneFromItem's position parameter.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file when it is no newer than
     * maxAge milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void schedulePlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.action.LOAD", null,
                this, Radio32092_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio32092_playlist.json");
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from task callbacks, so the dialog work is posted to the handler. Clearing
     * trackInfoTask and trackInfoItem first stops onSaveInstanceState from saving a
     * "GettingTrackInfo" item that would restart the fetch. The runnable removes progress dialog
     * 3, fills the fields, resets the scroll and shows dialog 2. item must be non-null because its
     * uri is read for the analytics label.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.logEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * With stats, the title becomes the item title, a blank line, then the stream's song title
     * when one is given. For example, "Station" with song "Tune" gives "Station\n\nTune". The
     * listener lines are joined with the platform line separator.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String stats_desc;
        // ListenerStats.empty() is compared by identity as a no-stats marker; null is handled the
        // same way.
        if (stats != null && stats != ListenerStats.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (stats.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + stats.getSongTitle() : item.title);
            stats_desc = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, stats.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            stats_desc = "";
        }
        trackInfoShoutcast = stats_desc;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The same click listener serves OK and Cancel, so callers tell them apart by the button
     * argument; the cancel listener covers back presses and taps outside.
     */
    private void showConfirmDialog(String txt, DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(txt)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The pause button shows only when show is true and the service holds this playlist; in every
     * other case the play button shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean valid = show && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (valid) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (valid) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True if the cached file with this name exists on disk
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty; otherwise the name
        // is resolved to a path through the cache service and checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * False for a null URL and for the one URL last recorded in lastBadHtml. Only the latest
     * failing stream is remembered, so another failure replaces it.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Empty or null text shows nothing. The Toast is created once with empty text and then
     * re-texted and shown on each call.
     */
    private void showToast(String txt) {
        if (txt != null && txt.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(txt);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on both the on-screen playlist and the service's playlist, which can be the
     * same object, and saves it under PLAYLIST_MODE, where getPlaylistMode reads it first. commit
     * writes synchronously, so a following getPlaylistMode sees the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String txt) {
        Playlist p = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        if (audioService != null) {
            p = audioService.getPlaylist();
        }

        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (txt != null && txt.length() > 0) {
            showToast(txt);
        }
    }

    /**
     * The service is told through setRepeatMode, and the local playlist field is set directly. The
     * mode is saved under REPEAT_MODE, and the toast shows only for non-empty text, which the
     * options-menu path does not pass.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String txt) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (txt != null && txt.length() > 0) {
            showToast(txt);
        }
    }

    /**
     * Explains the need, and on OK opens the system screen that lets this package modify system
     * settings, with request code 50. onActivityResult checks that code and, if the permission is
     * now granted, resumes through requestRingtoneSet with the stored pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist old_playlist = audioService.getPlaylist();
            if (old_playlist != null) {
                Playlist.reset();
                if (!old_playlist.isSameObject(playlist)) {
                    if (!old_playlist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int found = old_playlist.getCurrentIndex();
                    if (found == -1 || !AudioItem.areSame(old_playlist.getItem(found), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            found = newPlaylist.indexOf(item);
                            if (found == -1) {
                                found = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            found = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(found)) {
                        newPlaylist.setCurrentIndex(found);
                    }
                }
                // Copying the state lets the new playlist object report the same playing or paused
                // state the service already has.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The view is looked up only while the cached reference is null, and nothing happens if the
     * layout has no time view.
     */
    private void setTimeText(String txt) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(txt);
        }
    }

    /**
     * onCreate passes 0xffffffff, and for that value the text colour comes from the toolbar_theme
     * attribute's themed context instead; if that attribute resolves to 0, primaryColor keeps its
     * current value. secondaryColor is derived from primaryColor through the same theme. Only
     * primaryColor is applied to the controls below.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == 0xffffffff) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid position,
     * not a live stream, and a phone present for the ringtone type. Each failure shows its own
     * long toast. On success the item, playlist folder and type go to SetRingtoneService, which
     * reports back through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        boolean external_present = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            external_present = true;
        }

        if (external_present) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent sintent = new Intent(this, SetRingtoneService.class);
                        sintent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", item);
                        sintent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        sintent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(sintent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives recreation
     * through the saved instance state.
     */
    private void setTrackTitle(String t) {
        statusText = t;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(t);
        }
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index through a start intent.
     * The item comes from the adapter, so refreshPlaylistView must have set one up. Nothing plays
     * while audioService is null.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi look it up again and
                // reload the now-playing text, since it sets the title only while this reference
                // is null.
                trackTitleView = null;

                // If we're not bound to the service, bind to it now
                if (!serviceBound) {
                    serviceStarting = true;
                    // Binding with the same play intent makes onServiceConnected run, which fills
                    // audioService and refreshes the controls.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other value throws
     * IllegalArgumentException, so callers pass only the three types used here.
     */
    private String ringtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Lower-cases the fixed activity type, giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the playlist shell with its path, modes and owner, and stores it in the manager
     * through the static setLoadedPlaylist before starting the service, so the EXPAND action finds
     * it there. The resource array ids tell the manager where the track files, titles,
     * descriptions and types are. Expansion ends in PLAYLIST_EXPANDED or ERROR, and both stop the
     * refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio32092_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio32092/radio_playlist_267985_28487_32092";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio32092_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio32092_track_files);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio32092_track_titles);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio32092_track_descriptions);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio32092_track_types);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio32092_playlist.json");
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise gives the existing adapter the new playlist.
     * It then scrolls to the "listIndex" position saved by savePlaybackState, or 0 when none is
     * saved.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }

        // Refresh the RecyclerView
        RecyclerView.Adapter a = recycler.getAdapter();
        if (a == null) {
            // Create the adapter with playlist
            final int listItemId = R.layout.audio_list_row_radio32092;
            a = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    listItemId);
            recycler.setAdapter(a);
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) a;
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // Set the saved scroll position.
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            int index = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Start playing according to autoPlayTrack
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request, the method returns here and autoPlayFirst is not
                // reset.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Audio settings such as shuffle and repeat modes live in this named preferences file, apart
     * from the activity's own getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE wins. Next come the current playlist's mode, then the service's
     * mode, and SEQUENTIAL when neither exists. valueOf throws IllegalArgumentException if the
     * stored text is not a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String saved = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible (-1), so
     * refreshPlaylistView can scroll back. The playlist's player state and current index are saved
     * alongside. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor ep = p.edit();
                if (ep != null) {
                    ep.putInt("listIndex", index);
                    if (playlist != null) {
                        // Save state
                        ep.putString("playerState", playlist.playerState.name());
                        ep.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ep.commit();
                }
            }
        }
    }

    /**
     * Despite the name, this is true whenever the service holds the same playlist, whether it is
     * playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before API level 23 (M) the permission is granted at install time, so the method returns
     * true; from M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only a phone type of NONE, such
     * as on a Wi-Fi-only tablet, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * If the refresh item exists its action view is expanded at once; otherwise the request is
     * remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean start_spinner = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start_spinner = false;
        }
        startProgressWhenReady = start_spinner;
    }

    /**
     * Clears the pending flag too, so a menu created later does not start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Updates the title, elapsed time and play/pause buttons from the audio service
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int curr = audioService.getPosition();
                setTimeText(curr != -1 ? TimeFormatter.format(curr) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Passes the current playlist to the manager through the static setLoadedPlaylist before
     * sending SAVE, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.action.SAVE", null,
                this, Radio32092_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio32092_playlist.json");
        Radio32092_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Keeps the service reference from the binder's serviceReference, marks the binding, refreshes
     * the controls, and starts the blink when this playlist is paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder sb = (ServiceBinder) iBinder;
            audioService = (AudioService) sb.serviceReference.get();

            serviceBound = true;

            refreshPlaybackUi();

            // Blink the elapsed time while our playlist is paused
            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // When the service already holds a non-empty copy of this playlist, the activity and
            // adapter switch to the service's object so both see one current index and state. An
            // empty or missing service playlist is replaced with ours, and a different non-empty
            // one is left alone. Any pending auto-play request then runs once.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Tell the adapter
                        PlaylistAdapter pa = (PlaylistAdapter) recycler.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(p);
                        }
                    }
                } else {
                    // Give it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    // We are bound to the AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder sb = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) sb.serviceReference.get();

            cacheBound = true;

            cacheService.switchFile("audio_cache.dat");
            cacheService.mergeFile("Radio32092_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio32092.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheJob = null;
        }
    };

    // Blinks the elapsed time text while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the progress bar and elapsed time text
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curr = audioService.getPosition();
                    if (curr != -1) {
                        seekBar.setProgress(curr);
                        setTimeText(TimeFormatter.format(curr));
                    } else {
                        seekBar.setProgress(curr);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int curr = audioService.getPosition();
                    if (curr != -1) {
                        setTimeText(TimeFormatter.format(curr));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio32092_activity_title);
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
     * Names of the classes accepted as parents of this screen, read from a resource array.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a request is pending, the ringtone flow resumes, which may
     * still need the storage permission. If not, the pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtoneSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The play button sends the playlist's current index, or 0 without a playlist, and sets the
     * service's playlist first so the index refers to this list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio32092");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter rva = recycler.getAdapter();
                    if (rva != null) {
                        rva.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter rva = recycler.getAdapter();
                    if (rva != null) {
                        rva.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE according to the stored mode, not
                // the playlist field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist; each step shows its own toast.
                Playlist.RepeatMode mode = (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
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
                }
            }
        }
    }

    /**
     * Menu items carry the list position as item id and the action as group id, as set in
     * onCreateItemContextMenu. An id of -1 and unknown groups go to the superclass. A known group
     * that breaks out of the switch without acting still returns true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            // Group 6 stores the item and shows progress dialog 3; onPrepareDialog for that id
            // picks and starts the fetch task, and the result is later shown in dialog 2.
            if (groupId == 6) { // Track Info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                return true;
            }

            switch (groupId) {
                // Groups 1, 2 and 3 use the same code for ringtone, notification sound and alarm.
                // The write-settings permission is checked first, and requestRingtoneSet then
                // deals with the storage permission.
                case 1: { // For Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }

                        return true;
                    }
                    break;
                }

                case 2: { // For notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }

                        return true;
                    }
                    break;
                }

                case 3: { // For alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }

                        return true;
                    }
                    break;
                }

                case 4: { // For share
                    if (shareEnabled) {
                        Intent send_intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(itemId);
                            if (item1 != null) {
                                String desc = describeTrack(item1);
                                // Falls back to the app title when the description comes out
                                // empty.
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                                }
                                send_intent = new Intent(Intent.ACTION_SEND);
                                send_intent.setType("text/plain");
                                send_intent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (send_intent != null) {
                            startActivity(send_intent);
                            return true;
                        }
                    }
                    break;
                }

                // Group 11 downloads a non-live, downloadable track and then plays it. The play
                // intent goes in a PendingIntent that the cache service fires when the download
                // completes. RequestCodes.next() gives each PendingIntent its own request code,
                // because with flags 0 an equal intent and code would return the existing
                // PendingIntent instead of a new one.
                case 11: { // Download and play a track
                    if (playlist != null) {
                        AudioItem PlaylistTrack = playlist.getItem(itemId);
                        if (PlaylistTrack != null && (PlaylistTrack.isDownloadable()) && !PlaylistTrack.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist p = playlist;
                            String track_title = PlaylistTrack.title;
                            Intent play_intent = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY", null, this, AudioService.class);
                            play_intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", itemId);
                            play_intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                            if (p != null) {
                                play_intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", p.id);
                            }
                            play_intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio32092_PlaylistManager.getActionPrefix());
                            if (track_title != null && !track_title.isEmpty()) {
                                play_intent.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", track_title);
                            }
                            // The play intent also carries a PendingIntent that reloads this
                            // playlist's file through the manager, along with the playlist id and
                            // the manager's action prefix.
                            Intent plm_intent = Radio32092_PlaylistManager.createLoadIntent(this, "Radio32092_playlist.json");
                            play_intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), plm_intent, 0));
                            PendingIntent download_intent = PendingIntent.getService(this, requestCode, play_intent, 0);
                            if (download_intent != null) {
                                // A bound cache service starts the download directly. Otherwise
                                // the cache service is started with a DOWNLOAD intent carrying the
                                // same PendingIntent and AUTOPLAY set to true.
                                if (cacheService != null) {
                                    cacheService.startDownload(PlaylistTrack.uri, false, true, download_intent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", PlaylistTrack.uri);
                                    intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", download_intent);
                                    startService(intent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio32092");
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }

                // Group 12 only downloads: through the bound cache service, or by starting it with
                // AUTOPLAY false when it is not bound.
                case 12: { // Download a track
                    if (playlist != null) {
                        AudioItem PlaylistTrack = playlist.getItem(itemId);
                        if (PlaylistTrack != null && (PlaylistTrack.isDownloadable()) && !PlaylistTrack.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(PlaylistTrack.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", PlaylistTrack.uri);
                                intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Group 13 cancels a download and needs the bound cache service; without it,
                // nothing is done.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem PlaylistTrack = playlist.getItem(itemId);
                        if (PlaylistTrack != null) {
                            cacheService.cancelDownload(PlaylistTrack.uri);
                            return true;
                        }
                    }
                    break;
                }

                case 14:
                case 15: { // Play the track
                    playTrack(itemId);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio32092");
                    return true;
                }

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                case 16: { // Pause the playing track
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }

                case 17: { // Stop the playing track
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }

                // Group 18 resets the service when the row is the playing track, and zeroes the
                // stored progress for that track's URI through setProgress2 when the cache service
                // is bound. For a row that is not playing, only the stored progress is cleared.
                // The list redraws afterwards.
                case 18: { // Reset the track's playback position
                    boolean restart_list = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            // We are playing this track
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.reset();
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getTrackUri(itemId), 0);
                            }
                            restart_list = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(playlist.getTrackUri(itemId), 0);
                            restart_list = true;
                        }

                        if (restart_list) {
                            RecyclerView.Adapter rva = recycler.getAdapter();
                            if (rva != null) {
                                rva.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Group 19 deletes the cached file through the bound cache service, or by starting
                // it with a DELETE intent.
                case 19: { // For Remove track from cache
                    if (playlist != null) {
                        AudioItem PlaylistTrack = playlist.getItem(itemId);
                        if (PlaylistTrack != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(PlaylistTrack.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", PlaylistTrack.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The controls layout is inflated into the stub before the buttons are looked up, and the
     * recycler and layout manager are set up before any path that calls refreshPlaylistView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get local broadcast receiver
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio32092_activity_title);

        // Load and override the standard controls
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(-1);
            View v = vs.inflate();

            // If the controls didn't inflate, hide the stub
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Default buttons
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

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppTitles.getTitleIndex(this);
        }

        boolean track_info_was_visible = false;
        // Restores the track info and progress flags saved by onSaveInstanceState. A saved
        // "GettingTrackInfo" item counts as a visible dialog, so a fetch in progress is treated
        // like a shown dialog when deciding the load age below.
        if (savedInstanceState != null) {
            track_info_was_visible = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = track_info_was_visible;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                track_info_was_visible = true;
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

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Look for autoPlayTrack in the Intent
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation does not replay the requested
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // If the manager is idle, an expandable playlist is loaded in the background: with a
        // maximum age of 0 when track info was showing, else 86,400,000 ms (60 × 60 × 24 × 1000,
        // one day). A non-expandable playlist is built here from the four resource arrays and
        // shown at once. If the manager is busy, only the flags are set, and the animation starts
        // when it is expanding.
        if (!Radio32092_PlaylistManager.isLoadingOrExpanding(this)) {
            // See if the playlist needs to be expanded in the background
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio32092_track_types,
                    R.array.Radio32092_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                schedulePlaylistLoad((showingTrackInfo || track_info_was_visible ? 0 : 60 * 60 * 24 * 1000));
            } else {
                // Must get playlist now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio32092/radio_playlist_267985_28487_32092";
                builder = builder.fromResources(this,
                        R.array.Radio32092_track_files,
                        R.array.Radio32092_track_titles,
                        R.array.Radio32092_track_descriptions,
                        R.array.Radio32092_track_types);
                builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // See if we are loading or expanding - if so, set animation
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio32092_track_types,
                        R.array.Radio32092_track_files);
                needRefresh = playlistExpandable;
            }
            if (Radio32092_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Control the volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the device orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply toolbar theme
        applyToolbarTheme(0xffffffff);
    }

    /**
     * Dialog 2 shows track info and keeps its inflated view in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; both OK and cancel clear showingTrackInfo. Dialog 3 is the
     * indeterminate progress shown while track info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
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

                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes dialog 3, so
                // the next showDialog(3) creates and prepares it afresh and starts a new fetch.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * The share item is forced onto the action bar with its icon when enabled. The refresh item is
     * kept only when needRefresh, and an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater i = getMenuInflater();
        i.inflate(R.menu.radio_list_options_menu, menu);

        // Share menu item
        if (shareMenuEnabled) {
            MenuItem sitem = menu.findItem(R.id.share);
            if (sitem != null) {
                sitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sitem != null) {
                    sitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh menu item
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(i, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items handled here return true; any other item, including the two shuffle items, which leave
     * handled false, is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
            // Goto current track only shows a no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Saves the scroll position and player state first, then asks the manager to expand
            // the playlist again.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio32092");
                Analytics.logEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            // Uses the service's now-playing text unless it is empty or the no_track string, and
            // appends the current URI for shareable items. With nothing loaded in the service, it
            // describes the playlist's current item. An empty result falls back to the app title.
            case R.id.share: {
                // Share the item we are currently on
                String share_txt = "";

                if (audioService != null && audioService.hasTrack()) {
                    String track_name = audioService.getNowPlayingText();
                    if (track_name != null && track_name.length() > 0 && !track_name.equals(getString(R.string.no_track))) {
                        share_txt = getString(R.string.listening_to, track_name);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isShareable()) {
                        if (share_txt.length() > 0) {
                            share_txt = share_txt + " ";
                        }

                        share_txt = share_txt + item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    share_txt = describeTrack(item1);
                }

                if (share_txt.length() == 0) {
                    share_txt = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                }

                Intent send_intent = new Intent(Intent.ACTION_SEND);
                send_intent.setType("text/plain");
                send_intent.putExtra(Intent.EXTRA_TEXT, share_txt);
                startActivity(send_intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }

        // Let the parent class handle it
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Saving here keeps the list position and player state even if the process is killed while in
     * the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        // Flag that we are NOT retaining NCI
        retaining = false;
    }

    /**
     * For dialog 2, each of the artist, album, year, stream-stats and description sections shows
     * its heading, divider line and text only when its field is non-empty, and hides all three
     * otherwise. A missing title shows track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out,
                        // restoring the offset saved across recreation.
                        final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For dialog 3 the fetch is chosen by item kind. Live streams query their stats page
            // unless the URL is the one recorded in lastBadHtml, in which case the dialog shows at
            // once with empty stats. Assets are read through an asset file descriptor, and
            // anything else is read from its URI. trackInfoItem is set so onSaveInstanceState can
            // keep the request across recreation.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        RemoteTrackInfoTask.ActionListener listener = new RemoteTrackInfoTask.ActionListener() {
                            @Override
                            public void onStatsLoaded(ListenerStats result) {
                                // No result: this stream's 7.html gives no track info
                                if (result == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };

                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                trackInfoItem = item;
                MetadataCallback listener = new Radio32092$16(this, item);
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;

                    // Build the path and open a descriptor for it
                    try {
                        // An asset's path is its URI, prefixed by the playlist folder when one is
                        // set; for example, folder "music" and URI "a.mp3" open "music/a.mp3".
                        String path = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            path = folder + "/" + path;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(path);

                        // Run the task with the descriptor
                        task.execute(afd);
                        return;
                    } catch (IOException exc) {
                        exc.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;

                // Run the task with the item URL
                task.execute(item.uri);
                return;
            }

            // With no item to fetch, the progress dialog is removed right away and the event is
            // logged as an error.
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
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 match those from requestRingtoneSet, and on a grant the stored position is
     * set as a ringtone, notification sound or alarm. The pending pair is cleared afterwards in
     * every case, including denials and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * On return, an expandable playlist is refreshed from the manager's status: EXPANDED starts
     * another expansion, and SAVED reloads the file with a one-day maximum age. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio32092_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad((long) 60 * 60 * 24 * 1000);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Note that we are retaining NCI
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The saved keys mirror those read in onCreate. The dialog's scroll offset is taken from the
     * live view only while it is showing; otherwise the offset is not saved and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the track info we are getting--or that we are showing
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The START intent binds with the player-type extra. serviceStarting stays true until onStop,
     * so a second onStart while a connection is pending or bound does not bind again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the service if we aren't already bound
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain intent; its connection starts the cache sync.
        if (!cacheBound) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); }

        // Create the receivers and register them
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This runs with whatever audioService reference is left from an earlier connection;
        // onServiceConnected refreshes again once the new binding completes.
        refreshPlaybackUi();
    }

    /**
     * An expandable playlist is saved unless the manager is already saving or expanding. Then the
     * cache sync is cancelled, both services are unbound, and all receivers are unregistered, so
     * no broadcast reaches this activity while it is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio32092_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache sync task, if any
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Disconnect from the service
        if (serviceBound) {
            unbindService(audioConnection);

            // Mark disconnected
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping cached views makes them be looked up again after a restart; the animation is
        // stopped so its pending flag does not carry over.
        trackTitleView = null;
        seekBar = null;

        // Stop the animation
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch colour; the text colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored; any other position plays that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio32092");
    }

    /**
     * Each item gets the list position as its id and a group id for the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes. The
     * ringtone item also needs a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService success and error broadcasts.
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
     * Receives broadcasts from the AudioService
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action)) {
                    String state_name = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 0);
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(state_name);
                    switch (state) {
                        // Preparing shows the new title, switches to the pause button, stops any
                        // blink, and resets the progress to 0:00.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        }
                        // Stopped resets the progress and buttons and clears the title, unless the
                        // title is already the no_track string.
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null && timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                    }

                    // The list redraws after every state change so rows can show the new state.
                    RecyclerView.Adapter rva = recycler.getAdapter();
                    if (rva != null) {
                        rva.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        String timeLabel = TimeFormatter.format(pos);
                        setTimeText(timeLabel);
                    } else {
                        int pos = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                        String timeLabel = TimeFormatter.format(pos);
                        setTimeText(timeLabel);
                    }
                } else if ("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty now-playing text shows no_track. Non-empty text is blanked while the
                    // service is stopped, unless the title already reads no_track.
                    String track_title = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
                    if (track_title == null || track_title.length() == 0) {
                        track_title = getString(R.string.no_track);
                    } else {
                        if (audioService != null
                                && audioService.getState() == AudioService.PlayerState.Stopped
                                && statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            track_title = "";
                        }
                    }

                    setTrackTitle(track_title);
                } else if ("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } else if ("com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action)) {
                    String error_txt = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
                    if (error_txt != null) {
                        setTrackTitle(error_txt);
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

    /**
     * Receives the playlist manager's results. Load and expand results replace the on-screen
     * playlist with the manager's copy, reset repeat to OFF and take the stored shuffle mode.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True if the service has no playlist or plays ours
                boolean same_track = false;
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old on-screen list. It is true when the service has no playlist or plays
                // this one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    same_track = true;
                }

                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getPlaylistMode();
                Playlist p = Radio32092_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    // After syncing and redrawing, a loaded playlist is saved again, and is handed
                    // to the service unconditionally when same_track held. The blink restarts if
                    // the service is paused on it.
                    syncServicePlaylist(playlist);

                    // Update the adapter with the new list
                    refreshPlaylistView();

                    // Save the new list
                    savePlaylist();
                    if (same_track) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expansion automatically
                expandPlaylist();
            } else if ("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without saving, and the refresh animation started by
                // expandPlaylist stops either way.
                boolean same_track = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    same_track = true;
                }

                Playlist.RepeatMode repeat_mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle_mode = getPlaylistMode();
                Playlist p = Radio32092_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(playlist);

                    // Update the adapter with the new list
                    refreshPlaylistView();

                    if (same_track) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Turn off the refresh animation
                stopRefreshAnimation();
            } else if ("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing special
            } else if ("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the animation; the STATUS extra must name a
                // PlaylistStatus constant.
                String txt = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
                if (txt != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(txt);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs over the playlist on a background thread, reading the activity's fields directly, so
     * activity must be set before execute. It returns whether any cache entry changed, and
     * onPostExecute then redraws the list on the UI thread. The loops check isCancelled between
     * items, so onStop's cancel ends the pass early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio32092 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = activity.playlist;
            boolean invalidate = false;
            if (current != null && activity.cacheService != null) {
                boolean canDownload = NetworkState.isConnected();
                // Audio service is used to determine what is playing
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // While another playlist is playing, AudioItem.empty() stands in, so no item
                    // here matches.
                    AudioItem nowPlaying = (playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int total = activity.playlist.size();
                    for (int idx = 0; idx < total && !isCancelled(); idx++) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String path = item.uri;
                            boolean isPlaying = item.isSameAs(nowPlaying);

                            // If this track is in the cache,
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // A cached entry stays cached only while its file exists;
                                // otherwise it is marked uncached and the list must redraw. For
                                // example, a cached entry whose file was deleted gets setCached
                                // false and invalidate true.
                                if (cacheItem.cached) {
                                    // A cached entry stays cached only while its file exists on
                                    // disk; otherwise it is marked uncached.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        // Mark it as no longer cached
                                        activity.cacheService.setCached(path, false);
                                        invalidate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet flagged cached becomes cached
                                    // when its file exists. Otherwise its
                                    // status resets to NONE.
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        // We still have a valid file
                                        activity.cacheService.setCached(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    invalidate = true;
                                }

                                // If this item is queued and downloads are allowed, try to download it again
                                CacheItem.CacheState status = cacheItem.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsPlaying || !isPlaying)) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    invalidate = true;
                                }
                            }

                            // The current track's entry is set to STREAMING, PLAYING or PAUSED
                            // according to the service. In any other service state it is skipped
                            // without marking a change.
                            if (playlistIsPlaying && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                invalidate = true;
                            }
                        }
                    }
                } else { /* No audio service, so no one is playing */
                    // Without an audio service, the pass only checks each entry's cached flag
                    // against the file on disk, as above. Entries that are already right are
                    // skipped so they do not mark a change.
                    int total = activity.playlist.size();
                    for (int idx = 0; idx < total && !isCancelled(); idx++) {
                        AudioItem item = activity.playlist.getItem(idx);
                        if (item != null) {
                            String path = item.uri;

                            // If this track is in the cache,
                            if (activity.cacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.cached) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Mark it as no longer cached
                                    activity.cacheService.setCached(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setCached(path, true);
                                    } else {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }

                                invalidate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(invalidate);
        }

        /**
         * The list redraws only when the task was not cancelled, an entry changed, and the
         * recycler still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean invalidate = (Boolean) result;
            if (!isCancelled() && invalidate && activity.recycler != null) {
                // Refresh screen to include any updates related to item statuses
                RecyclerView.Adapter rv = activity.recycler.getAdapter();
                if (rv != null) {
                    rv.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
