/*
 * Loads, expands and saves playlists on the IntentService worker thread, handling one intent at a
 * time, and reports each outcome through local broadcasts. The current status is also stored in
 * shared preferences, so the static helpers can query it without a service instance. A load reads
 * a file through a PlaylistLoader, checks its age and stores the result in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources and can then save it, and a save writes currentPlaylist. Expand and save therefore
 * need currentPlaylist to be set first, by a load or by setCurrentPlaylist; a cancel arrives on
 * the main thread through onStartCommand.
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

public class Radio52388_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the single STATUS key written by setStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager";
    private static final String SETTING_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used as the maximum age only when a load intent lacks the extra; createLoadIntent always
     * supplies 0 instead.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
     * cancelled while onHandleIntent may be using it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static, so it is shared by every instance and by the static accessors; the load and expand
     * handlers replace it on the worker thread.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcaster;


    public Radio52388_PlaylistManager() {
        super("Radio52388_PlaylistManager");
    }

    /**
     * A max age of 0 switches off the age check in loadPlaylist, so a file of any age is read.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio52388_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null if the file is missing, unreadable or too old, or if the loader reports
     * cancelled or failed. In that last case no status is set here, so the status the caller set is
     * kept.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // The null check below cannot fail after a constructor call, so the try block always runs.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before open, so time spent opening the file does not add to
                // the computed age.
                final long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;
                    // With maxAge 86400000, a file stamped 3600000 ms ago gives age 3600000 and is
                    // read as FRESH. A timestamp 1000 ms in the future gives age -1000 and is
                    // STALE.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        result = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs only when a file was read as fresh; stale, missing or failed loads
                        // do not notify AudioService.
                        AudioService.onPlaylistLoaded(result);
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
        return result;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Without the key the result is UNKNOWN. Stored values come only from setStatus, which
        // writes name(), so valueOf gets back a valid constant.
        if (settings != null && settings.contains(SETTING_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename counts as failure: ERROR_SAVING plus an error
     * broadcast. SAVED is broadcast only after save returns without throwing.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean succeeded = false;
        // "".equals(filename) is false for null, which is why null is tested separately.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    succeeded = true;
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!succeeded) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds broadcastError and the NOT_LOADED broadcast, and the preference feeds the
     * static queries. commit writes synchronously on the worker thread, so the stored value is in
     * place before the broadcast that usually follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SETTING_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status field as it is now, so every caller sets the error status before
        // calling this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Reads the persisted status rather than the field, so it works from any component and does
     * not need the service to be running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return  (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return  (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Shared prefix of the ACTION_ and BROADCAST_ strings. The EXTRA_ keys lack the "Radio52388."
     * part and do not match it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev28487.app267985.Radio52388.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any handler sends a broadcast; onCreate runs before the first
        // onHandleIntent.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader's state is left alone, so a save in progress is
        // not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first. If the loader then reports cancelled or failed,
                // loadPlaylist sets nothing, and LOADING is what the NOT_LOADED broadcast carries.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // cancelled is set from the main thread, so it is checked only after the load
                    // returns. A loader or expander reporting cancelled is treated the same as
                    // cancelled.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast, so a receiver
                                // calling getCurrentPlaylist sees the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING for a silent failure.
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        // This overrides even a successful read: FRESH is replaced by
                        // CANCELLED_LOADING and currentPlaylist keeps its old value, although
                        // AudioService was already notified.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                // Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
                // input midway through the expansion.
                final Playlist input = currentPlaylist;
                if (input != null) {
                    playlistId = input.id;
                    // A missing resource-id extra gives 0, for which Resources.getStringArray
                    // throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check. With the flag set, it reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel seen before building skips the resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, input.id);
                    } else if (input != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(input.id, input.name);
                            if (expander != null) {
                                final String[] fileArray = resources.getStringArray(filesResId);
                                final String[] titleArray = resources.getStringArray(titlesResId);
                                final String[] descriptionArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypeArray = resources.getStringArray(trackTypesResId);

                                // The four templates are copied from the input before addTracks
                                // runs.
                                expander.fileTemplate = input.fileTemplate;
                                expander.titleTemplate = input.titleTemplate;
                                expander.descriptionTemplate = input.descriptionTemplate;
                                expander.trackTypeTemplate = input.trackTypeTemplate;
                                playlist = expander.addTracks(fileArray, titleArray, descriptionArray, trackTypeArray).build();
                            }
                        }
                    }
                    // Checked before the built playlist, so a builder that reports cancelled has
                    // its result discarded as cancelled.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the input playlist, while currentPlaylist becomes
                        // the newly built one.
                        AudioService.onPlaylistExpanded(input);
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Saving follows the EXPANDED broadcast, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With no current playlist, savePlaylist turns this into ERROR_SAVING and an error
                // broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread as each intent arrives, so a cancel acts on the loader or
     * expander while an earlier intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Once set, the flag is not cleared anywhere in this class.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service. IntentService's onDestroy then
                // quits its looper, which drops any intents still waiting in the queue.
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, so it is also queued for onHandleIntent,
        // where the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
