/*
 * Drives one station activity the way the app would, with Robolectric in a single test thread. The
 * constructor mounts storage, sets connected Wi-Fi, gives every media source a fixed duration, and
 * binds AudioService and AudioCacheService to instances it creates once, so tests read state from
 * the same objects the activity uses. open() launches the activity and then calls run(), which
 * every UI helper also calls after acting, so work the app starts is finished before a test
 * asserts. close() ends the activity and then the local server.
 */
package com.mivorio.dev28487.app267985;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs a station as the app joins it: started from its launcher intent, with AudioService and AudioCacheService
 * bound, every service it starts run (IntentServices on this thread), connected Wi-Fi, and the local server as
 * its network peer.
 */
final class StationHarness implements AutoCloseable {
    final Application app = RuntimeEnvironment.getApplication();
    final LocalServer server;
    final AudioService audioService;
    final AudioCacheService cacheService;
    ActivityController<? extends Activity> controller;

    StationHarness() throws Exception {
        server = new LocalServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        // Every data source reports a duration of 60000 ms and no preparation delay, so players
        // prepare at once whatever the row points to.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Both services are created here, before any activity, and are never recreated, so their
        // state survives activity recreation in the tests.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), new ServiceBinder<>(audioService));
        // AudioCacheService is matched by its intent rather than by component alone; run() later
        // has to skip the started-service record this binding leaves behind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), new ServiceBinder<>(cacheService));
    }

    /** Sets the active network; a null state means offline. */
    void network(int type, NetworkInfo.State state) {
        // The shadow NetworkInfo is built with no detailed state, subtype 0 and available set to
        // true; passing null for state clears the active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(state == null ? null
                : ShadowNetworkInfo.newInstance(null, type, 0, true, state));
    }

    Activity open(Class<?> station) {
        // -1 leaves out the AutoPlayTrack extra, so the station opens without playing anything.
        return open(station, -1);
    }

    /** Opens the station from its launcher intent, which asks to play the given row when it is 0 or more. */
    @SuppressWarnings("unchecked")
    Activity open(Class<?> station, int autoPlayTrack) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, station);
        if (autoPlayTrack >= 0) {
            launch.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        // setup() takes the activity through create, start, post-create, resume and visible; the
        // cast is needed because stations arrive as Class<?>.
        controller = Robolectric.buildActivity((Class<Activity>) station, launch).setup();
        run();
        return controller.get();
    }

    Activity activity() {
        return controller.get();
    }

    /** Delivers broadcasts and runs every service started so far, until nothing is left to do. */
    void run() {
        // The loop is capped at 50 rounds so services that keep starting each other cannot hang a
        // test; any work left after the cap is dropped without an error.
        for (int round = 0; round < 50; round++) {
            // The main looper is idled before each service is taken, so broadcasts and posted work
            // that start further services run first.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                return;
            }
            String name = started.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(started, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (started.getAction() == null) {
                    continue; // the record of bindService, not a start
                }
                cacheService.onStartCommand(started, 0, 1);
            } else {
                try {
                    // Any other started component is taken to be an IntentService, and
                    // handleIntent runs its work synchronously on this thread; an unknown class
                    // fails the test.
                    Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
                    Robolectric.buildIntentService(type, started).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Waits for background work (AsyncTasks, downloads) that ends in something the main looper shows. */
    void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times about 20 ms apart, pumping run() each time, then runs once more
        // either way; it never fails on a timeout, so the caller's assertion decides.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            run();
            Thread.sleep(20);
        }
        run();
    }

    RecyclerView list() {
        return activity().findViewById(R.id.recycler);
    }

    /** The index of the first row of the given track type. */
    int row(SourceType type) {
        // Assumes the list's adapter is a PlaylistAdapter whose items are AudioItems; a station
        // without the requested type fails with an AssertionError.
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (((AudioItem) adapter.getItem(i)).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " row");
    }

    AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(row);
    }

    void clickRow(int row) {
        // Scrolling and then idling lays out the target row; without this,
        // findViewHolderForAdapterPosition returns null for rows off screen.
        list().scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        run();
    }

    void click(int id) {
        activity().findViewById(id).performClick();
        run();
    }

    boolean contextItem(int group, int row) {
        // The menu item's id carries the row index and its group id chooses the action, which is
        // how the tests address per-row context actions.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        boolean handled = activity().onContextItemSelected(item);
        run();
        return handled;
    }

    boolean option(int id) {
        MenuItem item = new RoboMenuItem(id);
        boolean handled = activity().onOptionsItemSelected(item);
        run();
        return handled;
    }

    @Override
    public void close() {
        // The finally block closes the server even when taking the activity down throws.
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        } finally {
            server.close();
        }
    }
}
