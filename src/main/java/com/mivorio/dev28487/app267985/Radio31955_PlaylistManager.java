/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and announces each outcome through LocalBroadcastManager broadcasts that carry a filename, a
 * playlist id or a status name. Progress is kept both in the volatile status field and in a
 * private SharedPreferences entry, so the static readStatus helpers can answer from any
 * ContextWrapper without a service instance. A loaded or expanded playlist replaces the static
 * currentPlaylist, which getCurrentPlaylist and setCurrentPlaylist share. A CANCEL request is
 * handled in onStartCommand on the main thread, where it sets flags that the worker checks after
 * loading or building.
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

/**
 *
 * This is basically a wrapper for {@link Playlist.PlaylistLoader} and {@link
 * Playlist.PlaylistBuilder}. It tracks when a playlist is being loaded in the background,
 * cancels loading as required, and broadcasts updates that a playlist is available for use. It also
 * tracks the current state of the in-memory playlist, maintaining that between Activity Starts and
 * Stops.
 *
 */
public class Radio31955_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from PREFIX, but extras use EXTRA_PREFIX, so senders
     * and receivers must use these constants rather than rebuilding the strings.
     */
    private static final String PREFIX = "com.mivorio.dev28487.app267985.Radio31955.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.mivorio.dev28487.app267985.PlaylistManager.";

    /**
     * Names the private preferences file that holds only the STATUS key written by setStatus.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev28487.app267985.Radio31955.PlaylistManager";

    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL request and checked by the load and expand paths once their work returns.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives a single service instance; it is replaced, never edited, on
     * each successful load or expand.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public Radio31955_PlaylistManager() {
        super("Radio31955_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * Loading is not cancelled while saving.
         */
        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader field holds the saving loader (savePlaylist reassigns it),
            // so cancelling it here would abort the save.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
        // a load or expand that is still running instead of waiting behind it.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Get a handle onto the current Playlist. This shouldn't be cached as it will be replaced when
     * it's updated.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        Radio31955_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus call even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; stored values come from name() in
     * setStatus, so valueOf maps them back to the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus foundStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREFERENCE_KEY_STATUS)) {
                foundStatus = PlaylistStatus.valueOf(
                        sp.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return foundStatus;
    }

	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio31955_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check and accept a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't bother checking
		return intent;
	}

	/*
	 * Handles the load, expand and save requests on the service's worker thread.
	 */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a file may be one day old; a file written 25 hours ago gives
                // age 90000000 > 86400000, so it is STALE and a NOT_LOADED broadcast follows.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                Playlist pl = null;
                if ((filename != null) && !"".equals(filename)) {
                    pl = loadPlaylist(filename, maxAge);
                    // If any cancel flag is set, a playlist that did load is dropped,
                    // currentPlaylist is left unchanged, and CANCELLED_LOADING is reported
                    // instead.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (pl != null) {
                            if (pl != null) {
                                final Intent i = new Intent();
                                i.setAction(BROADCAST_PLAYLIST_LOADED);
                                i.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending so receivers that call
                                // getCurrentPlaylist already see the new playlist.
                                currentPlaylist = pl;
                                i.putExtra(EXTRA_FILENAME, filename);
                                i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(i);
                            }
                        } else {
                            // The broadcast carries whatever status loadPlaylist left behind, for
                            // example STALE, NOT_FOUND or ERROR_LOADING.
                            final Intent f = new Intent();
                            f.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            f.addCategory(Intent.CATEGORY_DEFAULT);
                            f.putExtra(EXTRA_STATUS, status.name());
                            f.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(f);
                        }
                    } else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
                    }
                } else {
					// Reached for a null or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Taken into a local so a concurrent setCurrentPlaylist cannot swap the source
                // playlist during expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four ids must name string-array resources; a missing extra yields 0,
                    // which is not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder starts from the current id and name, and the copied
							// fields below keep the source playlist's metadata on the expanded
							// one.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.descriptionUrl = playlist.descriptionUrl;
								expander.shoutcastUrl = playlist.shoutcastUrl;
								expander.lastUpdated = playlist.lastUpdated;
								expander.randomSeed = playlist.randomSeed;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
                    }
                    // A builder cancelled by CANCEL or onDestroy ends the request here, so no
                    // EXPANDED broadcast or save happens.
                    if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
                    }
                    if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(i);
                        }
						// Saving comes after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
                    }
                    else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
                    }
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

	/**
	 * Stores the status in the field and in shared preferences, so that it can be read back
	 * when the app is restored.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so a readStatus call on another thread sees the new value
		// as soon as this returns.
		status = newStatus;
		SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(PREFERENCE_KEY_STATUS, newStatus.name());
				ed.commit();
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before opening, so the age is measured from when the request
                // began.
                long currentMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
					pl = null;
                }
                else {
					// A timestamp 2 hours old gives age 7200000, inside the default 86400000, so
					// the file is FRESH; a timestamp in the future gives a negative age and counts
					// as STALE unless maxAge <= 0.
					long age = currentMillis - loader.timestamp;
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        pl = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(pl);
                    }
                    else {
						setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
                pl = null;
            } catch (IOException e) {
                e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
                pl = null;
            }
        }
		return pl;

	}

    private void savePlaylist(Playlist pl, String filename) {
        boolean saved = false;
        if ((pl != null) && ((filename != null) && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy leaves it alone while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
					setStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
					saved = false;
                }
                if (saved) {
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(i);
                }
            }
        }
		// Any path that did not save, including a null playlist or an empty filename, ends in
		// ERROR_SAVING and an error broadcast.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
	 * Broadcasts an error with the current status and, where given, the filename and the
	 * playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read when the broadcast is sent, so callers set the status before
		// calling this method.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

}
