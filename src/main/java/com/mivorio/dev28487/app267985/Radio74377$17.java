/*
 * Shows the track-info dialog with only the item's title and description when metadata could not
 * be read, blanking artist, album, year and the Shoutcast field.
 */
package com.mivorio.dev28487.app267985;

final class Radio74377$17 implements Runnable {
    final Radio74377 owner;
    final AudioItem item;
    Radio74377$17(Radio74377 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Clears the pending lookup so the owner no longer treats a request as in flight.
        this.owner.pendingTask = null; this.owner.pendingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
