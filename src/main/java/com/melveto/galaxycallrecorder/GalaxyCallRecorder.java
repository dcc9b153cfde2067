package com.melveto.galaxycallrecorder;

import android.net.Uri;

public class GalaxyCallRecorder
{
	private static final String SCHEME = "content";

	public static final String AUTHORITY = "com.melveto.galaxycallrecorder.GalaxyCallRecorder";
	public static final String PATH_RECORDS = "records";
	public static final String PATH_GROUPS = "groups";
	public static final String PATH_ERRORS = "errors";

	/**
	 * Not final. CommonSettings.getOutputDirectory reads it as a folder under the external storage
	 * root.
	 */
	public static String RecordsStorageFolder = "GalaxyCallRecorder";
	public static final Uri RECORDS_CONTENT_URI = Uri.parse(SCHEME+"://"+AUTHORITY+'/'+PATH_RECORDS);
    public static final Uri GROUPS_CONTENT_URI = Uri.parse(SCHEME+"://"+AUTHORITY+'/'+PATH_GROUPS);
    public static final Uri ERRORS_CONTENT_URI = Uri.parse(SCHEME+"://"+AUTHORITY+'/'+PATH_ERRORS);
}
