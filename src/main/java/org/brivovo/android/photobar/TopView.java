/*
 * Base for the views that draw TOP texts over a bitmap, each supplying recycle and setTexts.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.os.Build;
import android.view.View;

public abstract class TopView extends View {
	protected static int OUT_OF_FRAME_COVER_COLOR = 0xFF000000;

	public TopView(Context context) {
		super(context);
		// On API levels 11 through 15 this view renders in a software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	public abstract void recycle();

	public abstract void setTexts(Object[][] textLists);

}
