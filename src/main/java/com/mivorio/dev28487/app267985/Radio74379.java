/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService by sending it action intents. A bound AudioCacheService tracks
 * downloads and cache status, and TrackCacheSyncTask reconciles that status with files on disk and
 * with the player's state. The playlist is either built straight from resource arrays or, when
 * expandable, loaded, expanded and saved by Radio74379_PlaylistManager, whose broadcasts replace
 * the playlist and pass it on to the audio service. onStart binds both services and registers
 * three local receivers, and onStop saves, cancels, unbinds and unregisters in reverse.
 * Context-menu actions run through permission flows that keep pendingType and pendingIndex, or
 * through two dialogs: progress dialog 3 starts a metadata lookup, and details dialog 2 shows its
 * result.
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
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * row clicks and row context menus, so all user actions arrive in the methods below.
 */
public class Radio74379 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Filled in from the binder in audioConnection and cleared in onDestroy. Most methods check it
	 * for null because clicks and broadcasts can arrive before the service connects.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * True from cacheConnection's onServiceConnected until onStop unbinds. onStart only binds when
	 * it is false.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * serviceBinding is set before bindService is called, so a repeated onStart does not bind a
	 * second time before the connection callback arrives. onStop clears both flags once the
	 * service is bound.
	 */
	private boolean serviceBound = false,
			serviceBinding = false;
	/**
	 * The running metadata lookup, or null when none is running. It is cancelled when the progress
	 * dialog is cancelled or the activity is destroyed, and the showTrackInfo callbacks set it
	 * back to null.
	 */
	TrackInfoTask infoTask;
	/**
	 * Static, so every instance of this activity shares one checker for isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	private static boolean enabled = true;
	// Activity Fields
	private TextView titleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private ImageButton playButton,
			pauseButton, stopButton;
	/**
	 * Used to post dialog changes from the lookup callbacks onto the main thread, and to dismiss
	 * dialog 3 outside its own onPrepareDialog call.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Mirrors the last text given to setTrackTitle, even when the title view is missing. It is
	 * saved as "StatusText" and put back in onCreate.
	 */
	private String statusText;
	/**
	 * retaining is set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 * startProgressWhenActionReady records a refresh request made before the refresh menu item
	 * existed, so onCreateOptionsMenu can replay it.
	 */
	private boolean retaining,
			startProgressWhenActionReady;
	/**
	 * The refresh menu item. Its action view is expanded while the playlist manager expands the
	 * playlist, and collapsed when expansion ends.
	 */
	private android.view.MenuItem refreshAction;
	private boolean needRefreshAction;
	/**
	 * Stays -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;
	/**
	 * These three flags decide whether the ringtone, notification and alarm entries appear in the
	 * context menu, and whether their handlers act.
	 */
	private boolean ringtoneEnabled = false,
			notificationEnabled = false,
			alarmEnabled = false;
	/**
	 * shareEnabled controls the Share entry in the row context menu. shareMenuEnabled decides
	 * whether the toolbar share item is pinned or removed.
	 */
	private boolean shareEnabled = true,
			shareMenuEnabled = true;
	/**
	 * Stays -1 until onCreate asks AppTitles for an index. Share actions use it as the fallback
	 * text when no track text is available.
	 */
	int defaultTextRes = -1;
	/**
	 * One-shot auto-play requests. autoPlayTrack comes from the launching intent's "AutoPlayTrack"
	 * extra, and -1 means none. The service connection or refreshList uses them and then resets
	 * them, and a track index wins over autoPlayFirst.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	/**
	 * A uri that isNewBadHtml compares against. A live stream whose uri equals it skips the remote
	 * stats request and shows empty stats. It is saved under "LastBad7Html" and restored in
	 * onCreate.
	 */
	volatile String lastBadHtml;
	/**
	 * True while details dialog 2 is meant to be visible. Its OK button and its cancel listener
	 * reset it, and onCreate uses it to pick the playlist load age.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Field values for details dialog 2. onPrepareDialog hides the heading, divider and text of
	 * any row whose value is null or empty.
	 */
	String infoTitle,
			infoAlbum,
			infoArtist,
			infoYear,
			infoShoutcast,
			infoDescription;
	/**
	 * Scroll offset of the description ScrollView. It is captured in onSaveInstanceState and
	 * applied again when the dialog is prepared.
	 */
	int infoScrollY;
	/**
	 * The item whose metadata is being fetched. It is non-null while progress dialog 3 is meant to
	 * show, and it is parcelled so a recreated activity shows the progress again.
	 */
	AudioItem pendingItem;
	private boolean blinkState = false;
	private PlayerMode playerType = PlayerMode.STREAM;
	private int themeColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * The context-menu group (1 ringtone, 2 notification, 3 alarm) and playlist position waiting
	 * on a permission answer. -1 means nothing is pending, and every path that completes or
	 * refuses resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	// Recycler Fields
	private boolean playlistExpandable;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list the adapter shows. It is often handed to the audio service, and it is replaced
	 * outright when the manager broadcasts a loaded or expanded playlist.
	 */
	private Playlist playlist;
	private TrackInfoLoader cacheSession;
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder carries a reference to the service, and the null checks below cover the
			// case where get() returns null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			// This runs before the playlists are reconciled below, so it only updates the controls
			// if the service already holds this playlist.
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}

			// Reconciles the playlists. A service with no playlist gets this one. A service on the
			// same logical playlist keeps its own instance, and the activity and adapter switch to
			// it so indexes and state match. A service playing some other playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist asPlaylist = audioService.getPlaylist();
				if (asPlaylist == null || asPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.isSamePlaylist(asPlaylist)) {
					playlist = asPlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(asPlaylist);
					}
				}

				// Once the playlist is in place, a pending auto-play request runs here. A specific
				// track takes precedence and also cancels autoPlayFirst.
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
			// Only the flag is cleared. The audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// Switch to the default cache file, then merge in this activity's cache file.
			cacheService.switchFile("audio_cache.dat");
			cacheService.mergeFile("Radio74379_cache.dat");
			// The sync task starts only after the merge, so it reconciles the merged entries. It
			// keeps a back reference to the activity and is cancelled in onStop.
			syncTask = new TrackCacheSyncTask();
			syncTask.activity = Radio74379.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	// Toggles the visibility of the current time while blinking.
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips blinkState, so the current-time view alternates between visible and
			// invisible. Nothing happens until the view has been looked up.
			if (timeCurrentView != null) {
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Reads the service position, shows it on the seek bar and time label, and posts itself again
	 * 1000 ms later only while the service is playing. The loop therefore ends on its own once
	 * playback stops. A position of -1 shows "0:00".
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
						// The next tick is posted on the seek bar when it exists, and on the time
						// label otherwise.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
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

	@Override
	protected String getActivityTypeForAnalytics() {
		// Used as the category of every Analytics call in this activity.
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		Context ctx = this;
		return ctx.getString(R.string.Radio74379_activity_title);
	}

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
		// Delegates to the shared static checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private TrackCacheSyncTask syncTask;
	/**
	 * Background pass that makes the cache service's per-uri entries agree with the files on disk
	 * and with what the audio service is playing. doInBackground returns a Boolean that says
	 * whether any entry changed, and onPostExecute then redraws the adapter. The activity field
	 * must be set before execute().
	 */
	final class TrackCacheSyncTask extends AsyncTask
	{
		Radio74379 activity;
		@Override protected final void onCancelled() {
		}
		/**
		 * There are two branches. With an audio service, the pass also restarts queued downloads
		 * when online, stops stale PLAYING or STREAMING entries, and stamps the current item's
		 * live state. Without one, it only checks files.
		 */
		@Override protected final Object doInBackground(Object[] unused) {
			boolean anyItemsUpdated = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean isOnline = NetworkState.isConnected();

				if (activity.audioService != null) {
					boolean podcastIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is playing another playlist, AudioItem.empty() stands in,
					// so no row counts as the current item and no row gets a live state.
					AudioItem thisItem = podcastIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int max = activity.playlist.size();
					// The loop checks isCancelled() on each item, so onStop's cancel ends the pass
					// between items.
					for (int i = 0; i < max && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isThisItem = item.isSameAs(thisItem);

							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Rows already flagged as cached keep the flag only while their
								// stored file name is non-empty and resolves through getPath to an
								// existing file.
								if (cacheItem.cached) {
									// An item stays marked cached only while its stored path
									// names an existing file. Otherwise the cached
									// flag is cleared.
									boolean isCached = activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
									if (!isCached) {
										// Path doesn't exist.
										activity.cacheService.setCached(uri, false);
										anyItemsUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean canCache = activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
									if (canCache) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									anyItemsUpdated = true;
								}
								CacheItem.CacheState currentStatus = cacheItem.state;
								// QUEUED entries are downloaded again only when NetworkState
								// reports a connection, and only for downloadable items that are
								// not live streams.
								if (isOnline && currentStatus == CacheItem.CacheState.QUEUED) {
									// Restart the download.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri);
									}
								} else if (currentStatus == CacheItem.CacheState.PLAYING || currentStatus == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING mark on a row that is not the
									// service's current item, or on any row when the service is on
									// another playlist, becomes STOPPED.
									if (!podcastIsPlaying || !isThisItem) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										anyItemsUpdated = true;
									}
								}
							}
							// This runs whether or not the cache already had an entry. The current
							// item is set to STREAMING or PLAYING while the service plays, or to
							// PAUSED while it is paused, and is left unchanged when stopped.
							if (podcastIsPlaying && isThisItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									anyItemsUpdated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									anyItemsUpdated = true;
								}
							}
						}
					}
				} else {
					// With no audio service there is no live state to apply, so only the
					// file-existence checks run.
					int max = activity.playlist.size();
					for (int i = 0; i < max && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.cached) {
									boolean isCached = activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
									if (!isCached) {
										activity.cacheService.setCached(uri, false);
										anyItemsUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean canCache = activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& (new File(activity.cacheService.getPath(cacheItem.fileName))).exists();
									if (canCache) {
										activity.cacheService.setCached(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									anyItemsUpdated = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}
			// The result is boxed because the raw AsyncTask passes results as Object.
			return new Boolean(anyItemsUpdated);
		}
		@Override protected final void onPostExecute(Object result) {
			Boolean anyItemsUpdated = (Boolean)result;
			// The adapter is redrawn only when the pass changed at least one entry.
			if (!isCancelled()) {
				if (anyItemsUpdated.booleanValue() && activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isOnMobileNetwork()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code that requestWriteSettingsPermission passes to the system settings
		// screen. If write access was granted, the pending choice continues into
		// setSoundWithPermission, which may still ask for the storage permission. If not, the
		// pending choice is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setSoundWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Play hands this playlist to the service and starts its play action at the current
			// index. Pause and stop forward the service's own actions. Previous and next go to the
			// service only while it plays this playlist, and otherwise just move the playlist
			// cursor and redraw the rows.
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// With no playlist, index 0 is sent.
						int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
						playIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
						startService(playIntent);

						// Analytics - Activity
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio74379");
						// End Analytics - Activity
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent pauseService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseService);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopService);
					}
					break;
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						Intent prevService = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevService);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent nextService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextService);
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Shuffle toggles between the two modes, and the choice is persisted by
					// setShuffleMode.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A
					// missing playlist counts as OFF, so the first press picks ONE_TRACK.
					switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the playlist position set in onCreateItemContextMenu; -1 falls through to the
		// superclass.
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				// The three sound groups first need the system write-settings permission (API 23
				// and up). setSoundWithPermission then handles the storage permission. The case
				// returns true even when the feature flag is off, so the superclass never sees
				// these groups.
				case 1: // Ringtone
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					return true;
				case 2: // Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					return true;
				case 3: // Alarm sound
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					return true;
				case 4: // Share
					if (shareEnabled) {
						// The share text comes from buildNowPlayingText. An empty result falls
						// back to a generic "listening to" string with the app title.
						Intent shareIntent = null;
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(index);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppTitles.getTitle(this, defaultTextRes));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					return true;
				case 6: // Track info
					if (playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// The item waits in pendingItem. Showing dialog 3 triggers
							// onPrepareDialog, which starts the lookup.
							pendingItem = audioItem;
							showDialog(3);
						}
					}
					return true;
				case 11: // Download and play
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Two separate request codes are drawn, so the play PendingIntent and
							// the nested reload PendingIntent stay distinct and neither replaces
							// the other. The play intent carries the playlist id, the manager
							// prefix and a PendingIntent that reloads the playlist file, so the
							// service can play the downloaded track after the download finishes.
							int requestCode = RequestCodes.next();
							Playlist currentPlaylist = this.playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX", Radio74379_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", title);
							}
							Intent loadIntent = Radio74379_PlaylistManager.createLoadIntent(this, "Radio74379_playlist.json");
							playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlay != null) {
								// With the cache service bound, the download starts directly.
								// Otherwise a DOWNLOAD intent carries the uri and the auto-play
								// PendingIntent to the cache service.
								if (cacheService != null) {
									cacheService.startDownload(audioItem.uri, false, true, pendingPlay);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(downloadIntent);
								}

								// Analytics - Activity
								getEventName();
								getActivityTitleForAnalytics();
								Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio74379");
								// End Analytics - Activity
								return true;
							}
							// Reached only if PendingIntent.getService returned null.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					return true;
				case 12: // Download
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						// Only downloadable items that are not live streams can be downloaded. A
						// bound cache service is called directly, and otherwise a DOWNLOAD intent
						// with AUTOPLAY false is started.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(audioItem.uri);
								return true;
							}
							Intent downloadIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
							startService(downloadIntent);
							return true;
						}
					}
					return true;
				case 13: // Cancel download
					if (this.playlist != null && this.cacheService != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;
				// Play and Play next share the same handling: playTrack at that position, then a
				// "Play" analytics event.
				case 14: // Play
				case 15: // Play next
					playTrack(index);

					// Analytics - Activity
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio74379");
					// End Analytics - Activity
					return true;
				case 16: // Pause
					// Pause and stop act only when the service holds this playlist and the chosen
					// row is its current track. Otherwise the choice is silently ignored.
					if (audioService != null && playlist != null) {
						boolean canPause = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (canPause) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(playIntent);
						}
					}
					return true;
				case 17: // Stop
					if (audioService != null && playlist != null) {
						boolean canStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (canStop) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(playIntent);
						}
					}
					return true;
				case 18: // Force stop and reset the position
					// Force stop resets the service only for the current track. The stored
					// progress for the row's uri is set to 0 whenever the cache is bound, and the
					// rows are redrawn if either change happened.
					if (audioService != null && playlist != null) {
						boolean needRefresh = false;
						boolean canForceStop = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (canForceStop) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.reset();
							if (cacheService != null) {
								cacheService.setProgress2(playlist.getTrackUri(index), 0);
							}
							needRefresh = true;
						} else if (cacheService != null) {
							cacheService.setProgress2(playlist.getTrackUri(index), 0);
							needRefresh = true;
						}
						if (needRefresh) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;
				case 19: // Delete cache
					// The cache entry is deleted directly when the cache service is bound, and
					// otherwise through a DELETE intent to the cache service.
					if (this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(index);
						if (audioItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCache(audioItem.uri);
							} else {
								Intent deleteCacheIntent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								deleteCacheIntent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", audioItem.uri);
								startService(deleteCacheIntent);
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio74379_activity_title);

		// Show Controls
		ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioControlsStub != null) {
			audioControlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id declared in their own layout.
			audioControlsStub.setInflatedId(-1);
			View audioControlsView = audioControlsStub.inflate();
			if (audioControlsView == null) {
				audioControlsStub.setVisibility(View.GONE);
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
		// End Show Controls

		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (defaultTextRes == -1) {
			defaultTextRes = AppTitles.getTitleIndex(this);
		}

		boolean showProgress = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Progress is treated as showing when either track-info dialog is being restored. This
			// makes the playlist load below use a max age of 0 instead of one day.
			showProgress = showProgress || showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showProgress = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the Play Controls.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Load the Tracks.
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so recreating the activity does not
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;
		if (!Radio74379_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio74379_track_types, R.array.Radio74379_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, so a saved playlist file up to a day old is accepted.
				// The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylistFile(!showingTrackInfo && !showProgress ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio74379/radio_playlist_267985_28487_74379";
				builder = builder.fromResources(this, R.array.Radio74379_track_files, R.array.Radio74379_track_titles, R.array.Radio74379_track_descriptions, R.array.Radio74379_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// The manager is already working, for example across a rotation. The flags are
			// recomputed only on a fresh start, since otherwise they were restored above, and the
			// refresh progress is shown if an expansion is running.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio74379_track_types, R.array.Radio74379_track_files);
			}
			if (Radio74379_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Keep track of screen rotation.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation(); // For detecting rotation changes.
		}
		// -1 tells applyToolbarColors to take the text color from the toolbar theme.
		int defaultColor = -1;
		applyToolbarColors(defaultColor);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows the collected track details, and dialog 3 is the indeterminate progress
		// shown during a lookup. Cancelling dialog 3 cancels the task and removes the dialog, so
		// the next showDialog(3) builds it again and onPrepareDialog runs again.
		switch (id) {
			case 2: // Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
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
			case 3: // Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			android.view.MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshAction = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshing();
			}
		} else {
			refreshAction = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any metadata lookup so its callback does not post dialogs to a destroyed
		// activity.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		boolean returnValue = false;
		// The shuffle items leave returnValue false, so they are also passed to the superclass.
		// The repeat items count as handled only when a playlist exists.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				returnValue = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopService);
				}

				returnValue = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					returnValue = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					returnValue = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					returnValue = true;
				}
				break;
			case R.id.refresh:
				// The scroll position and playback state are saved before expandPlaylist replaces
				// the manager's playlist.
				savePlaybackState();
				expandPlaylist();
				// Analytics - Activity
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Radio74379");
				// End Analytics - Activity
				// Analytics - Screen
				Analytics.logEvent(getActivityTypeForAnalytics(), "Refresh", null);
				// End Analytics - Screen
				returnValue = true;
				break;
			case R.id.share:
				// Text to share.
				String shareText = "", name;
				// The service's now-playing text is preferred, with the no_track placeholder
				// ignored, followed by the uri when the item is shareable. Without a service
				// track, the current playlist row is used. The generic app-title text is the last
				// fallback.
				if (audioService != null && audioService.hasTrack()) {
					name = audioService.getNowPlayingText();
					if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, name);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppTitles.getTitle(this, defaultTextRes));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				returnValue = true;
				break;
			default:
				break;
		}
		if (!returnValue) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll position, player state and current index each time the activity
		// leaves the foreground.
		savePlaybackState();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: // Track info
				if (showingTrackInfo && trackInfoView != null) {
					// Title
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						String title = infoTitle;
						if (title == null || title.length() == 0) {
							title = getString(R.string.track_has_no_title);
						}
						tv.setText(title);
					}
					// Artist
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading),
							artistLine = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading),
							albumLine = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading),
							yearLine = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading),
							shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading),
							descriptionLine = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(infoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the description text.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, infoScrollY);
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
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3: { // Getting track info
				final AudioItem currentItem = pendingItem;
				if (currentItem != null) {
					// A live stream whose uri matches lastBadHtml skips the remote request and
					// shows the item with empty stats.
					if (currentItem.type.isLiveStream()) {
						if (isNewBadHtml(currentItem.uri)) {
							pendingItem = currentItem;
							RemoteTrackInfoTask streamTask = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ActionListener() {
								@Override
								public void onStatsLoaded(ListenerStats stats) {
									showTrackInfo(currentItem, stats);
								}
							});
							infoTask = streamTask;
							streamTask.execute(new String[] { currentItem.uri });
							return;
						}
						showTrackInfo(currentItem, ListenerStats.empty());
						return;
					}
					pendingItem = currentItem;
					MetadataCallback listener = new MetadataCallback() {
						@Override
						public void onMetadataLoaded(TrackMetadata trackInfo) {
							showTrackInfo(currentItem, trackInfo);
						}
					};
					if (currentItem.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						infoTask = assetTask;
						try {
							String uri = currentItem.uri;
							String folder = playlist.folder;
							// A folder "radio" and a uri "a.mp3" give "radio/a.mp3". A null or
							// empty folder uses the uri alone.
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							return;
						} catch (IOException e) {
							// If the asset cannot be opened, the lookup is dropped and dialog 3 is
							// removed in a posted runnable, since this code runs inside that
							// dialog's own preparation.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
							return;
						}
					}
					StreamInfoTask mp4Task = new StreamInfoTask(listener);
					infoTask = mp4Task;
					mp4Task.execute(new String[] { currentItem.uri });
					return;
				}
				// No pending item, so there is nothing to look up. The progress dialog is removed
				// and the case is logged.
				if (mainHandler != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				Analytics.logEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the context-menu group that setSoundWithPermission passed in. Group
		// 3 (alarm) maps to sound type 4, which is what getSoundTypeName and the ringtone service
		// expect. The pending choice is cleared after any result.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setItemAsSound(pendingIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions from the adapter are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		String event = getEventName();
		getActivityTitleForAnalytics();

		// Analytics - Activity
		Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio74379");
		// End Analytics - Activity
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only managed playlists refresh on restart. An EXPANDED status runs the expansion again,
		// and a SAVED status reloads the file with the one-day limit.
		if (this.playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio74379_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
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
		// Marks that a configuration change is keeping this instance's data. onPause clears the
		// mark.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewport = trackInfoView.findViewById(R.id.scrollview);
			if (scrollViewport != null) {
				infoScrollY = scrollViewport.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Player Controls
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerMode(this);
		if (!serviceBound && !serviceBinding) {
			// Start Now
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); }

		// Linking receivers to broadcasts
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringTonesIntentFilter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
			ringTonesIntentFilter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
			ringTonesIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringTonesIntentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Recycler
		if (this.playlistExpandable && !Radio74379_PlaylistManager.isBusy(this)) {
			this.savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unlink Bindings.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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

		// Player Controls
		titleView = null;
		seekBar = null;

		// Recycler
		stopRefreshing();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing.
	}

	/**
	 * A single Toast reused by showToast, so quick repeated toggles replace its text instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;


	/**
	 * Handles the audio service's local broadcasts, but ignores all of them unless the service is
	 * playing this playlist, so another playlist's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
				intent.getIntExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", 0);
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				// Preparing and Playing show the pause button and start blinking. Paused shows
				// play and stops the blinker. Stopped resets the progress to 0:00, keeps blinking
				// and clears a real title. Every state change redraws the rows.
				switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						// Blinker
						if (blinker != null && timeCurrentView != null) {
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// Progress
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();

						updatePlayPauseButtons(true);
						// Blinker
						if (blinker != null && timeCurrentView != null) {
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Blinker
						if (blinker != null) {
							blinker.stop();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						// Blinker
						if (blinker != null && timeCurrentView != null) {
							blinker.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Change non-empty status to empty.
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action)) {
				// The position comes from the SEEK_POSITION extra, with 0 when it is absent.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
				} else {
					int progress = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(progress));
				}
			} else if ("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. While the service is stopped, a
				// real title is blanked instead of replaced, which matches the Stopped handling
				// above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Change non-empty status to empty.
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
				// Error messages replace the track title.
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Do nothing.
			} else if ("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR".equals(action)) {
				// Do nothing.
			}
		}
	}

	/**
	 * Receives the manager's results. LOADED and EXPANDED install the new playlist with repeat off
	 * and the saved shuffle mode, then pass it to the service. LOADED also saves it and refreshes
	 * the controls. NOT_LOADED falls back to expanding. EXPANDED and ERROR_EXPANDING end the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist field is replaced, because isSamePlaylist
				// has to compare the service's playlist with the old one.
				boolean sameInAudioService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode thisRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode thisShuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio74379_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = thisRepeatMode;
					playlist.shuffleMode = thisShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					savePlaylist();
					if (sameInAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
				}
			} else if ("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode thisRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode thisShuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio74379_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = thisRepeatMode;
					playlist.shuffleMode = thisShuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (sameCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stop the progress.
				stopRefreshing();
			} else if ("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringExtra = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
					switch (status) {
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
					}
				}
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service already holds this exact object, no index mapping is needed. A different
		// logical playlist leaves the service untouched. For the same logical playlist, the
		// service's current item is found in the new list. For example, if the item is at position
		// 4 in the old list and at 6 after expansion, 6 becomes current. A service with no
		// playlist simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist asPlaylist = audioService.getPlaylist();
			if (asPlaylist != null) {
				Playlist.reset();
				if (!asPlaylist.isSameObject(playlist)) {
					if (!asPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = asPlaylist.getCurrentIndex();
					// The service's index is kept while it still points at the service's current
					// item. Otherwise the item is searched for by identity, then by uri, and -1
					// leaves the new playlist's index unchanged.
					if (index == -1 || !AudioItem.areSame(asPlaylist.getItem(index), audioService.getCurrentItem())) {
						// Look up the current item by item, then by uri.
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean isNewBadHtml(String tag) {
		// Null counts as not new.
		return tag != null && !tag.equals(lastBadHtml);
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

	}

	/**
	 * Requires external storage to be mounted. Live streams are rejected, and the ringtone type
	 * (1) is rejected on devices without a phone radio. Otherwise the item, the playlist folder
	 * and the type go to SetRingtoneService. type must be 1, 2 or 4, since getSoundTypeName throws
	 * for anything else.
	 */
	private void setItemAsSound(int position, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(Radio74379.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!isOnMobileNetwork() && type == 1) {
						Toast.makeText(Radio74379.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent setStation = new Intent(Radio74379.this, SetRingtoneService.class);
					setStation.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", audioItem);
					setStation.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setStation.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setStation);
				} else {
					Toast.makeText(Radio74379.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio74379.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio74379.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps sound types 1, 2 and 4 to display names. Any other value throws
	 * IllegalArgumentException, so callers must turn menu group 3 into 4 first.
	 */
	private String getSoundTypeName(int type) {
		int resId = -1;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	private void setTimeText(String text) {
		// The view is looked up lazily, because it exists only after the controls stub has been
		// inflated.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	private void setTrackTitle(String trackTitle) {
		// statusText is stored before the view lookup, so the text survives for
		// onSaveInstanceState even when no view exists yet.
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * The new repeat mode is applied to the service and to this playlist, then persisted as
	 * "REPEAT_MODE". A toast appears only when text is given; the options menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		SharedPreferences settings = getAppPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newRepeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The shuffle mode is set on both this playlist and the service's playlist, which may be
	 * different objects, and persisted as "PLAYLIST_MODE", which getPlaylistMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist asPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (asPlaylist != null) {
			asPlaylist.shuffleMode = newMode;
		}
		SharedPreferences settings = getAppPrefs();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void applyToolbarColors(int swatchTextColor) {
		// Apply Toolbar Colors.
		if (swatchTextColor == -1) {
			int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (resId != 0) {
				Context context = ThemeUtils.getThemedContext(this, resId);
				themeColor = ThemeUtils.getTextColor(context);
			}
		} else {
			themeColor = swatchTextColor;
		}

		// The secondary color starts equal to themeColor and is derived from the toolbar theme
		// when one resolves.
		secondaryColor = themeColor;
		int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			Context context = ThemeUtils.getThemedContext(this, resId);
			secondaryColor = ThemeUtils.getSecondaryColor(context, themeColor);
		}

		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView)findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(themeColor);
		}
		TextView timeTextView = (TextView)findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(themeColor);
		}
		ImageView stopIcon = (ImageView)findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updatePlayPauseButtons(boolean pauseVisible) {
		// The pause button shows only when playback is on and the service is on this playlist.
		// Otherwise the play button shows, so exactly one of the two is visible.
		boolean isPlayingThisPlaylist = pauseVisible && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist. It sets the title only when
	 * titleView is null, writes the position or 0:00, starts the once-per-second updater while
	 * playing, and sets the play and pause buttons.
	 */
	private void refreshPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());

		}
	}

	/**
	 * May be called from a lookup task's callback, so the fields are cleared at once and the
	 * dialog work is posted to the main thread. Stats other than the empty instance add the song
	 * title under the item title, separated by two line separators. They also add status lines:
	 * online when status is non-zero, current and unique listeners, peak, max and bitrate.
	 */
	void showTrackInfo(final AudioItem asCurrent, final ListenerStats stats) {
		infoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String shoutcast = "";
					if (stats != null && stats != ListenerStats.empty()) {
						String crlf = System.getProperty("line.separator");
						if (stats.getSongTitle().length() > 0) {
							infoTitle = asCurrent.title + crlf + crlf + stats.getSongTitle();
						} else {
							infoTitle = asCurrent.title;
						}
						String thisStatus = "";
						if (stats.status != 0) {
							thisStatus = getString(R.string.metadata_status_online);
						} else {
							thisStatus = getString(R.string.metadata_status_offline);
						}
						shoutcast = thisStatus
								+ crlf
								+ getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))
								+ crlf + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))
								+ crlf + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))
								+ crlf + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
					} else {
						infoTitle = asCurrent.title;
					}
					infoShoutcast = shoutcast;
					// Streams carry no artist, album or year, so those rows are hidden in the
					// details dialog.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = asCurrent.description;
					infoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					// Logs a valid or invalid result depending on whether the item's uri differs
					// from lastBadHtml.
					if (isNewBadHtml(asCurrent.uri)) {
						// Analytics - Screen
						Analytics.logEvent(getActivityTypeForAnalytics(), "Show Track Info", "Valid 7.html");
						// End Analytics - Screen
					} else {
						// Analytics - Screen
						Analytics.logEvent(getActivityTypeForAnalytics(), "Show Track Info", "Invalid 7.html");
						// End Analytics - Screen
					}
				}
			});
		}
	}

	/**
	 * If the metadata is null, only the progress dialog is removed and no details dialog opens.
	 */
	private void showTrackInfo(final AudioItem asCurrent, final TrackMetadata trackInfo) {
		infoTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					if (trackInfo != null) {
						infoTitle = trackInfo.getTitle();
						infoArtist = trackInfo.getArtist();
						infoAlbum = trackInfo.getAlbum();
						infoYear = trackInfo.getYear();
						infoDescription = trackInfo.getDescription();
						infoShoutcast = "";
						infoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				}
			});
		}
	}

	/**
	 * Records the pending choice, then checks the storage permission. If it is missing, a
	 * rationale dialog or a direct request follows, with type as the request code, and
	 * onRequestPermissionsResult finishes the job. If it is granted, the sound is set at once,
	 * with group 3 mapped to sound type 4, and the pending choice is cleared.
	 */
	private void setSoundWithPermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		boolean setSound = false;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Display UI and wait for user interaction
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio74379.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			setSound = true;
		}

		if (setSound) {
			switch (type) {
				case 1:
					setItemAsSound(index, 1);
					break;
				case 2:
					setItemAsSound(index, 2);
					break;
				case 3:
					setItemAsSound(index, 4);
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private boolean canWriteSettings() {
		boolean hasSystemWrite = true;
		// Before API 23 there is no separate write-settings permission, so access is assumed.
		if (Build.VERSION.SDK_INT >= 23) {
			hasSystemWrite = Settings.System.canWrite(this);
		}
		return hasSystemWrite;
	}

	/**
	 * On OK, opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult matches. Cancel or dismissal clears the pending choice.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingType = type;
		pendingIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Get the system level permission.
						Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						writeSettings.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
						startActivityForResult(writeSettings, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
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
	 * Installs a default playlist built from the path and modes as the manager's current playlist.
	 * It then asks the manager to expand it from the four resource arrays and save the result to
	 * the playlist file. The progress stays until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expandPlaylistIntent = new Intent("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio74379_PlaylistManager.class);

		// Set this up as the default.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio74379/radio_playlist_267985_28487_74379";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio74379_PlaylistManager.setCurrentPlaylist(
			builder.build()
		);
		expandPlaylistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio74379_track_files);
		expandPlaylistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio74379_track_titles);
		expandPlaylistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio74379_track_descriptions);
		expandPlaylistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio74379_track_types);
		expandPlaylistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio74379_playlist.json");
		expandPlaylistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandPlaylistIntent);
		startRefreshing();
	}

	private void loadPlaylistFile(long maxAgeMilliseconds) {
		// The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand instead.
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.action.LOAD", null, this, Radio74379_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio74379_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadPlaylistIntent);
	}

	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent("com.mivorio.dev28487.app267985.Radio74379.PlaylistManager.action.SAVE", null, this, Radio74379_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", "Radio74379_playlist.json");
		// The SAVE intent carries only the file name, so the playlist itself is handed over
		// through setCurrentPlaylist before the service starts.
		Radio74379_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * Returns the shared audio preferences.
	 */
	private SharedPreferences getAppPrefs() {
		// This shared store holds the repeat and shuffle modes. It is separate from
		// getPreferences, which holds this activity's scroll position and playback state.
		return getSharedPreferences("com.mivorio.dev28487.app267985.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Creates the adapter on first use or swaps its playlist, then scrolls to the row saved by
	 * savePlaybackState. A pending auto-play runs only if the service is stopped, or paused on a
	 * different playlist. A service that is playing or paused on this playlist is not interrupted,
	 * and the request is consumed either way.
	 */
	private void refreshList() {
		if (recycler == null) {
			return;
		}
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio74379));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences savedData = getPreferences(Context.MODE_PRIVATE);
		if (savedData != null) {
			int listIndex = savedData.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Override defaults and play track.
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * The playlist index is set first, so the adapter lookup and the service both see the chosen
	 * track. Nothing is sent without an item and a bound service. After the play intent, titleView
	 * is cleared so the title is written again. If the service is not yet bound, the same intent
	 * binds it and the connection callback refreshes the controls.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(index) : null);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", index);
			startService(playIntent);
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// The persisted preference wins, then this playlist's mode, then the service's, and
		// SEQUENTIAL is the default.
		Playlist.ShuffleMode mode = null;
		String savedMode = getAppPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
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
	 * Formats title plus album, artist and year in parentheses, followed by the uri when the item
	 * is shareable. For example, "Song", "Live" and "1999" give "Song (Live, 1999)". With no
	 * title, the uri alone is used. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				nowPlayingText = audioItem.title;
				String trackAlbum = audioItem.album;
				String trackArtist = audioItem.artist;
				String trackYear = audioItem.year;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += trackAlbum;
						if (hasArtist) {
							nowPlayingText += ", " + trackArtist;
						}
						if (hasYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (hasArtist) {
						nowPlayingText += trackArtist;
						if (hasYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (hasYear) {
						nowPlayingText += trackYear;
					}
					nowPlayingText += ")";
				}
				if (audioItem.isShareable()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlayingText = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is fully visible, which
			// refreshList later scrolls back to.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) listIndex = 0;
			SharedPreferences savedData = getPreferences(Context.MODE_PRIVATE);
			if (savedData != null) {
				SharedPreferences.Editor editor = savedData.edit();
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

	private boolean isOnMobileNetwork() {
		// Checks whether the device has a phone radio, not the current connection type. The result
		// is also true when no TelephonyManager is available.
		boolean isMobile = true;
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				isMobile = false;
			}
		}
		return isMobile;
	}

	private static String getEventName() {
		// Always returns "radio_event".
		String eventName = ("Radio").toLowerCase() + "_event";
		return eventName;
	}

	private void startRefreshing() {
		// If the refresh menu item does not exist yet, the flag stays set and onCreateOptionsMenu
		// starts the progress once the item is created.
		startProgressWhenActionReady = true;
		if (refreshAction != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshAction);
			startProgressWhenActionReady = false;
		}
	}

	private void stopRefreshing() {
		if (refreshAction != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshAction);
		}
		// The flag is cleared even without a menu item, so a later menu creation does not start
		// the progress again.
		startProgressWhenActionReady = false;
	}
}
