package com.torlelor.cymbalsounds;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    final Audio204982 audio;

    NoItemRunnable(Audio204982 audio2) {
        audio = audio2;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
