/*
 * Keeps one MediaPlayer and a current playlist, all driven from the main thread. Start actions in
 * onStartCommand pick a track, startTrack loads it asynchronously, and the player's callbacks
 * start it, move to the next track or stop on error. Every state change goes through setState,
 * which mirrors it into the playlist, runs the one-second position ticker only while playing and
 * broadcasts it locally. A PLAY for a playlist the service does not hold is parked until the
 * manager reports the list loaded or expanded through the static hooks.
 */
package com.torlelor.cymbalsounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The app's player: plays the tracks of a playlist with a MediaPlayer, an asset track from the
 * app's assets under the playlist's folder and a remote or live one from its uri. Started with the
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS actions, bound through a ServiceBinder, and it tells its
 * state by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.torlelor.cymbalsounds.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Milliseconds between POSITION_CHANGED broadcasts while playing.
     */
    private static final int POSITION_INTERVAL = 1000;

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /** Tracks that failed to play since a client last reset it. */
    public int errorCount;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Tied to the main looper, so posts from other threads, as in playlistArrived, run where the
     * player is used.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlayerState playerState = PlayerState.Stopped;
    /**
     * True from onPrepared until the next reset; every call that needs a loaded player checks it.
     */
    private boolean prepared;
    /**
     * Set by STOP or setStopRequested and cleared by PLAY, NEXT and PREVIOUS; onPrepared checks
     * it.
     */
    private boolean stopRequested;
    /**
     * Kept across requests: a PLAY without EXTRA_PLAYER_TYPE reuses the last value, and every
     * state broadcast carries it.
     */
    private int playerType;
    /** A PLAY for a playlist the service lacks waits here until the manager has loaded it. */
    private String pendingPlaylistId;
    /**
     * The index PLAY asked for, played once the pending playlist arrives; -1 means the current
     * track, or the one advance picks.
     */
    private int pendingTrackIndex;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself only while playing, and setState cancels it on every
            // change, so at most one is queued. Playing for 3.5 s broadcasts at about 1, 2 and 3
            // s.
            if (playerState == PlayerState.Playing) {
                broadcastPosition(getCurrentPosition());
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // The listeners are set on a player created here on the main thread, so its callbacks
        // arrive on that thread too.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // instance is published last, so the static hooks only ever reach a fully set up service.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so a newer service is not unset by an older one's
        // teardown.
        if (instance == this)
            instance = null;
        // Dropping every post stops the ticker and any pending playlist handoff before the player
        // is released.
        handler.removeCallbacksAndMessages(null);
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives no action, falls through every branch and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        // Any request to play again clears an earlier stop, so the track it prepares is started.
        if (ACTION_PLAY.equals(action) || ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action))
            stopRequested = false;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is requested only when both the id and the PendingIntent are given and the
            // held playlist has another id. Otherwise PLAY acts on the playlist already held,
            // which may be none.
            if (playlistId != null && loadIntent != null
                    && (playlist == null || !playlistId.equals(playlist.id))) {
                // Not the list held: the manager loads it and onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent leaves nothing waiting, so a later load of that id
                    // does not start playback.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause is ignored while preparing or stopped.
            if (playerState == PlayerState.Playing) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopRequested = true;
            // stop resets the player at once, and the flag also keeps a later onPrepared from
            // starting anything.
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // advance and previous choose the index; startTrack ignores one the playlist rejects,
            // such as -1.
            if (playlist != null)
                startTrack(playlist.advance(Playlist.AdvanceReason.MANUAL));
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null)
                startTrack(playlist.previous());
        }
        // START_NOT_STICKY means a killed service is not restarted to repeat its last intent.
        return START_NOT_STICKY;
    }

    /** The manager has loaded a playlist: a PLAY that waits for it plays its track now. */
    static void onPlaylistLoaded(Playlist playlist) {
        playlistArrived(playlist);
    }

    /** The manager has expanded a playlist: a PLAY that waits for it plays its track now. */
    static void onPlaylistExpanded(Playlist playlist) {
        playlistArrived(playlist);
    }

    private static void playlistArrived(final Playlist loaded) {
        final AudioService service = instance;
        if (service == null || loaded == null)
            return;
        // The manager calls from its worker thread; the player lives on the main thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the awaited playlist is taken; any other list that arrives is ignored and
                // the request keeps waiting.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // setPlaylist runs before play, so the pending index refers to the list just
                    // loaded.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /** Plays track index (the current or first one when -1); PLAY of the track held resumes it. */
    private void play(int index) {
        if (playlist == null)
            return;
        // With -1, a valid current index is reused, so PLAY resumes or keeps that track; otherwise
        // advance(MANUAL) chooses one.
        if (index < 0)
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex()
                    : playlist.advance(Playlist.AdvanceReason.MANUAL);
        // The same index and the same item while not stopped means the track is already loaded: a
        // paused track resumes, and a playing or preparing one is left alone.
        if (playerState != PlayerState.Stopped && index == playlist.getCurrentIndex()
                && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            if (playerState == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        // The index is committed before loading, so even a failure leaves the playlist pointing at
        // this track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // The player is reset and prepared cleared before a new data source is set.
        prepared = false;
        player.reset();
        setState(PlayerState.Preparing);
        // The change is broadcast before loading, so listeners update even if the track then
        // fails.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.uri;
                // Asset uris are relative to the playlist's folder: folder "cymbals" and uri
                // "crash.mp3" open "cymbals/crash.mp3". A null or empty folder opens the uri as it
                // is.
                if (playlist.folder != null && !"".equals(playlist.folder))
                    path = playlist.folder + "/" + path;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeded.
                    afd.close();
                }
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Preparation finishes later, in onPrepared, or in onError on failure.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // RuntimeException also covers setDataSource rejecting the uri or the player's state;
            // every such failure goes through fail.
            fail(e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A stop asked for during preparation ends here instead of starting playback.
        if (stopRequested) {
            stop();
            return;
        }
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // -1 from advance, or having no playlist, stops the player; any other index starts that
        // track.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1)
            stop();
        else
            startTrack(next);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("MediaPlayer error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and move on through the list.
        return true;
    }

    /** The track cannot be played: the player stops and ERROR tells why. */
    private void fail(String reason) {
        // errorCount only grows here; resetting it is left to clients.
        errorCount++;
        stop();
        // The message is built after stop, which keeps currentItem, so it names the track that
        // failed.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
                "Unable to play " + getNowPlayingText() + ": " + reason));
    }

    private void stop() {
        // currentItem stays set after a stop, so getNowPlayingText and isStreaming still describe
        // the last track.
        player.reset();
        prepared = false;
        setState(PlayerState.Stopped);
    }

    private void setState(PlayerState state) {
        playerState = state;
        // The playlist carries the same state, so code holding the playlist can read it without
        // the service.
        if (playlist != null)
            playlist.playerState = state;
        // Removing first keeps a single ticker: any change cancels it, and only Playing restarts
        // it one interval later.
        handler.removeCallbacks(positionUpdater);
        if (state == PlayerState.Playing)
            handler.postDelayed(positionUpdater, POSITION_INTERVAL);
        // The state goes out by its enum name, together with playerType.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcastPosition(int position) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * These getters give clients the actions to send back to this service in start intents.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** A stop asked for: a track that finishes preparing is then not started. */
    public void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    /** A track is loaded in the player: playing or paused. */
    public boolean isPrepared() {
        return prepared;
    }

    /** The current track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public String getNowPlayingText() {
        // No item gives no_track and a null or empty title gives track_has_no_title; otherwise the
        // title is returned.
        if (currentItem == null)
            return getString(R.string.no_track);
        if (currentItem.title == null || currentItem.title.length() == 0)
            return getString(R.string.track_has_no_title);
        return currentItem.title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In ms; -1 with no track loaded. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** In ms; -1 with no track loaded. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            // The new position is broadcast at once rather than at the next tick; before
            // preparation the seek is dropped.
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported, and setRepeatMode has no effect.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
