package com.quaravia.fm.radio.Guernsey;

import android.widget.Toast;

final class Radio243281$18
implements Runnable {
    final Radio243281 radio;

    Radio243281$18(Radio243281 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is closed first.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
