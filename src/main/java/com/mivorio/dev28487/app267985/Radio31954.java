/*
 * Shows one radio station's tracks in a list and drives a shared AudioService through start
 * intents and a bound connection, with per-track actions in a context menu. onCreate either builds
 * the playlist directly from resource arrays or, for an expandable playlist, asks
 * Radio31954_PlaylistManager to load a saved JSON copy, falling back to expanding it; the manager
 * replies through local broadcasts that PlaylistManagerReceiver turns into the playlist field.
 * onStart binds the audio and cache services and registers the receivers, and onStop undoes each
 * of these, so service-driven updates arrive only between those calls. Player broadcasts keep the
 * play/pause buttons, time text and paused blink in step, and CacheSyncTask reconciles cache
 * records each time the cache service connects.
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

public class Radio31954 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	/**
	 * Track list; refreshList creates its adapter on first use and afterwards only hands the
	 * adapter new playlists, so row layout is fixed by the first call.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Playlist shown by the list. It is replaced whenever the manager broadcasts a loaded or
	 * expanded playlist, and onServiceConnected swaps it for the service's own instance when the
	 * service already holds the same playlist, so the two then share one object and its current
	 * index.
	 */
	private Playlist playlist;
	/**
	 * Stays -1 until onCreate fills it from AppTitles; it is used only for the fallback share text
	 * that names the station.
	 */
	int stationId = -1;

	/**
	 * Refresh action whose expanded action view shows progress; null before the options menu is
	 * built and whenever no refresh action is needed, in which case progress requests are
	 * remembered in showProgressOnActionReady.
	 */
	private MenuItem refreshMenuItem;
	private static boolean enabled = true;
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop; while
	 * null, position updates change only the time text.
	 */
	private SeekBar seekBar;

	/**
	 * These views are found lazily by the setters and updatePlayPauseButtons; trackTitleView is
	 * cleared in onStop and in playTrack so the next syncPlayerControls finds it again and
	 * refreshes the title.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Ringtone request waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, with the
	 * track index in pendingItemIndex; both are -1 when nothing is pending. The type is also used
	 * as the runtime permission request code, which onRequestPermissionsResult maps back.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;
	private PlayerMode sourceType = PlayerMode.STREAM;

	/**
	 * One reused Toast, created on first use, so quick successive messages replace each other's
	 * text instead of queuing up.
	 */
	private Toast toast = null;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean resumingFromConfig;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;

    private boolean playlistExpandable;
	/**
	 * Stream URI that isNewTrackHtml treats as not new, so no remote stats request is made for it;
	 * saved and restored with the instance state.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info is being fetched. It must be set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to start the fetch;
	 * it is cleared when info is shown or the fetch is cancelled, and saved across recreation.
	 */
	AudioItem pendingTrack;
	/**
	 * Running metadata or stats task, kept so cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Contents of the track info dialog, filled before showDialog and saved in onSaveInstanceState
	 * so a recreated dialog shows the same text; in onPrepareDialog a null or empty field hides
	 * its whole section.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info dialog, read from its scroll view when state is saved and
	 * reapplied after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * True while the info dialog is meant to be up; its OK and cancel handlers clear it, and
	 * onCreate loads the playlist file with no age limit when it was restored as true.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the options menu keeps the refresh item; it is set only for an expandable playlist.
	 */
	private boolean refreshActionNeeded;
	/**
	 * Set when refresh progress is requested before the menu exists, so onCreateOptionsMenu can
	 * expand the action once refreshMenuItem is found; saved across recreation.
	 */
	private boolean showProgressOnActionReady;

	private int themeIconColor = 0xdfffffff;
	private int themeBackgroundColor = 0xdfffffff;
	private int toolbarColor;

	/**
	 * bindRequested stops onStart from binding again while a bind is in flight; onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * As initialised, the ringtone, notification and alarm entries are left out of the context
	 * menu and their handlers in onContextItemSelected do nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;
	private String statusText;
	private boolean timeVisible = false;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the activity, the main thread; task callbacks use it to change dialogs there.
	 */
	private final Handler handler = new Handler();
	private View trackInfoView;
	private TrackInfoLoader trackInfoLoader;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;


	/**
	 * "Radio".toLowerCase() gives "radio", so the result is always "radio_event".
	 */
	private static String analyticsEvent()
	{
		return "Radio".toLowerCase() + "_event";
	}
	/**
	 * Tints the player controls and texts. -1 means use the text color of the toolbar theme; any
	 * other value is used as given. If -1 is passed and no toolbar theme resolves, the previous
	 * themeIconColor stays in effect. The background color is the theme's secondary color derived
	 * from the icon color, or the icon color itself when no theme resolves.
	 */
	private void applyToolbarColor(int iconColor)
	{
		if(iconColor == -1)
		{
			int toolbardTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if(toolbardTheme != 0)
			{
				iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbardTheme));
				themeIconColor = iconColor;
			}
		}
		else
		{
			themeIconColor = iconColor;
		}
		// Defaulting to the icon color keeps themeBackgroundColor set even when the theme lookup
		// below finds nothing.
		themeBackgroundColor = themeIconColor;
		int toolbardTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(toolbardTheme != 0)
		{
			themeBackgroundColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbardTheme), themeIconColor);
		}
		ImageView v = (ImageView)findViewById(R.id.play);
		if(v != null)
		{
			v.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}
		v = (ImageView)findViewById(R.id.pause);
		if(v != null)
		{
			v.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView t = (TextView)findViewById(R.id.track_title);
		if(t != null)
		{
			t.setTextColor(themeIconColor);
		}
		t = (TextView)findViewById(R.id.time_current);
		if(t != null)
		{
			t.setTextColor(themeIconColor);
		}
		v = (ImageView)findViewById(R.id.stop);
		if(v != null)
		{
			v.setColorFilter(themeIconColor, PorterDuff.Mode.SRC_IN);
		}
	}
	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, adds the URI when the item is
	 * shareable, and uses the bare URI when there is no title. For title "Song", no artist, album
	 * "LP" and year "1999" the text is "Song (LP, 1999)"; with only a year it is "Song (1999)".
	 * The result is always passed through the listening_to format, including for a null item with
	 * an empty argument.
	 */
	private String buildShareText(AudioItem item)
	{
		String shareText1 = "";
		if(item != null)
		{
			String trackTitle = item.title;

			if(trackTitle != null && trackTitle.length() > 0)
			{
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;
				boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				boolean hasYear = (trackYear != null && trackYear.length() > 0);

				// The parenthesis is added only when at least one of the three parts is present,
				// so a bare title is never followed by "()".
				if(hasArtist || hasAlbum || hasYear)
				{
					String trackInfo = trackTitle + " (";

					if(hasArtist)
					{
						trackInfo += trackArtist;
						if(hasAlbum)
						{
							trackInfo += ", " + trackAlbum;
						}
						if(hasYear)
						{
							trackInfo += ", " + trackYear;
						}
					}
					else if(hasAlbum)
					{
						trackInfo += trackAlbum;
						if(hasYear)
						{
							trackInfo += ", " + trackYear;
						}
					}
					else if(hasYear)
					{
						trackInfo += trackYear;
					}
					trackInfo += ")";
					trackTitle = trackInfo;
				}
				// Shareable items get their URI after a space; others share only the title text.
				if(item.isShareable())
				{
					shareText1 = trackTitle;
					if(shareText1.length() > 0)
					{
						shareText1 += " ";
					}
					shareText1 += item.uri;
				}
				else
				{
					shareText1 = trackTitle;
				}
			}
			else
			{
				String uri = item.uri;
				if(uri != null && uri.length() > 0)
				{
					shareText1 = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[] { shareText1 });
	}
	// True if the cache service has a file with this name on disk
	private boolean cacheFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getPath(fileName)).exists();
	}
	/**
	 * Asks the manager service to rebuild the playlist from the resource arrays and save it
	 * afterwards. The builder's settings travel through the manager's static shared playlist
	 * rather than the intent, so setSharedPlaylist must run before startService. The reply is a
	 * PLAYLIST_EXPANDED or ERROR broadcast, and both hide the progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio31954_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.path = "Radio31954/radio_playlist_267985_28487_31954";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// PlaylistManagerReceiver reads this same slot back with getSharedPlaylist when the
		// expanded broadcast arrives.
		Radio31954_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31954_track_files);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31954_track_titles);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31954_track_descriptions);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31954_track_types);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio31954_playlist.json");
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}
	/**
	 * Collapsing the action view ends the progress display; the pending flag is cleared too so a
	 * later menu rebuild does not restart it.
	 */
	private void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		showProgressOnActionReady = false;
	}
	/**
	 * Looks only at playlist identity through isSamePlaylist, not at player state; false whenever
	 * the service is not connected. Most service broadcasts are ignored while this is false.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * True for any non-null URI other than lastBadHtml; null gives false, so a live stream without
	 * a URI never triggers a remote stats request.
	 */
	private boolean isNewTrackHtml(String newHtml)
	{
		if(newHtml != null && !newHtml.equals(lastBadHtml))
		{ return true; }
		else
		{ return false; }
	}
	/**
	 * Asks the manager to load the saved JSON playlist with the given maximum age; onCreate passes
	 * 0 when restoring track info and one day otherwise. The manager answers with PLAYLIST_LOADED,
	 * or with PLAYLIST_NOT_LOADED, which makes the receiver call expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.action.LOAD", null, this, Radio31954_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio31954_playlist.json");
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	/**
	 * Marks the track current, hands the playlist to the service and sends the service's play
	 * action with the index. Nothing is sent when the adapter has no item at that index or the
	 * service is not connected yet; the current index is set in either case.
	 */
	private void playTrack(int trackIndex)
	{
		AudioItem item = null;

		if(playlist != null) { playlist.setCurrentIndex(trackIndex); }
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null) { item = (AudioItem)adapter.getItem(trackIndex); }
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			// The intent targets the service's runtime class with its own play action, and
			// startService keeps it running independently of the binding.
			Intent intent = new Intent(audioService.getPlayAction(),null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached view makes the next syncPlayerControls look it up again and
			// refresh the title from the service.
			trackTitleView = null;
			// Without a binding, onServiceConnected will sync the controls once connected;
			// otherwise they are synced at once.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				syncPlayerControls();
			}
		}
	}
	/**
	 * On connect, syncs the controls and restarts the paused blink, then reconciles playlists: an
	 * empty service playlist is given this one, while a matching one replaces this screen's
	 * instance so both share state. A different non-empty service playlist is left alone. A
	 * pending auto-play is honoured here or in refreshList, whichever first runs with both
	 * playlist and service present; autoPlayTrack takes precedence over autoPlayPending's track 0.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The checks that follow allow audioService to be null here.
			audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			syncPlayerControls();
			if(audioService != null && isCurrentPlaylistPlaying())
			{
				AudioService.PlayerState state = audioService.getState();
				if(state == AudioService.PlayerState.Paused)
				{
					if(progressBlinker != null) { progressBlinker.start(); }
				}
			}
			if(playlist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				if(p == null || p.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				else
				{
					if(playlist.isSamePlaylist(p))
					{
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if(adapter != null) { adapter.setPlaylist(p); }
					}
				}
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * Once bound, the cache service switches to the common cache file and merges this station's
	 * own file into it, then a new CacheSyncTask reconciles the list. The task's activity field
	 * must be set before execute because doInBackground dereferences it straight away.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;
			// Order matters: the station file is merged into the file just switched to.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeFile("Radio31954_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Radio31954.this;
			cacheSyncTask.execute();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheServiceBound = false;
			trackInfoLoader = null;
		}
	};
	/**
	 * Publishes the current playlist through the manager's shared slot and asks it to write the
	 * JSON file; the slot must be set before startService because the intent carries only the file
	 * name.
	 */
	private void savePlaylistFile()
	{
		Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.action.SAVE", null, this, Radio31954_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio31954_playlist.json");
		Radio31954_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	/**
	 * Stores the first fully visible row, plus the player state and current track, in this
	 * activity's own preferences; refreshList scrolls back to listIndex.
	 */
	private void savePosition()
	{
		if(layoutManager != null)
		{
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// The layout manager reports -1 when no row is fully visible, so the top row is saved
			// instead.
			if(firstVisiblePosition == -1) { firstVisiblePosition = 0; }
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if(prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", firstVisiblePosition);
					if(playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}
	/**
	 * Creates the adapter on first use, otherwise only hands it the new playlist, then scrolls to
	 * the saved row. An auto-play request plays only when the service is stopped, or paused on a
	 * different playlist, so a paused track of this playlist is not restarted; the request is
	 * cleared either way.
	 */
	private void refreshList()
	{
		if(recyclerView == null) { return; }
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio31954));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null) { adapter.setPlaylist(playlist); }
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null) { layoutManager.scrollToPosition(index); }
		}
		if(playlist != null && audioService != null)
		{
			boolean samePlaylist = false;
			// With autoPlayTrack 5 and a stopped service, track 5 plays; with the service paused
			// on this same playlist, nothing plays but the request is still consumed.
			if(autoPlayTrack >= 0)
			{
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if(autoPlayPending)
			{
				samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}
	/**
	 * Remembers the request, then sets the sound at once when write storage access is granted, or
	 * asks for it using type as the request code, first showing an explanation dialog when the
	 * system recommends one. onRequestPermissionsResult maps codes 1, 2 and 3 back and uses
	 * pendingItemIndex, so both fields are set before any request.
	 */
	private void requestStoragePermissionAndSet(final int type, int itemIndex)
	{
		pendingType = type;
		pendingItemIndex = itemIndex;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button)
					{
						switch(button)
						{
						case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Radio31954.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
								break;
							}
						// Cancel, like any button other than OK, drops the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							{
								pendingType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		}
		else
		{
			switch(type)
			{
			case 1:
				{
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
			case 2:
				{
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
			case 3:
				{
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			default:
				break;
			}
			// The direct path clears the pending request here; the permission paths clear it in
			// onRequestPermissionsResult or in the dialog callbacks.
			pendingType = -1;
			pendingItemIndex = -1;
		}
	}
	/**
	 * Used when system settings cannot be written: after confirmation it opens the system screen
	 * for this package's write-settings access, and onActivityResult continues with
	 * requestStoragePermissionAndSet if access was granted.
	 */
	private void requestWriteSettingsAndSet(final int type, int itemIndex)
	{
		pendingType = type;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int button)
			{
				switch(button)
				{
				case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					}
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					{
						pendingType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog) { pendingType = -1;
			pendingItemIndex = -1; }
		});
	}
	/**
	 * Any value other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		switch(ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				return getString(R.string.ringtone);
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				return getString(R.string.notification_sound);
			}
			case RingtoneManager.TYPE_ALARM:
			{
				return getString(R.string.alarm_sound);
			}
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
	}
	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and, for the phone ringtone only, a device with telephony. Each failure shows a long toast;
	 * otherwise SetRingtoneService receives the item, the playlist folder and the type, and
	 * reports back through a broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int itemIndex, int ringtoneType)
	{
		// "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state stops here.
		if(!"mounted".equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
				ringtoneTypeName(ringtoneType)
			}), Toast.LENGTH_LONG).show();
		}
		else
		{
			boolean valid = (playlist != null);
			if(!valid)
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else
			{
				AudioItem item = null;

				if(playlist.isValidIndex(itemIndex)) { item = playlist.getItem(itemIndex); }
				if(item == null)
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
							ringtoneTypeName(ringtoneType)
						}), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the phone ringtone needs it.
						if(!canSetRingtoneOnPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
			}
		}
	}
	/**
	 * Preferences under a fixed shared name hold shuffle and repeat modes for every activity that
	 * opens this name, unlike getPreferences in savePosition, which is private to this activity
	 * class.
	 */
	private SharedPreferences getPrefs()
	{
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}
	/**
	 * A saved PLAYLIST_MODE wins; without one, the playlist's mode, then the service's, then
	 * SEQUENTIAL. Note the playlist and service are consulted only while nothing is saved.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		if(savedMode != null) { shuffleMode = Playlist.ShuffleMode.valueOf(savedMode); }

		if(shuffleMode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}
			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	/**
	 * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
	 * counts as capable.
	 */
	private boolean canSetRingtoneOnPhone()
	{
		TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		boolean ok = (tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return ok;
	}
	/**
	 * Runtime write-settings access exists from Android 6.0 (API 23); older versions report true.
	 */
	private boolean canWriteSystemSettings()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		else
		{
			return true;
		}
	}
	/**
	 * Applies the mode to the service and this playlist, stores it as REPEAT_MODE, and toasts only
	 * a non-empty message, so menu paths pass null to stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if(audioService != null) { audioService.setRepeatMode(mode); }
		if(playlist != null) { playlist.repeatMode = mode; }
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	/**
	 * Also updates the service's playlist object, which may be a different instance from this
	 * screen's. The stored PLAYLIST_MODE is what getPlaylistMode reads first, so the shuffle
	 * toggle in onClick flips based on it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if(playlist != null) { playlist.shuffleMode = mode; }
		Playlist currentPlaylist = null;
		if(audioService != null) { currentPlaylist = audioService.getPlaylist(); }
		if(currentPlaylist != null) { currentPlaylist.shuffleMode = mode; }
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if(toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}
	private void setTimeText(String text)
	{
		if(timeCurrentView == null)	{ timeCurrentView = (TextView)findViewById(R.id.time_current); }
		if(timeCurrentView != null) { timeCurrentView.setText(text); }
	}
	/**
	 * statusText is kept even when the view is missing, so it can be saved and restored and the
	 * Stopped handling can compare against it.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if(trackTitleView == null) { trackTitleView = (TextView)findViewById(R.id.track_title); }
		if(trackTitleView != null) { trackTitleView.setText(text); }
	}
	/**
	 * OK and Cancel share one click listener, which tells them apart by the button value; back or
	 * an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Expands the refresh action view when the item exists; otherwise records the request for
	 * onCreateOptionsMenu to apply.
	 */
	private void showRefreshProgress()
	{
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			showProgressOnActionReady = false;
		}
		else showProgressOnActionReady = true;
	}
	private void showToast(String toastText)
	{
		if(toastText != null && toastText.length() > 0)
		{
			// The toast is made once with empty text and then only has its text replaced.
			if(toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
			if(toast != null)
			{
				toast.setText(toastText);
				toast.show();
			}
		}
	}
	/**
	 * Fills the info dialog fields from stream stats, or from the item alone when there are none.
	 * The work is posted to the handler so dialog changes run on the main thread, after closing
	 * the progress dialog. With stats, the stream's song title follows the item title after a
	 * blank line, and the stats text lists status, current and unique listeners, peak, maximum and
	 * bitrate, one per line. Artist, album and year are cleared, so their sections stay hidden.
	 */
	private void showTrackInfo(final AudioItem item, final ListenerStats newStats)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcastInfo = "";
					// empty() is compared by identity, so only that exact shared instance means "no
					// stats".
					if(newStats == null || newStats == ListenerStats.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						String newLine = System.getProperty("line.separator");
						if(newStats.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + newLine + newLine + newStats.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Any non-zero status reads as online.
						shoutcastInfo = getString(newStats.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline);
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_current_listeners, new Object[] {
							Integer.valueOf(newStats.currentListeners),
							Integer.valueOf(newStats.uniqueListeners) });
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(newStats.peakListeners) });
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(newStats.maxListeners) });
						shoutcastInfo += newLine;
						shoutcastInfo += getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(newStats.bitrate) });
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The log label records whether isNewTrackHtml holds for the item's URI.
					Analytics.logEvent("Radio", "Show Track Info", isNewTrackHtml(item.uri)?"Valid 7.html":"Invalid 7.html");
				}
			});
		}
	}
	/**
	 * Does nothing unless the service holds this screen's playlist. Shows the position, or 0:00
	 * when it is -1 or there is no track, refreshes the title only when the title view was
	 * cleared, sets the buttons, and starts the one-second progress loop while playing.
	 */
	private void syncPlayerControls()
	{
		if(audioService != null)
		{
			if(isCurrentPlaylistPlaying())
			{
				if(audioService.hasTrack())
				{
					// Only a cleared title view triggers a refresh, so a title set by a broadcast
					// is not overwritten on each sync.
					if(trackTitleView == null) { setTrackTitle(audioService.getNowPlayingText()); }
					int seekPosition = audioService.getPosition();
					String timeText = "0:00";
					if(seekPosition != -1) { timeText = TimeFormatter.format(seekPosition); }
					setTimeText(timeText);
					if(audioService.isPlaying() && timeCurrentView != null)
					{
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					setTimeText("0:00");
				}
				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			}
		}
	}
	// Hands a newly loaded playlist to the service, keeping the current track where possible
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		// If the service already holds this exact object, only the state is copied. If it holds a
		// different copy of another playlist, the method returns without changing anything. For
		// another copy of the same playlist, the service's stored index is kept when it still
		// points at the service's current item, else the item is searched for by equality and then
		// by URI; for example index 4 matching the playing item is reused as 4, while -1 leads to
		// a lookup that may find it at 6.
		if(audioService != null && newPlaylist != null)
		{
			Playlist currentPlaylist = audioService.getPlaylist();
			if(currentPlaylist != null)
			{
				Playlist.reset();
				if(!currentPlaylist.isSameObject(playlist))
				{
					if(!currentPlaylist.isSamePlaylist(newPlaylist)) { return; }
					int newIndex = currentPlaylist.getCurrentIndex();
					if(newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							newIndex = newPlaylist.indexOf(currentItem);
							if(newIndex == -1) { newIndex = newPlaylist.indexOfUri(currentItem.uri); }
						}
						else
						{
							newIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(newIndex)) { newPlaylist.setCurrentIndex(newIndex); }
				}
				// The new playlist takes over the service's player state before it is installed.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	/**
	 * Exactly one of play and pause is visible; a playing state belonging to another playlist is
	 * shown here as not playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if(isPlaying && !isCurrentPlaylistPlaying()) { isPlaying = false; }
		if(playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
		if(playButton != null)
		{
			playButton.setVisibility(isPlaying? View.GONE : View.VISIBLE);
		}
		if(pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
		if(pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Blinks the time text while paused by toggling its visibility each time the Blinker runs it;
	 * callers that stop it set the text visible again, since the last run may have hidden it.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable()
	{
		@Override
		public final void run()
		{
			if(timeCurrentView != null)
			{
				timeCurrentView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	/**
	 * Refreshes the position and reschedules itself one second later only while the service is
	 * playing, so the loop ends on its own after a pause or stop. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					int seekPosition = audioService.getPosition();
					if(seekPosition != -1)
					{
						setTimeText(TimeFormatter.format(seekPosition));
					}
					else
					{
						setTimeText("0:00");
					}
					if(audioService.isPlaying())
					{
						timeCurrentView.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {}
	}
	/**
	 * Handles the manager's replies. Loaded and expanded playlists are taken from the shared slot
	 * with repeat reset to OFF and the stored shuffle mode, passed to the service through
	 * updateServicePlaylist, and shown. When the service had no playlist or held one matching the
	 * old list, it is then handed the new object outright. A missing file falls back to expanding.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist field is replaced below, since it compares the
				// service's playlist against the old one.
				boolean playing = false;
				if(audioService != null)
				{
					playing = audioService.getPlaylist() == null?true:audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist p = Radio31954_PlaylistManager.getSharedPlaylist();
				if(p != null)
				{
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					updateServicePlaylist(playlist);
					refreshList();
					// Only the loaded path writes the file here; the expand request already asked
					// the manager to save after expanding.
					savePlaylistFile();
					if(playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerControls();
					if(audioService != null && isCurrentPlaylistPlaying())
					{
						AudioService.PlayerState state = audioService.getState();
						if(state == AudioService.PlayerState.Paused)
						{
							if(progressBlinker != null) { progressBlinker.start(); }
						}
					}
				}
			}
			else if("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file, so the playlist is built afresh, which also shows refresh
				// progress.
				expandPlaylist();
			}
			else if("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playing = false;
				if(audioService != null)
				{
					playing = audioService.getPlaylist() == null?true:audioService.getPlaylist().isSamePlaylist(playlist);
				}
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist p = Radio31954_PlaylistManager.getSharedPlaylist();
				if(p != null)
				{
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					updateServicePlaylist(playlist);
					refreshList();
					if(playing)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			}
			else if("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only an expansion error needs handling, to end the refresh progress; load and
				// save errors are ignored. valueOf throws if the status name is not a
				// PlaylistStatus constant.
				String statusName = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					switch(PlaylistStatus.valueOf(statusName))
					{
					case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}
					case ERROR_SAVING:
					case ERROR_LOADING:
					default:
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
			if("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR".equals(action)) {}
		}
	}
	/**
	 * Updates the player strip from the service's broadcasts, but only while the service holds
	 * this screen's playlist, so another playlist's playback does not repaint this screen.
	 * STATE_CHANGED also redraws the whole list so rows can show the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(!isCurrentPlaylistPlaying()) { return; }
			if("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
				intent.getIntExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 0);
				// A missing state extra makes valueOf throw NullPointerException, and an unknown
				// name IllegalArgumentException.
				AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
				switch(playerState)
				{
				// Preparing counts as playing for the buttons; progress is reset and any paused
				// blink stopped with the time made visible.
				case Preparing:
					{
						if(audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
						updatePlayPauseButtons(true);
						if(progressBlinker != null && timeCurrentView != null)
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if(seekBar != null) { seekBar.setProgress(0); }
						setTimeText("0:00");
						break;
					}
				case Playing:
					{
						syncPlayerControls();
						updatePlayPauseButtons(true);
						if(progressBlinker != null && timeCurrentView != null)
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					}
				case Paused:
					{
						updatePlayPauseButtons(false);
						if(progressBlinker != null) { progressBlinker.start(); }
						break;
					}
				case Stopped:
					{
						// Looked up here because onStop clears the cached seek bar.
						if(seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
						if(seekBar != null) { seekBar.setProgress(0); }
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if(progressBlinker != null && timeCurrentView != null)
						{
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				default:
					break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else if("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(seekPosition);
					seekBar.setProgress(seekPosition);
					setTimeText(timeText);
				}
				else
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
					String timeText = TimeFormatter.format(seekPosition);
					setTimeText(timeText);
				}
			}
			else if("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. While the service is stopped, a
				// non-empty text is blanked unless the current title is the no-track string,
				// matching the Stopped branch.
				if(nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped)
					{
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action)) {}
			else if("com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
				if(error != null) { setTrackTitle(error); }
			}
		}
	}

	
	/**
	 * Brings each playlist item's cache record in line with the files on disk, the network state
	 * and the service's player. A cached item loses its cached flag when its file is missing. A
	 * downloaded item becomes cached when its file is present, and
	 * otherwise goes back to NONE. A queued item starts downloading when connected, if it can be
	 * cached and is not live. Other items left in PLAYING or STREAMING become STOPPED. The
	 * activity field must be set before execute, because the constructor does not set it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio31954 activity;

		@Override
		protected final Object doInBackground(Object params[])
		{
			// Returns a Boolean that is true when any record changed, so onPostExecute knows to
			// redraw the list.
			boolean modified = false;
			if ((activity.playlist == null) || (activity.audioCacheService == null))
			{
				if (activity.playlist != null)
				{
					AudioCacheService service = activity.audioCacheService;
				}
				return new Boolean(modified);
			}
			boolean networkConnected = NetworkState.isConnected();
			if(activity.audioService != null) {
				Playlist currentPlaylist = activity.audioService.getPlaylist();
				boolean samePlaylist = activity.playlist.isSamePlaylist(currentPlaylist);
				// When the service plays another playlist, samePlaylist is false, so no row is
				// marked as playing and leftover PLAYING or STREAMING records are set to STOPPED.
				AudioItem currentItem = samePlaylist?activity.audioService.getCurrentItem():AudioItem.empty();
				int nItems = activity.playlist.size();
				modified = false;
				for (int i = 0; i < nItems; i++)
				{
					// onStop cancels the task, and the loop checks for that before each item.
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String uri = item.uri;
					boolean sameItem = item.isSameAs(currentItem);
						
					if (activity.audioCacheService.hasItem(uri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(uri); 
						if (cacheItem.cached)
						{
							if (!activity.cacheFileExists(cacheItem.fileName))
							{
								activity.audioCacheService.setCached(uri, false);
								modified = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							if(activity.cacheFileExists(cacheItem.fileName))
							{
								activity.audioCacheService.setCached(uri, true);
							}
							else
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							modified = true;
						}
						// The state is read from the CacheItem fetched before the updates above.
						CacheItem.CacheState state = cacheItem.state;
						if (networkConnected && state == CacheItem.CacheState.QUEUED)
						{
							if(item.isDownloadable() && !item.type.isLiveStream())
							{
								activity.audioCacheService.download(item.uri);
							}
						}
						else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameItem))
						{
							activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
							modified = true;
						}
					}
					// The service's current track gets STREAMING or PLAYING while playing and
					// PAUSED while paused; any other player state leaves its record as it is.
					if(samePlaylist && sameItem) {
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
							}
							else
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
							}
							modified = true;
						}
						else if (activity.audioService.isPaused())
						{
							activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
							modified = true;
						}
					}
				}
			}
			else {
				// Without a player service, only file presence is reconciled; queued downloads and
				// play states are left alone.
				int nItems = activity.playlist.size();
				modified = false;
				for (int i = 0; i < nItems; i++)
				{
					if (isCancelled()) break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null) continue;
					String uri = item.uri;
					
					if (activity.audioCacheService.hasItem(uri))
					{
						CacheItem cacheItem = activity.audioCacheService.getItem(uri); 
						if (cacheItem.cached)
						{
							if (!activity.cacheFileExists(cacheItem.fileName))
							{
								activity.audioCacheService.setCached(uri, false);
								modified = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							if(activity.cacheFileExists(cacheItem.fileName))
							{
								activity.audioCacheService.setCached(uri, true);
							}
							else
							{
								activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
							}
							modified = true;
						}
					}
				}
			}
			return new Boolean(modified);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs on the main thread; the list is redrawn only when a record changed.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			if (isCancelled()) return;
			Boolean modified = (Boolean)result;
			if(modified.booleanValue() && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public Radio31954()
	{
	}
	/**
	 * Transport buttons send the service's own action strings, so the service performs the work.
	 * Prev and next act on the service only when it plays this playlist; otherwise they just move
	 * this playlist's current index and redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if(v == null) { return; }
		int id = v.getId();
		if(id == R.id.play)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio31954.this,
					audioService.getClass());
				// Plays from the playlist's current index, or from 0 without a playlist.
				intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX",
					playlist != null? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
				startService(intent);
				analyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio31954");
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null,
					Radio31954.this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
					Radio31954.this, audioService.getClass());
				startService(intent);
			}
		}
		else if(id == R.id.prev)
		{
			if(isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null,
					Radio31954.this, audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next)
		{
			if(isCurrentPlaylistPlaying())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, Radio31954.this,
					audioService.getClass());
				startService(intent);
			}
			else if(playlist != null)
			{
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) { adapter.notifyDataSetChanged(); }
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			String toastText = "";
			Playlist.ShuffleMode newMode = null;
			// The toggle reads the effective mode from getPlaylistMode, so a stored SEQUENTIAL
			// turns shuffle on and anything else turns it off.
			if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newMode = Playlist.ShuffleMode.SHUFFLE;
				toastText = getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastText = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(newMode, toastText);
		}
		else if(id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(mode)
			{
			case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
			case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
			case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if(position < 0) { return; }
		playTrack(position);
		analyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio31954");
	}
	/**
	 * Each entry uses the track index as its item id and the action as its group id, which
	 * onContextItemSelected decodes. An index without an item still gets a generic header and the
	 * share entry, but no track info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
	{
		// Only show context menu if there's a current playlist
		if(playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneEnabled && canSetRingtoneOnPhone())
			{
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, itemIndex, Menu.NONE,
					R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemIndex, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, itemIndex, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled)
			{
				menu.add(CONTEXT_MENU_GROUP_SHARE, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * The menu item id holds the track index, as set in onCreateItemContextMenu, and the group id
	 * picks the action. An id of -1 goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = true;

		// Valid because onCreateItemContextMenu stores the track index as the item id.
		int itemIndex = item.getItemId();
		if(itemIndex == -1) { return super.onContextItemSelected(item); }
		int groupId = item.getGroupId();
		switch(groupId)
		{
		// Ringtone, notification and alarm share one chain: write-settings access first, then
		// storage permission, then setAsRingtone, with 1, 2 and 3 as the pending type.
		case CONTEXT_MENU_GROUP_RINGTONE:
			{
				if(ringtoneEnabled)
				{
					if(canWriteSystemSettings())
					{
						requestStoragePermissionAndSet(1, itemIndex);
					}
					else
					{
						requestWriteSettingsAndSet(1, itemIndex);
					}
				}
				break;
			}
		case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
			{
				if(notificationEnabled)
				{
					if(canWriteSystemSettings())
					{
						requestStoragePermissionAndSet(2, itemIndex);
					}
					else
					{
						requestWriteSettingsAndSet(2, itemIndex);
					}
				}
				break;
			}
		case CONTEXT_MENU_GROUP_ALARM_SOUND:
			{
				if(alarmEnabled)
				{
					if(canWriteSystemSettings())
					{
						requestStoragePermissionAndSet(3, itemIndex);
					}
					else
					{
						requestWriteSettingsAndSet(3, itemIndex);
					}
				}
				break;
			}
		case CONTEXT_MENU_GROUP_TRACK_INFO:
			{
				if(playlist == null) { break; }
				AudioItem pendingItem = playlist.getItem(itemIndex);
				if(pendingItem == null)	{ break; }
				pendingItem.type.isLiveStream();
				// Showing the progress dialog runs onPrepareDialog, which starts the fetch for
				// pendingTrack.
				pendingTrack = pendingItem;
				showDialog(DIALOG_GETTING_TRACK_INFO);
				break;
			}
		case CONTEXT_MENU_GROUP_SHARE:
			{
				if(shareEnabled)
				{
					Intent intent = null;
					String shareText = "";
					if(playlist != null)
					{
						AudioItem currentItem = playlist.getItem(itemIndex);
						if(currentItem != null)
						{
							shareText = buildShareText(currentItem);
							// Falls back to naming the station when the built text is empty.
							if(shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, new Object[] {
									AppTitles.getTitle(this, stationId) });
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			}
		// Uses the bound cache service when available, otherwise starts it with a DOWNLOAD intent
		// that does not autoplay.
		case CONTEXT_MENU_GROUP_DOWNLOAD:
			{
				if(playlist != null)
				{
					AudioItem currentItem = playlist.getItem(itemIndex);
					if(currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.download(currentItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
		case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
			{
				if(playlist != null && audioCacheService != null)
				{
					AudioItem currentItem = playlist.getItem(itemIndex);
					if(currentItem != null)
					{
						audioCacheService.cancelDownload(currentItem.uri);
					}
				}
				break;
			}
		// Downloads the track and plays it afterwards: a PendingIntent for the service's PLAY
		// action carries the index, player type, playlist id, the manager prefix, the title when
		// present, and a second PendingIntent for the manager's load of the JSON playlist. It goes
		// to the bound cache service, or to a DOWNLOAD intent with autoplay set.
		case CONTEXT_MENU_GROUP_DOWNLOAD_NOW:
			{
				if(playlist != null)
				{
					AudioItem currentItem = playlist.getItem(itemIndex);
					if(currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream())
					{
						// Fresh request codes keep each PendingIntent separate from earlier ones
						// whose intents compare equal.
						int requestCode = RequestCodes.next();
						Playlist p = playlist;
						String trackTitle = currentItem.title;
						Intent sourceIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY", null, this, AudioService.class);
						sourceIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", itemIndex);
						sourceIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
						if(p != null)
						{
							sourceIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", p.id);
						}
						sourceIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX", Radio31954_PlaylistManager.getPrefsName());
						if(trackTitle != null && !trackTitle.isEmpty()) {
							sourceIntent.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", trackTitle);
						}
						Intent playlistIntent = Radio31954_PlaylistManager.createLoadIntent(this, "Radio31954_playlist.json");
						sourceIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(
								this, requestCode, sourceIntent, 0);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.startDownload(currentItem.uri, false, true, pendingIntent);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", currentItem.uri);
								intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							analyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio31954");
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
		case CONTEXT_MENU_GROUP_PLAY:
		case CONTEXT_MENU_GROUP_PLAY_NOW:
			{
				playTrack(itemIndex);
				analyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio31954");
				break;
			}
		// Pause and stop act only when the row is the current track of the playlist the service
		// holds.
		case CONTEXT_MENU_GROUP_PAUSE:
			{
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
						Radio31954.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
		case CONTEXT_MENU_GROUP_STOP:
			{
				if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
						Radio31954.this, audioService.getClass());
					startService(intent);
				}
				break;
			}
		// If the row is the current track, playback is reset; in either case setProgress2 is
		// called with 0 for the track's URI when the cache service is bound, and the list is
		// redrawn only if something was done.
		case CONTEXT_MENU_GROUP_RESET:
			{
				if(audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemIndex);
					boolean updated = false;
					if(isCurrent)
					{
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.reset();
						if(audioCacheService != null)
							audioCacheService.setProgress2(playlist.getTrackUri(itemIndex), 0);
						updated = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setProgress2(playlist.getTrackUri(itemIndex), 0);
						updated = true;
					}
					if(updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) { adapter.notifyDataSetChanged(); }
					}
				}
				break;
			}
		case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
			{
				if(playlist != null)
				{
					AudioItem currentItem = playlist.getItem(itemIndex);
					if(currentItem != null)
					{
						if(audioCacheService != null) {
							audioCacheService.deleteCache(currentItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", currentItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
		default:
			{
				handled = super.onContextItemSelected(item);
			}
		}
		return handled;
	}
	/**
	 * Inflates the radio controls into the stub, wires the buttons and sets up the list, then the
	 * playlist. If the manager is idle, an expandable playlist is loaded from file and a fixed one
	 * is built from resources and shown at once. If the manager is busy, the flags are derived
	 * again only on a fresh start and progress is shown while it expands. Track info state is
	 * restored first because the load's age limit depends on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio31954_activity_title);
		// setInflatedId(View.NO_ID) leaves the inflated layout's own id in place, which
		// onToolbarSwatchReady looks up as the stub's id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
		    stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null) { stub.setVisibility(View.GONE); }
		}
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(stationId == -1) { stationId = AppTitles.getTitleIndex(this); }
		boolean haveSavedMetadata = false;
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack =	(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrack != null) { haveSavedMetadata = true; }
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null) { setTrackTitle(statusText); }
			showProgressOnActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		if(intent != null && savedInstanceState == null)
		{
			// AutoPlayTrack is read only on a fresh start, so recreation does not replay it; it is
			// consumed by serviceConnection or refreshList.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		if(!Radio31954_PlaylistManager.isLoading(this))
		{
    		playlistExpandable = Playlist.isExpandable(this, R.array.Radio31954_track_types,
    			R.array.Radio31954_track_files);
			if(playlistExpandable)
			{
				refreshActionNeeded = true;
				// No age limit when track info is being restored, else MILLISECONDS_PER_DAY.
				loadPlaylistFile(showingTrackInfo || haveSavedMetadata?0:MILLISECONDS_PER_DAY);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio31954/radio_playlist_267985_28487_31954";
				builder = builder.fromResources(this, R.array.Radio31954_track_files,
					R.array.Radio31954_track_titles,
					R.array.Radio31954_track_descriptions,
					R.array.Radio31954_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			// On recreation the flags come from the saved bundle, so only a fresh start works them
			// out again.
			if(savedInstanceState == null)
			{
				playlistExpandable = refreshActionNeeded =
			 		Playlist.isExpandable(this, R.array.Radio31954_track_types, R.array.Radio31954_track_files);
			}
			if(Radio31954_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		// Hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if(d != null)
			lastRotation = d.getRotation();
		// -1 asks applyToolbarColor to take the toolbar theme's text color.
		applyToolbarColor(-1);
	}
	/**
	 * Creates the two dialogs once per id; showDialog then reuses them and calls onPrepareDialog
	 * before each show, which fills the info or starts the fetch. Cancelling the progress dialog
	 * stops the running task and removes the dialog so the next request builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id)
		{
		case DIALOG_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept so onPrepareDialog and onSaveInstanceState can reach the dialog's views.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					if(trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		default:
		{
			dialog = super.onCreateDialog(id);
		}
		}
		return dialog;
	}
	/**
	 * Share is pinned to the action bar when visible; the refresh item is kept only when a refresh
	 * action is needed, and a progress request made earlier is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean handled = false;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if(shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if(refreshActionNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(showProgressOnActionReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		handled = super.onCreateOptionsMenu(inflater, menu, true);
		return handled;
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);

		AdHelper.loadAd(this, layout);
	}
	/**
	 * Cancels any metadata fetch so its callback does not show dialogs after destruction, and
	 * drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}
	/**
	 * Repeat items need a playlist and count as handled; the shuffle items are never marked
	 * handled, so they also reach the superclass. goto_current_track always shows the
	 * no-current-track toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();

		switch(itemId)
		{
		case R.id.goto_current_track:
		{
	        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.repeat_mode_off:
		{
			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

			if(playlist == null)
				break;
			setRepeatMode(mode, null);
			handled = true;
			break;
		}
		case R.id.repeat_mode_single:
		{
			Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

			if(playlist == null)
				break;
			setRepeatMode(mode, null);
			handled = true;
			break;
		}
		case R.id.repeat_mode_all:
		{
			Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

			if(playlist == null)
				break;
			setRepeatMode(mode, null);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

			setShuffleMode(mode, null);
			break;
		}
		case R.id.shuffle_mode_on:
		{
			Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

			setShuffleMode(mode, null);
			break;
		}
		case R.id.refresh:
		{
			savePosition();
			expandPlaylist();
			analyticsEvent();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio31954");
			Analytics.logEvent("Radio", "Refresh", null);
			handled = true;
			break;
		}
		case R.id.stop:
		{
			handled = true;
			if(audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null,
					Radio31954.this, audioService.getClass());
				startService(intent);
			}
			break;
		}
		// Prefers the service's now-playing text and shareable current URI when it has a track,
		// then this playlist's current item, then the station title.
		case R.id.share: {
			handled = true;
			String shareText = "";
			if(audioService != null && audioService.hasTrack()) {
				String trackTitle = audioService.getNowPlayingText();
				if(trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, new Object[] {
							trackTitle
						});
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if(currentItem != null && currentItem.isShareable()) {
					if(shareText.length() > 0)
						shareText += " ";
					shareText += currentItem.uri;
				}
			}
			else if(playlist != null && playlist.getCurrentIndex() != -1)
			{
				shareText = buildShareText(playlist.getCurrentItem());
			}
			if(shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, new Object[] {
					AppTitles.getTitle(this, stationId) });
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			break;
		}
		}
		if(!handled)
		{
			handled = super.onOptionsItemSelected(item);
			return handled;
		}
		return true;
	}
	/**
	 * Saves the scroll row and track state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		resumingFromConfig = false;
	}
	/**
	 * For the info dialog, each optional section's heading, rule and text appear only for
	 * non-empty text. For the progress dialog, a live stream with a new URI fetches listener stats
	 * remotely, a repeated URI shows info without stats, and other tracks read tags from an asset
	 * file descriptor or from the stream URI. Each task reports through a listener that fills the
	 * fields and shows the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				if(showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleText != null)
					{
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0?
								trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(title);
					}
					View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					View artistRule = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if(artistHeader != null)
							artistHeader.setVisibility(View.VISIBLE);
						if(artistRule != null)
							artistRule.setVisibility(View.VISIBLE);
						if(artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeader != null)
							artistHeader.setVisibility(View.GONE);
						if(artistRule != null)
							artistRule.setVisibility(View.GONE);
						if(artistText != null)
							artistText.setVisibility(View.GONE);
					}
					View albumHeader = trackInfoView.findViewById(R.id.album_heading);
					View albumRule = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if(albumHeader != null)
							albumHeader.setVisibility(View.VISIBLE);
						if(albumRule != null)
							albumRule.setVisibility(View.VISIBLE);
						if(albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeader != null)
							albumHeader.setVisibility(View.GONE);
						if(albumRule != null)
							albumRule.setVisibility(View.GONE);
						if(albumText != null)
							albumText.setVisibility(View.GONE);
					}
					View yearHeader = trackInfoView.findViewById(R.id.year_heading);
					View yearRule = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if(yearHeader != null)
							yearHeader.setVisibility(View.VISIBLE);
						if(yearRule != null)
							yearRule.setVisibility(View.VISIBLE);
						if(yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeader != null)
							yearHeader.setVisibility(View.GONE);
						if(yearRule != null)
							yearRule.setVisibility(View.GONE);
						if(yearText != null)
							yearText.setVisibility(View.GONE);
					}
					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if(shoutcastHeader != null)
							shoutcastHeader.setVisibility(View.VISIBLE);
						if(shoutcastRule != null)
							shoutcastRule.setVisibility(View.VISIBLE);
						if(shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeader != null)
							shoutcastHeader.setVisibility(View.GONE);
						if(shoutcastRule != null)
							shoutcastRule.setVisibility(View.GONE);
						if(shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionRule = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if(descriptionHeader != null)
							descriptionHeader.setVisibility(View.VISIBLE);
						if(descriptionRule != null)
							descriptionRule.setVisibility(View.VISIBLE);
						if(descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null) {
								// Posted so the scroll runs after the new description is laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if(descriptionHeader != null)
							descriptionHeader.setVisibility(View.GONE);
						if(descriptionRule != null)
							descriptionRule.setVisibility(View.GONE);
						if(descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem item = pendingTrack;

				if(item == null)
				{
					// Posted so the removal runs after the dialog that is being prepared has been
					// shown.
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								showToast(getString(R.string.no_metadata_available));
							}
						});
					}
					Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
					break;
				}
				final boolean isLiveStream = item.type.isLiveStream();

				if(isLiveStream)
				{
					if(isNewTrackHtml(item.uri))
					{
						pendingTrack = item;
						RemoteTrackInfoTask.ActionListener listener = new RemoteTrackInfoTask.ActionListener() {
							@Override
							public final void onStatsLoaded(ListenerStats newStats) {
								showTrackInfo(item, newStats);
							}
						};
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, ListenerStats.empty());
					}
				}
				else
				{
					pendingTrack = item;
					MetadataCallback listener = new MetadataCallback() {
						@Override
						public final void onMetadataLoaded(TrackMetadata md) {
							// A null result goes through showTrackInfo with no stats, which shows
							// only title and description.
							if (md == null) {
								showTrackInfo(item, null);
								return;
							}
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = item.title;
							trackInfoArtist = md.artist;
							trackInfoAlbum = md.album;
							trackInfoYear = md.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					AssetFileDescriptor afd = null;
					if (item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						trackInfoTask = assetTask;
		        	    try {
							String uri = item.uri;
							// Asset paths are relative to the playlist folder when one is set.
							String parent = playlist.folder;
							if (parent != null && !"".equals(parent)) {
								uri = parent + "/" + uri;
							}
		        	        // openFd throws IOException when the asset cannot be opened as a
		        	        // descriptor, for example when it is stored compressed; the catch then
		        	        // closes the dialog with a no-metadata toast.
		        	        afd = getAssets().openFd(uri);
		        	        assetTask.execute(new AssetFileDescriptor[] {afd});
		        	    } catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if(handler != null) {
								handler.post(new Runnable() { @Override public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showToast(getString(R.string.no_metadata_available));
								}});
							}
		        	    }
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
				break;
			}
			default:
			}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Request codes 1, 2 and 3 are the pendingType values for ringtone, notification and alarm. A
	 * denied permission does nothing further.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
		int[] grantResults)
	{
		switch(requestCode)
		{
		case 1:
			{
				if(grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
		case 2:
			{
				if(grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
		case 3:
			{
				if(grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared whatever the outcome.
		pendingType = -1;
		pendingItemIndex = -1;
	}
	/**
	 * For expandable playlists, checks the manager's recorded status: EXPANDED runs expansion
	 * again and SAVED reloads the file with a one-day maximum age; other states do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Radio31954_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(MILLISECONDS_PER_DAY);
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
		resumingFromConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Saves everything onCreate restores. The scroll offset is stored only while the info dialog
	 * is shown with its view, so otherwise it restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingTrack != null) { outState.putParcelable("GettingTrackInfo", pendingTrack); }
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", showProgressOnActionReady);
		outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds the audio service with a START action, once per bind cycle, and the cache service, and
	 * registers the three local receivers only if not already registered, since onStop nulls them
	 * after unregistering. The final sync uses whatever service was last connected; a fresh bind
	 * syncs again in onServiceConnected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		sourceType = PodcastPreferences.getPlayerMode(this);
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null,
				Radio31954.this, AudioService.class);
			intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE",
				3);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each cache bind runs a new CacheSyncTask from onServiceConnected.
		if(!cacheServiceBound) { bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE); }
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) { broadcastManager.registerReceiver(audioServiceReceiver, filter); }
		}
		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) { broadcastManager.registerReceiver(setRingtoneReceiver, filter); }
		}
		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) { broadcastManager.registerReceiver(playlistManagerReceiver, filter); }
		}
		syncPlayerControls();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
	 * unbinds both services and unregisters the receivers. The cached title view and seek bar are
	 * dropped so later updates find them again; audioService itself is kept until onDestroy.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable && !Radio31954_PlaylistManager.isSaving(this))
		{
			savePlaylistFile();
		}
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheServiceBound) { unbindService(cacheServiceConnection); cacheServiceBound = false; }
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	/**
	 * A background of -1 leaves the controls' background unchanged; applyToolbarColor treats a
	 * text color of -1 as a request for the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if(backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio31954_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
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
	protected boolean isDetailActivity()
	{
		return false;
	}
	/**
	 * Uses the shared static checker with the fixed key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	/**
	 * On return from the write-settings screen, a pending request continues with the storage
	 * permission step if access is now granted; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case WRITE_SETTINGS_REQUEST:
			{
				if(canWriteSystemSettings())
				{
					if(pendingType != -1 && pendingItemIndex != -1)
					{
						requestStoragePermissionAndSet(pendingType, pendingItemIndex);
					}
				}
				else
				{
					pendingType = -1;
					pendingItemIndex = -1;
				}
				break;
			}
		default:
			{
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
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
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Dialog ids for showDialog; the context menu group ids below name the action of each menu
	 * entry, which carries the track index as its item id.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int WRITE_SETTINGS_REQUEST = 50;
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_NOW = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_NOW = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;
	/**
	 * Track index asked for by the launching intent, -1 when none; autoPlayPending asks for track
	 * 0 instead. Both are consumed by serviceConnection or refreshList.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private static final long MILLISECONDS_PER_SECOND = 1000L;
	private static final long MILLISECONDS_PER_MINUTE = MILLISECONDS_PER_SECOND * 60L;
	private static final long MILLISECONDS_PER_HOUR = MILLISECONDS_PER_MINUTE * 60L;
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, used as the maximum age passed when loading the
	 * playlist file.
	 */
	private static final long MILLISECONDS_PER_DAY = MILLISECONDS_PER_HOUR * 24L;
}
