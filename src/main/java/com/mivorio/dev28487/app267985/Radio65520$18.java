package com.mivorio.dev28487.app267985;

import android.widget.Toast;

final class Radio65520$18 implements Runnable {
    final Radio65520 this$0;

    Radio65520$18(Radio65520 radio) {
        this$0 = radio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
