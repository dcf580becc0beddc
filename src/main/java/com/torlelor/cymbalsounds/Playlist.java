/*
 * Holds one screen's tracks with a current index and steps through them in index order or along
 * trackOrder, where the repeat mode decides what happens past either end. PlaylistExpander fills a
 * track list from parallel resource arrays and builds a fresh Playlist from it. PlaylistFile
 * writes a playlist as JSON with a timestamp into the app's private files, reads it back, and
 * turns any parse failure into IOException. All instances share one Random, made lazily by
 * checkInitialized, for shuffling. Shuffle mode needs trackOrder to hold every item index once,
 * which build and shuffle provide.
 */
package com.torlelor.cymbalsounds;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current index, its play order and its shuffle and repeat
 * modes. Built by a PlaylistExpander, saved and loaded through a PlaylistFile.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK only replays a track that completed; user moves wrap as under ALL_TRACKS, and only
     * OFF stops at the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistTrigger { AUTOMATIC }

    /** A user's next or previous, or the natural end of the track that was playing. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by all instances; null until checkInitialized, which shuffle calls first.
     */
    private static Random random;

    /**
     * sameAs compares only this field.
     */
    public String id;
    public String name;
    public String author;
    public String imageUrl;
    public String description;
    public long created;
    public String path;
    public String ownerClassName;
    /** The assets folder that asset tracks' uris are relative to. */
    public String folder;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public PlaylistTrigger trigger;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpander.ExpandState expandState;
    public List<AudioItem> items = new ArrayList<>();
    /** The shuffled order: each item index once. Used while playlistMode is SHUFFLE. */
    public List<Integer> trackOrder = new ArrayList<>();
    /**
     * Not saved to JSON, not copied from a loaded playlist and not set by build, so it is Stopped
     * in every new instance.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; any index outside items counts as none in getItem and move.
     */
    private int currentIndex = -1;

    /**
     * Only build and fromJson make instances through this constructor.
     */
    private Playlist() {
    }

    /** The playlist that playlistFile has loaded. */
    public Playlist(PlaylistFile playlistFile, Context context) {
        // Null unless playlistFile has loaded or was given a playlist; otherwise the next line
        // throws NullPointerException.
        Playlist loaded = playlistFile.playlist;
        id = loaded.id;
        name = loaded.name;
        author = loaded.author;
        imageUrl = loaded.imageUrl;
        description = loaded.description;
        created = loaded.created;
        path = loaded.path;
        ownerClassName = loaded.ownerClassName;
        folder = loaded.folder;
        playlistMode = loaded.playlistMode;
        trigger = loaded.trigger;
        repeatMode = loaded.repeatMode;
        expandState = loaded.expandState;
        // The lists themselves are taken, not copied, so this playlist and the loaded one share
        // items and trackOrder.
        items = loaded.items;
        trackOrder = loaded.trackOrder;
        currentIndex = loaded.currentIndex;
    }

    /**
     * A screen's list is expandable when the screen's track_types array (named after its class,
     * e.g. Audio204982_track_types) holds a remote or live track: only such a list can change, so
     * only it is expanded by the playlist manager and kept in a file.
     */
    public static boolean isExpandable(Context context) {
        Resources res = context.getResources();
        // getIdentifier looks the array up by name at run time and gives 0 when the screen has
        // none, which counts as not expandable.
        int typesId = res.getIdentifier(context.getClass().getSimpleName() + "_track_types",
                "array", context.getPackageName());
        if (typesId != 0) {
            for (String type : res.getStringArray(typesId))
                if (AudioItem.Type.parse(type) != AudioItem.Type.ASSET)
                    return true;
        }
        return false;
    }

    /** Sets up the state the class shares: the random source of shuffle. */
    public static synchronized void checkInitialized() {
        // synchronized so that two threads calling at once create only one Random.
        if (random == null)
            random = new Random();
    }

    /** The same list of the same screen, though perhaps another instance or another version. */
    public boolean sameAs(Playlist other) {
        // A null id never matches, not even this same instance.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Null for any index outside 0 to size - 1, including -1 when there is no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        return item != null && item.hasUri();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not checked: an out-of-range value is kept and then acts as no current track.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A new random order; the current track leads it, so every other one follows it once. */
    public void shuffle() {
        checkInitialized();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        Collections.shuffle(order, random);
        // With no valid current track the whole order stays random.
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value, not the element at that position; e.g.
            // current 2 and order [3, 2, 0, 1] give [3, 0, 1] and then [2, 3, 0, 1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        trackOrder = order;
    }

    /**
     * Moves to the next track and returns its index, or -1 (the index unchanged) past the end
     * with repeat OFF. A track that ends under ONE_TRACK is played again; a user's next moves on
     * and wraps as under ALL_TRACKS.
     */
    public int advance(AdvanceReason reason) {
        // Only a COMPLETED with a valid current track repeats under ONE_TRACK; with none it falls
        // through to move like any next.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED
                && isValidIndex(currentIndex))
            return currentIndex;
        return move(1);
    }

    /** Moves to the previous track, wrapping unless repeat is OFF; -1 before the first. */
    public int previous() {
        return move(-1);
    }

    /**
     * Steps one place through index order or trackOrder and returns the new current index. It
     * returns -1, leaving the index unchanged, when there are no items or when an OFF playlist
     * runs past an end.
     */
    private int move(int step) {
        int size = items.size();
        if (size == 0)
            return -1;
        boolean shuffled = playlistMode == PlaylistMode.SHUFFLE;
        // trackOrder must hold each item index once: a current index missing from it counts as no
        // current track, and a trackOrder shorter than items can make get below throw.
        int position = shuffled ? trackOrder.indexOf(currentIndex) : currentIndex;
        // With no current track, next starts at the first and previous at the last.
        if (position < 0 || position >= size)
            position = step > 0 ? -1 : size;
        // With 3 items and no current track, next gives position 0 and previous 2; from index 2,
        // next gives 3, past the end.
        position += step;
        if (position < 0 || position >= size) {
            if (repeatMode == RepeatMode.OFF)
                return -1;
            // Adding size keeps the left side non-negative: (-1 + 3) % 3 = 2 and (3 + 3) % 3 = 0,
            // so ALL_TRACKS and ONE_TRACK both wrap.
            position = (position + size) % size;
        }
        // In shuffle mode the position maps back through trackOrder; e.g. with order [2, 0, 1] and
        // current 1 at position 2, next wraps to position 0 and makes index 2 current.
        currentIndex = shuffled ? trackOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * Null fields are left out, as org.json drops a key put with a null value; fromJson reads them
     * back as null through optString and has.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            // Each item's type must be non-null, or name() throws.
            tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                    .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                    .put("year", item.year).put("type", item.type.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("author", author)
                .put("imageUrl", imageUrl).put("description", description).put("created", created)
                .put("path", path).put("ownerClassName", ownerClassName).put("folder", folder)
                .put("playlistMode", playlistMode.name()).put("repeatMode", repeatMode.name())
                .put("trigger", trigger != null ? trigger.name() : null)
                .put("expandState", expandState != null ? expandState.name() : null)
                .put("items", tracks).put("trackOrder", new JSONArray(trackOrder))
                .put("currentIndex", currentIndex);
    }

    /**
     * A missing required key throws JSONException and an unknown enum name
     * IllegalArgumentException; PlaylistFile.load turns both into IOException.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.author = json.optString("author", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.description = json.optString("description", null);
        playlist.created = json.getLong("created");
        playlist.path = json.optString("path", null);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.folder = json.optString("folder", null);
        playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        if (json.has("trigger"))
            playlist.trigger = PlaylistTrigger.valueOf(json.getString("trigger"));
        if (json.has("expandState"))
            playlist.expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.optString("title", null),
                    track.optString("description", null), track.optString("uri", null),
                    AudioItem.Type.valueOf(track.getString("type")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        JSONArray order = json.getJSONArray("trackOrder");
        for (int i = 0; i < order.length(); i++)
            playlist.trackOrder.add(order.getInt(i));
        // Read as saved, not checked against the number of items.
        playlist.currentIndex = json.getInt("currentIndex");
        return playlist;
    }

    /** Builds a Playlist from a screen's resource arrays (files, titles, descriptions, types). */
    public static class PlaylistExpander {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /** FILE: the screen's fixed list of files; EXPANDED: a list the manager expanded. */
        public enum ExpandState { FILE, EXPANDED }

        public String id;
        public String name;
        public String path;
        public String className;
        public PlaylistTrigger trigger;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ExpandState expandState;
        public String author;
        public String imageUrl;
        public String description;
        public long created;
        /**
         * volatile so that a cancel from another thread is seen by the loop in setTracks.
         */
        public volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /** The list of the screen context: its id is the screen's class, so it outlives the screen. */
        public PlaylistExpander(Context context) {
            // The full class name becomes the id and the simple name the display name.
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Parallel arrays: titles, descriptions and types need at least files.length entries.
         * Earlier tracks are replaced, and a cancel stops adding, leaving only the tracks read so
         * far.
         */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; i < files.length && state != State.CANCELLED; i++)
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.parse(types[i])));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            setTracks(files, titles, descriptions, types);
            // Set even when the run was cancelled.
            expandState = ExpandState.EXPANDED;
            // Leaves a CANCELLED state set during setTracks in place.
            if (state == State.RUNNING)
                state = State.FINISHED;
            return this;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** The playlist, in sequential order with no current track (shuffled when SHUFFLE). */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.created = created;
            playlist.path = path;
            playlist.ownerClassName = className;
            playlist.folder = path;
            playlist.playlistMode = playlistMode;
            playlist.trigger = trigger;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState;
            // A copy, so a later setTracks does not change an already built playlist.
            playlist.items = new ArrayList<>(items);
            // The identity order 0 to n - 1 keeps trackOrder valid in SEQUENTIAL mode too.
            for (int i = 0; i < items.size(); i++)
                playlist.trackOrder.add(i);
            // With currentIndex still -1, shuffle leaves the whole order random.
            if (playlistMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /** A playlist saved as JSON, with the time it was saved, in a file of the app's files. */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * volatile so a CANCELLED set from another thread is seen by the read loop in load.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        /**
         * Null until load succeeds or the constructor gives one; save needs it set.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** FileNotFoundException when there is no such file, IOException when it is damaged. */
        public void load(Context context, String name) throws IOException {
            state = State.RUNNING;
            try (FileInputStream in = context.openFileInput(name)) {
                // The whole file is gathered first since JSONObject parses one string.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancel is checked after each chunk of up to 8192 bytes.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                // Returns with state CANCELLED and playlist and timestamp as they were.
                if (isCancelled())
                    return;
                // The file holds an object with "timestamp" and "playlist" keys, as save writes
                // it.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json.getJSONObject("playlist"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an enum valueOf with an unknown name.
                state = State.FAILED;
                throw new IOException("Damaged playlist file " + name, e);
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file reaches the caller
                // with its own type.
                state = State.FAILED;
                throw e;
            }
            // Keeps a CANCELLED set during parsing, though the playlist has then been loaded.
            if (state == State.RUNNING)
                state = State.FINISHED;
        }

        public void save(Context context, String name) throws IOException {
            state = State.RUNNING;
            // MODE_PRIVATE replaces any file of that name.
            try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // Set before writing, so it stays changed even when the write fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("playlist", playlist.toJson());
                // UTF-8, matching the decoding in load.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            state = State.FINISHED;
        }
    }
}
