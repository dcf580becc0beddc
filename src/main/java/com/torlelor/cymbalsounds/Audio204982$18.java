package com.torlelor.cymbalsounds;

final class Audio204982$18 implements Runnable {
    final Audio204982 audio;
    final AudioItem item;

    Audio204982$18(Audio204982 audio2, AudioItem item) {
        audio = audio2;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Audio204982.access$4500(audio);
        Audio204982.access$4700(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio204982.access$4300(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
