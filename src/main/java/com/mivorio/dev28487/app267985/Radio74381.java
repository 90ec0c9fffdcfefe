/*
 * Shows a radio playlist screen and keeps it in step with two bound services: AudioService for
 * playback and AudioCacheService for download and cache state. Local broadcasts from the audio
 * service, the ringtone service and Radio74381_PlaylistManager are mirrored into a RecyclerView,
 * the play, pause and stop buttons, a title line and a time text. An expandable playlist is
 * fetched from the playlist manager through LOAD and EXPAND service intents whose results come
 * back by broadcast; any other playlist is built directly from resource arrays. onStart binds the
 * services and registers the receivers, and onStop saves the playlist, cancels the cache pass,
 * unbinds and unregisters. Context-menu actions for ringtone-type sounds pass through
 * write-settings and storage-permission steps before SetRingtoneService is started, and track-info
 * requests run a background task whose result is shown in a dialog.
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
 * Acts as the click and context-menu listener for its own playlist rows and control buttons, so
 * PlaylistAdapter calls back here with row indices and onClick switches on view ids.
 */
public class Radio74381 extends MivorioActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;

	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material" key
	 * on each call.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Contents of the track-info dialog. showTrackInfo or the metadata callback fills them,
     * onPrepareDialog copies them into the view, and they are saved in onSaveInstanceState and
     * read back in onCreate so an open dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Item whose info is being fetched. Non-null means a fetch is running. It is parcelled under
     * "GettingTrackInfo" so onCreate can tell that a fetch was interrupted, and it is what
     * onPrepareDialog reads to pick the fetch task.
     */
    AudioItem pendingItem;
    /**
     * Fetch task now running. The progress dialog's cancel listener and onDestroy cancel it, and
     * the success and error paths set it back to null.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose stats request reported an error, compared by isNewBadHtml.
     * It is volatile, so a write made from a task callback on another thread is seen by the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * Turns the audio service's local broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop, so it only runs while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            // Every broadcast is dropped while the service holds another playlist, or none, so
            // this screen never shows the state of a list it does not own.
            if (!Radio74381.this.isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED".equals(action)) {
                String cs;
                AudioService.PlayerState ps;

                cs = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.STATE");
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlayerState, and NullPointerException when the extra is missing.
                ps = AudioService.PlayerState.valueOf(cs);
                switch (ps) {
                    // A track is starting. Its title comes from the service, the pause button
                    // shows, any paused blinking stops, and the seek bar and time are reset to
                    // zero.
                    case Preparing:
                        if (Radio74381.this.audioService != null) {
                            Radio74381.this.setTrackTitle(Radio74381.this.audioService.getNowPlayingText());
                        }
			            Radio74381.this.updatePlayPauseButtons(true);
                        Radio74381.this.stopTimeBlink();
                        if (Radio74381.this.seekBar != null) {
                            Radio74381.this.seekBar.setProgress(0);
                        }
                        Radio74381.this.setTimeText("0:00");
                        break;
                    // After the position is reset the title is blanked, unless it already shows
                    // the no-track text, so that placeholder stays visible.
                    case Stopped:
                        Radio74381.this.resetPosition();
			            Radio74381.this.updatePlayPauseButtons(false);
                        Radio74381.this.stopTimeBlink();
                        if (Radio74381.this.statusText != null &&
                             Radio74381.this.statusText.equals(Radio74381.this.getString(R.string.no_track)) == false) {
                            Radio74381.this.setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi reads the position and title from the service and
                    // schedules positionUpdater, which keeps the time moving between position
                    // broadcasts.
                    case Playing:
                        Radio74381.this.refreshPlaybackUi();
			            Radio74381.this.updatePlayPauseButtons(true);
                        Radio74381.this.stopTimeBlink();
                        break;
                    // While paused, the time text blinks through blinkController until a later
                    // state stops it.
                    case Paused:
                        Radio74381.this.updatePlayPauseButtons(false);
                        Radio74381.this.startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows draw per-track play state, so every state change redraws the whole list
                // instead of one row.
                RecyclerView.Adapter adapter = Radio74381.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is optional here. Without one, only the time text follows the
                // position. A missing extra counts as position 0.
                int position;
                if (Radio74381.this.seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                    Radio74381.this.seekBar.setProgress(position);
                    Radio74381.this.setTimeText(TimeFormatter.format(position));
                }
                else {
                    position = intent.getIntExtra("com.mivorio.dev28487.app267985.extra.SEEK_POSITION", 0);
                    Radio74381.this.setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked only when the service is stopped and the title is
                // not already the placeholder. An empty or missing text shows the no-track
                // placeholder instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if ((Radio74381.this.audioService != null &&
                         Radio74381.this.audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (Radio74381.this.statusText != null &&
                         Radio74381.this.statusText.equals(Radio74381.this.getString(R.string.no_track)) == false)) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = Radio74381.this.getString(R.string.no_track);
                }
                Radio74381.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev28487.app267985.broadcast.ERROR".equals(action)) {
                // The error message replaces the title. A broadcast without a message leaves the
                // title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev28487.app267985.extra.ERROR_MESSAGE");
                if (error != null) {
                    Radio74381.this.setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the replies to LOAD and EXPAND requests sent to Radio74381_PlaylistManager. The
     * resulting playlist is read from the manager's static current playlist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();

            if ("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the playlist field is replaced. The service follows the
                // new list only if it had no list or held this screen's old one, so a list started
                // from another screen keeps playing.
                boolean matchOnEntry = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is always reset to OFF when a list arrives. Shuffle comes from
                // preferences or the current lists through getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist browsePlaylist = Radio74381_PlaylistManager.getCurrentPlaylist();
                // If the manager has no playlist, the previous one stays on screen and nothing is
                // saved.
                if (browsePlaylist == null) {
                    return;
                }

                playlist = browsePlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // syncServicePlaylist moves the service's current index onto the new object and
                // hands it over before the adapter redraws from it.
                syncServicePlaylist(playlist);

                refreshAdapter();
                // The loaded list is written back to PLAYLIST_SAVE_FILE through the manager's SAVE
                // action.
                savePlaylist();

                if (matchOnEntry)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                }
                Radio74381.this.refreshPlaybackUi();
                // If the service is paused on this list, the time resumes blinking after the
                // refresh.
                if (audioService != null && isPlaylistActive()) {
                    if (audioService.getState() == AudioService.PlayerState.Paused) {
                        startTimeBlink();
                    }
                }
            }
            else if ("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the manager is asked to build one. Its
                // PLAYLIST_EXPANDED reply is handled in the branch below.
                expandPlaylist();
            }
            else if ("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case, without a save here, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean matchOnEntry = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist browsePlaylist = Radio74381_PlaylistManager.getCurrentPlaylist();
                if (browsePlaylist != null) {
                    playlist = browsePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (matchOnEntry)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }

	            // The refresh spinner stops whether or not the manager delivered a playlist.
	            hideRefreshAction();
            }
            else if ("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only an expansion error needs
                // the spinner stopped; load and save errors change nothing on screen.
                String status = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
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
	 * Background pass that reconciles the cache service's records with the files on disk and with
	 * what the service is playing, then redraws the list if any record changed. It reads the
	 * activity's fields directly, so activity must be set before execute, which cacheConnection
	 * does.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio74381 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean connected;
			boolean changed;

			changed = false;

			// Both a playlist and a bound cache are needed; otherwise the pass reports no change.
			if (activity.playlist != null && activity.audioCache != null) {
				// Read once per pass, so a network change during a pass takes effect on the next
				// pass.
				connected = NetworkState.isConnected();

				if (activity.audioService != null) {
					AudioItem mi;
					boolean match;
					// mi is the service's current item only when the service holds this screen's
					// playlist. Otherwise an empty item is compared, so no row counts as the
					// current one.
					match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (match) {
						mi = activity.audioService.getCurrentItem();
					}
					else {
						mi = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						// Checked for each item, so a cancel(true) from onStop ends the pass
						// between items.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;

						boolean sameItem = item.isSameAs(mi);

						// Only tracks that already have a cache record are reconciled; other rows
						// are skipped.
						if (activity.audioCache.hasItem(url)) {

							CacheItem c = activity.audioCache.getItem(url);
							// A cached flag holds only while the file still exists.
							if (c.cached) {
								if (!activity.isCachedFilePresent(c.fileName)) {
									activity.audioCache.setCached(url, false);
									changed = true;
								}
							}
							else if (c.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.isCachedFilePresent(c.fileName)) {
									activity.audioCache.setCached(url, true);
								} else {
									activity.audioCache.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							CacheItem.CacheState status = c.state;
							// A queued download starts only while the network is up, and only for
							// a downloadable item that is not a live stream.
							if (connected && status == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && item.type.isLiveStream() == false) {
									activity.audioCache.download(item.uri);
								}
							}
							else if (status == CacheItem.CacheState.PLAYING ||
							status == CacheItem.CacheState.STREAMING) {
								if (match == false || sameItem == false) {
									activity.audioCache.setStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// The current row takes the service's live state: STREAMING or PLAYING
						// while playing, PAUSED while paused. A stopped service leaves the row's
						// state as it is.
						if (match && sameItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCache.setStatus(url, CacheItem.CacheState.STREAMING);
								}
								else {
									activity.audioCache.setStatus(url, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCache.setStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run. Play states and queued
					// downloads are left alone until a pass runs with the service bound.
					int count = activity.playlist.size();
					for (int index = 0; index < count; ++index) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item == null) {
							continue;
						}
						String url = item.uri;

						if (activity.audioCache.hasItem(url)) {

							CacheItem c = activity.audioCache.getItem(url);
							if (c.cached) {
								if (!activity.isCachedFilePresent(c.fileName)) {
									activity.audioCache.setCached(url, false);
									changed = true;
								}
							}
							else if (c.state == CacheItem.CacheState.DOWNLOADED) {
								if (activity.isCachedFilePresent(c.fileName)) {
									activity.audioCache.setCached(url, true);
								} else {
									activity.audioCache.setStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}

			// Boxed because this AsyncTask is raw-typed; onPostExecute unboxes it.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean changed;

			// A cancelled pass does not touch the list, since the activity may already be
			// stopping.
			if (isCancelled() == false) {

				changed = ((Boolean)result).booleanValue();
				if (changed) {
					if (activity.recycler != null) {
						RecyclerView.Adapter adapter = activity.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

    /**
     * Connection to AudioService. On connect it takes the service instance, refreshes the controls
     * and settles which playlist object the screen and the service share.
     */
    private ServiceConnection playlistConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder)
			{
				// The cast requires the binder to be a ServiceBinder. serviceReference can yield null,
				// which the checks below allow for.
				audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
				// playlistBinding stays set here; onStop clears both flags when it unbinds.
				playlistBound = true;
				refreshPlaybackUi();
				if (audioService != null && isPlaylistActive()) {
					if (audioService.getState() == AudioService.PlayerState.Paused) {
						startTimeBlink();
					}
				}
                // An empty service gets this screen's list without starting playback. A service
                // already holding the same list keeps its own object, which this screen and its
                // adapter adopt, so index and state are shared.
                if (playlist != null && audioService != null) {
                    Playlist p;
                    p = audioService.getPlaylist();
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);
                    }
			        else if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);
			            RecyclerView.Adapter adapter = recycler.getAdapter();
			            if (adapter != null) {
			                ((PlaylistAdapter)adapter).setPlaylist(p);
			            }
			        }

                    // An AutoPlayTrack row from the launching intent plays once and is then
                    // cleared, so a later reconnect does not play it again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        Radio74381.this.autoPlayPending = false;
                    }
                    else if (Radio74381.this.autoPlayPending) {
                        playTrack(0);
                        Radio74381.this.autoPlayPending = false;
                    }
                }
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				playlistBound = false;
			}
		};

	/**
	 * Connection to AudioCacheService. On connect it points the service at audio_cache.dat, merges
	 * this screen's Radio74381_cache.dat into it, then starts a CacheSyncTask pass.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder)
			{
				audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
				cacheBound = true;
				audioCache.switchFile("audio_cache.dat");
				audioCache.mergeFile("Radio74381_cache.dat");
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Radio74381.this;
				cacheTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				// trackInfoLoader is dropped together with the cache binding.
				trackInfoLoader = null;
			}
		};

    @Override
    public void onItemClick(int index) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (index < 0) {
            return;
        }
		playTrack(index);
		Analytics.trackEvent("Radio", "Play", "Radio74381");
    }

    /**
     * Each entry's item id is the row index and its group id is the action, so
     * onContextItemSelected can recover both. Every optional entry is added only when its can*
     * flag is set, and the ringtone entry also requires telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist!= null) {
			if (playlist.isValidIndex(index)) {

				AudioItem mi;

				mi = playlist.getItem(index);

				if (mi != null) {
					menu.setHeaderTitle(mi.title);
					menu.add(AUDIO_TRACK_INFO_GROUP_ID, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (canSetRingtone && hasTelephony()) {
					menu.add(AUDIO_RINGTONE_GROUP_ID, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (canSetNotification) {
					menu.add(AUDIO_NOTIFICATION_GROUP_ID, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (canSetAlarm) {
					menu.add(AUDIO_ALARM_GROUP_ID, index, 0, R.string.audio_context_menu_alarm_sound);
				}

				if (canShare) {
					menu.add(AUDIO_SHARE_GROUP_ID, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
    }

    /**
     * Group ids tell onContextItemSelected which action a menu entry stands for. Each must differ
     * from the others, including the ids declared at the end of the class.
     */
    private static final int AUDIO_TRACK_INFO_GROUP_ID = 6;
	private static final int AUDIO_RINGTONE_GROUP_ID = 1;
	private static final int AUDIO_NOTIFICATION_GROUP_ID = 2;
	private static final int AUDIO_ALARM_GROUP_ID = 3;
	private static final int AUDIO_SHARE_GROUP_ID = 4;

    /**
     * Player type stamped on the service and sent in play intents with every playlist handover
     * from this screen.
     */
    private static final int PLAYER_TYPE = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches it to continue a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Preferences file for the shuffle and repeat modes. The list position and player state go to
     * the activity's own preferences instead, through getPreferences(int).
     */
    private static final String PREFS_FILE_DEF = "com.mivorio.dev28487.app267985.AudioActivity";

    private static final String PLAYLIST_MODE_PREFERENCE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREFERENCE_KEY = "REPEAT_MODE";

	/**
	 * Keys in the activity's own preferences, written by saveListState. LIST_INDEX_KEY is read
	 * back by refreshAdapter.
	 */
	private static final String PLAYER_STATE_NAME = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";
	private static final String LIST_INDEX_KEY = "listIndex";

    /**
     * File the playlist manager loads from and saves to for this screen.
     */
    private static final String PLAYLIST_SAVE_FILE = "Radio74381_playlist.json";

    /**
     * Bundle keys for the fields saved in onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_LAST_BAD_7HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";


    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * playlistBinding marks a bind that has been requested. Together with playlistBound it keeps
     * onStart from binding twice before the connection callback arrives.
     */
    private boolean playlistBound = false;
    private boolean playlistBinding = false;
    private boolean cacheBound;
	/**
	 * Last text put in the title. It is kept even when no title view exists, so it can be saved
	 * and compared with the no-track string.
	 */
	private String statusText;
	/**
	 * True when the playlist is expandable. onCreateOptionsMenu then keeps the refresh item;
	 * otherwise it removes it.
	 */
	private boolean needRefreshAction;
    /**
     * Set when a refresh starts before the menu exists. onCreateOptionsMenu then starts the
     * spinner once the refresh item is found.
     */
    private boolean startProgressWhenActionReady;

    /**
     * Whether the track arrays describe a list the manager must expand. It decides between manager
     * loading and the direct resource build, and is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private AudioService audioService;
    private AudioCacheService audioCache;
    private TrackInfoLoader trackInfoLoader;
    /**
     * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
     */
    private boolean retained;
	/**
	 * Ringtone type code (1, 2 or 3) and row waiting on a permission step. -1 means nothing is
	 * pending; every end of the permission flow resets both to -1.
	 */
	private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
	private Playlist playlist;
    boolean showingTrackInfo;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private int lastRotation = -1;
    /**
     * Row to auto-play once the service and list are ready, or -1 for none. It is read from the
     * "AutoPlayTrack" extra only on first creation.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshItem;
    private View trackInfoView;
    private CacheSyncTask cacheTask;
    private Toast toast = null;
	/**
	 * ARGB tints for the controls, replaced by applyToolbarColors with colors from the toolbar
	 * theme.
	 */
	private int baseColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Index passed to AppTitles for share fallbacks. -1 means it has not been looked up yet.
	 */
	int toolbarTheme = -1;
	/**
	 * Current blink phase of the time text, flipped on each blinkController run.
	 */
	private boolean timeVisible = false;
	/**
	 * Context-menu feature flags. While a flag is false its entry is left out and a selection of
	 * that group is ignored.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean shareActionEnabled = true;
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it run on
	 * that thread, which is needed for dialog and view work.
	 */
	private final Handler handler = new Handler();


	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio74381_activity_title);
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

    @Override
    protected void onActivityResult(int request, int result, Intent data)
    {
        // Back from the write-settings screen. If the right was granted, the stored request moves
        // on to the storage-permission step; if not, the pending request is dropped.
        if (request == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
				pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View fromControl) {
        int controlId;

        if (fromControl != null) {
            controlId = fromControl.getId();

            if (controlId == R.id.play) {
                // Play first hands this screen's list to the service, so pressing play takes over
                // from whatever list it held. It then plays the list's current row, or row 0 when
                // there is no list.
                if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", PLAYER_TYPE);
                    startService(playIntent);

		        	Analytics.trackEvent("Radio", "Play", "Radio74381");
                }
            }
            else if (controlId == R.id.pause) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getPauseAction(),
                                                   null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (controlId == R.id.stop) {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                                                   null, this, audioService.getClass());
                    startService(playIntent);
                }
            }
            else if (controlId == R.id.prev) {
                // When the service holds this list the service changes tracks. Otherwise only the
                // list's cursor moves and the rows redraw, without playing anything.
                if (isPlaylistActive()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(),
                                                   null, this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (controlId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent playIntent = new Intent(audioService.getNextAction(),
                                                   null, this, audioService.getClass());
                    startService(playIntent);
                }
                else if (playlist != null) {
                    // Manual advance, the same move as the next control on a list the service is
                    // not playing.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (controlId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL. The toast text confirms the new mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (controlId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
                // playlist the cycle starts as if it were OFF.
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
                        default:
                            break;
                }
            }
        }
    }

	/**
	 * The item id is the track index set in onCreateItemContextMenu; -1 means an item not built there.
	 * Ringtone, notification and alarm first need the system write-settings right, then the
	 * storage permission. The codes 1, 2 and 3 carry the type through both steps.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex;
		int groupId;

		trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		groupId = item.getGroupId();

		switch (groupId) {
			case AUDIO_RINGTONE_GROUP_ID:
				if (canSetRingtone) {
					if (canWriteSettings()) {
						requestPermission(1, trackIndex);
					}
					else {
						requestWriteSettings(1, trackIndex);
					}
				}
				break;
			case AUDIO_NOTIFICATION_GROUP_ID:
				if (canSetNotification) {
					if (canWriteSettings()) {
						requestPermission(2, trackIndex);
					}
					else {
						requestWriteSettings(2, trackIndex);
					}
				}
				break;
			case AUDIO_ALARM_GROUP_ID:
				if (canSetAlarm) {
					if (canWriteSettings()) {
						requestPermission(3, trackIndex);
					}
					else {
						requestWriteSettings(3, trackIndex);
					}
				}
				break;
			case AUDIO_SHARE_GROUP_ID:
				if (canShare) {
					Intent intent = null;
					int errorRes = 0;

					// The share text comes from the selected row. An empty label is replaced by
					// the listening_to text with the app title, and a missing list or item shows
					// an error toast.
					if (playlist != null) {
						AudioItem mi = playlist.getItem(trackIndex);
						if (mi != null) {
                            String text = buildTrackLabel(mi);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppTitles.getTitle(this, toolbarTheme));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							errorRes = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						errorRes = R.string.error_no_playlist;
					}

					if (intent != null) {
						startActivity(intent);
					}
					else {
						Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case AUDIO_TRACK_INFO_GROUP_ID:
				if (this.playlist != null) {
					AudioItem mi = playlist.getItem(trackIndex);
					if (mi != null) {
						// pendingItem is what onPrepareDialog reads to choose and start the fetch
						// task for the progress dialog.
						pendingItem = mi;
						showDialog(DIALOG_FETCH_TRACK_INFO);
					}
				}
				break;
            case AUDIO_GROUP_ID:
			case AUDIO_PLAY_GROUP_ID:
				// Both play groups take the same path as a row tap.
				playTrack(trackIndex);
				Analytics.trackEvent("Radio", "Play", "Radio74381");
				break;
			case AUDIO_PAUSE_GROUP_ID:
				// Pause acts only on the row the service is currently on, in this same playlist.
				// For any other row the entry does nothing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);
					Intent playIntent = new Intent(audioService.getPauseAction(),
												   null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			case AUDIO_STOP_GROUP_ID:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);
					Intent playIntent = new Intent(audioService.getStopAction(),
												   null, this, audioService.getClass());
					startService(playIntent);
				}
				break;
			case AUDIO_RESET_GROUP_ID:
				// Sets the row's saved progress back to 0. If the row is the service's current
				// track on this list, the service is reset as well. Otherwise only the cache
				// progress is cleared, and nothing happens when the cache is not bound.
				if (audioService != null && playlist != null) {
					boolean matchAndPlayable;
					boolean reset = false;
					matchAndPlayable = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
					if (matchAndPlayable) {
						audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoStart(false);
						audioService.reset();
                        if (audioCache != null) {
                            audioCache.setProgress2(playlist.getTrackUri(trackIndex), 0);
                        }
                        reset = true;
					}
                    else if (audioCache != null) {
                        audioCache.setProgress2(playlist.getTrackUri(trackIndex), 0);
                        reset = true;
                    }
					if (reset) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
				}
				break;
			case AUDIO_DELETE_CACHED_GROUP_ID:
				// Uses the bound cache service when there is one; otherwise a DELETE intent starts
				// the service to do the deletion.
				if (playlist != null) {
					AudioItem mi = playlist.getItem(trackIndex);
					if (mi != null) {
						if (audioCache != null) {
							audioCache.deleteCache(mi.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DELETE",
													   null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", mi.uri);
							startService(intent);
						}
					}
				}
				break;
			case AUDIO_CANCEL_DOWNLOADING_GROUP_ID:
				if (playlist != null && audioCache != null) {
					AudioItem mi = playlist.getItem(trackIndex);
					if (mi != null) {
						audioCache.cancelDownload(mi.uri);
					}
				}
				break;
			case AUDIO_DOWNLOAD_GROUP_ID:
				// Download then play. A PendingIntent is built that plays this row on AudioService
				// with the playlist id, the manager's action prefix, the title and a second
				// PendingIntent that loads the saved playlist, and it is given to the cache
				// service together with the download.
				if (playlist != null) {
					AudioItem mi = playlist.getItem(trackIndex);
					if (mi != null && mi.isDownloadable() && mi.type.isLiveStream() == false) {
						Intent intent;
						PendingIntent pendingIntent;
						int requestCode;

						// Each PendingIntent gets its own code from RequestCodes.next(), so one
						// does not replace another with the same code.
						requestCode = RequestCodes.next();
						{
							Playlist p;
							String title;

							p = playlist;
							title = mi.title;

							Intent play = new Intent("com.mivorio.dev28487.app267985.audio.action.PLAY", null, this, AudioService.class);
							play.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", trackIndex);
							play.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", PLAYER_TYPE);
							if (p != null) {
								play.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_ID", p.id);
							}
							play.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_MANAGER_PREFIX", Radio74381_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								play.putExtra("com.mivorio.dev28487.app267985.extra.TITLE", title);
							}
							Intent loadIntent = Radio74381_PlaylistManager.createLoadIntent(this, PLAYLIST_SAVE_FILE);
							play.putExtra("com.mivorio.dev28487.app267985.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							pendingIntent = PendingIntent.getService(this, requestCode, play, 0);
						}

						if (pendingIntent != null) {
							if (audioCache != null) {
								audioCache.startDownload(mi.uri, false, true, pendingIntent);
							} else {
								intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", mi.uri);
								intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							Analytics.trackEvent("Radio", "Play", "Radio74381");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case AUDIO_DOWNLOAD_ONLY_GROUP_ID:
				// Download only: no autoplay intent is attached, and AUTOPLAY is false when the
				// cache is reached through an intent.
				if (playlist != null) {
					AudioItem mi = playlist.getItem(trackIndex);
					if (mi != null && mi.isDownloadable() && mi.type.isLiveStream() == false) {
						if (audioCache != null) {
							audioCache.download(mi.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev28487.app267985.AudioCache.action.DOWNLOAD",
													   null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev28487.app267985.extra.FROM_URI", mi.uri);
							intent.putExtra("com.mivorio.dev28487.app267985.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

    @Override
    public void onCreate(Bundle savedState)
    {
		Intent intent;
        boolean restoringTrackInfo;
        super.onCreate(savedState);

        // Kept for registering and unregistering the three receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio74381_activity_title);

		// The controls stub is replaced by the radio layout. NO_ID leaves the inflated root with
		// its own layout id, and a failed inflate hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			View v = musicControls.inflate();
			if (v == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up once and reused. updatePlayPauseButtons uses the same
		// null-then-find pattern in case this step found nothing.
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

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

		if (toolbarTheme == -1) {
			toolbarTheme = AppTitles.getTitleIndex(this);
		}

        // Restores the dialog fields. A saved pendingItem means a fetch was running when the
        // activity went away, and it counts as restoring track info just like an open dialog.
        if (savedState != null) {
            restoringTrackInfo = savedState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedState.getString(STATE_LAST_BAD_7HTML);

	        pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
	        if (pendingItem != null) {
		        restoringTrackInfo = true;
	        }

	        trackInfoTitle = savedState.getString(STATE_TRACK_INFO_TITLE);
	        trackInfoAlbum = savedState.getString(STATE_TRACK_INFO_ALBUM);
	        trackInfoArtist = savedState.getString(STATE_TRACK_INFO_ARTIST);
	        trackInfoYear = savedState.getString(STATE_TRACK_INFO_YEAR);
	        trackInfoShoutcast = savedState.getString(STATE_TRACK_INFO_SHOUTCAST);
	        trackInfoDescription = savedState.getString(STATE_TRACK_INFO_DESCRIPTION);
	        trackInfoScrollY = savedState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

	        statusText = savedState.getString(STATE_STATUS_TEXT);
	        // The restored text is shown at once, so the title is right before the service
	        // reconnects.
	        if (statusText != null) {
		        setTrackTitle(statusText);
	        }

            startProgressWhenActionReady = savedState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedState.getBoolean(STATE_NEED_REFRESH_ACTION);
	        playlistExpandable = savedState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);

        }
        else {
            restoringTrackInfo = false;
        }

		intent = getIntent();
        // AutoPlayTrack is read only on first creation, so recreation after rotation does not play
        // the track again.
        if (intent != null && savedState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

	    autoPlayPending = false;

	    // If the manager is idle, an expandable list is requested from it and any other list is
	    // built here from resource arrays. If it is already loading, its broadcast will deliver
	    // the list, so only the flags are set.
	    if (Radio74381_PlaylistManager.isLoading(this) == false) {

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio74381_track_types, R.array.Radio74381_track_files);

		    if (playlistExpandable) {
			    needRefreshAction = true;

			    // A saved list up to a day old is accepted. While track info is shown or being
			    // restored, maxAge 0 is passed instead.
			    long maxAge = DAY_IN_MILLISECS;
			    if (showingTrackInfo || restoringTrackInfo) {
				    maxAge = 0;
			    }

                loadPlaylist(maxAge);
		    }
		    else {

				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio74381/radio_playlist_267985_28487_74381";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio74381_track_files,
											  R.array.Radio74381_track_titles,
											  R.array.Radio74381_track_descriptions,
											  R.array.Radio74381_track_types
											 );
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.ownerClassName = this.getClass().getName();
				playlist = resourceBuilder.build();

                refreshAdapter();
		    }
	    }
        else {

            // On recreation the flags come from the saved state. On a fresh start they are
            // computed from the track arrays here.
            if (savedState == null) {
		        needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio74381_track_types, R.array.Radio74381_track_files);
	        }

            // A refresh still running in the manager gets its spinner back.
            if (Radio74381_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

	    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null) {
		    lastRotation = display.getRotation();
	    }

		// -1 tells applyToolbarColors to take the base color from the toolbar theme.
		applyToolbarColors(-1);

    }

	/**
	 * Builds the two dialogs of this screen: the track-info view, whose OK and cancel clear
	 * showingTrackInfo, and an indeterminate progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
        LayoutInflater factory;
		dlg = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its text fields and scroll view.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dlg = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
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
            case DIALOG_FETCH_TRACK_INFO:
                dlg = new ProgressDialog(this);
                ((ProgressDialog)dlg).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dlg).setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg1) {
	                    // Cancelling stops the task and removes the dialog, so the next request
	                    // builds a fresh one. With no task running, the dialog just closes.
	                    if (currentTask != null) {
		                    currentTask.cancel(true);
		                    currentTask = null;
                            pendingItem = null;
		                    removeDialog(DIALOG_FETCH_TRACK_INFO);
                        }
                    }
                });

                break;
			default:
				dlg = super.onCreateDialog(id);
				break;
		}
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;
        MenuItem item;
		inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

	    // The share item stays as an always-shown action with the share icon when enabled, and is
	    // removed otherwise.
	    if (shareActionEnabled) {
		    item = menu.findItem(R.id.share);
		    if (item != null) {
			    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
	    }
	    else {
		    menu.removeItem(R.id.share);
	    }

        // refreshItem is kept for showRefreshAction and hideRefreshAction. A refresh requested
        // before the menu existed starts its spinner now.
        if (Radio74381.this.needRefreshAction) {
            Radio74381.this.refreshItem = menu.findItem(R.id.refresh);
	        if (Radio74381.this.startProgressWhenActionReady) {
		        showRefreshAction();
            }
        }
        else {
            Radio74381.this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running fetch and drops the service reference. Unbinding already happened in
		// onStop.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
        pendingItem = null;
        audioService = null;
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menuId;
        boolean handled;

        handled = false;
        menuId = item.getItemId();
		switch (menuId) {
			// The shuffle items change the mode but leave handled false, so the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items are handled only when a playlist exists; otherwise they fall
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
                // This screen reports that there is no current track to go to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
                // The scroll position is saved before the manager is asked to rebuild the list, so
                // refreshAdapter can scroll back to it.
                saveListState();
                expandPlaylist();
				Analytics.trackEvent("Radio", "Refresh", "Radio74381");
				Analytics.logEvent("Radio", "Refresh", null);
				handled = true;
				break;
			case R.id.share:
                // Uses what the service is playing when it has a track: listening_to with its
                // now-playing text, plus the item uri if shareable. Otherwise the current row's
                // label, and when all are empty the app title.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (nowPlaying.equals(getString(R.string.no_track)) == false) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    AudioItem mi = audioService.getCurrentItem();
                    if (mi != null) {
                        if (mi.isShareable()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += mi.uri;
                        }
                    }
                }
		        else if (playlist != null && playlist.getCurrentIndex() != -1) {
			        text = buildTrackLabel(playlist.getCurrentItem());
		        }
                if (text.length() == 0) {
                     text = getString(R.string.listening_to, AppTitles.getTitle(this, toolbarTheme));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                    startService(playIntent);
                }
    	        handled = true;
				break;
			default:
				break;
		}
		if (handled == false) {
			return super.onOptionsItemSelected(item);
		}
        return true;
    }

	@Override
    protected void onPause()
    {
        super.onPause();
	    // Saves the scroll row and player state each time the screen leaves the foreground.
	    saveListState();
        retained = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);

		// Fills the info dialog each time it is shown. Artist, album, year, stats and description
		// each show their heading, divider and text only when non-empty, and are hidden otherwise.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// A missing or empty title shows the no-title string instead.
					if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
						titleView.setText(getString(R.string.track_has_no_title));
					}
					else {
						titleView.setText(trackInfoTitle);
					}
				}

				View v;
				TextView view;
				v = (View)trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
					if (view != null) {
						view.setText(trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
                v = (View)trackInfoView.findViewById(R.id.album_heading);
                View albumLine = (View)trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
						view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

				v = (View)trackInfoView.findViewById(R.id.year_heading);
				View yearLine = (View)trackInfoView.findViewById(R.id.year_line);
				view = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
					if (view != null) {
						view.setText(trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				v = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
					if (view != null) {
						view.setText(trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				v = (View)trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = (View)trackInfoView.findViewById(R.id.description_line);
				view = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
					if (view != null) {
						view.setText(trackInfoDescription);
						view.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after layout, when a restored offset
                            // can take effect.
                            scrollView.post(new Runnable() {
                               @Override
                               public void run() {
                                  scrollView.scrollTo(0, trackInfoScrollY);
                               }
                            });
                        }
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		}
        else if (id == DIALOG_FETCH_TRACK_INFO) {
            // Picks the fetch path for pendingItem. Live streams request listener stats unless
            // this uri already failed, assets read metadata from the packaged file, and any other
            // item reads stream metadata from its uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream that failed before goes straight to the dialog with empty stats, so
                    // it is not requested again.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(new RemoteTrackInfoTask.ActionListener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Records the failing uri so the next request for this stream
                                // skips the stats call.
                                lastBadHtml = item.uri;

                            }
                        });
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                pendingItem = item;
                MetadataCallback listener = new MetadataCallback() {
                    @Override
                    public void onMetadataLoaded(final TrackMetadata info) { if (info == null) { onError(null); return; }
                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            // The result is posted to the main thread before dialogs and fields
                            // are touched. Artist, album, year and description come from the
                            // metadata, and the stats text is blank.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_FETCH_TRACK_INFO);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoDescription = info.description;
                                    trackInfoShoutcast = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }


                    public void onError(Exception x) {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                };

                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try {
                        String path = item.uri;
                        String folder = playlist.folder;
                        // Asset paths are relative to the playlist folder when it has one: folder
                        // "a" and uri "b.mp3" give "a/b.mp3".
                        if (folder != null && "".equals(folder) == false) {
                            path = folder + "/" + path;
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException x) {
                        x.printStackTrace();

                        currentTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

			// With no item there is nothing to fetch. The progress dialog is removed on a later
			// turn of the main loop and the case is logged.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_FETCH_TRACK_INFO);
					}
				});
			}
			Analytics.logEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public void onRequestPermissionsResult(int request, String[] permissions, int[] result) {
		// The request code is the ringtone type code chosen in requestPermission. A grant sets
		// that sound for the stored row. Pending state is cleared afterwards in every case,
		// including codes passed to the superclass.
		switch (request) {
			case 1:
				if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (result.length > 0 && result[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(request, permissions, result);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
        // On return to the screen, an expandable list follows the manager's last status: EXPANDED
        // expands again, SAVED reloads a list up to a day old, and any other status changes
        // nothing.
        if (playlistExpandable) {
	        AdHelper.reset();
            PlaylistStatus status = Radio74381_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_IN_MILLISECS);
            }
        }
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
	public Object onRetainCustomNonConfigurationInstance() {
		Object retainedObject = null;
			// Marks that state is being handed over to the next instance; onPause clears the flag.
			retained = true;
			retainedObject = super.onRetainCustomNonConfigurationInstance();
		return retainedObject;
	}

    @Override
	public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

		// An unfinished fetch is saved so onCreate knows to treat the restore as a track-info
		// restore.
		if (pendingItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedState.putString(STATE_LAST_BAD_7HTML, lastBadHtml);
        savedState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
	    // The scroll offset is read from the live view only while the dialog is shown. Otherwise
	    // no offset is saved, and onCreate falls back to 0.
	    if (showingTrackInfo && trackInfoView != null) {
		    View view = trackInfoView.findViewById(R.id.scrollview);
		    if (view != null) {
			    trackInfoScrollY = view.getScrollY();
			    savedState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
		    }
	    }
        savedState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
		savedState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		savedState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedState.putString(STATE_STATUS_TEXT, statusText);
	}

    @Override
	protected void onStart()
    {
        super.onStart();
	    playerMode = PodcastPreferences.getPlayerMode(this);

	    // Binds only when neither bound nor already binding. The START intent carries the player
	    // type so the service knows which player is asking.
	    if (playlistBound == false && playlistBinding == false) {
		    playlistBinding = true;
            Intent bindIntent = new Intent("com.mivorio.dev28487.app267985.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev28487.app267985.extra.PLAYER_TYPE", PLAYER_TYPE);
		    bindService(bindIntent, playlistConnection, Context.BIND_AUTO_CREATE);
	    }
	    if (cacheBound == false) { bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); }

	    // Each receiver is registered with LocalBroadcastManager, so only broadcasts from this
	    // process reach it. The null checks pair with onStop, which clears each field after
	    // unregistering.
	    if (audioReceiver == null) {
		    IntentFilter mediaFilter = new IntentFilter("com.mivorio.dev28487.app267985.broadcast.STATE_CHANGED");
		    mediaFilter.addAction("com.mivorio.dev28487.app267985.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    mediaFilter.addAction("com.mivorio.dev28487.app267985.broadcast.POSITION_CHANGED");
		    mediaFilter.addAction("com.mivorio.dev28487.app267985.broadcast.TRACK_CHANGED");
		    mediaFilter.addAction("com.mivorio.dev28487.app267985.broadcast.ERROR");
		    mediaFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    audioReceiver = new AudioServiceReceiver();
		    if (audioReceiver != null) {
			    broadcastManager.registerReceiver(audioReceiver, mediaFilter);
		    }

	    }

	    if (ringtoneReceiver == null) {
		    IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_SET");
		    ringtoneFilter.addAction("com.mivorio.dev28487.app267985.SetRingtoneService.ERROR");
		    ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null) {
			    broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		    }
	    }

	    if (playlistReceiver == null) {
		    IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    playlistFilter.addAction("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		    playlistFilter.addAction("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    playlistFilter.addAction("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    playlistFilter.addAction("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.broadcast.ERROR");
		    playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null) {
			    broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		    }
	    }

	    // Brings the controls up to date if the service is already bound; otherwise
	    // onServiceConnected does it.
	    refreshPlaybackUi();
    }

	@Override
	protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable && !Radio74381_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
	    if (cacheTask != null) {
		    cacheTask.cancel(true);
		    cacheTask = null;
	    }

	    if (playlistBound) {
		    unbindService(playlistConnection);
		    playlistBound = false;
		    playlistBinding = false;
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
	    // The title and seek bar views are dropped, so they are looked up again when the screen
	    // returns.
	    titleView = null;
	    seekBar = null;
	    hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
		// -1 means the swatch gave no primary color. The controls bar background then keeps its
		// color, and only the tint is applied.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
            LinearLayout appLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (appLayout != null) {
                appLayout.setBackgroundColor(toolbarColor);
            }
		}

		applyToolbarColors(primaryDarkColor);
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True for any non-null uri other than the last failing one. A null uri counts as not new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && ((url.equals(lastBadHtml) == false));
    }

	private SharedPreferences getPreferences() {
		return getSharedPreferences(PREFS_FILE_DEF, MODE_PRIVATE);
	}

	/**
	 * Applies the mode to this screen's list and to the service's list, which may be a different
	 * object, then stores the mode's name for getPlaylistMode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
		Playlist p;
		Playlist q;
		p = playlist;
		if (p != null) {
			p.shuffleMode = shuffleMode;
		}
		if (audioService != null) {
			q = audioService.getPlaylist();
		}
		else {
			q = null;
		}
		if (q != null) {
			q.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs;
		prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREFERENCE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Sets the mode on the service and on this screen's list, stores its name in preferences, and
	 * shows the optional confirmation text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		Playlist p;
		p = playlist;
		if (p != null) {
			p.repeatMode = repeatMode;
		}
		SharedPreferences prefs;
		prefs = getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor;
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFERENCE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * One Toast is reused, so quick mode changes replace the shown text instead of queueing new
	 * toasts.
	 */
	private void showToast(String text) {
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
	 * The stored preference wins. With none, the current playlist's mode is used, then the
	 * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode;
		String savedMode = getPreferences().getString(PLAYLIST_MODE_PREFERENCE_KEY, null);
		mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			else if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * True only when the service is bound and holds the same playlist as this screen, as judged by
	 * isSamePlaylist.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Lines the service's playlist position up with the freshly loaded playlist before handing it over.
	private void syncServicePlaylist(Playlist p) {
		if (audioService != null && p != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				// When the service already holds this very object there is nothing to realign. A
				// different list that is not the same playlist is left in the service untouched,
				// and the method returns without handing p over.
				if (serviceList.isSameObject((Object) playlist) == false) {
					if (serviceList.isSamePlaylist(p) == false) {
						return;
					}
					int trackIndex = serviceList.getCurrentIndex();
					// The service's index is trusted only if that row is the item it is actually
					// playing. Otherwise the current item is looked up in p, first with indexOf
					// and then by uri. An index still -1 leaves p's cursor unchanged.
					if (trackIndex == -1 || AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem()) == false) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = p.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = p.indexOfUri(audioItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (p.isValidIndex(trackIndex)) {
						p.setCurrentIndex(trackIndex);
					}
				}
				// p also takes the service's player state before the handover, so the rows draw
				// the right state.
				p.playerState = audioService.getState();
			}
			audioService.setPlaylist(p);
			audioService.playerType = PLAYER_TYPE;
		}
	}

	/**
	 * The argument is a cache record's file name, which the cache service turns into a path. An
	 * unbound cache or a null or empty name counts as missing.
	 */
	private boolean isCachedFilePresent(String uri) {
		return audioCache != null && uri != null && uri.length() > 0 && new File(audioCache.getPath(uri)).exists();
	}

	/**
	 * Moves the list cursor, then plays only if the adapter has an item at that index and the
	 * service is bound. titleView is cleared so refreshPlaybackUi takes the title from the service
	 * again. If the binding has dropped, it binds with the play intent and leaves the UI refresh
	 * to onServiceConnected.
	 */
	private void playTrack(int index) {
		RecyclerView.Adapter adapter;
		AudioItem mi;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		adapter = recycler.getAdapter();
		mi = null;
		if (adapter != null) {
			mi = (AudioItem) ((PlaylistAdapter) adapter).getItem(index);
		}
		if (mi != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoStart(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev28487.app267985.extra.TRACK_INDEX", index);
			startService(playIntent);

			titleView = null;
			if (playlistBound == false) {
				playlistBinding = true;
				bindService(playIntent, playlistConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	private void refreshPlaybackUi() {
		// Runs only for this screen's list. A position of -1 shows 0:00, and while playing
		// positionUpdater is scheduled one second later on the time view.
		if (audioService != null && isPlaylistActive()) {
			if (audioService.hasTrack()) {
				if (titleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeView != null) {
					timeView.postDelayed(positionUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing on this screen's list; in every other case play shows.
		// Exactly one of the two is visible.
		boolean showPause = playing && isPlaylistActive();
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

	private void startTimeBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	private void stopTimeBlink() {
		// Stopping the blink also makes the time visible again, since it may have stopped while
		// hidden.
		if (blinkController != null && timeView != null) {
			blinkController.stop();
			timeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetPosition() {
		// The seek bar is looked up if missing. Bar and time go back to zero even when no bar is
		// found.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private void expandPlaylist() {
        // Puts a playlist built with path and modes but no resource arrays into the manager's
        // static slot. The manager service is then asked to fill it from the four track arrays and
        // to save it afterwards, and its reply arrives as PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio74381_PlaylistManager.class);
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.path = "Radio74381/radio_playlist_267985_28487_74381";
            builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
            builder.shuffleMode = getPlaylistMode();
            builder.repeatMode = Playlist.RepeatMode.OFF;
            builder.ownerClassName = this.getClass().getName();
            Playlist p = builder
                    .build();
		Radio74381_PlaylistManager.setCurrentPlaylist(p);
            intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", R.array.Radio74381_track_files);
            intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio74381_track_titles);
            intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio74381_track_descriptions);
            intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio74381_track_types);
            intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
            intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

		showRefreshAction();
		}

	private void loadPlaylist(long maxAge) {
        // Asks the manager to load PLAYLIST_SAVE_FILE if it is at most maxAge milliseconds old.
        // The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.action.LOAD", null, this, Radio74381_PlaylistManager.class);
            intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
            intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(intent);
		}

	private void savePlaylist() {
		// The playlist reaches the manager through its static slot; the intent carries only the
		// file name.
		Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio74381.PlaylistManager.action.SAVE", null, this, Radio74381_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", PLAYLIST_SAVE_FILE);
		Radio74381_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	private void saveListState() {
		int listIndex;
		if (layoutManager != null) {
			// Stores the first fully visible row, or 0 when none is, along with the list's player
			// state and current index. refreshAdapter scrolls back to the stored row.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs;
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor;
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_KEY, listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_NAME, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the
	 * stored row and runs any pending auto-play once a playlist and the service are both present.
	 */
	private void refreshAdapter()
	{
        if (recycler == null) {
            return;
        }
        else if (recycler.getAdapter() == null) {
		recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio74381));
        }
        else {
             RecyclerView.Adapter adapter = recycler.getAdapter();
             if (adapter != null) {
                 ((PlaylistAdapter) adapter).setPlaylist(playlist);
             }
        }
	    SharedPreferences prefs;
	    prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
		    int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
			    layoutManager.scrollToPosition(listIndex);
            }
	    }

        if (playlist != null && audioService != null)
        {
		if (autoPlayTrack >= 0) {
			boolean samePlaylist;
			samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// Auto-play takes over only when the service is stopped, or paused on another list, so
			// a list playing or paused here is never restarted. The requested row is cleared in
			// both cases.
			if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else {
			// With no row requested and nothing pending, the method ends without changing
			// autoPlayPending.
			if (autoPlayPending == false) {
				return;
			}

			boolean samePlaylist;
			samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && samePlaylist == false)) {
				playTrack(0);
			}
		}

		autoPlayPending = false;
	}
    }

	private void applyToolbarColors(int color) {
		// -1 means the base color is derived from the toolbar theme's text color. If the theme
		// attribute is missing, the previous base color stays.
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				Context style = ThemeUtils.getThemedContext(this, themeResId);
				color = ThemeUtils.getTextColor(style);
				baseColor = color;
			}
		}
		else {
			baseColor = color;
		}

		// The accent is the theme's secondary color for the base, or the base itself when no theme
		// is found. Play, pause, stop, title and time all take the base color.
		accentColor = baseColor;
		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			Context style = ThemeUtils.getThemedContext(this, themeResId);
			accentColor = ThemeUtils.getSecondaryColor(style, baseColor);
		}

		ImageView view;
		view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}

        TextView tx;
        tx = (TextView)findViewById(R.id.track_title);
        if (tx != null) {
            tx.setTextColor(baseColor);
        }

        tx = (TextView)findViewById(R.id.time_current);
        if (tx != null) {
			tx.setTextColor(baseColor);
        }

		view = (ImageView)findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
		}
	}

    private void showRefreshAction() {
	    // Expands the refresh item's action view to show progress. With no item yet, the request
	    // is kept for onCreateOptionsMenu.
	    if (refreshItem != null) {
		    android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		    startProgressWhenActionReady = false;
	    }
	    else {
		    startProgressWhenActionReady = true;
	    }
    }

    private void hideRefreshAction() {

	    if (refreshItem != null) {
		android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
	    }

	    // Cleared even without a menu item, so a later menu build does not start the spinner.
	    startProgressWhenActionReady = false;

	}

    private boolean canWriteSettings() {
        boolean permitted = true;

        // Below API 23 the write-settings right needs no grant, so the method returns true there.
        if (Build.VERSION.SDK_INT >= 23) {
            permitted = Settings.System.canWrite(this);
        }

        return permitted;
    }

    private boolean hasTelephony() {
        boolean hasTelephony;
        hasTelephony = true;

        TelephonyManager telMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            // PHONE_TYPE_NONE means the device has no telephony. A missing TelephonyManager counts
            // as having it.
            if (telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

	private String ringtoneTypeName(int ringtoneType) {
		int stringResId = 0;

		// Maps a RingtoneManager type to its display name. Any other type throws
		// IllegalArgumentException.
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(stringResId);
	}

    /**
     * Clears the pending fetch at once and posts the dialog work to the main thread. Stats
     * identical to what ListenerStats.empty() returns mean no stats, giving the title alone and an
     * empty stats section.
     */
    void showTrackInfo(AudioItem trackItem, ListenerStats metaData) {
        final ListenerStats stats = metaData;
        final AudioItem item = trackItem;
        pendingItem = null;
        currentTask = null;

        if (handler != null) {
            handler.post(new Runnable () {
                @Override
                public void run() {

                    removeDialog(DIALOG_FETCH_TRACK_INFO);

                    if (stats != null && stats != ListenerStats.empty()) {

                        String seperator = System.getProperty("line.separator");

                        // The song title follows a blank line: title "A" with song "B" gives "A",
                        // two line separators, then "B".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + seperator + seperator + stats.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status reads as online. The listener, peak, max and bitrate
                        // lines follow, one per line separator.
                        trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + seperator +
                                             getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + seperator +
                                             getString(R.string.metadata_peak_listeners, stats.peakListeners) + seperator +
                                             getString(R.string.metadata_max_listeners, stats.maxListeners) + seperator +
                                             getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
					// The analytics label depends on whether the uri differs from the last stream
					// that failed.
					Analytics.logEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    static final long DAY_IN_MILLISECS = 86400000L;
	/**
	 * Stores the request, then checks storage permission. If granted, the sound is set at once and
	 * the request cleared. If a rationale is needed, it is explained first. Otherwise the system
	 * is asked directly, with the type code as request code so onRequestPermissionsResult can tell
	 * which sound to set.
	 */
	private void requestPermission(int ringtoneType, int trackIndex) {

        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio74381.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
									pendingTrackIndex = -1;
                                    break;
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
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		}
		else {
			switch (ringtoneType) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

            pendingRequestCode = -1;
			pendingTrackIndex = -1;

		}
	}

	/**
	 * Stores the request and, after the user agrees, opens the system write-settings screen for
	 * this package. onActivityResult then continues with the storage-permission step. Declining or
	 * cancelling drops the request.
	 */
	private void requestWriteSettings(int ringtoneType, int trackIndex) {
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:com.mivorio.dev28487.app267985"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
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
	 * The same listener serves both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void setRingtone(int trackNumber, int type) {
		AudioItem mi;

		// Checked in order: external storage mounted, a playlist, a valid row, not a live stream,
		// and telephony when the type is ringtone. Each failure shows its own toast. Only then is
		// SetRingtoneService started with the item, the folder and the type.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			mi = null;
			if (playlist.isValidIndex(trackNumber)) {
				mi = playlist.getItem(trackNumber);
			}

			if (mi != null) {
				if (mi.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_ITEM", mi);
					intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev28487.app267985.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTrackTitle(String statusText) {
		// The text is stored even when no title view is found, so it can still be saved and
		// compared later.
		this.statusText = statusText;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(statusText);
		}
	}

    private void setTimeText(String timeText) {
        // The time view is looked up once. While none is found the text is dropped.
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeText);
        }
    }

    /**
     * Each run flips the time text between visible and invisible; Blinker decides when it runs.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
	        if (timeView != null) {
		        timeView.setVisibility(Radio74381.this.timeVisible ? View.VISIBLE : View.INVISIBLE);
		        Radio74381.this.timeVisible = !Radio74381.this.timeVisible;
	        }
        }
    });

	/**
	 * Shows the service position and reschedules itself a second later only while the service is
	 * playing, through whichever of the seek bar or time view is present. A position of -1 shows
	 * 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {
        @Override
        public void run()
        {
	        if (audioService != null) {
		        if (seekBar != null) {
			        int position = audioService.getPosition();
			        if (position != -1) {
				        seekBar.setProgress(position);
				        setTimeText(TimeFormatter.format(position));
			        }
			        else {
				        seekBar.setProgress(position);
				        setTimeText("0:00");
			        }

			        if (audioService.isPlaying()) {
				        seekBar.postDelayed(positionUpdater, 1000L);
			        }
		        }
		        else {
			        int position = audioService.getPosition();
			        if (position != -1) {
				        setTimeText(TimeFormatter.format(position));
			        }
			        else {
				        setTimeText("0:00");
			        }

			        if (audioService.isPlaying()) {
				        timeView.postDelayed(positionUpdater, 1000L);
			        }
		        }
	        }
        }
    };

    /**
     * Builds "listening_to" text: the title with any of artist, album and year in parentheses,
     * then the uri if the item is shareable. For example, title "T", artist "A" and year "Y" give
     * "T (A, Y)". With no title the uri alone is used, and a null item gives an empty label inside
     * the wrapper.
     */
    private String buildTrackLabel(AudioItem mi) {
        String info = "";
        if (mi != null) {
	        String title = mi.title;
            if (title != null && title.length() > 0) {
	            String artist = mi.artist;
	            String album = mi.album;
	            String year = mi.year;
	            boolean hasArtist = (artist != null && artist.length() > 0);
	            boolean hasAlbum = (album != null && album.length() > 0);
	            boolean hasYear = (year != null && year.length() > 0);
	            if (hasArtist || hasAlbum || hasYear) {
		            info = title + " (";
		            if (hasArtist) {
			            info += artist;
			            if (hasAlbum) {
				            info += ", " + album;
			            }
			            if (hasYear) {
				            info += ", " + year;
			            }
		            }
		            else if (hasAlbum) {
			            info += album;
			            if (hasYear) {
				            info += ", " + year;
			            }
		            }
		            else if (hasYear) {
			            info += year;
		            }
		            info += ")";
	            }
	            else {
		            info = title;
	            }
	            if (mi.isShareable()) {
		            if (info.length() > 0) {
			            info += " ";
		            }
		            info += mi.uri;
	            }
            }
            else {
	            String url = mi.uri;
	            if (url != null && url.length() > 0) {
		            info = mi.uri;
	            }
            }
        }

	    info = getString(R.string.listening_to, info);

        return info;
    }

	/**
	 * More context-menu group ids for actions whose entries come from outside this class;
	 * onContextItemSelected switches on them as well.
	 */
	static private final int AUDIO_DOWNLOAD_GROUP_ID = 11;
	static private final int AUDIO_DOWNLOAD_ONLY_GROUP_ID = 12;
	static private final int AUDIO_CANCEL_DOWNLOADING_GROUP_ID = 13;
	static private final int AUDIO_GROUP_ID = 14;
	static private final int AUDIO_PLAY_GROUP_ID = 15;
	static private final int AUDIO_PAUSE_GROUP_ID = 16;
	static private final int AUDIO_STOP_GROUP_ID = 17;
	static private final int AUDIO_RESET_GROUP_ID = 18;
	static private final int AUDIO_DELETE_CACHED_GROUP_ID = 19;

    /**
     * Dialog ids for showDialog. onCreateDialog builds and onPrepareDialog fills the dialog for
     * each.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_FETCH_TRACK_INFO = 3;

}
