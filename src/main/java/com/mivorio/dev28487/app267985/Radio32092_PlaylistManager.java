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
import com.mivorio.dev28487.app267985.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous playlist requests
 * (load, expand, save, cancel) in a service on a separate handler thread.
 */
public class Radio32092_PlaylistManager extends IntentService {
	/**
	 * The current playlist (e.g. as loaded or expanded) - passed via a static
	 * variable rather than via an Intent.
	 */
	private static Playlist loadedPlaylist;
	/** Current loader (allows load to be cancelled) */
	private volatile PlaylistLoader loader;
	/** Expander (allows expand to be cancelled) */
	private volatile PlaylistBuilder expander;
	/** Current status of this PlaylistManager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/** Instance of LocalBroadcastManager */
	private LocalBroadcastManager broadcaster;
	/** Indicates that the current load/expand has been cancelled... */
	private volatile boolean cancelled;

	/**
	 * The name passed to IntentService names its single worker thread, on which every queued
	 * intent is handled one at a time.
	 */
	public Radio32092_PlaylistManager() {
		super("Radio32092_PlaylistManager");
	}

	/**
	 * Create an Intent that should be used to kick off a playlist load using the
	 * PlaylistManager class.
	 *
	 * @param packageContext the calling Context
	 * @param filename
	 *
	 * @return Intent instance
	 */
	static Intent createLoadIntent(Context packageContext, String filename) {
		// This action string must match the LOAD check in onHandleIntent. The explicit component
		// means only this service receives the intent.
		Intent intent = new Intent("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.action.LOAD", null,
				packageContext, Radio32092_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check, so the playlist is always re-loaded
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when loading is cancelled, fails, is stale or is not found, or on an
	 * IOException. On cancel or a non-throwing failure the status is left as the caller set it
	 * (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can cancel it from the main thread while
		// this worker thread is still loading.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is captured before loading, so time spent loading does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// Did we get cancelled while loading? If not proceed...
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled (or unable to load) - either way we
					// cannot continue at this point...
					return playlist;
				}
				// Example: with a timestamp 90,000 ms before now and a max age of 60,000, the
				// playlist is STALE. A negative age means the timestamp is in the future, which
				// also counts as stale. A max age of 0 or less skips the check.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// the playlist is too old...
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told only about a fresh load, never about a stale or failed one.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch: FileNotFoundException is a
				// subclass, and the reverse order does not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Get the playlist status as currently stored in the shared preferences.
	 *
	 * @param wrapper
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = wrapper.getSharedPreferences(
				"com.mivorio.dev28487.app267985.Radio32092.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			String value = sharedPref.getString("STATUS", status.name());
			// valueOf throws IllegalArgumentException if the stored text no longer names a
			// PlaylistStatus constant, e.g. after a constant is renamed.
			status = PlaylistStatus.valueOf(value);
		}
		// All done..
		return status;
	}

	/**
	 * Get the prefix used to construct manager action constants.
	 *
	 * @return
	 */
	public static String getActionPrefix() {
		// Every action string used by this class starts with this prefix.
		return "com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.";
	}

	/**
	 * Set the static loaded Playlist variable.
	 *
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		// Static, so the playlist outlives any one service instance and is shared with callers in
		// the same process.
		loadedPlaylist = playlist;
	}

	/**
	 * Save the given playlist to disk.
	 *
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// We require good values to proceed...
		if (playlist == null || filename == null || "".equals(filename)) {
			// A null playlist, a null filename or an empty filename all end as ERROR_SAVING.
			// broadcastError omits the filename extra when it is null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast the fact that we've successfully saved that
			// playlist...
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
			// SAVED was committed before this send, so a receiver calling getStatus already sees
			// it.
			broadcaster.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			// catch printStackTrace + fall through to ERROR_SAVING...
			e.printStackTrace();
		}
		// Reached only when save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the status in this service and also save to shared preferences...
	 *
	 * @param status the PlaylistStatus to store
	 */
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so getStatus from another component sees the new value as
		// soon as this returns. The preferences name must match the one in getStatus.
		this.status = status;
		SharedPreferences sharedPref = getSharedPreferences(
				"com.mivorio.dev28487.app267985.Radio32092.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// Commit immediately...
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error via local broadcast intent (and the current status).
	 *
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		// The STATUS extra carries the current field, so callers set the status before calling
		// this.
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Get the static loaded Playlist instance.
	 *
	 * @return
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * This method indicates whether we are currently running an expand task.
	 *
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than a field, so it works without a service instance.
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * This method indicates whether we are currently running an load or expand task.
	 *
	 * @param context
	 * @return
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * This method indicates whether we are currently running a save or expand task.
	 *
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Initialise data that we keep around for the lifetime of this service...
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created here because onCreate runs before any intent reaches onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * On destroy cancel the loader and expander if they are active.
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A running save is never interrupted. Only loads and expands are cancelled.
		if (status == PlaylistStatus.SAVING) {
			// A running save is left alone...
		} else if (loader != null && (loader.isRunning() || loader.isPending())) {
			// Not saving so just cancel any loading...
			loader.state = LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Cancel any expanding...
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handle the requests in a background (Service) thread.
	 *
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// CANCEL does nothing here, because onStartCommand has already acted on it before it was
		// queued.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.action.LOAD".equals(action)) {
				// Retrieve filename:
				setStatus(PlaylistStatus.LOADING);
				// Intents from createLoadIntent carry a max age of 0. Without the extra the
				// default is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final String filename = intent.getStringExtra(
						"com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
				// Default max age is one day
				final long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filename != null && !"".equals(filename)) {
					// After loading, any cancel signal (the flag, the loader or an expander) wins
					// over the result, even when a playlist was loaded.
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Did we get cancelled while loading?
					if (this.cancelled || (loader != null && loader.isCancelled())
							|| (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// Otherwise this means we have completed loading - broadcast relevant info as
					// required...
					if (playlist != null) {
						// Broadcast the fact that we've successfully loaded that playlist...
						Intent intentResult;
						intentResult = new Intent();
						intentResult.setAction(
								"com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						// Cache in service (for easy access)
						loadedPlaylist = playlist;
						intentResult.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
						intentResult.putExtra(
								"com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						// loadedPlaylist is assigned before this send, so a receiver can read it
						// through getLoadedPlaylist.
						broadcaster.sendBroadcast(intentResult);
					} else {
						// Broadcast that no playlist was loaded (with the current status)...
						Intent intentResult = new Intent();
						intentResult.setAction(
								"com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intentResult.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS gives the reason for the failure: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed without throwing.
						intentResult.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS",
								status.name());
						intentResult.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(intentResult);
					}
				} else {
					// Not able to load since we are missing some
					// important parameters...
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			} else if ("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				// Access the static loaded list (should already be loaded by
				// this point)
				final Playlist list = loadedPlaylist;
				// EXPAND requires an earlier successful LOAD, or a playlist set through
				// setLoadedPlaylist.
				if (list == null) {
					// Error - nothing to expand...
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				// Store our values for later...
				String playlistId = list.id;
				// filesResId should point to String[]...
				final int filesResId = intent.getIntExtra(
						"com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", 0);
				// titlesResId should point to String[]...
				final int titlesResId = intent.getIntExtra(
						"com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", 0);
				// descsResId should also point to String[]...
				final int descsResId = intent.getIntExtra(
						"com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				// track types should also point to String[]...
				final int trackTypesResId = intent.getIntExtra(
						"com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra(
						"com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
				// autoSave is false when the extra is absent. A null filename passes the empty
				// check, and savePlaylist then rejects it with ERROR_SAVING.
				boolean autoSave = (!"".equals(filename) && intent.getBooleanExtra(
						"com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				Playlist expanded = null;
				// Check if we've already been cancelled... (e.g.
				// immediately after load)
				if (this.cancelled) {
					// Pre-expand cancel...
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
				} else {
					// Try to expand the loaded playlist...
					Resources res = this.getResources();
					if (res != null) {
						// allow cancelling of running Expander task...
						this.expander = new PlaylistBuilder(list.id,
								list.name);
						if (expander != null) {
							// All four resource-id extras are required. The default 0 is never a
							// valid resource id, and getStringArray throws
							// Resources.NotFoundException for it.
							String[] fileUris = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// Push the necessary attributes from the loaded list
							// into the expander obj.
							expander.type = list.type;
							expander.source = list.source;
							expander.version = list.version;
							expander.options = list.options;
							// Add the tracks and build (the build checks the
							// expand status to allow it to abort if requested)...
							expanded = expander.addTracks(fileUris, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				// Did we get cancelled while expanding?
				if (this.expander != null && this.expander.isCancelled()) {
					// A cancel on the builder wins even if build returned a playlist.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				} else if (expanded != null) {
					// Otherwise this means we have completed
					// expanding - broadcast relevant info as required...
					this.setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(list);
					// Broadcast the fact that we've successfully expanded that
					// playlist...
					Intent intentResult;
					intentResult = new Intent();
					intentResult.setAction(
							"com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					intentResult.addCategory(Intent.CATEGORY_DEFAULT);
					// cache the expanded playlist in this service
					loadedPlaylist = expanded;
					intentResult.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID",
							expanded.id);
					// loadedPlaylist now holds the expanded list for receivers of this broadcast.
					// An autosave then moves the status on to SAVING, then SAVED or ERROR_SAVING.
					broadcaster.sendBroadcast(intentResult);
					// Now check if we should also save...
					if (autoSave) {
						// Autosave after expanded...
						savePlaylist(expanded, filename);
					}
				} else if (!this.cancelled) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else if ("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.action.SAVE".equals(action)) {
				// Save Playlist task...
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
				// Saves whatever loadedPlaylist holds at this moment, loaded or expanded. A null
				// playlist gives ERROR_SAVING.
				this.savePlaylist(loadedPlaylist, filename);
			} else if ("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * This method intercepts the onStartCommand() method (of superclass Service) so that a
	 * cancel request is handled before any queued intent.
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so CANCEL reaches the running task
		// instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev28487.app267985.Radio32092.PlaylistManager.action.CANCEL".equals(action)) {
				// We need to CANCEL the current task...
				// Set the flag first, & then try and cancel the loader/expander...
				cancelled = true;
				// The flag is set first, so a task between steps sees the cancel even when no
				// loader or expander exists yet.
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Now stop service
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
