/*
 * Tests Playlist on its own: building the cymbal list from the resource arrays, moving through it
 * with advance and previous under each repeat and playlist mode, saving and loading it as a file,
 * and parceling an AudioItem. The static cymbals() builds the same list the screen builds, and
 * PlaylistManagerTest reuses it. Tests that move through the list set the current index before
 * each step, because advance and previous also move it.
 */
package com.torlelor.cymbalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The cymbal list as Audio204982 builds it from its resource arrays. */
    static Playlist cymbals(Context context) {
        Resources res = context.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio204982/playlist_0";
        expander.expandState = Playlist.PlaylistExpander.ExpandState.FILE;
        // The four arrays are read in the same order, so the item at index 0 is the crash cymbal
        // in both title and file, as asserted below.
        expander.setTracks(res.getStringArray(R.array.Audio204982_track_files),
                res.getStringArray(R.array.Audio204982_track_titles),
                res.getStringArray(R.array.Audio204982_track_descriptions),
                res.getStringArray(R.array.Audio204982_track_types));
        // FILE and AUTOMATIC are set here so that the built list carries them into the files the
        // tests save.
        expander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        expander.className = "com.torlelor.cymbalsounds.Audio204982";
        return expander.build();
    }

    @Test
    public void buildsTheCymbalListFromTheArrays() {
        Playlist playlist = cymbals(context);
        assertEquals(5, playlist.size());
        AudioItem crash = playlist.getItem(0);
        assertEquals("Crash Cymbal", crash.title);
        assertEquals("crash_cymbal.ogg", crash.uri);
        // Asset tracks are neither downloadable nor live, unlike the LIVE item in
        // audioItemSurvivesAParcel.
        assertTrue(crash.isAsset() && !crash.isDownloadable() && !crash.type.isLive());
        assertEquals("Audio204982/playlist_0", playlist.folder);
        // A new list plays in index order and has no current track yet, shown as -1.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), playlist.trackOrder);
        assertEquals(-1, playlist.getCurrentIndex());
        // The list of a recreated screen is the same list; another screen's is not.
        assertTrue(cymbals(context).sameAs(playlist));
        // A list built by the two-string constructor with other values is not the same list.
        assertFalse(new Playlist.PlaylistExpander("other", "Other").build().sameAs(playlist));
    }

    /**
     * Returns {advance(MANUAL) from the last track, advance(COMPLETED) from the last track,
     * previous() from the first track, index after that previous}. The index is reset before each
     * call because each call moves it.
     */
    private static int[] advanceAtLastAndPreviousAtFirst(Playlist playlist, Playlist.RepeatMode mode) {
        playlist.repeatMode = mode;
        playlist.setCurrentIndex(4);
        int manual = playlist.advance(Playlist.AdvanceReason.MANUAL);
        playlist.setCurrentIndex(4);
        int completed = playlist.advance(Playlist.AdvanceReason.COMPLETED);
        playlist.setCurrentIndex(0);
        int previous = playlist.previous();
        return new int[] {manual, completed, previous, playlist.getCurrentIndex()};
    }

    @Test
    public void advanceAndPreviousAtBothEndsUnderEachRepeatMode() {
        Playlist playlist = cymbals(context);
        // {next by user, next at the track's end, previous, index after previous}
        assertEquals("[-1, -1, -1, 0]",
                Arrays.toString(advanceAtLastAndPreviousAtFirst(playlist, Playlist.RepeatMode.OFF)));
        // ONE_TRACK: a user's next wraps to 0, a finished last track repeats (4), and previous
        // from 0 wraps to 4.
        assertEquals("[0, 4, 4, 4]",
                Arrays.toString(advanceAtLastAndPreviousAtFirst(playlist, Playlist.RepeatMode.ONE_TRACK)));
        // ALL_TRACKS: both kinds of next wrap to 0, and previous wraps to 4.
        assertEquals("[0, 0, 4, 4]",
                Arrays.toString(advanceAtLastAndPreviousAtFirst(playlist, Playlist.RepeatMode.ALL_TRACKS)));
        // Inside the list both reasons move on, except a track's end under ONE_TRACK.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        // From index 2, a finished track under ONE_TRACK stays at 2, and then the user's next
        // moves to 3.
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF the finished track at 3 moves on to 4, and previous goes back to 3.
        assertEquals(4, playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.previous());
        // With no current track, next starts at the first one.
        playlist.setCurrentIndex(-1);
        // -1 means no current track, so next starts at the first, 0.
        assertEquals(0, playlist.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleOrderPlaysEachTrackOnceStartingAtTheCurrentOne() {
        Playlist playlist = cymbals(context);
        // The current index is set before shuffling because the shuffled order starts with the
        // current track.
        playlist.setCurrentIndex(3);
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.shuffle();
        // The set check and the size check together show that each of the five indices appears
        // exactly once.
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4)), new HashSet<>(playlist.trackOrder));
        assertEquals(5, playlist.trackOrder.size());
        assertEquals(3, (int) playlist.trackOrder.get(0));
        List<Integer> played = new ArrayList<>();
        played.add(playlist.getCurrentIndex());
        // Follows the order until advance returns -1 at its end, so played must equal trackOrder.
        for (int next; (next = playlist.advance(Playlist.AdvanceReason.COMPLETED)) != -1; )
            played.add(next);
        assertEquals(playlist.trackOrder, played);
        // The index is now the last one in the order, so previous gives its fourth entry,
        // trackOrder.get(3).
        assertEquals(playlist.trackOrder.get(3), (Integer) playlist.previous());
        // Back to sequential: the order is the index order again.
        playlist.playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        playlist.setCurrentIndex(1);
        // After switching to SEQUENTIAL, next from 1 is 2 whatever the shuffled order was.
        assertEquals(2, playlist.advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("Live", "A stream", "http://127.0.0.1:8000/live", AudioItem.Type.LIVE);
        item.artist = "Band";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The read position must be reset to 0 before reading back what was written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        // recycle comes only after the read, since the copy is taken from the parcel's data.
        parcel.recycle();
        assertEquals(item, copy);
        assertEquals("A stream", copy.description);
        assertEquals("Band", copy.artist);
        // An album that was never set stays null through the parcel.
        assertEquals(null, copy.album);
        assertEquals("2020", copy.year);
        // A LIVE item at an http address counts as downloadable, so both checks hold.
        assertTrue(copy.type.isLive() && copy.isDownloadable());
    }

    @Test
    public void savedPlaylistLoadsBackEqualWithItsTimestamp() throws Exception {
        Playlist playlist = cymbals(context);
        // Every saved field is moved off its default first, so a field missing from the file would
        // show up as a difference below.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.items.get(1).album = "Kit";
        // Taken before the PlaylistFile is built, so its timestamp can be bounded from both sides.
        long before = System.currentTimeMillis();
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile(playlist);
        saved.save(context, "Audio204982_playlist.json");
        // FINISHED is the state after a save or load that completed; a failed load leaves FAILED,
        // as the next test checks.
        assertEquals(Playlist.PlaylistFile.State.FINISHED, saved.state);

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "Audio204982_playlist.json");
        assertEquals(Playlist.PlaylistFile.State.FINISHED, file.state);
        assertEquals(saved.timestamp, file.timestamp);
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist loaded = new Playlist(file, context);
        assertEquals(playlist.items, loaded.items);
        assertEquals("Kit", loaded.items.get(1).album);
        assertEquals(playlist.trackOrder, loaded.trackOrder);
        // The current index 2 survives the round trip along with the shuffled order.
        assertEquals(2, loaded.getCurrentIndex());
        // author was never set, so it is expected to come back null.
        assertEquals(Arrays.asList(playlist.id, playlist.name, playlist.path, playlist.folder,
                        playlist.ownerClassName, playlist.playlistMode, playlist.repeatMode,
                        playlist.trigger, playlist.expandState, null),
                Arrays.asList(loaded.id, loaded.name, loaded.path, loaded.folder,
                        loaded.ownerClassName, loaded.playlistMode, loaded.repeatMode,
                        loaded.trigger, loaded.expandState, loaded.author));
        assertTrue(loaded.sameAs(playlist));
    }

    @Test
    public void missingAndDamagedFilesFailToLoad() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            // A missing file throws FileNotFoundException and leaves the state FAILED.
            file.load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertEquals(Playlist.PlaylistFile.State.FAILED, file.state);
        }
        // Three damaged files: one cut off inside the text, one valid but without a playlist, and
        // one whose playlist has an unknown playlistMode value.
        for (String damaged : new String[] {"{\"timestamp\": 5, \"playl", "{\"timestamp\": 5}",
                "{\"timestamp\": 5, \"playlist\": {\"created\": 0, \"playlistMode\": \"SIDEWAYS\"}}"}) {
            // The same file name is overwritten each round, so each load sees only that round's
            // text.
            try (FileOutputStream out = context.openFileOutput("damaged.json", Context.MODE_PRIVATE)) {
                out.write(damaged.getBytes("UTF-8"));
            }
            try {
                new Playlist.PlaylistFile().load(context, "damaged.json");
                fail(damaged);
            } catch (FileNotFoundException e) {
                fail(damaged);
            } catch (IOException expected) {
                // damaged
            }
        }
    }
}
