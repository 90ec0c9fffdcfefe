/*
 * Runs a radio playlist screen: it lists tracks, binds to a playback service and a cache service,
 * and controls playback by sending action intents to the playback service. onStart binds both
 * services and registers three local broadcast receivers, and onStop unbinds and unregisters them.
 * State changes, positions and now-playing text come back through those broadcasts and are
 * mirrored into the play/pause buttons, the title and the time views. The playlist is built
 * straight from resource arrays, or, when expandable, loaded or expanded by a separate playlist
 * manager service whose result broadcasts hand it to the list adapter and to the playback service.
 * Row context menus cover track info, sharing, setting the track as a ringtone, notification or
 * alarm sound behind permission checks, and cache download and delete actions.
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

public class Radio37639 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener 
{
	/**
	 * Opaque white is the "not set yet" value: onCreate replaces it with AppTitles.getTitleIndex,
	 * and the result is later passed to AppTitles.getTitle to build the fallback share text.
	 */
	int themeColor = 0xFFFFFFFF;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Set by the cache connection callback and cleared in onStop, so onStart binds the cache
	 * service only when no binding is held.
	 */
	private boolean cacheServiceBound;
	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved in
	 * instance state and compared with the no_track string to decide whether a stop should blank
	 * the title.
	 */
	private String statusText;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Assigned only when onCreateDialog builds dialog 2; onPrepareDialog fills its child views and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * The screen's playlist; the service connection may swap it for the service's own instance
	 * when both describe the same playlist, so both sides share one cursor and state.
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private CacheSyncTask cacheSyncTask;
	/**
	 * The trackInfo fields hold what dialog 2 displays; they are written by setTrackInfo or the
	 * metadata callback and survive recreation through the saved instance state.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while progress dialog 3 is up; a non-null value restored in
	 * onCreate marks track info as wanted after the playlist loads.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * URI of a live stream whose remote stats came back null or empty; isNewTrackInfoHtml compares
	 * against it so the next info request for that stream skips the remote fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Pending ringtone request (1 ringtone, 2 notification, 3 alarm) and its row position, kept
	 * across the permission dialogs and the system settings round trip; -1 in either means nothing
	 * is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerMode playbackSource = PlayerMode.STREAM;
	private Toast toast = null;
	private int toolbarColor;
	private int contentColor = 0xDFFFFFFF;
	private int contentColorAlt = 0xDFFFFFFF;
	/**
	 * serviceBound is true between connection and onStop; serviceBindPending stops onStart from
	 * issuing a second bindService while one is still outstanding, and both are reset in onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * These flags decide which context menu entries appear and which selections are honoured;
	 * ringtone, notification and alarm start false, so those entries stay hidden unless the flags
	 * change.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private static boolean enabled = true;
	private MenuItem refreshItem;
	/**
	 * Set when refresh progress is requested before the refresh menu item exists;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean refreshProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the refresh item; it follows
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;
	private TrackInfoLoader activeTask;
	/**
	 * autoPlayFirst and autoPlayTrack (index, -1 for none) are consumed by whichever of the
	 * service connection or setupPlaylistView runs with both a playlist and a service, and are
	 * cleared there.
	 */
	private boolean autoPlayFirst;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted runnables run on that thread; dialog
	 * swaps after background lookups go through it.
	 */
	private final Handler handler = new Handler();
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	private SeekBar seekBar;
	/**
	 * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
	 * clear it, and it is saved so a recreated activity can show the dialog again.
	 */
	boolean showingTrackInfo;
	private TextView timeCurrentView;
	private LocalBroadcastManager localBroadcastManager;

	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Static, so every instance of this screen shares one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

	/**
	 * Connection to the playback service; on connect it refreshes the controls, reconciles
	 * playlists with the service and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) 
		{
			// The binder carries a reference to the service instance; the cast assumes the
			// service's binder is a ServiceBinder.
			Radio37639.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			Radio37639.this.serviceBound = true;
			syncPlaybackUi();
			// If the service already holds this playlist paused, restart the blinking time display
			// that marks the paused state.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// Reconcile playlists: a non-empty service playlist equal to ours replaces our
			// instance and is pushed into the adapter; an empty or missing one receives ours; a
			// different non-empty one is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// An explicit track index wins over playing the first track, and both requests are
				// cleared so they run once.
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
		public final void onServiceDisconnected(ComponentName name) 
		{
			// Only the bound flag is cleared; audioService keeps its last reference, and playTrack
			// rebinds when it finds serviceBound false.
			Radio37639.this.serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service; on connect it prepares the cache files and starts a
	 * background sync between cache records and the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) 
		{
			Radio37639.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			Radio37639.this.cacheServiceBound = true;
			// switchFile runs before mergeFile, and the sync task is started only after both, so
			// the task reads the records as they stand after these two calls.
			Radio37639.this.cacheService.switchFile("audio_cache.dat");
			Radio37639.this.cacheService.mergeFile("Radio37639_cache.dat");
			Radio37639.this.cacheSyncTask = new CacheSyncTask();
			Radio37639.this.cacheSyncTask.activity = Radio37639.this;
			Radio37639.this.cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) 
		{
			Radio37639.this.cacheServiceBound = false;
			Radio37639.this.activeTask = null;
		}
	};

	/**
	 * Each run flips the time view between visible and invisible; the Blinker drives it while
	 * playback is paused.
	 */
	private Blinker blinker = new Blinker(new Runnable() { @Override public final void run() { if (Radio37639.this.timeCurrentView != null) { Radio37639.this.timeCurrentView.setVisibility(Radio37639.this.blinkVisible ? View.VISIBLE : View.INVISIBLE); Radio37639.this.blinkVisible = (!Radio37639.this.blinkVisible); } } });
	/**
	 * Refreshes seek bar and time once, showing 0:00 when the service reports -1, and re-posts
	 * itself after 1000 ms only while the service is playing, so updates stop on pause or stop; it
	 * posts on the seek bar when there is one, otherwise on the time view.
	 */
	private Runnable progressRunnable = new Runnable() { @Override public final void run() { if (Radio37639.this.audioService != null) { int seekPosition; if (Radio37639.this.seekBar != null) { seekPosition = Radio37639.this.audioService.getPosition(); if (seekPosition != -1) { Radio37639.this.seekBar.setProgress(seekPosition); Radio37639.this.setTimeText(TimeFormatter.format(seekPosition)); } else { Radio37639.this.seekBar.setProgress(seekPosition); Radio37639.this.setTimeText("0:00"); } if (Radio37639.this.audioService.isPlaying()) { Radio37639.this.seekBar.postDelayed(Radio37639.this.progressRunnable, 1000L); } } else { seekPosition = Radio37639.this.audioService.getPosition(); if (seekPosition != -1) { Radio37639.this.setTimeText(TimeFormatter.format(seekPosition)); } else { Radio37639.this.setTimeText("0:00"); } if (Radio37639.this.audioService.isPlaying()) { Radio37639.this.timeCurrentView.postDelayed(Radio37639.this.progressRunnable, 1000L); } } } } };
	
	@Override
	public final void onItemClick(final int itemIndex) 
	{
		// Negative indexes come from rows with no adapter position and are ignored.
		if(itemIndex < 0) {
			return;
		}
		
		// Play the selected track.
		playTrack(itemIndex);
		
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio37639");
	}

	/**
	 * Starts playback of one row: moves our cursor, hands the playlist to the service and sends a
	 * play intent with the index; startService keeps the service running apart from the binding.
	 */
	private void playTrack(final int trackIndex) 
	{
		if(playlist != null) {
			// The cursor moves before the item and service checks, so a failed start still leaves
			// the playlist pointing at the chosen row.
			playlist.setCurrentIndex(trackIndex);
		}
		
		// Do nothing if the track is not valid.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// Returns without starting anything when the adapter has no item at that index or the
		// service has never connected.
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if(item == null || audioService == null) {
			return;
		}
		
		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);
		
		// Ensure audio service is started (doesn't hurt to call start on an already started service).
		Intent intent = new Intent(audioService.getPlayAction(), null, Radio37639.this, audioService.getClass());
		// The service learns which track to play only from this extra; the playlist was set on it
		// just above.
		intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		
		// syncPlaybackUi sets the title only when this view reference is null, so clearing it
		// forces the new track's title to be fetched and shown.
		trackTitleView = null;
		// After onServiceDisconnected the service reference remains but the binding is gone;
		// rebinding with the same intent restores updates, otherwise the UI is synced at once.
		if (!this.serviceBound) 
		{
			this.serviceBindPending = true;
			bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		} 
		else {
			syncPlaybackUi();
		}
	}
	
	/**
	 * Builds a row's context menu; the group id carries the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the row position, which
	 * onContextItemSelected decodes.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) 
	{
	    if (this.playlist == null) 
	    {
			return;
		}
	    
	    // Only context menu items for tracks.
	    if (!this.playlist.isValidIndex(position)) {
			return;
		}
	    
		final AudioItem item = playlist.getItem(position);
		// A missing item still gets a menu with a generic header, but without the track info
		// entry.
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry also needs a device that reports a phone type; notification and alarm
		// sounds do not.
		if (ringtoneAllowed && hasTelephony()) {
			menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		
		if(notificationAllowed) {
			menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		
		if(alarmAllowed) {
			menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareAllowed) {
			menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds the "listening to" text: title, then album, artist and year in parentheses, then the
	 * URI if the item is shareable, falling back to the bare URI when there is no title. Example:
	 * title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)".
	 */
	private String formatNowPlaying(AudioItem item) 
	{
		String nowPlaying = "";
		if (item != null) 
		{
			String name = item.title;
			if ((name != null) && (name.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && album.length() > 0;
				boolean hasArtist = (artist != null) && artist.length() > 0;
				boolean hasYear = (year != null) && year.length() > 0;
				// Inside the parentheses the fields keep the order album, artist, year, joined by
				// ", ", and only non-empty ones appear.
				if (hasAlbum || hasArtist || hasYear) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasArtist) {
							name += ", " + artist;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasArtist) {
						name += artist;
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}

					name += ")";
				}
				
				if (item.isShareable()) {
					if (name.length() > 0) {
						name += " ";
					}
					 name += item.uri;
				}
				
				nowPlaying = name;
			} else {
				String uri = item.uri;
				if (uri != null) {
					if (uri.length() > 0) {
						nowPlaying = item.uri;
					}
				}
			}
		}
		
		String message = getString(R.string.listening_to, nowPlaying);

		return message;
	}

	@Override
	protected String getActivityTitleForAnalytics() 
	{
		return this.getString(R.string.Radio37639_activity_title);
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
	public String[] getParentClassNamesArray() {
		// The names of possible parent activities come from a string array resource, not from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() 
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity() 
	{
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Request 50 is the write-settings screen opened by requestWriteSettingsPermission; if the
		// permission is now granted, the stored request resumes with its storage permission check,
		// otherwise it is dropped.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
	}
	
	/**
	 * Handles the player control buttons and the shuffle and repeat indicators, matched by view
	 * id.
	 */
	@Override
	public void onClick(final View v) 
	{
		if (v == null) {
			return;
		}

		final int id = v.getId();
		if (id == R.id.play) 
		{
		    // Play needs a connected service; it resumes at the playlist's current index, or index
		    // 0 when there is no playlist, and sends player type 3 with the intent.
		    if(audioService != null)
		    {
		    	audioService.setPlaylist(playlist);
		    	audioService.playerType = 3;
		    
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX",
						this.playlist == null ? 0 : this.playlist.getCurrentIndex());
				intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
				
				startService(intent);
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio",
						"Play", "Radio37639");
		    }
		}
		else if (id == R.id.pause) {
		    if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				
				startService(intent);
		    }
		}
		else if (id == R.id.stop) {
		    if(audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
		
				startService(intent);
		    }
		}
		else if (id == R.id.prev) 
		{
			// When the service holds this playlist, previous and next go to the service; otherwise
			// only our own cursor moves and the list is redrawn, without starting playback.
			boolean isCurrent = this.isPlayingPlaylist();
			if (isCurrent) {
				Intent intent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
				
				startService(intent);
			} else if(this.playlist != null) {
				this.playlist.previous();
				
				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio37639.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) 
		{
			boolean isCurrent = this.isPlayingPlaylist();
			if (isCurrent) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				
				startService(intent);
			} else if(this.playlist != null) {
				this.playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = this.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Radio37639.this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, and any other stored mode counts as
			// not sequential.
			if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) 
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
			// starts from OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode) {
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

	/**
	 * Runs the context action encoded by the group id on the row position in the item id; entries
	 * not built by this screen fall to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) 
	{
		final int position = item.getItemId();
		// An item id of -1 cannot be a row position, so the item is left for the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		final int type = item.getGroupId();

		switch (type) {
			case 6:
				// Track info.
				if (this.playlist != null) 
				{
					final AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) 
					{
						final boolean isRemote = audioItem.type.isLiveStream();
						pendingItem = audioItem;
						// Showing dialog 3 triggers onPrepareDialog(3), which starts the info
						// lookup for pendingItem.
						showDialog(3);
					}

				}
				return true;
			case 4:
				if (shareAllowed) 
				{
					Intent shareIntent = null;
					if (this.playlist != null) 
					{
						AudioItem audioItem = this.playlist.getItem(position);
						if (audioItem != null) 
						{
							String message = formatNowPlaying(audioItem);
							// If the formatted text is empty, the app title is shared instead.
							if (message.length() == 0) {
								String appTitle = AppTitles.getTitle(this, this.themeColor);
								message = getString(R.string.listening_to, appTitle);
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

						} else {
							Toast.makeText(Radio37639.this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}

					} else {
						Toast.makeText(Radio37639.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					// If no share intent was built, the case breaks out and the method still
					// returns true at its end.
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 1:
				if (ringtoneAllowed) {
					// Write-settings access is checked first; setRingtoneWithPermission then
					// checks storage permission, and without write access a dialog leads to the
					// settings screen.
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, position);
						return true;
					}
					requestWriteSettingsPermission(1, position);
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, position);
						return true;
					}
					requestWriteSettingsPermission(2, position);
					return true;
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, position);
						return true;
					}
					requestWriteSettingsPermission(3, position);
					return true;
				}
				break;
			case 14:
			case 15:
				playTrack(position);
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio",
						"Play", "Radio37639");
				return true;
			// Download-then-play: a PendingIntent back to the playback service carries the track,
			// playlist id and manager prefix, plus a second PendingIntent that reloads the saved
			// playlist file, so the download can start playback later.
			case 11:
				// Download to cache and play when done.
				if (this.playlist != null) 
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Unique request code for the pending intent.
						int requestCode = RequestCodes.next();
						// Separate RequestCodes.next() values keep the two PendingIntents
						// distinct, so one does not replace the other.
						Playlist currentPlaylist = this.playlist;
						String title = audioItem.title;
						Intent playOnCacheIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY", null, this, AudioService.class);
						playOnCacheIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", position);
						playOnCacheIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
						if(currentPlaylist != null) {
							playOnCacheIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playOnCacheIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX", Radio37639_PlaylistManager.getActionPrefix());
					    if(title != null && !title.isEmpty()) {
					    	playOnCacheIntent.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", title);
					    }
					    
					    Intent loadPlaylistIntent = Radio37639_PlaylistManager.createLoadIntent(this, "Radio37639_playlist.json");
					    PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
					    playOnCacheIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
						PendingIntent intent = PendingIntent.getService(this, requestCode, playOnCacheIntent, 0);
						
						if(intent != null) {
							if(cacheService != null) {
								boolean wantSave = false;
								boolean isPlaying = true;
								// Passes false for the save flag and true for the playing flag,
								// together with the PendingIntent to fire later.
								cacheService.startDownload(audioItem.uri, wantSave, isPlaying, intent);
							}
							else {
								// No active cache service, start it with the download request.
								Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, Radio37639.this.getApplicationContext(), AudioCacheService.class);
								// Without a bound cache service, the same request travels as
								// intent extras and startService creates the service to handle it.
								downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", intent);
								startService(downloadIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio37639");
							return true;
						}

						// Reached only when PendingIntent.getService returned null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				// Live streams and items that cannot be downloaded are consumed silently.
				return true;
			case 12:
				// Download to cache.
				if (this.playlist != null) 
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if(cacheService != null) {
							cacheService.download(audioItem.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, Radio37639.this.getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				return true;
			case 13:
				// Cancel download.
				if (this.playlist != null && cacheService != null) 
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				return true;
			case 19:
				// Delete cached file.
				if (this.playlist != null) 
				{
					AudioItem audioItem = this.playlist.getItem(position);
					if (audioItem != null) {
						if(cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
							return true;
						}
						// No active cache service, start it with the delete request.
						Intent intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE", null, Radio37639.this.getApplicationContext(), AudioCacheService.class);
						// Delete uses the same intent fallback as download when the cache service
						// is not bound.
						intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
				return true;
			case 16:
				// Pause.
				{
					// Pause and stop act only when the row is the service's current track on this
					// same playlist; other rows are consumed without effect.
					if (this.audioService != null 
							&& this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position)) 
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						
						Intent intent = new Intent(this.audioService.getPauseAction(),
								null, this, this.audioService.getClass());
						startService(intent);
						return true;
					} 
				} 
				return true;
			case 17:
				// Stop.
				{
					if (this.audioService != null 
							&& this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(position)) 
					{
						this.audioService.playerType = 3;
						this.audioService.setAutoStart(false);
						
						Intent intent = new Intent(this.audioService.getStopAction(),
								null, this, this.audioService.getClass());
						startService(intent);
						return true;
					} 
				} 
				return true;
			case 18:
				{
					// Resets a row's progress: when it is the service's current track the player
					// is reset as well; otherwise only the cached progress is zeroed, which needs
					// a bound cache service.
					if (this.audioService != null && this.playlist != null) 
					{
						boolean dataSetChanged = false;
						if (this.playlist.isSamePlaylist(audioService.getPlaylist())
								&& this.playlist.isCurrentIndex(position)) 
						{
							this.audioService.playerType = 3;
							this.audioService.setAutoStart(false);
		
							this.audioService.reset();
							
							if(cacheService != null) {
								cacheService.setProgress2(this.playlist.getTrackUri(position), 0);
							}
							dataSetChanged = true;
						} 
						else if(cacheService != null) 
						{
							cacheService.setProgress2(this.playlist.getTrackUri(position), 0);
							dataSetChanged = true;
						}

						if(dataSetChanged) {
							RecyclerView.Adapter adapter = this.playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the controls, wires the buttons and list, restores saved state, then either builds
	 * the playlist or starts or waits for the playlist manager.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Radio37639_activity_title);
		
		// Inflate the radio controls into the stub.
		final ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
		// The ViewStub receives the radio control layout; NO_ID as inflated id keeps the layout's
		// own root id.
		if (stubControls != null) {
			stubControls.setLayoutResource(R.layout.radio_controls);
			stubControls.setInflatedId(View.NO_ID);
			final View view = stubControls.inflate();
			if(view == null) {
				stubControls.setVisibility(View.GONE);
	    	}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}

		// Playlist view.
		this.playlistView = (RecyclerView) findViewById(R.id.recycler);
		this.playlistView.setHasFixedSize(true);

        // Use a linear layout manager.
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
		
		// Resolved once from the app titles when still at the opaque white "not set" value.
		if(this.themeColor == 0xFFFFFFFF) {
			this.themeColor = AppTitles.getTitleIndex(this);
		}
		
		// Retrieve various states before playlist is loaded.
		boolean getTrackInfoAfterLoad = false;
		
		// Track info state is restored before the playlist loads, because it decides below whether
		// the cached playlist may be used.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			getTrackInfoAfterLoad = this.showingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				// A lookup that was still running when the activity was destroyed also counts as
				// wanting track info after load.
				getTrackInfoAfterLoad = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so recreation after rotation does not start
		// the track again.
		if(intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = false;

		// When the manager is idle, an expandable playlist is loaded through it; otherwise the
		// playlist is built at once from the resource arrays and bound to the list.
		if (!Radio37639_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio37639_track_types, R.array.Radio37639_track_files);
			if (this.playlistExpandable) 
			{
				this.needRefreshAction = true;
				boolean useCache = !this.showingTrackInfo && !getTrackInfoAfterLoad;

				// Load from cache if cache exists and is less than 24 hours old, otherwise expand.
				final long maxAgeInMillis = useCache ? 1000 * 60 * 60 * 24 : 0;
				// 1000 * 60 * 60 * 24 = 86,400,000 ms (24 hours), which fits an int before
				// widening; when track info is showing or pending, a max age of 0 is passed
				// instead.
				loadPlaylist(maxAgeInMillis);
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio37639/radio_playlist_267985_28487_37639";
				final Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
						R.array.Radio37639_track_files, R.array.Radio37639_track_titles,
						R.array.Radio37639_track_descriptions, R.array.Radio37639_track_types);
				tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracksBuilder.shuffleMode = this.getPlaylistShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = this.getClass().getName();
				this.playlist = tracksBuilder.build();

				setupPlaylistView();
			}
		} else {
			// A manager already busy will broadcast its result, so this only restores flags on a
			// fresh start and shows progress while it is expanding.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio37639_track_types, R.array.Radio37639_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if (Radio37639_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		
    	// Enable changing volume with volume hard/soft-keys.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// Remember the display rotation.
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is stored in displayRotation.
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Opaque white tells applyToolbarTheme to take the content color from the toolbar theme.
		applyToolbarTheme(0xFFFFFFFF);
	}

	/**
	 * Dialog 2 shows the track info; dialog 3 is the cancelable progress shown while info is
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) 
		{
			case 2: 
				{
					// Track info dialog.
					this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					// OK and cancel both clear showingTrackInfo so a later recreation does not
					// reopen the dialog.
					return new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
							{
								@Override
								public final void onClick(final DialogInterface dialog, final int which) 
								{
									Radio37639.this.showingTrackInfo = false;
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() 
							{
								@Override
								public final void onCancel(final DialogInterface dialog) 
								{
									Radio37639.this.showingTrackInfo = false;
								}
							}).create();
			    }
			case 3: 
			{
				// Progress dialog while getting the track info.
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling the progress dialog stops the running lookup and clears the
						// pending item; it is removed only when a task exists.
						if (Radio37639.this.trackInfoTask != null) {
							Radio37639.this.trackInfoTask.cancel(true);
							Radio37639.this.trackInfoTask = null;
							Radio37639.this.pendingItem = null;
							Radio37639.this.removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) 
	{
		final MenuInflater menuInflater = getMenuInflater();
		// Share is forced into the toolbar when shareVisible, else removed; the refresh item is
		// kept only when needRefreshAction is set.
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (this.shareVisible) {
			final MenuItem item = menu.findItem(R.id.share);
			if(item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			// Progress requested before the menu existed is applied now that refreshItem is known.
			if (this.refreshProgressPending) {
				showRefreshProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() 
	{
    	super.onDelayedAdLoad();
    	
    	AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() 
	{
		// A lookup still running would call back into a destroyed activity, so it is cancelled
		// here.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		
		this.pendingItem = null;
		
		this.audioService = null;
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		boolean result = true;
		switch (itemId) {
			// This screen has no current-track jump and always answers with a toast.
			case R.id.goto_current_track:
				Toast.makeText(Radio37639.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			case R.id.refresh:
				// The list position is saved before the playlist is replaced, so setupPlaylistView
				// can scroll back to it.
				this.savePlaybackState();
				reloadPlaylist();
				getAnalyticsEvent();
	    		getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio37639");
				Analytics.logEvent("Radio", "Refresh", null);
				return true;
			case R.id.share:
				String nowPlaying = "";
				// Share text prefers the service's now-playing text unless it is empty or reads
				// no_track, then the current playlist item, then the app title.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.isShareable()) {
						if(nowPlaying.length() > 0) {
							nowPlaying += " ";
						}

						nowPlaying += audioItem.uri;
					}
				} else if(this.playlist != null) {
					if(this.playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = this.playlist.getCurrentItem();
						nowPlaying = formatNowPlaying(audioItem);
					}
				}

				if(nowPlaying.length() == 0) {
					String appTitle = AppTitles.getTitle(this, this.themeColor);
					nowPlaying = getString(R.string.listening_to, appTitle);
				}
				
				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				return true;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			case R.id.shuffle_mode_off:
				// Mode items apply their change silently (null message) and set result false so
				// the superclass also sees the selection.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.repeat_mode_off:
				if(this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = false;
				}
				break;
			default:
				result = false;
				break;
		}

		// For unhandled or pass-through items the return value is the superclass's answer.
		if(!result) {
			if(!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		// Saves the list position, player state and current track each time the screen is paused.
		this.savePlaybackState();
		
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				// Each optional field hides its heading, divider and text together when empty; an
				// empty title shows track_has_no_title instead.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					final TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText((this.trackInfoTitle != null) && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
					}

					final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					final TextView artistTextView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(this.trackInfoArtist);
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

					final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					final TextView albumTextView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(this.trackInfoAlbum);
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

					final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					final TextView yearTextView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(this.trackInfoYear);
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

					final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(this.trackInfoShoutcast);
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
					
					final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(this.trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// Scrolling is posted so it runs after the dialog lays out its
							// content; the saved offset otherwise has nothing to scroll.
							final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
					    			public final void run() {
					    				scrollView.scrollTo(0, Radio37639.this.trackInfoScrollY);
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
			} break;
		// Starts the lookup for pendingItem: remote stats for live streams, embedded metadata for
		// assets and other files, and the info dialog replaces the progress dialog when results
		// arrive.
		case 3: {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream already marked bad goes straight to the dialog with empty stats
					// instead of fetching again.
					if (isNewTrackInfoHtml(item.uri)) {
						this.pendingItem = item;
						final RemoteTrackInfoTask.ActionListener listener = new RemoteTrackInfoTask.ActionListener() {
							@Override
							public void onStatsLoaded(ListenerStats stats) {
								// Null or empty stats mark this URI bad before showTrackInfo, so a
								// later request skips the remote fetch.
								if (stats == null || stats == ListenerStats.empty()) {
									Radio37639.this.lastBadHtml = item.uri;
								}
								showTrackInfo(item, stats);
							}
						};
						final RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
						this.trackInfoTask = remoteTask;
						remoteTask.execute(new String [] { item.uri });
						return;
					}
					showTrackInfo(item, ListenerStats.empty());
					return;
				}

				this.pendingItem = item;
				final MetadataCallback listener = new MetadataCallback() {
					@Override
					public void onMetadataLoaded(TrackMetadata md) { if (md == null) md = TrackMetadata.EMPTY; String title = md.title, album = md.album, artist = md.artist, year = md.year;
						Radio37639.this.trackInfoTask = null;
						Radio37639.this.pendingItem = null;
						Radio37639.this.removeDialog(3);
						Radio37639.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
						Radio37639.this.trackInfoAlbum = album;
						Radio37639.this.trackInfoArtist = artist;
						Radio37639.this.trackInfoYear = year;
						Radio37639.this.trackInfoShoutcast = "";
						Radio37639.this.trackInfoDescription = item.description;
						Radio37639.this.trackInfoScrollY = 0;
						Radio37639.this.showingTrackInfo = true;
						Radio37639.this.showDialog(2);
					}
				};

				if (item.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(listener);
					this.trackInfoTask = assetTask;
					try {
				        String filename = item.uri;
				        String folder = playlist.folder;
				        // The asset path prefixes the playlist folder when there is one; for
				        // example folder "radio" and uri "a.mp3" open "radio/a.mp3".
				        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									Radio37639.this.removeDialog(3);
									setTrackInfo(item, ListenerStats.empty());
									Radio37639.this.trackInfoScrollY = 0;
									Radio37639.this.showingTrackInfo = true;
									Radio37639.this.showDialog(2);
								}
							});
						}
						return;
					}
				}

				final StreamInfoTask streamTask = new StreamInfoTask(listener);
				this.trackInfoTask = streamTask;
				streamTask.execute(new String[] { item.uri });
				return;
			}

			// With no pending item there is nothing to look up, so the progress dialog is removed
			// on the next loop pass and the error is logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Radio37639.this.removeDialog(3);
					}
				});
			}

			Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
		} break;
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) 
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		boolean granted;
		// Request codes 1 to 3 are the ringtone types passed to requestPermissions; the pending
		// row is read back from pendingTrackIndex.
		switch (requestCode) {
			case 1:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		// Pending state is cleared after every permission result, including codes handled by the
		// superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();

		// Returning to an expandable playlist reloads it by the manager's stored status: EXPANDED
		// triggers a fresh expansion, SAVED a load with the 24-hour maximum age.
		if (this.playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Radio37639_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				reloadPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 1000 * 60 * 60 * 24;
				loadPlaylist(maxAgeMillis);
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
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves dialog and lookup state; the scroll offset is read from the live view only while the
	 * info dialog is showing, otherwise it is not written and later restores as 0.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if (this.pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		savedInstanceState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds the playback service (player type 3) and cache service and registers the local
	 * receivers, each only if not already held.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		this.playbackSource = PodcastPreferences.getPlayerMode(this);
		if (!this.serviceBound && !this.serviceBindPending) {
			this.serviceBindPending = true;

			Intent intent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null, Radio37639.this, AudioService.class);
			intent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
			bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		}
		if (!this.cacheServiceBound) { bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE); }

		// Each receiver is created only when its field is null, and onStop nulls the fields, so
		// every start registers each receiver once.
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();

			if (this.audioServiceReceiver != null) {
		        // Ensures only receive local broadcast.
		        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
	        }
		}

		if (this.ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();

			if (this.ringtoneReceiver != null) {
		        // Ensures only receive local broadcast.
		        this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
	        }
		}

		if (this.playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();

			if (this.playlistReceiver != null) {
		        // Ensures only receive local broadcast.
		        this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
	        }
		}

		// A service still bound from before refreshes the controls at once; otherwise the
		// connection callback does it.
		syncPlaybackUi();
	}

	@Override
	protected void onStop() 
	{
		super.onStop(); 

		// An expandable playlist is written back through the manager unless the manager is busy.
		if (this.playlistExpandable && !Radio37639_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		
    	// The sync task reads activity fields in the background, so it is cancelled before the
    	// services are unbound.
    	if(this.cacheSyncTask != null) {
    		this.cacheSyncTask.cancel(true);
    		this.cacheSyncTask = null;
    	}
		
		if (this.serviceBound) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindPending = false;
		}
		if (this.cacheServiceBound) { unbindService(this.cacheConnection); this.cacheServiceBound = false; }
		
		if (this.audioServiceReceiver != null) {
	        this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			this.audioServiceReceiver = null;
        }

		if (this.ringtoneReceiver != null) {
	        this.localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			this.ringtoneReceiver = null;
        }

		if (this.playlistReceiver != null) {
	        this.localBroadcastManager.unregisterReceiver(playlistReceiver);
			this.playlistReceiver = null;
        }
		
		// Dropped view references are looked up again on next use; a null title view also makes
		// syncPlaybackUi refresh the title.
		this.trackTitleView = null;
		this.seekBar = null;
		
		hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int contrastColor) 
	{
		// -1 means no swatch color; the contrast color is still applied.
		if(color != -1) {
			this.toolbarColor = color;
			LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
			if(controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
		}
		
	    applyToolbarTheme(contrastColor);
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

	private static String getAnalyticsEvent() {
		// Always returns "radio_event".
		return ("Radio" + "_event").toLowerCase();
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it; the seed
	 * playlist carries path, modes and owner, and the result returns as a PLAYLIST_EXPANDED or
	 * ERROR broadcast.
	 */
	private void reloadPlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Radio37639_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio37639/radio_playlist_267985_28487_37639";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// The seed playlist is handed over through a static setter before the service starts, so
		// the service can read it.
		Radio37639_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio37639_track_files);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio37639_track_titles);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio37639_track_descriptions);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio37639_track_types);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio37639_playlist.json");
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Binds the current playlist to the list, restores the scroll position saved by
	 * savePlaybackState and runs pending auto-play.
	 */
	private void setupPlaylistView() {
		if (this.playlistView == null) {
			return;
		}

		if (this.playlistView.getAdapter() == null) {
    		this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio37639));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// Restore the saved list position.
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		// The saved index is the first completely visible row, so the list reopens where it was
		// left.
		if (preferences != null) {
			final int listIndex = preferences.getInt("listIndex", 0);
			if(this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}

		if (this.playlist == null || this.audioService == null) {
			return;
		}

		boolean shouldPlay = false;
		if (this.autoPlayTrack >= 0) {
			boolean sameTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
			// Auto-play fires only when the service is stopped, or paused on a different playlist,
			// so reopening the screen does not interrupt a paused track of this playlist.
			shouldPlay = audioService.isStopped() || (audioService.isPaused() && !sameTracklist);
			if (shouldPlay) {
				playTrack(autoPlayTrack);
			}
			// Pending auto-play is cleared whether or not it played.
			autoPlayTrack = -1;
			
			autoPlayFirst = false;
		} else if (this.autoPlayFirst) {
			boolean sameTracklist = playlist.isSamePlaylist(audioService.getPlaylist());
			shouldPlay = audioService.isStopped() || (audioService.isPaused() && !sameTracklist);
			if (shouldPlay) {
				playTrack(0);
			}
			autoPlayFirst = false;
		}
    }

	private boolean isNewTrackInfoHtml(final String uri) 
	{
		// A null URI counts as not new, so such streams skip the remote fetch.
		boolean isNewHtml = false;
		if (uri != null) {
			isNewHtml = !uri.equals(this.lastBadHtml);
		}
		return isNewHtml;
	}


	private SharedPreferences getAppPreferences() {
		// Named preference file holding PLAYLIST_MODE and REPEAT_MODE for this screen.
		return getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Order of sources: stored preference, then our playlist, then the service, then SEQUENTIAL; a
	 * stored name that matches no enum constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			String storedMode = preferences.getString("PLAYLIST_MODE", null);
			if (storedMode != null) {
				shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
			}
		}
		if (shuffleMode == null) {
	    	if(playlist != null) {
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
	 * Called from a lookup callback; task fields clear at once, and the dialog swap is posted to
	 * the handler.
	 */
	void showTrackInfo(final AudioItem audioItem, final ListenerStats audioServiceStatistics)
	{
		this.trackInfoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() 
			{
				@Override
				public final void run() 
				{
					Radio37639.this.removeDialog(3);
					
					setTrackInfo(audioItem, audioServiceStatistics);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
				    showDialog(2);
					
		    		// The label depends on lastBadHtml, which the stats listener sets before
		    		// calling here, so it reflects whether this fetch returned stats.
		    		Analytics.logEvent("Radio", "Show Track Info", isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * With real stats, the title gets the stream's song after two line separators and five status
	 * lines are built; for example title "Station" and song "Tune" give "Station", a blank line,
	 * "Tune".
	 */
	private void setTrackInfo(final AudioItem audioItem, final ListenerStats audioServiceStatistics) 
	{
		String shoutcast;
		if(audioServiceStatistics != null && audioServiceStatistics != ListenerStats.empty()) 
		{
			String nl = System.getProperty("line.separator");
			String songTitle = audioServiceStatistics.getSongTitle();
			if (songTitle.length() > 0) {
				trackInfoTitle = audioItem.title + nl + nl + songTitle;
			} else {
				trackInfoTitle = audioItem.title;
			}
			
			shoutcast = 
					getString(audioServiceStatistics.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
					getString(R.string.metadata_current_listeners, Integer.valueOf(audioServiceStatistics.currentListeners), Integer.valueOf(audioServiceStatistics.uniqueListeners)) + nl +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(audioServiceStatistics.peakListeners)) + nl +
					getString(R.string.metadata_max_listeners, Integer.valueOf(audioServiceStatistics.maxListeners)) + nl +
					getString(R.string.metadata_bitrate, Integer.valueOf(audioServiceStatistics.bitrate));
		}
		else 
		{
			trackInfoTitle = audioItem.title;
			shoutcast = "";
		}
		
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are set empty so dialog 2 hides those rows for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	private void setTimeText(String text) {
	    if (this.timeCurrentView == null) {
	      this.timeCurrentView = (TextView) findViewById(R.id.time_current);
	    }
	    if (this.timeCurrentView != null) {
	      this.timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Applies the shuffle mode to our playlist and the service's, and stores it; a toast appears
	 * only for a non-empty message, which menu paths avoid by passing null.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String successMessage) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if(successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}
	
	/**
	 * Sets repeat on the service and our playlist and stores the name under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		
		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		
		SharedPreferences preferences = getAppPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if(successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}
	
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			// One Toast is reused, so rapid taps replace its text instead of queueing toasts.
			if(this.toast == null) {
			   this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
	
			if(this.toast != null) {
			   this.toast.setText(text);
			   this.toast.show();
			}
		}
	}

	private void savePlaybackState() {
		if (this.layoutManager != null) {
			// NO_POSITION, as with an empty list, is saved as row 0.
			int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();      
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);

					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values exist before setupPlaylistView
					// reads them.
					editor.commit();
				}
			}
		}
	}
	
    private boolean isPlayingPlaylist() {
		// True when the service holds the same playlist as this screen, whatever its play state.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
	
	private void updatePlayPauseButtons(final boolean playing) {
		// Pause shows only when playing on this playlist; otherwise Play shows.
		final boolean isCurrent = playing && isPlayingPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (isCurrent) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (isCurrent) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void setTrackTitle(final String name) {
		this.statusText = name;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(name);
		}
	}

	private void setRingtoneForItem(int position, int ringtoneType) 
	{
		// Checks in order: external storage mounted, playlist present, valid row, not a live
		// stream, and phone support for ringtones; passing all sends item, folder and type to
		// SetRingtoneService.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								Radio37639.this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();

						return;
					}
					
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								Radio37639.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();

						return;
					}
					
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					
				} else {
					Toast.makeText(
							Radio37639.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						Radio37639.this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Radio37639.this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private String getRingtoneTypeName(final int ringtoneType) {
		int resourceId = 0;
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types used here are accepted; anything else throws.
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		String typeName = getString(resourceId);
		return typeName;
	}
	
	/**
	 * Stores the request first so the permission callbacks can find it; when storage is already
	 * granted it runs at once and clears the pending state.
	 */
	private void setRingtoneWithPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		
		boolean isGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if (isGranted) {
			switch (requestCode) {
				case 1:
					setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		} 
		else {
			// The rationale dialog reuses pendingRequestCode as the permission request code, which
			// onRequestPermissionsResult maps back to a type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio37639.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} 
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having telephony.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE; 
	}
	
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Before API 23 there is no runtime write-settings grant, so access counts as granted.
		if (Build.VERSION.SDK_INT >= 23) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		
		return canWriteSettings;
	}
	
	/**
	 * Opens the system write-settings screen for this package with request 50, where
	 * onActivityResult resumes the stored request; declining clears it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = position;
		
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent permissionRequestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionRequestIntent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
								startActivityForResult(permissionRequestIntent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) 
	{
		// One click listener serves both buttons and tells them apart by which.
		new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
       	.show();
	}

	/**
	 * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which falls back to
	 * reloadPlaylist.
	 */
	private void loadPlaylist(final long maxAgeInMillis) {
		final Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.action.LOAD",
			null, Radio37639.this, Radio37639_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio37639_playlist.json");
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.action.SAVE",
			null, Radio37639.this, Radio37639_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio37639_playlist.json");
		// The playlist to save is handed over statically before the service is started.
		Radio37639_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	private void showRefreshProgress() {
		// The flag stays set until a refresh item exists to expand.
		this.refreshProgressPending = true;

		// Start the refresh progress, or remember to do so once the menu item exists.
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			
			this.refreshProgressPending = false;
		}
	}

	private void hideRefreshProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}
		
		this.refreshProgressPending = false;
	}
	
	/**
	 * Opaque white means derive the content color from the toolbar theme; otherwise the given
	 * contrast color is used; the controls and texts are then tinted with it.
	 */
	private void applyToolbarTheme(int contrastColor) 
	{
		if(contrastColor == 0xFFFFFFFF) {
			int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			// A zero theme attribute means no toolbar theme, and the previous content color is
			// kept.
			if(theme != 0) { // Toolbar is set
				Context toolbarContext = ThemeUtils.getThemedContext(this, theme);
				int contentColorPrimary = ThemeUtils.getTextColor(toolbarContext);
				this.contentColor = contentColorPrimary;
			}
		} else {
			this.contentColor = contrastColor;
		}

		this.contentColorAlt = this.contentColor;
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if(theme != 0) { // Toolbar is set
			Context toolbarContext = ThemeUtils.getThemedContext(this, theme);
			int altColorPrimary = ThemeUtils.getSecondaryColor(toolbarContext, this.contentColor);
			this.contentColorAlt = altColorPrimary;
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null) {
			play.setColorFilter(this.contentColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) {
			pause.setColorFilter(this.contentColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null) {
			trackTitle.setTextColor(this.contentColor);
		}
		
		TextView timeCurrent = (TextView)findViewById(R.id.time_current);
		if(timeCurrent != null) {
			timeCurrent.setTextColor(this.contentColor);
		}
		
		ImageView stop = (ImageView)findViewById(R.id.stop);
		if(stop != null) {
			stop.setColorFilter(this.contentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Hands a new playlist to the service, carrying over the service's current track and player
	 * state; a different non-empty service playlist is left untouched.
	 */
	private void setPlaylistForService(Playlist newPlaylist) 
	{
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// When the service already holds our own instance, only the player state is
				// copied.
				if (!servicePlaylist.isSameObject((Object) this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's index is kept if it still points at the service's current
					// item; otherwise that item is found in the new playlist by identity, then by
					// URI, and -1 leaves the cursor unchanged.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Background pass reconciling cache records with the files on disk and with playback; the
	 * activity field must be set before execute, and onStop cancels the task.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio37639 activity;
		
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean hasChanges = false;
			
			if(this.activity.playlist != null && this.activity.cacheService != null) {
				boolean downloadAllowed = NetworkState.isConnected();
				
				if(this.activity.audioService != null) {
					boolean activeIsCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
					AudioItem currentItem = activeIsCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					final int nItems = this.activity.playlist.size();
					
					int i = 0;
					// isCancelled is checked before every item so a cancel stops the pass early.
					while(i < nItems && !isCancelled()) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if(audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if(this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								// A cached record whose file is missing is marked uncached; a
								// DOWNLOADED record becomes cached if its file exists and NONE if
								// not.
								if(cacheItem.cached) {
									boolean cacheExists = false;
									if(this.activity.cacheService != null) {
										if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = this.activity.cacheService.getPath(cacheItem.fileName);
											File cacheFile = new File(path);
											cacheExists = cacheFile.exists();
										}
									}
									
									if(!cacheExists) {
										this.activity.cacheService.setCached(uri, false);
										hasChanges = true;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if(this.activity.cacheService != null) {
										if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = this.activity.cacheService.getPath(cacheItem.fileName);
											File cacheFile = new File(path);
											exists = cacheFile.exists();
										}
									}
									
									if(exists) {
										this.activity.cacheService.setCached(uri, true);
									}
									else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									
									hasChanges = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only while the network is connected, and
								// only for downloadable non-stream items.
								if(downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										this.activity.cacheService.download(audioItem.uri);
									}
								}
								else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// PLAYING or STREAMING marks are stopped on any item that is
									// not the service's current track of this playlist.
									boolean shouldStop = !activeIsCurrent || !isCurrent;
									if(shouldStop) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										hasChanges = true;
									}
								}
							}
							
							// The current track's mark follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused.
							if(activeIsCurrent && isCurrent) {
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										hasChanges = true;
									}
									else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										hasChanges = true;
									}
								}
								else if(this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									hasChanges = true;
								}
							}
						}
						i++;
					}
				}
				else {
					// Without the playback service only the file checks run; nothing is queued or
					// re-marked by play state.
					final int nItems = this.activity.playlist.size();
					for(int i = 0; i < nItems && !isCancelled(); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if(audioItem != null) {
							String uri = audioItem.uri;
							if(this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if(cacheItem.cached) {
									boolean cacheExists = false;
									if(this.activity.cacheService != null) {
										if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = this.activity.cacheService.getPath(cacheItem.fileName);
											File cacheFile = new File(path);
											cacheExists = cacheFile.exists();
										}
									}
									
									if(cacheExists) {
										continue;
									}
									
									this.activity.cacheService.setCached(uri, false);
									hasChanges = true;
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = false;
									if(this.activity.cacheService != null) {
										if(cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
											String path = this.activity.cacheService.getPath(cacheItem.fileName);
											File cacheFile = new File(path);
											exists = cacheFile.exists();
										}
									}
									
									if(exists) {
										this.activity.cacheService.setCached(uri, true);
									}
									else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									
									hasChanges = true;
								}
							}
						}
					}
				}
			}
			else if(this.activity.playlist != null) {
				AudioCacheService service = this.activity.cacheService;
			}
		
			return new Boolean(hasChanges);
		}
		
		@Override
		protected final void onCancelled() {
		}


		@Override
		protected final void onPostExecute(Object result) 
		{
			// The list is redrawn only when the pass changed something and was not cancelled.
			if(!isCancelled()) {
				boolean hasChanges = ((Boolean)result).booleanValue();
				if(hasChanges) {
					if(this.activity.playlistView != null) 
					{
						RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Copies the service's title, time and button state into the controls, only while the service
	 * holds this playlist.
	 */
	private void syncPlaybackUi() {
		if (this.audioService == null) {
			return;
		}
		
		// While active.
		if (this.isPlayingPlaylist()) {
			if (this.audioService.hasTrack()) {
				// The title is fetched only when the view reference is null;
				// NOW_PLAYING_TEXT_CHANGED broadcasts keep it current otherwise.
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int seekPosition = this.audioService.getPosition();
				setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
				if (this.audioService.isPlaying()) {
					if (this.timeCurrentView != null) {
						// Starts the once-a-second progress loop, which stops itself when playback
						// stops.
						this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Receives the RINGTONE_SET and ERROR broadcasts registered in onStart.
			if (!"com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET".equals(action)) 
			{
				"com.mivorio.dev28487.app267985.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Dispatches manager results; PLAYLIST_SAVED matches no branch and is ignored.
			if ("com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) 
			{
				onPlaylistLoaded(intent);
			}
			else if ("com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) 
			{
				onPlaylistNotLoaded(intent);
			}
			else if ("com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) 
			{
				onPlaylistExpanded(intent);
			}
			else if (!"com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev28487.app267985.Radio37639.PlaylistManager.broadcast.ERROR".equals(action)) 
			{
				onPlaylistManagerError(intent);
			}
		}
	}
	
	private void onPlaylistLoaded(Intent intent) 
	{
		// Computed before the playlist field changes, so it compares the service against the
		// previous playlist.
		boolean attachToPlaylistService = this.audioService != null && (this.audioService.getPlaylist() == null || this.audioService.getPlaylist().isSamePlaylist(playlist));
		
		// A loaded playlist always gets repeat OFF and the stored shuffle mode.
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

		Playlist newPlaylist = Radio37639_PlaylistManager.getLoadedPlaylist();
		if(newPlaylist != null) {
			playlist = newPlaylist;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			
			setPlaylistForService(playlist);

			setupPlaylistView();

			// Writes the loaded playlist back through the manager after binding it to the list.
			savePlaylist();

			if (attachToPlaylistService) {
				this.audioService.setPlaylist(playlist);
				this.audioService.playerType = 3;
			}

			// Update track title and progress from service.
			syncPlaybackUi();

			// A paused service on this playlist restarts the blinking time display.
			if (this.audioService != null && isPlayingPlaylist()) {
				if (this.audioService.getState() == AudioService.PlayerState.Paused) {
					if (this.blinker != null) {
						this.blinker.start();
					}
				}
			}
		}
	}
	
	private void onPlaylistNotLoaded(Intent intent) 
	{
		// A playlist that could not be loaded is rebuilt by expansion.
		reloadPlaylist();
	}

	/**
	 * Same as a load but without saving, as the expand request already asked for it; progress
	 * hides even if no playlist came back.
	 */
	private void onPlaylistExpanded(Intent intent) 
	{
		boolean attachToPlaylistService = this.audioService != null && (this.audioService.getPlaylist() == null || this.audioService.getPlaylist().isSamePlaylist(playlist));
		
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

		Playlist newPlaylist = Radio37639_PlaylistManager.getLoadedPlaylist();
		if(newPlaylist != null) {
			playlist = newPlaylist;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			
			setPlaylistForService(playlist);
	
			setupPlaylistView();
	
			if (attachToPlaylistService) {
				this.audioService.setPlaylist(playlist);
				this.audioService.playerType = 3;
			}
		}
		
		hideRefreshProgress();
	}

	private void onPlaylistManagerError(Intent intent) 
	{
		String value = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
		if(value != null) {
			// An unknown status name makes valueOf throw; only ERROR_EXPANDING changes the UI, by
			// stopping refresh progress.
			PlaylistStatus status = PlaylistStatus.valueOf(value);
			switch(status) {
				case ERROR_LOADING:
				case ERROR_SAVING:
					break;
					
				case ERROR_EXPANDING:
					hideRefreshProgress();
					break;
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
			onAudioServiceEvent(intent);
		}
	}
	
	private void onAudioServiceEvent(Intent intent) {
		final String action = intent.getAction();
		// Events are ignored while the service is playing another playlist.
		if (!isPlayingPlaylist()) {
			return;
		}
		
		if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action)) {
			String stateString = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
			intent.getIntExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 0);
			final AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
			switch (playerState) {
				// Preparing: shows the new title and the pause button, stops blinking and resets
				// the time to 0:00.
				case Preparing:
					if (this.audioService != null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					this.updatePlayPauseButtons(true);
					if (this.blinker != null && this.timeCurrentView != null) {
						this.blinker.stop();
						this.timeCurrentView.setVisibility(View.VISIBLE);
					}
					if (this.seekBar != null) {
						this.seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Playing:
					syncPlaybackUi();
					this.updatePlayPauseButtons(true);
					if (this.blinker != null && this.timeCurrentView != null) {
						this.blinker.stop();
						this.timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;
				// Stopped: resets seek and time, shows Play and blanks the title unless it already
				// reads no_track.
				case Stopped:
					if (this.seekBar == null) {
						this.seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (this.seekBar != null) {
						this.seekBar.setProgress(0);
					}
					setTimeText("0:00");
					this.updatePlayPauseButtons(false);
					if (this.blinker != null && this.timeCurrentView != null) {
						this.blinker.stop();
						this.timeCurrentView.setVisibility(View.VISIBLE);
					}
					
					boolean setStandBy = this.statusText != null && !this.statusText.equals(getString(R.string.no_track));
					if(setStandBy) {
						setTrackTitle("");
					}
					break;
				case Paused:
					this.updatePlayPauseButtons(false);
					if (this.blinker != null) {
						this.blinker.start();
					}
					break;
				default:
					break;
			}
			
			// The list is redrawn after every state change so row indicators follow the service.
			RecyclerView.Adapter adapter = this.playlistView.getAdapter();
			if(adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action)) {
			if (this.seekBar != null) {
				// A missing position extra reads as 0, showing the start time.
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
			String title = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
			// Empty text shows no_track; while stopped, non-empty text becomes blank unless the
			// title already reads no_track.
			if(title == null || title.length() == 0) {
				title = getString(R.string.no_track);
			}
			else if(audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
				boolean setStandBy = this.statusText != null && !this.statusText.equals(getString(R.string.no_track));
				if(setStandBy) {
					title = "";
				}
			}
			setTrackTitle(title);
		}
		else if (!"com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action)
				&& "com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action)) {
			// ERROR shows its message in the title when present; TRACK_CHANGED matches no branch.
			String message = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
			if(message != null) {
				setTrackTitle(message);
			}
		}	
	}
}
