package com.torlelor.cymbalsounds;

final class Audio204982$17 implements MetadataListener {
    final Audio204982 audio;
    final AudioItem item;

    Audio204982$17(Audio204982 audio2, AudioItem item) {
        audio = audio2;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        // Dialog 3 is closed before the track fields are filled and dialog 2 is shown.
        audio.removeDialog(3);
        Audio204982.access$4500(audio);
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
        Audio204982.access$4300(audio);
        // Set before showDialog(2) so the dialog sees the flag.
        audio.showingTrackInfo = true;
        Audio204982.access$4700(audio);
        audio.showDialog(2);
    }
}
