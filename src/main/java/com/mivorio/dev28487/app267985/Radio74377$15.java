/*
 * Handles the result of a remote track-info request: stats go to the owner's track-info display,
 * and the message from certain errors is kept on the owner.
 */
package com.mivorio.dev28487.app267985;

final class Radio74377$15 extends RemoteTrackInfoTask.ActionListener {
    final Radio74377 owner;
    final AudioItem item;
    Radio74377$15(Radio74377 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onStatsLoaded(ListenerStats stats) {
        this.owner.showTrackInfo(item, stats);
    }
    @Override
    public final void onError(String err, int errorCode) {
        // only the error codes -3 and -1 keep their message
        if (errorCode == -3 || errorCode == -1) {
            // Any other error code leaves lastBadHtml unchanged.
            this.owner.lastBadHtml = err;
        }
    }
}
