/*
 * Loads the call records found in one directory as Record objects, deleting files older than the
 * given age limit along the way, and returns them newest first. getColumns supplies the matching
 * column names, with _id first.
 */
package com.melveto.galaxycallrecorder;

import android.content.Context;

import com.melveto.galaxycallrecorder.dao.Record;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Records {
    private static final Logger LOG = LoggerFactory.getLogger(Records.class);

    /**
     * Keeps no state. All the work is done by the static methods.
     */
    public Records(File dir) {
    }

    /**
     * Returns an empty list when the directory is null or cannot be listed. Ids count from 1 in
     * listing order and are assigned before validity is checked, so skipped files leave gaps.
     */
    public static List<Record> get(Context context, File dir, int delteRecordsAfter) {
        List<Record> records = new ArrayList<>();
        if (dir == null) {
            return records;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return records;
        }
        int id = 0;
        for (File file : files) {
            Record rec = new Record(++id, file);
            if (rec.isValid()) {
                // Old files are deleted from disk as a side effect of listing and left out of the
                // result.
                if (rec.souldFileBeDeletedDueToAge(delteRecordsAfter)) {
                    LOG.debug("file is old, deleting " + rec.getAbsoluteFilePath());
                    new File(rec.getAbsoluteFilePath()).delete();
                } else {
                    // Only records that are kept have their contact looked up.
                    rec.findContactId(context);
                    records.add(rec);
                }
            }
        }
        // newest records first
        Collections.sort(records, new Comparator<Record>() {
            @Override
            public int compare(Record object1, Record object2) {
                // Compares the times directly instead of subtracting them, and puts the larger
                // time first.
                return object2.getTime() == object1.getTime() ? 0 : object2.getTime() > object1.getTime() ? 1 : -1;
            }
        });
        return records;
    }

    public static String[] getColumns(Context context) {
        return new String[]{"_id", context.getString(R.string.direction_field), context.getString(R.string.phone_field), context.getString(R.string.time_field), context.getString(R.string.length_field), context.getString(R.string.filepath_field), context.getString(R.string.contact_id_field)};
    }
}
