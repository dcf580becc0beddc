/*
 * Drives the screen the way a user does, through ScreenDriver's launch, tap and menu helpers, and
 * checks what it shows against player, which it shares with the screen. Each test launches first.
 * assertPlaying is the common check that the player, the title text, the play and pause buttons
 * and the list row all agree on one track. After a restart or recreate, tests look views up again
 * from screen, because views found earlier belong to the screen that was replaced.
 */
package com.torlelor.cymbalsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The screen's jobs, driven as a user does: taps on its views and its options menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio204982Test extends ScreenDriver {
    /**
     * Checks one playing track five ways at once: the player's state and current item, the title
     * text, pause showing instead of play, and row index activated. index counts into TITLES, so
     * row(i) and TITLES[i] must stay in the same order.
     */
    private void assertPlaying(int index) {
        assertEquals(AudioService.PlayerState.Playing, player.getPlayerState());
        assertEquals(TITLES[index], player.getCurrentItem().title);
        assertEquals(TITLES[index], text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertTrue(row(index).isActivated());
    }

    @Test
    public void launchShowsTitleSoundsAndIdleControls() throws Exception {
        launch();
        assertEquals("Cymbal Sounds", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        for (int i = 0; i < TITLES.length; i++)
            assertEquals(TITLES[i], ((TextView) row(i)).getText().toString());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void tapPlaysPauseResumesAndMenuStops() throws Exception {
        launch();
        tap(row(0));
        assertPlaying(0);
        // The total time is the length of row 0's track. The seek bar test reads a max of 1200 ms
        // for that same track, and 1200 ms shows as 0:01.
        assertEquals("0:01", text(R.id.time_total));

        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, player.getPlayerState());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        tap(R.id.play);
        assertPlaying(0);

        // Stop comes from the options menu, not from a button. Afterwards only the play button
        // shows, as on the idle screen.
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
    }

    @Test
    public void nextAndPreviousGoThroughPlayerOrMoveSelection() throws Exception {
        launch();
        // While the player holds this screen's list, next and previous go through the player, so
        // the playing track and the activated row move together: 2, then 3, then 2.
        tap(row(2));
        tap(R.id.next);
        assertPlaying(3);
        tap(R.id.prev);
        assertPlaying(2);

        // The player takes another list: the buttons then move this list's selection only.
        player.setPlaylist(new Playlist.PlaylistExpander("other", "Other").build());
        // With the player on another list, next from row 2 activates row 3, but the player's
        // current item stays TITLES[2], as the last check shows.
        tap(R.id.next);
        assertTrue(row(3).isActivated() && !row(2).isActivated());
        tap(R.id.prev);
        // Two presses back from row 3 land on row 1, one row per press.
        tap(R.id.prev);
        assertTrue(row(1).isActivated());
        assertEquals(TITLES[2], player.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatToggleAndPersist() throws Exception {
        launch();
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView play = screen.findViewById(R.id.play);
        // An indicator whose colour filter equals the play button's filter is on; a different
        // filter means it is off.
        assertNotEquals(play.getColorFilter(), shuffle.getColorFilter());
        tap(shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(play.getColorFilter(), shuffle.getColorFilter());
        // Shuffle is still on after the restart, and the indicator is looked up again from the new
        // screen.
        restart();
        shuffle = screen.findViewById(R.id.indicator_shuffle);
        assertEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        // menu takes a path: first the shuffle_mode submenu, then its off item.
        menu(R.id.shuffle_mode, R.id.shuffle_mode_off);
        assertNotEquals(((ImageView) screen.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());

        // From off, each tap on the repeat indicator steps the mode once: current song, then all
        // songs, then off again.
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        for (String toast : toasts) {
            tap(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // Single repeat is chosen from the menu and must come back after a restart as the
        // repeat-one icon.
        menu(R.id.repeat_mode, R.id.repeat_mode_single);
        restart();
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Playing a row after the restart shows that the player took the kept modes: one-track
        // repeat, and sequential order because shuffle was turned off above.
        tap(row(1));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player.getPlaylistMode());
    }

    @Test
    public void seekBarDragSeeksAndTimeFollows() throws Exception {
        launch();
        tap(row(0));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertEquals(1200, seekBar.getMax());
        // The listener is called directly with fromUser true, as a drag would call it. The
        // position is read only after host.pump(). 1100 ms of the 1200 ms track shows as 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1100, true);
        host.pump();
        assertEquals(1100, player.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shareSendsListeningToAndGotoShowsToast() throws Exception {
        launch();
        tap(row(1));
        menu(R.id.share);
        // Share starts an ACTION_SEND activity whose text holds the title and file name of row 1,
        // the track playing.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Ride Cymbal ride_cymbal.ogg", sent.getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayExtraPlaysThatTrack() throws Exception {
        // The AutoPlayTrack extra is a row index, and the screen starts that row at launch without
        // a tap.
        launch(new Intent(host.app, Audio204982.class).putExtra("AutoPlayTrack", 2));
        assertPlaying(2);
    }

    @Test
    public void recreatedScreenShowsSamePlayingTrackAndModes() throws Exception {
        launch();
        // One repeat tap selects repeat-current-song. The recreated screen must still show that
        // mode as the repeat-one icon, with row 3 playing and the current time at 0:00.
        tap(R.id.indicator_repeat);
        tap(row(3));
        controller.recreate();
        screen = controller.get();
        host.pump();
        assertPlaying(3);
        assertEquals("0:00", text(R.id.time_current));
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    }
}
