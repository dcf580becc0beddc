/*
 * Lets an AudioCacheMap report an item's new status under that item's key.
 */
package com.torlelor.cymbalsounds;

import com.torlelor.cymbalsounds.CacheItem.CacheItemStatus;

/** Told by an AudioCacheMap when an item's status changes. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItemStatus status);
}
