/*
 * Listener for a track-info request on one item: loaded stats show that item's info on radio,
 * while error codes -3 and -1 record the URL in lastBadHtml and any other code is ignored.
 */
package com.mivorio.dev28487.app267985;

final class Radio32092$15 extends RemoteTrackInfoTask.ActionListener {
    final AudioItem item;
    final Radio32092 radio;

    Radio32092$15(Radio32092 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = url;
                break;
            default:
                return;
        }
    }
}
