/*
 * Exercises stored errors end to end. Errors raised through Helpers, or inserted straight into the
 * errors content provider, show one at a time in the main screen's error panel, with previous,
 * next, delete and a position counter. They can also be deleted through the provider, either by id
 * or all at once. Each test starts from a fresh host and reads view state only after the main
 * looper has run its pending work.
 */
package com.melveto.galaxycallrecorder;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melveto.galaxycallrecorder.activities.MainActivity;
import com.melveto.galaxycallrecorder.dao.ErrorDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrorsTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void boot() {
        AndroidHost.boot();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the work queued on the main looper first, so that text set by posted work is in place
     * before it is read.
     */
    private String shown(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * A query with no selection returns every stored error, so the cursor's row count is the
     * number of errors left.
     */
    private int count() {
        Cursor c = app.getContentResolver().query(GalaxyCallRecorder.ERRORS_CONTENT_URI, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void panelShowsErrorsOneAtATimeAndHidesWhenNoneAreLeft() {
        // Both errors exist before the activity is created, so the panel opens on the first one
        // with two in total.
        Helpers.raiseErrorInfo(app, R.string.error_not_writable, null);
        Helpers.raiseErrorInfo(app, R.string.error_start_recording, new IllegalStateException("busy"));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View panel = activity.findViewById(R.id.errorsView);

        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("The SD card or the records folder is not writable.", shown(R.id.error_message));
        assertEquals("1 of 2", shown(R.id.error_position_count));
        assertFalse(activity.findViewById(R.id.previousButton).isEnabled());
        click(R.id.nextButton);
        assertEquals("Could not start recording.", shown(R.id.error_message));
        assertEquals("2 of 2", shown(R.id.error_position_count));
        assertFalse(activity.findViewById(R.id.nextButton).isEnabled());
        click(R.id.previousButton);
        assertEquals("1 of 2", shown(R.id.error_position_count));

        // Deleting the first of two leaves one error: the counter turns blank and the next button
        // is gone rather than just disabled.
        click(R.id.deleteButton);
        assertEquals("Could not start recording.", shown(R.id.error_message));
        assertEquals("", shown(R.id.error_position_count));
        assertEquals(View.GONE, activity.findViewById(R.id.nextButton).getVisibility());
        click(R.id.deleteButton);
        // No text is read after the last delete, so the looper is idled here to let the panel's
        // hiding take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(0, count());
    }

    @Test
    public void errorsAreDeletedByIdOrAll() {
        // The insert returns the errors path with the new row's numeric id appended, and the
        // deletes below use that URI.
        Uri first = app.getContentResolver().insert(GalaxyCallRecorder.ERRORS_CONTENT_URI, new ErrorDao(null, new IllegalStateException()).getContentValues());
        Helpers.raiseErrorInfo(app, R.string.error_mediarecorder, null);
        Helpers.raiseErrorInfo(app, R.string.error_stop_recording, null);
        assertTrue(first.getPath().matches("/errors/\\d+"));

        assertEquals(1, app.getContentResolver().delete(first, null, null));
        assertEquals(2, count());
        // The id is already gone, so a second delete finds nothing.
        assertEquals(0, app.getContentResolver().delete(first, null, null));
        // A selection on the collection URI deletes none of the two remaining rows; only the null
        // selection below clears them.
        assertEquals(0, app.getContentResolver().delete(GalaxyCallRecorder.ERRORS_CONTENT_URI, "ID > 0", null));
        assertEquals(2, count());
        assertEquals(2, app.getContentResolver().delete(GalaxyCallRecorder.ERRORS_CONTENT_URI, null, null));
        assertEquals(0, count());
    }
}
