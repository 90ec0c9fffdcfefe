/*
 * Turns an asset or a remote URL into a TrackMetadata by pointing a MediaMetadataRetriever at it
 * and reading its tags on the calling thread. The two public read methods differ only in their
 * data source. Both share the private read(retriever) step and release the retriever in finally,
 * even after a failure.
 */
package com.mivorio.dev28487.app267985;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads title, artist, album and year with MediaMetadataRetriever, from an asset or a URL.
 * Each method returns null when the source cannot be read. The description is always null.
 */
final class MediaMetadataReader {

    private MediaMetadataReader() {
    }

    /** Reads an asset file; closes the descriptor. */
    static TrackMetadata read(AssetFileDescriptor afd) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select this asset inside the APK file that the descriptor
            // points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    static TrackMetadata read(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty map sends no extra request headers.
            retriever.setDataSource(url, new HashMap<String, String>());
            return read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    /** Opens assets/assetPath and reads it (on the calling thread). */
    static TrackMetadata getReaderForAsset(Context context, String assetPath) {
        try {
            // openFd throws an IOException when the asset is missing or cannot be opened as a
            // descriptor, which gives null.
            return read(context.getAssets().openFd(assetPath));
        } catch (IOException e) {
            return null;
        }
    }

    private static TrackMetadata read(MediaMetadataRetriever retriever) {
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // When the year tag is absent, the date tag is used instead, so year may hold a full date
        // string.
        if (year == null) {
            year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
        }
        return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM), year, null);
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to do
        }
    }
}
