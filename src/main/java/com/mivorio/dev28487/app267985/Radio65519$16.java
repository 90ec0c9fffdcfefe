/*
 * Metadata callback for one audio item. It clears the pending task, closes dialog 3, fills the
 * outer activity's track-info fields and opens dialog 2. Title and description always come from
 * the item, and artist, album and year come from the metadata. When the metadata is null, those
 * three become empty strings.
 */
package com.mivorio.dev28487.app267985;

final class Radio65519$16
        implements MetadataCallback
{

    Radio65519$16(Radio65519 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }


    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        outer.pendingTask = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        if (trackmetadata != null)
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoYear = trackmetadata.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Reset to 0 so that a scroll offset stored for earlier track info is not reused.
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "MediaMetadata");
    }

    final Radio65519 outer;
    final AudioItem item;
}
