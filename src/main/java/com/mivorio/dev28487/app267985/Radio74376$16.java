/*
 * Handles a finished metadata lookup for one AudioItem. It fills the owner's trackInfo fields from
 * the item's title and description and from the metadata, then removes dialog 3, shows dialog 2
 * and logs an analytics event.
 */
package com.mivorio.dev28487.app267985;

final class Radio74376$16 implements MetadataCallback {
    final Radio74376 owner;
    final AudioItem item;

    Radio74376$16(Radio74376 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        // The lookup has finished, so its task and item are dropped.
        owner.trackInfoTask = null; owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // With null metadata, artist, album and year are set to empty strings, so values from an
        // earlier lookup are not shown.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path, and the scroll position is reset to
        // 0 for the new content.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

}
