package org.brivovo.android.photobar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.brivovo.android.photobarxmas.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The gallery job as a user drives it: launch screen → Gallery → picker → PictureFromGalleryActivity
 * → Apply → Label.takePicture → BufferService → the label's PsLabelActivity → ViewLabelActivity.
 * The app's threads (decode and compose tasks, Messenger loopers, loopback sockets) run for real;
 * the helpers move the main looper until the step they wait for has happened.
 */
final class LabelFlow {
	/** The landscape screen the camera and gallery screens are made for (the manifest's orientation, which Robolectric doesn't apply). */
	static final String LANDSCAPE = "w800dp-h480dp-land";

	/** The intent the last Apply started the label's PsLabelActivity with. */
	static Intent composed;

	/**
	 * Holds only static helpers and shared state, so it is never instantiated.
	 */
	private LabelFlow() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Writes a w×h PNG, its left half `left`, its right half `right`, and returns its file Uri. */
	static Uri picture(String name, int w, int h, int left, int right) throws IOException {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// The whole bitmap is filled with `right` and then the left half is painted over. For an
		// odd w, w / 2 rounds down and the right half is one pixel wider.
		b.eraseColor(right);
		Paint p = new Paint();
		p.setColor(left);
		new Canvas(b).drawRect(0, 0, w / 2, h, p);
		File f = new File(app().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so the decoded picture keeps the exact colours, and the quality
			// argument has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f);
	}

	/**
	 * Launch screen → Gallery; the picker answers as a device's does (RESULT_OK with the Uri, or
	 * RESULT_CANCELED for a null Uri). Returns what LaunchActivity started, or null.
	 */
	static Intent pick(Uri uri) {
		Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		launch.findViewById(R.id.buttonGallery).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(launch).getNextStartedActivityForResult();
		// The test pins the picker's request code and action that LaunchActivity uses.
		assertEquals(5, picker.requestCode);
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		// Cleared so that the next started activity is the one the result leads to, not the picker
		// itself.
		shadowOf(app()).clearNextStartedActivities();
		// The data intent is passed even when cancelled. Only the result code tells the two cases
		// apart.
		shadowOf(launch).receiveResult(picker.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				new Intent().setData(uri));
		return shadowOf(launch).getNextStartedActivity();
	}

	/** Opens the picked picture's screen and waits until it has decoded the picture into its label. */
	static ActivityController<PictureFromGalleryActivity> open(Intent picked) {
		// the real BufferService answers the app's bindService calls (Label, ProcessLabelActivity)
		Intent bind = new Intent(app(), BufferService.class);
		// The binder must be registered before the activity is created, because Label binds to
		// BufferService during the load.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BufferService.class),
				Robolectric.buildService(BufferService.class, bind).create().get().onBind(bind));
		// The choreographer is paused before the screen exists, so the arrow's endless bounce
		// never runs on its own.
		holdFrames();
		// The lifecycle is driven step by step instead of setup(), which would also call visible()
		// and start drawing frames.
		ActivityController<PictureFromGalleryActivity> c = Robolectric.buildActivity(PictureFromGalleryActivity.class, picked)
				.create().start().postCreate(null).resume();
		shown(c.get());
		return c;
	}

	/**
	 * Frames run only when the clock moves (await moves it a frame at a time): on a label not yet
	 * bought the screen's "try it" arrow bounces for ever, until Apply stops it. The screen is not
	 * made visible, so that its frames draw nothing.
	 */
	private static void holdFrames() {
		ShadowChoreographer.setPaused(true);
	}

	/** Waits for the decode task: its onPostExecute enables Apply (or finishes the activity). */
	static void shown(Activity gallery) {
		// await waits for non-null, so false is mapped to null to keep waiting.
		await(() -> gallery.findViewById(R.id.buttonApply).isEnabled() || gallery.isFinishing() ? true : null);
	}

	/** Presses next (steps > 0) or prev (steps < 0) that many times, each reloading the picture. */
	static void step(Activity gallery, int steps) {
		for (int i = 0; i < Math.abs(steps); i++) {
			// Each press starts a new decode. Waiting after every press keeps the next press from
			// landing mid-load.
			gallery.findViewById(steps > 0 ? R.id.buttonNextUp : R.id.buttonNextDown).performClick();
			shown(gallery);
		}
	}

	/** Launch screen → Gallery → the picture picked → its screen, moved `steps` labels on. */
	static ActivityController<PictureFromGalleryActivity> gallery(Uri picture, int steps) {
		ActivityController<PictureFromGalleryActivity> c = open(pick(picture));
		step(c.get(), steps);
		return c;
	}

