/*
 * Turns a screen index into a title by taking the class name at that index from
 * activity_000_classes and looking up the string resource named after it.
 */
package com.torlelor.cymbalsounds;

import android.content.Context;

/** Titles of the screens listed in activity_000_classes. */
public final class ActivityNames {
    private ActivityNames() {
    }

    /** The title of the screen at index (its "NAME_activity_title" string), else the app's name. */
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            // getIdentifier returns 0 when no such string exists, so a listed screen without a
            // title string also falls back to the app's name.
            int id = context.getResources().getIdentifier(classNames[index] + "_activity_title",
                    "string", context.getPackageName());
            if (id != 0)
                return context.getString(id);
        }
        return context.getString(R.string.app_name);
    }
}
