/*
 * Fills the owner's track-info fields from a captured item plus the loaded metadata, then replaces
 * dialog 3 with dialog 2 and logs the event.
 */
package com.mivorio.dev28487.app267985;

final class Radio31955$16
  implements MetadataCallback
{

    Radio31955$16(Radio31955 radio31955, AudioItem audioitem)
    {
        super();
        radio = radio31955;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        radio.removeDialog(3);
        // Both lookup references are cleared before the results are shown, so the finished lookup
        // is no longer held.
        radio.trackInfoTask = null; radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year set to empty strings.
        if(trackmetadata != null)
        {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else
        {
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

    private final Radio31955 radio;
    private final AudioItem item;
}
