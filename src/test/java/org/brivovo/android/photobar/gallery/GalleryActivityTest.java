/*
 * Drives the gallery of saved labels end to end under Robolectric. Labels are JPEGs in the app
 * folder on mounted external storage, written either through ViewLabelActivity's Save button or
 * directly with a chosen age, before GalleryActivity is started and its MyGallery inspected. After
 * every click or selection the tests call idle(), so posted main-looper work such as selection
 * callbacks, decoding and dialog results has run before anything is asserted. The first test goes
 * from the launch screen to the gallery, then sends a label and pinch-zooms it, draining a paused
 * AsyncTask executor itself; the second covers the empty folder and confirmed deletes.
 */
package org.brivovo.android.photobar.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.brivovo.android.photobar.Const;
import org.brivovo.android.photobar.Label;
import org.brivovo.android.photobar.LaunchActivity;
import org.brivovo.android.photobar.ViewLabelActivity;
import org.brivovo.android.photobarxmas.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Job 9: the labels saved in "Photo Bar", shown by GalleryActivity from the launch screen. */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
	/**
	 * Application context shared by the helpers for private files and for building intents.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void mount() {
		// Each test reads and writes labels under the external storage directory (see dir()), so
		// storage is reported mounted before every test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A selection is reported after layout, as on a device, not at once by Robolectric's shadow.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void unset() {
		// Removes the property set in mount() so it does not carry over to other tests run in the
		// same JVM.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	private static void idle() {
		// Advances the paused main looper's clock by 100 ms and runs every task due in that time,
		// so work posted by a click or selection is done before the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * An opaque single-colour bitmap; after JPEG compression its centre pixel is still close
	 * enough to the colour for tone() to recognise it.
	 */
	private static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** Saves a label through ViewLabelActivity's Save button, as after composing it. */
	private File saveThroughViewLabel(String title, int color) throws Exception {
		// The 1600x1200 source goes into private storage under Label.TEMP_BITMAP_NAME for Save to
		// pick up; its 1600 width lets the first test tell the downsampled view from the full
		// image.
		FileOutputStream out = app.openFileOutput(Label.TEMP_BITMAP_NAME, Context.MODE_PRIVATE);
		solid(1600, 1200, color).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		Intent intent = new Intent(app, ViewLabelActivity.class).putExtra("TITLE_MAIN", title).putExtra("IS_AVAILABLE", true);
		Robolectric.buildActivity(ViewLabelActivity.class, intent).setup().get().findViewById(R.id.buttonSave).performClick();
		idle();
		// Expected saved name: the title lowercased, with every non-word character removed, plus
		// ".jpg". For example, "Happy New Year!" becomes happynewyear.jpg and "Cheers" becomes
		// cheers.jpg.
		return new File(dir(), title.toLowerCase().replaceAll("[^\\w]", "") + ".jpg");
	}

	private static File dir() {
		// Labels live in Const.APP_SD_DIR directly under the external storage root.
		return new File(Environment.getExternalStorageDirectory(), Const.APP_SD_DIR);
	}

	/** Writes a small label the way ViewLabelActivity saves one, aged by the given seconds. */
	private static File writeLabel(String name, int color, int age) throws Exception {
		dir().mkdirs();
		File f = new File(dir(), name);
		FileOutputStream out = new FileOutputStream(f);
		solid(64, 48, color).compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		// Back-dates the file by age seconds so that newest-first ordering is certain. The 1000L
		// keeps the product a long.
		f.setLastModified(System.currentTimeMillis() - age * 1000L);
		return f;
	}

	private static GalleryActivity start(Intent intent) {
		GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static Bitmap shown(MyGallery gallery) {
		// Casts the selected view's drawable to BitmapDrawable; any other drawable would throw a
		// ClassCastException here.
		return ((BitmapDrawable) gallery.getSelectedImage().getDrawable()).getBitmap();
	}

	/** Red, green or blue, whichever the JPEG's centre is closest to. */
	private static int tone(Bitmap b) {
		// Samples only the centre pixel, where JPEG artefacts from the solid fill are smallest.
		int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		int r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
		// Both comparisons are strict, so on a tie red loses to green and green loses to blue. For
		// example, (250, 2, 1) gives RED and (0, 120, 120) gives BLUE.
		return r > g && r > bl ? Color.RED : g > bl ? Color.GREEN : Color.BLUE;
	}

	private static MotionEvent touch(int action, float... xy) {
		// xy is a flat list x0, y0, x1, y1, and so on, so n pointers take 2n values.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their indices, so the second finger in a shifted POINTER_DOWN or
			// POINTER_UP action is both id 1 and index 1.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// The down time and event time are the same instant; meta state, buttons, device, edge
		// flags, source and flags are 0, and the precisions are 1.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void savedLabelsShowFromLaunchSendAndZoomToFullSize() throws Exception {
		File older = saveThroughViewLabel("Happy New Year!", Color.RED);
		// Saves made within the same millisecond would tie, so the first label is pushed a minute
		// into the past to make "Cheers" the newer one.
		older.setLastModified(System.currentTimeMillis() - 60000);
		File newer = saveThroughViewLabel("Cheers", Color.BLUE);
		assertTrue(older.exists() && newer.exists());

		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		launch.findViewById(R.id.buttonMyLabels).performClick();
		// Robolectric records the start request instead of launching, so the test starts
		// GalleryActivity itself from the recorded intent.
		Intent intent = shadowOf(launch).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), intent.getComponent().getClassName());
		GalleryActivity activity = start(intent);

		MyGallery gallery = (MyGallery) activity.findViewById(R.id.gallery);
		assertEquals(View.GONE, activity.findViewById(R.id.no_labels_text).getVisibility());
		assertEquals(2, gallery.getCount());
		// Newest first, downsampled for the screen.
		assertEquals(Color.BLUE, tone(shown(gallery)));
		assertTrue(shown(gallery).getWidth() < 1600);

		gallery.setSelection(1);
		idle();
		assertEquals(Color.RED, tone(shown(gallery)));

		activity.findViewById(R.id.buttonSend).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// Send shares the selected label, at index 1 and therefore the older red one, as a JPEG
		// stream that points at its file.
		assertEquals(older.getAbsolutePath(), ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

		// Pinch from 100 to 200 pixels apart: 1.6x the fit, past 1.15x, loads the full label.
		PausedExecutorService executor = new PausedExecutorService();
		// Queues the full-size load instead of running it. runAll() returning more than 0 later
		// shows that the pinch did submit a task.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		ImageView view = gallery.getSelectedImage();
		float smallWidth = shown(gallery).getWidth();
		// Pinch: the fingers start 100 px apart at x 110 and 210, then spread to 200 px apart at x
		// 60 and 260. Their midpoint stays at x 160.
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 110, 150));
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 150, 210, 150));
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 150, 260, 150));
		float[] zoomed = new float[9];
		// The matrix is read while both fingers are still down, before the release that leads to
		// the full-size swap.
		view.getImageMatrix().getValues(zoomed);
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 150, 260, 150));
		gallery.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60, 150));
		assertTrue(executor.runAll() > 0);
		idle();

		// The same ImageView stays selected; only its bitmap changes.
		assertSame(view, gallery.getSelectedImage());
		assertEquals(1600, shown(gallery).getWidth());
		assertEquals(Color.RED, tone(shown(gallery)));
		// The zoom stays: the label spans as many screen pixels as before the swap.
		float[] full = new float[9];
		view.getImageMatrix().getValues(full);
		// Scale times bitmap width is the width shown on screen. For example, an 800 px preview at
		// scale 2.0 and the 1600 px label at scale 1.0 both span 1600 px, within half a pixel. The
		// unchanged translation keeps the left edge in place.
		assertEquals(zoomed[Matrix.MSCALE_X] * smallWidth, full[Matrix.MSCALE_X] * 1600, 0.5f);
		assertEquals(zoomed[Matrix.MTRANS_X], full[Matrix.MTRANS_X], 0.5f);
	}

	@Test
	public void emptyFolderShowsNoLabelsAndDeleteAsksFirst() throws Exception {
		GalleryActivity empty = start(new Intent(app, GalleryActivity.class));
		assertEquals(View.VISIBLE, empty.findViewById(R.id.no_labels_text).getVisibility());
		assertEquals(0, ((MyGallery) empty.findViewById(R.id.gallery)).getCount());

		// The ages 30, 20 and 10 s put blue first, then green, then red.
		File red = writeLabel("red.jpg", Color.RED, 30);
		File green = writeLabel("green.jpg", Color.GREEN, 20);
		File blue = writeLabel("blue.jpg", Color.BLUE, 10);
		GalleryActivity activity = start(new Intent(app, GalleryActivity.class));
		MyGallery gallery = (MyGallery) activity.findViewById(R.id.gallery);
		assertEquals(View.GONE, activity.findViewById(R.id.no_labels_text).getVisibility());
		assertEquals(Color.BLUE, tone(shown(gallery)));

		// No keeps the label.
		activity.findViewById(R.id.buttonDelete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		// The negative button is "No".
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(blue.exists());
		assertEquals(3, gallery.getCount());

		// Yes removes the selected label, and the gallery (and its zoom target) moves to the next.
		activity.findViewById(R.id.buttonDelete).performClick();
		// The positive button is "Yes".
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(blue.exists());
		assertTrue(green.exists() && red.exists());
		assertEquals(2, gallery.getCount());
		// After a delete the zoom target must follow the new selected view, not the removed one.
		assertSame(gallery.getSelectedView(), gallery.getSelectedImage());
		assertEquals(Color.GREEN, tone(shown(gallery)));

		// The last label selected and deleted: the one before it shows.
		gallery.setSelection(1);
		idle();
		activity.findViewById(R.id.buttonDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(red.exists());
		assertEquals(1, gallery.getCount());
		assertEquals(Color.GREEN, tone(shown(gallery)));

		// Deleting the only label left empties the folder, so the no-labels text returns.
		activity.findViewById(R.id.buttonDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(green.exists());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.no_labels_text).getVisibility());
	}
}
