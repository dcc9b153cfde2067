/*
 * Tests the Record model and the records provider. It covers parsing of
 * direction_number_time_length file names, age groups, retention periods and length formatting. It
 * also checks that querying groups removes old files and resets a retention setting that is not a
 * number, and that deletion by path stays inside the records folder.
 */
package com.melveto.galaxycallrecorder;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.melveto.galaxycallrecorder.dao.Record;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    private static final long DAY = 24L * 3600 * 1000;
    private Application app;
    private File folder;

    @Before
    public void boot() {
        AndroidHost.boot();
        app = RuntimeEnvironment.getApplication();
        folder = CommonSettings.getOutputDirectory(app, false);
    }

    /**
     * A valid outgoing record of the given age in days; only its time matters for groups and
     * retention.
     */
    private static Record daysAgo(int days) {
        return new Record(1, false, "1", System.currentTimeMillis() - days * DAY, 5, "x");
    }

    @Test
    public void fileNamesAreParsedWhenValidOrInProgress() {
        // Every field is read from the name: direction, phone, start time in milliseconds and
        // length in seconds.
        Record valid = new Record(1, new File("/r/IN_123_1400000000000_42.amr"));
        assertTrue(valid.isValid());
        assertTrue(valid.isIncoming());
        assertEquals("123", valid.getPhone());
        assertEquals(1400000000000L, valid.getTime());
        assertEquals(42, valid.getLength());

        // An empty length part is still valid and reads as 0, a call still being recorded.
        Record recording = new Record(2, new File("/r/OUT_123_1000_.amr"));
        assertTrue(recording.isValid());
        assertFalse(recording.isIncoming());
        assertEquals(0, recording.getLength());

        // These are rejected: too few parts, too many, a time that is not a number, a length that
        // is not a number, and an unknown direction.
        for (String bad : new String[]{"IN_123_1000.amr", "IN_1_2_3_4.amr", "OUT_123_soon_4.amr", "IN_123_1000_x.amr", "X_123_1000_4.amr"}) {
            assertFalse(bad, new Record(3, new File(bad)).isValid());
        }
    }

    @Test
    public void recordsAreGroupedByAge() {
        assertEquals("Today", daysAgo(0).getGroup());
        assertEquals("Yesterday", daysAgo(1).getGroup());
        // After yesterday, ages count in weeks up to about a month, then in months, then in years:
        // 5 days is 1 week, 27 is 4 weeks, 100 is 3 months.
        assertEquals("1 week ago", daysAgo(5).getGroup());
        assertEquals("2 weeks ago", daysAgo(10).getGroup());
        assertEquals("4 weeks ago", daysAgo(27).getGroup());
        assertEquals("1 month ago", daysAgo(40).getGroup());
        assertEquals("3 months ago", daysAgo(100).getGroup());
        assertEquals("1 year ago", daysAgo(400).getGroup());
        assertEquals("2 years ago", daysAgo(800).getGroup());
        // The overload that takes a context gives the same text.
        assertEquals("Yesterday", daysAgo(1).getGroup(app));

        TimeZone zone = TimeZone.getDefault();
        // A zone away from UTC must not move a record out of today or shift it by a week.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("Today", daysAgo(0).getGroup());
            assertEquals("1 week ago", daysAgo(5).getGroup());
        } finally {
            // Restores the zone, because the default is shared by every later test in this
            // process.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void retentionPeriodsDecideWhatIsOld() {
        // Each row gives a period, an age in days that is kept and an age that is deleted. For
        // example, period 1 keeps 6 days and deletes 8, and period 3 keeps 30 and deletes 32.
        int[][] keptAndDeleted = {{1, 6, 8}, {2, 13, 15}, {3, 30, 32}, {4, 61, 63}, {5, 92, 94}, {6, 300, 400}};
        for (int[] period : keptAndDeleted) {
            assertFalse("period " + period[0], daysAgo(period[1]).souldFileBeDeletedDueToAge(period[0]));
            assertTrue("period " + period[0], daysAgo(period[2]).souldFileBeDeletedDueToAge(period[0]));
        }
        // Period 0 keeps even a record 5000 days old.
        assertFalse(daysAgo(5000).souldFileBeDeletedDueToAge(0));
    }

    @Test
    public void lengthsAreFormatted() {
        assertEquals("recording", Record.getFormattedCallLength(0));
        assertEquals("00:09", Record.getFormattedCallLength(9));
        assertEquals("01:05", Record.getFormattedCallLength(65));
        assertEquals("1:02:05", Record.getFormattedCallLength(3725));
    }

    @Test
    public void oldRecordsAreRemovedWhenTheListIsReadAndABadSettingIsReset() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        File old = new File(folder, "IN_1_" + (System.currentTimeMillis() - 40 * DAY) + "_5.amr");
        assertTrue(old.createNewFile());
        prefs.edit().putString("delete_records_after", "0").commit();
        Cursor groups = app.getContentResolver().query(GalaxyCallRecorder.GROUPS_CONTENT_URI, null, null, null, null);
        // With retention 0 the 40-day file survives the query and forms the only group.
        assertEquals(1, groups.getCount());
        assertTrue(old.exists());

        // A value that is not a number is replaced by 3. With period 3 a 40-day file is past the
        // 32-day mark in the table above, so the query deletes it.
        prefs.edit().putString("delete_records_after", "a month").commit();
        groups = app.getContentResolver().query(GalaxyCallRecorder.GROUPS_CONTENT_URI, null, null, null, null);
        assertEquals(0, groups.getCount());
        assertFalse(old.exists());
        assertEquals("3", prefs.getString("delete_records_after", null));
    }

    @Test
    public void onlyFilesInsideTheRecordsFolderAreDeleted() throws Exception {
        File inside = new File(folder, "IN_1_1000_5.amr");
        File outside = new File(folder.getParentFile(), "IN_1_1000_5.amr");
        // A sibling folder whose path begins with the records folder's own path, so a plain prefix
        // test on the path would match it.
        File sibling = new File(folder.getPath() + "2", "IN_1_1000_5.amr");
        assertTrue(sibling.getParentFile().mkdirs());
        for (File f : new File[]{inside, outside, sibling}) {
            assertTrue(f.createNewFile());
        }
        String field = app.getString(R.string.filepath_field);
        // Paths to turn away: the parent folder's file, a ../ escape from inside, the sibling's
        // file, the folder itself and an empty path.
        String[] paths = {outside.getPath(), folder.getPath() + "/../" + outside.getName(), sibling.getPath(), folder.getPath(), ""};

        // Deleting by any of these paths removes nothing, and every file is still there
        // afterwards.
        assertEquals(0, app.getContentResolver().delete(GalaxyCallRecorder.RECORDS_CONTENT_URI, field, paths));
        // A path is acted on only under the filepath field selection; another column name deletes
        // nothing, even for the real file.
        assertEquals(0, app.getContentResolver().delete(GalaxyCallRecorder.RECORDS_CONTENT_URI, "phone", new String[]{inside.getPath()}));
        assertTrue(outside.exists() && sibling.exists() && inside.exists() && folder.exists());
        // Only the real file inside the folder is deleted, and the call reports one row.
        assertEquals(1, app.getContentResolver().delete(GalaxyCallRecorder.RECORDS_CONTENT_URI, field, new String[]{inside.getPath()}));
        assertFalse(inside.exists());
    }
}
