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
 * An {@link IntentService} subclass for managing Playlist loading, saving, expanding, etc.
 */
public class Radio31954_PlaylistManager extends IntentService {
    public Radio31954_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio31954_PlaylistManager");
    }

    /**
     * Differs from PREFS_NAME by the trailing dot, so used as a preferences name it selects a
     * different file from the status one.
     */
    public static String getPrefsName() { return "com.mivorio.dev28487.app267985.Radio31954.PlaylistManager."; }

    /** Intent action for CANCEL. */
    public static final String ACTION_CANCEL = "com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.action.CANCEL";

    /** Intent action for LOAD. */
    public static final String ACTION_LOAD = "com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.action.LOAD";
    /** Intent action for EXPAND. */
    public static final String ACTION_EXPAND = "com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.action.EXPAND";
    /** Intent action for SAVE. */
    public static final String ACTION_SAVE = "com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.action.SAVE";


    /** Intent broadcast for PLAYLIST LOADED. */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /** Intent broadcast for PLAYLIST NOT LOADED. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /** Intent broadcast for PLAYLIST EXPANDED. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /** Intent broadcast for PLAYLIST SAVED. */
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /** Intent broadcast for Error. */
    public static final String BROADCAST_ERROR = "com.mivorio.dev28487.app267985.Radio31954.PlaylistManager.broadcast.ERROR";


    /** Intent extra for FILES res id. */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID";
    /** Intent extra for TITLES res id. */
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID";
    /** Intent extra for DESCRIPTIONS res id. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Intent extra for TRACK TYPES res id. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Intent extra for FILENAME. If blank doesn't load playlist. */
    public static final String EXTRA_FILENAME = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME";
    /** Intent extra for MAX AGE MILLISECS. How old Playlist loaded from file may be. Defaults to one day expressed in milliseconds. If this value is less than one (1), there is no age limit. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Intent extra for SAVE AFTER EXPANDING. If true, when expanding is done, the expanded Playlist is saved to a file. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Intent extra value for PLAYLIST LOADED Intent. Playlist Id for the Playlist. */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID";

    /** Intent extra value for ERROR Intent. Status of PlaylistManager. */
    public static final String EXTRA_STATUS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS";

    /**
     * SharedPreferences
     */
    private static final String PREFS_NAME = "com.mivorio.dev28487.app267985.Radio31954.PlaylistManager";
    /** SharedPreferences key: Status */
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Maximum age of playlist is 1 day.
     */
    private static final long MAX_AGE_MILLISECS = (1000L * 60L * 60L * 24L);

    /**
     * Shared playlist.
     */
    private static Playlist sharedPlaylist = null;
    /**
     * Play playlist manager status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist expander
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * True if request to cancel loading, expanding or saving.
     */
    private volatile boolean cancelled = false;
    /**
     * Manager for {@code Intent} broadcasts.
     */
    private LocalBroadcastManager broadcaster = null;
    /**
     * Playlist IO
     */
    private volatile Playlist.PlaylistLoader playlistIo = null;

    /**
     * Creates Intent for loading playlist.
     *
     * @param context    {@code Context}. Can be Activities or a Service.
     * @param filename   Filename of playlist to load.
     * @return {@code Intent} for a {@code PlaylistManager}.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio31954_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Zero means no age limit, overriding the one-day default applied in onHandleIntent, so a
        // playlist loaded through this intent is never rejected as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Read single Playlist from file.
     * @param filename  Filename.
     * @param maxAge    How old Playlist loaded from file may be.
     *                          If this value is less than one (1), there is no age limit.
     * @return {@code Playlist} if file can be read; otherwise {@code null}.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // The age is measured from the moment loading began, before open.
                final long startLoadingAt = System.currentTimeMillis();
                playlistIo.open(this, filename);
                // No status is set here. A cancelled loader is reported by the caller as
                // CANCELLED_LOADING; a failed one leaves status at LOADING and the caller
                // broadcasts NOT_LOADED.
                if (playlistIo.isCancelled() || playlistIo.hasFailed()) {
                    return playlist;
                }
                final long timeSinceLoad = startLoadingAt - playlistIo.timestamp;
                // With maxAge below 1 the age check is skipped. A negative age means timestamp
                // lies after loading began and is also treated as stale. For example, with maxAge
                // 86,400,000 (one day) and timestamp 25 hours earlier, the age is 90,000,000, so
                // the result is STALE and null.
                if (maxAge > 0L && (timeSinceLoad < 0L || timeSinceLoad > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistIo.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before the caller replaces the shared playlist and
                // sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets status.
     *
     * @param context {@code ContextWrapper}.
     * @return Status of current Playlist, from shared preferences.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        // Status lives in shared preferences so static callers without a service instance can read
        // it.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                final String value = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a stored name that is no longer a
                // PlaylistStatus constant, so renaming a constant breaks reading values saved
                // earlier.
                defaultStatus = PlaylistStatus.valueOf(value);
            }
        }
        return defaultStatus;
    }

    /**
     * Sets the shared {@code Playlist}.
     * @param playlist  New shared {@code Playlist}.
     */
    static void setSharedPlaylist(final Playlist playlist) {
        Radio31954_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Gets the shared {@code Playlist}.
     * <p>
     *     NOTE: There is only one shared {@code Playlist}.
     * <p>
     * @return Shared {@code Playlist} or {@code null} if none loaded.
     */
    static Playlist getSharedPlaylist() {
        return Radio31954_PlaylistManager.sharedPlaylist;
    }

    /**
     * Is a Playlist currently in process of expanding?
     * @param context {@code ContextWrapper}. Can be Activities or a Service.
     * @return True if currently expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * Is a Playlist currently in process of loading?
     * @param context {@code ContextWrapper}. Can be Activities or a Service.
     * @return True if currently loading.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // EXPANDING counts as busy here and in isSaving, so both return true during an expand.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * Is a Playlist currently in process of saving?
     * @param context {@code ContextWrapper}. Can be Activities or a Service.
     * @return True if currently saving.
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) ? true : false;
    }

    /**
     * Saves Playlist to file.
     * <p>
     * @param savePlaylist   {@code Playlist} to write to file.
     * @param filename  Filename.
     */
    private void savePlaylist(final Playlist savePlaylist, final String filename) {
        boolean hasBeenSaved = false;
        // A null playlist or a null or empty filename skips saving and falls through to
        // ERROR_SAVING and an error broadcast.
        if (savePlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistIo = new Playlist.PlaylistLoader(savePlaylist);
            if (playlistIo != null) {
                try {
                    playlistIo.save(this, filename);

                    // SAVED is stored before the broadcast so receivers calling readStatus see the
                    // final state.
                    setStatus(PlaylistStatus.SAVED);
                    hasBeenSaved = true;

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                return;
            }
        }

        // Also reached when save throws IOException; the broadcast filename may be null.
        if (!hasBeenSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets status of Playlist Manager and stores it in shared preferences.
     * <p>
     * @param newStatus             {@code PlaylistStatus} status.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // volatile because onDestroy reads status on the main thread.
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                // commit writes before returning, which is acceptable here because setStatus runs
                // on the worker thread except when called from savePlaylist paths also on that
                // thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts {@code BROADCAST_ERROR} intent with appropriate error {@code Intent.EXTRA} values.
     * @param filename      Optional. Filename.
     * @param playlistId    Optional. Playlist Id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent, so every caller must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast relies on this; IntentService runs onCreate before any onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a loading loader is marked cancelled. The
        // expander is cancelled in any state.
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null) {
                if (playlistIo.isPending() || playlistIo.isRunning()) {
                    playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, playlists older than one day are rejected as STALE.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // A loader cancelled by onStartCommand's CANCEL counts as cancellation, as
                    // does the cancelled flag, so a load interrupted mid-read reports
                    // CANCELLED_LOADING rather than NOT_LOADED.
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Radio31954_PlaylistManager.sharedPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlistToExpand = Radio31954_PlaylistManager.sharedPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;

                    // All four ids are required; with the default 0, getStringArray throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // getStringExtra may return null, and "".equals(null) is false, so a missing
                    // filename still reads the flag; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                final String[] files        = resources.getStringArray(filesResId);
                                final String[] titles       = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes   = resources.getStringArray(trackTypesResId);

                                final Playlist.PlaylistBuilder builder = expander;
                                builder.title = playlistToExpand.title;
                                builder.author = playlistToExpand.author;
                                builder.description = playlistToExpand.description;
                                builder.tracks = playlistToExpand.tracks;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build because onStartCommand may cancel the expander on the
                    // main thread while build runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(playlistToExpand);

                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                Radio31954_PlaylistManager.sharedPlaylist = expandedPlaylist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // Saving follows the EXPANDED broadcast, so status moves EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whichever playlist is shared at this moment; with none loaded this ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Radio31954_PlaylistManager.sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // onStartCommand runs on the main thread while onHandleIntent may still be busy on
                // the worker thread. A queued CANCEL would only run after the current work, so the
                // flags are set here directly. cancelled is never reset on this instance.
                cancelled = true;

                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service makes IntentService drop any intents still queued behind
                // the current one.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
