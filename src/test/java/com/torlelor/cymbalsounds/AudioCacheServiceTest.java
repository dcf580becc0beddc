/*
 * Tests AudioCacheService end to end against a local HttpServer. Commands go to onStartCommand as
 * intents. The worker IntentServices the service asks for (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader, AudioCacheUpdater) are found among the started services and run by hand. Every
 * broadcast is recorded as a short string in events, so tests can compare plain lists. The server
 * sends the same 20000 bytes for every path and chooses its answer by path, and fetches counts its
 * requests so a test can prove the cache answered. Workers finish on their own threads, so await
 * polls while idling the main looper.
 */
package com.torlelor.cymbalsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;
import com.torlelor.cymbalsounds.CacheItem.CacheItemStatus;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The cache's jobs, driven through AudioCacheService's intents and binder as the screen does. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.torlelor.cymbalsounds.";
    /**
     * Filled from a seeded Random in setUp, so every request serves the same bytes and a cached
     * file can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * slowStarted opens once a slow response has sent its first 1000 bytes, and slowGo lets that
     * response send the rest. tearDown opens slowGo, so no server thread stays blocked after a
     * test.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowGo = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(AUDIO);
        // Port 0 asks for any free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // With a cached thread pool, a stalled slow response does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            boolean audio = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"))
                    && !path.contains("page");
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/ogg" : "text/html");
            // The declared length is always 20000, even on a 404, so the full body follows in
            // every case.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(AUDIO, 0, 1000);
                out.flush();
                // The first 1000 bytes are flushed before the stall, so the client has begun
                // reading. The wait is capped at 5 s.
                if (path.contains("slow")) {
                    slowStarted.countDown();
                    slowGo.await(5, TimeUnit.SECONDS);
                }
                out.write(AUDIO, 1000, AUDIO.length - 1000);
            } catch (Exception e) {
                // The client went away.
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service instance is read from the binder's serviceReference, just as a bound client
        // gets it.
        service = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent()))
                .serviceReference.get();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "LOADED",
                "SAVED", "CANCELLED", "DELETED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Status changes record "=" plus the new status. Progress records the notification's max
        // at that moment. Every other action records the last dotted part of its name, so
        // "DOWNLOADED" stands for the full action.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.endsWith("PROGRESS")) {
                    // The notification is read when the progress broadcast arrives. After a full
                    // download its max is 20000, the served length.
                    Notification n = shadowOf(notifications()).getNotification(R.id.audio_download_notification);
                    events.add("progress of " + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
                } else if (action.endsWith("STATUS_CHANGE")) {
                    events.add("=" + intent.getStringExtra(P + "extra.STATUS"));
                } else {
                    events.add(action.substring(action.lastIndexOf('.') + 1));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        slowGo.countDown();
        server.stop(0);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sends at most one extra: a String, a Boolean for any other non-null value (other types fail
     * the cast), or none for null. Idling the main looper afterwards makes the command's
     * broadcasts reach events before this returns.
     */
    private void command(String action, String extra, Object value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        if (value instanceof String) {
            intent.putExtra(P + "extra." + extra, (String) value);
        } else if (value != null) {
            intent.putExtra(P + "extra." + extra, (Boolean) value);
        }
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /** The next started service of that class; those of other classes before it are dropped. */
    private Intent started(Class<?> type) {
        Intent intent;
        // Every started service read here is used up, so later calls see only services started
        // after the one returned.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** Starts the service that was asked for and lets it finish its work and broadcasts. */
    private IntentService run(Class<? extends IntentService> type) throws Exception {
        Intent intent = started(type);
        assertNotNull(type.getSimpleName() + " not started", intent);
        // The worker does its job on its own thread. The test waits until it stops itself, then
        // idles so the broadcasts it posted are delivered.
        IntentService worker = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        await(() -> shadowOf(worker).isStoppedBySelf());
        idle();
        return worker;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round. The final
        // assertTrue fails the test if done never turns true.
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private String download(String name) throws Exception {
        String uri = base + name;
        command("DOWNLOAD", "FROM_URI", uri);
        run(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadThenDownloadAgain() throws Exception {
        // The saver started after this download must be given this cache file name.
        service.switchCache("t1.dat", false);
        String uri = base + "a/crash.ogg";
        command("DOWNLOAD", "FROM_URI", uri);
        // The download notification is posted as soon as the command is queued, before the
        // downloader runs.
        assertNotNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        run(FileDownloader.class);

        String path = service.getCacheFilePath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        // The cached file is named after the last path segment of the URI and sits in the cache
        // directory.
        assertEquals(new File(service.getCacheDirectory(), "crash.ogg").getPath(), path);
        assertTrue(events.containsAll(Arrays.asList("DOWNLOADING", "progress of 20000", "DOWNLOADED")));
        // Only the status events are kept; they must run QUEUED, DOWNLOADING, DOWNLOADED, with no
        // ERROR.
        events.retainAll(Arrays.asList("=QUEUED", "=DOWNLOADING", "=DOWNLOADED", "=ERROR"));
        assertEquals(Arrays.asList("=QUEUED", "=DOWNLOADING", "=DOWNLOADED"), events);
        // A requested download stays pinned. Finishing it removes the notification and starts a
        // save of the current cache file.
        assertTrue(service.getCacheItem(uri).pinned);
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
        assertEquals("t1.dat", started(AudioCacheSaver.class).getStringExtra(P + "extra.FILENAME"));

        events.clear();
        // A second request for a cached URI is answered from the cache: READY, then
        // ALREADY_IN_CACHE. The server is not asked again, so fetches stays 1, and no downloader
        // or notification appears.
        command("DOWNLOAD", "FROM_URI", uri);
        assertEquals(Arrays.asList("=READY", "ALREADY_IN_CACHE"), events);
        assertEquals(1, fetches.get());
        assertNull(started(FileDownloader.class));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void htmlAnswerOrHttpErrorFails() throws Exception {
        // page.ogg comes back as text/html and missing.ogg as a 404. Both must end in ERROR and
        // leave no file behind.
        for (String name : new String[] {"page.ogg", "missing.ogg"}) {
            events.clear();
            String uri = download(name);
            assertEquals(CacheItemStatus.ERROR, service.getCacheItem(uri).status);
            assertTrue(events.contains("ERROR"));
            assertFalse(new File(service.getCacheFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        String uri = base + "slow.ogg";
        command("DOWNLOAD", "FROM_URI", uri);
        // The downloader is started by hand, not through run, because the test has to cancel it
        // while its request is still stalled.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class,
                started(FileDownloader.class)).create().startCommand(0, 1).get();
        // Once the server has sent the first 1000 bytes, the cancel reaches a download that is
        // already running.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        // CANCEL goes to the same downloader instance with the same URI. Only then is the server
        // released to send the rest of the body, yet the item must end CANCELLED with no file.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL")
                .putExtra(P + "extra.FROM_URI", uri), 0, 2);
        slowGo.countDown();
        await(() -> shadowOf(downloader).isStoppedBySelf());
        idle();
        assertEquals(CacheItemStatus.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getCacheFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesFileAndUnpins() throws Exception {
        // Deleting finishes asynchronously, so the test waits for DELETED. Only the file goes: the
        // item stays in the map as READY, unpinned.
        String uri = download("hi_hat.ogg");
        File file = new File(service.getCacheFilePath(uri));
        assertTrue(file.exists());
        command("DELETE", "FROM_URI", uri);
        await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(uri).pinned);
        assertEquals(CacheItemStatus.READY, service.getCacheItem(uri).status);
    }

    @Test
    public void savedCacheComesBackInNewService() throws Exception {
        // Download, let the save that follows run, change two items, save again, then drop both
        // the service and its registered map, so that loading has to read from disk.
        service.switchCache("t6.dat", false);
        String uri = download("ride.ogg");
        run(AudioCacheSaver.class);
        // An item with no file gets a status and the downloaded item gets a position, and both
        // must survive the save and load.
        service.setItemStatus("http://h/p.ogg", CacheItemStatus.PAUSED);
        service.setItemPosition(uri, 1234);
        command("SAVE_CACHE", null, null);
        run(AudioCacheSaver.class);
        assertTrue(events.contains("SAVED"));
        String path = service.getCacheFilePath(uri);
        controller.destroy();
        // With the static registration cleared, the new service cannot find t6.dat's map in
        // memory, so LOAD_CACHE must read the file.
        AudioCacheService.registerCacheMap("t6.dat", null); // as in a new process

        service = Robolectric.buildService(AudioCacheService.class).create().get();
        command("LOAD_CACHE", "FILENAME", "t6.dat");
        run(AudioCacheLoader.class);
        // Switching to the loaded name makes that map the service's current map, whose items are
        // checked next.
        service.switchCache("t6.dat", false);
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItemStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(1234, item.position);
        assertEquals(path, service.getCacheFilePath(uri));
        assertEquals(CacheItemStatus.PAUSED, service.getCacheItem("http://h/p.ogg").status);

        events.clear();
        // Loading a file name that was never saved broadcasts ERROR and nothing else.
        command("LOAD_CACHE", "FILENAME", "none.dat");
        run(AudioCacheLoader.class);
        assertEquals(Arrays.asList("ERROR"), events);
    }

    @Test
    public void mergeAndDeleteJoinsOtherCacheFile() throws Exception {
        service.switchCache("t7.dat", false);
        String uri = download("china.ogg");
        // The first argument is how many items the map keeps; the LRU test below shows 2 dropping
        // one of three. The second is the removal callback, none here.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://h/old.ogg", CacheItemStatus.DOWNLOADED);
        File otherFile = app.getFileStreamPath("Audio204982_cache.dat");
        other.save(otherFile);

        service.startService(new Intent(service, AudioCacheLoader.class)
                .putExtra(P + "extra.FILENAME", "Audio204982_cache.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        run(AudioCacheLoader.class);
        await(() -> !otherFile.exists());
        assertTrue(events.contains("LOADED"));
        assertEquals(CacheItemStatus.DOWNLOADED, service.getCacheItem("http://h/old.ogg").status);
        assertEquals(CacheItemStatus.DOWNLOADED, service.getCacheItem(uri).status);
        // After the merge, t7.dat is still the registered current map and holds both items. The
        // merged name is unregistered and marked not found, and its file is deleted.
        assertTrue(service.cacheMap == AudioCacheService.getCacheMap("t7.dat"));
        assertNull(AudioCacheService.getCacheMap("Audio204982_cache.dat"));
        assertTrue(AudioCacheService.isMarkedNotFound(service, "Audio204982_cache.dat"));
    }

    @Test
    public void downloadForEarlierCacheFileIsRecordedThere() throws Exception {
        service.switchCache("t8a.dat", false);
        String uri = base + "splash.ogg";
        // The download is queued while t8a.dat is current, and the cache moves to t8b.dat before
        // the downloader runs.
        command("DOWNLOAD", "FROM_URI", uri);
        String path = service.getCacheFilePath(uri);
        service.switchCache("t8b.dat", false);
        run(FileDownloader.class);
        // The finished download belongs to a cache file that is no longer current. DOWNLOADED is
        // broadcast only after AudioCacheUpdater has written it there, and the current map never
        // gets the item.
        assertFalse(events.contains("DOWNLOADED"));
        run(AudioCacheUpdater.class);
        assertTrue(events.contains("DOWNLOADED"));
        assertFalse(service.containsCacheItem(uri));
        assertNull(shadowOf(notifications()).getNotification(R.id.audio_download_notification));

        // Reading t8a.dat directly shows the item downloaded and pinned, at the path fixed when it
        // was queued, with the full served bytes.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app.getFileStreamPath("t8a.dat"));
        assertEquals(CacheItemStatus.DOWNLOADED, saved.getStatus(uri));
        assertTrue(saved.getItem(uri).pinned);
        assertEquals(path, saved.getFilePath(uri));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void mapDropsLeastRecentlyUsedItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2. The callback receives the key, the file path and a result, and records the
        // key and the result.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        List<File> files = new ArrayList<>();
        for (String key : new String[] {"a", "b", "c"}) {
            map.setStatus(key, CacheItemStatus.DOWNLOADED);
            map.setFilePath(key, map.createFileName("http://h/" + key + ".ogg"));
            File file = new File(map.getFilePath(key));
            assertTrue(file.createNewFile());
            files.add(file);
            // Reading a after each insert keeps it most recently used. After c the order is b, a,
            // c, three items over a limit of 2, so b goes and its file is deleted with result
            // true. The test waits for the callback instead of assuming it has already run.
            map.getItem("a");
        }
        await(() -> !deleted.isEmpty());
        assertEquals(Arrays.asList("b true"), deleted);
        assertFalse(map.containsItem("b") || files.get(1).exists());
        assertTrue(map.containsItem("a") && files.get(0).exists());
    }

    @Test
    public void saveOnlyIfChangedSkipsUnchangedCache() throws Exception {
        service.switchCache("t9.dat", false);
        // With ONLY_IF_CHANGED, an unchanged cache starts no saver. The first status change makes
        // the next request start one.
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(started(AudioCacheSaver.class));
        service.setItemStatus("http://h/x.ogg", CacheItemStatus.PLAYING);
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        run(AudioCacheSaver.class);

        Thread.sleep(5); // changes are timed in ms
        // Setting the same status again is not a change, even after time has moved on; a different
        // status is.
        service.setItemStatus("http://h/x.ogg", CacheItemStatus.PLAYING);
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNull(started(AudioCacheSaver.class));
        service.setItemStatus("http://h/x.ogg", CacheItemStatus.STOPPED);
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNotNull(started(AudioCacheSaver.class));
    }
}
