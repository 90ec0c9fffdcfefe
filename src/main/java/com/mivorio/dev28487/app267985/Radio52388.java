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
 * Acts as click listener for the control bar and, through the two PlaylistAdapter interfaces,
 * receives row clicks in onItemClick and builds row context menus in onCreateItemContextMenu.
 */
public class Radio52388 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

  /**
   * Builds the UI, restores saved state, then either starts an asynchronous load or builds the
   * playlist directly. The service binding waits for onStart, so audioService is still null here
   * on a first start and autoplay is left to the connection callback or refreshPlaylistView.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Fetched before onStart, which registers the three receivers through it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio52388_activity_title);

    // Inflate the radio controls into the stub.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID lets the inflated root keep the id the radio_controls layout gives it;
      // onToolbarSwatchReady later looks up R.id.music_controls as a LinearLayout, so that
      // layout's root must carry that id and type.
      controlsStub.setInflatedId(View.NO_ID);
      // If inflation yields no view the stub is hidden so the empty area takes no space.
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Each button is looked up only while its field is still null and gets this activity as click
    // listener; onClick tells them apart by view id.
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

    // The recycler is used without a null check here and in several handlers, so the audio_main
    // layout must contain R.id.recycler. Fixed size tells RecyclerView that adapter changes don't
    // alter its own dimensions.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the title index as unresolved, so it is looked up once per instance and then used
    // for share text.
    if (appIconRes == -1) {
      appIconRes = AppTitles.getTitleIndex(this);
    }

    boolean restoringTrackInfo;
    // Keys read here are the ones written in onSaveInstanceState. restoringTrackInfo becomes true
    // when the dialog was open or a track-info fetch was pending, and that later forces a playlist
    // load with a maximum age of 0.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // A restored status text is pushed straight into the title view so the bar doesn't stay
      // blank until the service reports again.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    // Intent extras are read only on a fresh start; after recreation the saved state wins, so a
    // rotation doesn't replay the autoplay request.
    if (intent != null && savedInstanceState == null) {
      // -1 means no track to autoplay; refreshPlaylistView or the service connection consumes a
      // value of 0 or more once and resets it to -1.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // autoPlayPending is cleared here; refreshPlaylistView and the service connection play track 0
    // only when it is true.
    autoPlayPending = false;

    // When the manager service isn't already loading or expanding, this instance starts the work
    // itself; otherwise it waits for the running job's broadcast and only restores the refresh
    // indicator.
    if (!Radio52388_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio52388_track_types,
              R.array.Radio52388_track_files);
      if (playlistExpandable) {
        // needRefreshAction keeps the refresh item in the options menu, and only expandable
        // playlists set it.
        needRefreshAction = true;
        // Reuse a saved playlist for up to a day unless track info is being restored.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        // A non-expandable playlist is built synchronously from the file, title, description and
        // type arrays, with the stored shuffle mode and repeat off, and is shown at once.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio52388/radio_playlist_267985_28487_52388";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio52388_track_files,
                R.array.Radio52388_track_titles,
                R.array.Radio52388_track_descriptions,
                R.array.Radio52388_track_types);
        resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        // On a fresh start the expandable flag is computed again; after recreation it already came
        // from the bundle.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio52388_track_types,
                R.array.Radio52388_track_files);
      }
      // If the running job is an expansion the refresh spinner is requested; refreshMenuItem is
      // still null this early, so updateRefreshItem records the request in startProgressWhenReady
      // for onCreateOptionsMenu.
      if (Radio52388_PlaylistManager.isExpanding(this)) {
        updateRefreshItem();
      }
    }

    // Hardware volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    // The rotation is recorded at creation; a null display leaves it at -1.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    // -1 asks applyThemeColors to resolve the icon colour from the toolbar theme attribute.
    applyThemeColors(-1);
  }

  /**
   * Prunes the inflated menu to the enabled actions and keeps the refresh item so later progress
   * calls can animate it.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Add the share button if we enabled it.
    MenuItem share = null;
    // Share is forced onto the toolbar when enabled; otherwise the item is removed entirely.
    if (showShareMenu) {
      share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Add the refresh button if we enabled it.
    if (needRefreshAction) {
      // refreshMenuItem is the handle updateRefreshItem and stopRefreshAnimation expand and
      // collapse; a spinner requested before the menu existed is started now.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        updateRefreshItem();
      }
    } else {
      // Nulling the handle makes later refresh-progress calls fall back to the
      // startProgressWhenReady flag.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items handled here return true. An item left with handled false, such as either shuffle choice
   * or a repeat choice with no playlist, is also passed to the superclass and its result returned.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.share: {
        String shareText = "";
        // With a loaded track the text comes from the service: the now-playing text unless empty
        // or equal to the no_track string, then the URI when the item is shareable. Example: text
        // Song and a shareable URI give the listening_to string around Song, then a space and the
        // URI.
        if (audioService != null && audioService.hasTrack()) {
          String trackText = audioService.getNowPlayingText();
          if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackText);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isShareable()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += item2.uri;
          }
        } else {
          // Without a service track it falls back to describing the playlist's current item,
          // provided the playlist has a current index.
          if (playlist != null && playlist.getCurrentIndex() != -1) {
            shareText = describeItem(playlist.getCurrentItem());
          }
        }
        // Whichever path left the text empty, the app title fills the listening_to string instead.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppTitles.getTitle(this, appIconRes));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.refresh: {
        // The list position and current track are stored before the expansion replaces the
        // playlist, so refreshPlaylistView can scroll back to the same row afterwards.
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio52388");
        Analytics.logEvent("Radio", "Refresh", null);
        handled = true;
        break;
      }
      // The shuffle choices change the mode but leave handled false.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      // Repeat changes need a playlist; with none the item goes to the superclass.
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
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.goto_current_track: {
        // This item only shows the no-current-track message.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      case R.id.stop: {
        // Stop is sent as a startService intent with the service's own stop action; with no bound
        // service nothing is sent, yet the item still counts as handled.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
    }

    if (handled != true) {
      if (super.onOptionsItemSelected(item)) {
        return true;
      }
      else {
        return false;
      }
    }

    return true;
  }

  /**
   * Playlists are compared with isSamePlaylist, not identity. The result is false when either the service
   * or the playlist is missing.
   */
  private boolean isPlayingThisPlaylist() {
    if (audioService == null || playlist == null) {
      return false;
    }
    Playlist servicePlaylist = audioService.getPlaylist();
    if (!playlist.isSamePlaylist(servicePlaylist)) {
      return false;
    }
    return true;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches control-bar clicks by view id; a null view or an unknown id does nothing.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // The service gets this activity's playlist before the play intent, so TRACK_INDEX (the
          // current index, or 0 with no playlist) refers to the list the user sees.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio52388");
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
        // Previous and next go through the service only while it plays this playlist; otherwise
        // only the local cursor moves and the rows redraw, without starting playback.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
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
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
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
        // Any mode other than SEQUENTIAL counts as on, so a tap from it switches to SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
        // mode is read as OFF, so the first tap selects ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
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
  public boolean onContextItemSelected(MenuItem item) {
    // The item id carries the playlist position and the group id selects the action; groups 1 to 6
    // come from onCreateItemContextMenu. Items with id -1 go to the superclass.
    int itemId = item.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      case 6: {
        // Track info.
        if (playlist != null) {
          // Track info only records the item and opens the progress dialog; onPrepareDialog for
          // that dialog starts the actual fetch.
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            selected.type.isLiveStream();
            pendingTrackInfoItem = selected;
            showDialog(Dialogs.DIALOG_INDICATOR_PROGRESS);
          }
        }
        return true;
      }
      case 1: {
        // Ringtone, notification and alarm share one path: with write-settings access they go on
        // to the storage-permission check, otherwise the user is sent to grant it and the action
        // resumes in onActivityResult. The group id doubles as the request code that
        // onRequestPermissionsResult switches on.
        if (canSetRingtone) {
          if (canWriteSettings()) {
            checkPermissionAndSave(1, itemId);
          } else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        return true;
      }
      case 2: {
        if (canSetNotificationSound) {
          if (canWriteSettings()) {
            checkPermissionAndSave(2, itemId);
          } else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        return true;
      }
      case 3: {
        if (canSetAlarmSound) {
          if (canWriteSettings()) {
            checkPermissionAndSave(3, itemId);
          } else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        return true;
      }
      case 4: {
        if (canShare) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              String text = describeItem(selected);
              // An empty description falls back to the app title; describeItem already wraps its
              // own text in listening_to.
              String shareText = text.length() == 0
                      ? getString(R.string.listening_to, AppTitles.getTitle(this, appIconRes)) : text;
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        return true;
      }
      case 11: {
        // Download, then play automatically.
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          // Only downloadable, non-stream items can be fetched; anything else falls through to
          // return true without logging a Play event.
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
            // The play intent later handed to the cache service as autoplayIntent carries the
            // track index, player type, playlist id, manager prefix and title, plus a
            // PendingIntent that reloads the saved playlist file. Each PendingIntent takes its own
            // RequestCodes.next() value.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = playlist;
            String title = selected.title;
            Intent playIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY",
                    null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio52388_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", title);
            }
            Intent loadIntent = Radio52388_PlaylistManager.createLoadIntent(this, "Radio52388_playlist.json");
            playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            // A null PendingIntent aborts with a toast before any download starts.
            if (autoplayIntent == null) {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
            // A bound cache service is called directly; otherwise a DOWNLOAD intent with the same
            // URI and autoplay intent starts the service.
            if (audioCacheService != null) {
              audioCacheService.startDownload(selected.uri, false, true, autoplayIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", autoplayIntent);
              startService(downloadIntent);
            }
            // break rather than return, so a started download-and-play is counted as a Play event
            // below.
            break;
          }
        }
        return true;
      }
      case 12: {
        // Download only.
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
            if (audioCacheService != null) {
              // Download-only skips the autoplay extras and sets AUTOPLAY false on the intent
              // path.
              audioCacheService.download(selected.uri);
              return true;
            }
            Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", selected.uri);
            downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
            startService(downloadIntent);
            return true;
          }
        }
        return true;
      }
      case 13: {
        // Cancelling needs a bound cache service; there is no intent path for it.
        if (playlist != null && audioCacheService != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            audioCacheService.cancelDownload(selected.uri);
            return true;
          }
        }
        return true;
      }
      case 14:
      case 15: {
        // Both play groups use playTrack and, through break, log a Play event.
        playTrack(itemId);
        break;
      }
      case 16: {
        // Pause and stop act only when the service plays this playlist and the row is its current
        // track; autoStart is turned off before the intent goes out.
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        return true;
      }
      case 17: {
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        return true;
      }
      case 18: {
        // Resetting the current track also resets the player and, with a bound cache service, its
        // stored progress; on other rows only the stored progress goes to 0. The rows redraw only
        // when something changed.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            audioService.reset();
            if (audioCacheService != null) {
              audioCacheService.setProgress2(playlist.getTrackUri(itemId), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress2(playlist.getTrackUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        return true;
      }
      case 19: {
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            if (audioCacheService != null) {
              // Deleting the cache entry uses the bound service, or else a DELETE intent for the
              // same URI.
              audioCacheService.deleteCache(selected.uri);
              return true;
            }
            Intent deleteIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE",
                    null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", selected.uri);
            startService(deleteIntent);
            return true;
          }
        }
        return true;
      }
      default:
        // Unknown groups go to the superclass.
        return super.onContextItemSelected(item);
    }
    // Reached only through the breaks of groups 11, 14 and 15; every other group returns earlier.
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio52388");
    return true;
  }

  @Override
  protected void onStart() {

    super.onStart();

    // The stored player mode is read again on each start.
    playerType = PodcastPreferences.getPlayerMode(this);

    // Bind the playback service.
    if (!serviceBound && !serviceBinding) {
      // serviceBinding blocks a second bind while one is in flight; the connection callback sets
      // serviceBound.
      serviceBinding = true;
      Intent startIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
      bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start where it isn't bound yet; its connection callback
    // starts a CacheSyncTask each time.
    if (!cacheBound) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); }

    // Create the receiver for player updates.
    if (audioServiceReceiver == null) {
      // Receivers are created and registered only when the field is null; onStop unregisters and
      // nulls them, so each start and stop pair registers each receiver once.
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

    // Create the receiver for ringtone updates.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Create the receiver for playlist management.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // On a restart the audioService reference from the earlier binding is still set, so the bar
    // refreshes before the new connection arrives; on a first start this does nothing.
    updateNowPlayingUi();
  }

  @Override
  protected void onStop() {

    super.onStop();

    // An expandable playlist is saved on every stop unless the manager is already saving or
    // expanding.
    if (playlistExpandable) {
      if (!Radio52388_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }

    // Stop the background sync.
    if (cacheSyncTask != null) {
      // cancel(true) makes isCancelled true, which ends the sync loop early, and AsyncTask then
      // calls onCancelled instead of onPostExecute.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      // Unbind, but don't stop the service.
      unbindService(playerConnection);
      // Both flags are cleared so the next onStart binds again.
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) { unbindService(cacheConnection); cacheBound = false; }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached views are dropped so they are looked up again; updateNowPlayingUi rewrites the
    // title only while titleView is null.
    titleView = null;
    progressSeekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists react: an EXPANDED status triggers a new expansion, a SAVED status
    // a load accepting files up to 86400000 ms old (24 × 60 × 60 × 1000, one day), and any other
    // status does nothing.
    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Radio52388_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onPause() {

    super.onPause();

    // Saving here keeps the list position and current track even if the process ends after the
    // pause.
    savePlaybackState();

    // configChanging is cleared on every pause and set again by
    // onRetainCustomNonConfigurationInstance.
    configChanging = false;
  }

  @Override
  protected void onResume() {

    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending item is written only when set; onCreate treats its presence as a fetch to
    // restart.
    if (pendingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is captured only while the dialog shows; otherwise the key is absent and
    // onCreate reads 0.
    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the system write-settings screen: the result code is ignored and access is
    // checked again. With access and a complete pending action the ringtone flow continues;
    // without access the pending action is dropped.
    if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          checkPermissionAndSave(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1 to 3 are the group ids passed through checkPermissionAndSave; a grant in the first
    // slot sets the pending track as ringtone, notification or alarm sound. An empty grantResults
    // array, which Android delivers when the request is interrupted, counts as a denial.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending pair is cleared after every result, including codes passed to the superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Asks the manager service to read the saved JSON playlist, accepting it only if it is no older
   * than the given age; 0 is passed when track-info state is being restored.
   * PlaylistManagerReceiver listens for the loaded and not-loaded outcomes, and not-loaded falls
   * back to expansion.
   */
  private void loadPlaylist(long maxAgeInMilliseconds) {
    Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.action.LOAD", null,
            this, Radio52388_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio52388_playlist.json");
    intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
    startService(intent);
  }

  /**
   * Formats an item as its title, then artist, album and year joined by commas in parentheses,
   * then the URI if shareable. Example: title Song, artist Band, no album, year 1999 gives Song
   * (Band, 1999). Without a title only the URI is used, with neither the name is empty, and the
   * result is always passed through the listening_to string.
   */
  private String describeItem(AudioItem item) {

    String trackName = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else {
            if (hasAlbum) {
              title += album;
              if (hasYear) {
                title += ", " + year;
              }
            } else {
              if (hasYear) {
                title += year;
              }
            }
          }
          title += ")";
        }
        if (item.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
        trackName = title;
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          trackName = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackName);
  }

  /**
   * Applies manager results: a loaded or expanded playlist replaces the field and is handed to the
   * service, a missing saved file triggers expansion, and of the errors only an expansion failure
   * has an effect.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // attach is decided before the swap: it is true when the service has no playlist or holds
        // one equal to the activity's old playlist.
        boolean attach = (audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
        // A loaded playlist always starts with repeat off and the stored shuffle mode.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Radio52388_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(playlist);
          refreshPlaylistView();
          // The freshly loaded playlist is written back through the manager right away.
          savePlaylist();
          if (attach) {
            // Now the service points to the same playlist instance that the activity uses.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlayingUi();
          if (audioService != null) {
            if (isPlayingThisPlaylist()) {
              // A paused player on this playlist restarts the blinking time display.
              if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinker();
              }
            }
          }
        }
      } else if ("com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Try to expand the playlist.
        expandPlaylist();
      } else if ("com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-off as a load but without saving; the spinner stops whether or not a playlist
        // arrived.
        boolean attach = (audioService != null &&
                (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        final Playlist newPlaylist = Radio52388_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          attachPlaylist(playlist);
          refreshPlaylistView();
          if (attach) {
            // Now the service points to the same playlist instance that the activity uses.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        stopRefreshAnimation();
      } else if ("com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Do nothing.
      } else if ("com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra is parsed with Enum.valueOf, so it must be a PlaylistStatus constant
        // name; only ERROR_EXPANDING changes anything.
        String stat = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
        if (stat != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(stat);
          switch (status) {
            default:
              break;
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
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
   * Receives broadcasts from AudioService.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        // The currently playing playlist is not the one this activity manages.
        return;
      }

      if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action)) {
        // The audio player state has changed. Update the UI appropriately.
        String sState = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
        intent.getIntExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 0);
        // valueOf needs the STATE extra to be an exact PlayerState name; a missing extra throws.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(sState);
        switch (state) {
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            // Preparing already shows pause and zeroes progress so the bar doesn't keep the
            // previous track's time.
            updatePlayPauseButtons(true);
            stopBlinker();
            if (progressSeekBar != null) {
              progressSeekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }
          case Stopped: {
            resetProgress();

            updatePlayPauseButtons(false);
            stopBlinker();
            // Clear the now playing text unless it already shows "no track".
            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
              // Already stopped, so don't change it.
            } else {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            stopBlinker();
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            startBlinker();
            break;
          }
          default: {
            break;
          }
        }
        // Every state change redraws the rows so per-track indicators follow the player.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action)) {
        // The audio player position has changed. Update the position display.
        if (progressSeekBar != null) {
          // The position goes to the seek bar when one has been looked up, and to the time text
          // either way.
          int position = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
          progressSeekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // The audio player now playing text has changed. Update the title display.
        String text = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
        // An empty text becomes the no_track string. A non-empty text arriving while the service
        // is stopped blanks the title, unless the current title is null or already no_track.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                  statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action)) {
        // Error messages replace the title; a missing message leaves it alone.
        String error = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
        if (error != null) {
          setTrackTitle(error);
        }
      }
    }
  }

  /**
   * Receives broadcasts from SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();

      if ("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * One listener serves both buttons, so callers switch on which; the cancel listener covers
   * dismissal by back button or outside touch.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
    AlertDialog dlg = dialogBuilder.create();
    dlg.show();
  }

  /**
   * Before Android 6.0 (API 23) write-settings access comes with installation, so true is
   * returned; from then on Settings.System.canWrite decides.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Stores the action before the dialog because the answer comes back later, through
   * onActivityResult after OK or through the clearing branches after cancel.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The system screen expects a package: URI, and it must name this app's
                    // package for the right toggle to open.
                    intent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
                    // The request code 50 is the one onActivityResult checks.
                    startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                    break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                  default: {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Records the pending action first so the asynchronous permission paths can finish it. With
   * storage permission granted the matching ringtone type is set at once and the pair cleared;
   * otherwise a rationale dialog or a direct request follows, answered in
   * onRequestPermissionsResult.
   */
  private void checkPermissionAndSave(int requestCode, int trackIndex) {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    boolean needsWriteAccess = false;
    if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      needsWriteAccess = true;
    }
    if (!needsWriteAccess) {
      switch (requestCode) {
        case 1: {
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    } else {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show the explanation, then attempt to get the permission.
        showConfirmDialog(
                getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE: {
                        // pendingRequestCode is the request code here, so the result arrives under
                        // the same 1 to 3 value.
                        ActivityCompat.requestPermissions(Radio52388.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;
                      }
                      case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                      }
                      default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                      }
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                });
      } else {
        // Request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
    }
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {

    // Marks that the instance is being replaced for a configuration change; the superclass result
    // is returned unchanged.
    configChanging = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Reconciles the cache service's records for every playlist entry with the files on disk and the
   * player's state, off the UI thread. The activity field must be set before execute, as
   * cacheConnection does, and the Boolean result says whether any record changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio52388 activity;

    // Runs in a background thread.
    @Override
    protected Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      // Nothing is checked without both a playlist and a bound cache service, and the result is
      // then false.
      if (currentPlaylist != null && activity.audioCacheService != null) {
        // Queued entries are only downloaded while the network is connected.
        boolean downloadEnabled = NetworkState.isConnected();
        if (activity.audioService != null) {
          // When the service plays another playlist, AudioItem.empty() is compared instead; every
          // later use of the match also requires isCurrentPlaylist, so in that case no entry is
          // treated as current.
          boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int end = activity.playlist.size();
          changed = false;
          // The loop checks isCancelled on every entry so the cancel in onStop ends it early.
          for (int index = 0; index < end && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              boolean sameAsCurrentItem = item.isSameAs(currentItem);
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // An embedded entry counts as present only when its file exists; otherwise it is
                // marked not downloaded. A DOWNLOADED entry gets the
                // same test and is re-marked downloaded or reset to NONE, and both outcomes count
                // as a change.
                if (cacheItem.cached) {
                  // Make sure the embedded item is really there.
                  boolean cached = isCachedFile(activity, cacheItem.fileName);
                  if (!cached) {
                    activity.audioCacheService.setCached(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean cached = isCachedFile(activity, cacheItem.fileName);
                  if (cached) {
                    activity.audioCacheService.setCached(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries download only if downloadable and not a stream. A PLAYING or
                // STREAMING record for anything but the service's current track of this playlist
                // is set to STOPPED.
                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                  // Streams can't be downloaded.
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                        state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !sameAsCurrentItem)) {
                  // This track should not be playing.
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track mirrors the player: playing becomes STREAMING or PLAYING, paused
              // becomes PAUSED, and any other player state leaves the record untouched without
              // counting a change.
              if (isCurrentPlaylist && sameAsCurrentItem) {
                // Reflect the player's state on the current track.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                }
                changed = true;
              }
            }
          }
        } else {
          // Doesn't matter which is the current track if nothing is playing.
          int end = activity.playlist.size();
          changed = false;
          // Without a service only the file checks run; a consistent record is skipped by continue
          // and every correction counts as a change. Example: a DOWNLOADED record whose file
          // exists is marked cached and counted.
          for (int index = 0; index < end && !isCancelled(); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.cached) {
                  if (isCachedFile(activity, cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setCached(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (isCachedFile(activity, cacheItem.fileName)) {
                    activity.audioCacheService.setCached(url, true);
                  } else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    // Runs in the UI thread.
    @Override
    protected void onPostExecute(Object o) {
      // The list is redrawn only when the task reports a change and the recycler exists.
      Boolean changed = (Boolean)o;

      // Don't try to update any UI if the process was canceled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * An entry counts as on disk only with a bound cache service, a non-empty file name and an
   * existing file at the path the service builds for it.
   */
  private static boolean isCachedFile(Radio52388 activity, String filename) {
    return activity.audioCacheService != null && filename != null && filename.length() > 0
            && new File(activity.audioCacheService.getPath(filename)).exists();
  }

  /**
   * Returns radio_event: Radio lower-cased plus the suffix.
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Returns true only for a non-null value that differs from lastBadHtml; null or a repeat of that
   * value gives false.
   */
  private boolean isNewBadHtml(String html) {
    // Don't always attempt to parse the same HTML.
    if ((html != null) && (!html.equals(lastBadHtml))) {
      return true;
    }
    return false;
  }

  /**
   * Clears the fetch state and posts the dialog switch through mainHandler, which is created with
   * the activity, so the dialog work runs on the activity's thread whatever thread the task
   * listener calls from.
   */
  void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (mainHandler != null) {
      mainHandler.post(new Runnable() {

        @Override
        public void run() {
          // Make sure no alert is showing.
          removeDialog(Dialogs.DIALOG_INDICATOR_PROGRESS);

          setTrackInfo(item, stats);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(Dialogs.DIALOG_TRACK_INFO);

          // The analytics label depends on isNewBadHtml for the item's URI.
          Analytics.logEvent("Radio", "Show Track Info",
                  isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  /**
   * Fills the dialog fields from the item and, for a stream, its listener stats; stats count only
   * when non-null and not the ListenerStats.empty() instance itself, compared by identity.
   * Example: title Station and song title Tune give Station, a blank line, then Tune; the extra
   * text lists online or offline (non-zero status is online), listeners, peak, max and bitrate,
   * one per line.
   */
  private void setTrackInfo(AudioItem item, ListenerStats stats) {
    String extra;

    if (stats != null && stats != ListenerStats.empty()) {
      String sep = System.getProperty("line.separator");
      if (stats.getSongTitle().length() > 0) {
        trackInfoTitle = item.title + sep + sep + stats.getSongTitle();
      } else {
        trackInfoTitle = item.title;
      }
      extra = getString(stats.status != 0 ?
              R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
              getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + sep +
              getString(R.string.metadata_peak_listeners, stats.peakListeners) + sep +
              getString(R.string.metadata_max_listeners, stats.maxListeners) + sep +
              getString(R.string.metadata_bitrate, stats.bitrate);
    } else {
      trackInfoTitle = item.title;
      extra = "";
    }
    trackInfoShoutcast = extra;
    // Stream info has no tags, so artist, album and year are always cleared.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * -1 means no swatch colour; otherwise the control bar, found by the music_controls id it keeps
   * after inflation, takes the toolbar colour.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchColor, int stateListTextColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
      if (controls != null) {
        controls.setBackgroundColor(toolbarColor);
      }
    }

    // Apply theme color values to UI widgets.
    applyThemeColors(stateListTextColor);
  }

  /**
   * -1 resolves the icon colour from the toolbar theme; if that attribute resolves to 0 the field
   * keeps its previous value. The accent starts as the theme colour and becomes the theme's
   * secondary colour when the attribute resolves. SRC_IN keeps each icon's shape and replaces its
   * colour, and the title and time text take the same colour.
   */
  private void applyThemeColors(int themeColor) {

    // Set the theme color for icons.
    if (themeColor == -1) {
      int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        this.themeColor = themeColor;
      }
    } else {
      this.themeColor = themeColor;
    }

    this.accentColor = this.themeColor;
    int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.themeColor);
    }

    ImageView play = (ImageView)findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = (ImageView)findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(this.themeColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(this.themeColor);
    }

    ImageView stop = (ImageView)findViewById(R.id.stop);
    if (stop != null) {
      stop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * When both buttons exist exactly one is visible: pause only while asked for and the service
   * plays this playlist.
   */
  private void updatePlayPauseButtons(boolean showPause) {
    // Only show pause if we're playing the currently visible playlist.
    boolean isPlaying = showPause && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Applies the mode to the activity's and the service's playlists, then stores its enum name;
   * commit writes synchronously, so getShuffleMode sees it at once. A null or empty toast text
   * shows nothing.
   */
  private void setShuffleMode(Playlist.ShuffleMode newMode, String toast) {

    if (playlist != null) {
      playlist.shuffleMode = newMode;
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newMode;
    }

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFKEY_SHUFFLE_MODE, newMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Prefers the stored name, then the activity playlist, then the service, and finally SEQUENTIAL.
   * A stored name that isn't a ShuffleMode constant makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {

    Playlist.ShuffleMode shuffle = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String savedMode = prefs.getString(PREFKEY_SHUFFLE_MODE, null);
      if (savedMode != null) {
        shuffle = Playlist.ShuffleMode.valueOf(savedMode);
      }
    }

    if (shuffle == null) {
      if (playlist != null) {
        return playlist.shuffleMode;
      }
      if (audioService != null) {
        return audioService.getShuffleMode();
      }
      shuffle = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffle;
  }

  /**
   * Updates the service, the playlist and the stored preference in that order; a null service or
   * playlist is skipped while the preference is written regardless.
   */
  private void setRepeatMode(Playlist.RepeatMode newMode, String toast) {
    // Tell the audio service which repeat mode to use.
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    // Tell the current playlist which repeat mode to use.
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    // Remember the repeat mode.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREFKEY_REPEAT_MODE, newMode.name());
        editor.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * Named private preference file holding the shuffle and repeat keys, separate from the
   * getPreferences file that savePlaybackState and refreshPlaylistView use for list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", Context.MODE_PRIVATE);
  }

  @Override
  public void onItemClick(final int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before anything plays
    // or is logged.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio52388");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio52388_activity_title);
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  /**
   * Builds the row menu that onContextItemSelected decodes: each entry's group id is the action
   * and its item id the row position. Invalid positions get no entries, the track-info entry needs
   * a non-null item, and the ringtone entry also needs phone hardware.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {

    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // Submenu Track Info.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (canSetRingtone && hasPhoneHardware()) {
      // Submenu Ringtone.
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (canSetNotificationSound) {
      // Submenu Notification Sound.
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (canSetAlarmSound) {
      // Submenu Alarm Sound.
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (canShare) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * One Toast is reused with its text replaced, so quick successive messages update the showing
   * toast instead of queueing.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {

    // Background tasks can complete after the activity is destroyed.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;

    // Dropping the service reference makes later callbacks on this instance skip their service
    // calls.
    audioService = null;

    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Managed dialogs are built once per id and reused until removeDialog discards them;
    // onPrepareDialog fills them on every show.
    switch (id) {
      case Dialogs.DIALOG_TRACK_INFO:
        // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its text
        // fields and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Closing the dialog clears showingTrackInfo, which is the flag
                    // onSaveInstanceState stores.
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
      case Dialogs.DIALOG_INDICATOR_PROGRESS:
        ProgressDialog pdlg = new ProgressDialog(this);
        pdlg.setMessage(getString(R.string.getting_track_info));
        pdlg.setIndeterminate(true);
        // Cancelling the progress dialog stops the running fetch and discards the dialog so the
        // next request builds a fresh one; with no task it simply closes.
        pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;

              removeDialog(Dialogs.DIALOG_INDICATOR_PROGRESS);
            }
          }
        });
        return pdlg;
    }
    return super.onCreateDialog(id);
  }

  /**
   * Ids passed to showDialog, removeDialog and the two dialog callbacks.
   */
  private class Dialogs {
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_INDICATOR_PROGRESS = 3;
  }

  /**
   * Runs on every show of a managed dialog, including the re-show after recreation, so a restored
   * pendingTrackInfoItem restarts its fetch here.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {

    super.onPrepareDialog(id, dialog);

    switch (id) {
      case Dialogs.DIALOG_TRACK_INFO:
        // Fields refresh only while showingTrackInfo is set; each of the five sections shows its
        // text, or is hidden with its heading and divider when the value is null or empty, and an
        // empty title shows track_has_no_title.
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView cachedTitle = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (cachedTitle != null) {
              cachedTitle.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                      trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View cachedArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View cachedArtistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView cachedArtist = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (cachedArtistHeading != null) {
                cachedArtistHeading.setVisibility(View.VISIBLE);
              }
              if (cachedArtistLine != null) {
                cachedArtistLine.setVisibility(View.VISIBLE);
              }
              if (cachedArtist != null) {
                cachedArtist.setText(trackInfoArtist);
                cachedArtist.setVisibility(View.VISIBLE);
              }
            } else {
              if (cachedArtistHeading != null) {
                cachedArtistHeading.setVisibility(View.GONE);
              }
              if (cachedArtistLine != null) {
                cachedArtistLine.setVisibility(View.GONE);
              }
              if (cachedArtist != null) {
                cachedArtist.setVisibility(View.GONE);
              }
            }
            View cachedAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
            View cachedAlbumLine = trackInfoView.findViewById(R.id.album_line);
            TextView cachedAlbum = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (cachedAlbumHeading != null) {
                cachedAlbumHeading.setVisibility(View.VISIBLE);
              }
              if (cachedAlbumLine != null) {
                cachedAlbumLine.setVisibility(View.VISIBLE);
              }
              if (cachedAlbum != null) {
                cachedAlbum.setText(trackInfoAlbum);
                cachedAlbum.setVisibility(View.VISIBLE);
              }
            } else {
              if (cachedAlbumHeading != null) {
                cachedAlbumHeading.setVisibility(View.GONE);
              }
              if (cachedAlbumLine != null) {
                cachedAlbumLine.setVisibility(View.GONE);
              }
              if (cachedAlbum != null) {
                cachedAlbum.setVisibility(View.GONE);
              }
            }
            View cachedYearHeading = trackInfoView.findViewById(R.id.year_heading);
            View cachedYearLine = trackInfoView.findViewById(R.id.year_line);
            TextView cachedYear = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (cachedYearHeading != null) {
                cachedYearHeading.setVisibility(View.VISIBLE);
              }
              if (cachedYearLine != null) {
                cachedYearLine.setVisibility(View.VISIBLE);
              }
              if (cachedYear != null) {
                cachedYear.setText(trackInfoYear);
                cachedYear.setVisibility(View.VISIBLE);
              }
            } else {
              if (cachedYearHeading != null) {
                cachedYearHeading.setVisibility(View.GONE);
              }
              if (cachedYearLine != null) {
                cachedYearLine.setVisibility(View.GONE);
              }
              if (cachedYear != null) {
                cachedYear.setVisibility(View.GONE);
              }
            }
            View cachedShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View cachedShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView cachedShoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (cachedShoutcastHeading != null) {
                cachedShoutcastHeading.setVisibility(View.VISIBLE);
              }
              if (cachedShoutcastLine != null) {
                cachedShoutcastLine.setVisibility(View.VISIBLE);
              }
              if (cachedShoutcast != null) {
                cachedShoutcast.setText(trackInfoShoutcast);
                cachedShoutcast.setVisibility(View.VISIBLE);
              }
            } else {
              if (cachedShoutcastHeading != null) {
                cachedShoutcastHeading.setVisibility(View.GONE);
              }
              if (cachedShoutcastLine != null) {
                cachedShoutcastLine.setVisibility(View.GONE);
              }
              if (cachedShoutcast != null) {
                cachedShoutcast.setVisibility(View.GONE);
              }
            }
            View cachedDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View cachedDescriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView cachedDescription = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (cachedDescriptionHeading != null) {
                cachedDescriptionHeading.setVisibility(View.VISIBLE);
              }
              if (cachedDescriptionLine != null) {
                cachedDescriptionLine.setVisibility(View.VISIBLE);
              }
              if (cachedDescription != null) {
                cachedDescription.setText(trackInfoDescription);
                cachedDescription.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                // The scroll is posted so it runs after layout, when the content is tall enough to
                // reach trackInfoScrollY.
                if (scrollView != null) {
                  // Restore the scroll position once the dialog is laid out.
                  scrollView.post(new Runnable() {

                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (cachedDescriptionHeading != null) {
                cachedDescriptionHeading.setVisibility(View.GONE);
              }
              if (cachedDescriptionLine != null) {
                cachedDescriptionLine.setVisibility(View.GONE);
              }
              if (cachedDescription != null) {
                cachedDescription.setVisibility(View.GONE);
              }
            }
          }
        }
        break;
      case Dialogs.DIALOG_INDICATOR_PROGRESS: {
        final AudioItem trackItem = pendingTrackInfoItem;
        if (trackItem != null) {
          // Streams are queried for listener stats only when isNewBadHtml accepts the URI;
          // otherwise the dialog opens with empty stats.
          if (trackItem.type.isLiveStream()) {
            if (isNewBadHtml(trackItem.uri)) {
              // Query the stream's status page.
              pendingTrackInfoItem = trackItem;
              RemoteTrackInfoTask.ActionListener streamListener = new RemoteTrackInfoTask.ActionListener() {
                @Override
                public void onStatsLoaded(ListenerStats stats) {
                  showTrackInfo(trackItem, stats);
                }
              };
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(streamListener);
              trackInfoTask = task;
              // Every started task is stored in trackInfoTask so cancelling the progress dialog or
              // destroying the activity can stop it.
              task.execute(new String[]{trackItem.uri});
              return;
            }
            showTrackInfo(trackItem, ListenerStats.empty());
            return;
          }

          pendingTrackInfoItem = trackItem;
          MetadataCallback tagListener = new MetadataCallback() {
            @Override
            public void onMetadataLoaded(TrackMetadata info) {
              // Null metadata still opens the dialog, with only the title and description.
              if (info == null) {
                showTrackInfo(trackItem, null);
                return;
              }
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(Dialogs.DIALOG_INDICATOR_PROGRESS);
              trackInfoTitle = trackItem.title;
              trackInfoArtist = info.artist;
              trackInfoAlbum = info.album;
              trackInfoYear = info.year;
              trackInfoShoutcast = "";
              trackInfoDescription = trackItem.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(Dialogs.DIALOG_TRACK_INFO);
            }
          };
          // Asset tracks are opened from the APK, their path prefixed with the playlist folder
          // when it is non-empty. Example: folder music and URI a.mp3 give music/a.mp3.
          if (trackItem.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(tagListener);
            trackInfoTask = task;
            try {
              // Use the full path.
              String itemFilename = trackItem.uri;
              String folder = playlist.folder;
              String assetFilename = (folder != null && !"".equals(folder)) ? (folder + "/" + itemFilename) : itemFilename;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetFilename)});
              return;
            } catch (IOException e) {
              // If the asset can't be opened the dialog still opens with the item's own title and
              // description.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (mainHandler != null) {
                mainHandler.post(new Runnable() {

                  @Override
                  public void run() {
                    // Make sure no alert is showing.
                    removeDialog(Dialogs.DIALOG_INDICATOR_PROGRESS);

                    setTrackInfo(trackItem, null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialogs.DIALOG_TRACK_INFO);
                  }
                });
              }
              return;
            }
          }
          // Other non-stream tracks read their tags from the URI through StreamInfoTask.
          StreamInfoTask task = new StreamInfoTask(tagListener);
          trackInfoTask = task;
          task.execute(new String[]{trackItem.uri});
          return;
        }
        // With no pending item the progress dialog is closed and the case logged.
        if (mainHandler != null) {
          mainHandler.post(new Runnable() {

            @Override
            public void run() {
              // Make sure no alert is showing.
              removeDialog(Dialogs.DIALOG_INDICATOR_PROGRESS);
            }
          });
        }
        Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        break;
      }
      default:
        break;
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is, plus the playlist's player state name
   * and current index in the activity's own preferences; nothing is saved before the layout
   * manager exists.
   */
  private void savePlaybackState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * Looks up the time view lazily; while it is missing the text is dropped.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * statusText is updated even when the view is missing, so saved state and the now-playing checks
   * see the latest text.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item isn't a stream and, for the ringtone type, that there is phone hardware; each failure
   * shows its own toast. A passing item goes to SetRingtoneService with the playlist folder and
   * type.
   */
  private void setAsRingtone(int index, int ringtoneType) {
    String state = Environment.getExternalStorageState();
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      String ringtoneTypeDescription = getRingtoneTypeName(ringtoneType);
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
              ringtoneTypeDescription), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(index)) {
        item = playlist.getItem(index);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                  getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
          if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Makes the row current, hands the playlist to the service and starts that index. The item comes
   * from the adapter, which must be a PlaylistAdapter; nothing is sent when the item or the
   * service is missing.
   */
  private void playTrack(int trackIndex) {

    int index = trackIndex;

    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", index);
      startService(intent);

      // Nulling titleView makes updateNowPlayingUi write the new title.
      titleView = null;

      // If not bound yet the same play intent is used to bind, and the UI update waits for the
      // connection callback.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlayingUi();
    }
  }

  /**
   * A missing TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE says there is none.
   */
  private boolean hasPhoneHardware() {
    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Maps the three RingtoneManager types to display names; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int stringId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        stringId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        stringId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        stringId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return getString(stringId);
  }

  /**
   * Seeds the manager with a playlist built from only path, modes and owner, then asks it to
   * expand the resource arrays and save the result to the same JSON file loadPlaylist reads. The
   * spinner starts now and stops on PLAYLIST_EXPANDED or ERROR_EXPANDING.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent(
            "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio52388_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio52388/radio_playlist_267985_28487_52388";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio52388_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio52388_track_files);
    expandIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio52388_track_titles);
    expandIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio52388_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio52388_track_types);
    expandIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio52388_playlist.json");
    expandIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    updateRefreshItem();
  }

  /**
   * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the stored
   * list index, 0 by default.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
              this, this, this, playlist, R.layout.audio_list_row_radio52388));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restore list position to the same as the last time the activity was used.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Start playing if appropriate.
    if (playlist != null && audioService != null) {
      // An intent autoplay index plays if the service is stopped, or paused on a different
      // playlist, and is consumed either way; otherwise a pending autoplay plays track 0 under the
      // same test. Without a service both wait for playerConnection.
      if (autoPlayTrackIndex >= 0) {
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
                || (audioService.isPaused() && (!sameList))) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      } else {
        if (!autoPlayPending) {
          return;
        }
        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped()
                || (audioService.isPaused() && (!sameList))) {
          playTrack(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * Hands a new playlist to the service, carrying over the service's current track and player
   * state. When the service's playlist is neither the activity's playlist object nor equal to the
   * new one, it returns early and leaves the service alone.
   */
  private void attachPlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        if (!servicePlaylist.isSameObject((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Keep the service's current track selected in the new playlist.
          int current = servicePlaylist.getCurrentIndex();
          // The service's index is kept if its item matches the service's current item; otherwise
          // indexOf and then indexOfUri search the new playlist. Example: index 3 pointing
          // elsewhere and the item found at 5 by URI give 5; an invalid result leaves the new
          // playlist's index unchanged.
          if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              current = newPlaylist.indexOf(currentItem);
              if (current == -1) {
                current = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              current = -1;
            }
          }
          if (newPlaylist.isValidIndex(current)) {
            newPlaylist.setCurrentIndex(current);
          }
        }
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * Starts the spinner if the menu item exists; otherwise records the request in
   * startProgressWhenReady for onCreateOptionsMenu.
   */
  private void updateRefreshItem() {
    boolean startLater;
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      startLater = false;
    } else {
      startLater = true;
    }
    startProgressWhenReady = startLater;
  }

  /**
   * Collapses the spinner and clears any deferred request.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  private void resetProgress() {
    if (progressSeekBar == null) {
      progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (progressSeekBar != null) {
      progressSeekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  /**
   * Acts only while the service plays this playlist: the title is rewritten only if titleView is
   * null, the time shows the position or 0:00 for -1, the progress tick starts one second later
   * when playing, and the buttons follow isPlaying.
   */
  private void updateNowPlayingUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (titleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int pos = audioService.getPosition();
        setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      } else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist reaches the manager through its static current-playlist slot, so it is set before
   * the SAVE intent.
   */
  private void savePlaylist() {
    Intent saveIntent = new Intent(
        "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.action.SAVE", null,
        this, Radio52388_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio52388_playlist.json");
    Radio52388_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void startBlinker() {
    // Start the progress blinker.
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Stopping also forces the time visible again, since the blinker may have left it invisible; it
   * does nothing before the time view exists.
   */
  private void stopBlinker() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
  /**
   * Request code for the write-settings screen, matched in onActivityResult.
   */
  private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
  /**
   * Preference keys inside the getPrefs file.
   */
  private static final String PREFKEY_SHUFFLE_MODE = "PLAYLIST_MODE";
  private static final String PREFKEY_REPEAT_MODE = "REPEAT_MODE";

  private int toolbarColor;
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  /**
   * Track-info dialog fields, filled before the dialog shows and saved across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null means the progress dialog is waiting for it.
   */
  AudioItem pendingTrackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * volatile so a write from any thread is visible to isNewBadHtml.
   */
  volatile String lastBadHtml;
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean configChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Deferred spinner request, consumed by onCreateOptionsMenu and saved across recreation.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;
  boolean showingTrackInfo;
  private Playlist playlist;
  private SeekBar progressSeekBar;
  private TextView currentTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  int appIconRes = -1;
  /**
   * -1 in both means no ringtone action is pending; they are set and cleared together.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerMode playerType = PlayerMode.STREAM;
  private Toast toast = null;
  private int themeColor = -536870913;
  private int accentColor = -536870913;
  /**
   * serviceBinding marks a bind in flight, serviceBound a completed connection.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean canShare = true;
  private boolean showShareMenu = true;
  private boolean blinkVisible = false;
  /**
   * Created with the activity, so posted work runs on the activity's thread.
   */
  private final Handler mainHandler = new Handler();
  private int rotation = -1;
  /**
   * -1 means no intent autoplay is pending.
   */
  private int autoPlayTrackIndex = -1;

  /**
   * Adopts the service's playlist when it is a non-empty equal list, so both share one cursor;
   * gives the service this activity's playlist when it has none or an empty one; leaves a
   * different non-empty one alone. Pending autoplay then runs, the intent index taking priority
   * over track 0.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // get() may give null, which the null checks below allow for.
      audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
      serviceBound = true;
      updateNowPlayingUi();
      if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlayerState.Paused) {
        startBlinker();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Use the service's playlist instance.
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        }

        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
      // Both cache file calls finish before the sync task starts, and a new task starts on every
      // connection.
      audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
      cacheBound = true;
      audioCacheService.switchFile("audio_cache.dat");
      audioCacheService.mergeFile("Radio52388_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio52388.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
    }
  };

  /* Toggles the current time display while playback is paused. */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      // Each run flips visibility while paused; nothing toggles before the time view exists.
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      // Reschedules itself every 1000 ms while playing and ends the chain otherwise, leaving
      // updateNowPlayingUi to start it again. A position of -1 shows 0:00, and SeekBar clamps the
      // -1 progress to 0.
      if (audioService != null) {
        if (progressSeekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            progressSeekBar.setProgress(pos);
            setCurrentTime(TimeFormatter.format(pos));
          } else {
            progressSeekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            progressSeekBar.postDelayed(progressRunnable, 1000);
          }
          return;
        }
        int pos = audioService.getPosition();
        if (pos != -1) {
          setCurrentTime(TimeFormatter.format(pos));
        } else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressRunnable, 1000);
        }
      }
    }
  };
}
