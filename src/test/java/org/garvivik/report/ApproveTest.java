/*
 * Sends the two APPROVE requests to the Approve service the way the external tool sends them. Each
 * request is an intent for the package name plus ".APPROVE" with a sub-action extra; it is
 * resolved through the manifest and then handled by calling onHandleIntent on the test thread, so
 * send() returns only after the handling ends. CHECK runs against a small zip installed as the
 * app's APK and must answer by broadcast only for the matching id. START_LOGCAT first needs
 * appRuns() to fake storage space and a running app, and it is timed against the testconf limits.
 */
package org.garvivik.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The test tool's two requests to the report service, sent as the tool sends them. */
@RunWith(RobolectricTestRunner.class)
public class ApproveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent request(String subAction) {
		// setPackage limits resolution to this app's own components.
		return new Intent(app.getPackageName() + ".APPROVE").setPackage(app.getPackageName())
				.putExtra(Prm.SUB_ACTION, subAction);
	}

	/** The manifest routes the request to Approve, whose worker handles it. */
	private void send(Intent request) {
		ResolveInfo service = app.getPackageManager().resolveService(request, 0);
		assertEquals(Approve.class.getName(), service.serviceInfo.name);
		// onHandleIntent is called directly and synchronously instead of going through the
		// service's worker thread, so the assertions that follow see the finished result.
		Robolectric.buildService(Approve.class, request).create().get().onHandleIntent(request);
	}

	/** The id the tool computes: MD5 over the signature files' bytes, in hex. */
	private static String apkId(byte[]... signatureFiles) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (byte[] b : signatureFiles) md5.update(b);
		// Signum 1 keeps the digest positive. toString(16) drops leading zeros, so an id can be
		// shorter than 32 hex digits.
		return new BigInteger(1, md5.digest()).toString(16);
	}

	@Test
	public void checkAnswersOnlyTheAppsOwnApkId() throws Exception {
		byte[] mf = "Manifest-Version: 1.0\r\nName: classes.dex\r\nSHA1-Digest: 3q2+7w==\r\n".getBytes("UTF-8");
		byte[] sf = "Signature-Version: 1.0\r\nSHA1-Digest-Manifest: yv66vg==\r\n".getBytes("UTF-8");
		byte[] rsa = { 0x30, (byte) 0x82, 0x01, 0x22, 0x06, 0x09 };
		File apk = tmp.newFile("app.apk");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			// AndroidManifest.xml and classes.dex only fill the archive; apkId hashes only the
			// three META-INF files, in the order MF, SF, RSA.
			for (Object[] e : new Object[][] { { "AndroidManifest.xml", new byte[] { 3, 0, 8, 0 } },
					{ "META-INF/MANIFEST.MF", mf }, { "META-INF/CERT.SF", sf }, { "META-INF/CERT.RSA", rsa },
					{ "classes.dex", "dex\n035".getBytes("UTF-8") } }) {
				zip.putNextEntry(new ZipEntry((String) e[0]));
				zip.write((byte[]) e[1]);
				zip.closeEntry();
			}
		}
		// Points the app's own APK path at the zip, so Approve reads this file as itself.
		app.getApplicationInfo().sourceDir = apk.getPath();

		// the id of an apk signed with another certificate
		send(request(Action.CHECK).putExtra(Prm.APK_ID, apkId(mf, sf, new byte[] { 0x30, 0x0 }))
				.putExtra(Prm.UID, 7L).putExtra(Prm.PACKAGE_NAME, "org.garvivik.tool"));
		// A different RSA block gives a different id, and the mismatch brings no answer broadcast
		// at all.
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

		send(request(Action.CHECK).putExtra(Prm.APK_ID, apkId(mf, sf, rsa))
				.putExtra(Prm.UID, 42L).putExtra(Prm.PACKAGE_NAME, "org.garvivik.tool"));
		List<Intent> answers = shadowOf(app).getBroadcastIntents();
		assertEquals(1, answers.size());
		assertEquals(Action.PACKAGE_IS_REPORTABLE, answers.get(0).getAction());
		// The answer echoes the UID and package name that the request carried.
		assertEquals(42L, answers.get(0).getLongExtra(Prm.UID, -1));
		assertEquals("org.garvivik.tool", answers.get(0).getStringExtra(Prm.PACKAGE_NAME));
	}

	/** The host's free space on the external storage; the app runs: its launch screen is up, and the report service itself. */
	private void appRuns() {
		// Arguments are the path, total, free and available block counts. Block counts are capped
		// at Integer.MAX_VALUE because the parameters are ints.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), Integer.MAX_VALUE,
				(int) Math.min(Integer.MAX_VALUE, tmp.getRoot().getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) Math.min(Integer.MAX_VALUE, tmp.getRoot().getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		RunningTaskInfo task = new RunningTaskInfo();
		task.topActivity = new ComponentName(app.getPackageName(), "org.brivovo.android.photobar.LaunchActivity");
		RunningServiceInfo service = new RunningServiceInfo();
		service.service = new ComponentName(app, Approve.class);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// The shadow ActivityManager now reports LaunchActivity as the top task and Approve as a
		// running service.
		shadowOf(am).setTasks(Collections.singletonList(task));
		shadowOf(am).setServices(Collections.singletonList(service));
	}

	@Test
	public void startLogcatLogsWhileTheAppRunsUntilTheTestconfLimit() throws Exception {
		appRuns();
		File dir = tmp.newFolder("report");
		long start = System.nanoTime();
		send(request(Action.START_LOGCAT).putExtra(Prm.REPORT_DIR_PATH, dir.getPath() + File.separator));
		long tookMs = (System.nanoTime() - start) / 1000000;

		// res/xml/testconf.xml: max_duration 10s (limits are tested every 20 cycles of 2s), command "logcat -v time"
		assertTrue("returned after " + tookMs + "ms", tookMs >= 10000 && tookMs < 10000 + 40 * Const.SLEEP_TIME);
		File logs = new File(dir, "logs.txt");
		List<String> lines = Files.readAllLines(logs.toPath());
		assertTrue(lines.size() + " lines", lines.size() >= 10);
		// The first log line ends with the arguments of the testconf command.
		assertTrue(lines.get(0), lines.get(0).endsWith("args: -v time"));
		// the tool was stopped on return: the log no longer grows
		Thread.sleep(1500);
		// After 1.5 s more, the line count has not changed.
		assertEquals(lines.size(), Files.readAllLines(logs.toPath()).size());
	}

	@Test
	public void startLogcatForAMissingReportDirStopsTheToolAndReturns() throws Exception {
		appRuns();
		// The "gone" folder is never created.
		send(request(Action.START_LOGCAT).putExtra(Prm.REPORT_DIR_PATH, tmp.getRoot() + "/gone/"));
		Thread.sleep(500);
		// Half a second later, no child process of this JVM has a command line that mentions
		// logcat.
		assertEquals(0, ProcessHandle.current().children()
				.filter(p -> p.info().commandLine().orElse("").contains("logcat")).count());
	}
}
