/*
 * Checks the playlist manager's load, expand, save and cancel actions by calling its
 * onHandleIntent on the test thread. A local receiver turns every broadcast into a short string,
 * and handle() joins those strings with the status the manager stored. Each assertion therefore
 * compares one line, such as "[PLAYLIST_LOADED file] FRESH". The receiver is registered before
 * each test and removed after it. received is cleared after every call, so an assertion sees only
 * that call's broadcasts.
 */
package com.torlelor.cymbalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's action and broadcast names.
     */
    private static final String M = "com.torlelor.cymbalsounds.Audio204982.PlaylistManager.";
    /**
     * Prefix of the manager's extra keys.
     */
    private static final String X = "com.torlelor.cymbalsounds.PlaylistManager.extra.";
    /**
     * Private app file shared by every load and save here.
     */
    private static final String FILE = "Audio204982_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(X + "STATUS");
            // Strips the broadcast prefix and adds the status only when one is present. A
            // NOT_LOADED broadcast with status STALE for the playlist file reads
            // "PLAYLIST_NOT_LOADED STALE Audio204982_playlist.json", while a broadcast without a
            // file name ends in "null".
            received.add(intent.getAction().substring((M + "broadcast.").length())
                    + (status != null ? " " + status : "") + " " + intent.getStringExtra(X + "FILENAME"));
        }
    };

    @Before
    public void listen() {
        // Only these five broadcast names are recorded; any other broadcast from the manager is
        // ignored.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(M + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** Runs the action as the manager's worker thread does; returns the broadcast and the status. */
    private String handle(String action, Intent extras) {
        Intent intent = new Intent(M + "action." + action, null, app, Audio204982_PlaylistManager.class);
        intent.putExtras(extras);
        // A new service per call carries no state over from the previous action, unlike the CANCEL
        // case below, which reuses one instance.
        Robolectric.buildIntentService(Audio204982_PlaylistManager.class, intent).create().get()
                .onHandleIntent(intent);
        // Local broadcasts are handed out on the main looper, so the receiver sees nothing until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Reads e.g. "[PLAYLIST_LOADED Audio204982_playlist.json] FRESH": the broadcasts in order,
        // then the stored status.
        String result = received.toString() + " " + Audio204982_PlaylistManager.readStatus(app);
        received.clear();
        return result;
    }

    @Test
    public void loadsAFreshFileOnlyAndTellsWhy() throws Exception {
        // The list is saved first so that the load has a fresh file to read.
        Playlist saved = PlaylistTest.cymbals(app);
        new Playlist.PlaylistFile(saved).save(app, FILE);
        Intent load = new Intent().putExtra(X + "FILENAME", FILE);
        assertEquals("[PLAYLIST_LOADED " + FILE + "] FRESH", handle("LOAD", load));
        Playlist loaded = Audio204982_PlaylistManager.getCurrentPlaylist();
        // Both the list's identity and its items must come back the same.
        assertTrue(loaded.sameAs(saved));
        assertEquals(saved.items, loaded.items);

        // Older than its max age the file is stale, unless the age does not matter (0).
        Thread.sleep(5);
        assertEquals("[PLAYLIST_NOT_LOADED STALE " + FILE + "] STALE",
                handle("LOAD", new Intent(load).putExtra(X + "MAX_AGE_MILLISECS", 2L)));
        // The intent that createLoadIntent builds loads the same aged file, so its max age does
        // not reject it.
        assertEquals("[PLAYLIST_LOADED " + FILE + "] FRESH",
                handle("LOAD", Audio204982_PlaylistManager.createLoadIntent(app, FILE)));

        app.deleteFile(FILE);
        // Once the file is deleted the load reports NOT_FOUND, both in the broadcast and in the
        // stored status.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND " + FILE + "] NOT_FOUND", handle("LOAD", load));
        // An empty file exists but cannot be parsed, which gives ERROR_LOADING rather than
        // NOT_FOUND.
        app.openFileOutput(FILE, Context.MODE_PRIVATE).close();
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING " + FILE + "] ERROR_LOADING", handle("LOAD", load));
    }

    @Test
    public void expandsSavesAndCancels() throws Exception {
        // The source list as Audio204982.expandPlaylist hands it over: no tracks yet.
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(app);
        source.path = "Audio204982/playlist_0";
        // The manager expands its current playlist, so the source must be set before the action
        // runs.
        Audio204982_PlaylistManager.setCurrentPlaylist(source.build());
        Intent expand = new Intent().putExtra(X + "FILES_RES_ID", R.array.Audio204982_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio204982_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio204982_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio204982_track_types)
                .putExtra(X + "FILENAME", FILE);
        // The EXPANDED broadcast carries no file name, hence null.
        assertEquals("[PLAYLIST_EXPANDED null] EXPANDED", handle("EXPAND", expand));
        Playlist expanded = Audio204982_PlaylistManager.getCurrentPlaylist();
        assertEquals(5, expanded.size());
        assertEquals("Audio204982/playlist_0", expanded.folder);
        // Expansion adds the five tracks but keeps the list the same one the source was.
        assertTrue(expanded.sameAs(source.build()));

        expand.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        // With SAVE_AFTER_EXPANDING both broadcasts arrive, the expanded one first, and the final
        // status is SAVED.
        assertEquals("[PLAYLIST_EXPANDED null, PLAYLIST_SAVED " + FILE + "] SAVED", handle("EXPAND", expand));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        // Reading the file back into a new Playlist shows that the saved list holds all the
        // expanded tracks.
        assertEquals(expanded.size(), new Playlist(file, app).size());

        Intent save = new Intent().putExtra(X + "FILENAME", FILE);
        assertEquals("[PLAYLIST_SAVED " + FILE + "] SAVED", handle("SAVE", save));
        Audio204982_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist the save fails and is reported on the ERROR broadcast with
        // status ERROR_SAVING.
        assertEquals("[ERROR ERROR_SAVING " + FILE + "] ERROR_SAVING", handle("SAVE", save));

        // CANCEL, and the load that follows it is dropped.
        Intent cancel = new Intent(M + "action.CANCEL", null, app, Audio204982_PlaylistManager.class);
        Intent load = new Intent(M + "action.LOAD", null, app, Audio204982_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE);
        // One instance takes the CANCEL and then both later actions, so the cancel it received
        // applies to them.
        Audio204982_PlaylistManager manager = Robolectric
                .buildIntentService(Audio204982_PlaylistManager.class, cancel).create().get();
        // CANCEL arrives through onStartCommand, while the LOAD is handed straight to
        // onHandleIntent as if it were still queued.
        manager.onStartCommand(cancel, 0, 1);
        manager.onHandleIntent(load);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR CANCELLED_LOADING " + FILE + "]", received.toString());
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Audio204982_PlaylistManager.readStatus(app));
        received.clear();
        Audio204982_PlaylistManager.setCurrentPlaylist(source.build());
        // A later EXPAND on the same instance is dropped too, reported as CANCELLED_EXPANDING
        // without a file name.
        manager.onHandleIntent(new Intent(M + "action.EXPAND").putExtras(expand));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR CANCELLED_EXPANDING null]", received.toString());
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Audio204982_PlaylistManager.readStatus(app));
    }
}
