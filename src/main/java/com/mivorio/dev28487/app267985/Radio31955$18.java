/*
 * Closes dialog 3 and shows a long toast that track info could not be fetched, without touching
 * any track-info fields.
 */
package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio31955$18
  implements Runnable
{

    Radio31955$18(Radio31955 radio31955)
    {
        super();
        radio = radio31955;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio31955 radio;
}
