/*
 * Loads, expands and saves playlists on the IntentService worker thread. Each phase is recorded as
 * a PlaylistStatus in the volatile field and in private SharedPreferences, so the static
 * getStatus, isLoading, isExpanding and isSaving helpers can read it from any ContextWrapper.
 * onHandleIntent dispatches on the action: LOAD reads a file through Playlist.PlaylistLoader with
 * an age check, EXPAND builds a new playlist from the static currentPlaylist plus string-array
 * resources through Playlist.PlaylistBuilder, and SAVE writes currentPlaylist. Results and
 * failures go out as LocalBroadcastManager broadcasts, so broadcastManager, set in onCreate, must
 * exist before any handler runs. A CANCEL intent is acted on in onStartCommand before it is
 * queued.
 */
package com.mivorio.dev28487.app267985;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous tasks on a
 * service on a separate handler thread.
 */
public class Radio31956_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save, replaced on each call. It is volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder from the last EXPAND. CANCEL, or onDestroy while it is pending or running, cancels
     * it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared here. LOAD checks it after
     * loading and EXPAND checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; setStatus also persists it. broadcastError and the
     * NOT_LOADED broadcast send this field's name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Shared by every instance and by callers through getCurrentPlaylist and setCurrentPlaylist.
     * EXPAND reads it as input, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;

    public Radio31956_PlaylistManager() {
        super("Radio31956_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the staleness check in loadPlaylist, so a saved file of any age
     * is read. Without this extra, onHandleIntent would default to 24 hours.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio31956_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
     * unreadable. For a cancelled or failed loader no status is set here, so the status the caller
     * set (LOADING) remains. On success, AudioService is notified before the caller broadcasts
     * LOADED.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so that the time spent opening is not counted in the file's
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Zero or less accepts any age. Otherwise the age must lie in [0,
                    // maxAgeMilliSecs]. With a limit of 86,400,000 and a file saved 90,000,000 ms
                    // ago the result is STALE. A timestamp later than now gives a negative age and
                    // is also STALE.
                    if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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

    /**
     * Returns UNKNOWN when no preferences exist or no status was ever stored. A stored name that
     * matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        String statusName;
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }


    /**
     * The ACTION_ and ACTION_BROADCAST_ strings begin with KEY_PLAYLIST_MANAGER plus a dot, so
     * they start with getActionPrefix(). The EXTRA_ strings below do not.
     */
    public static final java.lang.String ACTION_LOAD = "com.mivorio.dev28487.app267985.Radio31956.PlaylistManager.action.LOAD";
    public static final java.lang.String ACTION_EXPAND = "com.mivorio.dev28487.app267985.Radio31956.PlaylistManager.action.EXPAND";
    public static final java.lang.String ACTION_SAVE = "com.mivorio.dev28487.app267985.Radio31956.PlaylistManager.action.SAVE";
    public static final java.lang.String ACTION_CANCEL = "com.mivorio.dev28487.app267985.Radio31956.PlaylistManager.action.CANCEL";

    public static final java.lang.String EXTRA_FILENAME = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME";
    public static final java.lang.String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final java.lang.String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID";
    public static final java.lang.String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID";
    public static final java.lang.String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final java.lang.String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final java.lang.String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final java.lang.String EXTRA_STATUS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS";
    public static final java.lang.String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID";

    public static final java.lang.String ACTION_BROADCAST_LOADED = "com.mivorio.dev28487.app267985.Radio31956.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final java.lang.String ACTION_BROADCAST_NOT_LOADED = "com.mivorio.dev28487.app267985.Radio31956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final java.lang.String ACTION_BROADCAST_EXPANDED = "com.mivorio.dev28487.app267985.Radio31956.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final java.lang.String ACTION_BROADCAST_SAVED = "com.mivorio.dev28487.app267985.Radio31956.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final java.lang.String ACTION_BROADCAST_ERROR = "com.mivorio.dev28487.app267985.Radio31956.PlaylistManager.broadcast.ERROR";

    /**
     * Serves as the SharedPreferences file name and as the base of getActionPrefix.
     */
    private static final java.lang.String KEY_PLAYLIST_MANAGER = "com.mivorio.dev28487.app267985.Radio31956.PlaylistManager";
    private static final java.lang.String KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return KEY_PLAYLIST_MANAGER + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends as ERROR_SAVING plus an error broadcast, as
     * does an IOException. Success ends as SAVED plus a SAVED broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set before the loader is replaced, so while this loader exists the status is SAVING
            // and onDestroy does not cancel it.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            error = true;
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is written first, so broadcasts sent next carry the new name. commit writes
     * synchronously, so a getStatus call right after returns this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(KEY_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(KEY_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which phase failed. The filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they work without a running instance. A status
     * left from an earlier run still counts until it is overwritten.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving, since an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving. Otherwise a pending or running load is marked
        // CANCELLED.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        Playlist playlist = null;
        String[] files;
        String[] titles;
        String[] descriptions;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String[] trackTypeStrings;
        Resources resources;
        boolean saveAfterExpanding;

        // A null intent is ignored.
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the limit is 24*60*60*1000 = 86,400,000 ms.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A null or empty filename ends as ERROR_LOADING without any loading.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation from any of the three sources takes precedence over the result,
                    // so even a playlist that was read is not broadcast.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on success; a failed load keeps the
                                // previous one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        } else {
                            // The status here is what loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader failed or was
                            // cancelled without an exception.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, so a concurrent setCurrentPlaylist does not
                // change the source mid-build. When it is null, the result is ERROR_EXPANDING with
                // no id.
                Playlist expandPlaylist = currentPlaylist;
                if (expandPlaylist != null) {
                    String expandPlaylistId = expandPlaylist.id;

                    // Missing extras default to 0, which is not a valid resource id, so
                    // getStringArray would throw Resources.NotFoundException.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    saveAfterExpanding = false;
                    // "".equals(null) is false, so a null filename still reads the flag, and
                    // savePlaylist later rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylist.id);
                        playlist = null;
                    } else if (expandPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // The builder takes the source's id and name, then the four copied
                            // fields, so only the tracks come from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(expandPlaylist.id, expandPlaylist.name);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypeStrings = resources.getStringArray(trackTypesResId);

                                expander.baseUrl = expandPlaylist.baseUrl;
                                expander.source = expandPlaylist.source;
                                expander.category = expandPlaylist.category;
                                expander.sortOrder = expandPlaylist.sortOrder;

                                // The four arrays are passed in parallel, one entry per track.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                            }
                        }
                    }

                    // Builder cancellation is checked first. When cancelled was already set, the
                    // earlier branch has broadcast, so the last branch skips a second error.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandPlaylist);
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist, and the save below writes
                            // it.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs on this same worker thread; the status moves from EXPANDED to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // No need to worry about thread-safety as the onDestroy() method
                // will check the status to ensure it is set to something else before
                // setting the loader's cancelled status.
                playlist = currentPlaylist; // NOTE - could become null at any time
                // A null or empty filename, or a null currentPlaylist, ends as ERROR_SAVING.
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL acts at once instead of
        // waiting behind queued work. It is still passed to super, where its branch in
        // onHandleIntent does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Requests the service to stop; onDestroy then repeats its own cancellation checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
