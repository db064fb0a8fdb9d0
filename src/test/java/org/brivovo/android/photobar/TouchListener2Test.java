package org.brivovo.android.photobar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LabelFlow.LANDSCAPE)
public class TouchListener2Test {
	private ImageView view;
	private TouchListener2 listener;

	@Before
	public void setUp() {
		// a 200x100 picture fitted into a 100x100 window, as PictureFromGalleryActivity computes it
		view = new ImageView(RuntimeEnvironment.getApplication());
		view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
		// The fitted result is scale 0.5: 200x100 becomes 100x50, with (100 - 50) / 2 = 25 px free
		// above and below.
		listener = new TouchListener2(0.5f, 0, 50, view);
		view.layout(0, 0, 100, 100); // the view shows its image matrix once laid out
	}

	/** Where the listener's matrix shows the given bitmap points, after checking the view shows it. */
	private float[] shown(float... pts) {
		// The points only match what is drawn if the view uses the listener's matrix in MATRIX
		// mode.
		assertEquals(ImageView.ScaleType.MATRIX, view.getScaleType());
		assertEquals(listener.getMatrix(), view.getImageMatrix());
		listener.getMatrix().mapPoints(pts);
		return pts;
	}

	@Test
	public void startsFittedAndTurnsQuarterTurnsAboutTheCentre() {
		Matrix live = listener.getMatrix();
		// centre and top-left corner of the bitmap
		assertArrayEquals(new float[] { 50, 50, 0, 25 }, shown(100, 50, 0, 0), 1e-3f);
		listener.rotateCW();
		// Clockwise about (50, 50): (0, 25) is offset (-50, -25), which turns to (25, -50), giving
		// (75, 0).
		assertArrayEquals(new float[] { 50, 50, 75, 0 }, shown(100, 50, 0, 0), 1e-3f);
		listener.rotateCCW();
		listener.rotateCCW();
		// A net quarter turn counter-clockwise: (-50, -25) turns to (-25, 50), giving (25, 100).
		assertArrayEquals(new float[] { 50, 50, 25, 100 }, shown(100, 50, 0, 0), 1e-3f);
		listener.rotateCW();
		// The line above undoes the net turn, and four more quarter turns make a full turn back to
		// fitted.
		for (int i = 0; i < 4; i++) listener.rotateCW();
		assertArrayEquals(new float[] { 50, 50, 0, 25 }, shown(100, 50, 0, 0), 1e-3f);
		// Turning changes the same Matrix object, so a reference taken earlier stays live.
		assertSame(live, listener.getMatrix());
	}

	@Test
	public void dragsWithOneFingerAndZoomsWithTwo() {
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_MOVE, 30, 15);
		touch(MotionEvent.ACTION_UP, 30, 15);
		// The drag of (20, 5) moves the centre from (50, 50) to (70, 55).
		assertArrayEquals(new float[] { 70, 55 }, shown(100, 50), 1e-3f);

		// fingers 20 apart about (50, 50) spread to 40 apart: twice the size about that point
		touch(MotionEvent.ACTION_DOWN, 40, 50);
		// The index bits mark pointer 1 as the one going down.
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 40, 50, 60, 50);
		touch(MotionEvent.ACTION_MOVE, 30, 50, 70, 50);
		// Doubling about (50, 50) takes (70, 55) to (50 + 2 × 20, 50 + 2 × 5) = (90, 60).
		assertArrayEquals(new float[] { 90, 60 }, shown(100, 50), 1e-3f);
	}

	/** Sends the view's listener an event with one pointer per x, y pair. */
	private void touch(int action, float... xy) {
		// Each pointer takes an x, y pair, and an odd last value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		listener.onTouch(view, MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
