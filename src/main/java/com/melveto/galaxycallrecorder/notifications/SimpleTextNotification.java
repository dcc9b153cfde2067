/*
 * Notification carrying arbitrary text and optional flags; its id is derived from the text, so
 * equal messages share an id.
 */
package com.melveto.galaxycallrecorder.notifications;

public class SimpleTextNotification extends NotificationBase {
    public SimpleTextNotification(CharSequence message) {
        super(message);
    }

    public SimpleTextNotification(CharSequence message, int flags) {
        super(message, flags);
    }

    @Override
    public int getId() {
        return getMessage().hashCode();
    }
}
