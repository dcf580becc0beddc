/*
 * Ends a track info request for one AudioItem without any tags. It closes the progress dialog,
 * clears the pending task and item, fills the title and description from the item, empties the
 * other fields, and shows the info dialog last so that the dialog sees them.
 */
package com.torlelor.cymbalsounds;

final class TrackLoadFailure implements Runnable {
    final Audio204982 audio;
    final AudioItem item;

    TrackLoadFailure(Audio204982 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(Audio204982.DIALOG_GETTING_TRACK_INFO);
        audio.pendingTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.scrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(Audio204982.DIALOG_TRACK_INFO);
    }
}
