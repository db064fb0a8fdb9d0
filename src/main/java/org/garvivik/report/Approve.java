/*
 * Background service that answers two requests, picked by the SUB_ACTION extra of an intent whose
 * action is this package name plus APPROVE. CHECK hashes this APK's signature files through
 * Utils.getApkID. When that hash equals the requested APK_ID, it broadcasts PACKAGE_IS_REPORTABLE
 * with the UID and package name echoed back. START_LOGCAT reads limits and a logcat command from
 * the service's testconf manifest metadata via XmlTestconfParser. It then polls running services
 * and tasks every SLEEP_TIME, starting one logcat process that writes into the report directory
 * while the package is active. Polling ends, and logcat is destroyed, when the package goes idle
 * or a size, duration or free-space limit is reached.
 */
package org.garvivik.report;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/** 
 *    The Report Manager class is responsible for managing the logs of test application and report 
 *    generation in accordance approve profile.<br>
 *    <BR>
 *    Report Manager is activated by defined intents.
 *    Only one intent type need to be added to precess approve commands. ACTION = "&lt;package name&gt;.APPROVE"<br>
 *    
 *    <BR><b>Check approve compatibility:</b>
 *    
 *    This request is used to establish the availability of the service and the possibility of reporting
 *    for application.
 *      
 *    <BR><b>Report generation:</b>
 *     
 *	  This request is used to initiate report generation.
 */

public class Approve extends IntentService {
	/**
	 * Set from the REPORT_DIR_PATH extra on each START_LOGCAT request; being static, it is shared
	 * by every instance of the service.
	 */
	private static String reportDirPath;
	private static final String TESTCONF_METADATA_NAME = "org.garvivik.testconf";

	
	/**
	 * Android creates services through a no-argument constructor; the name passed up labels the
	 * IntentService worker thread.
	 */
	public Approve(){
		super("approveLogService");
	}
	
	/**
	 * Runs on the IntentService worker thread, one intent at a time, so a START_LOGCAT loop holds
	 * back later intents until it returns. Intents with any other action or sub-action are
	 * ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		
		String myPackageName = getApplication().getApplicationInfo().packageName;
		String action = intent.getAction();
		if((myPackageName+"."+Action.APPROVE).equals(action)){
			String subAction = intent.getStringExtra(Prm.SUB_ACTION);
			if(Action.CHECK.equals(subAction)) handle_CHECK(intent);
			if(Action.START_LOGCAT.equals(subAction)) handle_START_LOGCAT(intent);			
		}		
	}

	/**
	 * Compares the MD5 ID of the installed APK with APK_ID from the request; a missing APK_ID
	 * never matches, so no reply is sent. UID defaults to -1 when absent.
	 */
	private void handle_CHECK(Intent intent){
		String apkPath = getApplicationInfo().sourceDir;
		String myApkId = Utils.getApkID(apkPath);
		String requestedApkId = intent.getStringExtra(Prm.APK_ID);
		if(myApkId.equals(requestedApkId)){			
			long uid = intent.getLongExtra(Prm.UID, -1);
			String packageName = intent.getStringExtra(Prm.PACKAGE_NAME);
			//send back intent ACTION=PACKAGE_IS_REPORTABLE
			Intent broadcastAnswer = new Intent(Action.PACKAGE_IS_REPORTABLE);
			broadcastAnswer.putExtra(Prm.UID, uid);
			broadcastAnswer.putExtra(Prm.PACKAGE_NAME, packageName);
			sendBroadcast(broadcastAnswer);
		}
	}
	
