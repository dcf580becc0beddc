/*
 * Drives the playlist screen under Robolectric through ScreenDriver's launch, row, host, screen
 * and controller. contextMenu long-presses a row and reads the latest AlertDialog's list. pick
 * finds an entry by text and clicks its position. clickOk presses the info dialog's OK and pumps.
 * Tests pump the host so tasks, services and broadcasts finish, then check dialogs, started
 * intents, toasts and default sounds. Some tests change an item in place through item() to reach
 * the live-stream and missing-asset paths. The last test seeds two cache maps before launch.
 */
package com.torlelor.cymbalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.torlelor.cymbalsounds.CacheItem.CacheItemStatus;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A row's context menu and the dialogs it opens, and the screen's joins to the cache. */
@RunWith(RobolectricTestRunner.class)
public class Audio204982MenuTest extends ScreenDriver {

    /** Long-presses a row and returns the context menu's entries. */
    private List<String> contextMenu(int index) {
        // A long press opens the menu as a framework AlertDialog whose list holds the entries in
        // order.
        row(index).performLongClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            entries.add(list.getAdapter().getItem(i).toString());
        return entries;
    }

    /** Picks the entry of a row's context menu; the result is left for the caller to pump. */
    private void pick(int index, String entry) {
        // Entries are found by text, so picking still works when a dropped entry shifts the
        // positions.
        int position = contextMenu(index).indexOf(entry);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list, position, position);
    }

    /** The row's track, which a test may turn into another kind of track. */
    private AudioItem item(int index) {
        // Returns the adapter's own object, so a change to its uri or type changes what the screen
        // acts on next.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    private String dialogText(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden fields read as null, so a missing tag can be told from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void clickOk() throws Exception {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    private void setWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this uid and package; the ringtone test switches it
        // between errored and allowed.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), mode);
    }

    @Test
    public void contextMenuListsEntriesUnderTheTitle() throws Exception {
        launch();
        List<String> all = Arrays.asList("Track info", "Set as ringtone",
                "Set as notification sound", "Set as alarm sound", "Share");
        assertEquals(all, contextMenu(1));
        // The menu's title is the row's track title.
        assertEquals("Ride Cymbal", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio, the ringtone entry is dropped from the menu.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(contextMenu(1).contains("Set as ringtone"));
    }

    @Test
    public void trackInfoShowsAssetTagsOrTitleOnly() throws Exception {
        launch();
        // Metadata is registered for the asset's exact descriptor range, which is how the shadow
        // retriever matches the asset the screen opens; no album is added, so the album field must
        // be hidden.
        try (AssetFileDescriptor afd = host.app.getAssets().openFd("Audio204982/playlist_0/crash_cymbal.ogg")) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Torlelor");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        pick(0, "Track info");
        // The progress dialog shows at once, and the info dialog replaces it only after pump runs
        // the task.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        host.pump();
        assertEquals("Crash Cymbal", dialogText(R.id.title_text));
        assertEquals("Torlelor", dialogText(R.id.artist_text));
        assertEquals("2020", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.album_text));
        assertEquals("A loud, sharp crash.", dialogText(R.id.description_text));
        // Recreating the activity must bring the info dialog back with the same fields.
        controller.recreate();
        screen = controller.get();
        host.pump();
        assertEquals("Torlelor", dialogText(R.id.artist_text));

        clickOk();
        // With a name that no asset has, no tags can be read, yet the dialog still opens with the
        // title and without an artist.
        item(4).uri = "missing.ogg";
        pick(4, "Track info");
        host.pump();
        assertEquals("Hi-Hat", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));

        // Turned while an item's info loads and the manager is loading the list: a device
        // restores the progress dialog and prepares it again, with no list yet.
        clickOk();
        host.app.getSharedPreferences("com.torlelor.cymbalsounds.Audio204982.PlaylistManager", 0)
                .edit().putString("STATUS", "LOADING").commit();
        pick(1, "Track info");
        controller.recreate();
        screen = controller.get();
        // Calls showDialog by hand, as a device restoring the dialog would; the info must still
        // come from the item picked before the turn.
        screen.showDialog(Audio204982.DIALOG_GETTING_TRACK_INFO);
        host.pump();
        assertEquals("Ride Cymbal", dialogText(R.id.title_text));
    }

    @Test
    public void liveTrackInfoShowsStreamStatusUnlessBackedOut() throws Exception {
        launch();
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 takes a free port. The handler waits on the latch for up to 5 s, so the fetch is
        // still in flight when the dialog is cancelled.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Answer at once.
            }
            byte[] page = "<html><body>12,1,40,100,30,128,Band - Song</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        AudioItem live = item(3);
        live.type = AudioItem.Type.LIVE;
        live.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            // Backing out while the stream's server is still answering drops the fetch.
            ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            pick(3, "Track info");
            ShadowDialog.getLatestDialog().cancel();
            host.pump();
            // The server is released only now; waiting 300 ms and pumping gives the dropped fetch
            // time to report, and showingTrackInfo staying false shows its result was ignored.
            answer.countDown();
            Thread.sleep(300);
            host.pump();
            assertFalse(screen.showingTrackInfo);

            // Runs tasks inline; the latch is already at zero, so the server answers at once.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            pick(3, "Track info");
            host.pump();
        } finally {
            server.stop(0);
        }
        // The page's "Band - Song" follows the item title after a blank line, and values 0 and 3
        // give 12 current listeners of a capacity of 100.
        assertEquals("China Cymbal\n\nBand - Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 12 of 100"));
    }

    @Test
    public void setAsRingtoneAsksForSettingsThenStorageThenSets() throws Exception {
        launch();
        // With MODE_ERRORED, the screen first asks for write-settings access.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        pick(0, "Set as ringtone");
        host.pump();
        clickOk();
        // OK opens the system's write-settings screen for this package and waits for its result.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.torlelor.cymbalsounds", settings.getDataString());

        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        // Returning with access allowed moves on to the storage permission, requested with code 1.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denying storage leaves the default ringtone unset.
        screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_DENIED});
        host.pump();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both granted, each kind of sound is set from its own row.
        pick(0, "Set as ringtone");
        host.pump();
        pick(1, "Set as notification sound");
        host.pump();
        pick(2, "Set as alarm sound");
        host.pump();
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM})
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, type));

        // Unmounted storage, and a live stream, are refused with a toast that names the kind of
        // sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pick(2, "Set as alarm sound");
        assertEquals("Unable to set Alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        item(2).type = AudioItem.Type.LIVE;
        pick(2, "Set as ringtone");
        assertEquals("Unable to set a live stream as Ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareItemSendsItsText() throws Exception {
        launch();
        pick(2, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text is "Listening to", then the title, then the item's uri.
        assertEquals("Listening to Splash Cymbal splash_cymbal.ogg", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void startedScreenJoinsTheCacheAndItsItemActionsGoThroughIt() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // old is saved under the screen's own cache file name; shared is registered under
        // audio_cache.dat, which the asserts below expect the service to use.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("http://sounds.example.org/gong.ogg", CacheItemStatus.READY);
        old.save(host.app.getFileStreamPath("Audio204982_cache.dat"));
        AudioCacheMap shared = new AudioCacheMap(10, null);
        // crash gets a real file at the map's own path, while the queued ride item has none.
        File crash = new File(shared.createFileName("crash_cymbal.ogg"));
        crash.getParentFile().mkdirs();
        assertTrue(crash.createNewFile());
        shared.setStatus("crash_cymbal.ogg", CacheItemStatus.DOWNLOADED);
        shared.setFilePath("crash_cymbal.ogg", crash.getPath());
        shared.setStatus("ride_cymbal.ogg", CacheItemStatus.QUEUED);
        AudioCacheService.registerCacheMap("audio_cache.dat", shared);

        launch();
        assertEquals("audio_cache.dat", cache.currentFilename);
        // CacheSyncTask pinned the downloaded item whose file is there.
        assertTrue(cache.getCacheItem("crash_cymbal.ogg").pinned);
        // The old file's entry is merged into the shared cache; the old file is then deleted and
        // marked not found.
        assertTrue(cache.containsCacheItem("http://sounds.example.org/gong.ogg"));
        assertFalse(host.app.getFileStreamPath("Audio204982_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio204982_cache.dat"));

        // Item id 1 in group 13 acts on row 1, Ride Cymbal, and sends the downloader a CANCEL
        // carrying that row's uri.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(13);
        screen.onContextItemSelected(item);
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(Host.P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals("ride_cymbal.ogg", cancel.getStringExtra(Host.P + "extra.FROM_URI"));

        tap(row(0));
        // With row 0 tapped, group 18 resets its saved position from 700 to 0, and group 19
        // deletes its cached file.
        cache.setItemPosition("crash_cymbal.ogg", 700);
        item = new RoboMenuItem(0);
        item.setGroupId(18);
        screen.onContextItemSelected(item);
        assertEquals(0, cache.getCacheItem("crash_cymbal.ogg").position);
        item.setGroupId(19);
        screen.onContextItemSelected(item);
        host.pump();
        assertFalse(crash.exists());

        controller.pause().stop();
        // Stopping the screen unbinds at least two service connections.
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().size() >= 2);
    }
}
