/*
 * Runnable that opens the same track-info dialog as the metadata callback but with only the item's
 * title and description, sets artist, album, year and shoutcast to empty strings, and logs the
 * event under an error label.
 */
package com.mivorio.dev28487.app267985;

final class Radio32092$17 implements Runnable {
    final AudioItem item;
    final Radio32092 radio;

    Radio32092$17(Radio32092 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null; this.radio.trackInfoItem = null;
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.trackInfoScrollY = 0;
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
