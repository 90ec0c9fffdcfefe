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
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * The status is mirrored to shared preferences so other components can read it through the static
 * readers without binding. currentPlaylist is static, so it outlives this service instance.
 */
public class Radio74377_PlaylistManager extends IntentService {
    /**
     * Actions and broadcasts share this prefix, but the extras use EXTRA_ID_PREFIX, which has a
     * different middle segment. Receivers must use these constants rather than rebuild the
     * strings.
     */
    static final String BROADCAST_ID_PREFIX = "com.mivorio.dev28487.app267985.Radio74377.PlaylistManager.";
    static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ID_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ID_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ID_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ID_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ACTION_PLAYLIST_ERROR = BROADCAST_ID_PREFIX + "broadcast.ERROR";

    static final String ACTION_LOAD_PLAYLIST = BROADCAST_ID_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND_PLAYLIST = BROADCAST_ID_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST = BROADCAST_ID_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL_PLAYLIST = BROADCAST_ID_PREFIX + "action.CANCEL";

    // Name of the shared preferences holding the status
    private static final String PREFERENCES_NAME = "com.mivorio.dev28487.app267985.Radio74377.PlaylistManager";

    private static final String EXTRA_ID_PREFIX = "com.mivorio.dev28487.app267985.PlaylistManager.";
    private static final String EXTRA_FILES_RES_ID = EXTRA_ID_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_ID_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ID_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACKTYPES_RES_ID = EXTRA_ID_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = EXTRA_ID_PREFIX + "extra.STATUS";
    static final String EXTRA_FILENAME = EXTRA_ID_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ID_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_ID_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ID_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // The current playlist
    private static Playlist currentPlaylist;

    // Playlist loading and building
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and cancel
     * them while onHandleIntent is still using them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;

    // Status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Broadcasts
    private LocalBroadcastManager broadcastManager;

    // Cancel loading/expanding/saving
    private volatile boolean cancelled = false;

    /**
     * The name is used for the worker thread.
     */
    public Radio74377_PlaylistManager() {
        super("Radio74377_PlaylistManager");
    }

/*
 * MARK:-
 * MARK: Accessors
 */

    public static String getBroadcastIdPrefix() {
        return BROADCAST_ID_PREFIX;
    }

    /**
     * Returns UNKNOWN when nothing was stored yet. Enum.valueOf throws IllegalArgumentException if
     * the stored name is no longer a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Reads the persisted value, which stays after the service stops. A run that never reached a
     * later status still reads LOADING or EXPANDING here.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    @SuppressWarnings("UnusedDeclaration")
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Allow the current playlist to be set without using the PlaylistManager
    // but the whole point of the PlaylistManger is to load and expand playlists
    // in the background so this should only be used in special circumstances
    @SuppressWarnings({"JavaDoc", "UnusedDeclaration"})
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

/*
 * MARK:-
 * MARK: Intent Builders
 */

