/*
 * Called when metadata arrives: closes dialog 3, clears the pending track-info task and item, and
 * fills the radio's track-info fields from the item and the metadata. It then resets scrolling,
 * shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev28487.app267985;

final class Radio31961$16 implements MetadataCallback {

    final Radio31961 radio;
    final AudioItem item;

    Radio31961$16(Radio31961 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        radio.removeDialog(3);
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings, so values from an earlier
        // track are not shown.
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
