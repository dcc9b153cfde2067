/*
 * Notification announcing a finished recording for a number. Its text is the recorded-message
 * resource followed by the number, it clears itself when tapped, it is always enabled and it uses
 * the fixed id 3.
 */
package com.melveto.galaxycallrecorder.notifications;

import android.app.Notification;
import android.content.Context;

import com.melveto.galaxycallrecorder.R;

public class NewRecordNotification extends NotificationBase {
    public static final int Id = 3;

    public NewRecordNotification(Context context, String number) {
        super(context.getString(R.string.recorded_message) + " " + number, Notification.FLAG_AUTO_CANCEL);
    }

    @Override
    public boolean isEnabled(Context context) {
        return true;
    }

    @Override
    public int getId() {
        return Id;
    }
}
