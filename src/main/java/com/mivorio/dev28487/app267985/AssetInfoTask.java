/*
 * Reads the tags of one asset descriptor through MediaMetadataReader off the main thread, then
 * hands the result to the callback on the main thread.
 */
package com.mivorio.dev28487.app267985;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of a bundled asset file in the background. Run with execute(afd); the afd is closed. */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {

    private final MetadataCallback callback;

    AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor given to execute is read; any others are ignored.
        return MediaMetadataReader.read(files[0]);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadataLoaded(metadata);
    }
}
