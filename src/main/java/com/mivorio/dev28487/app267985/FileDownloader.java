/*
 * Runs download requests one at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: downloading, progress, downloaded, cancelled or error. Each broadcast
 * first copies the request intent's extras. onHandleIntent reads the request, and downloadFile
 * resolves the target file, holds a Wi-Fi lock and streams the body through NetworkUtils with a
 * ProgressListener. Cancel requests are handled in onStartCommand on the main thread, which sets
 * the shared cancelled flag and the listener's flag. broadcastManager is set only in onCreate, so
 * every send depends on onCreate having run first.
 */
package com.mivorio.dev28487.app267985;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Request actions use this prefix; CANCEL is the only action the service acts on.
     */
    private static final String ACTION_ROOT =
            "com.mivorio.dev28487.app267985.FileDownloader." + "action.";
    private static final String ACTION_CANCEL = ACTION_ROOT + "CANCEL";

    /**
     * Intent actions used to broadcast download events.
     */
    private static final String BROADCAST_ROOT =
            "com.mivorio.dev28487.app267985.FileDownloader." + "broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_ROOT + "DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_ROOT + "DOWNLOADED";
    private static final String BROADCAST_PROGRESS = BROADCAST_ROOT + "PROGRESS";
    private static final String BROADCAST_CANCELLED = BROADCAST_ROOT + "CANCELLED";
    private static final String BROADCAST_ERROR = BROADCAST_ROOT + "ERROR";

    /**
     * These keys are read from request intents and also written into broadcasts. Because
     * broadcasts copy the request extras first and then put these keys, the values written here
     * replace the request's own.
     */
    private static final String BROADCAST_EXTRA_ROOT =
            "com.mivorio.dev28487.app267985." + "extra.";
    private static final String EXTRA_FROM_URI = BROADCAST_EXTRA_ROOT + "FROM_URI";
    private static final String EXTRA_TIMESTAMP = BROADCAST_EXTRA_ROOT + "TIMESTAMP";
    private static final String EXTRA_TO_PATH = BROADCAST_EXTRA_ROOT + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = BROADCAST_EXTRA_ROOT + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            BROADCAST_EXTRA_ROOT + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_ERROR_MESSAGE = BROADCAST_EXTRA_ROOT + "ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = BROADCAST_EXTRA_ROOT + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = BROADCAST_EXTRA_ROOT + "TOTAL_BYTES";
    private static final String EXTRA_OVERWRITE = BROADCAST_EXTRA_ROOT + "OVERWRITE";

    /**
     * These describe the request now running. They are written on the worker thread and read in
     * onStartCommand on the main thread, hence volatile.
     */
    private volatile String currentUri;
    private volatile long currentTimestamp;
    private volatile boolean cancelled;

    /**
     * Replaced for each download in downloadFile; onStartCommand and onDestroy set its cancelled
     * field from the main thread.
     */
    ProgressListener progressListener;

    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success, or when it already exists and overwrite is false.
     * Returns null for null arguments, or after an IOException has been broadcast as ERROR. The
     * IllegalArgumentException for an unresolvable file name is not caught here.
     */
    private File downloadFile(
            String spec, String to, String acceptHeader,
            Collection<String> unacceptableMimeTypes, boolean overwrite,
            Intent originalIntent) {

        if (spec == null || to == null) return null;

        File file = new File(to);

        // A directory target takes its file name from the URL. For example, spec
        // ".../files/report.pdf" with to "/sdcard/Download" becomes "/sdcard/Download/report.pdf".
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(spec, null, null);
            if (fileName != null) {
                file = new File(file, fileName);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // An existing file is returned with no network access and no DOWNLOADING broadcast;
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // A lock that is not reference counted is freed by the single release in finally,
                // however many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Acquiring the lock may be unsupported; continue without it
                    e.printStackTrace();
                }
            }

            String toPath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // TO_PATH is put after the copied extras, so it carries the resolved file path rather
            // than the directory that was requested.
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra(EXTRA_FROM_URI, spec);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(intent);

            progressListener = new ProgressListener(spec, new Intent(originalIntent));
            ProgressListener listener = progressListener;

            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // If this returns null, no transfer happens, yet the file is still returned below and
            // reported as downloaded.
            HttpURLConnection connection =
                    NetworkUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // The rejection is thrown as FileNotFoundException, an IOException, so the catch
                // below turns it into an ERROR broadcast with this message.
                if (unacceptableMimeTypes != null
                        && NetworkUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                NetworkUtils.downloadToFile(connection, file, listener);
            }

            return file;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(spec, e.getMessage(), originalIntent);
        } finally {
            // Checked with isHeld because the acquire above may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before onStartCommand and onHandleIntent, so every later send finds this
        // set.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes a running transfer stop at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String spec;
        String to;

        // A cancel takes effect in onStartCommand; the running download then reports CANCELLED.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Cleared for each new request, so a cancel aimed at an earlier download does not stop
        // this one.
        cancelled = false;

        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which onStartCommand treats as matching any cancel.
        currentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        to = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A request missing its URI or its path is reported as ERROR, and no download is started.
        if (currentUri == null || to == null) {
            sendError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        spec = currentUri;
        File file = downloadFile(spec, to, acceptHeader, unacceptableMimeTypes, overwrite,
                intent);

        // Cancellation is checked first, so a download cancelled mid-transfer reports CANCELLED
        // even though downloadFile returned a file. A null file here means an ERROR was already
        // sent.
        if (cancelled) {
            sendCancelled(currentUri, intent);
        } else if (file != null) {
            String fromUri = currentUri;
            String toPath = file.getAbsolutePath();
            Intent downloaded = new Intent();
            downloaded.setAction(BROADCAST_DOWNLOADED);
            downloaded.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                downloaded.putExtras(intent.getExtras());
            }
            downloaded.putExtra(EXTRA_FROM_URI, fromUri);
            downloaded.putExtra(EXTRA_TO_PATH, toPath);
            broadcastManager.sendBroadcast(downloaded);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    boolean cancel;
                    final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    // A cancel matches unless it is older than the running request. Example:
                    // cancel timestamp 500 against current 400 gives true; 300 against 400 gives
                    // false and is ignored. A zero on either side always matches.
                    cancel = timestamp == 0 || currentTimestamp == 0 ||
                            timestamp >= currentTimestamp;
                    // A null URI cancels whatever is running, whatever the timestamp. An empty URI
                    // never matches.
                    if (fromUri == null || (fromUri.length() > 0 &&
                            fromUri.equals(currentUri) && cancel)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                    }
                }
            }
        }
        // Cancel intents are still passed to super, so they also join the queue and reach
        // onHandleIntent, which returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts ERROR with the request's extras, the source URI and a message; it is used both
     * for bad parameters and for failed transfers.
     */
    private void sendError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This sender checks for null extras before copying them, unlike the other senders.
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives transfer callbacks from NetworkUtils. It turns them into PROGRESS broadcasts and
     * reports cancellation back to NetworkUtils.
     */
    private final class ProgressListener implements NetworkUtils.DownloadListener {
        private String fromUri;
        private Intent originalIntent;
        boolean cancelled;
        private long totalBytes;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No PROGRESS is broadcast once cancelled.
            if (!cancelled) {
                Intent progress = new Intent();
                progress.setAction(BROADCAST_PROGRESS);
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    progress.putExtras(originalIntent.getExtras());
                }
                progress.putExtra(EXTRA_FROM_URI, fromUri);
                progress.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progress);
            }
            // Returning true tells the caller that the download was cancelled.
            return cancelled;
        }

        @Override
        public final int getChunkSize() {
            // The chunk is 5% of the total, but never less than 2097152 bytes. Example:
            // 100,000,000 total gives 5,000,000; 10,000,000 total gives 500,000, so 2,097,152 is
            // used; before setTotalBytes, a total of 0 gives 2,097,152.
            return Math.max((int) ((double) totalBytes * 0.05D), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, PROGRESS broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }
    }
}
