package org.brivovo.android.photobar;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PictureFromGalleryJobTest {
	@Test
	public void debug() throws Exception {
		long t = System.currentTimeMillis();
		Uri a = LabelFlow.picture("a.png", 300, 200, 0xFFE08020, 0xFF2060C0);
		ViewLabelActivity v = LabelFlow.composeFromPicture(a, Integer.getInteger("steps", 1), 1, null);
		Bitmap b = LabelFlow.shown(v);
		new File("target/dbg").mkdirs();
		try (FileOutputStream o = new FileOutputStream("target/dbg/l" + Integer.getInteger("steps", 1) + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("TIME " + (System.currentTimeMillis() - t) + " " + b.getWidth() + "x" + b.getHeight());
	}
}
