/*
 * Sizes a column of image buttons and their scroll container to the screen height, using 60 dp
 * buttons with 2 dp gaps.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.util.DisplayMetrics;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

public class ViewUtils {

	public static void getButtonHeightFillScreenHeight(Context context, ScrollView scrollParent, ImageButton... imageButtons) {

		// convert the dp to pixel
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		float _1dp = displayMetrics.density;
		float devicePixelHeight = displayMetrics.heightPixels;
		float deviceDPHeight = displayMetrics.heightPixels / _1dp;

		int _2dpToDeviceResolusion;
		// The density is rounded up to a whole number before doubling, e.g. density 1.5 gives
		// (1+1)*2 = 4px, as does 2.0.
		if ((_1dp - (int) (_1dp)) == 0) {
			_2dpToDeviceResolusion = (int) _1dp * 2; // for integer _1dp
		} else {
			_2dpToDeviceResolusion = ((int) _1dp + 1) * 2; // for float _1dp
		}

		int _60dp = Math.round(60 * _1dp);
		int pixelsOfButton;

		// Slots of 62 dp fit on the screen. Exactly one more button than fits shrinks all buttons
		// to fill the height, e.g. 640 px at density 1 fits 10, so 11 buttons get (640 - 20) / 11
		// = 56 px. If all fit, each gets 60 dp; otherwise maxButtonsInHeight + 0.4 buttons fill
		// the screen.
		int maxButtonsInHeight = (int) (deviceDPHeight / 62);
		if (maxButtonsInHeight + 1 == imageButtons.length) {
			pixelsOfButton = (int) ((devicePixelHeight - _2dpToDeviceResolusion * (imageButtons.length - 1)) / imageButtons.length); // (devicePixelHeight - sum of paddings and margins)/amount of iamgeButtons
		} else if (maxButtonsInHeight >= imageButtons.length) {
			pixelsOfButton = _60dp;
		} else {
			pixelsOfButton = Math.round((devicePixelHeight - maxButtonsInHeight * _2dpToDeviceResolusion) / (maxButtonsInHeight + 0.4f));
		}

		for (ImageButton imageButton : imageButtons) {
			// Each button's parent must be a RelativeLayout with LinearLayout params, or these
			// casts throw ClassCastException.
			RelativeLayout parent = (RelativeLayout) imageButton.getParent();
			LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) parent.getLayoutParams();
			p.height = pixelsOfButton;
			parent.setLayoutParams(p);
		}

		// Container height is every button plus the gaps between them.
		int scrollParentHeight = imageButtons.length * pixelsOfButton + _2dpToDeviceResolusion * (imageButtons.length - 1);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) scrollParent.getLayoutParams();
		p.height = scrollParentHeight;
		scrollParent.setLayoutParams(p);
	}
}
