package com.melveto.galaxycallrecorder;

import android.content.Intent;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Android does and Robolectric leaves out: the SD card mounted, the default
 * uncaught-exception handler that the platform installs, a fresh process for each run, and the
 * services that the app asks for.
 */
public class AndroidHost {
    /** The last uncaught exception that reached the platform's handler. */
    public static Throwable crashed;

    public static void boot() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        crashed = null;
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                crashed = e;
            }

            @Override
            public String toString() {
                // the name of the handler that Android's RuntimeInit installs
                return "com.android.internal.os.RuntimeInit$UncaughtHandler@" + Integer.toHexString(hashCode());
            }
        });
        // A new process starts with none of the last run's static state.
        CallRecorderService.setIsRunning(false);
        CallRecorderService.setOutgoingCall("");
        try {
            Field database = DatabaseService.class.getDeclaredField("databaseService");
            database.setAccessible(true);
            if (database.get(null) != null) {
                OpenHelperManager.releaseHelper();
                database.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the service that the app last asked for, as Android does; null when none was asked. */
    public static ServiceController<CallRecorderService> startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return intent == null ? null : Robolectric.buildService(CallRecorderService.class, intent).create().startCommand(0, 1);
    }
}
