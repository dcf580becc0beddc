package com.torlelor.cymbalsounds;

/** Gets the tags that FileTrackInfoTask or StreamTrackInfoTask read from a track. */
public interface MetadataListener {
    /** metadata is null when the track has no artist, album or year tag or can't be read. */
    void onMetadataLoaded(TrackMetadata metadata);
}
