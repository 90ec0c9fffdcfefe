/*
 * Shows one radio station list in a RecyclerView and drives playback through a bound AudioService,
 * with a second bound AudioCacheService tracking downloaded files. At creation the playlist is
 * either built straight from resource arrays or, when it is expandable, requested from
 * Radio41580_PlaylistManager, whose load and expand results come back as local broadcasts to
 * PlaylistManagerReceiver. That receiver swaps the shared playlist in, reconciles it with the
 * service through syncServicePlaylist and redraws the list. onStart binds both services and
 * registers three receivers, and onStop undoes each of these after saving the playlist and
 * cancelling the cache sync task. Buttons, option items and context menu items send action intents
 * to the service. State broadcasts return through AudioServiceReceiver to update the title,
 * elapsed time, play/pause buttons and the blinking paused display.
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

public class Radio41580 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean sEnabled = true;
    private MenuItem refreshItem;
	/**
	 * Set when showRefreshAction runs before the options menu has created refreshItem;
	 * onCreateOptionsMenu then starts the refresh action view. It survives recreation through the
	 * "StartProgressWhenActionReady" key.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item or removes it; onCreate sets it
	 * true whenever the playlist is expandable.
	 */
	private boolean needRefreshAction;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Stays -1 until onCreate fills it from AppTitles.getTitleIndex; it is then passed back to
	 * AppTitles.getTitle to build the fallback share text.
	 */
	int defaultColor = -1;
	/**
	 * This field and the next hold the pending sound request across permission dialogs and
	 * results: the sound type (1 ringtone, 2 notification, 3 alarm) and the list row. -1 in either
	 * one means nothing is pending, and every result or cancel path resets both.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemPosition = -1;
	/**
	 * Overwritten in each onStart from PodcastPreferences.getPlayerMode.
	 */
	private PlayerMode playerType = PlayerMode.STREAM;
	/**
	 * Default ARGB text color for the controls; applyThemeColor replaces it from the toolbar theme
	 * or from the swatch callback.
	 */
	private int textColor = 0xdfffffff;
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	/**
	 * Works with serviceBindRequested so onStart does not issue a second bindService while the
	 * first is still connecting; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	/**
	 * These two flags gate both the ringtone and alarm context menu entries and their handlers in
	 * onContextItemSelected; they start false.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetAlarm = false;
	/**
	 * Intent extra keys read in onCreate on a fresh start, not on restore.
	 */
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

	private View trackInfoView;

	private final Handler handler = new Handler();
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean cacheBound;
	private Playlist playlist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainedInstance;

	/**
	 * The track info dialog fields: filled by showTrackInfo or the asset fallback in
	 * onPrepareDialog, read by onPrepareDialog, and saved and restored through instance state so
	 * the dialog can be refilled after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null while the progress dialog's fetch is in
	 * flight, and saved as "GettingTrackInfo" so onCreate forces a fresh playlist load.
	 */
	AudioItem pendingItem;
	int trackInfoScrollY;
	private TextView titleView;

	private TextView timeCurrentView;

	/**
	 * True between opening and closing the track info dialog; the dialog's OK and cancel handlers
	 * clear it, and onSaveInstanceState reads it to decide whether to capture the scroll offset.
	 */
	boolean showingTrackInfo;

	private TrackInfoLoader loadTask;
	private AudioCacheService audioCacheService;
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a live stream URI by isNewTrackInfo; a URI equal to it skips the remote stats
	 * fetch. It is read and written across threads, hence volatile, and it persists under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * autoPlayTrack holds a track index taken from the launching intent, -1 for none. Whichever of
	 * onServiceConnected or refreshTrackList first has both the service and the playlist consumes
	 * it once, then resets it.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheTask;
	/**
	 * Which visibility the next blink tick applies; it flips on every tick.
	 */
	private boolean blinkVisible = false;

	// Toggles the elapsed time on and off while blinking
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public final void run() {
			// timeCurrentView is found lazily by setElapsedText, so ticks that come before that
			// lookup change nothing.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				// Flipping after applying makes ticks alternate, e.g. visible, invisible, visible.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;

	/**
	 * On connect it takes the service instance out of the binder, refreshes the controls and
	 * reconciles which playlist the service holds, then performs any pending auto play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; audioService can still end up null,
			// which is why the steps below test it.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// updatePlaybackUi acts only when the service already holds this screen's playlist, so
			// a service busy with another list leaves the controls untouched.
			updatePlaybackUi();

			// A service left paused on this playlist resumes the blinking elapsed time, as the
			// Paused broadcast would.
			if (audioService != null && isPlayingPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused) {
				startBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist newPlaylist = audioService.getPlaylist();
				// A non-empty service playlist that matches ours replaces the local object, so the
				// activity, service and adapter share one instance and one current index. A
				// non-empty playlist that does not match is left alone and the service keeps
				// playing it.
				if (newPlaylist != null && newPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(newPlaylist)) {
						playlist = newPlaylist;
						audioService.playerType = RADIO_PLAYER;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				} else {
					// service has no playlist, so give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER;
					audioService.setAutoStart(false);
				}

				// An explicit track index wins over autoPlayPending; the return skips the second
				// check, and both are cleared so each request plays at most once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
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
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * Cache binding: on connect it selects and merges the cache data files, then starts a
	 * CacheSyncTask to reconcile cache marks with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		private static final String FILENAME_CACHE = "audio_cache.dat";
		private static final String FILENAME_CACHE_BASE = "Radio41580_cache.dat";

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			audioCacheService.switchFile(FILENAME_CACHE);
			audioCacheService.mergeFile(FILENAME_CACHE_BASE);
			// The task reads everything through its radio field, so that field is set before
			// execute.
			cacheTask = new CacheSyncTask();
			cacheTask.radio = Radio41580.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// Also drops the loadTask reference together with the bound flag.
			loadTask = null;
		}
	};

	/**
	 * The preferences file shared by getPlaylistMode, setShuffleMode and setRepeatMode. It is
	 * distinct from getPreferences, which savePlaybackState and refreshTrackList use for the list
	 * position.
	 */
	private SharedPreferences getAppPrefs() {
		return getSharedPreferences(
                "com.mivorio.dev28487.app267985.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The saved shuffle mode wins; otherwise the local playlist's mode, then the service's, then
	 * SEQUENTIAL. Example: nothing saved, no playlist, service in SHUFFLE gives SHUFFLE. A saved
	 * string that is not a ShuffleMode constant name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String savedMode = getAppPrefs().getString(PREF_PLAYLIST_MODE, null);
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		// valueOf never returns null, so this branch runs only when no mode was saved.
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private static final int LISTENING_TO = R.string.listening_to;

	/**
	 * Builds share text for one item. With a title, it appends the non-empty album, artist and
	 * year in parentheses, e.g. title "Song", artist "Band", year "1999" gives "Song (Band,
	 * 1999)". A shareable item then gets a space and its URI. Without a title only the URI is
	 * used, whether shareable or not. A null item leaves the name empty.
	 */
	private String formatTrackLabel(AudioItem item) {
		String name = "";

		if (item != null) {
			String title = item.title;
			String display = "";
			String album = item.album;
			String artist = item.artist;
			String year = item.year;

			if (title != null && title.length() > 0) {
				display = title;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					display = display + " (";
					if (hasAlbum) {
						display = display + album;
						if (hasArtist) {
							display = display + ", " + artist;
						}
						if (hasYear) {
							display = display + ", " + year;
						}
					} else if (hasArtist) {
						display = display + artist;
						if (hasYear) {
							display = display + ", " + year;
						}
					} else if (hasYear) {
						display = display + year;
					}
					display += ")";
				}

				name = display;

				if (item.isShareable()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					name += item.uri;
				}
			}
		}

		// The name goes through the listening_to format string even when it is empty.
		return getString(
				R.string.listening_to, name);
	}

	/**
	 * Records the type and row first so the dialog and permission callbacks can finish the
	 * request. Without storage permission it either explains first or asks at once, using the type
	 * as request code; with permission it sets the sound straight away.
	 */
	private void setSoundWithPermission(int type, int position) {
		permissionRequestCode = type;
		permissionItemPosition = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user asynchronously. After the user
				// sees the explanation, try again to request the permission.

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the stored type, so
									// onRequestPermissionsResult's cases 1 to 3 match it.
									ActivityCompat.requestPermissions(Radio41580.this,
											new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
											permissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									// Declining, any other button and cancelling all drop the
									// pending request so onActivityResult cannot replay it later.
									permissionRequestCode = -1;
									permissionItemPosition = -1;
									break;

								default:
									permissionRequestCode = -1;
									permissionItemPosition = -1;
									break;
								}
							}
						},

						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemPosition = -1;
							}
						});
			} else {

                // No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		} else {
			// Maps the internal type to the RingtoneManager constant: 1 ringtone, 2 notification,
			// 3 alarm; other values do nothing.
			switch (type) {
			case 1:
				setSystemSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setSystemSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setSystemSound(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			permissionRequestCode = -1;
			permissionItemPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The answer arrives later
	 * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through playlistReceiver. maxAge goes into the
	 * extra named for milliseconds; callers pass one day, 86,400,000, or 0.
	 */
	private void loadPlaylist(long maxAge) {
		Intent load = new Intent(
				"com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.action.LOAD", null,
				this, Radio41580_PlaylistManager.class);
		load.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio41580_playlist.json");
		load.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code requestSettingsPermission uses for the system write-settings
		// screen. That screen's result code is not used; canWriteSettings is checked again
		// instead, and only then does a stored request resume into setSoundWithPermission for the
		// storage step.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionItemPosition != -1) {
					setSoundWithPermission(permissionRequestCode, permissionItemPosition);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemPosition = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Applies the mode to the service and the local playlist, stores its name under REPEAT_MODE
	 * with a synchronous commit, and shows the toast only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	@Override
	public void onClick(View v) {
		// Play and the toggles act on the service or on preferences. Previous and next send
		// service intents only while the service holds this playlist; otherwise they just move the
		// local cursor and redraw.
		if (v != null) {
			int viewId = v.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = RADIO_PLAYER;
					// Resumes from the playlist's current index, falling back to 0 when there is
					// no playlist.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					Intent play = new Intent(
							audioService.getPlayAction(), null,
							this, audioService.getClass());
					play.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", trackIndex);
					play.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", RADIO_PLAYER);
					startService(play);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio41580");
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pause = new Intent(
							audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(pause);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stop = new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stop);
				}
			} else if (viewId == R.id.prev) {
				// isPlayingPlaylist is true only when audioService is non-null, so the service
				// calls in this branch need no further check.
				if (isPlayingPlaylist()) {
					Intent prev = new Intent(
							audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(prev);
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
					Intent next = new Intent(
							audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(next);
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
				// Toggles between the two modes: SEQUENTIAL becomes SHUFFLE with the "on" toast,
				// and any other mode becomes SEQUENTIAL with the "off" toast.
				Playlist.ShuffleMode mode = getPlaylistMode();
				boolean shuffle = mode == Playlist.ShuffleMode.SEQUENTIAL;
				if (shuffle) {
					mode = Playlist.ShuffleMode.SHUFFLE;
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				setShuffleMode(mode,
						shuffle
						? getString(R.string.audio_shuffle_is_on)
								: getString(R.string.audio_shuffle_is_off));
			} else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
				// there is no playlist.
				Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio41580_activity_title);

		// Inflates the radio controls into the stub; View.NO_ID leaves the inflated root with its
		// own id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Button references are looked up only if not already held, and each gets this activity as
		// click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler is used without a null check, here and in later callbacks, so the layout
		// must provide it.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Filled only once; a value already set is kept.
		if (defaultColor == -1) {
			defaultColor = AppTitles.getTitleIndex(this);
		}

		// The keys read here must match those written in onSaveInstanceState.
		boolean restoring = savedInstanceState != null;
		boolean startProgress = false;

		if (restoring) {
			boolean showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// A dialog that was open, or a fetch that was in flight, makes startProgress true;
			// below, this forces a maxAge of 0 for the playlist load.
			startProgress = showingTrackInfo;
			this.lastBadHtml =
					savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				startProgress = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is written back into the view right away.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			refreshProgressPending =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// The auto-play index is taken only on a fresh start, defaulting to -1, so recreation does
		// not replay it.
		Intent in = getIntent();
		if (in != null && !restoring) {
			int trackToPlay = in.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			autoPlayTrack = trackToPlay;
			in.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// When the manager is not already busy, an expandable playlist is loaded through the
		// manager and a plain one is built here from resource arrays. When the manager is busy,
		// its pending result reaches playlistReceiver after onStart registers it.
		if (!Radio41580_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio41580_track_types, R.array.Radio41580_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before widening to long.
				long maxAge = 1000 * 60 * 60 * 24; // 1 day
				if (this.showingTrackInfo || startProgress) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A playlist built locally starts with repeat OFF and the saved shuffle mode, and
				// it is shown immediately.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio41580/radio_playlist_267985_28487_41580";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Radio41580_track_files,
						R.array.Radio41580_track_titles,
						R.array.Radio41580_track_descriptions,
						R.array.Radio41580_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshTrackList();
			}
		} else {
			// While the manager is busy, a restored state keeps its saved expandable and refresh
			// flags, and a fresh start computes them. The refresh action is shown only while
			// expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio41580_track_types, R.array.Radio41580_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio41580_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to derive the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	private void applyThemeColor(int textColor) {
		// -1 is the sentinel, and it equals opaque white as an int, so a caller passing opaque
		// white also gets the theme color. If the theme attribute does not resolve (0), the
		// previous textColor stays.
		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		// iconTint starts as the text color and becomes the theme's secondary color when the
		// toolbar theme resolves.
		iconTint = this.textColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}

		// Each control is tinted only if the current layout has it.
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.textColor);
		}
		TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.textColor);
		}
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		// DIALOG_TRACK_INFO is built once around trackInfoView, which onPrepareDialog fills each
		// time it is shown. DIALOG_GETTING_TRACK_INFO is an indeterminate progress dialog whose
		// preparation starts the actual fetch.
		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// OK and cancel both clear showingTrackInfo so the dialog is not reopened
					// after recreation.
					showingTrackInfo = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			})
			;
			dialog = builder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog gettingTrackInfo = new ProgressDialog(this);
			gettingTrackInfo.setMessage(
					getString(R.string.getting_track_info));
			gettingTrackInfo.setIndeterminate(true);
			gettingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the fetch and removes the dialog, so
					// the next showDialog creates and prepares a new one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = gettingTrackInfo;
			break;

		default:
			return super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is pinned as an action with its icon when showShareAction is set and
		// removed otherwise.
		if (this.showShareAction) {
			MenuItem leftChild = menu.findItem(R.id.share);
			if (leftChild != null) {
				leftChild.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (leftChild != null) {
					leftChild.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					leftChild.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshItem is kept for showRefreshAction and hideRefreshAction; a refresh requested
		// before the menu existed starts now.
		if (this.needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(mi, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Stops any in-flight info fetch and drops the pending item and service reference before
		// the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		// handled starts true; cases that set it false fall through to the superclass at the end.
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// Saves the list position and player state before asking the manager for a fresh
			// expansion.
			savePlaybackState();
			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio41580");
			Analytics.logEvent("Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			// The repeat items are reported unhandled when there is no playlist, so the superclass
			// sees them.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share: {
			String tail = "";
			AudioItem item1 = null;

			// Share text preference: the service's now-playing text plus a shareable URI;
			// otherwise the playlist's current item; otherwise the app title.
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					tail = getString(LISTENING_TO, title);
				}
				item1 = audioService.getCurrentItem();
				if (item1 != null && item1.isShareable()) {
					if (tail.length() > 0) {
						tail += " ";
					}
					tail += item1.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				tail = formatTrackLabel(playlist.getCurrentItem());
			}

			if (tail.length() == 0) {
				String name = AppTitles.getTitle(this, defaultColor);
				tail = getString(LISTENING_TO, name);
			}
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, tail);
			startActivity(share);
			handled = true;
			break;
		}
		// After setting the mode, handled stays false so the item is still passed to the
		// superclass.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stop = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stop);
			}
			handled = true;
			break;
		default:
			handled = false;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list position and player state on every pause.
		savePlaybackState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For the info dialog each section, artist, album, year, shoutcast stats and description,
		// shows its heading, divider line and text when the value is non-empty and hides all three
		// otherwise. For the progress dialog, preparing it starts the fetch for pendingItem.
		switch (id) {
		case DIALOG_TRACK_INFO:
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String s = trackInfoTitle;
					// A missing or empty title is replaced by the "no title" string.
					if (s == null || s.length() == 0) {
						s = getString(R.string.track_has_no_title);
					}
					titleTextView.setText(s);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the scroll position of the track info dialog.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Live streams fetch listener stats unless their URI equals lastBadHtml, in which case
			// info is shown with empty stats. Other items read tags from an asset file or from the
			// stream.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewTrackInfo(item.uri)) {
						pendingItem = item;
						RemoteTrackInfoTask.ActionListener listener = new RemoteTrackInfoTask.ActionListener() {
							@Override
							public final void onStatsLoaded(ListenerStats stats) {
								showTrackInfo(item, stats);
							}


							public final void onProgress(AudioItem item) {
							}


							public final void onCancelled(AudioItem item) {
								pendingItem = null;
								trackInfoTask = null;
								if (handler != null) {
									// Removal is posted to the handler so it runs after the
									// current dialog callback returns.
									handler.post(new Runnable() {
										@Override
										public final void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						};
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					} else {
						showTrackInfo(item, ListenerStats.empty());
					}
				} else {
					pendingItem = item;
					// The same callback serves both the asset and stream tasks.
					MetadataCallback listener = new Radio41580$16(this, item);
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							String filename = item.uri;
							String folder = playlist.folder;
							// The playlist folder prefixes the asset name, e.g. folder "music" and
							// uri "a.mp3" give "music/a.mp3"; a null or empty folder uses the uri
							// alone.
							if (folder != null && !"".equals(folder)) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							// When the asset cannot be opened, the task is abandoned and tags are
							// read on the main thread instead, first through a metadata reader and
							// then from the item's own fields.
							trackInfoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										String title;
										String album;
										String artist;
										String year;
										String description;

										String path = playlist.folder;
										if (path == null ||"".equals(path)) {
											path = item.uri;
										} else {
											path += "/" + item.uri;
										}
										TrackMetadata reader = MediaMetadataReader.getReaderForAsset(
												Radio41580.this, path);
										if (reader != null) {
											title = reader.getTitle();
											album = reader.getAlbum();
											artist = reader.getArtist();
											year = reader.getYear();
											description = reader.getDescription();
										} else {
											title = item.title;
											album = item.album;
											artist = item.artist;
											year = item.year;
											description = item.description;
										}

										// If all five values are empty, a toast reports failure;
										// otherwise the dialog is filled with an empty stats
										// section, since assets have no listener stats.
										if ((title == null || title.length() == 0)
												&& (album == null || album.length() == 0)
												&& (artist == null || artist.length() == 0)
												&& (year == null || year.length() == 0)
												&& (description == null || description.length() == 0)) {
											Toast.makeText(Radio41580.this, R.string.unable_to_show_track_info, Toast.LENGTH_LONG).show();
											Analytics.logEvent("Radio", "Show Track Info", "Error (unable to read tags)");
										} else {
											trackInfoTitle = title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
											Analytics.logEvent("Radio", "Show Track Info", null);
										}
									}
								});
							}
						}
					} else {
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item the progress dialog is removed and the error logged.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean val = super.onPrepareOptionsMenu(menu);

		return val;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request code is the sound type set in setSoundWithPermission. An empty grantResults
		// means the request was cancelled, and only the first entry is checked because one
		// permission is requested.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(permissionItemPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(permissionItemPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSystemSound(permissionItemPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The pending pair is cleared for every request code, including those passed to the
		// superclass.
		permissionRequestCode = -1;
		permissionItemPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Returning to an expandable playlist re-reads the manager's status: EXPANDED triggers a
		// new expansion, SAVED reloads with a one-day age limit, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Radio41580_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * 60 * 60 * 24; // 1 day
				loadPlaylist(maxAge);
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
		// Marks that the instance is being kept across a configuration change; onPause clears it
		// again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken live from the open dialog; when it is not showing the key is
        // left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        // serviceBindRequested stops a second bind while the first connection is pending.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bind = new Intent(
                    "com.mivorio.dev28487.app267985.audio.action.START", null,
                    this, AudioService.class);
            bind.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", RADIO_PLAYER);
            // Just connect to AudioService; it won't act until it gets a playlist.
            bindService(bind, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); }

        // Each receiver is registered only while its field is null; onStop unregisters and nulls
        // them, so every start registers a fresh set.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls at once when the service is already connected.
        updatePlaybackUi();
    }

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, and expanding
		// saves on its own.
		if (playlistExpandable) {
			if (!Radio41580_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancelling lets the sync loop stop at its next isCancelled check, and onPostExecute then
		// skips the redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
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

		// Nulling titleView makes the next updatePlaybackUi look the view up again and reset the
		// title from the service.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int textColor) {
		// rgb of -1 means no swatch color, so the control background is left unchanged; textColor
		// is passed through, where -1 again means use the theme.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	private void playTrack(int trackIndex) {
        // Ensure selected track is current even when dialog is used.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get track from adapter so we get the same list as the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter so the index refers to the same list the user
        // tapped.
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        // Nothing is sent unless both a track and the service exist; the service gets this
        // playlist and the index in a play intent.
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = RADIO_PLAYER;
            audioService.setAutoStart(false);
            Intent play = new Intent(
                    audioService.getPlayAction(), null,
                    this, audioService.getClass());
            play.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", trackIndex);
            startService(play);
            // Clearing titleView makes updatePlaybackUi write the new track's title.
            titleView = null;
            // Without a binding, the same play intent is used to bind, and onServiceConnected
            // refreshes the controls; with a binding they are refreshed now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

	private void setElapsedText(String text) {
		// The elapsed-time view is looked up on first use and cached.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Redraws position once a second while the service is playing. A position of -1 shows "0:00".
	 * It reschedules itself only while isPlaying, so a pause or stop ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setElapsedText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setElapsedText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setElapsedText(TimeFormatter.format(position));
					} else {
						setElapsedText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so it can be saved and restored.
        this.statusText = text;
        if (titleView == null) {
            titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (titleView != null) {
            this.titleView.setText(text);
        }
    }

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only when playing and the service holds this playlist; otherwise play is
		// shown. Exactly one of the two is visible.
		boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private void updatePlaybackUi() {
		// Acts only when the service holds this playlist. The title is written only when titleView
		// has been cleared, and the one-second updater starts when the service is playing.
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}

				int position = audioService.getPosition();
				setElapsedText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setElapsedText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private boolean isPlayingPlaylist() {
		// Returns true only when both the service and a local playlist exist and they match;
		// callers rely on this to know audioService is non-null.
		if (audioService != null && playlist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			return playlist.isSamePlaylist(audioPlaylist);
		}
		return false;
	}

	private void startBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlink() {
		// Stopping the blink also forces the time visible, since the last tick may have hidden it;
		// without the view nothing is stopped.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// The seek bar is looked up lazily and reset together with the elapsed text.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setElapsedText("0:00");
	}

	private boolean hasCachedFile(String path) {
		// True only with a bound cache service, a non-empty path and an existing file at the
		// service's path for it; CacheSyncTask calls this from its background thread.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved as listIndex, 0 when none is fully visible;
			// refreshTrackList scrolls back to it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = this.getPreferences(
					Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent save = new Intent(
				"com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.action.SAVE", null,
				this, Radio41580_PlaylistManager.class);
		save.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio41580_playlist.json");
		// The manager reads the playlist from its static holder, so it is set before the service
		// is started.
		Radio41580_PlaylistManager.setCurrentPlaylist(playlist);
		startService(save);
	}

	private boolean canWriteSettings() {
		// From API 23 changing system sounds needs the special write-settings grant; earlier
		// versions report true.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private Toast toast = null;

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			// One Toast object is reused, so a new message replaces the previous text.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private boolean hasTelephony() {
		// A device with phone type NONE reports false; a missing TelephonyManager reports true.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			int phoneType = tm.getPhoneType();
			return phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered for onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgressPending = false;
	}

	private void expandPlaylist() {
		// The application context is used so the request does not hold this activity.
		Intent expand = new Intent(
				"com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio41580_PlaylistManager.class);

		// The manager gets a playlist with the same path and modes as in onCreate but built
		// without the resource arrays, which travel as extras instead.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio41580/radio_playlist_267985_28487_41580";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio41580_PlaylistManager.setCurrentPlaylist(builder.build());

		expand.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio41580_track_files);
		expand.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio41580_track_titles);
		expand.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio41580_track_descriptions);
		expand.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio41580_track_types);
		expand.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio41580_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		expand.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expand);
		// The refresh spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
		showRefreshAction();
	}

	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as item click and context menu listener;
		// later calls only swap in the current playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_radio41580));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs =
				this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the saved listIndex, 0 when none was saved.
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto play needs both the playlist and the service; without the service it waits for
		// onServiceConnected.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean resuming = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads isStopped() || (isPaused() && !resuming).
				// A paused service already holding this same playlist is therefore not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !resuming) {
					playTrack(autoPlayTrack);
				}
				// Cleared even when playback was skipped, so an explicit track is tried at most
				// once.
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean resuming = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !resuming) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	// Hands the service the new playlist, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service holds a different object that is not the same playlist as the new one, it
		// returns without handing anything over. Otherwise the current index is carried over: the
		// service playlist's index if its item is the one playing, else the playing item's
		// position in the new list by item and then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// The index is applied only when it fits the new list, so -1 leaves the new
					// list's own index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's player state is copied into the new playlist whenever the service
				// had one.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = RADIO_PLAYER;
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions, such as a row that has no adapter position, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);

		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio41580");
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Entries use the action as group id and the row position as item id, which
		// onContextItemSelected decodes. Track info appears only for an existing item, and the
		// ringtone entry only on devices with telephony.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (canSetRingtone && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}

			if (canSetNotification) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}

			if (canSetAlarm) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (canShare) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position and the group id carries the action, as set up in
		// onCreateItemContextMenu. An id of -1 is passed to the superclass.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		// pendingItem must be set before showDialog, because preparing the progress dialog starts
		// the fetch for it.
		case 6: // track info
			if (this.playlist != null) {
				AudioItem track = this.playlist.getItem(position);
				if (track != null) {
					track.type.isLiveStream();
					pendingItem = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;

		case 1: // ringtone
			// Each sound entry checks write-settings access first; without it the system settings
			// screen is requested, and onActivityResult resumes the flow.
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setSoundWithPermission(1, position);
				} else {
					requestSettingsPermission(1, position);
				}
				return true;
			}
			break;

		case 2: // notification sound
			if (canSetNotification) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, position);
				} else {
					requestSettingsPermission(2, position);
				}
				return true;
			}
			break;

		case 3: // alarm sound
			if (canSetAlarm) {
				if (canWriteSettings()) {
					setSoundWithPermission(3, position);
				} else {
					requestSettingsPermission(3, position);
				}
				return true;
			}
			break;

		case 4: { // share
			Intent share = null;
			if (canShare) {
				if (this.playlist != null) {
					AudioItem track = this.playlist.getItem(position);
					if (track != null) {
						// Uses the item's label, falling back to the app title when the label is
						// empty.
						String part = formatTrackLabel(track);
						String tail = part.length() == 0
								? getString(LISTENING_TO, AppTitles.getTitle(this, defaultColor)) : part;

						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, tail);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (share != null) {
					startActivity(share);
					return true;
				}
			}
			break;
		}

		case 11: // download and stream
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// A play intent is built for the service and wrapped in a PendingIntent handed
					// to the cache download, so playback can start once the file is fetched.
					// Separate request codes from RequestCodes.next keep the two PendingIntents
					// from matching each other or older ones.
					int autoPlayRequestCode = RequestCodes.next();
					Playlist thisPlaylist = playlist;
					String title = track.title;
					Intent play = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY", null,
							this, AudioService.class);
					play.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", position);
					play.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", RADIO_PLAYER);

					if (thisPlaylist != null) {
						play.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", thisPlaylist.id);
					}

					play.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX",
							Radio41580_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						play.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", title);
					}

					Intent load = Radio41580_PlaylistManager.createLoadIntent(this,
							"Radio41580_playlist.json");
					play.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), load, 0));

					PendingIntent autoPlay = PendingIntent.getService(this,
							autoPlayRequestCode, play, 0);

					if (autoPlay == null) {
						Toast.makeText(Radio41580.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}

					// A bound cache service takes the download directly; otherwise the request
					// goes as a DOWNLOAD intent.
					if (audioCacheService != null) {
						audioCacheService.startDownload(track.uri, false, true, autoPlay);
					} else {
						Intent download = new Intent(
								"com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						download.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", track.uri);
						download.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
						download.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", autoPlay);
						startService(download);
					}

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio41580");
				}
			}
			break;

		case 12: // queue for download
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
					// Queues without auto play, through the bound service or a DOWNLOAD intent
					// with AUTOPLAY false.
					if (audioCacheService != null) {
						audioCacheService.download(track.uri);
						return true;
					}
					Intent download = new Intent(
							"com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					download.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", track.uri);
					download.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
					startService(download);
					return true;
				}
			}
			break;

		case 13: // cancel download
			if (playlist != null && audioCacheService != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					audioCacheService.cancelDownload(track.uri);
					return true;
				}
			}
			break;

		case 14:
		case 15: // stream
			playTrack(position);

			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio41580");
			break;

		case 16: // pause
			// Pause and stop apply only when the service holds this playlist and this row is its
			// current track.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = RADIO_PLAYER;
				audioService.setAutoStart(false);
				Intent pause = new Intent(
						audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(pause);
				return true;
			}
			break;

		case 17: // stop
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position)) {
				audioService.playerType = RADIO_PLAYER;
				audioService.setAutoStart(false);
				Intent stop = new Intent(
						audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(stop);
				return true;
			}
			break;

		case 18: // start over
			if (audioService != null && playlist != null) {
				boolean manualChange = false;
				// For the playing row the service is reset and its saved progress zeroed; for
				// other rows only the saved progress is zeroed, and only with a bound cache
				// service. The list is redrawn after either change.
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = RADIO_PLAYER;
					audioService.setAutoStart(false);
					audioService.reset();
					if (audioCacheService != null) {
						audioCacheService.setProgress2(playlist.getTrackUri(position), 0);
					}
					manualChange = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress2(playlist.getTrackUri(position), 0);
					manualChange = true;
				}

				if (manualChange) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
			break;

		case 19: // delete cached file
			if (playlist != null) {
				AudioItem track = playlist.getItem(position);
				if (track != null) {
					// Deletes through the bound service or, when not bound, through a DELETE
					// intent.
					if (audioCacheService != null) {
						audioCacheService.deleteCache(track.uri);
						return true;
					}
					Intent del = new Intent(
							"com.mivorio.dev28487.app267985.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					del.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", track.uri);
					startService(del);
					return true;
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		// Every case that breaks still reports the item handled; only id -1 and unknown groups
		// reach the superclass.
		return true;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode,
			String toastText) {
		// The mode goes to the local playlist, the service's playlist and preferences, where
		// getPlaylistMode reads it first.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The second parameter holds the row position, stored as permissionItemPosition. OK opens the
	 * system write-settings screen for this package with request code 50.
	 */
	private void requestSettingsPermission(int type, int requestCode) {
		permissionRequestCode = type;
		permissionItemPosition = requestCode;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							permissionRequestCode = -1;
							permissionItemPosition = -1;
							break;

						default:
							permissionRequestCode = -1;
							permissionItemPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemPosition = -1;
					}
				});
	}

	private void setSystemSound(int position, int type) {
		// External storage must be mounted. Live streams are refused, and so is a ringtone on a
		// device without telephony; otherwise SetRingtoneService receives the item, the playlist
		// folder and the RingtoneManager type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState() )) {
			Toast.makeText(Radio41580.this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
							Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(position)) {
				item = playlist.getItem(position);
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(Radio41580.this,
							getString(R.string.unable_to_set_live_stream,
									getSoundTypeName(type)),
									Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Radio41580.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				} else {
					Intent setRingtone = new Intent(Radio41580.this, SetRingtoneService.class);
					setRingtone.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", item);
					setRingtone.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtone.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtone);
				}
			} else {
				Toast.makeText(Radio41580.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio41580.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		int id = 0;
		// Only the three RingtoneManager types are named; any other value throws.
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, which it tells apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		// Clears the fetch state at once; the dialog work is posted to the handler, created with
		// the activity, so it runs on that thread whichever thread calls this.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String newline = System.getProperty("line.separator");

					// Stats are checked by reference against ListenerStats.empty(); empty stats
					// give the title alone and no stats section. Otherwise a non-empty song title
					// is appended after two line separators, e.g. "Station", blank line, "Tune",
					// and the stats section lists status, listeners, peak, maximum and bitrate on
					// separate lines.
					if (stats != null && stats != ListenerStats.empty()) {
						String serverName = stats.getSongTitle();
						trackInfoTitle = serverName.length() > 0
								? item.title + newline + newline + serverName
								: item.title;
						String shortcast =
								getString(stats.status != 0
										? R.string.metadata_status_online
												: R.string.metadata_status_offline)
												+ newline
												+ getString(R.string.metadata_current_listeners,
														stats.currentListeners,
														stats.uniqueListeners)
														+ newline
														+ getString(R.string.metadata_peak_listeners,
																stats.peakListeners)
																+ newline
																+ getString(R.string.metadata_max_listeners,
																		stats.maxListeners)
																		+ newline
																		+ getString(R.string.metadata_bitrate,
																				stats.bitrate);
						trackInfoShoutcast = shortcast;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Streams have no artist, album or year here, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	private boolean isNewTrackInfo(String url) {
		// False for a null URL or for the URL stored in lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	private int displayRotation = -1;
	/**
	 * Managed dialog ids used by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private int toolbarColor;
    private int iconTint = 0xdfffffff;
    private boolean canSetNotification = false;

    private static String getEventName() {
        // Returns "radio_event".
        String category = "Radio".toLowerCase();
        String result = category + "_event";
        return result;
    }

	/**
	 * The task reconciles cache marks with the files on disk and with the player. A cached file
	 * counts while it exists. Queued downloads are started only while online.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Set by cacheConnection before execute; the background loop reads the playlist and both
		 * services through it.
		 */
		Radio41580 radio;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = radio.playlist;
			boolean updated = false;
			// Without a playlist or a bound cache service, nothing is checked and the result is
			// false.
			if (playlist != null && radio.audioCacheService != null) {
				boolean online = NetworkState.isConnected();

				if (radio.audioService != null) {
					// current is an empty item when the service plays another list, so isSameAs
					// still has an object to compare with.
					boolean isActive = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
					AudioItem current = isActive ? radio.audioService.getCurrentItem() : AudioItem.empty();

					int n = radio.playlist.size();
					updated = false;
					// isCancelled is checked for every item so that onStop's cancel ends the loop
					// early.
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(current);

							if (radio.audioCacheService.hasItem(url)) {
								// Drop cache marks whose files are no longer usable
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								// A cached mark with no file is cleared. A DOWNLOADED item is
								// marked cached if its file exists and reset to NONE if not.
								if (cacheItem.cached) {
									if (!radio.hasCachedFile(cacheItem.fileName)) {
										radio.audioCacheService.setCached(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (radio.hasCachedFile(cacheItem.fileName)) {
										radio.audioCacheService.setCached(url, true);
									} else {
										radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items start downloading only while online and only if
								// they are downloadable and not live; a PLAYING or STREAMING mark
								// on any row other than the active current track becomes STOPPED.
								if (online && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										radio.audioCacheService.download(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isActive || !isCurrent)) {
									radio.audioCacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The current track gets STREAMING, PLAYING or PAUSED from the
							// service; a service that is neither playing nor paused leaves the
							// mark as it was.
							if (isActive && isCurrent) {
								CacheItem.CacheState state;
								if (radio.audioService.isPlaying()) {
									if (radio.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!radio.audioService.isPaused()) {
										continue;
									}
									state = CacheItem.CacheState.PAUSED;
								}
								radio.audioCacheService.setStatus(url, state);
								updated = true;
							}
						}
					}
				} else {
					// With no service connected, only the file-existence marks are reconciled.
					int n = radio.playlist.size();
					updated = false;
					for (int i = 0; i < n && !isCancelled(); ++i) {
						AudioItem item = radio.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (radio.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = radio.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									if (radio.hasCachedFile(cacheItem.fileName)) {
										continue;
									}
									radio.audioCacheService.setCached(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (radio.hasCachedFile(cacheItem.fileName)) {
										radio.audioCacheService.setCached(url, true);
									} else {
										radio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (radio.playlist != null) {
				AudioCacheService service = radio.audioCacheService;
			}
			return new Boolean(updated);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object p1){
			Boolean result = (Boolean)p1;
			// The list is redrawn only when some mark changed and the task was not cancelled.
			if (!isCancelled() && result && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this playlist.
			boolean isOwnTrack = isPlayingPlaylist();

			if (!isOwnTrack) {
				return;
			}
			int pos;
			if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra(
						"com.mivorio.dev28487.app267985.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or not a PlayerState name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				// Preparing shows the new title and the pause button and zeroes progress. Stopped
				// resets progress and clears the title unless it is the no_track placeholder.
				// Playing refreshes the controls, and Paused starts the blink. Each state change
				// then redraws the list.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setElapsedText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					pos = intent.getIntExtra(
							"com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setElapsedText(TimeFormatter.format(pos));
				} else {
					pos = intent.getIntExtra(
							"com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
					setElapsedText(TimeFormatter.format(pos));
				}

			} else if ("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra(
						"com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While stopped, a real text is
				// replaced by "" unless the title currently shows the placeholder.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action)) {
				// nothing to do

			} else if ("com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE"
						);
				if (message != null) {
		            // Error messages from the service are shown in the title line.
		            setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// resuming is computed before the playlist is replaced, so it compares with the
				// old list: true when the service has no playlist or holds the same one.
				boolean resuming = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist sharedPlaylist = Radio41580_PlaylistManager.getCurrentPlaylist();

				// The shared playlist is adopted with repeat OFF and the saved shuffle mode,
				// reconciled with the service, shown, and saved back.
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					savePlaylist();

					if (resuming) {
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER;
					}
					updatePlaybackUi();

					// As in onServiceConnected, a paused service on this playlist restarts the
					// blink.
					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.PlayerState.Paused) {
						startBlink();
					}
				}
			} else if ("com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that fails falls back to a fresh expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean resuming = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist sharedPlaylist = Radio41580_PlaylistManager.getCurrentPlaylist();

				// Same adoption as for a loaded playlist, without saving, because the expand
				// request asked the manager to save.
				if (sharedPlaylist != null) {
					playlist = sharedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					if (resuming) {
						audioService.setPlaylist(playlist);
						audioService.playerType = RADIO_PLAYER;
					}
				}

				hideRefreshAction();
			} else if ("com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// just acknowledge
			} else if ("com.mivorio.dev28487.app267985.Radio41580.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = intent.getStringExtra(
						"com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS"
						);
				if (playlistStatus != null) {
					// Only an expansion error stops the refresh spinner; valueOf throws on an
					// unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_LOADING:
					case ERROR_SAVING:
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
	 * Gate the share context entry and the share options item respectively.
	 */
	private boolean canShare = true;
    private boolean showShareAction = true;

    private boolean serviceBindRequested;

    /**
     * Player type code sent with play and bind intents and assigned to the service's playerType.
     */
    private static final int RADIO_PLAYER = 3;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio41580_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