	// toasts must be shown from the main thread
	private Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Does nothing without REPORT_DIR_PATH; otherwise it blocks in the polling loop until a stop
	 * condition returns.
	 */
	private void handle_START_LOGCAT(Intent intent){
		String myPackageName = getApplication().getApplicationInfo().packageName;
		reportDirPath = intent.getStringExtra(Prm.REPORT_DIR_PATH);	
		if(reportDirPath != null){
			final File reportDir = new File(reportDirPath);	
			//read test configuration from AndroidManifest
			String logcatCommand = null;
			Long reportMaxSize = null;
			Long reportMaxDuration = null;
			XmlPullParser xpp = null;
			try {
				PackageManager pm = getPackageManager();
				ComponentName compName = new ComponentName(this, getClass());
				ServiceInfo serviceInfo = pm.getServiceInfo(compName, PackageManager.GET_META_DATA);
				// Yields a parser over the XML resource named by this service's
				// org.garvivik.testconf meta-data, or null when there is none, which leaves every
				// setting null.
				xpp = serviceInfo.loadXmlMetaData(pm, TESTCONF_METADATA_NAME);
			} catch (PackageManager.NameNotFoundException e) {				
			}
			if(xpp != null)	{
				try {
					// If parsing throws, all three settings stay null and the defaults below
					// apply.
					XmlTestconfParser xtp = new XmlTestconfParser(xpp);
					logcatCommand = xtp.getLogcatCommand();
					reportMaxSize = xtp.getReportMaxSize();
					reportMaxDuration = xtp.getReportMaxDuration();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			}				
			//end read test configuration from AndroidManifest
			
			//set report limit
			//limit size
			if(reportMaxSize == null){
				long logcatBuffSize = Utils.getLogcatBufferSize();
				// Example: a 256 KB logcat buffer (262144 bytes) gives a 524288-byte limit; if the
				// buffer size can't be read, the 204800-byte default applies. A null
				// reportMaxDuration means no time limit.
				if(logcatBuffSize > 0) reportMaxSize = 2 * logcatBuffSize;
				else reportMaxSize = Const.DEFAULT_REPORT_MAX_SIZE;
			}
			//default logcat command
			if(logcatCommand == null) logcatCommand = Const.DEFAULT_LOGCAT;
			
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Starts at -1 so the first pass is cycle 0, which runs the limit checks.
			long cycleCount = -1;
			List<RunningTaskInfo> taskList;
			List<RunningServiceInfo> servList;
			Process logcatProc = null;
			String logsName = null;
			ComponentName activityName = null;
			HashSet<String> runningServices = new HashSet<String>();
			long reporStartTime = System.currentTimeMillis();
			while(true){
				cycleCount++;
				runningServices.clear();
				activityName=null;
				// Collects class names of this package's running services; the set is rebuilt on
				// every pass.
				servList = manager.getRunningServices (Integer.MAX_VALUE);
				Iterator<RunningServiceInfo> iterator = servList.iterator();
				while(iterator.hasNext()){
					RunningServiceInfo info = iterator.next();
					String name = info.service.getPackageName();
					if(myPackageName.equals(name)){
						runningServices.add(info.service.getClassName());							
					}
				}
				// Keeps the last task whose top activity belongs to this package, or null when
				// none does.
				taskList = manager.getRunningTasks(Integer.MAX_VALUE);
				Iterator<RunningTaskInfo> iterator2 = taskList.iterator();
				while(iterator2.hasNext()){
					RunningTaskInfo info = iterator2.next();
					ComponentName activity = info.topActivity;
					String name = activity.getPackageName();
					if(myPackageName.equals(name)){
						activityName=activity;
					}					
				} //end while
				if((runningServices.size() > 0) || (activityName != null)){
					// logcat starts at most once per request, and only while free external storage
					// exceeds MIN_FREE_SD_BYTES (50 MB); if exec fails, logcatProc stays null and
					// the next pass tries again.
					if ((logcatCommand != null) && 
						(logcatProc == null) &&
						(Utils.getFreeBytesSDcard() > Const.MIN_FREE_SD_BYTES)){

						// The path is joined with no separator, so REPORT_DIR_PATH must end with
						// one for the file to land inside the directory.
						logsName = reportDirPath+"logs.txt";
						File logs = new File(logsName);
						String commandTmp = logcatCommand;
						// Strips the first "logcat" and splits the rest on whitespace, then
						// rebuilds the command with -f so output goes to the file. Example:
						// "logcat -v time" becomes logcat -f <dir>logs.txt -v time.
						commandTmp = commandTmp.replaceFirst("logcat", "");
						List<String> commandArgs = new ArrayList<String>();
						commandArgs.add("logcat");
						commandArgs.add("-f");
						commandArgs.add(logs.getAbsolutePath());
						StringTokenizer tokenizer = new StringTokenizer(commandTmp);
						while(tokenizer.hasMoreTokens()){
							commandArgs.add(tokenizer.nextToken());
						}
						try {
							logcatProc = Runtime.getRuntime().exec(commandArgs.toArray(new String[commandArgs.size()]));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} //end if		
				//sleep
				try {
					Thread.sleep(Const.SLEEP_TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				//test if logcat can be finished					
				if(	(runningServices.size() == 1) && 
					(activityName == null)){
					// Stops when exactly one of this package's services is running and no task has
					// one of its activities on top.
					if (logcatProc != null) logcatProc.destroy();
					return;
				}
				//test limits;
				if((cycleCount/20)*20 == cycleCount){
					//TEST SIZE
					if(reportDir != null){
						// Limits are checked on cycles 0, 20, 40 and so on, about every 40 seconds
						// with SLEEP_TIME of 2000 ms. The size is the sum of the lengths of
						// entries directly inside the report directory.
						long dirSize = 0;
						File[] reportFiles = reportDir.listFiles();
						// listFiles returns null when the directory is missing or unreadable, and
						// that also ends the report.
						if(reportFiles == null){
							if (logcatProc != null) logcatProc.destroy();
							return;
						}
						for(File f: reportFiles){
							dirSize += f.length();
						}
						if(dirSize > reportMaxSize){
							if (logcatProc != null) logcatProc.destroy();
							return;
						}
					}
					//test DURATION
					if( (reportDir != null) &&
						(reportMaxDuration != null) &&
						(System.currentTimeMillis() >= reporStartTime + reportMaxDuration)){
						// reportMaxDuration is in milliseconds, measured from when this request
						// started polling.
						if (logcatProc != null) logcatProc.destroy();
						return;	
					}
					//test SD CARD FULL 
					if(Utils.getFreeBytesSDcard() < Const.MIN_FREE_SD_BYTES){
						// The toast is posted to the main looper, and this thread returns right
						// after without waiting for it.
						handler.post(new Runnable() {
							public void run() {
								Toast t = Toast.makeText(getApplicationContext(), "SD card is full", Toast.LENGTH_LONG);
				                t.show();
							}
						});
						if (logcatProc != null) logcatProc.destroy();
						return;						
					}
				}
				//end test limits;
			} // end while		
			
		}
	}
}
