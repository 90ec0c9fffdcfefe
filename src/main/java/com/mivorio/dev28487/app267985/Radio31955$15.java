/*
 * Hands a remote track-info result for one captured item back to its owner, which displays any
 * loaded listener stats.
 */
package com.mivorio.dev28487.app267985;

final class Radio31955$15
  extends RemoteTrackInfoTask.ActionListener
{

    Radio31955$15(Radio31955 radio31955, AudioItem audioitem)
    {
        super();
        radio = radio31955;
        item = audioitem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerstats)
    {
        radio.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the error text in lastBadHtml; every other code returns with
        // no effect.
        switch(i)
        {
        default:
            return;

        case -3:
        case -1:
            radio.lastBadHtml = s;
            break;
        }
    }

    private final Radio31955 radio;
    private final AudioItem item;
}
