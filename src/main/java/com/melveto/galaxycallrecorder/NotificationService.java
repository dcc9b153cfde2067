/*
 * Posts and cancels the app's notifications through NotificationManager under one fixed tag. Only
 * the app's own ids under that tag replace or cancel each other. The context is held weakly, and
 * once it is collected every notify call returns false. notify honours each notification's
 * isEnabled check, while notifyForcebly skips it.
 */
package com.melveto.galaxycallrecorder;

import android.app.NotificationManager;
import android.content.Context;

import com.melveto.galaxycallrecorder.notifications.NotificationBase;
import com.melveto.galaxycallrecorder.notifications.SimpleTextNotification;

import java.lang.ref.WeakReference;

public class NotificationService {
	private static final String TAG = "com.melveto.galaxycallrecorder.NotificationService";

	private WeakReference<Context> context;
	private NotificationManager notificationManager;

	public NotificationService(Context context) {
		// A weak reference, so this object does not keep the context alive. The manager itself is
		// fetched only once, here.
		this.context = new WeakReference<Context>(context);
		this.notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		this.context = null;
		this.notificationManager = null;
	}
	
	public void notify(CharSequence text) {
		notify(text, 0);
	}
	
	public void notify(CharSequence text, int flags) {
		SimpleTextNotification n = new SimpleTextNotification(text, flags);
		notify(n);
	}
	
	/**
	 * Returns false for a null notification, a collected context, or a disabled notification, and
	 * true once posted. Posting with an id already shown replaces that notification.
	 */
	public boolean notify(final NotificationBase n) {
		if (n == null)
			return false;
		
		Context ctx = context.get();
		if (ctx == null)
			return false;
		
		if (!n.isEnabled(ctx))
			return false;

		notificationManager.notify(TAG, n.getId(), n.create(ctx));
		return true;
	}
	
	/**
	 * Same as notify, except that isEnabled is never consulted.
	 */
	public boolean notifyForcebly(final NotificationBase n) {
		if (n == null)
			return false;
		
		Context ctx = context.get();
		if (ctx == null)
			return false;

		notificationManager.notify(TAG, n.getId(), n.create(ctx));
		return true;
	}
	
	/**
	 * Cancels by the id that a SimpleTextNotification built from this text reports.
	 */
	public void cancel(CharSequence text) {
		SimpleTextNotification n = new SimpleTextNotification(text);
		cancel(n);
	}
	
	public void cancel(NotificationBase n) {
		cancel(n.getId());
	}
	
	/**
	 * The tag must match the one used when posting, or nothing is cancelled.
	 */
	public void cancel(int id) {
		notificationManager.cancel(TAG, id);
	}
}
