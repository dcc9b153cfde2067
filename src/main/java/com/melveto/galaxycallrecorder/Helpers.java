/*
 * Shared helpers for reading integer settings stored as strings and for recording errors through
 * the content provider.
 */
package com.melveto.galaxycallrecorder;

import android.content.Context;
import android.content.SharedPreferences;

import com.melveto.galaxycallrecorder.dao.ErrorDao;

public class Helpers {

	/**
	 * The preference is stored as a string. A missing key yields the default. An unparsable value
	 * is overwritten with the default, which is then returned: for example, "abc" with default 0
	 * stores "0" and returns 0.
	 */
	public static int getIntegerFromSettings(SharedPreferences sharedPrefs, String key, int defaultValue)
	{
		try
		{
			defaultValue = Integer.parseInt(sharedPrefs.getString(key, Integer.toString(defaultValue)));
		}
		catch (NumberFormatException e)
		{
			sharedPrefs.edit().putString(key, Integer.toString(defaultValue)).commit();
		}
		return defaultValue;
	}

	/**
	 * Builds an ErrorDao from the message resource and the optional exception, then inserts it
	 * through ERRORS_CONTENT_URI.
	 */
	public static void raiseErrorInfo(Context context, int errorId, Exception e)
	{
		ErrorDao error = new ErrorDao(context.getString(errorId), e);
		context.getContentResolver().insert(GalaxyCallRecorder.ERRORS_CONTENT_URI, error.getContentValues());
	}
}
