/*
 * Base for the app's notifications: a subclass supplies message text, flags and an id, and may
 * override isEnabled to honour a setting. create turns these into a platform Notification whose
 * tap opens MainActivity. create neither checks isEnabled nor posts the notification.
 */
package com.melveto.galaxycallrecorder.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melveto.galaxycallrecorder.R;
import com.melveto.galaxycallrecorder.activities.MainActivity;

public abstract class NotificationBase {
    private CharSequence message;
    private int flags;

    /**
     * Flags stay 0 with this constructor, so there are no lights and no ongoing or auto-cancel
     * behaviour.
     */
    public NotificationBase(CharSequence message) {
        this.message = message;
    }

    public NotificationBase(CharSequence message, int flags) {
        this.message = message;
        this.flags = flags;
    }

    public CharSequence getMessage() {
        return message;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isEnabled(Context context) {
        return true;
    }

    public abstract int getId();

    public Notification create(Context context) {
        int icon = R.drawable.ic_call_recording_white;
        CharSequence tickerText = getMessage();
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        notification.flags = flags;

        // Only notifications flagged FLAG_SHOW_LIGHTS blink the LED: green, 300 ms on and 1000 ms
        // off.
        if ((flags & Notification.FLAG_SHOW_LIGHTS) == Notification.FLAG_SHOW_LIGHTS) {
            notification.ledARGB = 0xff00ff00;
            notification.ledOnMS = 300;
            notification.ledOffMS = 1000;
        }

        CharSequence contentTitle = context.getString(R.string.call_recorder_notification);
        CharSequence contentText = getMessage();
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // The fixed request code 1 << 21 and equal intents mean every notification gets the same
        // PendingIntent to MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1 << 21, notificationIntent, 0);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        return notification;
    }
}
