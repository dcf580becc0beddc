/*
 * Declares the pair of callbacks a track info fetch reports to. RemoteTrackInfoTask calls one of
 * them for each finished request, and RemoteTrackCallback implements them.
 */
package com.torlelor.cymbalsounds;

/** A request for a live stream's track info, as RemoteTrackInfoTask runs it. */
public interface TrackInfoRequest {

    /** Called on the main thread, once per request that is not cancelled. */
    interface TrackListener {
        void onTrackInfoLoaded(TrackInfo trackInfo);

        /**
         * uri is the stream's uri the request was made for; status is one of the
         * RemoteTrackInfoTask.ERROR_* codes.
         */
        void onError(String uri, int status);
    }
}
