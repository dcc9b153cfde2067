/*
 * A ContentObserver that forwards each change to a weakly held listener, always passing false as
 * selfChange. It drops the event once the listener has been collected.
 */
package com.melveto.galaxycallrecorder;

import android.database.ContentObserver;

import com.melveto.galaxycallrecorder.interfaces.IOnChangeListener;

import java.lang.ref.WeakReference;

public class ContentObserverImpl extends ContentObserver {
    private WeakReference<IOnChangeListener> onChangeListener;

    public ContentObserverImpl(IOnChangeListener onChangeListener) {

        // With a null Handler, onChange is invoked directly instead of being posted to a handler
        // thread.
        super(null);
        this.onChangeListener = new WeakReference<IOnChangeListener>(onChangeListener);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Reading the reference once avoids a collection between the null check and the call.
        IOnChangeListener listener = onChangeListener.get();
        if (listener != null) {
            listener.onChange(false);
        }
    }
}
