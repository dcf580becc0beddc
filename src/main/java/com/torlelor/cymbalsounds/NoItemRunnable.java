/*
 * When run, closes the DIALOG_GETTING_TRACK_INFO dialog of its Audio204982 and shows a long toast
 * that track info could not be got.
 */
package com.torlelor.cymbalsounds;

import android.widget.Toast;

final class NoItemRunnable implements Runnable {
    final Audio204982 audio;

    NoItemRunnable(Audio204982 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio204982.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
