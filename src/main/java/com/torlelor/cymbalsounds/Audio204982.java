/*
 * Shows one screen of audio tracks in a RecyclerView and drives a separately running AudioService
 * from it, mostly by sending action intents and reading back its state. The playlist comes from
 * one of two places: it is built at once from resource arrays, or, when it is expandable, it is
 * loaded, expanded and saved by Audio204982_PlaylistManager. That manager reports back through
 * local broadcasts, and a static current-playlist slot carries the playlist between the two.
 * onStart binds the playback and cache services and registers three local receivers, and onStop
 * undoes all of it. When the playback service connects, the local playlist and the service's
 * playlist are reconciled. Shuffle and repeat modes live in preferences, and the local and service
 * playlists both get the same mode. Context-menu actions cover track info dialogs, cache downloads
 * and setting a ringtone, notification or alarm sound, which first goes through permission checks.
 */
package com.torlelor.cymbalsounds;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the transport buttons, and its own item-click and
 * context-menu listener for PlaylistAdapter. refreshPlaylistAdapter passes this in both adapter
 * roles.
 */
public class Audio204982 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Reachability is decided by the shared static ParentChecker, which is given this activity and
     * the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    private static boolean enabled = true;
    /**
     * A single checker instance is shared by every instance of this activity, because it is
     * static.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The same class-name array is scanned in onCreate to find this activity's position, which is
     * stored in activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The same string resource is also used for the toolbar title in onCreate.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio204982_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The body is empty, so any user-leave handling in the base class is not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Setup runs in this order: views and listeners, then restoring the track-info and refresh
     * state from the saved bundle, then choosing how to obtain the playlist. The intent's
     * AutoPlayTrack index is held until a playlist and a bound service both exist;
     * refreshPlaylistAdapter and onServiceConnected consume it. Service binding is not done here,
     * because onStart does it.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        // The manager must exist before onStart, which registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio204982_activity_title);

        // The stub is present only the first time; after inflation it is replaced, so findViewById
        // returns null and this block is skipped.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            // If inflation yields no view, the stub is hidden so it takes no space in the layout.
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // The buttons are looked up only if they are not already cached, so values set earlier by
        // updatePlayPauseButtons are kept.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        playlistView = this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change,
        // which fits the frequent notifyDataSetChanged calls in this class.
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // This resolves the activity's index only once. Example: with package
        // "com.torlelor.cymbalsounds" and array entries {"Main", "Audio204982"}, the loop builds
        // "com.torlelor.cymbalsounds.Audio204982" at i = 1, which equals getClass().getName(), so
        // activityIndex becomes 1. If nothing matches, the index stays -1.
        if (activityIndex == -1)
        {
            activityIndex = -1;
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String fullClassName = getClass().getName();
            String prefix = getPackageName() + ".";
            for (int i = 0, n = classNames.length; i < n; i++)
            {
                String name = prefix + classNames[i];
                if (fullClassName.equals(name))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Set when the track info dialog is showing or still being prepared.
        boolean trackInfoPending;
        // The keys read here are the ones written in onSaveInstanceState. A saved pendingItem
        // means a track-info fetch was in flight, so the playlist load is told to accept only
        // fresh data.
        if (state != null)
        {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadUri = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            scrollY = state.getInt("TrackInfoScrollY", 0);
            startProgressPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
            statusText = state.getString("StatusText");
            // The restored status text is pushed to the view at once, so the title line does not
            // flash empty before the service reports.
            if (statusText != null)
                setStatusText(statusText);
        }
        else
            trackInfoPending = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track is requested; any value of 0 or more is played once the playlist
            // and service are ready.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlaylistStart = false;

        // When the manager is already working, no new request is sent. The playlist arrives later
        // through PLAYLIST_LOADED or PLAYLIST_EXPANDED in PlaylistManagerReceiver.
        if (Audio204982_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (state == null)
            {
                // Without a saved bundle, the expandable flag and the refresh action must be
                // derived here, because nothing restored them.
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // Only an ongoing expansion shows the refresh spinner; a plain load does not.
            if (Audio204982_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        else
        {
            // When no load is running, an expandable playlist is requested from the manager, and
            // the answer comes back as a broadcast. Otherwise the list is built synchronously from
            // resources.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Max age is 0 ms while track info is showing or pending, and one day otherwise.
                loadPlaylist(showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // The four resource arrays are passed together to setTracks, so they must stay the
                // same length and be in matching order.
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);

                playlistExpander.path = "Audio204982/playlist_0";
                playlistExpander.expandState = Playlist.PlaylistExpander.ExpandState.FILE;

                Resources res = getResources();
                playlistExpander.setTracks(
                        res.getStringArray(R.array.Audio204982_track_files),
                        res.getStringArray(R.array.Audio204982_track_titles),
                        res.getStringArray(R.array.Audio204982_track_descriptions),
                        res.getStringArray(R.array.Audio204982_track_types));
                playlistExpander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
                // The modes come from preferences first, so a rebuilt list keeps the user's last
                // shuffle and repeat choice.
                playlistExpander.playlistMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = this.getClass().getName();
                this.playlist = playlistExpander.build();

                // This creates the adapter and applies auto-play if the service is already bound.
                // On a first start audioService is still null, so auto-play waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // The rotation is stored for later use; if no display is returned it stays -1.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarColors to take the text color from the toolbar theme rather than
        // from a palette swatch.
        applyToolbarColors(-1);
    }

    /**
     * activeColor comes from the swatch text color, or, when it is -1, from the toolbar theme's
     * text color. If the theme attribute is 0, the previous activeColor is kept. inactiveColor is
     * the theme's secondary text color derived from activeColor, or else equals activeColor. The
     * playback controls and times get activeColor. Shuffle and repeat start with inactiveColor
     * until updateIndicators recolors the active mode.
     */
    private void applyToolbarColors(int swatchTextColor)
    {
        if (swatchTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context context = ThemeUtils.createThemedContext(this, toolbarTheme);
                activeColor = ThemeUtils.getTextColor(context);
            }
        }
        else
            activeColor = swatchTextColor;

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context context = ThemeUtils.createThemedContext(this, toolbarTheme);
            inactiveColor = ThemeUtils.getSecondaryTextColor(context, activeColor);
        }

        ImageView playView = findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(activeColor);

        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(activeColor);

        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * A swatchRgb of -1 means no swatch was found, so the controls' background is left alone while
     * the text colors are still reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor)
    {
        if (swatchRgb != -1)
        {
            toolbarSwatchColor = swatchRgb;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(swatchTextColor);
    }

    /**
     * Returns "audio_event". The string is built from the type name so it matches
     * getActivityTypeForAnalytics in lower case.
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * This binds and registers in a fixed order: the playback service, the cache service, then the
     * receivers for playback state, ringtone results and playlist manager results. Each step is
     * guarded, so calling onStart twice without onStop neither binds twice nor registers a
     * receiver twice. updatePlaybackControls at the end shows either the service's live state or
     * the disabled no-track state.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding marks a bind that is in flight, so a second onStart before
        // onServiceConnected does not call bindService again.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent =
                new Intent("com.torlelor.cymbalsounds.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with every play-related intent in this class.
            intent.putExtra("com.torlelor.cymbalsounds.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // bindService's boolean result is stored, so onStop unbinds only when the bind was
        // actually accepted.
        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        // The receiver is kept in a field and set back to null in onStop, which gives exactly one
        // registration per start/stop cycle.
        if (audioServiceReceiver == null)
        {
            // Set up intent filter for play service.
            IntentFilter playbackFilter = new IntentFilter("com.torlelor.cymbalsounds.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.torlelor.cymbalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.torlelor.cymbalsounds.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.torlelor.cymbalsounds.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.torlelor.cymbalsounds.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
        }

        if (setRingtoneReceiver == null)
        {
            // Set up intent filter for set ringtone service.
            IntentFilter setRingtoneFilter =
                new IntentFilter("com.torlelor.cymbalsounds.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.torlelor.cymbalsounds.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            // Set up intent filter for playlist loader service.
            IntentFilter playlistManagerFilter =
                new IntentFilter("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.
                addAction("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.
                addAction("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.
                addAction("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.
                addAction("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        updatePlaybackControls();
    }

    /**
     * Coming back from the stopped state, an expandable playlist may have changed while the
     * activity was away. A manager status of EXPANDED triggers a fresh expansion, and SAVED
     * reloads from the file, accepting a copy up to one day old. Any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resumeAds();

            PlaylistManagerStatus playlistStatus = Audio204982_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistManagerStatus.EXPANDED)
                expandPlaylist();
            else
            if (playlistStatus == PlaylistManagerStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The scroll position is saved here, not in onStop, so the first visible row is recorded while
     * the list is still laid out.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        // Cleared after every pause; it is set again only in
        // onRetainCustomNonConfigurationInstance, which runs during a configuration change.
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Everything onStart set up is torn down here. The expandable playlist is saved first, but
     * only if the manager is not already saving or expanding, so two writes of the same file never
     * overlap.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio204982_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // The cache sync task reads the cache service, which is unbound just below, so it is
        // cancelled first.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // A bind still in flight is unbound too. bindService has already been called, and the
        // connection would otherwise stay registered.
        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views makes setStatusText and resetSeekBar look them up again. A null
        // trackTitleView also makes updatePlaybackControls refresh the status text on the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // This removes the spinner and clears startProgressPending, so a restart does not show a
        // stale spinner.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy()
    {
        // The track-info task would otherwise call back into this activity after it is destroyed.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // The pending item is saved only while a fetch is running. Its presence on restore is what
        // makes onCreate treat track info as pending.
        if (pendingItem != null)
            state.putParcelable("GettingTrackInfo", pendingItem);
        state.putString("LastBad7Html", lastBadUri);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the last
        // known scrollY is neither updated nor written, and the restore defaults to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                scrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", scrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressPending);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Expansion is asynchronous. A skeleton playlist with this activity's path and modes is placed
     * in the manager's static slot before startService, so the service reads it when it handles
     * EXPAND. The track data travels as resource IDs, not as arrays. The manager is asked to save
     * after expanding, and the result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, both
     * of which stop the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent =
            new Intent("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio204982_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander =
                new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio204982/playlist_0";
        playlistExpander.trigger = Playlist.PlaylistTrigger.AUTOMATIC;
        playlistExpander.playlistMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = this.getClass().getName();

        Audio204982_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio204982_track_files);
        intent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio204982_track_titles);
        intent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio204982_track_descriptions);
        intent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio204982_track_types);
        intent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILENAME", "Audio204982_playlist.json");
        intent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // getApplicationContext is used for the intent's context above, so the request does not
        // depend on this activity's lifetime.
        startService(intent);

        startRefreshProgress();
    }

    /**
     * The adapter is created on the first call and only rebound afterwards, so the RecyclerView
     * keeps the same adapter instance. Auto-play then needs both a playlist and a service. An
     * explicit autoPlayIndex is played when the service is stopped, or paused on a different
     * playlist, and is cleared either way. Example: index 2 with the service paused on this same
     * playlist leaves the pause alone and sets the index to -1. Without an index, track 0 starts
     * only if pendingPlaylistStart is set.
     */
    private void refreshPlaylistAdapter()
    {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
            playlistView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position is restored after the adapter is set, because scrolling needs items
        // to exist.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayIndex >= 0)
            {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayIndex);

                autoPlayIndex = -1;
            }
            else
            {
                // Returning here skips clearing pendingPlaylistStart, which is fine because it is
                // already false on this path.
                if (!pendingPlaylistStart)
                    return;

                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            pendingPlaylistStart = false;
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index means no row, so nothing is played.
        if (index < 0)
            return;

        playTrack(index);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * The playlist's current index is updated even when the service is missing, so the list can
     * still show the selection. Playback starts only when the adapter returns an item and the
     * service exists. The service then receives this playlist, a zeroed error count and a cleared
     * stop request before the play action. The play action is sent by startService, so the service
     * keeps running after unbinding.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setStopRequested(false);

            // Start up the service again for track change.
            Intent newIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            newIntent.putExtra("com.torlelor.cymbalsounds.extra.TRACK_INDEX", index);
            startService(newIntent);
            // Nulling the view makes the next updatePlaybackControls take the now-playing text
            // from the service.
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind. onServiceConnected
            // then calls updatePlaybackControls, so it is not called here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(newIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackControls();
        }
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE. This is a named file, separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.torlelor.cymbalsounds.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The mode goes to the service first, then to the local playlist, then to the indicator, and
     * is finally persisted with commit, which writes synchronously. Menu callers pass null text,
     * so only button presses show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * Both the local and the service playlist get the mode. When shuffling, the service copies the
     * local order if the sizes agree, so both lists play in the same order. Example: a local order
     * of 10 entries and a service list of 10 items gives an identical copy; a service list of 12
     * items shuffles on its own. An empty service list also takes the copy.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String text)
    {
        if (playlist != null)
        {
            playlist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean shuffled = false;

                if (playlist != null)
                {
                    // Reuse the existing track order when it matches the service playlist.
                    if (playlist.trackOrder != null)
                    {
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                playlist.trackOrder.size() == servicePlaylist.items.size())
                        {
                            // A new ArrayList is used, so later shuffles of one list do not
                            // reorder the other.
                            servicePlaylist.trackOrder = new ArrayList<>(playlist.trackOrder);

                            shuffled = true;
                        }
                    }
                }

                if (!shuffled)
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
            showToast(text);
    }

    /**
     * getSavedRepeatMode supplies "OFF" as its default, so whenever getPrefs returns a preferences
     * object the result is already non-null. The local playlist, the service and the OFF fallback
     * are used only when preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode playlistRepeatMode = getSavedRepeatMode();
        if (playlistRepeatMode == null)
        {
            if (playlist != null)
            {
                playlistRepeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                playlistRepeatMode = audioService.getRepeatMode();
            }
            else
                playlistRepeatMode = Playlist.RepeatMode.OFF;
        }

        return playlistRepeatMode;
    }

    /**
     * This follows the same rule as getRepeatMode, with SEQUENTIAL as the stored default; the
     * fallbacks apply only without a preferences object.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode playlistShuffleMode = getSavedShuffleMode();
        if (playlistShuffleMode == null)
        {
            if (playlist != null)
            {
                playlistShuffleMode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                playlistShuffleMode = audioService.getPlaylistMode();
            }
            else
                playlistShuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistShuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
     * name. setRepeatMode writes name(), which always round-trips.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode playlistRepeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            playlistRepeatMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));

        return playlistRepeatMode;
    }

    private Playlist.PlaylistMode getSavedShuffleMode()
    {
        Playlist.PlaylistMode playlistShuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            playlistShuffleMode = Playlist.PlaylistMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                Playlist.PlaylistMode.SEQUENTIAL.name()));

        return playlistShuffleMode;
    }

    /**
     * getPreferences is this activity's own preference file; with nothing saved yet, the list
     * scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
     * visible, for example in an empty list, and that case is stored as 0. The player state and
     * the current track index are saved alongside, but only when a playlist exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int listIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The refresh item is kept only for expandable playlists. It is stored in refreshItem so
     * startRefreshProgress can put a ProgressBar into it. If a spinner was requested before the
     * menu existed, startProgressPending is set, and the spinner is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            MenuItem item = menu.findItem(R.id.refresh);
            refreshItem = item;
            if (startProgressPending)
                startRefreshProgress();
        }
        else
        {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The three-argument base overload is used, and its return value decides whether the menu
        // shows.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The submenus show a check mark for the current modes, recomputed each time the menu opens.
     * Any shuffle mode other than SEQUENTIAL checks the "on" entry. An unhandled repeat mode
     * leaves the "off" entry checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.shuffle_mode_off;
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                if (shuffleMode != Playlist.PlaylistMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_on;

                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                }

                MenuItem checkedItem = subMenu.findItem(id);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handled items set result to true so the base class does not see them. The shuffle entries
     * leave result false, so super.onOptionsItemSelected also runs for them. The repeat entries do
     * nothing without a playlist and then also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;
        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
            break;
        // The stop action goes to the service's own class, which it names itself, so the intent
        // matches whatever service instance is bound.
        case R.id.stop:
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        // The list position is saved before expanding, so refreshPlaylistAdapter restores the same
        // scroll when the expanded list arrives.
        case R.id.refresh:
            // Save listIndex in SharedPreferences
            saveListPosition();

            expandPlaylist();

            getEventPrefix();
            getActivityTitleForAnalytics();
            result = true;
            break;
        // Share text comes from the prepared service when possible: "listening_to" with the
        // now-playing title, skipped when it is the no-track placeholder, followed by the item's
        // uri. Without a prepared service, the local current item goes through getShareText. If
        // both yield nothing, the activity's title is used, so the text is never empty.
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasUri())
                {
                    if (text.length() > 0)
                        text += " ";

                    text += audioItem.uri;
                }
            }
            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getShareText(playlist.getCurrentItem());
                }
            }

            if (text.length() == 0)
            {
                String name = ActivityNames.getTitle(this, activityIndex);
                text = getString(R.string.listening_to, name);
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sendIntent);
            result = true;
            break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the local playlist exist and Playlist.sameAs matches
     * them. Playback broadcasts and controls are ignored otherwise.
     */
    private boolean isCurrentPlaylist()
    {
        if (audioService != null && playlist != null &&
                playlist.sameAs(audioService.getPlaylist()))
            return true;

        return false;
    }

    /**
     * Each entry encodes its action in the group ID (6 track info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the track index in the item ID, which onContextItemSelected reads back.
     * An invalid index adds nothing. The ringtone entry also needs a device that reports a phone
     * type.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu,
            int itemIndex)
    {
        if (playlist != null && playlist.isValidIndex(itemIndex))
        {
            AudioItem audioItem = playlist.getItem(itemIndex);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, itemIndex,
                        0, R.string.audio_context_menu_track_info);
            }
            else
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneMenuEnabled && hasPhoneService())
            {
                contextMenu.add(1, itemIndex,
                        0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
            {
                contextMenu.add(2, itemIndex,
                    0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled)
            {
                contextMenu.add(3,  itemIndex,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled)
            {
                contextMenu.add(4,  itemIndex,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item ID is the track index, and the group ID is the action. An ID of -1 is not a track
     * entry and is left to the base class. Every case that is handled returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
        case 1: // Ringtone
            if (ringtoneMenuEnabled)
            {
                // Setting a sound needs two permissions in sequence: system-settings write access
                // first, then external storage, and only then setSound. When settings access is
                // missing, the flow continues in onActivityResult.
                if (canWriteSettings())
                    checkStoragePermissionAndSet(1, index);
                else
                    requestWriteSettings(1, index);
            }
            break;
        case 2: // Notification sound
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                    checkStoragePermissionAndSet(2, index);
                else
                    requestWriteSettings(2, index);
            }
            break;
        case 3: // Alarm sound
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                    checkStoragePermissionAndSet(3, index);
                else
                    requestWriteSettings(3, index);
            }
            break;
        case 4: // Share
            if (shareMenuEnabled)
            {
                Intent sendIntent = null;

                // Sharing uses the tapped item, not the current track, and falls back to the
                // activity title when getShareText returns an empty string.
                if (playlist == null)
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                else
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String text = getShareText(audioItem);

                        if (text.length() == 0)
                        {
                            String name = ActivityNames.getTitle(this, activityIndex);
                            text = getString(R.string.listening_to, name);
                        }

                        sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

                if (sendIntent != null)
                    startActivity(sendIntent);
            }
            break;
        // Downloads and then auto-plays a non-live, downloadable item. The play request is wrapped
        // in a PendingIntent for the cache service to fire once the file is ready. A second
        // PendingIntent, which loads the saved playlist file, is carried inside it. The two
        // request codes come from separate RequestCodes.next() calls, so the two PendingIntents
        // stay distinct.
        case 11: // Download and play selected item
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.type.isLive())
                {
                    int requestCode = RequestCodes.next();
                    String title = audioItem.title;
                    Intent playIntent =
                        new Intent("com.torlelor.cymbalsounds.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.torlelor.cymbalsounds.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.torlelor.cymbalsounds.extra.PLAYER_TYPE", 0);
                    playIntent.putExtra("com.torlelor.cymbalsounds.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.torlelor.cymbalsounds.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio204982_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("com.torlelor.cymbalsounds.extra.TITLE", title);

                    Intent playlistLoadIntent =
                        Audio204982_PlaylistManager.createLoadIntent(this, "Audio204982_playlist.json");
                    PendingIntent pendingPlaylistLoadIntent =
                        PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0);
                    playIntent.putExtra("com.torlelor.cymbalsounds.extra.PLAYLIST_LOAD_INTENT",
                        pendingPlaylistLoadIntent);

                    PendingIntent pendingPlayIntent =
                        PendingIntent.getService(this, requestCode, playIntent, 0);
                    // A bound cache service gets a direct call. Otherwise the same request is sent
                    // as a DOWNLOAD intent with AUTOPLAY and the pending play intent.
                    if (pendingPlayIntent != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(audioItem.uri, false,
                                true, pendingPlayIntent);
                        else
                        {
                            Intent serviceIntent =
                                new Intent("com.torlelor.cymbalsounds.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.torlelor.cymbalsounds.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.torlelor.cymbalsounds.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.torlelor.cymbalsounds.extra.AUTOPLAY_INTENT",
                                pendingPlayIntent);
                            startService(serviceIntent);
                        }

                        getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // This only queues the download; AUTOPLAY false in the intent form keeps playback from
        // starting.
        case 12: // Download selected item
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.type.isLive())
                {
                    String fromUri = audioItem.uri;
                    if (audioCacheService != null)
                        audioCacheService.enqueueDownload(fromUri);
                    else
                    {
                        Intent serviceIntent =
                                new Intent("com.torlelor.cymbalsounds.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.torlelor.cymbalsounds.extra.FROM_URI", fromUri);
                        serviceIntent.putExtra("com.torlelor.cymbalsounds.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service, both for its cache map and as the context that
        // starts FileDownloader. It is only attempted while the item is QUEUED or DOWNLOADING.
        case 13: // Cancel selected item's download.
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    String fromUri = audioItem.uri;
                    if (audioCacheService.cacheMap != null && fromUri != null && fromUri.length() > 0)
                    {
                        CacheItem.CacheItemStatus status = audioCacheService.cacheMap.getStatus(fromUri);
                        if (status == CacheItem.CacheItemStatus.QUEUED ||
                                status == CacheItem.CacheItemStatus.DOWNLOADING)
                        {
                            Intent cancelIntent =
                                new Intent("com.torlelor.cymbalsounds.FileDownloader.action.CANCEL", null,
                                    audioCacheService.getApplicationContext(), FileDownloader.class);
                            cancelIntent.putExtra("com.torlelor.cymbalsounds.extra.FROM_URI", fromUri);
                            cancelIntent.putExtra("com.torlelor.cymbalsounds.extra.TIMESTAMP",
                                System.currentTimeMillis());
                            cancelIntent.putExtra("com.torlelor.cymbalsounds.extra.AUDIO_CACHE_FILENAME",
                                audioCacheService.currentFilename);
                            audioCacheService.startService(cancelIntent);
                        }
                    }
                }
            }
            break;
        case 14: // Play selected item
            playTrack(index);

            getEventPrefix();
            getActivityTitleForAnalytics();
            break;
        case 15: // Stream selected item
            playTrack(index);

            getEventPrefix();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when the service is playing this playlist and the index is
        // playable. The intent carries no track index, so it acts on whatever the service is
        // currently playing.
        case 16: // Pause selected item
            if (audioService != null && playlist != null &&
                    playlist.sameAs(audioService.getPlaylist()) &&
                    playlist.isPlayable(index))
            {
                audioService.errorCount = 0;
                audioService.setStopRequested(false);

                Intent serviceIntent =
                    new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        case 17: // Stop selected item
            if (audioService != null && playlist != null &&
                    playlist.sameAs(audioService.getPlaylist()) &&
                    playlist.isPlayable(index))
            {
                audioService.errorCount = 0;
                audioService.setStopRequested(false);
                Intent serviceIntent =
                    new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            break;
        // With this playlist playing, the player seeks to 0 and the cached resume position is
        // cleared. For another playlist, only the cached position is cleared. The list is redrawn
        // only when one of these happened.
        case 18: // Rewind selected item
            if (audioService != null && playlist != null)
            {
                boolean changed = false;
                if (playlist.sameAs(audioService.getPlaylist()) && playlist.isPlayable(index))
                {
                    audioService.errorCount = 0;
                    audioService.setStopRequested(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
                    changed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setItemPosition(playlist.getItemUri(index), 0);
                    changed = true;
                }

                if (changed)
                {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        // This deletes the cached file; a bound service does it directly, otherwise a DELETE
        // intent is sent.
        case 19: // Delete selected item
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (audioCacheService != null)
                        audioCacheService.deleteCache(audioItem.uri);
                    else
                    {
                        Intent serviceIntent =
                            new Intent("com.torlelor.cymbalsounds.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.torlelor.cymbalsounds.extra.FROM_URI",
                                audioItem.uri);
                        startService(serviceIntent);
                    }
                }
            }
            break;
        // Storing pendingItem before showDialog matters: onPrepareDialog for the progress dialog
        // reads it to start the fetch.
        case 6: // TrackInfo
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The pending type and index are kept in fields because the permission answer arrives later in
     * a callback. The request code is the type itself (1, 2 or 3), so onRequestPermissionsResult
     * can tell which sound to set. With permission already granted, the sound is set at once and
     * the pending values are cleared.
     */
    private void checkStoragePermissionAndSet(int type, int selectedIndex)
    {
        pendingType = type;
        pendingIndex = selectedIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                final DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int item)
                    {
                        switch (item)
                        {
                        // The request uses pendingType rather than the type argument, which works
                        // because both were set to the same value above.
                        case DialogInterface.BUTTON_POSITIVE:
                            // User clicked OK button
                            ActivityCompat.requestPermissions(Audio204982.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // User clicked No button
                        default:
                            // Declining, the back button or any other button clears the pending
                            // request, so a later result cannot act on it.
                            pendingType = NO_TYPE;
                            pendingIndex = NO_INDEX;
                            break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = NO_TYPE;
                        pendingIndex = NO_INDEX;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, clickListener, cancelListener);
            } else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
            case 1:
                setSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(selectedIndex, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingType = NO_TYPE;
            pendingIndex = NO_INDEX;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant. The cancel
     * listener covers dismissal without pressing a button.
     */
    private void showPermissionDialog(String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The request code maps back to the sound type: 1 ringtone, 2 notification, 3 alarm. The first
     * grant result decides; an empty array, which the platform delivers when the request is
     * interrupted, sets nothing. The pending values are cleared on every path, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
        {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2:
        {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3:
        {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            // Other permissions
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }

        pendingType = NO_TYPE;
        pendingIndex = NO_INDEX;
    }

    /**
     * Shows an explanation first; OK opens the system write-settings screen for this package. The
     * pending type and index survive until onActivityResult, which resumes the flow with request
     * code 50.
     */
    private void requestWriteSettings(int type, final int selectedIndex)
    {
        pendingType = type;
        pendingIndex = selectedIndex;

        final DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                switch (item)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    // User clicked OK button
                    Intent settingsIntent =
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:com.torlelor.cymbalsounds"));
                    startActivityForResult(settingsIntent, ACTIVITY_RESULT_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // User clicked No button
                default:
                    pendingType = NO_TYPE;
                    pendingIndex = NO_INDEX;
                    break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingType = NO_TYPE;
                pendingIndex = NO_INDEX;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Before API 23 (M), write access to settings is granted at install time, so the answer is
     * true without a runtime check.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);
        return result;
    }

    /**
     * 50 is the request code that onActivityResult matches. The two DIALOG values are
     * managed-dialog IDs for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int ACTIVITY_RESULT_WRITE_SETTINGS = 50;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
    private static final int NO_TYPE = -1;
    private static final int NO_INDEX = -1;

    /**
     * NO_TYPE and NO_INDEX (both -1) mark that no sound-setting request is waiting.
     */
    private int pendingType = NO_TYPE;
    private int pendingIndex = NO_INDEX;

    /**
     * The fetch tasks call this when they finish. The dialog work is posted to the handler, which
     * was created with the activity and so runs on the UI thread, because dialogs must be changed
     * there. The task and item are cleared before posting, so the progress dialog's cancel
     * listener no longer finds a task to cancel.
     */
    void onTrackInfoLoaded(final AudioItem item, final TrackInfo trackInfo)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
            handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                setTrackInfo(item, trackInfo);
                // Each new result opens at the top; only an activity restore keeps a saved offset.
                scrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewTrackInfo(item.uri);
            }
        });
    }

    /**
     * TrackInfo.unknown() is compared by reference, so only that instance counts as "no info".
     * With real info the title gets the now-playing text after a blank line; example: title
     * "Crash" and text "X" give "Crash", two line separators, then "X". The stream block lists
     * status, listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * always cleared, so those dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo trackInfo)
    {
        if (trackInfo != null && trackInfo != TrackInfo.unknown())
        {
            String lineSeparator = System.getProperty("line.separator");

            String nowPlayingText = trackInfo.getNowPlayingText();
            if (nowPlayingText.length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + nowPlayingText;
            else
                trackInfoTitle = item.title;

            // A status of 0 shows offline; any other value shows online.
            String streamStatus = getString(trackInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);

            trackInfoShoutcast = streamStatus + lineSeparator +
                getString(R.string.metadata_current_listeners,
                trackInfo.currentListeners, trackInfo.listenerCapacity) + lineSeparator +
                getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) +
                lineSeparator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) +
                lineSeparator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null id or for the uri stored in lastBadUri. onPrepareDialog uses this to skip
     * the remote request for a known failing live stream.
     */
    private boolean isNewTrackInfo(String trackId)
    {
        if (trackId != null && !trackId.equals(lastBadUri))
            return true;
        else
            return false;
    }

    /**
     * Managed dialogs are created once per ID and reused. The track-info layout is kept in
     * trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
     * Pressing OK or cancelling clears showingTrackInfo, so a restore does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.track_info_dialog_title)
                   .setView(trackInfoView)
                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // User clicked OK button
                        showingTrackInfo = false;
                    }
                })
                   .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });

            dialog = builder.create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops the fetch. The dialog is removed rather than
            // just dismissed, so the next showDialog builds it again and onPrepareDialog runs a
            // new fetch.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * onPrepareDialog runs on every showDialog. For the info dialog it fills each section, and
     * each of artist, album, year, stream status and description hides its heading, rule and text
     * when its field is null or empty. For the progress dialog, preparing is what starts the
     * fetch, so every display of that dialog begins a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            // The view is filled only while showingTrackInfo is set, which onTrackInfoLoaded or a
            // restored bundle provides.
            if (!showingTrackInfo || trackInfoView == null)
                break;

            View v = trackInfoView.findViewById(R.id.title_text);
            if (v != null)
            {
                TextView titleTextView = (TextView)v;
                String text;
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    text = trackInfoTitle;
                    titleTextView.setText(text);
                }
                else
                {
                    text = getString(R.string.track_has_no_title);
                    titleTextView.setText(text);
                }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            v = trackInfoView.findViewById(R.id.artist_text);
            final TextView artistTextView = (TextView) v;
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);
                if (artistTextView != null)
                {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);
                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);
                if (artistTextView != null)
                    artistTextView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            v = trackInfoView.findViewById(R.id.album_text);
            final TextView albumTextView = (TextView) v;
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);
                if (albumTextView != null)
                {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);
                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);
                if (albumTextView != null)
                    albumTextView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            v = trackInfoView.findViewById(R.id.year_text);
            final TextView yearTextView = (TextView) v;
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);
                if (yearTextView != null)
                {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);
                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);
                if (yearTextView != null)
                    yearTextView.setVisibility(View.GONE);
            }

            View statusHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View statusLine = trackInfoView.findViewById(R.id.shoutcast_line);
            v = trackInfoView.findViewById(R.id.shoutcast_text);
            final TextView statusTextView = (TextView) v;
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (statusHeading != null)
                    statusHeading.setVisibility(View.VISIBLE);
                if (statusLine != null)
                    statusLine.setVisibility(View.VISIBLE);
                if (statusTextView != null)
                {
                    statusTextView.setText(trackInfoShoutcast);
                    statusTextView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (statusHeading != null)
                    statusHeading.setVisibility(View.GONE);
                if (statusLine != null)
                    statusLine.setVisibility(View.GONE);
                if (statusTextView != null)
                    statusTextView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            v = trackInfoView.findViewById(R.id.description_text);
            final TextView descriptionTextView = (TextView) v;
            if (trackInfoDescription!= null && trackInfoDescription.length() > 0)
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);
                if (descriptionTextView != null)
                {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);

                    final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                    // The scroll is posted, not done directly, so it runs after the new text has
                    // been laid out and the content is tall enough for the saved offset.
                    if (scroll != null)
                        scroll.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Scroll to the saved y position.
                            scroll.scrollTo(0, scrollY);
                        }
                    });
                }
            }
            else
            {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);
                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);
                if (descriptionTextView != null)
                    descriptionTextView.setVisibility(View.GONE);
            }
            break;
        // Live items use RemoteTrackInfoTask unless the uri is the remembered bad one. Local
        // assets are opened as file descriptors and passed to FileTrackInfoTask. Other items go to
        // StreamTrackInfoTask. Each task reports back through a callback holding this activity and
        // the item. A null pendingItem posts NoItemRunnable instead.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = pendingItem;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    // A live uri equal to lastBadUri skips the remote request and shows the
                    // unknown info at once.
                    if (isNewTrackInfo(item.uri))
                    {
                        pendingItem = item;
                        RemoteTrackCallback callback = new RemoteTrackCallback(this, item);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);

                        pendingTask = task;
                        task.execute(item.uri);
                    }
                    else
                        onTrackInfoLoaded(item, TrackInfo.unknown());
                }
                else // is LOCAL.
                {
                    pendingItem = item;
                    TrackCallback callback = new TrackCallback(this, item);

                    if (item.isAsset())
                    {
                        FileTrackInfoTask task = new FileTrackInfoTask(callback);
                        pendingTask = task;

                        try
                        {
                            String filePath = item.uri;

                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3". A list
                            // that is still loading has no folder yet.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                filePath = folder + "/" + filePath;
                            }

                            // openFd throws IOException for a missing asset, or one that cannot be
                            // opened as a descriptor, for example when it is stored compressed;
                            // the catch below handles both.
                            task.execute(getAssets().openFd(filePath));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // The task and item are cleared before the failure runnable is posted,
                            // so a later save does not record a fetch as still running.
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null)
                                handler.post(new TrackLoadFailure(this, item));
                        }
                    }
                    else // Streaming item
                    {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                if (handler != null)
                    handler.post(new NoItemRunnable(this));
            }
            break;
        }
    }

    /**
     * Returning from the system settings screen. Access is checked again, because the screen's
     * result code does not report it. If access was granted and a request is waiting, the flow
     * continues to the storage-permission step. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent intent)
    {
        switch (requestCode)
        {
        case ACTIVITY_RESULT_WRITE_SETTINGS:
        {
            if (canWriteSettings())
            {
                if (pendingType != NO_TYPE && pendingIndex != NO_INDEX)
                    checkStoragePermissionAndSet(pendingType, pendingIndex);
            }
            else
            {
                pendingType = NO_TYPE;
                pendingIndex = NO_INDEX;
            }
            break;
        }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no phone service. A missing TelephonyManager is
     * treated as having one.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }

        return true;
    }

    /**
     * Requires mounted, writable external storage and a valid playlist item. Live streams are
     * refused, and a ringtone is refused on devices without a phone type. Otherwise the item, the
     * playlist folder and the RingtoneManager type are passed to SetRingtoneService. Any answer
     * comes back on the local broadcasts that SetRingtoneReceiver listens for.
     */
    private void setSound(int index, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist == null)
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            else
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    if (audioItem.type.isLive())
                    {
                        String format = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.torlelor.cymbalsounds.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.torlelor.cymbalsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.torlelor.cymbalsounds.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String format = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are valid. Any other value throws
     * IllegalArgumentException instead of returning a name.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Only MEDIA_MOUNTED passes. A read-only mount does not, unlike in CacheSyncTask, because
     * setting a sound needs write access.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            externalStorageAvailable = true;
        }

        return externalStorageAvailable;
    }

    /**
     * Builds "title (artist, album, year) uri" and leaves out empty parts. For example, title
     * "Crash", artist "A" and year "Y" give "Crash (A, Y)" followed by the uri. With no title only
     * the uri is used. The result is wrapped in listening_to, or empty when there is neither.
     */
    private String getShareText(AudioItem audioItem)
    {
        String listeningInfo = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean includesArtist = artist != null && artist.length() > 0;
                boolean includesAlbum = album != null && album.length() > 0;
                boolean includesYear = year != null && year.length() > 0;

                // Each present part is joined with ", ", in the fixed order artist, album, year.
                // Example: album "B" and year "Y" with no artist give " (B, Y)"; only a year gives
                // " (Y)".
                if (includesArtist || includesAlbum || includesYear)
                {
                    title += " (";
                    if (includesArtist)
                    {
                        title += artist;
                        if (includesAlbum)
                        {
                            title += ", " + album;
                            if (includesYear)
                                title += ", " +year;
                        }
                        else if (includesYear)
                            title += ", " + year;
                    }
                    else if (includesAlbum)
                    {
                        title += album;
                        if (includesYear)
                            title += ", " +year;
                    }
                    else if (includesYear)
                        title += year;
                    title += ")";
                }

                if (audioItem.hasUri())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += audioItem.uri;
                }
                listeningInfo = title;
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    listeningInfo = audioItem.uri;
            }
        }
        return listeningInfo.length() > 0 ? getString(R.string.listening_to, listeningInfo) : "";
    }

    /**
     * The last status text shown. It is saved and restored, and compared against the no_track
     * string to decide whether the service's text should replace it.
     */
    private String statusText;

    /**
     * Set while the track-info dialog is meant to be visible; saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * The track-info scroll offset, restored into the dialog after layout.
     */
    int scrollY;
    /**
     * The texts shown in the info dialog, filled by setTrackInfo and saved in the bundle.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item, or null before the menu exists or when there is no refresh action.
     */
    private MenuItem refreshItem;
    /**
     * startProgressPending records a spinner request made while refreshItem was null.
     * needRefreshAction decides whether the refresh item stays in the menu.
     */
    private boolean startProgressPending, needRefreshAction;
    /**
     * The index of this activity in the class-name array, or -1 when it is not found; used for the
     * title in share text.
     */
    int activityIndex = -1;

    private ImageButton playButton, pauseButton;

    private int autoPlayIndex = -1;
    private boolean pendingPlaylistStart;

    /**
     * True when the playlist comes through the manager service instead of the resource arrays.
     */
    private boolean playlistExpandable;

    private View trackInfoView;

    /**
     * Play re-sends the local playlist and starts the current index (0 without a playlist). Pause
     * and stop send actions without an index. Previous and next go through the service when it
     * plays this list; otherwise they only move the local index and redraw. The shuffle button
     * toggles between SEQUENTIAL and SHUFFLE. The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF again.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                // Start up the service again for track change.
                Intent newIntent =
                    new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                newIntent.putExtra("com.torlelor.cymbalsounds.extra.TRACK_INDEX",
                    trackIndex);
                newIntent.putExtra("com.torlelor.cymbalsounds.extra.PLAYER_TYPE", 0);
                startService(newIntent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent newIntent =
                    new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(newIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent newIntent =
                    new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(newIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            // isCurrentPlaylist ensures audioService is non-null before its action names are read.
            if (isCurrentPlaylist())
            {
                Intent newIntent =
                    new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(newIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.next)
        {
            if (isCurrentPlaylist())
            {
                Intent newIntent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(newIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            Playlist.PlaylistMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL)
            {
                mode = Playlist.PlaylistMode.SHUFFLE;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
                setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
            case OFF:
                mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, getString(R.string.repeating_current_song));
                break;
            case ALL_TRACKS:
                mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, getString(R.string.repeat_is_off));
                break;
            case ONE_TRACK:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, getString(R.string.repeating_all_songs));
                break;
            }
        }
    }

    /**
     * When the menu item does not exist yet, the request is deferred through startProgressPending,
     * and onCreateOptionsMenu starts the spinner once the item is created.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            startProgressPending = false;
        }
        else
            startProgressPending = true;
    }

    /**
     * The pending flag is cleared too, so a menu created afterwards does not start a spinner for
     * work that has already finished.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, null);

        startProgressPending = false;
    }

    /**
     * With no seekbar in the layout, nothing is updated. When the service plays this playlist, the
     * bar's maximum is the track duration and its progress is the current position. A position or
     * duration of -1 is shown as "0:00". A playing track schedules progressRunnable one second
     * ahead. Otherwise everything is reset to the disabled no-track state and the list is redrawn.
     */
    private void updatePlaybackControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the status only when the view was
                    // reset or currently shows the no-track text. Other text, such as an error
                    // message, stays.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }

                    int seekProgress = audioService.getCurrentPosition();
                    if (seekProgress != -1)
                    {
                        seekBar.setProgress(seekProgress);
                        setCurrentTime(TimeFormatter.format(seekProgress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                        setTotalTime(TimeFormatter.format(totalDuration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);

                // Only changes made by the user seek, and only when the service still plays this
                // playlist. The time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setStatusText(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead. The age is the oldest saved copy in milliseconds that the load
     * accepts.
     */
    private void loadPlaylist(long age)
    {
        Intent intent =
            new Intent("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.action.LOAD", null,
            this, Audio204982_PlaylistManager.class);
        intent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILENAME", "Audio204982_playlist.json");
        intent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's static slot before startService, because the SAVE
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent =
            new Intent("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.action.SAVE", null,
            this, Audio204982_PlaylistManager.class);
        intent.putExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.FILENAME", "Audio204982_playlist.json");
        Audio204982_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible. "Playing" counts only when the service is playing
     * this playlist, so another screen's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE tints with activeColor. SEQUENTIAL and any other mode restore the plain icon in
     * inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton shuffleView =
            findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            switch(shuffleMode)
            {
            case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));

                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                break;
            case SHUFFLE:
                shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                break;
            default:
                shuffleView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_shuffle_black_24dp));

                shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS share the plain repeat icon
     * and differ only in color, inactive versus active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView loopView =
            findViewById(R.id.indicator_repeat);
        if (loopView != null)
        {
            switch(repeatMode)
            {
            case OFF:
                loopView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));

                loopView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                break;
            case ONE_TRACK:
                loopView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_one_black_24dp));

                loopView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                break;
            case ALL_TRACKS:
                loopView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));

                int primaryColor =
                        ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary);
                loopView.setColorFilter(primaryColor);
                loopView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                break;
            default:
                loopView.setImageDrawable(getResources().
                    getDrawable(R.drawable.ic_repeat_black_24dp));

                loopView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                break;
            }
        }
    }

    /**
     * Called after the playlist or the service changes, so the indicators match the modes read
     * from preferences.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A single Toast is reused, so rapid toggles replace its text instead of queuing several
     * messages.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up once and cached; onStop does not clear it.
     */
    private void setTotalTime(String text)
    {
        if (timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * The text is stored even when the view is missing, so onSaveInstanceState keeps it.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Restarts the timer and forces the current time visible, so playback never leaves the time
     * hidden mid-blink.
     */
    private void resetBlink()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.restart();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first tick is posted one interval ahead. The running flag keeps repeated pause
     * broadcasts from scheduling parallel tick chains.
     */
    private void startBlinking()
    {
        if (blinkTimer != null)
        {
            if (!blinkTimer.running)
            {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Hands the new playlist to the audio service, keeping the service's current
     * track selected when the service is playing an equivalent playlist.
     */
    private void reconcilePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkInitialized();
                Playlist current = playlist;
                // A field-by-field comparison decides whether the local playlist already matches
                // the service's; the same object counts as equal at once. A null local playlist
                // fails the instanceof test and counts as different.
                boolean equal = true;
                if (current != servicePlaylist)
                {
                    if (current instanceof Playlist)
                    {
                        if (!ObjectUtils.equal(servicePlaylist.path, current.path)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                || !ObjectUtils.equal(servicePlaylist.playlistMode, current.playlistMode)
                                || !ObjectUtils.equal(servicePlaylist.trigger, current.trigger)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.expandState, current.expandState)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.trackOrder, current.trackOrder))
                            equal = false;
                    }
                    else
                        equal = false;
                }

                if (!equal)
                {
                    // When the lists differ and the new one is not sameAs the service's playlist,
                    // the service keeps its own playlist and the method returns early.
                    if (!servicePlaylist.sameAs(newPlaylist))
                        return;

                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the item is searched in the new list, first by equals and then by
                    // uri ignoring case. Example: the service plays "Crash.MP3" and the new list
                    // has "crash.mp3" at position 3, so the index becomes 3. An index that stays
                    // -1 leaves the new playlist's own index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        index = -1;
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(i)))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }

                            if (index == -1)
                            {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null)
                                {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++)
                                    {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The player state is copied in every case, so the list shows the correct playing
                // or paused marker.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The item whose track info is being fetched. It is saved in the bundle and, when present on
     * restore, marks track info as pending.
     */
    AudioItem pendingItem;
    /**
     * The running track-info task, kept so onDestroy and the progress dialog's cancel can stop it.
     */
    AudioInfoTask pendingTask;
    /**
     * The uri for which isNewTrackInfo answers false, which skips remote requests. It is volatile
     * so a value written on another thread is seen by the UI thread.
     */
    volatile String lastBadUri;
    private Toast toast = null;

    /**
     * Default tints used until applyToolbarColors derives theme colors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private AudioService audioService;
    /**
     * serviceBinding is true from bindService until the connection callback. serviceBound is true
     * from connection until onStop or a disconnect.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for which context-menu entries and which share action are offered; all start
     * enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The current phase of the paused time blink, flipped by blinkTimer on each tick.
     */
    private boolean blinkVisible = false;
    private boolean retainingConfig;

    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;

    private int displayRotation = -1;
    private int toolbarSwatchColor;

    /**
     * Ignores every broadcast unless the service plays this playlist, so another screen's playback
     * does not change these controls. STATE_CHANGED updates buttons, blink and status and then
     * redraws the list. POSITION_CHANGED moves the bar. NOW_PLAYING_TEXT_CHANGED sets the status.
     * ERROR shows the message in the status line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylist())
                return;

            if ("com.torlelor.cymbalsounds.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString =
                    intent.getStringExtra("com.torlelor.cymbalsounds.extra.STATE");
                intent.getIntExtra("com.torlelor.cymbalsounds.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name, so the service must send
                // PlayerState names exactly.
                AudioService.PlayerState playerState =
                    AudioService.PlayerState.valueOf(stateString);
                switch(playerState)
                {
                // Pause is shown while preparing, so the user can stop a slow start, and the
                // position starts at 0:00.
                case Preparing:
                    if (audioService != null)
                        setStatusText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    resetBlink();

                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    updatePlaybackControls();
                    updatePlayPauseButtons(true);
                    resetBlink();
                    break;
                // Pausing starts the time blink; the Preparing, Playing and Stopped states reset
                // it.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                case Stopped:
                    resetSeekBar();

                    updatePlayPauseButtons(false);
                    resetBlink();

                    // After a stop the title is cleared, unless it already shows the no-track
                    // text.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setStatusText("");
                    break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.torlelor.cymbalsounds.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                        "com.torlelor.cymbalsounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.torlelor.cymbalsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra(
                    "com.torlelor.cymbalsounds.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. New text arriving after a stop is replaced
                // by "" unless the no-track string is showing, which keeps a cleared title
                // cleared.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setStatusText(nowPlayingText);
            }
            else if ("com.torlelor.cymbalsounds.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.torlelor.cymbalsounds.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.torlelor.cymbalsounds.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs off the UI thread and reconciles the cache map with the files on disk and with the
     * player. The activity field must be set before execute. The result is true when any cache
     * entry changed, and onPostExecute then redraws the list. Every loop checks isCancelled
     * between items, so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio204982 activity;

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean listChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                String state = Environment.getExternalStorageState();
                boolean storageAvailable = false;
                // Read-only storage still counts here, because this task only checks whether files
                // exist.
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
                    storageAvailable = true;

                boolean isConnected = NetworkUtils.isConnected();

                // With the service playing another playlist, the current-track test uses an empty
                // item, and isMyPlaylistPlaying stays false, so no item here gets a live player
                // status.
                boolean isMyPlaylistPlaying = false;
                AudioItem playerItem = null;
                if (activity.audioService != null)
                {
                    isMyPlaylistPlaying = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    if (isMyPlaylistPlaying)
                        playerItem = activity.audioService.getCurrentItem();
                    else
                        playerItem = AudioItem.empty();

                    // Sync playlist to the Audio Cache.
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            boolean isCurrentTrack = false;
                            if (playerItem != null && audioItem.uri != null && playerItem.uri != null)
                            {
                                // The current track is found by base name, ignoring case, instead
                                // of the full uri, so differing uri forms of the same file still
                                // match.
                                String baseName1 = AudioItem.baseName(audioItem.uri);
                                String baseName2 = AudioItem.baseName(playerItem.uri);
                                isCurrentTrack = baseName1.equalsIgnoreCase(baseName2);
                            }

                            if (activity.audioCacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                // A pinned item whose file is missing, or whose storage is
                                // unavailable, loses its pin. A DOWNLOADED item is pinned if its
                                // file exists and reset to NONE otherwise.
                                if (cacheItem.pinned)
                                {
                                    boolean fileExists = false;
                                    if (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0)
                                    {
                                        String cachePath = activity.audioCacheService.getCacheFilePath(fromUri);
                                        File file = new File(cachePath);

                                        if (file.exists())
                                            fileExists = true;
                                    }

                                    if (!fileExists)
                                    {
                                        // Mark not pinned
                                        activity.audioCacheService.setItemPinned(fromUri, false);
                                        listChanged = true;
                                    }
                                }

                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0)
                                    {
                                        String cachePath = activity.audioCacheService.getCacheFilePath(fromUri);
                                        File file = new File(cachePath);

                                        if (file.exists())
                                            fileExists = true;
                                    }

                                    if (fileExists)
                                        activity.audioCacheService.setItemPinned(fromUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.NONE);
                                    listChanged = true;
                                }

                                // Let queued downloads start
                                CacheItem.CacheItemStatus status = cacheItem.status;
                                // Queued items are handed back to the download queue only while
                                // connected, and only if downloadable and not live.
                                if (isConnected && status == CacheItem.CacheItemStatus.QUEUED)
                                {
                                    if (audioItem.isDownloadable())
                                    {
                                        if (!audioItem.type.isLive())
                                            activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                }

                                // If not the current item and not paused, make sure it is stopped.
                                else if ((status == CacheItem.CacheItemStatus.PLAYING ||
                                         status == CacheItem.CacheItemStatus.STREAMING) &&
                                        (!isMyPlaylistPlaying || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // Update the current track's status to reflect the player.
                            if (isMyPlaylistPlaying && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.PLAYING);
                                    listChanged = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.PAUSED);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Sync playlist to the Audio Cache.
                    int numItems = activity.playlist.size();

                    for (int i = 0; i < numItems && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;

                            if (activity.audioCacheService.isDownloaded(fromUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned)
                                {
                                    // Cache file missing?
                                    boolean fileExists = false;
                                    if (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0)
                                    {
                                        String cachePath = activity.audioCacheService.getCacheFilePath(fromUri);
                                        File file = new File(cachePath);

                                        if (file.exists())
                                            fileExists = true;
                                    }

                                    if (!fileExists)
                                    {
                                        // Mark not pinned
                                        activity.audioCacheService.setItemPinned(fromUri, false);
                                        listChanged = true;
                                    }
                                }

                                else if (cacheItem.status == CacheItem.CacheItemStatus.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if (storageAvailable &&
                                        activity.audioCacheService != null &&
                                        cacheItem.filename != null && cacheItem.filename.length() > 0)
                                    {
                                        String cachePath = activity.audioCacheService.getCacheFilePath(fromUri);
                                        File file = new File(cachePath);

                                        if (file.exists())
                                            fileExists = true;
                                    }

                                    if (fileExists)
                                        activity.audioCacheService.setItemPinned(fromUri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheItemStatus.NONE);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return listChanged;
        }

        @Override
        protected void onPostExecute(Boolean listChanged)
        {
            // A cancelled task never touches the views, because the activity may already be
            // stopped.
            if (!isCancelled())
            {
                if (listChanged && activity.playlistView != null)
                {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() { }
    }

    /**
     * Handles the manager's replies. A loaded or expanded playlist replaces the local one but
     * keeps the current repeat and shuffle modes, is reconciled with the service and is shown. A
     * load that finds nothing triggers an expansion. Of the error statuses, only ERROR_EXPANDING
     * stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service has no playlist or
                // one sameAs the old local list, in which case the service is switched to the new
                // list afterwards.
                boolean wasPlayingOrPaused =
                    audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().sameAs(playlist));

                // Read before the swap, because the new playlist's own modes would otherwise
                // override the user's stored choice.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaylistMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio204982_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldShuffleMode;

                    reconcilePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateIndicators();

                    // A loaded list is saved back at once. An expanded list is not saved here,
                    // because the EXPAND intent already asked the manager to save after expanding.
                    savePlaylist();

                    if (wasPlayingOrPaused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlaybackControls();

                    // Restore blink
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                        startBlinking();
                }
            }
            else if ("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlayingOrPaused =
                    audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().sameAs(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaylistMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio204982_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playlistMode = oldShuffleMode;

                    reconcilePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateIndicators();

                    if (wasPlayingOrPaused)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops even when no playlist came back, so the refresh item never
                // keeps spinning.
                stopRefreshProgress();
            }
            else if ("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.torlelor.cymbalsounds.Audio204982.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.
                        getStringExtra("com.torlelor.cymbalsounds.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws for an unknown status name, so the manager must send
                    // PlaylistManagerStatus names.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusValue);

                    switch (status)
                    {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Callback for service binding
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // Get service
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackControls();

            if (audioService != null && isCurrentPlaylist() &&
                    audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null ||
                    servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setStopRequested(false);
                }
                else
                {
                    if (playlist.sameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setStopRequested(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayIndex >= 0)
                {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingPlaylistStart = false;
                }
                else if (pendingPlaylistStart)
                {
                    playTrack(0);
                    pendingPlaylistStart = false;
                }
            }

            updateIndicators();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Callback for service binding
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // Get service
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // Open the shared cache, saving and closing any other open one.
            // A cache open under another filename is saved and closed before audio_cache.dat is
            // opened.
            if ("audio_cache.dat".length() > 0)
            {
                if (audioCacheService.cacheMap != null)
                {
                    if (!"audio_cache.dat".equals(audioCacheService.currentFilename))
                    {
                        if (audioCacheService.currentFilename == null || audioCacheService.currentFilename.length() <= 0)
                            audioCacheService.switchCache("audio_cache.dat", true);
                        else
                        {
                            // The previous cache is saved and unregistered before switching, so
                            // its entries are written before the other file is opened.
                            audioCacheService.saveCache(audioCacheService.currentFilename);
                            AudioCacheService.registerCacheMap(audioCacheService.currentFilename, null);
                            audioCacheService.switchCache("audio_cache.dat", false);
                        }
                    }
                }
                else
                    audioCacheService.switchCache("audio_cache.dat", false);
            }

            // Merge this activity's own cache file into the shared cache.
            // This activity's own cache file is merged into the shared one and deleted, unless it
            // is marked not found or is the file already open.
            if ("Audio204982_cache.dat".length() > 0 &&
                    !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio204982_cache.dat") &&
                    !"Audio204982_cache.dat".equals(audioCacheService.currentFilename))
            {
                Intent intent =
                        new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.torlelor.cymbalsounds.extra.FILENAME", "Audio204982_cache.dat");
                intent.putExtra("com.torlelor.cymbalsounds.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The sync starts only after the cache is switched, so it checks entries in the shared
            // cache.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio204982.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheConnectionHandle = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.torlelor.cymbalsounds.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.torlelor.cymbalsounds.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    // Toggles the current time view on each tick while paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // blinkVisible starts false, so the first tick hides the time and the next shows it.
            // The view stays as it is when it has not been looked up yet.
            if (timeCurrentView != null)
            {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    private AudioCacheApi cacheConnectionHandle;

    /**
     * Update seekbar (playbackBar).
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int position = audioService.getCurrentPosition();

            // A position of -1 means the service has no position, and the label shows "0:00".
            if (position != -1)
            {
                seekBar.setProgress(position);
                Audio204982.this.setCurrentTime(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                Audio204982.this.setCurrentTime("0:00");
            }
            // The runnable re-posts itself every second only while playing, so pausing or stopping
            // ends the loop on the next tick.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressRunnable, 1000);
        }
    };

    /**
     * Set in onCreate, before onStart registers and onStop unregisters the three receivers through
     * it.
     */
    private LocalBroadcastManager localBroadcastManager;
}
