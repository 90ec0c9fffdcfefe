/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and also in shared preferences under "STATUS", so the static helpers can report
 * progress to any ContextWrapper without binding to the service. The active playlist lives in a
 * static field: LOAD replaces it with a file's contents, EXPAND rebuilds it from string-array
 * resources, and SAVE writes it out. CANCEL is handled in onStartCommand on the main thread, which
 * sets the flags that the worker checks before it publishes a result.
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

public class Radio37640_PlaylistManager
extends IntentService
{

    /**
     * Shared prefix of the action and broadcast names; the extra keys use a different prefix
     * without the "Radio37640" segment, so the two cannot be built from one another.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager.";
    }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so the playlist outlives each service instance; IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader for the current load or save; onStartCommand and onDestroy set its state to CANCELLED
     * from the main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Set only by a CANCEL intent and never reset in this class, so any later LOAD or EXPAND
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistBuilder builder;

    public Radio37640_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio37640_PlaylistManager");
    }

    /**
     * MAX_AGE 0 turns off the age check in loadPlaylist, so a file with any stored timestamp is
     * accepted; without the extra, onHandleIntent would apply its nonzero default limit.
     */
    static Intent createLoadIntent(Context pContext, String fileName) {
        Intent i = new android.content.Intent("com.mivorio.dev28487.app267985.Radio37640.PlaylistManager.action.LOAD", null, pContext, Radio37640_PlaylistManager.class);
        i.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", fileName);
        i.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with the status still LOADING
     * when the loader reports cancelled or failed after open. Example: stored timestamp 5000 ms
     * before now with maxAgeMS 3000 gives age 5000 > 3000, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMS) {
        Playlist playlist = null;
        PlaylistStatus playliststatus;
        storage = new Playlist.PlaylistLoader();
        if (storage != null)
        {
            try {
                // The clock is read before open, so age is measured from the start of this load.
                long now = System.currentTimeMillis();
                storage.open(this, fileName);
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    long age = now - storage.timestamp;
                    // a positive maximum age rejects playlists that are too old or dated in the future
                    if (maxAgeMS > 0L && (age < 0L || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = storage.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent stores it in
                    // currentPlaylist and sends the broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                playliststatus = PlaylistStatus.NOT_FOUND;
                setStatus(playliststatus);
            } catch (IOException io) {
                io.printStackTrace();
                playliststatus = PlaylistStatus.ERROR_LOADING;
                setStatus(playliststatus);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so the answer reflects the last status any instance wrote, even
     * after the service has stopped; it returns UNKNOWN when the key is absent, and a stored name
     * that matches no constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager", 0);
        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips the save and falls through to ERROR_SAVING
     * with an error broadcast, and an IOException does the same; only success sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist pl, String fileName) {
        if (pl!=null && fileName!=null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(pl);
            if (storage==null) {
                return;
            }
            try {
                storage.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);

                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(newStatus);
        broadcastError(fileName, null);
    }

    /**
     * The field is set first because broadcastError reads it; commit writes synchronously, so
     * getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name with the error, so each caller here runs setStatus first; a
     * null filename or ID is left out of the intent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            errorIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper c) {
        boolean expanding = getStatus(c)==PlaylistStatus.EXPANDING;
        return expanding;
    }

    /**
     * These checks read shared preferences, not the instance field, so they work from any
     * component.
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        boolean loadingOrExpanding = (status==PlaylistStatus.LOADING) || (status==PlaylistStatus.EXPANDING);
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        boolean savingOrExpanding = (status==PlaylistStatus.SAVING) || (status==PlaylistStatus.EXPANDING);
        return savingOrExpanding;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager; the framework calls onCreate before the first
        // onHandleIntent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left running, while a pending or running load is marked
        // CANCELLED; the builder is cancelled in either case.
        if (status!=PlaylistStatus.SAVING) {
            if (storage!=null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (builder!=null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }


    /**
     * Dispatches on the action string; CANCEL has already been acted on in onStartCommand and does
     * nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String path;
        if (intent == null)
            return;
        path = intent.getAction();
        if (("com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager.action.LOAD").equals(path))
        {
            String fileName = null;
            PlaylistStatus newStatus;
            // LOADING is stored before the name is checked, so isLoadingOrExpanding reports true
            // for the whole request.
            setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
            // When the extra is absent, this nonzero default limit applies; createLoadIntent
            // always supplies 0 instead.
            long maxAgeMS = intent.getLongExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
            if (fileName==null || "".equals(fileName)) {
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
                broadcastError(fileName, null);
                return;
            }

            Playlist playlist = loadPlaylist(fileName, maxAgeMS);
            // Cancellation is checked after the load, so it wins over a successful read: the
            // playlist is discarded and currentPlaylist is left unchanged.
            if (cancelled || (storage!=null && storage.isCancelled()) || (builder!=null && builder.isCancelled())) {
                newStatus = PlaylistStatus.CANCELLED_LOADING;
                setStatus(newStatus);
                broadcastError(fileName, null);
                return;
            } else if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", fileName);
                    broadcastIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING,
                // or LOADING when the loader stopped without an exception.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (("com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager.action.EXPAND").equals(path)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist;
            Playlist template;
            int filesResID = 0;
            int titlesResID = 0;
            int descriptionsResID = 0;
            int trackTypesResID = 0;
            String fileName = null;
            boolean saveAfterExpanding = false;
            String playlistID = null;
            playlist = currentPlaylist;
            // Expanding needs an existing playlist from an earlier LOAD or from
            // setCurrentPlaylist.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistID = playlist.id;
            filesResID = intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILES_RES_ID", 0);
            titlesResID = intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TITLES_RES_ID", 0);
            descriptionsResID = intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResID = intent.getIntExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            fileName = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
            // A missing name (null) passes the empty-string test. Example: no FILENAME with
            // SAVE_AFTER_EXPANDING true gives saveAfterExpanding true, and savePlaylist then
            // rejects the null name with ERROR_SAVING.
            saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                PlaylistStatus newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(newStatus);
                broadcastError(null, playlist.id);
                template = null;
                return;
            } else if (playlist == null) {
                template = null;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The rebuilt playlist keeps the id, name, creator, annotation, info and
                    // image, and takes its tracks from the four parallel resource arrays.
                    builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                    if (builder != null) {
                        String[] files = res.getStringArray(filesResID);
                        String[] titles = res.getStringArray(titlesResID);
                        String[] descriptions = res.getStringArray(descriptionsResID);
                        String[] trackTypes = res.getStringArray(trackTypesResID);
                        Playlist.PlaylistBuilder playlistbuilder = builder;
                        playlistbuilder.creator = playlist.creator;
                        playlistbuilder.annotation = playlist.annotation;
                        playlistbuilder.info = playlist.info;
                        playlistbuilder.image = playlist.image;
                        template = playlistbuilder.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        template = null;
                    }
                } else {
                    template = null;
                }
            }
            // A CANCEL that arrives during the build makes the builder report cancelled, so the
            // built template is dropped before it is published.
            if ((builder!=null && builder.isCancelled())) {
                PlaylistStatus newStatus = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(newStatus);
                broadcastError(null, playlistID);
                return;
            }

            if (template==null) {
                PlaylistStatus newStatus = PlaylistStatus.ERROR_EXPANDING;
                setStatus(newStatus);
                broadcastError(null, playlistID);
                return;
            }
            // AudioService is passed the playlist as it was before expansion; currentPlaylist is
            // replaced just below.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (template != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                currentPlaylist = template;
                broadcastIntent.putExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.PLAYLIST_ID", template.id);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING
            // and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
                savePlaylist(template, fileName);
            }
        } else if (("com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager.action.SAVE").equals(path)) {
            // Saves whatever currentPlaylist holds at this moment; savePlaylist sets SAVING again
            // itself.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("com.mivorio.dev28487.app267985.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        } else if (("com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager.action.CANCEL").equals(path)) {
            // cancelling is handled in onStartCommand
        }

    }

    /**
     * Runs on the main thread as each intent arrives, so CANCEL can stop work already running
     * instead of waiting behind it in the worker queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent==null || !(("com.mivorio.dev28487.app267985.Radio37640" + ".PlaylistManager.action.CANCEL").equals(intent.getAction()))) {
            return super.onStartCommand(intent, flags, startId);
        }
        cancelled = true;
        if (storage!=null) {
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder!=null) {
            builder.cancel();
        }
        // stopSelf asks the system to stop the service, which leads to onDestroy repeating the
        // cancellation of the loader and the builder.
        stopSelf();

        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
