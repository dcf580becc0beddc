/*
 * Handles one load request at a time on the IntentService worker thread. It fills a fresh map,
 * sized by AudioCacheService, from the named cache file and registers it only when the whole read
 * succeeds. It then reports the outcome by a local broadcast whose action ends in the result.
 */
package com.torlelor.cymbalsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map, registers it with
 * AudioCacheService under that name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // LOADED is assumed and is overwritten only for a missing file or a failed read.
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                map.load(file);
                AudioCacheService.registerCacheMap(filename, map);
            } catch (IOException | IllegalArgumentException e) {
                // A status name that matches no CacheItemStatus makes valueOf throw
                // IllegalArgumentException. Like a read failure, it yields ERROR and nothing is
                // registered.
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.torlelor.cymbalsounds.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra is how the receiver gets back the file name and merge flag
        // it sent.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
