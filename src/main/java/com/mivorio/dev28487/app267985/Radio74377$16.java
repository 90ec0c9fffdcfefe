package com.mivorio.dev28487.app267985;

final class Radio74377$16 implements MetadataCallback {
    final Radio74377 owner;
    final AudioItem item;
    Radio74377$16(Radio74377 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Closes dialog 3 and forgets the lookup before dialog 2 is shown. With null metadata,
        // artist, album and year are blanked, and the Shoutcast field is always cleared on this
        // path.
        this.owner.removeDialog(3);
        this.owner.pendingTask = null; this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        if (metadata != null) {
            this.owner.trackInfoArtist = metadata.artist;
            this.owner.trackInfoAlbum = metadata.album;
            this.owner.trackInfoYear = metadata.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}
