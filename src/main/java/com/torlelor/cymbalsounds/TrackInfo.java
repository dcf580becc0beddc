/*
 * Holds one status page's parsed values, which cannot change. RemoteTrackInfoTask.parse builds
 * each instance, and the shared UNKNOWN instance answers every failed fetch.
 */
package com.torlelor.cymbalsounds;

/** A live stream's status as its server reports it (see RemoteTrackInfoTask). */
public class TrackInfo {
    /**
     * All counts are zero and the text is empty, so a caller that reads the fields without
     * comparing gets a blank status.
     */
    private static final TrackInfo UNKNOWN = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** 1 while a source feeds the stream (online), 0 when it has none. */
    public final int status;
    public final int currentListeners;
    /** The listener slots of the server, shown beside currentListeners. */
    public final int listenerCapacity;
    /**
     * The highest listener count the server reports.
     */
    public final int peakListeners;
    /**
     * The parser fills this from the same maxlisteners value as listenerCapacity.
     */
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String nowPlayingText;

    TrackInfo(int status, int currentListeners, int listenerCapacity, int peakListeners,
            int maxListeners, int bitrate, String nowPlayingText) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.listenerCapacity = listenerCapacity;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.nowPlayingText = nowPlayingText;
    }

    /** The one instance that stands for "no info"; callers compare it by reference. */
    public static TrackInfo unknown() {
        return UNKNOWN;
    }

    /** The song now playing, such as "Artist - Song"; empty when the server names none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }
}
