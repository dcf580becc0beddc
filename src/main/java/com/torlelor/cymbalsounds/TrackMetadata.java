/*
 * Holds three tags read from a MediaMetadataRetriever. read returns null only when all three are
 * missing, so a non-null result may still hold nulls. release frees a retriever without letting
 * its IOException escape.
 */
package com.torlelor.cymbalsounds;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** The artist, album and year tags of a track; a field is null where the track lacks that tag. */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source, or null when it has none of them. */
    static TrackMetadata read(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null)
            return null;
        return new TrackMetadata(artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException; the failure is only printed, so callers in
            // finally blocks go on.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
