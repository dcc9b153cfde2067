/*
 * Registers one ContentObserver for a URI and forwards its change events to a listener held
 * weakly. Once registered, further setNotificationUri calls are ignored. finalize unregisters the
 * observer when the helper is collected.
 */
package com.melveto.galaxycallrecorder;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import com.melveto.galaxycallrecorder.interfaces.IOnChangeListener;

import java.lang.ref.WeakReference;

public class ContentObserverHelper {
    private ContentObserver contentObserver;
    private ContentResolver contentResolver;
    private boolean contentObserverRegistered;
    private final Object contentObserverLock = new Object();
    /**
     * Weak, so the helper does not keep the listener alive.
     */
    private WeakReference<IOnChangeListener> onChangeListener;

    public ContentObserverHelper(IOnChangeListener onChangeListener) {
        this.onChangeListener = new WeakReference<IOnChangeListener>(onChangeListener);
    }

    public void setNotificationUri(ContentResolver cr, Uri notifyUri) {
        synchronized (contentObserverLock) {
            // The flag is never reset here, so only the first URI passed in is ever observed.
            if (!contentObserverRegistered) {
                contentResolver = cr;
                // drop a previously created observer before registering a new one
                if (contentObserver != null) {
                    contentResolver.unregisterContentObserver(contentObserver);
                }
                // The listener is read from the weak reference at this moment. If it was already
                // collected, the observer holds null and its onChange does nothing.
                contentObserver = new ContentObserverImpl(onChangeListener.get());
                // true also delivers changes to URIs below notifyUri.
                contentResolver.registerContentObserver(notifyUri, true, contentObserver);
                contentObserverRegistered = true;
            }
        }
    }

    @Override
    protected void finalize() {
        if (contentObserver != null && contentObserverRegistered) {
            contentResolver.unregisterContentObserver(contentObserver);
        }
    }
}
