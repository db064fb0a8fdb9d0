/*
 * Intent extra keys used to pass request parameters to the report service and its broadcast reply.
 */
package org.garvivik.report;

public class Prm {
	public static final String SUB_ACTION = "SUB_ACTION";
	public static final String APK_ID = "APK_ID";
	public static final String UID = "UID";
	public static final String PACKAGE_NAME = "PACKAGE_NAME";
	public static final String REPORT_DIR_PATH = "REPORT_DIR_PATH";
}
