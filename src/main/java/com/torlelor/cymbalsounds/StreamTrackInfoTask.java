/*
 * Opens the uri in a MediaMetadataRetriever off the main thread, reads artist, album and year
 * through TrackMetadata, and passes the result, which may be null, to one MetadataListener.
 */
package com.torlelor.cymbalsounds;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a remote track, given as its uri. */
public class StreamTrackInfoTask extends AudioInfoTask<String, TrackMetadata> {
    private final MetadataListener listener;

    public StreamTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The two-argument form with an empty header map is the one that opens a network uri.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return TrackMetadata.read(retriever);
        } catch (RuntimeException e) {
            // A uri the retriever can't open shows as a track without tags.
            return null;
        } finally {
            // Runs on every path, so the retriever is released even when setDataSource threw.
            TrackMetadata.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(metadata);
    }
}
