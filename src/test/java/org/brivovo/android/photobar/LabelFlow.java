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
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.brivovo.android.photobarxmas.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The gallery job as a user drives it: launch screen → Gallery → picker → PictureFromGalleryActivity
 * → Apply → Label.takePicture → BufferService → the label's PsLabelActivity → ViewLabelActivity.
 * The background threads (decode, Messenger loopers, loopback sockets, compose) run for real; the
 * helpers idle the main looper until the step they wait for has happened.
 */
final class LabelFlow {
	private LabelFlow() {
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Writes a w×h PNG, its left half `left`, its right half `right`, and returns its file Uri. */
	static Uri picture(String name, int w, int h, int left, int right) throws IOException {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(right);
		Paint p = new Paint();
		p.setColor(left);
		new Canvas(b).drawRect(0, 0, w / 2, h, p);
		return write(name, b);
	}

	static Uri write(String name, Bitmap b) throws IOException {
		File f = new File(app().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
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
		assertEquals(5, picker.requestCode);
		assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
		shadowOf(launch).receiveResult(picker.intent, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				new Intent().setData(uri));
		return shadowOf(launch).getNextStartedActivity();
	}

	/** Opens the picked picture's screen and waits until the picture is shown in the label. */
	static ActivityController<PictureFromGalleryActivity> open(Intent picked) {
		// the real BufferService answers the app's bindService (PhotoBarApplication, Label, PsLabelActivity)
		Intent bind = new Intent(app(), BufferService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BufferService.class),
				Robolectric.buildService(BufferService.class, bind).create().get().onBind(bind));
		ActivityController<PictureFromGalleryActivity> c = Robolectric.buildActivity(PictureFromGalleryActivity.class, picked).setup();
		shown(c.get());
		return c;
	}

	/** Waits for the decode task: its onPostExecute enables Apply (or finishes the activity). */
	static void shown(final Activity gallery) {
		await(() -> gallery.findViewById(R.id.buttonApply).isEnabled() || gallery.isFinishing() ? true : null);
	}

	/** Presses next (steps > 0) or prev (steps < 0) that many times, each reloading the picture. */
	static void step(Activity gallery, int steps) {
		for (int i = 0; i < Math.abs(steps); i++) {
			gallery.findViewById(steps > 0 ? R.id.buttonNextUp : R.id.buttonNextDown).performClick();
			shown(gallery);
		}
	}

	/** Title button → TitleActivity → typed text → OK, its result handed back as the system does. */
	static void title(Activity gallery, String text) {
		gallery.findViewById(R.id.buttonTitle).performClick();
		ShadowActivity.IntentForResult req = shadowOf(gallery).getNextStartedActivityForResult();
		Activity t = Robolectric.buildActivity(TitleActivity.class, req.intent).setup().get();
		((EditText) t.findViewById(R.id.editTextReview)).setText(text);
		t.findViewById(R.id.okButton).performClick();
		shadowOf(gallery).receiveResult(req.intent, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
	}

	/** Apply → BufferService → PsLabelActivity composes over the loopback socket → ViewLabelActivity. */
	static ViewLabelActivity apply(Activity gallery) {
		gallery.findViewById(R.id.buttonApply).performClick();
		Intent compose = await(() -> shadowOf(app()).getNextStartedActivity());
		assertTrue(compose.getComponent().getClassName().endsWith("$PsLabelActivity"));
		Robolectric.buildActivity(psClass(compose), compose).setup();
		Intent view = await(() -> shadowOf(app()).getNextStartedActivity());
		assertEquals(ViewLabelActivity.class.getName(), view.getComponent().getClassName());
		return Robolectric.buildActivity(ViewLabelActivity.class, view).setup().get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> psClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The whole path: pick the picture, go `steps` labels on, turn it `turnsCW` quarter turns, type the title (unless null), Apply. */
	static ViewLabelActivity composeFromPicture(Uri picture, int steps, int turnsCW, String title) {
		PictureFromGalleryActivity gallery = open(pick(picture)).get();
		step(gallery, steps);
		for (int i = 0; i < turnsCW; i++) {
			gallery.findViewById(R.id.button_RotateCW).performClick();
		}
		if (title != null) {
			title(gallery, title);
		}
		return apply(gallery);
	}

	/** The composed label ViewLabelActivity shows. */
	static Bitmap shown(ViewLabelActivity view) {
		return ((BitmapDrawable) ((ImageView) view.findViewById(R.id.labelView)).getDrawable()).getBitmap();
	}

	/** Idles the main looper until `what` gives non-null (the background threads run meanwhile). */
	static <T> T await(Callable<T> what) {
		long end = System.currentTimeMillis() + 60_000;
		try {
			for (T t; ; Thread.sleep(5)) {
				shadowOf(Looper.getMainLooper()).idle();
				if ((t = what.call()) != null) {
					return t;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out");
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
