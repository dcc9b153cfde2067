/*
 * Handles the boot-completed broadcast: it logs the event and passes the receiving context to
 * CallRecorderService.start inside a Runnable. No data from the intent is read.
 */
package com.melveto.galaxycallrecorder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melveto.galaxycallrecorder.CallRecorderService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootCompletedBroadcastReceiver extends BroadcastReceiver {
    private static final Logger LOG = LoggerFactory.getLogger(BootCompletedBroadcastReceiver.class);

    @Override
    public void onReceive(final Context context, Intent intent) {
        LOG.info("BOOT_COMPLETED received.");

        new Thread(new Runnable() {
            @Override
            public void run() {
                CallRecorderService.start(context);
            }
        }).run();
    }
}
