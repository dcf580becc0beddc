/*
 * Applies one finished download to a cache file, one request at a time on the IntentService worker
 * thread. It prefers the map AudioCacheService has registered under the file name, so a loaded
 * cache sees the change in memory as well. Only when no map is registered is a separate map read
 * from the file, or left empty when the file is absent. In both cases the map is then written back
 * to the file.
 */
package com.torlelor.cymbalsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.torlelor.cymbalsounds.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records the download of KEY to PATH in the cache file AUDIO_CACHE_FILENAME (in
 * its registered map, else in the file's contents), writes that file, and broadcasts SAVED or
 * ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.torlelor.cymbalsounds.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /** Started with startForegroundService, so it enters the foreground while it works. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification id 3 keeps this service's foreground notice apart from AudioCacheSaver's id
        // 2 on the same channel.
        startForeground(3, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                if (file.exists()) {
                    map.load(file);
                }
            }
            // setStatus must run first: it creates the item for a new key, while setFilePath and
            // setPinned skip absent keys.
            map.setStatus(key, CacheItemStatus.DOWNLOADED);
            // Only the file name of PATH is kept; the full path is later rebuilt from the cache
            // directory.
            map.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setPinned(key, true);
            map.save(file);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from load meeting an unknown status name; either kind
            // of failure yields ERROR.
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.torlelor.cymbalsounds.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
