/*
 * Holds the cache state of one uri as plain public fields that callers read and change in place,
 * with status naming its latest download or playback step.
 */
package com.torlelor.cymbalsounds;

/** One entry of an AudioCacheMap: the cached file of a uri and what is happening to it. */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** Set once the file is downloaded and kept. */
    public boolean pinned;
    /** The file's name in the cache directory; "" while there is none. */
    public String filename = "";
    public CacheItemStatus status = CacheItemStatus.NONE;
    public int progress;
    /** Playback position to resume from, in ms. */
    public int position;

    /**
     * A new item on each call: not pinned, no filename, status NONE, progress and position 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
