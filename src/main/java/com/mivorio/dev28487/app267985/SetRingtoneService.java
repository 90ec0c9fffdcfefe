/*
 * Takes one request per intent on the IntentService worker thread. It picks the folder and label
 * from the sound type, streams the audio into a new MediaStore entry and sets that entry as the
 * default. It then always sends exactly one local broadcast and posts one toast to the main
 * thread, for success or failure.
 */
package com.mivorio.dev28487.app267985;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies its audio (an asset
 * under the playlist folder, or a remote file) to the matching public folder, registers the copy in
 * MediaStore and sets it through RingtoneManager. Answers with the RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev28487.app267985.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes item.isAsset() throw a NullPointerException. The catch below turns
        // that into the ERROR broadcast.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means the ringtone. Any type other than notification or alarm keeps the
        // Ringtones folder and the ringtone label.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        int label = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            label = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            label = R.string.alarm_sound;
        }
        boolean done = false;
        try {
            // Assets are looked up under the folder when one is given: folder Radio31961 and uri
            // a.mp3 open Radio31961/a.mp3. Any other item is downloaded from its uri.
            InputStream in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                    : new URL(item.uri).openStream();
            // The file name comes from the last path segment of the uri. It names the copy and is
            // the source of the MIME type guess.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            // An empty title falls back to that file name.
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            // From API 29, MediaStore creates the file from DISPLAY_NAME and RELATIVE_PATH and
            // gives back an output stream. Older versions write to the public folder directly and
            // register the path in DATA.
            if (Build.VERSION.SDK_INT >= 29) {
                // Scoped storage: MediaStore makes the file in the public folder.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                copy(in, new FileOutputStream(path));
                Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
                // Removes any earlier row for the same path, so setting the same track again
                // replaces its entry instead of adding a second one.
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                values.put(MediaStore.MediaColumns.DATA, path);
                uri = resolver.insert(table, values);
            }
            // Reached only after the copy and the insert succeed. done is set only when this call
            // returns normally.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            done = true;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR"));
        // The action carries the prefix and the result, and CATEGORY_DEFAULT is added before
        // sending.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast.addCategory(Intent.CATEGORY_DEFAULT));
        // The label fills the format, for example the alarm sound label with sound_set after
        // success.
        final String message = getString(done ? R.string.sound_set : R.string.unable_to_set_sound, getString(label));
        // onHandleIntent runs off the main thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Copies in 8192-byte chunks and closes both streams even when a read or write throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
