package org.brivovo.android.photobar;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Pans and zooms the touched ImageView's picture: one finger drags it, two fingers pinch-zoom it
 * about their midpoint. The view is switched to matrix scaling and shows this listener's matrix.
 */
public class TouchListener implements View.OnTouchListener {
	/**
	 * In NONE, moves are ignored. DRAG and ZOOM each rebuild the matrix from savedMatrix on every
	 * move.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	// the live matrix mapping the bitmap onto the view
	final Matrix matrix = new Matrix();
	// the matrix when the gesture started
	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	private float oldDist;
	private int mode = NONE;

	/**
	 * Starts from the given scale with the picture moved by x, y in bitmap units (the activity's
	 * fit-inside scale and centring offsets): a bitmap point p shows at scale * (p + (x, y)).
	 */
	public TouchListener(float scale, float x, float y) {
		matrix.setScale(scale, scale);
		// preTranslate acts before the scale: with scale 0.5 and x = 100, bitmap x 0 shows at view
		// x 50.
		matrix.preTranslate(x, y);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// The image matrix only takes effect in MATRIX scale type, so the type is set on every
		// event.
		view.setScaleType(ImageView.ScaleType.MATRIX);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Each gesture starts from the matrix as it is now, so a new gesture adds to the
			// earlier ones.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// fingers closer than 10 pixels give no distance to zoom by
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture. The finger left down moves nothing until a new
			// ACTION_DOWN.
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				matrix.set(savedMatrix);
				// The offset is measured from the first touch, so it is applied to the saved
				// matrix rather than added up.
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// This is the ratio to the spacing when the second finger went down: 100 to
					// 150 pixels gives 1.5, about the midpoint fixed then.
					float scale = newDist / oldDist;
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}
		view.setImageMatrix(matrix);
		// Consuming ACTION_DOWN is what brings the following move and up events to this listener.
		return true;
	}

	/**
	 * This is the distance between pointer indices 0 and 1. A third finger is not taken into
	 * account.
	 */
	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
