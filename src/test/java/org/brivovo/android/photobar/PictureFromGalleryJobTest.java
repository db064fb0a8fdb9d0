package org.brivovo.android.photobar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.brivovo.android.photobar.codec.Filter_ARGB8888;
import org.brivovo.android.photobarxmas.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

/** Job 4: launch screen → Gallery → picker → PictureFromGalleryActivity → Apply → composed label. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LabelFlow.LANDSCAPE)
public class PictureFromGalleryJobTest {
	private static final int ORANGE = 0xFFE08020, BLUE = 0xFF2060C0, GREEN = 0xFF80E080, PURPLE = 0xFF602080;

	/** Asserts the label's colours 1/4 and 3/4 down the middle of its photo window. */
	private static void assertTopAndBottom(Bitmap label, Rect window, int top, int bottom) {
		int atTop = label.getPixel(window.centerX(), window.top + window.height() / 4);
		int atBottom = label.getPixel(window.centerX(), window.bottom - window.height() / 4);
		assertTrue(Integer.toHexString(atTop), LabelFlow.near(top, atTop));
		assertTrue(Integer.toHexString(atBottom), LabelFlow.near(bottom, atBottom));
	}

	@Test
	public void twoPicturesOnTwoLabelsAreComposedAsPlacedAndTurned() throws Exception {
		// next → Label_5, natural colours; turned clockwise, the picture's left half is on top
		Uri first = LabelFlow.picture("first.png", 300, 200, ORANGE, BLUE);
		Bitmap label5 = LabelFlow.label(LabelFlow.composeFromPicture(first, 1, 1, null));
		assertEquals(Label_5.PsLabelActivity.class.getName(), LabelFlow.composed.getComponent().getClassName());
		// its main photo window: label at (0.1, 8.8) × 63 px, window at +(98, 41), 659×318
		Rect window5 = new Rect(104, 595, 104 + 659, 595 + 318);
		assertTopAndBottom(label5, window5, ORANGE, BLUE);
		// placed: the upright picture is fitted into the wide window, Label_5's dark red backing beside it
		assertTrue(LabelFlow.near(0xFF7B0000, label5.getPixel(window5.left + 8, window5.centerY())));

		// another picture, prev → Label_14, sepia (decoding type 10); turned counter-clockwise, its
		// left half is below
		Uri second = LabelFlow.picture("second.png", 300, 200, GREEN, PURPLE);
		Bitmap label14 = LabelFlow.label(LabelFlow.composeFromPicture(second, -1, -1, null));
		assertEquals(Label_14.PsLabelActivity.class.getName(), LabelFlow.composed.getComponent().getClassName());
		int[] sepia = { GREEN, PURPLE };
		Filter_ARGB8888.native_filterARGB8888(sepia, 10);
		assertNotEquals(GREEN, sepia[0]);
		// its main photo window: label at (1.3, 3) × 63 px, 608×618
		assertTopAndBottom(label14, new Rect(82, 189, 82 + 608, 189 + 618), sepia[1], sepia[0]);
		assertEquals(0, LabelFlow.count(label14, GREEN));
	}

	@Test
	public void pixelsFetchedTwiceOrCutShortComposeNothing() throws Exception {
		ActivityController<PictureFromGalleryActivity> gallery = LabelFlow.gallery(LabelFlow.picture("p.png", 300, 200, ORANGE, BLUE), 0);
		LabelFlow.apply(gallery.get());
		// the compose screen made again, as after a turn of the device, asks for pixels it has fetched
		// already: the service has none, and goes on serving the next Apply
		Robolectric.buildActivity(Label_6.PsLabelActivity.class, LabelFlow.composed).setup();
		LabelFlow.back(gallery);
		LabelFlow.apply(gallery.get());

		// pixels that stop coming halfway: the compose screen closes and opens no label
		LabelFlow.back(gallery);
		gallery.get().findViewById(R.id.buttonApply).performClick();
		Intent compose = LabelFlow.await(() -> shadowOf(LabelFlow.app()).getNextStartedActivity());
		ServerSocket sender = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		HandlerThread service = new HandlerThread("service");
		service.start();
		Messenger half = new Messenger(new Handler(service.getLooper(), msg -> {
			if (msg.what == BufferService.MSG_GET_BUFFER) {
				try {
					msg.replyTo.send(Message.obtain(null, BufferService.MSG_WRITE_BUFFER, sender.getLocalPort(), 16));
					try (Socket s = sender.accept()) {
						s.getOutputStream().write(new byte[8]);
					}
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
			return true;
		}));
		shadowOf(LabelFlow.app()).setComponentNameAndServiceForBindService(new ComponentName(LabelFlow.app(), BufferService.class), half.getBinder());
		Activity ps = Robolectric.buildActivity(Label_6.PsLabelActivity.class, compose).setup().get();
		LabelFlow.await(() -> ps.isFinishing() ? true : null);
		assertNull(shadowOf(LabelFlow.app()).getNextStartedActivity());
		service.quit();
		sender.close();
	}

	@Test
	public void cancelledPickerOpensNothing() {
		assertNull(LabelFlow.pick(null));
	}

	@Test
	public void fileThatIsNoImageToastsAndCloses() throws Exception {
		File notes = new File(LabelFlow.app().getCacheDir(), "notes.txt");
		Files.write(notes.toPath(), "no picture".getBytes());
		Activity gallery = LabelFlow.open(LabelFlow.pick(Uri.fromFile(notes))).get();
		assertTrue(gallery.isFinishing());
		assertEquals(gallery.getString(R.string.can_not_use_this_picture), ShadowToast.getTextOfLatestToast());
	}
}
