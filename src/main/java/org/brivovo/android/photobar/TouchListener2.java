package org.brivovo.android.photobar;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * The gallery picture's touch handler: TouchListener's drag and pinch-zoom, shown in the given
 * view from the start, plus quarter turns about the picture's centre.
 */
public class TouchListener2 extends TouchListener {
	private final ImageView mView;

	public TouchListener2(float scale, float x, float y, ImageView view) {
		super(scale, x, y);
		mView = view;
		// Set here so the picture shows with the starting scale and offset before the first touch.
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setImageMatrix(matrix);
	}

	public void rotateCW() {
		rotate(90);
	}

	public void rotateCCW() {
		rotate(-90);
	}

	private void rotate(float degrees) {
		Drawable d = mView.getDrawable();
		// The bitmap centre is mapped into view coordinates, so the turn is about where the centre
		// is now, whatever the pan and zoom.
		float[] centre = { d.getIntrinsicWidth() / 2f, d.getIntrinsicHeight() / 2f };
		matrix.mapPoints(centre);
		matrix.postRotate(degrees, centre[0], centre[1]);
		mView.setImageMatrix(matrix);
	}

	/** The live matrix that maps the bitmap into the label's window. */
	public Matrix getMatrix() {
		return matrix;
	}
}
