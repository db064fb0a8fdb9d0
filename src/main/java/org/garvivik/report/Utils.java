/*
 * Static helpers for the report service: free space on external storage, the logcat ring-buffer
 * size read from "logcat -g", and an MD5 ID of an APK built from its signature files.
 */
package org.garvivik.report;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {
	/**
	 * Refreshed on every getFreeBytesSDcard call, since StatFs figures are taken when it is
	 * constructed.
	 */
	private static StatFs STAT = new StatFs(Environment.getExternalStorageDirectory().getPath());
	private static long BLOCK_SIZE = STAT.getBlockSize();

	public static long getFreeBytesSDcard(){
		STAT = new StatFs(Environment.getExternalStorageDirectory().getPath());
		BLOCK_SIZE = STAT.getBlockSize();
		// Bytes available to apps = block size × available blocks, e.g. 4096 × 25600 = 104857600.
		return BLOCK_SIZE*STAT.getAvailableBlocks();
	}
	
	/**
	 * Reads only the first output line and takes the first run of digits followed by "Kb", e.g.
	 * "256Kb" gives 262144 bytes. Returns -1 when nothing matches or logcat can't be started.
	 */
	public static long getLogcatBufferSize(){
			long result = -1;
			try {
				java.lang.Process proc = Runtime.getRuntime().exec("logcat -g");
				BufferedReader stdInput = new BufferedReader(new
		                 InputStreamReader(proc.getInputStream()));
				String str = stdInput.readLine();
				proc.destroy();
				Log.e("", "str = "+str);
				Pattern p = Pattern.compile("\\d+?Kb");
				Matcher m = p.matcher(str != null ? str : "");
				if(m.find()){
					String sizeKBStr = m.group();
					sizeKBStr = sizeKBStr.replaceAll("Kb", "");
					result = Long.parseLong(sizeKBStr)*1024;
				}				
			} catch (IOException e) {
			}		
		return result;
	}
	
	/**
	 * Hashes, in zip-entry order, the contents of every file whose name ends in CERT.SF, CERT.RSA
	 * or MANIFEST.MF, and returns the MD5 as lowercase hex. Leading zero digits are dropped, so
	 * the string can be shorter than 32 characters. Returns null if opening, reading or closing
	 * fails.
	 */
	public static String getApkID(String apkPath){
		String result = null;
		File app = new File(apkPath);
		InputStream is = null;
		String currentEntry = null;
		MessageDigest digest = null;
		ZipFile zip = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			zip = new ZipFile(app);
			Enumeration<? extends ZipEntry> zipFileEntries = zip.entries();
			while (zipFileEntries.hasMoreElements()) {
				ZipEntry entry = zipFileEntries.nextElement();
				currentEntry = entry.getName();
				if(!entry.isDirectory()){
					if(	currentEntry.endsWith("CERT.SF") ||
						currentEntry.endsWith("CERT.RSA") ||
						currentEntry.endsWith("MANIFEST.MF")){
						is = zip.getInputStream(entry);
						int read;
						byte[] buffer = new byte[2048];
						while((read = is.read(buffer))>0){
							digest.update(buffer, 0 , read);
						}
						is.close();
					}
				}				
			}			
 
		}catch(Exception e){
			e.printStackTrace();
			digest = null;
		}finally{
			try {
				if(is != null) is.close();
				if(zip != null) zip.close();
			} catch (IOException e) {
				e.printStackTrace();
				digest = null;
			}
		}
		if(digest != null){
			byte[] md5sum = digest.digest();
			result = new BigInteger(1, md5sum).toString(16);
		}
		return result;
	}
}
