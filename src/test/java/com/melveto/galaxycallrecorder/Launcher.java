/*
 * Creates the main activity, starts whichever service it asked for, and lets the main looper
 * finish its work. It then writes to standard output the app name and any visible error with its
 * position. When the list is empty it writes the empty-list text; otherwise it writes one line per
 * laid-out row, followed by every posted notification.
 */
package com.melveto.galaxycallrecorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melveto.galaxycallrecorder.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, here under Robolectric, and prints what its main screen shows.
 * Run it with: mvn -q -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        AndroidHost.boot();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Under Robolectric the activity's start request is only recorded, so the service is
        // created here; the returned controller is not needed.
        AndroidHost.startRequestedService();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getString(R.string.app_name) + " ==");
        View errors = activity.findViewById(R.id.errorsView);
        if (errors.getVisibility() == View.VISIBLE) {
            System.out.println("Error: " + text(errors, R.id.error_message) + "  " + text(errors, R.id.error_position_count));
        }
        ExpandableListView list = activity.getExpandableListView();
        // With no rows the message sits in the list's empty view, which is found by its own id
        // from itself.
        if (list.getCount() == 0) {
            System.out.println(text(activity.findViewById(R.id.empty), R.id.empty));
        }
        // Only rows the list has laid out as child views are printed, groups and records in screen
        // order.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView group = row.findViewById(R.id.groupView);
            // A row holding a group view is a header; any other row is a record with phone, time
            // and length views.
            if (group != null) {
                System.out.println(group.getText());
            } else {
                System.out.println("  " + text(row, R.id.phoneView) + "  " + text(row, R.id.timeView) + "  " + text(row, R.id.lengthView));
            }
        }
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // These are the notifications Robolectric saw posted, such as those the started service
        // put up.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("Notification: " + shadowOf(n).getContentTitle() + ": " + shadowOf(n).getContentText());
        }
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }
}
