/*
 * Launches the app's launcher activity, clicks the first row of the recycler list and prints the
 * toolbar title, list rows and track line before and after the click. host.pump() is called after
 * the launch and after the click, and print then idles the main looper itself, so the printout
 * shows work that was still queued. The screenshot is drawn from the activity's decor view, and
 * NATIVE graphics mode is what lets that draw produce real pixels.
 */
package com.torlelor.cymbalsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (see README): launches the manifest's launcher activity in its host,
 * prints what the screen shows, taps the first sound, prints again and saves a screenshot to
 * target/screenshot.png. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Host host = new Host();
        // getLaunchIntentForPackage points at the activity the manifest marks as launcher; with
        // none it returns null and the next line throws.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                launch.getComponent().getClassName());
        // setup() drives the activity through create, start, resume and making it visible, so its
        // views are laid out before they are read.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        host.pump();
        print(activity);

        RecyclerView rows = activity.findViewById(R.id.recycler);
        // Child 0 is the first row currently laid out; with an empty list getChildAt returns null
        // and this throws.
        rows.getChildAt(0).performClick();
        host.pump();
        System.out.println("\nTapped the first sound.");
        print(activity);

        View screen = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view was never measured and
        // its width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target folder must already exist, otherwise FileOutputStream throws
        // FileNotFoundException.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void print(Activity activity) {
        // Runs whatever is queued on the main looper, so views updated by posted work show their
        // new state before being read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView rows = activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // Each row must be a TextView or the cast throws; activated rows are marked with " >
            // ".
            System.out.println((row.isActivated() ? " > " : "   ") + ((TextView) row).getText());
        }
        // The bracket names the button on screen: "Play" while the play view is visible, otherwise
        // "Pause".
        System.out.println("Track: " + text(activity, R.id.track_title) + "  " + text(activity, R.id.time_current)
                + " / " + text(activity, R.id.time_total) + "  ["
                + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "Play" : "Pause") + "]");
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
