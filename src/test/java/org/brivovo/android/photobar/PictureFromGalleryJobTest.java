package org.brivovo.android.photobar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ScrollView;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
		// Sampled a quarter of the height in from the top and from the bottom, on the centre line.
		int atTop = label.getPixel(window.centerX(), window.top + window.height() / 4);
		int atBottom = label.getPixel(window.centerX(), window.bottom - window.height() / 4);
		assertTrue(Integer.toHexString(atTop), LabelFlow.near(top, atTop));
		assertTrue(Integer.toHexString(atBottom), LabelFlow.near(bottom, atBottom));
	}

	@Test
	public void twoPicturesOnTwoLabelsAreComposedAsPlacedAndTurned() throws Exception {
		// next → Label_5, natural colours; turned clockwise, the picture's left half is on top
		Uri first = LabelFlow.picture("first.png", 300, 200, ORANGE, BLUE);
		// One next press reaches Label_5, and one clockwise turn is applied.
		Bitmap label5 = LabelFlow.label(LabelFlow.composeFromPicture(first, 1, 1, null));
		assertEquals(Label_5.PsLabelActivity.class.getName(), LabelFlow.composed.getComponent().getClassName());
		// its main photo window: label at (0.1, 8.8) × 63 px, window at +(98, 41), 659×318
		Rect window5 = new Rect(104, 595, 104 + 659, 595 + 318);
		// The window's origin is 0.1 × 63 + 98 ≈ 104 and 8.8 × 63 + 41 ≈ 595.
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
		// Confirms that type 10 actually changes the colour, so an untoned result would not pass.
		assertNotEquals(GREEN, sepia[0]);
		// its main photo window: label at (1.3, 3) × 63 px, 608×618
		assertTopAndBottom(label14, new Rect(82, 189, 82 + 608, 189 + 618), sepia[1], sepia[0]);
		// The window's origin is 1.3 × 63 ≈ 82 and 3 × 63 = 189. No untoned GREEN may be left
		// anywhere on the label.
		assertEquals(0, LabelFlow.count(label14, GREEN));
	}

	@Test
	public void failedPixelTransfersKeepTheServiceServingAndComposeNothing() throws Exception {
		ActivityController<PictureFromGalleryActivity> gallery = LabelFlow.gallery(LabelFlow.picture("p.png", 300, 200, ORANGE, BLUE), 0);
		LabelFlow.apply(gallery.get());
		// the compose screen made again, as after a turn of the device, asks for pixels it has fetched
		// already: the service has none; a sender that asks to send pixels and never connects (it
		// died): the service stops waiting for it. Both ways, the service goes on serving the next Apply
		Robolectric.buildActivity(Label_6.PsLabelActivity.class, LabelFlow.composed).setup();
		LabelFlow.app().bindService(new Intent(LabelFlow.app(), BufferService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The replyTo handler ignores everything, and nothing ever connects for these 16
				// bytes.
				Message put = Message.obtain(null, BufferService.MSG_PUT_BUFFER, 16, 0);
				put.replyTo = new Messenger(new Handler(Looper.getMainLooper()));
				try {
					new Messenger(binder).send(put);
				} catch (RemoteException e) {
					throw new AssertionError(e);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The following Apply must still compose, which shows the service outlived both failures.
		LabelFlow.back(gallery);
		LabelFlow.apply(gallery.get());

		// pixels that stop coming halfway: the compose screen closes and opens no label
		LabelFlow.back(gallery);
		// Clicked directly rather than through apply(), because this compose is meant to fail.
		gallery.get().findViewById(R.id.buttonApply).performClick();
		Intent compose = LabelFlow.await(() -> shadowOf(LabelFlow.app()).getNextStartedActivity());
		// A backlog of 1 on loopback, which is enough for the single connection.
		ServerSocket sender = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		HandlerThread service = new HandlerThread("service");
		service.start();
		Messenger half = new Messenger(new Handler(service.getLooper(), msg -> {
			if (msg.what == BufferService.MSG_GET_BUFFER) {
				try {
					// Announces 16 bytes, sends 8 and closes the socket.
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
		// Replaces the real service for the PsLabelActivity built next.
		shadowOf(LabelFlow.app()).setComponentNameAndServiceForBindService(new ComponentName(LabelFlow.app(), BufferService.class), half.getBinder());
		Activity ps = Robolectric.buildActivity(Label_6.PsLabelActivity.class, compose).setup().get();
		LabelFlow.await(() -> ps.isFinishing() ? true : null);
		// A failed transfer must start no ViewLabelActivity.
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

	@Test
	public void damagedPictureToastsAndCloses() throws Exception {
		// its size can be read, its pixels can't: the image data is overwritten
		File damaged = new File(LabelFlow.picture("damaged.png", 300, 200, ORANGE, BLUE).getPath());
		byte[] png = Files.readAllBytes(damaged.toPath());
		// ISO-8859-1 maps each byte to one char, so the index matches the byte offset. The +4
		// skips the chunk type, and IHDR stays intact so the size still reads.
		int data = new String(png, StandardCharsets.ISO_8859_1).indexOf("IDAT") + 4;
		Arrays.fill(png, data, data + 8, (byte) 0x5A);
		Files.write(damaged.toPath(), png);
		Activity gallery = LabelFlow.open(LabelFlow.pick(Uri.fromFile(damaged))).get();
		assertTrue(gallery.isFinishing());
		assertEquals(gallery.getString(R.string.can_not_use_this_picture), ShadowToast.getTextOfLatestToast());
	}

	/** A gallery app's pictures (content://AUTHORITY/name, from the cache folder) and their orientation; a query waits while `hold` is set. */
	public static class Pictures extends ContentProvider {
		static final String AUTHORITY = "org.brivovo.test.pictures";
		/**
		 * Volatile because query runs on the app's background thread while the test sets these
		 * fields.
		 */
		static volatile CountDownLatch hold, reached;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			CountDownLatch h = hold;
			// Taken and cleared together, so only the first query after setting hold waits.
			hold = null;
			if (h != null) {
				// Tells the test the query is now blocked.
				reached.countDown();
				try {
					h.await(60, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
			// Orientation 0 means no rotation is applied.
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.ORIENTATION });
			c.addRow(new Object[] { 0 });
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The last path segment names a file in the cache folder.
			return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pictureLoadingWhileTheScreenIsLeftIsShownOnReturn() throws Exception {
		Robolectric.setupContentProvider(Pictures.class, Pictures.AUTHORITY);
		LabelFlow.picture("gallery.png", 300, 200, ORANGE, BLUE);
		// A content Uri, so the orientation query goes through Pictures.
		ActivityController<PictureFromGalleryActivity> c = LabelFlow.open(LabelFlow.pick(Uri.parse("content://" + Pictures.AUTHORITY + "/gallery.png")));
		// next: the user leaves and comes back while the picture's orientation is being read
		CountDownLatch hold = new CountDownLatch(1);
		// reached is set before hold because query counts down reached as soon as it sees hold.
		Pictures.reached = new CountDownLatch(1);
		Pictures.hold = hold;
		c.get().findViewById(R.id.buttonNextUp).performClick();
		assertTrue(Pictures.reached.await(60, TimeUnit.SECONDS));
		// The screen is left and resumed while the load is still blocked.
		c.pause().resume();
		// Released only after the resume, so the load finishes after the return.
		hold.countDown();
		LabelFlow.shown(c.get());
		assertFalse(c.get().isFinishing());
		Bitmap label5 = LabelFlow.label(LabelFlow.apply(c.get()));
		assertEquals(Label_5.PsLabelActivity.class.getName(), LabelFlow.composed.getComponent().getClassName());
		assertTrue(LabelFlow.count(label5, ORANGE) > 1000);
		assertTrue(LabelFlow.count(label5, BLUE) > 1000);
	}

	/** Drags the view from y0 through each of ys, finger at 7/8 of its width, without lifting it; returns the view as drawn after each. */
	private static Bitmap[] drag(View view, int y0, int... ys) {
		float x = view.getWidth() * 7 / 8f;
		long t = 0;
		view.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		Bitmap[] shots = new Bitmap[ys.length];
		for (int i = 0; i < ys.length; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, t += 20, MotionEvent.ACTION_MOVE, x, (y0 + ys[i]) / 2f, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(0, t += 20, MotionEvent.ACTION_MOVE, x, ys[i], 0));
			shots[i] = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(shots[i]);
			canvas.translate(-view.getScrollX(), -view.getScrollY());
			view.draw(canvas);
			y0 = ys[i];
		}
		return shots;
	}

	@Test
	@Config(qualifiers = "w800dp-h320dp-land")
	public void buttonBarDraggedPastEitherEndShowsTheMarkerThere() throws Exception {
		Activity gallery = LabelFlow.open(LabelFlow.pick(LabelFlow.picture("p.png", 300, 200, ORANGE, BLUE))).get();
		// the screen is laid out as a device lays it out: on this low screen the buttons don't all fit
		View root = gallery.findViewById(R.id.pictureFromGalleryRoot);
		DisplayMetrics m = gallery.getResources().getDisplayMetrics();
		// open() never makes the screen visible, so no layout has happened yet and it is done
		// here.
		root.measure(MeasureSpec.makeMeasureSpec(m.widthPixels, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(m.heightPixels, MeasureSpec.EXACTLY));
		root.layout(0, 0, m.widthPixels, m.heightPixels);
		ScrollView bar = gallery.findViewById(R.id.scrollParent);
		int h = bar.getHeight();
		// The content is taller than the bar, so the bar can scroll.
		assertTrue(bar.getChildAt(0).getHeight() > h);

		// pulled down past the top, then pushed up past the end, each as far as the bar lets it (a
		// fifth of its height): the marker fills the gap above the buttons, then the gap below them
		Bitmap[] shots = drag(bar, h / 8, h * 7 / 8, -h * 2);
		int marker = 0xFFE53935;
		// The marker is the bar's full width over h / 5 rows, with integer division; for h = 200
		// that is 40 rows.
		int gap = bar.getWidth() * (h / 5);
		assertTrue(LabelFlow.near(marker, shots[0].getPixel(bar.getWidth() / 2, h / 10)));
		// An exact count means the marker fills the gap and appears nowhere else.
		assertEquals(gap, LabelFlow.count(shots[0], marker));
		assertTrue(LabelFlow.near(marker, shots[1].getPixel(bar.getWidth() / 2, h - h / 10)));
		assertEquals(gap, LabelFlow.count(shots[1], marker));
	}
}
