/*
 * Listens for a RemoteTrackInfoTask on one AudioItem. Loaded stats go to owner.showTrackInfo with
 * that item, and error codes -3 and -1 keep the returned HTML on the owner.
 */
package com.mivorio.dev28487.app267985;

final class Radio74376$15 extends RemoteTrackInfoTask.ActionListener {
    final Radio74376 owner;
    final AudioItem item;

    Radio74376$15(Radio74376 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        owner.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(String badHtml, int error) {
        // Any other error code is ignored here.
        if (error == -3 || error == -1) {
            owner.lastBadTrackInfoHtml = badHtml;
        }
    }
}
