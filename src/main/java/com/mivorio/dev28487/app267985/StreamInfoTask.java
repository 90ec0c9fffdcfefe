/*
 * Gets a remote file's tags off the UI thread and passes them to a MetadataCallback.
 */
package com.mivorio.dev28487.app267985;

/** Reads the tags of a remote audio file in the background. Run with execute(url). */
class StreamInfoTask extends TrackInfoTask<String, TrackMetadata> {

    private final MetadataCallback callback;

    StreamInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        return MediaMetadataReader.read(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // The result of MediaMetadataReader.read is passed on unchanged.
        callback.onMetadataLoaded(metadata);
    }
}
