/*
 * Runnable that closes dialog 3 and shows a long toast saying track info is unavailable. Unlike
 * the other track-info runnables, it leaves pendingTask and pendingTrackItem untouched.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio65519$18
        implements Runnable
{

    Radio65519$18(Radio65519 radio)
    {
        outer = radio;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Radio65519 outer;
}
