/*
 * Passes one AudioItem's live status fetch on to the owning Audio204982. A result goes to
 * onTrackInfoLoaded as it is. An error also ends there, with TrackInfo.unknown(), after the
 * failing uri is noted in lastBadUri for the two lasting error codes.
 */
package com.torlelor.cymbalsounds;

/**
 * Track info callback tied to one AudioItem. On success the result goes to the owning Audio204982.
 */
final class RemoteTrackCallback implements TrackInfoRequest.TrackListener {
    final Audio204982 audio;
    final AudioItem item;

    RemoteTrackCallback(Audio204982 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.onTrackInfoLoaded(item, trackInfo);
    }

    @Override
    public final void onError(String uri, int status) {
        // Only an HTTP error or a page without status marks the uri as bad. Every error then shows
        // the item's own info, as a uri known to be bad does.
        if (status == RemoteTrackInfoTask.ERROR_HTTP || status == RemoteTrackInfoTask.ERROR_BAD_PAGE) {
            audio.lastBadUri = uri;
        }
        audio.onTrackInfoLoaded(item, TrackInfo.unknown());
    }
}
