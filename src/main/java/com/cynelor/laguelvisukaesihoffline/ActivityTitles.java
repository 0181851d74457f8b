/*
 * Looks up a screen's title by its position in the activity_000_classes string array, returning an
 * empty string when the index is out of range or no matching title resource exists.
 */
package com.cynelor.laguelvisukaesihoffline;

import android.content.Context;

/**
 * Titles of the activities listed in activity_000_classes: the string "<class>_activity_title".
 */
public class ActivityTitles {

    public static String get(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return "";
        }
        // The resource name is built at run time: for a class entry named foo, this looks up the
        // string foo_activity_title. getIdentifier returns 0 when no such string exists.
        int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
                context.getPackageName());
        return id != 0 ? context.getString(id) : "";
    }
}
