/*
 * Handles the new-outgoing-call broadcast by logging it and passing the dialled number from the
 * intent's EXTRA_PHONE_NUMBER extra to CallRecorderService.setOutgoingCall. The value is null when
 * the extra is absent, and it is forwarded unchanged.
 */
package com.melveto.galaxycallrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melveto.galaxycallrecorder.CallRecorderService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewOutgoingCallBroadcastReceiver extends BroadcastReceiver {

	private static final Logger LOG = LoggerFactory.getLogger(NewOutgoingCallBroadcastReceiver.class);
	
	@Override
    public void onReceive(final Context context, final Intent intent) {
		LOG.info("NEW_OUTGOING_CALL received.");
		
		new Thread(new Runnable() {
            @Override
            public void run() {
            	CallRecorderService.setOutgoingCall(intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
            }
        }).run();
		
    }
}
