/*
 * Builds a groups projection: the standard _id column followed by the group column name read from
 * a string resource.
 */
package com.melveto.galaxycallrecorder;

import android.content.Context;
import android.provider.BaseColumns;

public class Groups {
    public static String[] getColumns(Context context) {
        return new String[]{BaseColumns._ID, context.getString(R.string.group_field)};
    }
}
