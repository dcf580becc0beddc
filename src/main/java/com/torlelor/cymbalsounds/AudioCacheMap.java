/*
 * Keeps per-uri download state in an access-ordered LinkedHashMap guarded by the map's own lock.
 * Each get moves an item to the recent end, and each put past maxSize evicts from the other end.
 * Items are created only by setStatus, load and mergeFrom; the other setters skip absent keys.
 * load and save share one binary layout, and save writes items in recency order so a reload
 * restores it.
 */
package com.torlelor.cymbalsounds;

import android.net.Uri;

import com.torlelor.cymbalsounds.CacheItem.CacheItemStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: a CacheItem per download uri, least recently used first. Past maxSize the
 * eldest item is dropped and its file deleted; deleteListener hears the result. The files live in
 * one directory, and an item keeps only its file's name in it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * Built when the class first loads, with AudioCacheService's size at that moment and no delete
     * listener, so its evictions delete files without telling anyone.
     */
    static final AudioCacheMap DEFAULT_MAP = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);

    /** The cache directory; AudioCacheService sets it in onCreate. */
    static File directory;

    DeleteListener deleteListener;
    StatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true selects access order: get and put move a key to the tail, so the
        // head is the least recently used item. containsKey does not count as an access.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after every put. With maxSize 2, putting a third key removes the head and
                // starts deleting its file. Re-putting an existing key never grows the map.
                if (size() <= maxSize) {
                    return false;
                }
                deleteFile(eldest.getKey(), pathOf(eldest.getValue()));
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        // Nothing is reported for an item with no file or with a file already gone; the listener
        // hears only deletions that were tried.
        if ((path.length() > 0) && new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onFileDeleteResult(boolean result) {
                    // The field is read when the task reports, so a listener set after the
                    // eviction still hears the result.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    private String pathOf(CacheItem item) {
        // An empty filename counts as no file. The path is rebuilt from the current directory on
        // every call.
        return ((item == null) || (item.filename.length() == 0)) ? ""
                : new File(getDirectory(), item.filename).getPath();
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /** True once a file has been assigned to the item, i.e. it was queued for download. */
    public synchronized boolean isDownloaded(String key) {
        // Uses get, so asking also marks the item as recently used.
        return pathOf(items.get(key)).length() > 0;
    }

    /** The item itself, or an empty one when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a CacheItem.empty() that is never put in the map, so changing it
        // leaves the map untouched.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /** Adds the item when missing; a change of status is told to statusListener. */
    public void setStatus(String key, CacheItemStatus status) {
        synchronized (this) {
            CacheItem item = items.get(key);
            // A new key is stored and reported even when its status matches the empty item's, and
            // the put may evict the eldest item.
            if (item == null) {
                item = CacheItem.empty();
                items.put(key, item);
            } else if (item.status == status) {
                return;
            }
            item.status = status;
        }
        // The listener runs after the lock is released, so it is never called while this map is
        // locked.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.pinned = pinned;
        }
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgressStatus(String key, int progress, CacheItemStatus status) {
        // setStatus goes first because it creates a missing item; setProgress alone would skip it.
        setStatus(key, status);
        setProgress(key, progress);
    }

    public synchronized void setPosition(String key, int position) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.position = position;
        }
    }

    /** The item's file in the cache directory, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        return pathOf(items.get(key));
    }

    /** Keeps the name of the file at path, which lies in the cache directory. */
    public synchronized void setFilePath(String key, String path) {
        CacheItem item = items.get(key);
        if (item != null) {
            // Only the name is stored, and getFilePath rebuilds the path from the cache directory,
            // so the parent part of path is dropped.
            item.filename = new File(path).getName();
        }
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.filename : "";
    }

    public String getDirectory() {
        return (directory != null) ? directory.getPath() : "";
    }

    /**
     * A new path in the cache directory named after the uri's last segment, numbered ("1_x.mp3")
     * when a file or another item has that name already.
     */
    public synchronized String createFileName(String fromUri) {
        String base = Uri.parse(fromUri).getLastPathSegment();
        if ((base == null) || (base.length() == 0)) {
            base = "audio";
        }
        String name = base;
        // The counter always prefixes the base, not the last attempt. If Crash.mp3 and 1_Crash.mp3
        // are taken, the result is 2_Crash.mp3. Nothing is reserved: the name counts as taken only
        // once setFilePath stores it.
        for (int i = 1; new File(getDirectory(), name).exists() || isNameTaken(name); i++) {
            name = i + "_" + base;
        }
        return new File(getDirectory(), name).getPath();
    }

    private boolean isNameTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.filename)) {
                return true;
            }
        }
        return false;
    }

    /** Takes in every item of map; its items replace ours under the same key. */
    public void mergeFrom(AudioCacheMap map) {
        Map<String, CacheItem> other;
        synchronized (map) {
            // The other map is copied under its own lock and merged under ours, so the two locks
            // are never held together.
            other = new LinkedHashMap<>(map.items);
        }
        synchronized (this) {
            // The CacheItem objects are shared between both maps, not copied, and putAll can evict
            // our eldest items past maxSize.
            items.putAll(other);
        }
    }

    /** Adds the items saved in file. */
    synchronized void load(File file) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            // The layout per item must match save field for field: key, filename and status name
            // as modified UTF-8, then pinned, progress and position. A count of zero or less reads
            // nothing.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = CacheItem.empty();
                item.filename = in.readUTF();
                // An unknown name throws IllegalArgumentException, and the items read before it
                // stay in the map.
                item.status = CacheItemStatus.valueOf(in.readUTF());
                item.pinned = in.readBoolean();
                item.progress = in.readInt();
                item.position = in.readInt();
                // Each put may evict, so a file holding more items than maxSize keeps only the
                // last ones read.
                items.put(key, item);
            }
        } finally {
            // Closing the outermost stream also closes the file, on success and on failure.
            in.close();
        }
    }

    synchronized void save(File file) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            // Entries are written from the head, least to most recent, so load's puts rebuild the
            // same recency order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.pinned);
                out.writeInt(item.progress);
                out.writeInt(item.position);
            }
        } finally {
            out.close();
        }
    }
}
