package org.brivovo.android.photobar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The camera and gallery screens lay each label's main art over the preview (or the picture): the art is scaled by its own
 * size, the preview rect by the label's fixed layout. The art must be transparent inside that rect and opaque just
 * outside it, so that the preview shows in the label's window and nowhere else.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LabelFlow.LANDSCAPE)
public class LabelArtWindowTest {
	/** Art pixels kept clear of the rect's edges: the layout rounds the rect to even screen pixels. */
	private static final int MARGIN = 8;

	@Test
	public void eachLabelsArtIsTransparentInsideThePreviewRectAndOpaqueJustOutside() {
		// The ring is walked on the same display metrics the screens lay out by.
		Application app = RuntimeEnvironment.getApplication();
		DisplayMetrics screen = app.getResources().getDisplayMetrics();
		LabelIterator ring = new LabelIterator(app, screen, null, () -> {
		});
		Set<String> seen = new HashSet<>();
		Label label = ring.current();
		// 15 steps go once round the ring. The set of class names checks that no label repeats
		// before the end.
		for (int i = 0; i < 15; i++) {
			if (i > 0) {
				label = ring.next();
			}
			String name = label.getClass().getSimpleName();
			seen.add(name);
			Bitmap art = CommonUtils.getRawBitmap(app, label.P_rawResourceMainLabel);
			int w = art.getWidth(), h = art.getHeight();
			// The art is fitted inside the screen and centred. For example, 1000×500 art on an
			// 800×480 screen gives scale 0.8, drawn at 800×400 with artX 0 and artY 40.
			double scale = Math.min((double) screen.widthPixels / w, (double) screen.heightPixels / h);
			int artX = (screen.widthPixels - (int) (w * scale)) / 2, artY = (screen.heightPixels - (int) (h * scale)) / 2;
			// the preview rect in the art's own pixels
			int left = (int) Math.round((label.getVideoDisplayFrame_X() - artX) / scale);
			// Screen coordinates become art pixels by subtracting the art's offset and then
			// dividing by the scale.
			int top = (int) Math.round((label.getVideoDisplayFrame_Y() - artY) / scale);
			int right = left + (int) Math.round(label.getVideoDisplayFrame_W() / scale);
			int bottom = top + (int) Math.round(label.getVideoDisplayFrame_H() / scale);
			// A rect may overhang the art by up to MARGIN, because of the layout's rounding.
			assertTrue(name + " preview rect lies on its art", left >= -MARGIN && top >= -MARGIN && right <= w + MARGIN && bottom <= h + MARGIN);

			// Only the inner part, MARGIN clear of every edge and clamped to the art, must be
			// fully transparent.
			for (int y = Math.max(top + MARGIN, 0); y < Math.min(bottom - MARGIN, h); y++) {
				for (int x = Math.max(left + MARGIN, 0); x < Math.min(right - MARGIN, w); x++) {
					assertEquals(name + " at " + x + "," + y, 0, Color.alpha(art.getPixel(x, y)));
				}
			}
			// The probes run MARGIN outside each edge. Points that fall off the art are skipped by
			// opaque().
			for (int x = left; x < right; x++) {
				opaque(name, art, x, top - MARGIN);
				opaque(name, art, x, bottom + MARGIN);
			}
			for (int y = top; y < bottom; y++) {
				opaque(name, art, left - MARGIN, y);
				opaque(name, art, right + MARGIN, y);
			}
			// Each label's art is decoded afresh, so it is freed before the next one.
			art.recycle();
		}
		assertEquals(15, seen.size());
	}

	/** Opaque where the point still lies on the art; beyond its edges nothing is drawn. */
	private static void opaque(String name, Bitmap art, int x, int y) {
		if (x >= 0 && y >= 0 && x < art.getWidth() && y < art.getHeight()) {
			assertEquals(name + " at " + x + "," + y, 255, Color.alpha(art.getPixel(x, y)));
		}
	}
}
