/*
 * Tests AudioService by sending its actions to onStartCommand, with Robolectric's
 * ShadowMediaPlayer told that every source lasts 3000 ms. The receiver collects every broadcast of
 * the listed actions. take reads one extra from those of one name, and states returns the
 * STATE_CHANGED values and clears the list, so each check sees only what happened since the
 * previous states call. start idles the main looper after each command, and advance moves the
 * looper's clock, which drives simulated playback, position broadcasts and track ends. Each test
 * starts from PlaylistTest's five-track cymbals list set on the service.
 */
package com.torlelor.cymbalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.torlelor.cymbalsounds.";
    /**
     * Prefix of the extras carried by the playlist manager's EXPAND intent.
     */
    private static final String X = P + "PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bind() {
        // What the device reports: each cymbal sound lasts 3 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        // Binds with the START action and takes the service from the binder's reference.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(
                new Intent(P + "audio.action.START", null, app, AudioService.class));
        service = (AudioService) binder.serviceReference.get();
        playlist = PlaylistTest.cymbals(app);
        service.setPlaylist(playlist);
    }

    @After
    public void unbind() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private void start(Intent intent) {
        // Idling after the command lets preparing, starting and their broadcasts finish before the
        // test checks them.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start(String action, int trackIndex) {
        // Actions that need no track are sent with trackIndex -1.
        start(new Intent(action, null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", trackIndex));
    }

    private static void advance(long millis) {
        // The simulated player's time moves with the looper's clock, so position updates and track
        // ends due in that span fire here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The extra of each broadcast of that name received since states() last cleared them. */
    private List<Object> take(String name, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "broadcast." + name))
                values.add(intent.getExtras().get(P + "extra." + extra));
        return values;
    }

    private List<Object> states() {
        List<Object> states = take("STATE_CHANGED", "STATE");
        broadcasts.clear();
        return states;
    }

    @Test
    public void playsAnAssetTrackWithTitleDurationAndPosition() {
        // Track 2 plays from an asset, so it is not streaming, and its duration is the 3000 ms the
        // info provider gives.
        start(service.getPlayAction(), 2);
        assertEquals(Arrays.asList("Splash Cymbal"), take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.isPlaying() && service.isPrepared() && !service.isStreaming());
        assertEquals(playlist.getItem(2), service.getCurrentItem());
        assertEquals(3000, service.getDuration());
        advance(2000);
        // One position broadcast per second of playback: 2000 ms gives 1000 and 2000.
        assertEquals(Arrays.asList(1000, 2000), take("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(2000, service.getCurrentPosition());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
    }

    @Test
    public void pauseResumeSeekStopNextAndPrevious() {
        start(service.getPlayAction(), 0);
        advance(1000);
        // While paused, the position stays at 1000 through another second. PLAY then resumes from
        // 1000 without a new Preparing state.
        start(service.getPauseAction(), -1);
        advance(1000);
        assertTrue(service.isPaused());
        assertEquals(1000, service.getCurrentPosition());
        start(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
        assertEquals(1000, service.getCurrentPosition());
        // The seek's broadcast is posted to the looper, so the looper runs at 0 ms before the
        // position is checked.
        service.seekTo(2500);
        advance(0);
        assertEquals(Arrays.asList(2500), take("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(2500, service.getCurrentPosition());

        // NEXT from track 0 prepares track 1 anew, and PREVIOUS returns to 0.
        start(service.getNextAction(), -1);
        assertEquals("Ride Cymbal", service.getCurrentItem().title);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        start(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        // Shuffled: the playlist's order; at its start PREVIOUS wraps only when repeating.
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.trackOrder = Arrays.asList(0, 3, 1, 4, 2);
        // In shuffle, NEXT follows trackOrder: after 0 comes 3. Two PREVIOUS go back to 0 and stay
        // there with repeat off. With ALL_TRACKS, PREVIOUS wraps to the order's last entry, 2,
        // Splash Cymbal, and keeps playing.
        start(service.getNextAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        start(service.getPreviousAction(), -1);
        start(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(service.getPreviousAction(), -1);
        assertEquals("Splash Cymbal", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // After STOP the service is not prepared and reports -1 for both position and duration.
        start(service.getStopAction(), -1);
        assertTrue(service.isStopped() && !service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void trackEndPlaysTheNextByModeAndStopsAfterTheLast() {
        // Track 3 ends after 3000 ms and track 4, Hi-Hat, follows. When that last track ends with
        // repeat off, the service stops and the index stays at 4.
        start(service.getPlayAction(), 3);
        states();
        advance(3000);
        assertEquals("Hi-Hat", service.getCurrentItem().title);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        advance(3000);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(4, playlist.getCurrentIndex());

        // ONE_TRACK replays track 1 when it ends, which shows as a second Preparing, Playing pair
        // with the index unchanged.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(service.getPlayAction(), 1);
        advance(3000);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), states());

        // With ALL_TRACKS and the order 2, 4, 0, 3, 1, the end of track 1, last in the order,
        // wraps to the first entry, 2.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.trackOrder = Arrays.asList(2, 4, 0, 3, 1);
        advance(3000);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void unplayableTracksReportAnErrorAndStop() {
        String remote = "http://127.0.0.1:8000/dropped.ogg";
        // This remote source gets its own media info, which raises an error 500 ms into playback.
        ShadowMediaPlayer.MediaInfo dropped = new ShadowMediaPlayer.MediaInfo(3000, 0);
        dropped.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), dropped);
        // The two appended tracks become indices 5 and 6: an asset that cannot be played and the
        // remote one.
        playlist.items.add(new AudioItem("Missing", "", "missing.ogg", AudioItem.Type.ASSET));
        playlist.items.add(new AudioItem("Dropped", "", remote, AudioItem.Type.REMOTE));

        // The asset fails while preparing: one ERROR whose message starts with its title, state
        // back to Stopped, errorCount 1.
        start(service.getPlayAction(), 5);
        List<Object> errors = take("ERROR", "ERROR_MESSAGE");
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertEquals(1, errors.size());
        assertTrue(((String) errors.get(0)).startsWith("Unable to play Missing"));
        assertEquals(1, service.errorCount);

        // The remote track starts streaming and fails after 500 ms. states() already cleared the
        // first error, so the single ERROR seen here is new, and errorCount is 2.
        start(service.getPlayAction(), 6);
        assertTrue(service.isPlaying() && service.isStreaming());
        advance(500);
        assertEquals(1, take("ERROR", "ERROR_MESSAGE").size());
        assertTrue(service.isStopped());
        assertEquals(2, service.errorCount);
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughTheManagerThenPlays() throws IOException {
        // A copy of the cymbals list, with the id the PLAY intent names, is saved under the file
        // name the load intent reads. Once loaded, its track 3 plays.
        Playlist saved = PlaylistTest.cymbals(app);
        saved.id = "com.torlelor.cymbalsounds.Audio204982";
        new Playlist.PlaylistFile(saved).save(app, "Audio204982_playlist.json");
        Audio204982_PlaylistManager manager = playAndLoad(saved.id, 3);
        assertTrue(saved.sameAs(service.getPlaylist()));
        assertEquals("China Cymbal", service.getCurrentItem().title);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());

        // No saved file: the screen has the list expanded instead, and that one plays.
        app.deleteFile("Audio204982_playlist.json");
        service.setPlaylist(playlist);
        manager = playAndLoad(saved.id, 1);
        assertEquals(playlist, service.getPlaylist());
        Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(saved.id, "Audio204982");
        source.path = "Audio204982/playlist_0";
        Audio204982_PlaylistManager.setCurrentPlaylist(source.build());
        manager.onHandleIntent(new Intent(Audio204982_PlaylistManager.getActionPrefix() + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Audio204982_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio204982_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio204982_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio204982_track_types));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ride Cymbal", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }

    /** PLAY with a playlist id and its load intent, as case 11 sends it; the manager runs what is sent. */
    private Audio204982_PlaylistManager playAndLoad(String playlistId, int trackIndex) {
        // PLAY carries the wanted playlist id and a PendingIntent that loads it. Until the load
        // has run, the service keeps its current playlist, which the assert right after checks.
        Intent load = Audio204982_PlaylistManager.createLoadIntent(app, "Audio204982_playlist.json");
        start(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", trackIndex)
                .putExtra(P + "extra.PLAYLIST_ID", playlistId)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0)));
        assertEquals(playlist, service.getPlaylist());

        // The service starts the load intent. The test checks it is the one handed over, runs the
        // manager on it on the test thread, then idles so the service can react to the load.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), sent.getAction());
        Audio204982_PlaylistManager manager =
                Robolectric.buildIntentService(Audio204982_PlaylistManager.class, sent).create().get();
        manager.onHandleIntent(sent);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }
}
