/*
 * Checks the crash handler that starting the main screen installs. It becomes the default
 * uncaught-exception handler, logs one entry with the stack trace and the cause under their own
 * headings, and then passes the same exception on to the handler that was installed before it.
 * Here that earlier handler is the one AndroidHost records.
 */
package com.melveto.galaxycallrecorder;

import com.melveto.galaxycallrecorder.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    @Test
    public void uncaughtExceptionIsLoggedWithItsCauseAndHandedOn() {
        // The platform-like handler must be in place before the activity starts, so the app's
        // handler has something to hand the exception on to.
        AndroidHost.boot();
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof ExceptionHandler);

        RuntimeException crash = new RuntimeException("boom", new IllegalStateException("root cause"));
        handler.uncaughtException(Thread.currentThread(), crash);

        String report = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The report is found by its first line, the exception's toString; if several entries
            // match, the last one wins.
            if (item.msg.startsWith("java.lang.RuntimeException: boom")) {
                report = item.msg;
            }
        }
        // The first stack frame follows its heading after a blank line and an indent of four
        // spaces.
        assertTrue(report, report.contains("--------- Stack trace ---------\n\n    " + crash.getStackTrace()[0]));
        assertTrue(report, report.contains("--------- Cause ---------\n\njava.lang.IllegalStateException: root cause"));
        assertSame(crash, AndroidHost.crashed);

        // a second start does not wrap the app's handler again
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(handler, Thread.getDefaultUncaughtExceptionHandler());
    }
}
