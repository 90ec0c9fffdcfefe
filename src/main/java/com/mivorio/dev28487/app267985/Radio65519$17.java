/*
 * Runnable for one audio item that clears the pending task, closes dialog 3 and opens dialog 2
 * with empty artist, album, year and shoutcast fields. It follows the same steps as the
 * null-metadata path of Radio65519$16. The only difference is the analytics label it logs, so the
 * two outcomes stay apart in the event log.
 */
package com.mivorio.dev28487.app267985;

final class Radio65519$17
        implements Runnable
{

    Radio65519$17(Radio65519 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }

    /**
     * Fallback when metadata cannot be read: dialog 2 shows only the item's title and description.
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.pendingTask = null; outer.pendingTrackItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    final Radio65519 outer;
    final AudioItem item;
}
