/*
 * Main screen that lists call recordings as an expandable list whose groups come from the groups
 * content URI, with each group's records queried by the adapter. It starts the recorder service on
 * create. Tapping a record toggles its check mark, long-pressing a record opens its file in an
 * audio viewer, and the menu deletes all checked records after a confirmation. The records URI is
 * handed to a content observer helper, and onChange rebuilds the cursor and adapter on the UI
 * thread. Deletion and playback both map flat list positions back to the child cursor's file path
 * column.
 */
package com.melveto.galaxycallrecorder.activities;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;

import com.melveto.galaxycallrecorder.CallRecorderService;
import com.melveto.galaxycallrecorder.ContentObserverHelper;
import com.melveto.galaxycallrecorder.ExceptionHandler;
import com.melveto.galaxycallrecorder.GalaxyCallRecorder;
import com.melveto.galaxycallrecorder.Groups;
import com.melveto.galaxycallrecorder.R;
import com.melveto.galaxycallrecorder.Records;
import com.melveto.galaxycallrecorder.adapters.RecordsSimpleCursorTreeAdapter;
import com.melveto.galaxycallrecorder.interfaces.IOnChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends ExpandableListActivity implements IOnChangeListener {
    private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);
    private final ContentObserverHelper contentObserverHelper = new ContentObserverHelper(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.info("SetErrorHandler");
        // The error handler is installed first, before the service start and super.onCreate.
        ExceptionHandler.SetErrorHandler();
        LOG.info("onCreate");

		CallRecorderService.start(this);

        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        ExpandableListView elv = this.getExpandableListView();
        // The list shows this view in place of rows when the adapter has no groups.
        elv.setEmptyView(findViewById(R.id.empty));

        this.attachEvents();
        this.readFolderContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.menu_delete_selected);
        // Delete stays disabled until at least one row is checked.
        mi.setEnabled(getExpandableListView().getCheckItemIds().length > 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete_selected: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Yes runs the deletion and No only closes the dialog; because it is not
                // cancelable, the back key does not dismiss it.
                builder.setMessage(this.getString(R.string.delete_message)).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteSelectedRecords();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            }
            case R.id.menu_settings: {
                startActivity(new Intent(MainActivity.this, CallRecorderPreferenceActivity.class));
                break;
            }
            case R.id.menu_exit: {
                this.finish();
                break;
            }
        }
        // Each case still reaches the superclass call, and its result is what gets returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * This is the change callback, and the list reload touches views, so it is posted to the UI
     * thread.
     */
    public void onChange(boolean selfChange) {
        runOnUiThread(new Runnable() {
            public void run() {
                LOG.info("onChange received");
                readFolderContent();
            }
        });
    }

    protected int getLayout() {
        return R.layout.expandable_list_records_view;
    }

    /**
     * The column arrays pair by index with the view ids, so an entry of 0 matches no view and that
     * column is carried but not shown. The same layout serves collapsed and expanded groups, and
     * also child and last-child rows.
     */
    protected ExpandableListAdapter getListAdapter(Context context, Cursor c) {
        String[] groupFrom = Groups.getColumns(context);
        int[] groupTo = new int[]{0, R.id.groupView};
        String[] childFrom = Records.getColumns(context);
        int[] childTo = new int[]{0, 0, R.id.phoneView, R.id.timeView, R.id.lengthView};
        return new RecordsSimpleCursorTreeAdapter(context, c, R.layout.records_group_list_item, R.layout.records_group_list_item, groupFrom, groupTo, R.layout.record_list_item, R.layout.record_list_item, childFrom, childTo);
    }

    private void attachEvents() {
        LOG.info("attaching events to ListView");
        final ExpandableListView list = this.getExpandableListView();
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long l) {
                // Group and child positions are converted into the flat index that the
                // checked-position array uses, and that row's check state is flipped; returning
                // true consumes the click.
                int flatPosition = expandableListView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
                list.setItemChecked(flatPosition, !list.getCheckedItemPositions().get(flatPosition, false));
                return true;
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                LOG.info("onLongClick");

                boolean ret = false;
                // The position here is a flat index; a group row gives null, so the long press is
                // left unconsumed.
                String fileName = getAbsoluteFilePathFromFlatPosition((ExpandableListView) parent, position);
                if (fileName != null) {
                    LOG.info("viewing file: " + fileName);
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    viewIntent.setDataAndType(Uri.parse("file://" + fileName), "audio/*");
                    startActivityForResult(viewIntent, 0);
                    ret = true;
                }
                return ret;
            }
        });
    }

    private void readFolderContent() {
        LOG.info("reading folder content");

        Cursor c = getContentResolver().query(GalaxyCallRecorder.GROUPS_CONTENT_URI, null, null, null, null);
        // The managed cursor follows the activity lifecycle; each reload replaces the adapter with
        // one built over the new cursor.
        startManagingCursor(c);
        setListAdapter(getListAdapter(this, c));

        // The resolver and records URI are handed to the observer helper each time the content is
        // read.
        this.setNotificationUri(getContentResolver(), GalaxyCallRecorder.RECORDS_CONTENT_URI);
    }

    private void deleteSelectedRecords() {
        LOG.info("deleteSelectedRecords");
        SparseBooleanArray checkedItems = getExpandableListView().getCheckedItemPositions();
        int length = checkedItems.size();
        // The array is sized by the number of checked ids, while the loop walks checked positions
        // and keeps only those still true, with j counting filled slots; for example {3:true,
        // 5:false, 7:true} yields two paths.
        String[] fileFullNames = new String[getExpandableListView().getCheckItemIds().length];
        int i, j;
        for (i = j = 0; i < length; i++) {
            if (checkedItems.valueAt(i)) {
                fileFullNames[j++] = getAbsoluteFilePathFromFlatPosition(getExpandableListView(), checkedItems.keyAt(i));
            }
        }
        // The filepath field name is passed as the selection and the collected paths as its
        // arguments, leaving the matching to the provider.
        getContentResolver().delete(GalaxyCallRecorder.RECORDS_CONTENT_URI, this.getString(R.string.filepath_field), fileFullNames);
    }

    private void setNotificationUri(ContentResolver cr, Uri notifyUri) {
        contentObserverHelper.setNotificationUri(cr, notifyUri);
    }

    private String getAbsoluteFilePathFromFlatPosition(ExpandableListView listView, int flatPosition) {
        SimpleCursorTreeAdapter adapter = (SimpleCursorTreeAdapter) getExpandableListAdapter();
        // The flat index is unpacked into group and child positions relative to the current
        // adapter.
        long packedPosition = listView.getExpandableListPosition(flatPosition);
        int groupPos = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPos = ExpandableListView.getPackedPositionChild(packedPosition);

        // group rows have no child position and no file
        String result = null;
        if (childPos != -1) {
            Cursor c = adapter.getChild(groupPos, childPos);
            // getChild returns the child cursor positioned on that record, so the path is read
            // from its current row.
            result = c.getString(c.getColumnIndex(this.getString(R.string.filepath_field)));
        }

        return result;
    }
}
