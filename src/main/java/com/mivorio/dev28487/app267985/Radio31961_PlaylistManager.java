/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a PlaylistStatus to private
 * SharedPreferences so the static getStatus helpers can report progress. onHandleIntent dispatches
 * on the action. LOAD reads a file through a PlaylistLoader and checks its age. SAVE writes the
 * shared currentPlaylist. EXPAND builds a new playlist from four string-array resources and can
 * save it afterwards. Cancel requests are handled in onStartCommand, which runs on the main thread
 * before the intent is queued, so it can flag the loader or builder that onHandleIntent is still
 * using; the volatile fields carry those flags between the two threads.
 */
package com.mivorio.dev28487.app267985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio31961_PlaylistManager extends IntentService {

	/**
	 * Each action is the prefix plus a suffix; for example, ACTION_LOAD becomes
	 * "com.mivorio.dev28487.app267985.Radio31961.PlaylistManager.action.LOAD".
	 */
	public static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
	public static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED	 = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extras use a prefix that differs from the action prefix, so senders must use these constants
	 * rather than building keys from getActionPrefix().
	 */
	public static final String EXTRA_FILENAME               = "com.mivorio.dev28487.app267985.PlaylistManager" + ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS      = "com.mivorio.dev28487.app267985.PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID            = "com.mivorio.dev28487.app267985.PlaylistManager" + ".extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID           = "com.mivorio.dev28487.app267985.PlaylistManager" + ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID          = "com.mivorio.dev28487.app267985.PlaylistManager" + ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID    = "com.mivorio.dev28487.app267985.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID     = "com.mivorio.dev28487.app267985.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING   = "com.mivorio.dev28487.app267985.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS                 = "com.mivorio.dev28487.app267985.PlaylistManager" + ".extra.STATUS";
	
	public static final String PREF_STATUS_KEY = "STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev28487.app267985.Radio31961.PlaylistManager";
	
	/**
	 * Static, so all instances and static callers share it; SAVE and EXPAND read it, and a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The worker thread writes these, and onStartCommand and onDestroy read them on the main
	 * thread. playlistFile holds the loader for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing resets this flag, so once set it marks every later LOAD or EXPAND handled by the
	 * same instance as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio31961_PlaylistManager() {
		super("Radio31961_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; stored values are always enum names
	 * written by setStatus, so valueOf can parse them.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS_KEY)) {
			String statusName = preferences.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * A max age of 0 tells loadPlaylist to accept the file at any age; without this extra,
	 * onHandleIntent would default to 86400000 ms (24 hours).
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio31961_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The cancel intent is still passed to super below, so it is queued and later reaches
			// the empty ACTION_CANCEL branch in onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = com.mivorio.dev28487.app267985.Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a running or pending expand is cancelled in
		// every case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.state = com.mivorio.dev28487.app267985.Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation from any of the three sources takes precedence over the result,
					// so a loaded playlist is neither broadcast nor made current.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							notifyPlaylistLoaded(filename, playlist);
						} else {
							// A null result covers STALE, NOT_FOUND, ERROR_LOADING, or a cancelled
							// or failed open; the broadcast carries whatever status loadPlaylist
							// left.
							notifyPlaylistNotLoaded(filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist ends as ERROR_SAVING inside savePlaylist.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist;
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = source.id;
				// Callers must supply all four array resource ids, because 0 is not a valid
				// resource for getStringArray.
				int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				playlist = null;
				// A cancel that arrived before this point skips building altogether.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
				} else {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(fileResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.creator = source.creator;
							playlistExpander.info = source.info;
							playlistExpander.annotation = source.annotation;
							playlistExpander.image = source.image;
							playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The earlier cancel already set CANCELLED_EXPANDING and broadcast it, so this
				// check keeps it from being reported twice.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// The cancel was reported above.
				} else if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist before notifyPlaylistExpanded
						// replaces currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(source);
						notifyPlaylistExpanded(playlist);
						if (savePlaylist) {
							// The save runs after the broadcast, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The loader is stored in playlistFile so that a cancel can reach it while open is running. If
	 * the loader reports cancelled or failed, the method returns null and the status stays
	 * LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					return playlist;
				}
				// The time is taken before open. For example, with maxAge 86400000 a timestamp one
				// hour old gives an age of 3600000, which is FRESH, and a timestamp two days old
				// is STALE. A negative age, from a timestamp later than now, is also STALE unless
				// maxAge is 0 or less.
				final long age = now - playlistFile.timestamp;
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					playlist = playlistFile.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// The SAVING status set here makes onDestroy leave the saving loader running.
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * currentPlaylist is set before the broadcast, so receivers that call getCurrentPlaylist see
	 * the new playlist.
	 */
	private void notifyPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void notifyPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and the other load outcomes apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void notifyPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Updates the instance field and commits synchronously to preferences, so a getStatus call
	 * from another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS holds the status at the time of the call, so callers set the status first;
	 * filename and playlist id are added only when they are non-null.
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
	
	/**
	 * Public and static because the static action and broadcast constants are built from it during
	 * class initialisation.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev28487.app267985.Radio31961" + ".PlaylistManager" + ".";
	}
	
}
