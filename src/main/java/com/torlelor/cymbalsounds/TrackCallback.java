package com.torlelor.cymbalsounds;

final class TrackCallback implements MetadataListener {
    final Audio204982 audio;
    final AudioItem item;

    TrackCallback(Audio204982 audio2, AudioItem item) {
        audio = audio2;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is closed before the track fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        audio.pendingTask = null;
        audio.trackInfoTitle = item.title;
        // Null metadata yields empty strings rather than nulls. Title and description always come
        // from the item.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.scrollY = 0;
        // Set before showDialog(2) so the dialog sees the flag.
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
