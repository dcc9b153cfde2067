/*
 * Notification reporting that a number's call was not recorded, auto-cancelled when tapped, using
 * the fixed id 3 and shown only if the user has not turned it off.
 */
package com.melveto.galaxycallrecorder.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melveto.galaxycallrecorder.R;

public class NotRecordedNotification extends NotificationBase {
    public static final int Id = 3;

    public NotRecordedNotification(Context context, String number) {
        super(context.getString(R.string.notrecorded_message) + " " + number, Notification.FLAG_AUTO_CANCEL);
    }

    @Override
    public boolean isEnabled(Context context) {
        // Read from default shared preferences; a missing disable_failed_notification key counts
        // as false, so the notification is enabled by default.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean disableNotification = sharedPref.getBoolean("disable_failed_notification", false);
        return !disableNotification;
    }

    @Override
    public int getId() {
        return Id;
    }
}