	/** Title button → TitleActivity → typed text → OK, its result handed back as the system does. */
	static void title(Activity gallery, String text) {
		gallery.findViewById(R.id.buttonTitle).performClick();
		ShadowActivity.IntentForResult req = shadowOf(gallery).getNextStartedActivityForResult();
		Activity t = Robolectric.buildActivity(TitleActivity.class, req.intent).setup().get();
		((EditText) t.findViewById(R.id.editTextReview)).setText(text);
		t.findViewById(R.id.okButton).performClick();
		// Returns exactly the code and intent TitleActivity set, as the system would.
		shadowOf(gallery).receiveResult(req.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
	}

	/** Apply → BufferService → the label's PsLabelActivity fetches the pixels and composes → the ViewLabelActivity it starts. */
	static ViewLabelActivity apply(Activity gallery) {
		// Cleared so the await below sees only what Apply starts.
		shadowOf(app()).clearNextStartedActivities();
		gallery.findViewById(R.id.buttonApply).performClick();
		composed = await(() -> shadowOf(app()).getNextStartedActivity());
		assertTrue(composed.getComponent().getClassName().endsWith("$PsLabelActivity"));
		// The PsLabelActivity class differs per label, so it is loaded from the intent's component
		// name.
		Robolectric.buildActivity(activityClass(composed), composed).setup();
		Intent view = await(() -> shadowOf(app()).getNextStartedActivity());
		assertEquals(ViewLabelActivity.class.getName(), view.getComponent().getClassName());
		ViewLabelActivity v = Robolectric.buildActivity(ViewLabelActivity.class, view).setup().get();
		// Apply stopped the arrow: frames may run on their own again, the pending one first
		ShadowChoreographer.setPaused(false);
		// 20 ms of main-looper time lets the pending frame run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		return v;
	}

	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			// A missing class fails the test instead of being a checked exception.
			throw new AssertionError(e);
		}
	}

	/** Turns the picture `turns` quarter turns (counter-clockwise when negative), types the title unless null, Apply. */
	static ViewLabelActivity compose(Activity gallery, int turns, String title) {
		// The sign of turns picks the rotate button; zero turns presses nothing.
		for (int i = 0; i < Math.abs(turns); i++) {
			gallery.findViewById(turns > 0 ? R.id.button_RotateCW : R.id.button_RotateCCW).performClick();
		}
		if (title != null) {
			title(gallery, title);
		}
		return apply(gallery);
	}

	/** The whole path, from the picture to the ViewLabelActivity showing the composed label. */
	static ViewLabelActivity composeFromPicture(Uri picture, int steps, int turns, String title) {
		return compose(gallery(picture, steps).get(), turns, title);
	}

	/** Back from ViewLabelActivity: the gallery screen pauses and resumes, and reloads its label and picture. */
	static void back(ActivityController<PictureFromGalleryActivity> gallery) {
		holdFrames();
		// Pause then resume is what returning to the screen does, which reloads its picture.
		gallery.pause().resume();
		shown(gallery.get());
	}

	/** The composed label ViewLabelActivity shows (read back from the private JPEG). */
	static Bitmap label(ViewLabelActivity view) {
		// The composed label is assumed to be set as a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.labelView)).getDrawable()).getBitmap();
	}

	/** Whether two colours match within JPEG's error. */
	static boolean near(int expected, int actual) {
		return Math.abs(Color.red(expected) - Color.red(actual)) <= 12 && Math.abs(Color.green(expected) - Color.green(actual)) <= 12
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) <= 12;
	}

	static int[] pixels(Bitmap b) {
		int[] px = new int[b.getWidth() * b.getHeight()];
		// Stride equals width, so px holds the rows back to back.
		b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return px;
	}

	/** How many pixels of the bitmap are `colour` (within JPEG's error). */
	static int count(Bitmap b, int colour) {
		int n = 0;
		for (int p : pixels(b)) {
			n += near(colour, p) ? 1 : 0;
		}
		return n;
	}

	/** Moves the main looper a frame at a time until `what` gives non-null; the app's threads run meanwhile. */
	static <T> T await(Callable<T> what) {
		// The deadline is wall-clock time, because the app's own threads run in real time.
		long end = System.currentTimeMillis() + 60_000;
		try {
			// Each round moves the looper 20 ms and sleeps 5 ms so that background threads can
			// make progress.
			for (T t; ; Thread.sleep(5)) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				if ((t = what.call()) != null) {
					return t;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out");
				}
			}
		} catch (Exception e) {
			// Only exceptions from what or the sleep are wrapped. The timeout is an
			// AssertionError, which is an Error, so it passes through unwrapped.
			throw new AssertionError(e);
		}
	}
}