    /**
     * Creates an intent to load a playlist from a file.
     * <p/>
     *
     * @param context    Context
     * @param fileName   Filename of the playlist file to read
     */
    static Intent intentLoadPlaylist(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio74377_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadFromFile. The one-day default applies only
        // when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

/*
 * MARK:-
 * MARK: Construction
 */

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel reaches an operation
     * still running on the worker thread. super still queues the cancel intent, and onHandleIntent
     * ignores it. cancelled is never set back to false in this instance.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // cancel any running operation
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // flag operation as cancelled
                cancelled = true;
                // cancel playlist loading?
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                // cancel playlist expansion?
                if (builder != null) {
                    builder.cancel();
                }
                // stop the service
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A save is left running because savePlaylist reuses the loader field. Cancelling it while the
     * status is SAVING would abort the write.
     */
    @Override
    public void onDestroy() {
        // cancel loading
        // (but not saving)
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // cancel expanding
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Load the playlist and if everything went ok send the PLAYLIST_LOADED broadcast action
                // Determine the file to load
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    // attempt to load the file
                    Playlist playlist = loadFromFile(filename, maxAgeMilliSecs);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is discarded. CANCELLED_LOADING then overwrites whatever status
                    // loadFromFile set.
                    if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
                        // Loading/expanding the playlist was cancelled
                        // Notify client
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // The playlist was loaded successfully
                            // Notify client
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so a receiver calling
                            // getCurrentPlaylist sees this playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // An error occurred loading playlist
                        // Notify client
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                        // This is the status loadFromFile left: NOT_FOUND, STALE or ERROR_LOADING,
                        // or still LOADING when the loader ended failed.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // No file to load
                    // Notify client
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expand the playlist and send the PLAYLIST_EXPANDED broadcast action
                setStatus(PlaylistStatus.EXPANDING);
                // Expands the static playlist set by an earlier load or by setCurrentPlaylist, not
                // one passed in the intent.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each id must name a string-array resource. A missing extra gives 0, for
                    // which Resources.getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    if (cancelled) {
                        // Operation was cancelled
                        // Notify client
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Create builder
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (builder != null) {
                                // Expand playlist
                                // Load data arrays
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                builder.author = playlist.author;
                                builder.category = playlist.category;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Checked after build, so a playlist built before the cancel landed is
                    // discarded and currentPlaylist is kept.
                    if (builder != null && builder.isCancelled()) {
                        // Operation was cancelled
                        // Notify client and exit
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            // Notify client
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // From here on, ACTION_SAVE_PLAYLIST saves the expanded list.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save the expanded playlist?
                        if (saveAfterExpanding) {
                            // savePlaylist replaces EXPANDED with SAVING, then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        // An error occurred building expanded playlist
                        // Notify client
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There is no playlist to expand
                    // Notify client
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Save the current playlist
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // This was handled in onStartCommand
            }
        }
    }

/*
 * MARK:-
 * MARK: Helpers
 */

    /**
     * Load playlist from the playlist file.
     *
     * @param filename         Filename of playlist file
     * @param maxAgeMilliSecs  Maximum file age for file to be valid
     * @return The playlist (or <code>null</code> if something goes wrong)
     */
    private Playlist loadFromFile(final String filename, long maxAgeMilliSecs) {
        // make sure a loader has been created
        // (so we can be sure we can be cancelled)
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }

        // use a loader to load the playlist stream
        Playlist playlist = null;
        // Assigned only in the catch blocks; every successful path returns from inside the try.
        PlaylistStatus newStatus;
        // Age is measured from the time taken before the load. A file time in the future gives a
        // negative age and counts as stale. Example: with max 86,400,000 and a file written 25
        // hours earlier, the age is 90,000,000, so the result is STALE. A max of 0 or less accepts
        // any age.
        try {
            // current time
            long currentTimeMilliSecs = System.currentTimeMillis();

            // load the playlist
            loader.open(this, filename);

            // make sure loading wasn't cancelled or terminated
            if (!(loader.isCancelled() || loader.hasFailed())) {
                // work out the file age
                long ageMilliSecs = currentTimeMilliSecs - loader.timestamp;
                // if the file is too old then don't use it
                if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                    // update the status
                    setStatus(PlaylistStatus.STALE);
                    // The caller then sends PLAYLIST_NOT_LOADED with status STALE.
                    return null;
                }

                // build the playlist object
                playlist = loader.readPlaylist(this);

                // notify success
                setStatus(PlaylistStatus.FRESH);

                // This runs before the caller's cancel check, so AudioService can receive a
                // playlist that the caller then reports as cancelled.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }

            // the loading was cancelled or terminated for some reason
            return playlist;
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so it must be caught first to report
            // NOT_FOUND.
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            // notify client of error
            newStatus = PlaylistStatus.ERROR_LOADING;
        }

        // update the status
        setStatus(newStatus);

        // Reached only from the catch blocks, so playlist is always null here.
        return playlist;
    }

    /**
     * Save a playlist to a file
     *
     * @param playlist  Playlist to save
     * @param filename  Filename of playlist file
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // make sure a loader has been created
            // (so we can be sure we can be cancelled)
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a later cancel targets this save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            // use a playlist loader to save the playlist
            try {
                loader.save(this, filename);
                // notify success
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here skips the error path below.
                return;
            } catch (IOException e) {
                // Falls through to ERROR_SAVING and an error broadcast.
                e.printStackTrace();
            }
        }
        // notify client of error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the playlist loading and expanding status.
     *
     * @param status  New status
     */
    private void setStatus(final PlaylistStatus status) {
        // update the status value
        this.status = status;

        // update the status cache
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The field is updated first for broadcastError. commit writes synchronously, so
        // readStatus in another component sees the new value once this returns.
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message.
     *
     * @param filename    Filename to add as extra to the broadcast
     * @param playlistId  PlaylistId to add as extra to the broadcast
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // Reports the current status field, so every caller sets the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
