/*
 * Intent action names and SUB_ACTION values shared by the report service and its callers.
 */
package org.garvivik.report;

public class Action  {
	public static final String APPROVE = "APPROVE";
	public static final String CHECK = "CHECK";	
	public static final String PACKAGE_IS_REPORTABLE = "PACKAGE_IS_REPORTABLE";	
	public static final String START_LOGCAT = "START_LOGCAT";
	
}
