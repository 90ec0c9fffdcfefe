/*
 * Loads, expands and saves a playlist on IntentService's single worker thread and reports each
 * outcome by local broadcast. Callers send LOAD, EXPAND, SAVE or CANCEL intents. onStartCommand
 * handles CANCEL on the calling thread by setting the volatile cancelled flag and cancelling the
 * current loader or builder, while onHandleIntent runs the other actions. Every status change goes
 * through setStatus, which also writes it to shared preferences so the static isLoading,
 * isExpanding and isBusy helpers can read it from any context. The last loaded or expanded
 * playlist lives in a static field that EXPAND and SAVE read, so a successful LOAD or a
 * setLoadedPlaylist call must come before them.
 */
package com.mivorio.dev28487.app267985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev28487.app267985.Playlist.PlaylistBuilder;
import com.mivorio.dev28487.app267985.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio37639_PlaylistManager extends IntentService {
	/**
	 * Also used as the shared-preferences file name, so the persisted status is keyed under this
	 * action prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev28487.app267985.Radio37639.PlaylistManager"; 
	private static final String PREFS_NAME = ACTION_PREFIX;
	private static final String STATUS_KEY = "STATUS";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast"; 
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR";
	/**
	 * Extras use a different prefix from the actions and broadcasts, so receivers must use these
	 * keys and not ones built from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev28487.app267985.PlaylistManager";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";  
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	/**
	 * Always changed through setStatus so the field and the stored preference stay in step;
	 * broadcasts read the field when they send.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	/**
	 * Set only in onStartCommand and never cleared, so once a cancel arrives every later intent
	 * handled by this instance also sees it.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist stays available to getLoadedPlaylist after this service instance is
	 * destroyed; it is replaced only on a successful load or expand, or by setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;
	public Radio37639_PlaylistManager() {
		super("Radio37639_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Leaves the loader alone while status is SAVING, because savePlaylist reuses
		// playlistLoader to write the file and marking it cancelled could cut the save short.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null &&
			(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null &&
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * Passes a max age of 0, which makes loadPlaylist skip the age check, so loads started here
	 * never end STALE; without this extra onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio37639_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the parsed playlist or null and records why through setStatus. If the loader reports
	 * cancelled or failed after open, nothing is set, so status stays LOADING. Staleness example:
	 * maxAge 86400000 and a timestamp 90000000 ms before now gives age 90000000 > 86400000, so
	 * STALE and null; a timestamp after now gives a negative age, which is also treated as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before open so that the time spent opening does not count toward the
				// playlist's age.
				long creationTime = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					long age = creationTime - playlistLoader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before onHandleIntent
					// publishes it to loadedPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status stored by setStatus and returns UNKNOWN when no status was ever written.
	 * valueOf throws on a string that is not an enum name, but setStatus only writes name()
	 * values.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains(STATUS_KEY)) {
				result = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			} 
		}
		return result;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Sends the current status name so receivers can tell which failure happened; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void setStatus(PlaylistStatus status) {

		// set status
		this.status = status;
		// commit() writes synchronously, so by the time a broadcast follows, other components
		// calling readStatus already see the new value.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE); 
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// Commit the edits!
				editor.commit();
			}
		}
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// get status
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading as well, while isBusy counts SAVING and EXPANDING; all three
	 * read the stored value, which remains after the service stops.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		// get status
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper contextWrapper) {
		// get status
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// set status
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading entirely and is reported as ERROR_LOADING
				// with a generic error broadcast.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel signal turns the result into CANCELLED_LOADING, overriding
					// whatever status loadPlaylist set, even if a playlist was read.
					if (!cancelled &&
						(playlistLoader == null || !playlistLoader.isCancelled()) && 
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loadedIntent);
							}
						} else {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the
							// loader failed without throwing, so receivers can choose how to
							// react.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// set status
				setStatus(PlaylistStatus.EXPANDING);

				// Works from a snapshot of the static playlist, so a setLoadedPlaylist call during
				// expansion does not change the source being expanded.
				Playlist overview = loadedPlaylist;
				if (overview != null) {
					String overviewId = overview.id;
					Playlist playlist = null;
					// Each resource id defaults to 0 when absent; the four string arrays are
					// passed together to addTracks.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the save flag set
					// savePlaylist still runs and then reports ERROR_SAVING because it rejects a
					// null name.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);  
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, overview.id);
					} else if (overview != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new PlaylistBuilder(overview.id, overview.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The builder starts with only the overview's id and name, so the
								// remaining metadata is copied over by hand before the tracks are
								// added.
								playlistExpander.description = overview.description;
								playlistExpander.artwork = overview.artwork;
								playlistExpander.author = overview.author;
								playlistExpander.category = overview.category;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building so a cancel that arrives during addTracks takes
					// precedence over a playlist that was still produced.
					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, overviewId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the overview, not the expanded playlist that
						// replaces loadedPlaylist just below.
						AudioService.onPlaylistExpanded(overview);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, overviewId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// set status
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is currently loaded; a null playlist or filename ends in
				// ERROR_SAVING through savePlaylist.
				Playlist playlist = loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Sets SAVING again because the expand path reaches here from EXPANDED; this also keeps
	 * onDestroy from cancelling the loader during the write. Exactly one of the SAVED or error
	 * broadcasts is always sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is stored in the shared field, so a cancel or onDestroy during the save
			// acts on this writer.
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					success = true;
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
