package org.brivovo.android.photobar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.brivovo.android.photobarxmas.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Jobs 3 and 5: LaunchActivity's Camera button → CameraActivity → CameraHandler → Label.takePicture → BufferService →
 * Label_N.PsLabelActivity → ViewLabelActivity. The test plays the device: cameras, window surfaces, preview frames,
 * the shutter sound, the bound service; the app's threads, Messengers and loopback sockets run for real.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LabelFlow.LANDSCAPE, shadows = {CameraJobTest.WindowSurfaceView.class, CameraJobTest.CameraService.class})
public class CameraJobTest {
	/** The known frame: top half TOP, bottom half BOTTOM; 640x480 is the preview size the app picks. */
	private static final int TOP = 0xC82828, BOTTOM = 0x283CC8, W = 640, H = 480;

	private final Application app = RuntimeEnvironment.getApplication();
	private Intent viewed; // what the last shot opened ViewLabelActivity with
	private ActivityController<CameraActivity> camera;

	@Before
	public void device() {
		// frames come with the clock, as a display's do: the "try it" arrow bounces for ever
		ShadowChoreographer.setPaused(true);
		// Static fields outlive a test, so each test starts with no camera opened, no gate and a
		// free camera.
		CameraService.opened = null;
		CameraService.gate = null;
		CameraService.busy = false;
		// ShadowMediaPlayer only plays a data source it has info for. The shutter sound gets 200
		// ms and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("file:///system/media/audio/ui/camera_click.ogg")),
				new ShadowMediaPlayer.MediaInfo(200, 0));
	}

	@Test
	public void shotsOnTwoLabelsAreComposedAndNextPrevCycleAllLabels() throws Exception {
		CameraInfo back = new CameraInfo(), front = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		front.facing = CameraInfo.CAMERA_FACING_FRONT;
		// Two cameras: id 0 faces back and is the one opened. A second camera is what enables the
		// swap button.
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// The service the application binds for its whole life, handed to every bindService on it.
		ServiceController<BufferService> service = Robolectric.buildService(BufferService.class).create();
		Intent bind = new Intent(app, BufferService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));

		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		launch.findViewById(R.id.buttonCamera).performClick();
		camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(launch).getNextStartedActivity()).setup();
		openPreview();
		// CameraService.open() returns the first back-facing id, 0 here.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId()); // the back camera
		assertTrue(camera.get().findViewById(R.id.buttonSwapCamera).isEnabled());

		// Label 0 over the live preview, which shows the decoded frame.
		String first = label(0);
		// This SurfaceView is shadowed by WindowSurfaceView, whose screen bitmap holds what was
		// last drawn into it.
		Bitmap screen = ((WindowSurfaceView) shadowOf((SurfaceView) ((ViewGroup) camera.get().findViewById(R.id.frameView)).getChildAt(0))).screen;
		// More than 1000 pixels of each colour shows both halves of the frame came through the
		// decode onto the screen.
		waitFor(() -> LabelFlow.count(screen, TOP) > 1000 && LabelFlow.count(screen, BOTTOM) > 1000);

		// Label 0 (Label_6, natural colour): photo window (93,600)-(673,1121), the frame turned a quarter clockwise.
		assertPhoto(shoot(Label_6.PsLabelActivity.class), 93, 600, 673, 1121, TOP, BOTTOM);

		// Next walks all 15 labels and wraps to the first; prev wraps from the first to the last.
		List<String> walk = new ArrayList<>();
		for (int i = 0; i < 15; i++) {
			walk.add(label(R.id.buttonNextUp));
		}
		// 15 distinct class names means no label repeats before the wrap.
		assertEquals(15, new HashSet<>(walk).size());
		assertEquals(first, walk.get(14));
		// Prev from walk[14] gives walk[13] and so on down to walk[7]: prev retraces next.
		for (int i = 13; i >= 7; i--) {
			assertEquals(walk.get(i), label(R.id.buttonNextDown));
		}
		// each left label's preview thread has ended: only the current label's draws
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().endsWith("CameraHandler$Drawer")).count() == 1);

		// The Title button: the typed title goes into the label that is shot next.
		camera.get().findViewById(R.id.buttonTitle).performClick();
		// The title screen is built from the intent CameraActivity started, and its result is fed
		// back as the system would.
		ShadowActivity.IntentForResult title = shadowOf(camera.get()).getNextStartedActivityForResult();
		Activity typing = Robolectric.buildActivity(TitleActivity.class, title.intent).setup().get();
		((EditText) typing.findViewById(R.id.editTextReview)).setText("Snow Party");
		typing.findViewById(R.id.okButton).performClick();
		shadowOf(camera.get()).receiveResult(title.intent, shadowOf(typing).getResultCode(), shadowOf(typing).getResultIntent());
		// Cleared so the next started activity read by shoot is the compose screen.
		shadowOf(app).clearNextStartedActivities();

		// Label 8 (Label_8, sepia): main photo window (222,486)-(598,799).
		assertPhoto(shoot(Label_8.PsLabelActivity.class), 222, 486, 598, 799, sepia(TOP), sepia(BOTTOM));
		// Compared in lower case, so the label may change the title's case.
		assertEquals("snow party", viewed.getStringExtra("TITLE_MAIN").toLowerCase());
		service.destroy();
	}

	@Test
	public void earlyTapsPausesWhileOpeningAndABusyCameraAreSurvived() throws Exception {
		CameraInfo back = new CameraInfo();
		back.facing = CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		launch.findViewById(R.id.buttonCamera).performClick();
		camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(launch).getNextStartedActivity()).setup();

		// Shoot and next tapped as soon as they are enabled, before the window has made the camera's surface: nothing happens.
		waitFor(() -> camera.get().findViewById(R.id.buttonShot).isEnabled());
		String first = label(0);
		camera.get().findViewById(R.id.buttonShot).performClick();
		camera.get().findViewById(R.id.buttonNextUp).performClick();
		assertEquals(first, label(0));

		// Paused while the camera takes its time to open: the camera is let go once it has opened.
		camera.pause();
		Camera before = CameraService.opened;
		// The gate holds open(int) after the camera exists, so the pause below lands while opening
		// is under way.
		CameraService.gate = new CountDownLatch(1);
		camera.resume();
		// opened changes as soon as open(int) has the camera, before the gate lets it return.
		waitFor(() -> CameraService.opened != before);
		camera.pause();
		CameraService.gate.countDown();
		waitFor(() -> shadowOf(CameraService.opened).isReleased());

		// Paused after the camera opened, before its screen was set up on the main thread: the camera is let go too.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		camera.resume();
		Camera late = CameraService.opened;
		camera.pause();
		waitFor(() -> shadowOf(late).isReleased());

		// Resumed while another app holds the camera: the screen says so and closes.
		CameraService.busy = true;
		camera.resume();
		waitFor(camera.get()::isFinishing);
		assertEquals(app.getString(R.string.camera_is_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noCameraToastsAndCloses() throws Exception {
		// No camera info was added, so open() finds no back camera and returns null.
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		launch.findViewById(R.id.buttonCamera).performClick();
		CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, shadowOf(launch).getNextStartedActivity()).setup().get();
		waitFor(activity::isFinishing);
		assertEquals(app.getString(R.string.camera_is_not_available), ShadowToast.getTextOfLatestToast());
	}

	/** What the window system does once the camera screen has put up the surface it gives the camera. */
	private void openPreview() throws Exception {
		ViewGroup parent = camera.get().findViewById(R.id.fakeCameraSurfaceHolder);
		waitFor(() -> parent.getChildCount() > 0);
		FakeSurfaceHolder holder = (FakeSurfaceHolder) ((SurfaceView) parent.getChildAt(0)).getHolder();
		// The list is copied, since a callback may add or remove callbacks while it runs.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, W, H);
		}
	}

	/** The camera as a device runs it: while it previews, each buffer the app adds gets the next frame, the known picture. */
	private static void deliverFrame() {
		// shadowOf gives this CameraService for any Camera, because @Config registers it.
		CameraService cam = CameraService.opened == null ? null : (CameraService) shadowOf(CameraService.opened);
		// filled counts the buffers already served. Each call gives one frame to the newest added
		// buffer only.
		if (cam != null && cam.isPreviewing() && cam.getAddedCallbackBuffers().size() > cam.filled) {
			cam.filled = cam.getAddedCallbackBuffers().size();
			// The frame is copied into the app's own buffer, as a camera fills callback buffers.
			byte[] buffer = cam.getAddedCallbackBuffers().get(cam.filled - 1), nv21 = nv21();
			System.arraycopy(nv21, 0, buffer, 0, nv21.length);
			cam.invokePreviewCallback(buffer);
		}
	}

	/** The label view over the preview, after next or prev if a button is given: the old handler quits on a frame, the new one brings the view back. */
	private String label(int button) throws Exception {
		ViewGroup frame = camera.get().findViewById(R.id.labelFrame);
		if (button != 0) {
			assertTrue(camera.get().findViewById(button).isEnabled());
			camera.get().findViewById(button).performClick();
		}
		waitFor(() -> frame.getChildCount() > 0);
		return frame.getChildAt(0).getClass().getSimpleName();
	}

	/** Shoot on the current label; returns the composed label as ViewLabelActivity shows it. */
	private Bitmap shoot(Class<? extends Activity> compose) throws Exception {
		// This is the baseline. One more unbound connection means the label has let go of
		// BufferService.
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		camera.get().findViewById(R.id.buttonShot).performClick(); // the drawer hands the next frame to Label.takePicture
		Intent intent = started();
		assertEquals(compose.getName(), intent.getComponent().getClassName());
		waitFor(() -> shadowOf(app).getUnboundServiceConnections().size() > unbound); // the label is done with the service
		camera.pause().stop(); // covered by the compose screen
		Robolectric.buildActivity(compose, intent).setup();
		Intent view = viewed = started();
		assertEquals(ViewLabelActivity.class.getName(), view.getComponent().getClassName());
		ViewLabelActivity viewer = Robolectric.buildActivity(ViewLabelActivity.class, view).setup().get();
		Bitmap shown = LabelFlow.label(viewer);
		camera.restart().start().resume(); // back to the camera
		// After the return, the surface must be handed to the new preview again.
		openPreview();
		return shown;
	}

	private Intent started() throws Exception {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** The photo fills the window: the frame's bottom on the left, its top on the right; the label around it is not the photo. */
	private static void assertPhoto(Bitmap label, int l, int t, int r, int b, int top, int bottom) {
		// For (93,600)-(673,1121) the samples are at y = 990, x = 238 and x = 528. The quarter
		// turn puts the frame's bottom half on the left.
		int y = t + (b - t) * 3 / 4, left = label.getPixel(l + (r - l) / 4, y), right = label.getPixel(r - (r - l) / 4, y);
		assertTrue(String.format("%06x|%06x expected, got %08x|%08x", bottom, top, left, right), LabelFlow.near(bottom, left) && LabelFlow.near(top, right));
		// 20 pixels left of the window is outside the photo, so it must match neither colour.
		assertTrue(!LabelFlow.near(top, label.getPixel(l - 20, y)) && !LabelFlow.near(bottom, label.getPixel(l - 20, y)));
	}

	/** Each channel within 12 (the YUV round trip and the JPEG). */
	/** The sepia tone as documented in Filter_ARGB8888: luma times 0xFFE0B0. */
	private static int sepia(int rgb) {
		// Same weights as Filter_ARGB8888. Red is l itself because 0xFF / 255 is 1. TOP 0xC82828
		// gives l = 88 and 0x584D3C.
		int l = 77 * (rgb >> 16 & 0xff) + 150 * (rgb >> 8 & 0xff) + 29 * (rgb & 0xff) >> 8;
		return l << 16 | l * 0xE0 / 255 << 8 | l * 0xB0 / 255;
	}

	/** The known frame in NV21, full-range BT.601. */
	private static byte[] nv21() {
		// W x H luma bytes plus W x H / 2 VU bytes: 460800 for 640x480.
		byte[] f = new byte[W * H * 3 / 2];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int c = y < H / 2 ? TOP : BOTTOM, r = c >> 16 & 0xff, g = c >> 8 & 0xff, b = c & 0xff;
				f[y * W + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
				if (y % 2 == 0 && x % 2 == 0) {
					// V (Cr) comes before U (Cb), written once per 2x2 block at its top-left
					// pixel, in the order the codec reads them.
					f[W * H + y / 2 * W + x] = (byte) Math.round(128 + 0.5 * r - 0.4187 * g - 0.0813 * b);
					f[W * H + y / 2 * W + x + 1] = (byte) Math.round(128 - 0.1687 * r - 0.3313 * g + 0.5 * b);
				}
			}
		}
		return f;
	}

	/** Lets the app's threads (camera opener, drawer, messengers, sockets, compose task) run while the main thread and the camera live on. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 30 s limit. The 5 ms sleeps let the app's own threads run between slices of main-looper
		// time.
		for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame or so of the main thread's time
			// Each pass also answers a newly added buffer, so the preview keeps running while
			// waiting.
			deliverFrame();
		}
	}

	/** The window system's side of a SurfaceView: a valid surface whose canvas is a screen-sized bitmap. */
	@Implements(SurfaceView.class)
	public static class WindowSurfaceView extends ShadowSurfaceView {
		private static final DisplayMetrics SCREEN = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		/**
		 * One screen-sized bitmap per SurfaceView shadow.
		 */
		final Bitmap screen = Bitmap.createBitmap(SCREEN.widthPixels, SCREEN.heightPixels, Bitmap.Config.ARGB_8888);
		private final Surface surface = new Surface() {
			@Override
			public boolean isValid() {
				// Reports valid, as the window system's surface would once created.
				return true;
			}
		};
		private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Surface getSurface() {
				return surface;
			}

			@Override
			public Canvas lockCanvas() {
				return new Canvas(screen); // unlockCanvasAndPost shows it
			}
		};

		@Override
		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}

	/** The camera service as the framework has it: open() gives the first back camera, or null on a device without one. */
	@Implements(Camera.class)
	public static class CameraService extends ShadowCamera {
		static Camera opened;
		static CountDownLatch gate; // when set, open waits for it, as a camera slow to open
		static boolean busy; // another app holds every camera
		int filled; // callback buffers given a frame

		@Implementation
		protected static Camera open(int id) {
			if (busy) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			// opened is set before the gate, so a test sees the camera while open has not yet
			// returned.
			Camera cam = opened = ShadowCamera.open(id);
			try {
				if (gate != null) gate.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return cam;
		}

		@Implementation
		protected static Camera open() {
			CameraInfo info = new CameraInfo();
			// Going through open(int) means busy and gate apply to this path too.
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, info);
				if (info.facing == CameraInfo.CAMERA_FACING_BACK) return Camera.open(i);
			}
			// null with no back-facing camera, as the framework's open() gives.
			return null;
		}
	}
}
