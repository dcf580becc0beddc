package com.torlelor.cymbalsounds;

/**
 * Track info callback tied to one AudioItem. On success the result goes to the owning Audio204982.
 */
final class RemoteTrackCallback implements TrackInfoRequest.TrackListener {
    final Audio204982 audio;
    final AudioItem item;

    RemoteTrackCallback(Audio204982 audio2, AudioItem item) {
        audio = audio2;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onError(String html, int status) {
        // Only statuses -3 and -1 keep the returned html. Every error then shows the item's own
        // info, as a uri known to be bad does.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = html;
        }
        audio.onTrackInfoLoaded(item, TrackInfo.unknown());
    }
}
