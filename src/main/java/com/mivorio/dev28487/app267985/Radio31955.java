/*
 * Runs the radio playlist screen: it lists tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for per-track download and cache state, and steers both
 * through intents and direct calls. The playlist is either built at once from resource arrays or,
 * when it is expandable, obtained from Radio31955_PlaylistManager through LOAD, EXPAND and SAVE
 * intents whose results come back as local broadcasts to PlaylistManagerReceiver. onStart binds
 * both services and registers three local receivers, and onStop saves, cancels the cache sync,
 * unbinds and unregisters, so the bound-service fields are meant to be used between those two
 * calls. Ringtone-type context actions pass through a write-settings check and a
 * storage-permission prompt while the pending action and track wait in two shared fields. Track
 * details are fetched by background tasks and shown in managed dialogs whose content and scroll
 * offset are carried across recreation in the saved-instance bundle.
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
 * The activity is its own click listener for the player buttons and also the item-click and
 * context-menu listener that refreshList passes three times to PlaylistAdapter, so row taps and
 * long presses land in onItemClick and onCreateItemContextMenu here.
 */
public class Radio31955 extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
  /**
   * Managed-dialog ids used with showDialog/removeDialog: 3 is the indeterminate progress dialog
   * shown while a fetch runs, and its onPrepareDialog branch starts that fetch; 2 shows the
   * finished result.
   */
  private static final int AUDIO_DIALOG_TRACK_INFO = 2;
  private static final int AUDIO_DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * pending ringtone action.
   */
  private static final int REQUEST_CODE_ANDROID_WRITE_SETTINGS = 50;

  /**
   * Context-menu group ids: the group picks the action in onContextItemSelected and the item id
   * carries the list position. onCreateItemContextMenu adds only groups 1–4 and 6. Groups 1–3 also
   * match the action codes 1–3 that startRingtoneAction and onRequestPermissionsResult map to
   * ringtone, notification and alarm types.
   */
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
  private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_NOW = 11;
  private static final int MENU_GROUP_DOWNLOAD_NOW = 12;
  private static final int MENU_GROUP_STOP_DOWNLOAD = 13;
  private static final int MENU_GROUP_SELECT_TRACK = 14;
  private static final int MENU_GROUP_PLAY = 15;
  private static final int MENU_GROUP_PLAY_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_MARK_UNPLAYED = 18;
  private static final int MENU_GROUP_DELETE_DOWNLOAD = 19;

  private static boolean enabled = true;

  /**
   * Shared by every instance of this activity; isParentReachable asks it whether the parent screen
   * can be reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * -1 means not yet set; onCreate fills it from AppTitles.getTitleIndex, and the value is handed
   * back to AppTitles.getTitle to build the fallback share text.
   */
  int accentColor = -1;
  private int toolbarColor;
  /**
   * Last text written to the title line by setTrackTitle; saved in the bundle so the title
   * survives recreation, and compared with the no_track string to decide whether a stop should
   * blank it.
   */
  private String statusText;
  private LocalBroadcastManager localBroadcastManager;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private CacheSyncTask cacheTask;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Pending ringtone request: permissionRequestCode holds action 1, 2 or 3 and pendingTrackIndex
   * the list position, with -1 in both meaning nothing is pending. They are set before any prompt
   * and cleared when the action runs, is declined or is cancelled.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  private Playlist playlist;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerMode playerMode = PlayerMode.STREAM;
  private TrackInfoLoader activeTask;
  /**
   * One Toast is reused by showToast, so a quick second message replaces the text of the first
   * instead of queueing behind it.
   */
  private Toast toast = null;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  /**
   * Default ARGB tint for icons and text until applyToolbarColor derives the real values from the
   * theme or the toolbar swatch.
   */
  private int iconColor = 0xDFFFFFFF;
  private int contrastColor = 0xDFFFFFFF;
  /**
   * serviceBound is set by the connection callback; serviceBinding is set as soon as bindService
   * is issued, so onStart does not bind a second time while the first bind is still pending.
   * onStop clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private AudioService audioService;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  /**
   * These flags decide which entries onCreateItemContextMenu offers and are checked again in
   * onContextItemSelected before acting.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean canShare = true;
  private boolean showShareAction = true;
  /**
   * Toggled on every blinker tick so the elapsed time flashes while playback is paused.
   */
  private boolean timeVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track to start automatically, taken from the launch intent's AutoPlayTrack extra, -1 meaning
   * none. It is consumed once, by whichever runs first with both playlist and service present: the
   * service-connection callback or refreshList.
   */
  private int autoPlayTrackIndex = -1;
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  private boolean retaining;
  /**
   * needRefreshAction keeps the refresh menu entry; startProgressWhenReady records that the
   * refresh spinner was asked for before that menu item existed, so onCreateOptionsMenu can start
   * it.
   */
  private boolean needRefreshAction;
  private boolean startProgressWhenReady;
  private MenuItem refreshMenuItem;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Item whose details are being fetched; non-null means a fetch is in flight. It is saved as a
   * parcelable so that the restored progress dialog restarts the fetch in onPrepareDialog after
   * recreation.
   */
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * Vertical scroll of the track-info dialog, captured in onSaveInstanceState only while the
   * dialog is open and reapplied after the description is laid out.
   */
  int trackInfoScrollY;
  /**
   * URI of the last live stream whose listener stats came back null or empty; differsFromLastBad
   * uses it to skip a second remote fetch for that same stream and show empty stats directly.
   */
  volatile String lastBadHtml;

  private static String getAnalyticsEvent() {
    // Yields "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Preference file that holds PLAYLIST_MODE and REPEAT_MODE; it is separate from
   * getPreferences(), which holds the list scroll position and the saved player state.
   */
  private SharedPreferences getAudioPrefs() {
    return getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", Context.MODE_PRIVATE);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio31955_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // The parent screens are named by a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Player connection: once bound it refreshes the controls, reconciles the service's playlist
   * with ours and starts any pending autoplay.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder exposes the service through a reference whose get() can return null, so every
      // later use checks audioService for null.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updatePlayerControls();
      if (audioService != null && isPlayingPlaylist()
          && audioService.getState() == AudioService.PlayerState.Paused) {
        // Restores the flashing time display when the service is already paused on our playlist at
        // bind time.
        startBlinking();
      }

      // If the service has no playlist or an empty one, it is given ours. If it already holds the
      // same logical playlist, we adopt the service's object so the list shows its current index
      // and state. If it plays some other playlist, it is left untouched.
      if (playlist != null && audioService != null) {
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoStart(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // An explicit autoplay index wins over autoPlayPending, which starts track 0; both are
        // cleared after one use so a later reconnect does not restart playback.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared here; audioService keeps its value until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Cache connection: it selects and merges the cache data files and then starts a CacheSyncTask
   * to reconcile cache entries with the files on disk; onStop cancels that task before unbinding.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      // switchFile runs before mergeFile so the per-screen data is merged into the active file.
      cacheService.switchFile("audio_cache.dat");
      cacheService.mergeFile("Radio31955_cache.dat");
      cacheTask = new CacheSyncTask();
      // The task reads playlist and service state through this reference, so it has to be set
      // before execute().
      cacheTask.activity = Radio31955.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // A disconnect also drops activeTask along with the bound flag.
      activeTask = null;
    }
  };

  /**
   * Each tick flips the time view between visible and invisible; startBlinking and stopBlinking
   * drive it and stopBlinking leaves the view visible.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });

  /**
   * Reads the service position each second and writes it to the seek bar, if one is attached, and
   * to the time text. A position of -1 shows 0:00. It re-posts itself only while the service
   * reports playing, so a pause or stop ends the chain; updatePlayerControls starts it again.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            // It is posted through whichever view exists so the callback runs on the UI thread.
            seekBar.postDelayed(this, 1000L);
          }
        } else {
          int position = audioService.getPosition();
          if (position != -1) {
            setTimeText(TimeFormatter.format(position));
          } else {
            setTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(this, 1000L);
          }
        }
      }
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio31955_activity_title);
    // The stub is replaced with the radio controls layout; when inflation yields no view, the stub
    // is hidden.
    ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      musicControls.setInflatedId(-1);
      View inflatedView = musicControls.inflate();
      if (inflatedView == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // Button lookups are cached in fields and reused by updatePlayPauseButtons.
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
    // setHasFixedSize tells RecyclerView that content changes won't resize it, which saves a
    // relayout on every adapter notify.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (accentColor == -1) {
      accentColor = AppTitles.getTitleIndex(this);
    }

    // showingTrackInfoAsBundle becomes true when the bundle says the info dialog was open or a
    // fetch was in progress; the later playlist load then uses a maximum age of 0.
    boolean showingTrackInfoAsBundle = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfoAsBundle = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        showingTrackInfoAsBundle = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts the saved title straight back on the title line so it shows before the service
      // reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // Extras are read only on a fresh launch, so a rotation does not repeat the autoplay.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is not already loading or expanding: an expandable playlist is requested
    // from the manager, with a maximum age of 86400000 ms (24 × 60 × 60 × 1000, one day) or 0 when
    // track info is being restored; otherwise the playlist is built from the resource arrays and
    // shown at once.
    if (!Radio31955_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio31955_track_types, R.array.Radio31955_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        loadPlaylist(showingTrackInfo
            || showingTrackInfoAsBundle ? 0L : 86400000L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio31955/radio_playlist_267985_28487_31955";
        builder = builder.fromResources(this, R.array.Radio31955_track_files,
            R.array.Radio31955_track_titles,
            R.array.Radio31955_track_descriptions,
            R.array.Radio31955_track_types);
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();

        refreshList();
      }
    } else {
      // The manager is busy, for example across a rotation, so this waits for its broadcast. On
      // recreation the expandable flag was restored from the bundle, so it is recomputed only on a
      // fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio31955_track_types, R.array.Radio31955_track_files);
        needRefreshAction = playlistExpandable;
      }

      // Restarts the refresh spinner because the expansion is still running.
      if (Radio31955_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    setVolumeControlStream(3);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, layout);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      // The display rotation at creation is kept in lastRotation.
      lastRotation = display.getRotation();
    }

    // -1 makes applyToolbarColor use theme colors until onToolbarSwatchReady supplies the real
    // ones.
    applyToolbarColor(-1);
  }

  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    // -1 means no swatch color; the controls' background then stays as laid out, while the text
    // color is still applied.
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout musicController = (LinearLayout) findViewById(R.id.music_controls);
      if (musicController != null) {
        musicController.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarColor(toolbarTextColor);
  }

  /**
   * With -1 the icon color comes from the toolbar theme's text color; otherwise the given color is
   * used. contrastColor starts as that color and is replaced by the theme's secondary color when
   * the theme attribute resolves. The tint is applied to the buttons, title and time through fresh
   * view lookups.
   */
  private void applyToolbarColor(int toolbarTextColor) {
    if (toolbarTextColor == -1) {
      int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (id != 0) {
        iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, id));
      }
    } else {
      iconColor = toolbarTextColor;
    }
    contrastColor = iconColor;
    int id = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (id != 0) {
      contrastColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id),
          iconColor);
    }
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(iconColor);
    }
    TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(iconColor);
    }
    ImageView stopButton = (ImageView) findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  private boolean hasPhoneRadio() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // With no TelephonyManager the device counts as having a phone radio; otherwise any phone type
    // other than NONE does. setRingtone and the context menu use this to refuse or hide the
    // ringtone option.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private String getRingtoneTypeName(int ringtoneType) {
    int stringResId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        stringResId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        stringResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        stringResId = R.string.alarm_sound;
        break;
      default:
        // Callers pass only the three RingtoneManager constants; any other value throws.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(stringResId);
  }

  /**
   * Starts an expansion in the manager: an empty playlist built with this screen's path and modes
   * goes into the manager's static slot, and the resource ids and JSON file name go in the intent
   * with save-after-expanding on. The result comes back as PLAYLIST_EXPANDED or ERROR, which stop
   * the spinner started here.
   */
  private void expandPlaylist() {
    Intent svcIntent = new Intent("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Radio31955_PlaylistManager.class);
    final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio31955/radio_playlist_267985_28487_31955";
    builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio31955_PlaylistManager.setCurrentPlaylist(builder.build());
    svcIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio31955_track_files);
    svcIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio31955_track_titles);
    svcIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio31955_track_descriptions);
    svcIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio31955_track_types);
    svcIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio31955_playlist.json");
    svcIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(svcIntent);
    startRefreshAnimation();
  }

  private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                DialogInterface.OnCancelListener cancelListener) {
    // Both buttons share one listener, so callers tell OK from Cancel by checking `which` against
    // BUTTON_POSITIVE.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Stores the pending action and position, then offers the system write-settings screen. On
   * return, onActivityResult checks the permission again and resumes through startRingtoneAction;
   * Cancel, dismissal or a denial clears the pending pair.
   */
  private void requestWriteSettings(final int action, final int itemId) {
    permissionRequestCode = action;
    pendingTrackIndex = itemId;
    showChoiceDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
                startActivityForResult(intent, REQUEST_CODE_ANDROID_WRITE_SETTINGS);
                break;
              default:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Second step of a ringtone action, storage permission. If it is missing, either an explanation
   * dialog or the system prompt is shown, with the action (1–3) as request code, and
   * onRequestPermissionsResult finishes the job. If it is granted, the action runs at once: for
   * example action 2 on position 5 calls setRingtone(5, TYPE_NOTIFICATION).
   */
  private void startRingtoneAction(int action, int itemId) {
    permissionRequestCode = action;
    pendingTrackIndex = itemId;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showChoiceDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Radio31955.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                    break;
                  default:
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
      }
      // Returns with the pending pair still set; the permission callback needs it.
      return;
    }

    switch (action) {
      case 1:
        setRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(itemId, RingtoneManager.TYPE_ALARM);
        break;
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Checks in order: external storage mounted, playlist present, index valid, item not a live
   * stream, and a phone radio for the ringtone type. Each failure shows its own toast and stops.
   * On success SetRingtoneService gets the item, the playlist folder and the type, and reports
   * back through the RINGTONE_SET or ERROR broadcasts.
   */
  private void setRingtone(int trackIndex, int ringtoneType) {
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        } else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
        Toast.LENGTH_LONG).show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // When sharing is enabled, the share entry is forced onto the toolbar with its own icon;
    // otherwise it is removed.
    if (showShareAction) {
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

    // refreshMenuItem is kept only while the refresh entry exists. A spinner requested earlier,
    // while the item did not exist yet, is started now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Every track-info field is saved so a recreated activity can reopen the dialog with the same
   * content. The scroll offset is stored only while the dialog is open; otherwise onCreate reads
   * the default 0.
   */
  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);

    if (trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    state.putString("LastBad7Html", lastBadHtml);
    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);
    state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefreshAction);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);
    state.putString("StatusText", statusText);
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
  protected void onPause() {
    super.onPause();

    // Saving the list position on each pause lets refreshList scroll back to it after a reload.
    saveListPosition();
    retaining = false;
  }

  private boolean canWriteSettings() {
    // Before API 23 (M) there is no runtime write-settings permission, so it counts as granted.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * On coming back from the stopped state an expandable playlist is refreshed from the manager's
   * last status: EXPANDED runs a new expansion and SAVED reloads the file with a one-day maximum
   * age. Other statuses leave the current list as is.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.reset();
      PlaylistStatus status = Radio31955_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerMode(this);
    // Binds with the START action and the player-type extra; serviceBinding blocks a duplicate
    // bind until onStop resets it.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE); }

    // Each receiver is created and registered only when its field is null, and onStop unregisters
    // it and nulls the field, so registrations stay paired across start and stop cycles.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // This has no effect until the connection callback has set audioService.
    updatePlayerControls();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is not saved while the manager is saving or expanding, so an operation in
    // progress is not overwritten by this screen's copy.
    if (playlistExpandable && !Radio31955_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync task is cancelled before the cache service is unbound, because its loop reads
    // activity.cacheService and stops at the next isCancelled check.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    if (serviceBound) {
      unbindService(playerConnection);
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

    // The cached title view and seek bar are dropped, so the next setTrackTitle or resetProgress
    // looks them up again; updatePlayerControls also resets the title only when trackTitleView is
    // null.
    trackTitleView = null;
    seekBar = null;
    // The spinner is collapsed and any pending start is cleared, so a later onCreateOptionsMenu
    // does not restart it.
    stopRefreshAnimation();
  }

  @Override
  protected void onDestroy() {
    // A fetch still running is cancelled so its callback does not post dialogs to a destroyed
    // activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_ANDROID_WRITE_SETTINGS:
        if (canWriteSettings()) {
          // The action resumes only when both halves of the pending pair survived;
          // startRingtoneAction then goes on to the storage-permission check.
          if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
            startRingtoneAction(permissionRequestCode, pendingTrackIndex);
          }
        } else {
          permissionRequestCode = -1;
          pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1–3 are the ringtone actions set up by startRingtoneAction. The pending pair
    // is cleared after every outcome, including codes passed to super and denied or empty results.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * If the refresh menu item exists, its action view is expanded as the spinner; otherwise
   * startProgressWhenReady is set so onCreateOptionsMenu starts it later.
   */
  private void startRefreshAnimation() {
    boolean savePending = true;
    if (refreshMenuItem != null) {
      savePending = false;
      MenuItemCompat.expandActionView(refreshMenuItem);
    }
    startProgressWhenReady = savePending;
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  private boolean isPlayingPlaylist() {
    // True only when the service is present and its playlist is the same logical list as ours. The
    // receiver, updatePlayerControls and the prev/next buttons all depend on this check.
    return audioService != null
        && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * The mode goes onto our playlist and onto the service's, which may be the same object, then is
   * stored as PLAYLIST_MODE with a synchronous commit so getShuffleMode can read it before any
   * playlist exists. A null or empty message shows no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (audioPlaylist != null) {
      audioPlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Sets the mode on the service through its own setter and on our playlist directly, then stores
   * it as REPEAT_MODE; a toast appears only for a non-empty message.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getAudioPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved first so that refreshList puts the list back there when the
        // expanded playlist arrives.
        saveListPosition();
        expandPlaylist();
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio31955");
        Analytics.logEvent("Radio", "Refresh", null);
        handled = true;
        break;
      case R.id.repeat_mode_off:
        // Repeat choices count as handled only when a playlist exists; otherwise the item goes on
        // to super.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.share:
        // Share text comes from the service's now-playing text when it has a track, unless that
        // text is the no_track placeholder, plus the item URI when shareable. For example, now
        // playing "Jazz" and a shareable URI u give listening_to("Jazz") followed by a space and
        // u.
        String shareMsg = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
              && !title.equals(getString(R.string.no_track))) {
            shareMsg = getString(R.string.listening_to, title);
          }
          AudioItem item1 = audioService.getCurrentItem();
          if (item1 != null && item1.isShareable()) {
            if (shareMsg.length() > 0) {
              shareMsg += " ";
            }
            shareMsg += item1.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareMsg = buildListeningText(playlist.getCurrentItem());
        }
        // If neither source gave text, it falls back to listening to the app title chosen by
        // accentColor.
        if (shareMsg.length() == 0) {
          shareMsg = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);

        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          // The stop entry goes to the service as an intent rather than a direct call.
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
    }

    if (handled) {
      return true;
    }

    if (!super.onOptionsItemSelected(item)) {
      return false;
    }
    return true;
  }

  /**
   * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
   * three are empty, then appends the URI for shareable items. For example title "Song", artist
   * "Band" and no album or year give "Song (Band)". With no title the URI alone is used. The
   * result is always wrapped in the listening_to string.
   */
  private String buildListeningText(AudioItem item) {
    String playingText = "";
    if (item != null && item.title != null && item.title.length() > 0) {
      String artist = item.artist;
      boolean haveArtist = artist != null && artist.length() > 0;
      String album = item.album;
      boolean haveAlbum = album != null && album.length() > 0;
      String year = item.year;
      boolean haveYear = year != null && year.length() > 0;
      playingText = item.title;
      if (haveArtist || haveAlbum || haveYear) {
        playingText = playingText + " (";
        if (haveArtist) {
          playingText += artist;
          if (haveAlbum) {
            playingText += ", " + album;
          }
          if (haveYear) {
            playingText += ", " + year;
          }
        } else if (haveAlbum) {
          playingText += album;
          if (haveYear) {
            playingText += ", " + year;
          }
        } else if (haveYear) {
          playingText += year;
        }
        playingText += ")";
      }
      if (item.isShareable()) {
        if (playingText.length() > 0) {
          playingText += " ";
        }
        playingText += item.uri;
      }
    } else if (item != null && item.uri != null && item.uri.length() > 0) {
      playingText = item.uri;
    }

    return getString(R.string.listening_to, playingText);
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // -1, meaning no row is fully visible, is stored as 0 so refreshList always scrolls to a
      // valid position.
      int lastVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (lastVisibleItem == -1) {
        lastVisibleItem = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", lastVisibleItem);
          if (playlist != null) {
            // Player state and current index are saved next to the scroll position, with a
            // synchronous commit.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Chooses the shuffle mode in order: our playlist, the service's mode, the saved PLAYLIST_MODE
   * preference, then SEQUENTIAL. A stored name that isn't a ShuffleMode constant makes valueOf
   * throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        String savedMode = getAudioPrefs().getString("PLAYLIST_MODE", null);
        shuffleMode = savedMode != null
            ? Playlist.ShuffleMode.valueOf(savedMode) : Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Asks the manager to load the JSON playlist file no older than maxAge milliseconds. Success
   * arrives as PLAYLIST_LOADED; PLAYLIST_NOT_LOADED makes the receiver start an expansion.
   */
  private void loadPlaylist(long maxAge) {
    Intent svcIntent = new Intent("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.action.LOAD", null,
        this, Radio31955_PlaylistManager.class);
    svcIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio31955_playlist.json");
    svcIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(svcIntent);
  }

  private void savePlaylist() {
    Intent svcIntent = new Intent("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.action.SAVE", null,
        this, Radio31955_PlaylistManager.class);
    svcIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio31955_playlist.json");
    // The manager takes the playlist to save from its static slot, so that slot is filled before
    // the service is started.
    Radio31955_PlaylistManager.setCurrentPlaylist(playlist);
    startService(svcIntent);
  }

  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once and later only has its playlist swapped, which keeps the
    // listener wiring.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_radio31955));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Scrolls back to the position saveListPosition stored, or 0.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int lastVisibleItem = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(lastVisibleItem);
      }
    }
    // Autoplay runs here only when the service is already bound; otherwise the connection callback
    // does it. Playback starts only if the service is stopped, or paused on a different playlist,
    // so something already playing is not interrupted. The pending flags are cleared either way.
    if (playlist != null && audioService != null) {
      boolean playlistLoaded = false;
      if (autoPlayTrackIndex >= 0) {
        playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
        autoPlayPending = false;
      } else if (autoPlayPending) {
        playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playlistLoaded)) {
          int selectedTrack = 0;
          playTrack(selectedTrack);
        }
        autoPlayPending = false;
      }
    }
  }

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
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int viewId = view.getId();
    // Play always hands our playlist to the service and starts at its current index, or at 0 when
    // there is no playlist.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
        startService(intent);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio31955");
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      // When the service is playing our playlist it moves tracks itself; otherwise only our
      // current index moves and the list redraws to show the new selection.
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null,
            this, audioService.getClass());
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
    } else if (viewId == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null,
            this, audioService.getClass());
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
    } else if (viewId == R.id.indicator_shuffle) {
      // The shuffle indicator toggles between the two modes and confirms with a toast.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (viewId == R.id.indicator_repeat) {
      // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when
      // there is no playlist.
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

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as RecyclerView's -1 for no position, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    getAnalyticsEvent();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio31955");
  }

  private void playTrack(int trackIndex) {
    if (playlist != null) {
      // The current index is set first so the service and the list agree on the selection before
      // playback starts.
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // The item is read from the adapter at the same index; without an adapter, an item or the
    // service, nothing is played.
    AudioItem item = adapter != null
        ? (AudioItem) adapter.getItem(trackIndex) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Nulling trackTitleView makes the next updatePlayerControls load the new now-playing
        // title, since it sets the title only when that field is null.
        trackTitleView = null;
        // If the service was unbound, binding again lets the connection callback refresh the
        // controls; otherwise they are refreshed now.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
          updatePlayerControls();
        }
      }
    }
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // Invalid positions get no menu at all. Each entry stores the position as its item id so
    // onContextItemSelected can find the track.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also requires a phone radio, matching the check setRingtone makes.
    if (canSetRingtone && hasPhoneRadio()) {
      menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (canSetNotificationSound) {
      menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (canSetAlarmSound) {
      menu.add(MENU_GROUP_SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (canShare) {
      menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the list position; -1 means the entry did not come from this list and goes to
    // super.
    int position = item.getItemId();
    if (position != -1) {
      int menuId = item.getGroupId();
      switch (menuId) {
        // Both branches store the item and open the progress dialog; onPrepareDialog then chooses
        // stats, asset or stream lookup by item type.
        case MENU_GROUP_TRACK_INFO:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioItem.type.isLiveStream()) {
                trackInfoItem = audioItem;
                showDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
              } else {
                trackInfoItem = audioItem;
                showDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
              }
            }
          }
          break;
        // Ringtone, notification and alarm entries first check the write-settings permission, then
        // storage permission in startRingtoneAction, carrying action codes 1, 2 and 3.
        case MENU_GROUP_SET_RINGTONE:
          if (canSetRingtone) {
            if (canWriteSettings()) {
              startRingtoneAction(1, position);
            } else {
              requestWriteSettings(1, position);
            }
          }
          break;
        case MENU_GROUP_SET_NOTIFICATION_SOUND:
          if (canSetNotificationSound) {
            if (canWriteSettings()) {
              startRingtoneAction(2, position);
            } else {
              requestWriteSettings(2, position);
            }
          }
          break;
        case MENU_GROUP_SET_ALARM_SOUND:
          if (canSetAlarmSound) {
            if (canWriteSettings()) {
              startRingtoneAction(3, position);
            } else {
              requestWriteSettings(3, position);
            }
          }
          break;

        case MENU_GROUP_SELECT_TRACK:
        case MENU_GROUP_PLAY:
          playTrack(position);

          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio31955");
          break;
        // Pause and stop reach the service only when it is playing our playlist at this very
        // position.
        case MENU_GROUP_PLAY_PAUSE:
          if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getPauseAction(), null,
                  this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        case MENU_GROUP_STOP:
          if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              Intent intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        // Mark-unplayed resets the service if this is the track it is playing, and sets the cache
        // progress to 0; the list redraws if either happened.
        case MENU_GROUP_MARK_UNPLAYED:
          boolean shouldNotify = false;
          if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (playlist.isSamePlaylist(audioPlaylist) && playlist.isCurrentIndex(position)) {
              shouldNotify = true;
              audioService.playerType = 3;
              audioService.setAutoStart(false);
              audioService.reset();
            }
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getTrackUri(position), 0);
              shouldNotify = true;
            }
            if (shouldNotify) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case MENU_GROUP_SHARE:
          if (canShare) {
            String shareMsg = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                shareMsg = buildListeningText(audioItem);
                if (shareMsg.length() == 0) {
                  shareMsg = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                }
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareMsg != null) {
              Intent shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
              startActivity(shareIntent);
            }
          }
          break;
        // Only downloadable, non-live items are queued: directly when the cache service is bound,
        // otherwise by an intent that starts it.
        case MENU_GROUP_DOWNLOAD_NOW:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.download(audioItem.uri);
                } else {
                  Intent downloadIntent =
                      new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(),
                          AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
                  startService(downloadIntent);
                }
              }
            }
          }
          break;
        case MENU_GROUP_DOWNLOAD_AND_PLAY_NOW:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // Separate codes from RequestCodes.next keep the play PendingIntent and the nested
                // load PendingIntent from replacing each other.
                int requestCode = RequestCodes.next();
                String audioTitle = audioItem.title;

                // The play intent carries the index, player type, playlist id, manager prefix, an
                // optional title and a PendingIntent for reloading the playlist file. It is
                // wrapped in a PendingIntent and given to the cache service with the download as
                // its autoplay intent.
                Intent playIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY",
                    null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
                if (playlist != null) {
                  playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", playlist.id);
                }
                playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio31955_PlaylistManager.getPrefix());
                if (audioTitle != null && !audioTitle.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", audioTitle);
                }

                Intent loadIntent = Radio31955_PlaylistManager.createLoadIntent(this,
                    "Radio31955_playlist.json");
                playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this,
                        RequestCodes.next(),
                        loadIntent,
                        0));

                PendingIntent downloadIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (downloadIntent != null) {
                  if (cacheService != null) {
                    cacheService.startDownload(audioItem.uri,
                        false, true, downloadIntent);
                  } else {
                    Intent intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(),
                        AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", downloadIntent);
                    startService(intent);
                  }

                  getAnalyticsEvent();
                  getActivityTitleForAnalytics();
                  Analytics.trackEvent("Radio", "Play", "Radio31955");
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
          }
          break;
        case MENU_GROUP_DELETE_DOWNLOAD:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCache(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE", null,
                    getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        case MENU_GROUP_STOP_DOWNLOAD:
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  private boolean differsFromLastBad(String html) {
    // A null URI gives false, so it is treated like the last bad stream and no remote fetch is
    // made.
    return html != null && !html.equals(lastBadHtml);
  }

  private boolean isCachedFileAvailable(String cachePath) {
    // Needs a bound cache service and a non-empty file name; the service turns the name into a
    // path that is checked on disk.
    return cacheService != null && cachePath != null && cachePath.length() > 0
        && new File(cacheService.getPath(cachePath)).exists();
  }

  private void fillTrackInfo(AudioItem item, ListenerStats stats) {
    String shoutcastInfo;
    // Stats are used only when they differ from the empty sentinel, compared by identity. The
    // title becomes the item title, a blank line and the song title; the info block lists status,
    // current and unique listeners, peak, maximum and bitrate, one per line. Artist, album and
    // year are cleared so the dialog hides them.
    if (stats != null && stats != ListenerStats.empty()) {
      String sep = System.getProperty("line.separator");
      trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + sep + sep + stats.getSongTitle() : item.title;
      shoutcastInfo =
          getString(stats.status != 0 ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline) +
              sep +
              getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + sep +
              getString(R.string.metadata_peak_listeners, stats.peakListeners) + sep +
              getString(R.string.metadata_max_listeners, stats.maxListeners) +
              sep +
              getString(R.string.metadata_bitrate, stats.bitrate);
    } else {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    // Task and item are cleared at once, so the progress dialog's cancel listener does nothing and
    // a save in between does not reopen the fetch.
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      // The dialog steps are posted to the main handler because this can be called from a
      // background task's callback.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
          fillTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(AUDIO_DIALOG_TRACK_INFO);
          Analytics.logEvent("Radio", "Show Track Info",
              differsFromLastBad(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
    }
  }

  // Copies the service's current position into the reloaded playlist before handing it over.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // With no service or no new playlist nothing happens; with a service that has no playlist, the
    // new one is simply handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        // When the service holds our current playlist object, its index is already right;
        // otherwise the index is carried over only if the service's list is the same logical
        // playlist, and the method returns without a handover if it isn't.
        if (!servicePlaylist.isSameObject(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          int itemIndex = servicePlaylist.getCurrentIndex();
          // The service list's own index is trusted only when its item matches what the service is
          // playing. Otherwise the playing item is looked up in the new list, first by equality
          // and then by URI, and -1 means not found.
          if (itemIndex == -1
              || !AudioItem.areSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              itemIndex = newPlaylist.indexOf(currentItem);
              if (itemIndex == -1) {
                itemIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              itemIndex = -1;
            }
          }
          if (newPlaylist.isValidIndex(itemIndex)) {
            newPlaylist.setCurrentIndex(itemIndex);
          }
        }
        // The new list takes the service's player state, then replaces the service's playlist.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case AUDIO_DIALOG_TRACK_INFO:
        // The view is kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState
        // can read its scroll offset.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK or cancel clears the flag so a later recreation doesn't reopen the dialog.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
      case AUDIO_DIALOG_GETTING_TRACK_INFO:
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog stops the fetch, forgets the item and removes the
            // dialog so the next showDialog builds a fresh one; with no task running, the dialog
            // just closes.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        return dialog;
      default:
        return super.onCreateDialog(id);
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs on every showDialog and when managed dialogs are restored after recreation, so
    // everything below reads only the saved fields.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case AUDIO_DIALOG_TRACK_INFO:
        if (showingTrackInfo) {
          if (trackInfoView != null) {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
              // An empty title shows the track_has_no_title string.
              textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                  trackInfoTitle :
                  getString(R.string.track_has_no_title));
            }
            View artistHead = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream info, description) shows its heading, rule
            // and text only when its field is non-empty, and is hidden with GONE otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
              if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            } else {
              if (artistHead != null) artistHead.setVisibility(View.GONE);
              if (artistLine != null) artistLine.setVisibility(View.GONE);
              if (artistText != null) artistText.setVisibility(View.GONE);
            }
            View albumHead = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
              if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            } else {
              if (albumHead != null) albumHead.setVisibility(View.GONE);
              if (albumLine != null) albumLine.setVisibility(View.GONE);
              if (albumText != null) albumText.setVisibility(View.GONE);
            }
            View yearHead = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
              if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            } else {
              if (yearHead != null) yearHead.setVisibility(View.GONE);
              if (yearLine != null) yearLine.setVisibility(View.GONE);
              if (yearText != null) yearText.setVisibility(View.GONE);
            }
            View infoHead = trackInfoView.findViewById(R.id.shoutcast_heading);
            View infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (infoHead != null) infoHead.setVisibility(View.VISIBLE);
              if (infoLine != null) infoLine.setVisibility(View.VISIBLE);
              if (infoText != null) {
                infoText.setText(trackInfoShoutcast);
                infoText.setVisibility(View.VISIBLE);
              }
            } else {
              if (infoHead != null) infoHead.setVisibility(View.GONE);
              if (infoLine != null) infoLine.setVisibility(View.GONE);
              if (infoText != null) infoText.setVisibility(View.GONE);
            }
            View descHead = trackInfoView.findViewById(R.id.description_heading);
            View descLine = trackInfoView.findViewById(R.id.description_line);
            TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descHead != null) descHead.setVisibility(View.VISIBLE);
              if (descLine != null) descLine.setVisibility(View.VISIBLE);
              if (descText != null) {
                descText.setText(trackInfoDescription);
                descText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // Restoring the scroll is posted so it runs after the description is laid out;
                  // without a description no offset is restored.
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            } else {
              if (descHead != null) descHead.setVisibility(View.GONE);
              if (descLine != null) descLine.setVisibility(View.GONE);
              if (descText != null) descText.setVisibility(View.GONE);
            }
          }
        }
        break;
      case AUDIO_DIALOG_GETTING_TRACK_INFO:
        // After recreation trackInfoItem comes back from the bundle, so this branch restarts the
        // fetch for the restored progress dialog.
        if (trackInfoItem != null) {
          final AudioItem item = trackInfoItem;
          // Live streams fetch listener stats unless this URI is the last one that failed; an
          // empty or null result records the URI as bad, and either way the dialog is built by
          // showTrackInfo.
          if (item.type.isLiveStream()) {
            if (differsFromLastBad(item.uri)) {
              trackInfoItem = item;
              RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ActionListener() {
                @Override
                public void onStatsLoaded(ListenerStats stats) {
                  if (stats == null || stats == ListenerStats.empty()) {
                    lastBadHtml = item.uri;
                  }
                  showTrackInfo(item, stats);
                }
              });
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
              return;
            }
            showTrackInfo(item, ListenerStats.empty());
            return;
          }
          trackInfoItem = item;
          MetadataCallback listener = new MetadataCallback() {
            @Override
            public void onMetadataLoaded(TrackMetadata md) {
              // A null result is handled as an error, which shows the item's own title and
              // description with no stats.
              if (md == null) { onError(); return; } String title = md.title, artist = md.artist, album = md.album, year = md.year, description = md.description;
              trackInfoItem = null;
              trackInfoTask = null;
              removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
              // Metadata title and description fall back to the item's own values when they are
              // empty; artist, album and year are used as returned.
              trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
              trackInfoArtist = artist;
              trackInfoAlbum = album;
              trackInfoYear = year;
              trackInfoShoutcast = "";
              trackInfoDescription = description != null && description.length() > 0
                  ? description : item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(AUDIO_DIALOG_TRACK_INFO);
            }

            public void onError() {
              showTrackInfo(item, null);
            }
          };
          // Bundled assets are read from "folder/uri", or from the URI alone when the folder is
          // null or empty, through a file descriptor; other items are fetched from their URI by
          // StreamInfoTask.
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              String assetPath = item.uri;
              String folder = playlist.folder;
              String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, null);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_DIALOG_TRACK_INFO);
                  }
                });
              }
            }
            return;
          }
          StreamInfoTask task = new StreamInfoTask(listener);
          trackInfoTask = task;
          task.execute(new String[]{item.uri});
        } else {
          // With no item to fetch, for example once the fetch already finished before recreation,
          // the restored progress dialog is simply removed.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
          Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
        break;
    }
  }

  private void setTrackTitle(String title) {
    // statusText is recorded even when the view can't be found, so the title is saved and
    // restored.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setTimeText(String time) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(time);
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // The pause button shows only when playback is running on our playlist; in every other case
    // the play button shows.
    boolean isPlaying = playing && isPlayingPlaylist();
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

  private void updatePlayerControls() {
    // Does nothing unless the service plays our playlist. The title is set only when
    // trackTitleView is null, the time is shown as 0:00 when the position is -1, and the progress
    // updater is scheduled one second out while playing.
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  private void stopBlinking() {
    // The blinker is stopped only if the time view exists, and the view is left visible rather
    // than caught mid-blink.
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      // The seek bar is looked up lazily because onStop drops the field.
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept across a configuration change; onPause clears it
    // again.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  // Reconciles the cache entries of the playlist with the files on disk and the player state.
  final class CacheSyncTask extends AsyncTask {
    Radio31955 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      // The loop reads the activity's playlist and both services from the background thread, so
      // their fields can change while it runs; each iteration stops if the task was cancelled.
      Playlist currentPlaylist = activity.playlist;
      boolean completed = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        // Network state is sampled once per run.
        boolean connectedWifi = NetworkState.isWifi();
        if (activity.audioService != null) {
          boolean playlistLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is loaded, items are compared against an empty item instead of
          // the service's current one.
          AudioItem currentItem = playlistLoaded ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          completed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrentItem = audioItem.isSameAs(currentItem);
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A cached entry whose file is missing loses its cached flag.
                if (cacheItem.cached) {
                  if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setCached(uri, false);
                    completed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setCached(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                  completed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // On Wi-Fi a QUEUED downloadable, non-live item is sent for download. An item
                // still marked PLAYING or STREAMING that isn't the one now playing from our list
                // is set to STOPPED.
                if (connectedWifi && status == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    activity.cacheService.download(audioItem.uri);
                  }
                } else if ((status == CacheItem.CacheState.PLAYING
                    || status == CacheItem.CacheState.STREAMING)
                    && (!playlistLoaded || !isCurrentItem)) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  completed = true;
                }
              }
              // The current item takes its status from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused, and unchanged in any other state.
              if (playlistLoaded && isCurrentItem) {
                CacheItem.CacheState newStatus;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newStatus = CacheItem.CacheState.STREAMING;
                  } else {
                    newStatus = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newStatus = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setStatus(uri, newStatus);
                completed = true;
              }
            }
          }
        } else {
          // Without a player service only the cached flag and the file on disk are reconciled;
          // playback statuses are left alone.
          int count = activity.playlist.size();
          completed = false;
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (activity.cacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setCached(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setCached(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                completed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      // true means at least one cache entry changed and the list should redraw.
      return new Boolean(completed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean match = (Boolean) result;
      // The list redraws only if the run changed something and was not cancelled.
      if (!isCancelled() && match && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR".equals(action)) {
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
      // Broadcasts are ignored unless the service is playing our playlist, so another screen's
      // playback does not change these controls.
      if (!isPlayingPlaylist()) {
        return;
      }
      if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action)) {
        String stateString =
            intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
        intent.getIntExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 0);
        // The state extra is mapped to a PlayerState by name; a missing or unknown name makes
        // valueOf throw.
        switch (AudioService.PlayerState.valueOf(stateString)) {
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
            // On stop the progress is reset and the title is blanked, unless it already shows the
            // no_track placeholder.
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            // Playing calls updatePlayerControls, which also restarts the one-second progress
            // updater.
            updatePlayerControls();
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
        // Every state change redraws the list so the rows show the new playback state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position extra defaults to 0 when absent.
          int seekPosition = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying =
            intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
        // Empty now-playing text shows the no_track placeholder; while the service is stopped,
        // real text is blanked unless the title already shows the placeholder.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        } else if (audioService != null
            && audioService.getState() == AudioService.PlayerState.Stopped
            && statusText != null
            && !statusText.equals(getString(R.string.no_track))) {
          nowPlaying = "";
        }
        setTrackTitle(nowPlaying);
      } else if ("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // wasPlaying is taken before `playlist` is replaced, so it compares the service with the
        // old list; a service with no playlist counts as well.
        boolean wasPlaying = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        // The shuffle mode is read before the swap, so it carries over from the old list or the
        // preferences, while repeat is reset to OFF.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // The loaded playlist comes from the manager's static slot; if it is null the broadcast
        // changes nothing.
        Playlist removedPlaylist = Radio31955_PlaylistManager.getCurrentPlaylist();
        if (removedPlaylist != null) {
          playlist = removedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          // The freshly loaded list is saved straight back through the manager.
          savePlaylist();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlayerControls();
          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
      } else if ("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A playlist that couldn't be loaded from file is rebuilt by expansion.
        expandPlaylist();
      } else if ("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean wasPlaying = audioService != null
            && (audioService.getPlaylist() == null
            || audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist removedPlaylist = Radio31955_PlaylistManager.getCurrentPlaylist();
        if (removedPlaylist != null) {
          playlist = removedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          if (wasPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // The spinner stops whether or not an expanded playlist was found.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString =
            intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              // Only an expansion error stops the spinner, because only expansion started it.
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }
}
