/*
 * Single-method callback for change events, passing one boolean flag to the receiver.
 */
package com.melveto.galaxycallrecorder.interfaces;

public interface IOnChangeListener {
    public void onChange(boolean selfChange);
}
