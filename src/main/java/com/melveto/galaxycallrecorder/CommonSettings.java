/*
 * Resolves the external-storage folder for saved recordings, creating it if needed. Returns null
 * when storage is not mounted or cannot be written. Each failure is logged and, when
 * raiseErrorInfo is true, also stored as an error entry.
 */
package com.melveto.galaxycallrecorder;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonSettings {
	private static final Logger LOG = LoggerFactory.getLogger(CommonSettings.class);

	public static File getOutputDirectory(Context context, boolean raiseErrorInfo)
	{
		boolean sdCardNotReady = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		File location = Environment.getExternalStorageDirectory();
		// The folder is looked up only when storage is mounted and its root is writable.
		if (!sdCardNotReady && location.canWrite())
		{
			location = getOrCreateFolder(Environment.getExternalStorageDirectory().getPath() + "/" + GalaxyCallRecorder.RecordsStorageFolder);
		}
		else
		{
			location = null;
		}

		// Unmounted storage reports the sdcard-not-ready error. Any other null, such as an
		// unwritable root or a folder that could not be created, reports the not-writable error.
		if (location == null){
			if (sdCardNotReady)
			{
				LOG.error("sdcard is not ready");
				if (raiseErrorInfo)
					Helpers.raiseErrorInfo(context, R.string.error_sdcard_notready, null);
			}
			else
			{
				LOG.error("sdcard or root is not writable.");
				if (raiseErrorInfo)
					Helpers.raiseErrorInfo(context, R.string.error_not_writable, null);
			}
		}
		return location;
	}

	/**
	 * Returns null only when the folder was missing and either mkdirs failed or the new folder is
	 * not writable. An existing folder is returned without a write check.
	 */
	private static File getOrCreateFolder(String path){
		LOG.info("getOrCreateFolder " + path);
		File fileFolder = new File(path);
		if (!fileFolder.exists()){
			LOG.info("getOrCreateFolder - Not Exists " + path);
			if (!fileFolder.mkdirs()){
				LOG.info("getOrCreateFolder - could not create " + path);
				fileFolder = null;
			}
			else if (!fileFolder.canWrite()){
				LOG.info("getOrCreateFolder - could not write " + path);
				fileFolder = null;
			}
		}
		LOG.info("getOrCreateFolder - get or created " + path);
		return fileFolder;
	}
}
