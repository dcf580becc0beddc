/*
 * Runs an Android service that holds the active audio cache map and hands download, load and save
 * work to separate services, then turns their local broadcasts into its own AudioCache broadcasts.
 * Commands arrive through onStartCommand or the AudioCacheApi methods. Downloads go to
 * FileDownloader, loads to AudioCacheLoader, saves to AudioCacheSaver, and downloads that belong
 * to another cache file go to AudioCacheUpdater. Four inner receivers, registered in onCreate and
 * removed in onDestroy, match each reply against loaderFilename, saverFilename or pendingDownloads
 * before acting. When activeDownloads falls to zero, the service saves the cache if it changed
 * since the last save and leaves the foreground.
 */
package com.torlelor.cymbalsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.torlelor.cymbalsounds.AudioCacheMap.DeleteListener;
import com.torlelor.cymbalsounds.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current AudioCacheMap, named by currentFilename, and a static registry of maps keyed
 * by cache file name. Status changes on the current map mark it dirty through lastLoadTime. Saves
 * compare that time with lastSaveTime, so unchanged maps are not written again by
 * saveCurrentCache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles replies from AudioCacheLoader. With MERGE_AND_DELETE set, a loaded file is folded
     * into the current cache and then removed. Without it, a finished load of the current file
     * becomes the active map. Error and cancel replies are acted on only when their filename
     * equals loaderFilename, the load this service started.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.cymbalsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FILENAME");
                // A missing or empty FILENAME extra means the reply cannot be matched to any
                // cache, so the LOADED reply is dropped.
                if (filename != null && filename.length() > 0) {
                    // Defaults to false, so a reply without the extra is handled as an ordinary
                    // load.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.torlelor.cymbalsounds.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // Merging a file into itself is skipped: when the loaded file is the
                        // current one, map is null and this branch does nothing. Otherwise the
                        // loaded map must already be in the static registry under filename; if it
                        // is not, nothing happens.
                        AudioCacheMap map = filename.equals(currentFilename) ? null
                                : AudioCacheService.getCacheMap(filename);
                        if (map != null) {
                            // Rebinding both listeners makes deletes and status changes on the
                            // adopted map report through this service instead of any earlier
                            // owner.
                            map.deleteListener = mapListener;
                            map.statusListener = mapStatusListener;
                            // Copies the current entries into the loaded map, unless both are the
                            // same object or there is no current map to copy from.
                            if ((map != cacheMap) && (cacheMap != null)) {
                                map.mergeFrom(cacheMap);
                            }
                            // The merged map becomes current and is registered under
                            // currentFilename, not under filename, so the current cache name now
                            // points at the combined content.
                            cacheMap = map;
                            AudioCacheService.registerCacheMap(currentFilename, cacheMap);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. That copy is deleted in the background once its content
                            // lives in the current map.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The delete result is not used, so a failed delete leaves the
                                // file in place without any broadcast.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onFileDeleteResult(boolean result) {
                                        // We don't care about the status of the delete here.
                                    }
                                });
                                task.execute(path);
                            }

                            // Recording the merged file as not found makes isMarkedNotFound report
                            // true for it from now on.
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            // Dropping the registry entry means getCacheMap(filename) returns null
                            // afterwards, so later merges of the same name find nothing to adopt.
                            if ((filename != null) && (filename.length() > 0) && (audioCacheMaps != null)) {
                                audioCacheMaps.remove(filename);
                            }
                            // Moving lastLoadTime past lastSaveTime makes needsSave true, so the
                            // merged content is written on the next saveCurrentCache.
                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load of any file other than the current one is ignored here. Its
                        // map may still sit in the static registry.
                        if (filename.equals(currentFilename)) {
                            // With merge set, switchCache adopts the registered map and merges the
                            // present entries into it. loaderFilename is cleared only after this
                            // call, so if no map is registered, the startLoader call inside
                            // switchCache still sees this name in flight and does not start a
                            // second load.
                            switchCache(filename, true);

                            // The load that was queued behind a save of this name has now been
                            // served.
                            if (filename.equals(queuedLoadFilename)) {
                                queuedLoadFilename = "";
                            }

                            lastLoadTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loaderFilename = "";
                        }
                    }
                }
            } else if ("com.torlelor.cymbalsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FILENAME");
                // Cancel replies for loads other than the one in flight are ignored, so a stale
                // reply cannot clear loaderFilename.
                if ((filename != null) && (filename.equals(loaderFilename))) {
                    broadcastCancelled(filename);
                    loaderFilename = "";
                }
            } else if ("com.torlelor.cymbalsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.torlelor.cymbalsounds.extra.MERGE_AND_DELETE", false);

                // In merge mode a missing file is not an error for the user. It is only remembered
                // so the file is not reported as present later.
                if (mergeAndDelete) {
                    // Remember that this cache file is missing.
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    // An ordinary load that finds no file is reported as a generic error, and
                    // loaderFilename is freed for the next load.
                    if ((filename != null) && (filename.equals(loaderFilename))) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            } else if ("com.torlelor.cymbalsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.torlelor.cymbalsounds.extra.MERGE_AND_DELETE", false);

                // Loader errors in merge mode are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loaderFilename))) {
                        broadcastError();
                        loaderFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. Each of SAVED, CANCELLED and ERROR first checks that
     * the reply names the save in flight. It then clears saverFilename and starts any load that
     * startLoader queued while this save ran.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.cymbalsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FILENAME");
                // A reply for a save other than the current one is ignored. This happens when a
                // second save replaced saverFilename before the first one finished.
                if ((filename != null) && (filename.equals(saverFilename))) {
                    // Setting lastSaveTime past lastLoadTime makes needsSave false until the map
                    // changes again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    // saverFilename is cleared before the queued load starts. Otherwise
                    // startLoader would see the same name still being saved and queue it again.
                    saverFilename = "";

                    // Example: LOAD_CACHE for "a" arrives while "a" is being saved, so startLoader
                    // stores "a" in queuedLoadFilename. When SAVED for "a" arrives, the load
                    // starts here.
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.torlelor.cymbalsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FILENAME");
                if ((filename != null) && (filename.equals(saverFilename))) {
                    broadcastCancelled(filename);
                    saverFilename = "";

                    // Even after a cancelled save, the queued load still runs, so a pending load
                    // is not lost.
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            } else if ("com.torlelor.cymbalsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FILENAME");
                if ((filename != null) && (filename.equals(saverFilename))) {
                    broadcastError();
                    saverFilename = "";

                    // After a failed save, the queued load also runs. The loader then reads
                    // whatever file is on disk.
                    if ((queuedLoadFilename != null) && (queuedLoadFilename.length() > 0)) {
                        startLoader(queuedLoadFilename);
                        queuedLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records a finished download in a cache file
     * other than the current one. Each outcome removes the key from pendingDownloads and gives
     * back one activeDownloads slot, but only when this service still counts it as pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.torlelor.cymbalsounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String downloadKey = intent.getStringExtra("com.torlelor.cymbalsounds.extra.KEY");

                // Replies without a KEY cannot be matched to a download and are dropped.
                if ((downloadKey != null) && (downloadKey.length() > 0)) {
                    String downloadPath = intent.getStringExtra("com.torlelor.cymbalsounds.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.torlelor.cymbalsounds.extra.AUTOPLAY", false);

                    // The caller's autoplay PendingIntent fires here for downloads whose record
                    // went through the updater. A cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent
                                .getParcelableExtra("com.torlelor.cymbalsounds.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only keys this service is still tracking count against activeDownloads.
                    // Other keys are just rebroadcast, so the counter is not decremented twice for
                    // one download.
                    if (isPendingDownload(downloadKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is replaced by null. isPendingDownload and
                                // addPendingDownload both treat null as empty.
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(downloadKey, downloadPath);

                        // Leave the foreground once no downloads remain active.
                        activeDownloads--;
                        // The counter is clamped at zero, so extra replies never leave it negative
                        // and a later download still starts from a count of one.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // The cache is saved before stopForeground, while the service is still
                            // in the foreground.
                            saveCurrentCache();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(downloadKey, downloadPath);
                    }
                }
            } else if ("com.torlelor.cymbalsounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String downloadKey = intent.getStringExtra("com.torlelor.cymbalsounds.extra.KEY");

                if ((downloadKey != null) && (downloadKey.length() > 0)) {
                    // A cancel for a key that is no longer pending has already been counted, so it
                    // changes nothing.
                    if (isPendingDownload(downloadKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Leave the foreground once no downloads remain active.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.torlelor.cymbalsounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String downloadKey = intent.getStringExtra("com.torlelor.cymbalsounds.extra.KEY");

                if ((downloadKey != null) && (downloadKey.length() > 0)) {
                    // Errors follow the same bookkeeping as cancels, and no error broadcast is
                    // sent from this path.
                    if (isPendingDownload(downloadKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Leave the foreground once no downloads remain active.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCurrentCache();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. Each one carries the cache file the download was started
     * for, and forCurrentFile tells whether that is still currentFilename. Events for another
     * cache file are still applied when the current map reports the key as downloaded. Finished
     * downloads for another file are also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String downloadFilename = intent
                    .getStringExtra("com.torlelor.cymbalsounds.extra.AUDIO_CACHE_FILENAME");
            // If the user switched caches after starting a download, the reply names the old file
            // and forCurrentFile is false.
            boolean forCurrentFile = (downloadFilename != null)
                    && (downloadFilename.equals(currentFilename));
            if ("com.torlelor.cymbalsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String downloadKey = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FROM_URI");
                // A DOWNLOADING event is also taken as a pending download. Adding it to the set
                // twice is harmless, because a set keeps each key once.
                if ((downloadKey != null) && (downloadKey.length() > 0)
                        && (forCurrentFile || cacheMap.isDownloaded(downloadKey))) {

                    String downloadPath = intent
                            .getStringExtra("com.torlelor.cymbalsounds.extra.TO_PATH");

                    cacheMap.setStatus(downloadKey, CacheItemStatus.DOWNLOADING);
                    addPendingDownload(downloadKey);
                    broadcastDownloading(downloadKey, downloadPath);
                }
            }

            if ("com.torlelor.cymbalsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloadKey = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FROM_URI");
                if ((downloadKey != null) && (downloadKey.length() > 0)) {
                    if (forCurrentFile || cacheMap.isDownloaded(downloadKey)) {
                        String downloadPath = intent
                                .getStringExtra("com.torlelor.cymbalsounds.extra.TO_PATH");

                        // The finished file is pinned before its status becomes DOWNLOADED, so the
                        // status listeners see it already pinned.
                        cacheMap.setPinned(downloadKey, true);
                        cacheMap.setStatus(downloadKey, CacheItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.torlelor.cymbalsounds.extra.AUTOPLAY",
                                false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent
                                    .getParcelableExtra("com.torlelor.cymbalsounds.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This is computed before the key is removed from pendingDownloads,
                        // because after the removal isPendingDownload would return false and the
                        // slot would never be given back.
                        boolean completeDownloadCheck = forCurrentFile
                                || isPendingDownload(downloadKey);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(downloadKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(downloadKey, downloadPath);

                        // Downloads for another cache file that were not pending here do not
                        // decrement activeDownloads. That keeps the count in step with
                        // showForegroundNotification calls.
                        if (completeDownloadCheck) {
                            // Leave the foreground once no downloads remain active.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the branch above ran for a key the current map also
                    // holds, so the other cache file gets its own record of the download.
                    if (!forCurrentFile) {
                        final String downloadPath = intent
                                .getStringExtra("com.torlelor.cymbalsounds.extra.TO_PATH");

                        // Record the download in the cache file it was requested for.
                        if ((downloadFilename != null) && (!downloadFilename.isEmpty())
                                && (downloadKey != null) && (!downloadKey.isEmpty())
                                && (downloadPath != null) && (!downloadPath.isEmpty())) {

                            // AudioCacheUpdater receives every extra of the downloader's
                            // broadcast, including any autoplay PendingIntent. KEY and PATH are
                            // renamed copies of FROM_URI and TO_PATH, which its SAVED reply sends
                            // back.
                            Intent serviceIntent = new Intent(
                                    "com.torlelor.cymbalsounds.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.torlelor.cymbalsounds.extra.AUDIO_CACHE_FILENAME",
                                    downloadFilename);
                            serviceIntent.putExtra("com.torlelor.cymbalsounds.extra.KEY", downloadKey);
                            serviceIntent.putExtra("com.torlelor.cymbalsounds.extra.PATH", downloadPath);
                            // The updater is started as a foreground service, so it can run while
                            // the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    serviceIntent);
                        }
                    }
                }
            } else if ("com.torlelor.cymbalsounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String downloadKey = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FROM_URI");
                // Progress is shown only for downloads this service would also mark as
                // DOWNLOADING.
                if ((downloadKey != null) && (downloadKey.length() > 0)
                        && (forCurrentFile || cacheMap.isDownloaded(downloadKey))) {
                    long progressBytes = intent
                            .getLongExtra("com.torlelor.cymbalsounds.extra.PROGRESS_BYTES", 0);
                    long currentTotalBytes = intent
                            .getLongExtra("com.torlelor.cymbalsounds.extra.TOTAL_BYTES", 0);

                    String downloadPath = intent.getStringExtra("com.torlelor.cymbalsounds.extra.TO_PATH");
                    // The notification text is the last path segment. For example,
                    // "/x/audio_cache/clip.mp3" gives "clip.mp3". A path with no '/' or '\\' is
                    // shown whole, and a null path shows an empty text.
                    String filename = "";
                    if (downloadPath != null) {
                        int index = downloadPath.lastIndexOf('/');
                        if (index < 0) {
                            index = downloadPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            filename = downloadPath.substring(index + 1);
                        } else {
                            filename = downloadPath;
                        }
                    }

                    // The total is used as the bar maximum and the bytes so far as its position.
                    // For example, 500 of 2000 bytes fills a quarter of the bar.
                    Notification notification = buildDownloadNotification()
                            .setContentText(filename)
                            .setProgress((int) currentTotalBytes, (int) progressBytes, false)
                            .build();
                    // The same id as startForeground is used, so each update replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.torlelor.cymbalsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String downloadKey = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FROM_URI");
                if ((downloadKey != null) && (downloadKey.length() > 0)) {
                    if (forCurrentFile || cacheMap.isDownloaded(downloadKey)) {
                        // The item is marked CANCELLED even when this service no longer counts the
                        // download as pending.
                        cacheMap.setStatus(downloadKey, CacheItemStatus.CANCELLED);

                        if (forCurrentFile || isPendingDownload(downloadKey)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Leave the foreground once no downloads remain active.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.torlelor.cymbalsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String downloadKey = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FROM_URI");
                if ((downloadKey != null) && (downloadKey.length() > 0)) {
                    if (forCurrentFile || cacheMap.isDownloaded(downloadKey)) {
                        cacheMap.setStatus(downloadKey, CacheItemStatus.ERROR);

                        // A downloader message is passed on in the FILE extra of the error
                        // broadcast. Without a message, broadcastError sends an empty FILE extra.
                        String errorMessage = intent
                                .getStringExtra("com.torlelor.cymbalsounds.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.torlelor.cymbalsounds.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.torlelor.cymbalsounds.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        // Slot release matches the CANCELLED branch, so each download frees its
                        // foreground slot once, however it ends.
                        if (forCurrentFile || isPendingDownload(downloadKey)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(downloadKey);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            // Leave the foreground once no downloads remain active.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentCache();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The receivers are created and registered in onCreate, and unregistered and set to null in
     * onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the cache file whose load is in flight, or "" when none is. startLoader uses it to
     * skip duplicate loads, and the receivers use it to match replies.
     */
    private String loaderFilename;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the cache file whose save is in flight, or "" when none is. startLoader queues loads
     * of this name, and startSaver skips a repeated save of it.
     */
    private String saverFilename;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * SharedPreferences file that holds the not-found flags.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * The flag key is this prefix followed by the cache file name, for example "notfound_" +
     * "songs".
     */
    private static final String PREF_KEY_NOTFOUND = "notfound_";

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Number of downloads holding the service in the foreground. It rises in
     * showForegroundNotification and falls in the receivers, which clamp it at zero.
     */
    private int activeDownloads;

    static int getMaxCacheSize() {
        return MAX_CACHE_SIZE;
    }

    LocalBroadcastManager broadcastManager;

    /**
     * An empty name means no named cache is active. saveCurrentCache then does nothing, because
     * startSaver rejects empty names.
     */
    String currentFilename = "";

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Used both for the notification channel created in onCreate and for the download notification
     * builder.
     */
    static final String CHANNEL_ID = "audio_cache";
    private NotificationManager notificationManager;

    /**
     * A single builder is reused. Content text and progress set by one update stay on it until a
     * later call overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so registered maps outlive any one service instance. It is created on first
     * registration as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    /**
     * Optional extra listener. It is called after each status broadcast when it is not null.
     */
    private StatusListener statusListener;

    /**
     * Keys of downloads started or seen by this service and not yet finished. The field is null
     * whenever there are none.
     */
    private Set<String> pendingDownloads;

    /**
     * Updated on every load, merge and status change. Compared with lastSaveTime by needsSave.
     */
    private long lastLoadTime;

    private long lastSaveTime;

    /**
     * A load waiting for the save of the same name to finish. Empty when nothing is queued.
     */
    private String queuedLoadFilename = "";

    /**
     * Reports the result of a map's delete as a DELETED broadcast, or as an error broadcast
     * carrying the path that could not be removed.
     */
    private DeleteListener mapListener = new DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Replaced in onCreate when it holds AudioCacheMap.DEFAULT_MAP, and in switchCache or the
     * loader receiver when another cache becomes current.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, mapListener);

    /**
     * Every status change of the current map refreshes lastLoadTime. That marks the cache as
     * needing a save, broadcasts the new status and then calls the optional statusListener.
     */
    private StatusListener mapStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItemStatus status) {
            lastLoadTime = System.currentTimeMillis();
            broadcastStatus(key, status);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each call counts one download. Repeated startForeground calls with the same id replace the
     * notification shown.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before the receivers below are registered and before
        // any broadcast method runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Sets the context that NetworkUtils uses for its online checks in downloadFile and
        // deleteCache.
        NetworkUtils.context = getApplicationContext();
        // Downloaded files are placed under the app's external files directory in an "audio_cache"
        // folder, shared by every AudioCacheMap.
        AudioCacheMap.directory = getExternalFilesDir("audio_cache");
        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward. Older versions post the download
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the Notification channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The shared default map is swapped for a map owned by this service, so the listeners set
        // below do not attach to AudioCacheMap.DEFAULT_MAP.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.DEFAULT_MAP)) {
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, mapListener);
        }

        cacheMap.statusListener = mapStatusListener;

        // The null guards keep each receiver registered once, even if onCreate were to run again
        // on the same instance.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.torlelor.cymbalsounds.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.torlelor.cymbalsounds.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.torlelor.cymbalsounds.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.torlelor.cymbalsounds.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.torlelor.cymbalsounds.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.torlelor.cymbalsounds.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.torlelor.cymbalsounds.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.torlelor.cymbalsounds.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so the first saveCache call is not mistaken for a
                // duplicate.
                saverFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.torlelor.cymbalsounds.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.torlelor.cymbalsounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.torlelor.cymbalsounds.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.torlelor.cymbalsounds.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loaderFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.torlelor.cymbalsounds.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.torlelor.cymbalsounds.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.torlelor.cymbalsounds.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     */
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START only brings the service up, and SET_ITEM has no effect here. Both fall through to
        // the return.
        String action = intent.getAction();
        if (action.equals("com.torlelor.cymbalsounds.AudioCache.action.START")) {

        } else if (action.equals("com.torlelor.cymbalsounds.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FILENAME");
            // Without a FILENAME extra, the current cache is used. When both are empty, startSaver
            // rejects the name and nothing is saved.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra("com.torlelor.cymbalsounds.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED, the save runs only if the map changed since the last save.
            // Without it, the save runs every time.
            if (!onlyIfChanged || needsSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.torlelor.cymbalsounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FILENAME");

            // Load uses the same fallback to currentFilename as save. An empty result is ignored
            // by startLoader.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }

            startLoader(filename);
        } else if (action.equals("com.torlelor.cymbalsounds.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.torlelor.cymbalsounds.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.torlelor.cymbalsounds.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.torlelor.cymbalsounds.extra.AUTOPLAY", false);

            PendingIntent pendingIntent = intent
                    .getParcelableExtra("com.torlelor.cymbalsounds.extra.AUTOPLAY_INTENT");

            // The boolean result is discarded here. Outcomes reach callers through the broadcasts
            // that downloadFile and the receivers send.
            downloadFile(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.torlelor.cymbalsounds.AudioCache.action.DELETE")) {
            String downloadFrom = intent.getStringExtra("com.torlelor.cymbalsounds.extra.FROM_URI");
            deleteCache(downloadFrom);
        }

        // START_NOT_STICKY means Android does not recreate the service after killing it unless new
        // intents arrive.
        return START_NOT_STICKY;
    }

    /**
     * Example: lastLoadTime 2000 and lastSaveTime 1500 give true. After a SAVED reply sets
     * lastSaveTime to 2500, the result is false until the next change.
     */
    private boolean needsSave() {
        return (lastLoadTime > lastSaveTime);
    }

    private void saveCurrentCache() {
        if (needsSave()) {
            // The save always goes under currentFilename, so a current name of "" skips it.
            startSaver(currentFilename, cacheMap);
        }
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            // The set is created lazily and reset to null when emptied by the receivers.
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPendingDownload(String fromUri) {
        // A null key is never pending, which lets downloadFile pass a null URI through this check.
        return (pendingDownloads != null) && (fromUri != null)
                && pendingDownloads.contains(fromUri);
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no reply can reach this service after cacheMap is
        // cleared below.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saverFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loaderFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save must run while cacheMap still refers to the map, because startSaver ignores a
        // null map.
        saveCurrentCache();

        // Maps may stay in the static registry after the service ends, so their listeners are
        // detached to stop callbacks into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Starts a download with no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    private NotificationCompat.Builder buildDownloadNotification() {
        // The builder is created on first use and shared by the foreground and progress
        // notifications.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    CHANNEL_ID).setContentTitle(
                    getString(R.string.status_downloading)) // Set the title.
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(
                            android.R.drawable.stat_sys_download) // Set the icon.
                    .setTicker("")
                    .setOnlyAlertOnce(true) // Don't set off the sound or vibration.
                    .setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind, wrapping this service.
        return new ServiceBinder<>(this);
    }

    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent) {
        // A download already in flight counts as success, so repeated requests do not start a
        // second one.
        if (isPendingDownload(fromUri)) {
            return true;
        }

        // Without a current map or a non-empty URI, the method returns false without changing any
        // state.
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // The cache check is skipped only when overwrite is true. An item recorded in the map
            // whose file has disappeared falls through and is downloaded again.
            if ((!overwrite) && cacheMap.containsItem(fromUri)) {
                String path = cacheMap.getFilePath(fromUri);
                boolean exists = new File(path).exists();
                if (exists) {
                    // A cached hit is set to READY, which refreshes lastLoadTime through
                    // mapStatusListener, and is reported as ALREADY_IN_CACHE.
                    cacheMap.setStatus(fromUri, CacheItemStatus.READY);

                    broadcastAlreadyCached(fromUri, path);
                    return true;
                }
            }

            // When offline, nothing is queued and the method returns false.
            if (NetworkUtils.isOnline()) {
                // Keep the service running until the download has completed
                Notification notification = buildDownloadNotification().setContentText("").build();
                // The service enters the foreground before the downloader starts, so it keeps
                // running until the download ends. Each later end releases one slot.
                showForegroundNotification(notification);

                cacheMap.setStatus(fromUri, CacheItemStatus.QUEUED);

                // The target directory is created if missing, so the downloader can write into it.
                new File(cacheMap.getDirectory()).mkdirs();
                // The new path is stored in the map before the downloader starts, so
                // getCacheFilePath reports it while the download runs.
                String downloadPath = cacheMap.createFileName(fromUri);
                cacheMap.setFilePath(fromUri, downloadPath);

                Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.torlelor.cymbalsounds.extra.FROM_URI", fromUri);
                service.putExtra("com.torlelor.cymbalsounds.extra.TO_PATH", cacheMap.getFilePath(fromUri));

                service.putExtra("com.torlelor.cymbalsounds.extra.ACCEPT_HEADER", "audio/*");

                service.putExtra("com.torlelor.cymbalsounds.extra.AUTOPLAY", autoplay);
                // The current cache name goes with the request, so the receivers can tell through
                // forCurrentFile whether a reply still belongs to the active cache.
                service.putExtra("com.torlelor.cymbalsounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                service.putExtra("com.torlelor.cymbalsounds.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    service.putExtra("com.torlelor.cymbalsounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader is always told not to overwrite. The overwrite argument acts only
                // on the cache check above.
                service.putExtra("com.torlelor.cymbalsounds.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable, so the downloader can
                // refuse them.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                service.putStringArrayListExtra("com.torlelor.cymbalsounds.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                startService(service);

                // The key is recorded after startService. The DOWNLOADING broadcast adds it again,
                // which the set ignores.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Tells listeners a download has begun, with its source URI and target path.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.cymbalsounds.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.cymbalsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.cymbalsounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads finished by FileDownloader and for records written by
     * AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.cymbalsounds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.cymbalsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.cymbalsounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells callers that downloadFile found the file already on disk and started no download.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.cymbalsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.cymbalsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.cymbalsounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished load or merge under the loaded file name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.cymbalsounds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.cymbalsounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.cymbalsounds.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.cymbalsounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves, so listeners receive only the file name and
     * cannot tell the two apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.cymbalsounds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.cymbalsounds.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.cymbalsounds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.cymbalsounds.extra.FROM_URI", fromUri);
        intent.putExtra("com.torlelor.cymbalsounds.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is an empty string, so listeners can tell this generic error from errors tied
     * to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.cymbalsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.cymbalsounds.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the item key in FILE and the readable text in ERROR_MESSAGE. It is used for failed
     * deletes.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.cymbalsounds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torlelor.cymbalsounds.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torlelor.cymbalsounds.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatus(String fromUri, CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.torlelor.cymbalsounds.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by its enum name, so receivers must convert it back with valueOf.
        intent.putExtra("com.torlelor.cymbalsounds.extra.STATUS", status.name());
        intent.putExtra("com.torlelor.cymbalsounds.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the current map holds the item while online, even if its path is empty or
     * the file is already gone. Returns false when offline, when the URI is empty, or when the
     * item is unknown.
     */
    public final boolean deleteCache(final String fromUri) {
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (NetworkUtils.isOnline()) {
                if (cacheMap.containsItem(fromUri)) {
                    final String path = cacheMap.getFilePath(fromUri);
                    if ((path != null) && (path.length() > 0)) {
                        boolean exists = new File(path).exists();
                        if (exists) {
                            // The map of this request, as the service may be gone or on another
                            // cache when the delete completes.
                            final AudioCacheMap map = cacheMap;
                            // The delete runs in the background. The map is updated only after the
                            // file is really removed, and a failure leaves the item pinned.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onFileDeleteResult(final boolean result) {
                                    if (result) {
                                        // Unpinning and setting READY keep the entry but mark its
                                        // file as no longer kept.
                                        map.setPinned(fromUri, false);
                                        map.setStatus(fromUri, CacheItemStatus.READY);
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // When the file is already missing, the entry is released at once
                            // without a background task or a DELETED broadcast.
                            cacheMap.setPinned(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItemStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false once onDestroy has cleared the map.
     */
    public final boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        } else {
            return false;
        }
    }

    public final boolean containsCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.containsItem(fromUri);
        } else {
            return false;
        }
    }

    final public void setItemPinned(String key, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    final public void setItemStatus(String key, CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    final public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    final public void setItemProgressStatus(String key, int progress, CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    final public void setItemPosition(String key, int position) {
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }

    /**
     * After onDestroy the map is gone, and callers receive CacheItem.empty() instead of null.
     */
    final public CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * Returns "" instead of null when there is no current map. The same holds for the file name
     * and directory getters below.
     */
    final public String getCacheFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    final public String getCacheFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        } else {
            return "";
        }
    }

    final public String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    /**
     * Ignored while a load for the same name is in flight, and queued while a save of it is.
     * loaderFilename is set before the loader starts, so the loader's broadcasts can be matched
     * against it.
     */
    final void startLoader(String filename) {
        // Queuing defers the load until the saver receiver reports on this name. Only one load can
        // wait, so a later queued name replaces an earlier one.
        if ((filename != null) && filename.equals(saverFilename)) {
            queuedLoadFilename = filename;
        } else if ((filename != null) && (filename.length() > 0) && !filename.equals(loaderFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.torlelor.cymbalsounds.extra.FILENAME", filename);
            loaderFilename = filename;
            startService(loaderIntent);

            // Starting the load directly satisfies any queued request for the same name.
            if (filename.equals(queuedLoadFilename)) {
                queuedLoadFilename = "";
            }
        }
    }

    /**
     * Registers the map under filename before the saver starts, so getCacheMap(filename) returns
     * this map while the save runs. A save of the name already in flight is skipped. A different
     * name replaces saverFilename, after which replies for the earlier save are ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) && (map != null)
                && !filename.equals(saverFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            saverIntent.putExtra("com.torlelor.cymbalsounds.extra.FILENAME", filename);
            saverFilename = filename;
            // The saver is started as a foreground service, so the write can continue while the
            // app is in the background.
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // An empty or null name leaves the registry unchanged. A null map removes the entry.
        if ((filename != null) && (filename.length() > 0)) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }

            if (audioCacheMaps != null) {
                if (map != null) {
                    audioCacheMaps.put(filename, map);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name, before any registration, or when nothing is registered
        // under the name.
        return ((filename != null) && (filename.length() > 0) && (audioCacheMaps != null)) ? audioCacheMaps
                .get(filename) : null;
    }

    /**
     * apply writes the flag in the background. The flag is only ever set to true here, never
     * cleared.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_KEY_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * An empty name is never reported as not found. An unknown name reads the default value of
     * false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(PREF_KEY_NOTFOUND + filename, false);
            }
        }
        return notFound;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Example: switching to "b" with no registered map creates an empty map, registers it under
     * "b", makes it current and starts loading "b". If "b" is registered, that map is adopted and,
     * when merge is true, receives the present entries first.
     */
    final void switchCache(String newFilename, boolean merge) {
        AudioCacheMap map = getCacheMap(newFilename);
        if (map == null) {
            cacheMap = new AudioCacheMap(MAX_CACHE_SIZE, mapListener);
            cacheMap.statusListener = mapStatusListener;
            registerCacheMap(newFilename, cacheMap);

            startLoader(newFilename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = mapStatusListener;
            if ((map != cacheMap) && merge && (cacheMap != null)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // currentFilename changes only after cacheMap does, so a download started afterwards is
        // tagged with the new name.
        currentFilename = newFilename;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
