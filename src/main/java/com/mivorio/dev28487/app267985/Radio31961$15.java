/*
 * Listener that shows track info with the fetched listener stats on success, and on error keeps
 * the bad HTML on the radio.
 */
package com.mivorio.dev28487.app267985;

final class Radio31961$15 extends RemoteTrackInfoTask.ActionListener {

    final Radio31961 radio;
    final AudioItem item;

    Radio31961$15(Radio31961 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatsLoaded(final ListenerStats listenerStats) {
        radio.showTrackInfo(item, listenerStats);
    }


    @Override
    public final void onError(final String badHTML, final int elapsed) {
        // Only codes -3 and -1 store badHTML; any other code leaves lastBadHtml unchanged.
        switch (elapsed) {

            case -3:
            case -1:
                radio.lastBadHtml = badHTML;
                break;

            default:
                break;
        }
    }
}
