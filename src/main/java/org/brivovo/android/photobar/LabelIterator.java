/*
 * Steps through a fixed ring of 15 Label subclasses by index, building a new instance on every
 * move. next and prev recycle the current label before building its neighbour and wrap around at
 * either end. current builds the label at the stored index, so it must be called before next or
 * prev, which call recycle on currentlabel.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.hardware.Camera;
import android.util.DisplayMetrics;

public class LabelIterator {
	private int index;
	private Label currentlabel;
	private Runnable removeViews;
	private Context context;
	private DisplayMetrics dMetrics;
	private Camera.Size videoSize;
	/**
	 * Must equal the highest getLabel case plus one; prev uses it to wrap from index -1 to 14.
	 */
	private static int LABELS_COUNT = 15;

	public LabelIterator(Context _context,
			DisplayMetrics _dMetrics,
			Camera.Size _videoSize, 
			Runnable _removeViews) {
		context = _context; 
		dMetrics = _dMetrics;
		videoSize = _videoSize;
		removeViews = _removeViews;
		index = 0;
		currentlabel = null; 
	}
	
	/**
	 * Only labels built after this call get the new size; the current one keeps the old one.
	 */
	public void setPreviewSize(Camera.Size _videoSize) {
		videoSize = _videoSize;
	}
	
	public Label next() {
		Logger.e("NEXT ITERATOR " + index + " =========================================================");
		currentlabel.recycle();
		index++;
		Logger.e("GET LABEL " + index);
		currentlabel = getLabel(index);
		// Past the last case, e.g. getLabel(15), the default returns null, so the ring restarts at
		// 0.
		if (currentlabel == null) {
			index = 0;
			currentlabel = getLabel(index);
		}
		return currentlabel;
	}
	
	public Label prev() {
		currentlabel.recycle();
		index--;
		currentlabel = getLabel(index);
		// getLabel(-1) returns null, so index wraps to LABELS_COUNT - 1 = 14.
		if (currentlabel == null) {
			index = LABELS_COUNT - 1;
			currentlabel = getLabel(index);
		}
		return currentlabel;
	}

	/**
	 * Builds a fresh instance on every call and does not recycle the one it replaces.
	 */
	public Label current() {
		currentlabel = getLabel(index);
		return currentlabel;
	}
	
	/**
	 * The index order is not the class number order (index 0 is Label_6); any index outside 0..14
	 * returns null, which next and prev treat as the end of the ring.
	 */
	private Label getLabel(int i) {
		Label label;
		switch (i) {
		case 0: label = new Label_6(context, dMetrics, videoSize, removeViews); break;
		case 1: label = new Label_5(context, dMetrics, videoSize, removeViews); break;
		case 2: label = new Label_4(context, dMetrics, videoSize, removeViews); break;
		case 3: label = new Label_0(context, dMetrics, videoSize, removeViews); break;
		case 4: label = new Label_1(context, dMetrics, videoSize, removeViews); break;
		case 5: label = new Label_3(context, dMetrics, videoSize, removeViews); break;
		case 6: label = new Label_2(context, dMetrics, videoSize, removeViews); break;

		case 7: label = new Label_7(context, dMetrics, videoSize, removeViews); break;

		case 8: label = new Label_8(context, dMetrics, videoSize, removeViews); break;

		case 9: label = new Label_9(context, dMetrics, videoSize, removeViews); break;
			
		case 10: label = new Label_10(context, dMetrics, videoSize, removeViews); break;
			
		case 11: label = new Label_11(context, dMetrics, videoSize, removeViews); break;
			 
		case 12: label = new Label_12(context, dMetrics, videoSize, removeViews); break;
		case 13: label = new Label_13(context, dMetrics, videoSize, removeViews); break;
			

		case 14: label = new Label_14(context, dMetrics, videoSize, removeViews); break;
		default: label = null;
		}
		return label;
	}

}
