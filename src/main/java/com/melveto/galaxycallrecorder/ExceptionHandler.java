/*
 * Replaces the platform's default uncaught-exception handler with one that logs a readable report.
 * The report holds the exception, its stack, and its first cause with that cause's stack. The
 * exception is then passed on to the handler that was replaced, so normal crash handling still
 * follows.
 */
package com.melveto.galaxycallrecorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionHandler implements  Thread.UncaughtExceptionHandler {
	private static final Logger LOG = LoggerFactory.getLogger(ExceptionHandler.class);

	private Thread.UncaughtExceptionHandler defaultUEH;

	public static void SetErrorHandler(){
		LOG.info("setting ErrorHandler");
		// The handler is installed only while the default handler's text starts with the Android
		// runtime handler's class name. A second call therefore finds this class installed and
		// changes nothing.
		if (Thread.getDefaultUncaughtExceptionHandler().toString().startsWith("com.android.internal.os.RuntimeInit$UncaughtHandler")){
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
			LOG.info("ErrorHandler has been set");
		} 
	}

	public ExceptionHandler(){
		// Captures whichever handler is the default at construction, so the instance must be
		// created before it is installed.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

    @Override
    public void uncaughtException(Thread t, Throwable e) {
		StackTraceElement[] arr = e.getStackTrace();
		String report = e.toString()+ "\n\n";
		report += "--------- Stack trace ---------\n\n";
		// Each frame is indented by four spaces on its own line. Only one level of cause is
		// written.
		for (int i=0; i<arr.length; i++)
		{
			report += "    "+arr[i].toString() + "\n";
		}
		report += "-------------------------------\n\n";

		report += "--------- Cause ---------\n\n";
		Throwable cause = e.getCause();
		if(cause != null) {
			report += cause.toString() + "\n\n";
			arr = cause.getStackTrace();
			for (int i=0; i<arr.length; i++)
			{
				report += "    "+arr[i].toString() + "\n";
			}
		}
		report += "-------------------------------\n\n";
		LOG.error(report);

		// Delegating keeps the platform behaviour, such as ending the process, after logging.
		defaultUEH.uncaughtException(t, e);
    }
}
