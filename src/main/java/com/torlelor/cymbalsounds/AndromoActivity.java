/*
 * Gives the app's screens a shared onCreate. The subclass lays out its screen first. Then, when
 * the subclass enables a toolbar and the layout has a view with id toolbar, that view becomes the
 * action bar, with the up arrow shown only when isParentReachable says so. The other abstract
 * methods and the empty hooks are what each screen supplies or may override.
 */
package com.torlelor.cymbalsounds;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays the screen out through {@link #setContentView()} and sets up
 * its toolbar as the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen has a parent screen listed before it to navigate up to. */
    public static class ParentChecker {
        /**
         * Index 0 of the array is skipped, so true needs the screen's simple class name at index 1
         * or later. With {"Main", "Drums"}, a screen named Drums gives true and one named Main
         * gives false.
         */
        public boolean check(AndromoActivity activity, String style) {
            String name = activity.getClass().getSimpleName();
            String[] classNames = activity.getParentClassNamesArray();
            for (int i = 1; i < classNames.length; i++)
                if (name.equals(classNames[i]))
                    return true;
            return false;
        }
    }

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById runs, or the toolbar lookup finds nothing and
        // no action bar is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without a toolbar view skips the setup instead of failing.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // getSupportActionBar is non-null right after setSupportActionBar, so no check is
                // needed here.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    /** Called with the toolbar's colour and its text colour (-1 for the theme's) once known. */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTextColor) {
    }

    /** Called when a banner may be loaded after the screen has settled. */
    public void onDelayedAdLoad() {
    }

    /**
     * The base version inflates nothing and reports the menu as handled.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean searchEnabled) {
        return true;
    }

    /**
     * Falls back to the activity's own title when no support action bar was set, as when the
     * toolbar is disabled or missing from the layout.
     */
    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleResId);
        else
            setTitle(titleResId);
    }
}
