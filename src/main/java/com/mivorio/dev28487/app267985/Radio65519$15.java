/*
 * Listener for a remote track-info request about one audio item. Loaded stats are handed to the
 * outer activity's showTrackInfo, and error codes -3 and -1 store the error text in lastBadHtml;
 * any other code is ignored.
 */
package com.mivorio.dev28487.app267985;

final class Radio65519$15
        extends RemoteTrackInfoTask.ActionListener
{

    Radio65519$15(Radio65519 radio, AudioItem audioitem)
    {
        outer = radio;
        item = audioitem;
    }


    @Override
    public final void onStatsLoaded(ListenerStats listenerstats)
    {
        outer.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -3:
        case -1:
            outer.lastBadHtml = s;
            break;
        }
    }

    final Radio65519 outer;
    final AudioItem item;
}
