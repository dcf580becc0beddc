/*
 * Takes the tags read for one AudioItem and copies them, with the item's title and description,
 * into the owning Audio204982's track info fields. It then swaps the progress dialog for the info
 * dialog.
 */
package com.torlelor.cymbalsounds;

final class TrackCallback implements MetadataListener {
    final Audio204982 audio;
    final AudioItem item;

    TrackCallback(Audio204982 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // The progress dialog closes before the track fields are filled and the info dialog shows.
        audio.removeDialog(Audio204982.DIALOG_GETTING_TRACK_INFO);
        // Cleared so the screen no longer holds a request for this item.
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        // Null metadata yields empty strings rather than nulls. Title and description always come
        // from the item.
        if (metadata != null) {
            // A single missing tag stays null here; empty strings replace only metadata that is
            // missing as a whole.
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        // Tags read from a file carry no stream status, so the SHOUTcast text stays empty.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.scrollY = 0;
        // Set before the info dialog is shown so that it sees the flag.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(Audio204982.DIALOG_TRACK_INFO);
    }
}
