/*
 * Callback for loaded metadata that removes dialog 3, clears the pending track-info task and item,
 * fills radio's track-info fields from the item and the metadata, resets scrolling, shows dialog 2
 * and logs the event.
 */
package com.mivorio.dev28487.app267985;

final class Radio32092$16 implements MetadataCallback {
    final AudioItem item;
    final Radio32092 radio;

    Radio32092$16(Radio32092 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null; this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.radio.trackInfoArtist = metadata.artist;
            this.radio.trackInfoAlbum = metadata.album;
            this.radio.trackInfoYear = metadata.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
