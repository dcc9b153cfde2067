/*
 * Notification shown while a call is being recorded; it asks for the LED to blink and uses the
 * fixed id 2.
 */
package com.melveto.galaxycallrecorder.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melveto.galaxycallrecorder.R;

public class RecordingNotification extends NotificationBase {
    public static final int Id = 2;

    public RecordingNotification(Context context) {
        super(context.getString(R.string.recording_message), Notification.FLAG_SHOW_LIGHTS);
    }

    @Override
    public boolean isEnabled(Context context) {
        // Enabled unless disable_recording_notification is true in default preferences; an absent
        // key counts as false.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean disableNotification = sharedPref.getBoolean("disable_recording_notification", false);
        return !disableNotification;
    }

    @Override
    public int getId() {
        return Id;
    }
}
