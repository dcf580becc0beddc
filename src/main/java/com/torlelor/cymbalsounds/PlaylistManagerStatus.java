/*
 * Grouped by phase: loading a saved list, expanding it and saving it; UNKNOWN stands outside the
 * phases.
 */
package com.torlelor.cymbalsounds;

/** What Audio204982_PlaylistManager is doing or last did; it keeps the name in its preferences. */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
