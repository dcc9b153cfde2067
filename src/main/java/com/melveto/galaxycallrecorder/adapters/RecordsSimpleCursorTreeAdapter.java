/*
 * Extends the cursor tree adapter so every group stays expanded and each record row shows its
 * check state, a play button, a contact photo and a call direction icon. Child cursors are queried
 * per group by appending the group name to the records content URI. Contact photos are cached by
 * contact id for the adapter's lifetime. The context is held weakly; when it is gone, play buttons
 * are not wired and no child cursor is returned.
 */
package com.melveto.galaxycallrecorder.adapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Contacts;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;

import com.melveto.galaxycallrecorder.GalaxyCallRecorder;
import com.melveto.galaxycallrecorder.R;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordsSimpleCursorTreeAdapter extends SimpleCursorTreeAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(RecordsSimpleCursorTreeAdapter.class);

    final static int selectedColor = Color.parseColor("#AAFFCF82");
    private final WeakReference<Context> context;
    /**
     * The cache is keyed by contact id, and a failed load stores nothing, so that photo is retried
     * on the next bind.
     */
    private final SparseArray<Bitmap> cachedBitmaps;

    public RecordsSimpleCursorTreeAdapter(Context context, Cursor cursor, int collapsedGroupLayout, int expandedGroupLayout, String[] groupFrom, int[] groupTo, int childLayout, int lastChildLayout, String[] childFrom, int[] childTo) {
        super(context, cursor, collapsedGroupLayout, expandedGroupLayout, groupFrom, groupTo, childLayout, lastChildLayout, childFrom, childTo);

        this.context = new WeakReference<Context>(context);
        this.cachedBitmaps = new SparseArray<Bitmap>();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

        ExpandableListView listView = (ExpandableListView) parent;
        if (listView != null) {
            // Check state lives in the list and is keyed by flat position, so a recycled view is
            // repainted in both cases to clear a stale highlight.
            int flatPosition = listView.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
            boolean isChecked = listView.getCheckedItemPositions().get(flatPosition, false);
            if (isChecked) {
                view.setBackgroundColor(selectedColor);
            } else {
                view.setBackgroundColor(Color.TRANSPARENT);
            }

            Cursor c = this.getChild(groupPosition, childPosition);
            if (c != null) {

                final Context localContext = context.get();
                if (localContext != null) {
                    Button playButton = (Button) view.findViewById(R.id.playButton);
                    if (playButton != null) {
                        // The path is kept as the button tag, so the click reads the file of the
                        // row the button is currently bound to, even after the view is recycled.
                        playButton.setTag(c.getString(c.getColumnIndex(localContext.getString(R.string.filepath_field))));
                        playButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                LOG.info("onClick");
                                String fileName = (String) v.getTag();
                                LOG.info("viewing file: " + fileName);
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                viewIntent.setDataAndType(Uri.parse("file://" + fileName), "audio/*");
                                ((Activity) localContext).startActivityForResult(viewIntent, 0);
                            }
                        });
                    }
                }

                ImageView contactImage = (ImageView) view.findViewById(R.id.contactImage);
                if (contactImage != null) {
                    int contactId = c.getInt(c.getColumnIndex(context.get().getString(R.string.contact_id_field)));
                    // Ids of 0 or below mean there is no linked contact, and the placeholder is
                    // used as the background.
                    if (contactId > 0) {
                        // A cache hit skips the provider query; for example, two rows for contact
                        // 42 load its photo only once.
                        Bitmap bitmap = this.cachedBitmaps.get(contactId);
                        if (bitmap == null) {
                            try {
                                Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, contactId);
                                bitmap = Contacts.People.loadContactPhoto(context.get(), uri,
                                        R.drawable.ic_contact_picture, null);
                                this.cachedBitmaps.put(contactId, bitmap);
                            } catch (Exception e) {
                                LOG.error("could not load contact photo", e);
                            }
                        }
                        // After a failed load the bitmap is null, so the image is cleared.
                        contactImage.setImageBitmap(bitmap);

                    } else {
                        // The drawable is cleared so a recycled row's old photo does not cover the
                        // placeholder background.
                        contactImage.setImageDrawable(null);
                        contactImage.setBackgroundResource(R.drawable.ic_contact_picture);
                    }
                }

                ImageView direction = (ImageView) view.findViewById(R.id.directionImage);
                if (direction != null) {
                    int directionId = c.getInt(c.getColumnIndex(context.get().getString(R.string.direction_field)));
                    // A direction of 1 shows the incoming icon, and any other value shows the
                    // outgoing one.
                    if (directionId == 1)
                        direction.setImageDrawable(localContext.getResources().getDrawable(R.drawable.ic_in_call));
                    else
                        direction.setImageDrawable(localContext.getResources().getDrawable(R.drawable.ic_out_call));
                }
            }
        }

        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // groups are always shown expanded
        View view = super.getGroupView(groupPosition, true, convertView, parent);
        // The view is always built as expanded, and a collapsed group is expanded straight away,
        // so collapsing from the list is undone on the next bind.
        if (!isExpanded) {
            ExpandableListView listView = (ExpandableListView) parent;
            if (listView != null) {
                listView.expandGroup(groupPosition);
            }
        }

        return view;
    }

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        Cursor result = null;

        Context localContext = this.context.get();
        if (localContext != null) {
            // The group column value becomes the last path segment; for example, group "grp"
            // queries the records URI followed by "/grp".
            String groupName = groupCursor.getString(groupCursor.getColumnIndex(localContext.getString(R.string.group_field)));
            ContentResolver resolver = localContext.getContentResolver();
            result = resolver.query(Uri.parse(GalaxyCallRecorder.RECORDS_CONTENT_URI.toString() + "/" + groupName), null, null, null, null);
        }

        // Null is returned when the context has been collected, which leaves the group with no
        // children.
        return result;
    }
}
