/*
 * Turns a save request into a written file and a local broadcast of the outcome, one request at a
 * time on the IntentService worker thread. The map comes from AudioCacheService's registry, keyed
 * by the same file name it is saved under.
 */
package com.torlelor.cymbalsounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * files, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it enters the foreground while it works. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service enters the foreground with notification id 2 on AudioCacheService's channel
        // before super queues the intent for the worker thread.
        startForeground(2, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                // A missing map is turned into an IOException so that it takes the same ERROR path
                // as a failed write.
                throw new IOException("No cache map " + filename);
            }
            map.save(getFileStreamPath(filename));
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.torlelor.cymbalsounds.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied, so the receiver learns which file name the result
        // belongs to.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
