/*
 * Two static helpers: decoding a raw resource into a Bitmap, and computing a file's MD5 digest as
 * lowercase hex.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class CommonUtils {

	public static Bitmap getRawBitmap(Context context,int resId){
		InputStream is = context.getResources().openRawResource(resId);
		// decodeStream returns null for data it cannot decode, and that null is returned as is.
		Bitmap bt = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return bt;
	}
	
	/**
	 * Returns null if the file cannot be opened or read, or if MD5 is unavailable.
	 */
	public static String getFileMD5(String path){
		String md5 = null;
		File file = new File(path);
		MessageDigest digest = null;
		InputStream in = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[2048];
			int len;
			// Reads in 2048-byte chunks until read returns -1 at end of file.
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
			in.close();
		} catch (Exception e) {
			return md5;
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		if(digest != null){
			// Signum 1 treats the digest bytes as an unsigned number, so the hex never gets a
			// minus sign.
			BigInteger bigInt = new BigInteger(1, digest.digest());
			// padded to the 32 hex digits of the digest, leading zeros kept
			md5 = String.format("%032x", bigInt);
		}
		return md5;
	}
}
