/*
 * Checks three background tasks: FileTrackInfoTask and StreamTrackInfoTask read tags through
 * Robolectric's ShadowMediaMetadataRetriever, and RemoteTrackInfoTask fetches a status page from a
 * local HttpServer. Each test first seeds the shadow's table, or sets the server's reply, and then
 * calls run. run starts the task, and finish idles the main looper until the task is done and
 * returns the single callback recorded in calls. Because one calls list is shared, every run
 * clears it first.
 */
package com.torlelor.cymbalsounds;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** Records what a task hands its listener, in the order given. */
    private final List<Object> calls = new ArrayList<>();

    /**
     * The task may hand over null, which is stored as a null element, so finish can tell "listener
     * got null" from "listener never called".
     */
    private final MetadataListener metadataListener = metadata -> calls.add(metadata);

    /**
     * Errors are stored as "uri status" strings, so a failure compares as, for example, uri + "
     * -1".
     */
    private final TrackInfoRequest.TrackListener trackListener =
            new TrackInfoRequest.TrackListener() {
        @Override
        public void onTrackInfoLoaded(TrackInfo trackInfo) {
            calls.add(trackInfo);
        }

        @Override
        public void onError(String uri, int status) {
            calls.add(uri + " " + status);
        }
    };

    /** Runs the task to its end, main-thread part included, and returns what it handed on. */
    @SafeVarargs
    private final <S> Object run(AudioInfoTask<S, ?> task, S... source) throws Exception {
        calls.clear();
        // execute runs the background work off the main thread, while the result callback is
        // posted to the main looper and only runs when finish idles it.
        task.execute(source);
        return finish(task);
    }

    private Object finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The loop gives up after 10 seconds, and the 5 ms sleep between idles leaves time for the
        // background thread to progress.
        long deadline = System.currentTimeMillis() + 10000;
        while (task.getStatus() != AsyncTask.Status.FINISHED
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        // A task must report at most once; on failure the message lists every recorded call.
        assertTrue(calls.toString(), calls.size() <= 1);
        // "nothing" is returned when no callback came at all, which differs from a null that a
        // listener received.
        return calls.isEmpty() ? "nothing" : calls.get(0);
    }

    private static void addTags(DataSource source, String artist, String album, String year) {
        // The shadow returns these values only when the task sets a data source equal to the one
        // given here.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    private static void assertTags(Object metadata, String artist, String album, String year) {
        TrackMetadata tags = (TrackMetadata) metadata;
        assertEquals(artist, tags.artist);
        assertEquals(album, tags.album);
        assertEquals(year, tags.year);
    }

    /** The asset as Audio204982 opens it (folder + "/" + uri). */
    private static AssetFileDescriptor openAsset() throws Exception {
        return RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio204982/playlist_0/crash_cymbal.ogg");
    }

    @Test
    public void assetTagsGiveMetadataAndUntaggedAssetGivesNull() throws Exception {
        AssetFileDescriptor tagged = openAsset();
        addTags(DataSource.toDataSource(tagged.getFileDescriptor(), tagged.getStartOffset(),
                tagged.getLength()), "Torlelor", "Cymbals", "2019");
        assertTags(run(new FileTrackInfoTask(metadataListener), tagged),
                "Torlelor", "Cymbals", "2019");

        // No tags were added for the descriptor this fresh openFd returns, so the listener
        // receives null.
        assertNull(run(new FileTrackInfoTask(metadataListener), openAsset()));
    }

    @Test
    public void uriTagsGiveMetadataAndUntaggedOrUnreadableUriGivesNull() throws Exception {
        String tagged = "https://sounds.example.org/ride.mp3";
        // An empty header map is passed because the uri key is registered with headers.
        addTags(DataSource.toDataSource(tagged, new HashMap<String, String>()),
                "Torlelor", "Rides", "2020");
        assertTags(run(new StreamTrackInfoTask(metadataListener), tagged),
                "Torlelor", "Rides", "2020");

        // Only an artist tag: the missing ones stay null, which the screen hides.
        String artistOnly = "https://sounds.example.org/hat.mp3";
        ShadowMediaMetadataRetriever.addMetadata(artistOnly, METADATA_KEY_ARTIST, "Torlelor");
        assertTags(run(new StreamTrackInfoTask(metadataListener), artistOnly),
                "Torlelor", null, null);

        // No tags were registered for this uri, so the task reports null.
        assertNull(run(new StreamTrackInfoTask(metadataListener),
                "https://sounds.example.org/plain.mp3"));

        String broken = "https://sounds.example.org/broken.mp3";
        // setDataSource on this uri will throw; the task must turn that into a null result instead
        // of failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("not audio"));
        assertNull(run(new StreamTrackInfoTask(metadataListener), broken));
    }

    @Test
    public void statusPageGivesTrackInfoAndFaultsGiveErrorCodes() throws Exception {
        // One-element arrays let the handler see values the test thread changes later, since a
        // lambda may only capture effectively final locals.
        final String[] page = {null};
        final int[] code = {200};
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port on loopback.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The handler blocks only while page is null, which is the cancel case: requested
            // tells the test the call has arrived, and release lets it answer.
            if (page[0] == null) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // As a SHOUTcast server: the page only for a browser, the stream to anyone else.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // The page is served only for path /7.html with a Mozilla user agent, so the task must
            // ask exactly that way; any other request gets "stream".
            byte[] body = (exchange.getRequestURI().getPath().equals("/7.html")
                    && agent.startsWith("Mozilla") ? "" + page[0] : "stream").getBytes("UTF-8");
            exchange.sendResponseHeaders(code[0], body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        try {
            // Of the seven comma-separated fields, the assertions read 12 as currentListeners, 1
            // as status, 45 as peakListeners, 100 as listenerCapacity and maxListeners, and 128 as
            // bitrate. The seventh field keeps its own comma and has &amp; decoded.
            page[0] = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                    + "12,1,45,100,10,128,Torlelor &amp; Band - Crash, Ride</body></html>";
            TrackInfo info = (TrackInfo) run(new RemoteTrackInfoTask(trackListener), uri);
            assertEquals(1, info.status);
            assertEquals(12, info.currentListeners);
            assertEquals(100, info.listenerCapacity);
            assertEquals(45, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Torlelor & Band - Crash, Ride", info.getNowPlayingText());

            // Too few fields or a non-numeric field both give status -1, and an HTTP 404 gives -3.
            page[0] = "<html><body>12,1,45</body></html>";
            assertEquals(uri + " -1", run(new RemoteTrackInfoTask(trackListener), uri));
            page[0] = "<html><body>12,1,45,many,10,128,Song</body></html>";
            assertEquals(uri + " -1", run(new RemoteTrackInfoTask(trackListener), uri));
            code[0] = 404;
            assertEquals(uri + " -3", run(new RemoteTrackInfoTask(trackListener), uri));

            // cancel(true) while the server is still answering: no callback at all.
            code[0] = 200;
            page[0] = null;
            RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackListener);
            calls.clear();
            task.execute(uri);
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            // Cancelling while the request is still held makes the task finish with no callback
            // even after the server answers.
            task.cancel(true);
            release.countDown();
            assertEquals("nothing", finish(task));
        } finally {
            // Release again in case an assertion failed earlier, so the handler thread is not left
            // waiting for its 10-second timeout.
            release.countDown();
            server.stop(0);
        }
        // The server is gone: a network fault.
        assertEquals(uri + " -2", run(new RemoteTrackInfoTask(trackListener), uri));
    }
}
