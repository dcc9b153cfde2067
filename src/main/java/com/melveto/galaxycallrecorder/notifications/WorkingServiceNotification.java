/*
 * Persistent notification showing that the service is working. FLAG_ONGOING_EVENT keeps it from
 * being swiped away, and it uses the fixed id 1.
 */
package com.melveto.galaxycallrecorder.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melveto.galaxycallrecorder.R;

public class WorkingServiceNotification extends NotificationBase {
    public static final int Id = 1;

    public WorkingServiceNotification(Context context) {
        super(context.getString(R.string.working_service_message), Notification.FLAG_ONGOING_EVENT);
    }

    @Override
    public boolean isEnabled(Context context) {
        // Enabled unless disable_ongoing_notification is true in default preferences; a missing
        // key leaves it on.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean disableNotification = sharedPref.getBoolean("disable_ongoing_notification", false);
        return !disableNotification;
    }

    @Override
    public int getId() {
        return Id;
    }
}
