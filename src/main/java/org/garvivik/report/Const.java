package org.garvivik.report;

public class Const {

	/**
	 * Poll interval in milliseconds; limits are checked on every 20th poll.
	 */
	public static final long SLEEP_TIME = 2000;
	public static final long DEFAULT_REPORT_MAX_SIZE = 204800;//200kb
	public static final String DEFAULT_LOGCAT = "logcat";
	public static final long DEFAULT_REPORT_MAX_DURATION = Long.MAX_VALUE;

	//min free space on SD CARD to start report 
	public static final long MIN_FREE_SD_BYTES = 50 * 1024 * 1024;
	public static final String REPORT_DATA_PART_FORMAT = "yyyy-MMM-dd_HH-mm-ss";
}
