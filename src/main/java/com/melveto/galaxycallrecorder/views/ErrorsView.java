/*
 * A panel that shows stored error messages one at a time, with previous and next paging and a
 * delete button, and that hides itself when there are none. The constructor inflates the layout,
 * starts hidden, registers an observer on the errors URI, wires the buttons and loads the data.
 * loadData queries the provider, and LoadDataFromCursor binds the current row and sets which
 * buttons are visible and enabled. A delete goes through the content resolver, and the resulting
 * change notification reaches onChange. onChange reloads on the UI thread, so the panel returns to
 * the first error after each change.
 */
package com.melveto.galaxycallrecorder.views;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melveto.galaxycallrecorder.ContentObserverHelper;
import com.melveto.galaxycallrecorder.GalaxyCallRecorder;
import com.melveto.galaxycallrecorder.R;
import com.melveto.galaxycallrecorder.interfaces.IOnChangeListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorsView extends LinearLayout implements IOnChangeListener {

    private static final Logger LOG = LoggerFactory.getLogger(ErrorsView.class);
    /**
     * Owned by this view: closed and replaced on every reload, and moved by the paging buttons.
     */
    private Cursor cursor = null;
    /**
     * Built with this view as its listener; onChange is invoked through it once setNotificationUri
     * has registered the URI.
     */
    private final ContentObserverHelper contentObserverHelper = new ContentObserverHelper(this);

    public ErrorsView(Context context) {
        this(context, null);
    }

    public ErrorsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.error_view_layout, this, true);

        final TextView errorMessage = (TextView) findViewById(R.id.error_message);
        errorMessage.setMovementMethod(new ScrollingMovementMethod());

        // Stays hidden until a load finds at least one error row.
        hideControl();

        this.contentObserverHelper.setNotificationUri(getContext().getContentResolver(), GalaxyCallRecorder.ERRORS_CONTENT_URI);

        Button deleteButton = (Button) findViewById(R.id.deleteButton);
        deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag holds the id of the error on screen, set in LoadDataFromCursor; before
                // any row is bound it is null and the click does nothing.
                Object tag = v.getTag();
                if (tag != null) {
                    try {
                        int number = Integer.parseInt(tag.toString());
                        // Sends the id as the selection string, which the provider parses to
                        // delete that single row.
                        getContext().getContentResolver().delete(GalaxyCallRecorder.ERRORS_CONTENT_URI, Integer.toString(number), null);
                    } catch (Exception e) {
                        LOG.error("could not delete error", e);
                    }
                }
            }
        });

        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cursor != null) {
                    // moveToNext returns false on the last row, leaving the display unchanged.
                    if (cursor.moveToNext()) {
                        LoadDataFromCursor(cursor);
                    }
                }
            }
        });

        Button previousButton = (Button) findViewById(R.id.previousButton);
        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cursor != null) {
                    if (cursor.moveToPrevious()) {
                        LoadDataFromCursor(cursor);
                    }
                }
            }
        });

        loadData(context);
    }

    private void hideControl() {
        setVisibility(GONE);
    }

    private void showControl() {
        setVisibility(VISIBLE);
    }

    /**
     * Closes the previous cursor before querying, so only one is open at a time; an empty or null
     * result hides the panel.
     */
    private void loadData(final Context context) {
        if (this.cursor != null) {
            this.cursor.close();
            this.cursor = null;
        }

        this.cursor = getContext().getContentResolver().query(GalaxyCallRecorder.ERRORS_CONTENT_URI, null, null, null, null);
        if ((cursor != null) && (cursor.moveToFirst())) {
            LoadDataFromCursor(cursor);
        } else if (this.getVisibility() != View.GONE) {
            hideControl();
        }
    }

    /**
     * Reads the "ID" and "Message" columns at the cursor's current position, so the caller must
     * already have moved it onto a row.
     */
    public void LoadDataFromCursor(Cursor c) {
        if ((c == null) || (c.getCount() == 0)) {
            if (this.getVisibility() != View.GONE) {
                hideControl();
            }
            return;
        } else if (this.getVisibility() == View.GONE) {
            showControl();
        }

        // All buttons are disabled first and then re-enabled from the position, so no enable state
        // carries over from the previous row.
        disableControls();

        int id = c.getInt(c.getColumnIndex("ID"));
        String message = c.getString(c.getColumnIndex("Message"));

        bindToTextView(R.id.error_message, message);

        if (c.getCount() > 1) {
            visibilityControl(R.id.previousButton, View.VISIBLE);
            visibilityControl(R.id.nextButton, View.VISIBLE);
            // Position is zero-based; the third of five rows shows "3 of 5".
            bindToTextView(R.id.error_position_count, String.format("%s of %s", c.getPosition() + 1, c.getCount()));
        } else {
            bindToTextView(R.id.error_position_count, "");
            visibilityControl(R.id.previousButton, View.GONE);
            visibilityControl(R.id.nextButton, View.GONE);
        }

        Button deleteButton = (Button) findViewById(R.id.deleteButton);
        deleteButton.setTag(id);

        // Always true here, because an empty cursor returned earlier.
        if (c.getCount() > 0) {
            enableDelete();
        }

        // With three rows, position 0 enables only Next, position 2 only Previous, and position 1
        // both.
        if (c.getCount() > 1) {
            if (c.getPosition() > 0) {
                enablePrevious();
            }
            if (c.getPosition() < c.getCount() - 1) {
                enableNext();
            }
        }
    }

    private void disableControls() {
        Button deleteButton = (Button) findViewById(R.id.deleteButton);
        deleteButton.setEnabled(false);

        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setEnabled(false);

        Button previousButton = (Button) findViewById(R.id.previousButton);
        previousButton.setEnabled(false);
    }

    private void visibilityControl(int controlId, int visibility) {
        View control = findViewById(controlId);
        control.setVisibility(visibility);
    }

    private void enableDelete() {
        Button deleteButton = (Button) findViewById(R.id.deleteButton);
        deleteButton.setEnabled(true);
    }

    private void enableNext() {
        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setEnabled(true);
    }

    private void enablePrevious() {
        Button previousButton = (Button) findViewById(R.id.previousButton);
        previousButton.setEnabled(true);
    }

    private void bindToTextView(int controlId, String textData) {
        TextView textView = (TextView) findViewById(controlId);
        if (textData != null) {
            textView.setText(textData);
        } else {
            // A null message is shown as empty text.
            textView.setText("");
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        ((Activity) this.getContext()).runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadData(getContext());
            }
        });
    }
}
