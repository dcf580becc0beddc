/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through in-app local broadcasts. The intent's action picks the
 * branch in onHandleIntent. LOAD reads a file into a Playlist through a PlaylistFile. EXPAND
 * builds a new Playlist from the current one plus four string-array resources. SAVE writes the
 * current playlist back to a file. The last loaded or expanded playlist lives in a static field
 * that outlives each service instance, so EXPAND and SAVE act on whatever a previous LOAD or
 * EXPAND left there. Every status change is also written to private shared preferences, so other
 * components can poll progress through the static read helpers. CANCEL is handled in
 * onStartCommand on the main thread and flags the in-flight file or expander through volatile
 * fields.
 */
package com.torlelor.cymbalsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio204982_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; it starts as UNKNOWN.
     */
    private volatile PlaylistManagerStatus status;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by CANCEL and not cleared by any method here, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Static so the playlist survives the service stopping once its queue is empty; it is replaced
     * only when a load or an expansion succeeds.
     */
    private static Playlist currentPlaylist;

    public Audio204982_PlaylistManager() {
        super("Audio204982_PlaylistManager");
        status = PlaylistManagerStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio204982_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
        // process get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running file operation is marked cancelled when the service dies, except
        // while saving, so a write in progress is not cut off.
        if ((status != PlaylistManagerStatus.SAVING) && (playlistFile != null) &&
                (playlistFile.state == Playlist.PlaylistFile.State.PENDING || playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        // The expander is cancelled whatever the status, because no save depends on it.
        if ((playlistExpander != null) &&
            (playlistExpander.state == Playlist.PlaylistExpander.State.PENDING || playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING)) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches the running
        // job at once instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.action.CANCEL".equals(action)) {
                cancelRequested = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // Every intent, CANCEL included, is still handed to super, which queues it for
        // onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            // Load a playlist from a file
            if ("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole
                // read.
                setStatus(PlaylistManagerStatus.LOADING);

                final String filename = intent.getStringExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILENAME");
                // Get the maximum age of the playlist file which determines whether it is 'fresh' or not (default one day)
                final long maxAgeMillisecs = intent.getLongExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null name yields an ERROR broadcast with no FILENAME extra; an empty name
                // sends the empty string.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null here can mean cancelled, failed, stale, not found or an IO error;
                // loadPlaylist records which one in status for every case except cancel.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // If loading was cancelled, broadcast an error with the filename
                if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Checked after loading because a cancelled load also returns null, and any of
                    // the three cancel signals counts.
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILENAME", filename);
                    // The id lets receivers match the broadcast to the playlist now held in
                    // currentPlaylist.
                    loadedIntent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                    return;
                } else {
                    // Otherwise, broadcast a PLAYLIST_NOT_LOADED message
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.STATUS", status.name());
                    notLoadedIntent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
            }
            // Expand a playlist
            if ("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                // Expanding needs a playlist already loaded or expanded; without one, the error
                // carries neither a filename nor an id.
                if (playlist == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String sourcePlaylistId = playlist.id;
                // Each id defaults to 0, and getStringArray throws Resources.NotFoundException for
                // an id that does not exist, so callers must supply all four arrays.
                int filesResId = intent.getIntExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILENAME");
                // An empty name turns saving off. A null name still reads the flag, and if it is
                // true, savePlaylist rejects the null name and broadcasts ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point skips building the expander entirely.
                if (cancelRequested) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else {
                    if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand and onDestroy can cancel it mid-expansion.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylistId, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Metadata is copied from the source so the expanded playlist
                                // keeps the same author, image, description, creation time and
                                // path.
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.description = playlist.description;
                                playlistExpander.created = playlist.created;
                                playlistExpander.path = playlist.path;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // A cancelled expansion is reported as cancelled, and its result is discarded even
                // when build returned a playlist.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                // If expanding the playlist was successful, broadcast a PLAYLIST_EXPANDED message
                // and save the playlist if requested
                if (expandedPlaylist != null) {
                    // AudioService is told before the broadcast. currentPlaylist is then replaced,
                    // so a later SAVE writes the expanded version.
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expandedIntent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcaster.sendBroadcast(expandedIntent);

                    // The save runs after the EXPANDED broadcast, so receivers see
                    // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                    return;
                }
                // Reached when the resources were missing or the expander produced no playlist.
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, sourcePlaylistId);
                return;
            }
            // Save a playlist to a file
            if ("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                // Whatever currentPlaylist holds is saved; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILENAME"));
                return;
            }
            // Cancelling is handled in onStartCommand
            if ("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. The status is set
     * for each case, except cancel, which leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                    // If the playlist file wasn't loaded or the load was cancelled
                    if (playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                    return null;
                }

                // With the default one-day maximum of 86,400,000 ms, a file stamped 90,000,000 ms
                // ago is STALE. A stamp in the future gives a negative age, which is also STALE. A
                // maximum of 0 or less skips the check.
                long age = now - playlistFile.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    // If the playlist is stale, set status to STALE
                    setStatus(PlaylistManagerStatus.STALE);
                    return null;
                }

                // Convert PlaylistFile to Playlist
                playlist = new Playlist(playlistFile, this);
                // Playlist loaded
                setStatus(PlaylistManagerStatus.FRESH);
                // AudioService learns of the playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;

            } catch (FileNotFoundException e) {
                // This catch must come before IOException, its superclass, or it could never run.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    /**
     * The parameter shadows the static field of the same name; only the argument is saved.
     */
    private void savePlaylist(Playlist currentPlaylist, String filename) {
        // Save the playlist if there is one and a filename is given
        if (currentPlaylist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // The new file object replaces the field, and onDestroy leaves it alone because status
            // is SAVING.
            playlistFile = new Playlist.PlaylistFile(currentPlaylist);
            if (playlistFile == null) {
                return;
            }

            try {
                // On success the method returns early. An IOException falls through to the error
                // path below, as do a null playlist and a null or empty name.
                playlistFile.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A null filename leaves the FILENAME extra off the error broadcast.
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistManagerStatus status) {
        // The field is updated before the preferences, so broadcasts sent right after see the new
        // value.
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistManagerStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.torlelor.cymbalsounds.Audio204982.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so other components reading the preferences after
                // this returns see the new status. Blocking here is acceptable because this runs
                // on the worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored. Only setStatus writes the key, and always
     * with an enum name, so valueOf finds a match.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.torlelor.cymbalsounds.Audio204982.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistManagerStatus.valueOf(prefs.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the last persisted status, which stays in the preferences after the
     * service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return PlaylistManagerStatus.EXPANDING == readStatus(contextWrapper);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return PlaylistManagerStatus.LOADING == status || PlaylistManagerStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = readStatus(contextWrapper);
        return PlaylistManagerStatus.SAVING == status || PlaylistManagerStatus.EXPANDING == status;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.action.LOAD", null, context, Audio204982_PlaylistManager.class);
        intent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness check, so any readable file loads.
        intent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * The STATUS extra carries the current status so receivers can tell which failure or
     * cancellation occurred.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }
    /**
     * This prefix starts every action and broadcast name here, but not the extra keys, which start
     * with a different prefix.
     */
    public static String getActionPrefix() {
        return "com.torlelor.cymbalsounds.Audio204982.PlaylistManager.";
    }
}
