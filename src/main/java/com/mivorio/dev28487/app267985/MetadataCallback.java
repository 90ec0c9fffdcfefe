/*
 * One-method callback through which loaded track tags reach the caller.
 */
package com.mivorio.dev28487.app267985;

/** Receives the tags read by AssetInfoTask or StreamInfoTask, on the UI thread; null when none could be read. */
interface MetadataCallback {
    void onMetadataLoaded(TrackMetadata metadata);
}
