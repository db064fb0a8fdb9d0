package org.brivovo.android.photobar;

/**
 * 
 * Constants for the application, e.g application on sdcard folder name
 *
 */
public class Const {
	/**
	 * Names of the application folder and its thumbnails folder
	 */
	public static final String APP_SD_DIR = "Photo Bar", APP_THUMBNAILS_SD_DIR = "thumbnails";
}
