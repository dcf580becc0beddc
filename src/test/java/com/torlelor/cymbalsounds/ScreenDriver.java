/*
 * Base class for screen tests. Each test gets a new Host, the player service instance the app will
 * bind to, and helpers that launch the activity and perform taps and menu picks. Every helper that
 * acts calls host.pump() afterwards, so the services an action started have run before the test
 * checks the screen.
 */
package com.torlelor.cymbalsounds;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Drives the screen as a user does, with the host's part from Host. */
abstract class ScreenDriver {
    /**
     * Track titles in the same order as Host.SOUNDS and the list rows.
     */
    static final String[] TITLES = {"Crash Cymbal", "Ride Cymbal", "Splash Cymbal",
            "China Cymbal", "Hi-Hat"};

    Host host;
    AudioService player;
    ActivityController<Audio204982> controller;
    Audio204982 screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // This is the same instance that Host bound, so tests can inspect what the app told the
        // player.
        player = host.service(AudioService.class);
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    void launch(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // any helper looks them up.
        controller = Robolectric.buildActivity(Audio204982.class, intent).setup();
        screen = controller.get();
        host.pump();
    }

    void launch() throws Exception {
        launch(host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName()));
    }

    void restart() throws Exception {
        // Only the activity is torn down; the services held by host live on, as they would in the
        // same process.
        controller.pause().stop().destroy();
        launch();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    View row(int index) {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        // findViewByPosition returns null for a row that is not laid out.
        return rows.getLayoutManager().findViewByPosition(index);
    }

    void tap(View view) throws Exception {
        view.performClick();
        host.pump();
    }

    void tap(int id) throws Exception {
        tap(screen.findViewById(id));
    }

    /** Picks an options menu item, through its submenu when a parent is given. */
    void menu(int... ids) throws Exception {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // Walks down all but the last id as submenu parents; e.g. menu(a, b) opens a's submenu and
        // performs b there.
        for (int i = 0; i < ids.length - 1; i++)
            menu = menu.findItem(ids[i]).getSubMenu();
        menu.performIdentifierAction(ids[ids.length - 1], 0);
        host.pump();
    }

}
