package com.torlelor.cymbalsounds;

/** The type under which a screen may hold AudioCacheService; nothing calls through it yet. */
public interface AudioCacheApi {
}
