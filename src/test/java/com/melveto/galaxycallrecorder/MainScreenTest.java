/*
 * Drives the main screen against record files placed in the folder the app reads. Each file name
 * carries the direction, number, start time and length; valid names are listed newest first under
 * age groups. The tests open records for playback, select and delete them, and show contact names
 * from a contacts provider that the test registers. Each test boots a fresh host, creates its
 * files and then opens the activity.
 */
package com.melveto.galaxycallrecorder;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melveto.galaxycallrecorder.activities.CallRecorderPreferenceActivity;
import com.melveto.galaxycallrecorder.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * One day in milliseconds, used to backdate the time part of record file names.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private File folder;
    private MainActivity activity;
    private ExpandableListView list;

    @Before
    public void boot() {
        AndroidHost.boot();
        folder = CommonSettings.getOutputDirectory(RuntimeEnvironment.getApplication(), false);
    }

    private File record(String name) throws Exception {
        File f = new File(folder, name);
        // Files are created empty, so everything the list shows comes from their names;
        // createNewFile fails on an existing name, so each test needs distinct names.
        assertTrue(f.createNewFile());
        return f;
    }

    private void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.getExpandableListView();
        // Lets work the activity posted to the main looper run before any rows are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What each row of the list shows: a group's name, or a record's number, time and length. */
    private List<String> rows() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<String>();
        // Only laid-out child views are visited, so an index here is a screen row, with group
        // headers and records interleaved.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView group = row.findViewById(R.id.groupView);
            // A group row gives its name and a record row gives phone|length; for example, a name
            // ending _65 gives 111|01:05.
            rows.add(group != null ? group.getText().toString() : text(row, R.id.phoneView) + "|" + text(row, R.id.lengthView));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Indices count the group headers too, so with a single group the record rows start at 1.
     */
    private View recordRow(int i) {
        return list.getChildAt(i);
    }

    @Test
    public void listsRecordsGroupedByAgeAndStartsTheService() throws Exception {
        long now = System.currentTimeMillis();
        record("IN_111_" + (now - 1000) + "_65.amr");
        record("OUT_222_" + (now - DAY) + "_5.3gp");
        // An empty length part marks a call still being recorded. It is shown as recording and
        // comes first under Today because its time is newest.
        record("OUT_333_" + now + "_.amr");
        // Five days back falls in the 1 week ago group.
        record("IN_444_" + (now - 5 * DAY) + "_5.amr");
        // A name that does not fit the pattern is left out of the list.
        record("notes.txt");

        open();
        // Opening the main screen asks for the recorder service to be started.
        assertEquals(CallRecorderService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        List<String> rows = rows();
        // Within each group the newest comes first: 333 at now, then 111 one second earlier.
        // Sixty-five seconds reads 01:05 and five reads 00:05.
        assertEquals("[Today, 333|recording, 111|01:05, Yesterday, 222|00:05, 1 week ago, 444|00:05]", rows.toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        // Row 2 is the incoming 111 record; it gets a direction icon and a contact image
        // background even though it has no contact.
        assertTrue(((TextView) recordRow(1).findViewById(R.id.timeView)).getText().length() > 0);
        assertNotNull(((android.widget.ImageView) recordRow(2).findViewById(R.id.directionImage)).getDrawable());
        assertNotNull(recordRow(2).findViewById(R.id.contactImage).getBackground());
    }

    @Test
    public void emptyTextShowsWithNoRecords() {
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("No records", ((TextView) activity.findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void playButtonAndLongPressOpenTheRecording() throws Exception {
        File f = record("IN_111_" + System.currentTimeMillis() + "_65.amr");
        open();
        // Called only to idle the looper and lay out the list before clicking.
        rows();

        recordRow(1).findViewById(R.id.playButton).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, played.getAction());
        assertEquals(Uri.parse("file://" + f.getAbsolutePath()), played.getData());
        assertEquals("audio/*", played.getType());

        // Position 1 is the only record; a long press on it returns true and opens the same file
        // the play button does.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, recordRow(1), 1, 0));
        assertEquals(Uri.parse("file://" + f.getAbsolutePath()), shadowOf(activity).getNextStartedActivity().getData());
        // a group row has no file
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, recordRow(0), 0, 0));
        // The long press on the group header started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Runs both menu callbacks on a fresh menu, as the platform does before showing it, and
     * reports whether Delete selected is enabled.
     */
    private boolean deleteEnabled() {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_delete_selected).isEnabled();
    }

    @Test
    public void tapSelectsAndConfirmedDeleteRemovesTheSelectedFiles() throws Exception {
        long now = System.currentTimeMillis();
        File kept = record("IN_111_" + now + "_65.amr");
        File deleted = record("IN_222_" + (now - 1000) + "_7.amr");
        open();
        rows();
        assertFalse(deleteEnabled());

        // Row 2 is the file one second older than the kept one. Each tap toggles its selection, so
        // after three taps it is selected.
        list.performItemClick(recordRow(2), 2, 0);
        assertTrue(deleteEnabled());
        rows();
        // rows() idles again so the redraw is done; a selected row's background is a solid colour.
        assertEquals(0xAAFFCF82, ((ColorDrawable) recordRow(2).getBackground()).getColor());
        list.performItemClick(recordRow(2), 2, 0);
        assertFalse(deleteEnabled());
        list.performItemClick(recordRow(2), 2, 0);

        // The files are removed only after the dialog's positive button is pressed, so the file
        // still exists while the dialog is open.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_selected);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the selected records?", shadowOf(dialog).getMessage().toString());
        assertTrue(deleted.exists());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(deleted.exists());
        assertTrue(kept.exists());
        // After the deletion the list reloads and holds only the kept record.
        assertEquals("[Today, 111|01:05]", rows().toString());
    }

    @Test
    public void menuOpensSettingsAndExits() {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(CallRecorderPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening settings leaves the activity running; Exit finishes it.
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(R.id.menu_exit);
        assertTrue(activity.isFinishing());
    }

    /** The phone's contacts, as the host's contacts provider answers a phone lookup. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, so queries reach it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the columns the caller asked for. Only a lookup whose last
            // path segment is 5550001 gets a row, contact id 7 named Alice, filling the first two
            // requested columns in that order.
            MatrixCursor c = new MatrixCursor(projection);
            if ("5550001".equals(uri.getLastPathSegment())) {
                c.addRow(new Object[]{7, "Alice"});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Contacts are only read in these tests; insert returns no URI, and delete and update
         * change no rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void contactNameAndPictureShownForAKnownNumber() throws Exception {
        // Registers the provider under the contacts authority, so the app's phone lookups reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        long now = System.currentTimeMillis();
        record("IN_5550001_" + now + "_65.amr");
        record("IN_5559999_" + (now - 1000) + "_65.amr");
        open();

        // The known number shows as Alice, while the unknown one keeps its digits.
        assertEquals("[Today, Alice|01:05, 5559999|01:05]", rows().toString());
        // Alice's row gets her picture as a bitmap.
        assertTrue(((android.widget.ImageView) recordRow(1).findViewById(R.id.contactImage)).getDrawable() instanceof BitmapDrawable);
        // Alice's row reused for the number with no contact
        View reused = list.getExpandableListAdapter().getChildView(0, 1, true, recordRow(1), list);
        // Handing Alice's view back as the recycled view checks that the adapter clears her
        // picture for a number with no contact.
        assertNull(((android.widget.ImageView) reused.findViewById(R.id.contactImage)).getDrawable());
    }
}
