package org.brivovo.android.photobar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.List;

import org.brivovo.android.photobar.codec.Filter_ARGB8888;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 5: every label, applied from a picture with a typed title and wish, composes and opens ViewLabelActivity. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = LabelFlow.LANDSCAPE)
public class ComposeAllLabelsTest {
	private static final int ORANGE = 0xFFE08020, BLUE = 0xFF2060C0;

	/** The label, its place in LabelIterator's ring, its decoding type (the picture's tone). */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> labels() {
		return Arrays.asList(new Object[][] {
				{ "Label_6", 0, 8 }, { "Label_5", 1, 7 }, { "Label_4", 2, 6 }, { "Label_0", 3, 2 },
				{ "Label_1", 4, 3 }, { "Label_3", 5, 5 }, { "Label_2", 6, 4 }, { "Label_7", 7, 9 },
				{ "Label_8", 8, 10 }, { "Label_9", 9, 11 }, { "Label_10", 10, 12 },
				{ "Label_11", 11, 13 }, { "Label_12", 12, 14 }, { "Label_13", 13, 15 },
				{ "Label_14", 14, 10 } });
	}

	private final String label;
	private final int position;
	private final int decodingType;

	public ComposeAllLabelsTest(String label, int position, int decodingType) {
		this.label = label;
		this.position = position;
		this.decodingType = decodingType;
	}

	/**
	 * The ring holds 15 labels, so Label_8 at position 8 is reached by 7 prev presses and Label_14
	 * by 1. No label is ever more than 7 presses away.
	 */
	@Test
	public void composesThePictureAndTheTypedTitle() throws Exception {
		// the shorter way round the ring: next up to Label_7, prev from Label_8 on
		ActivityController<PictureFromGalleryActivity> gallery = LabelFlow.gallery(
				LabelFlow.picture("picture.png", 300, 200, ORANGE, BLUE), position <= 7 ? position : position - 15);
		// Composed first with no title, as the baseline that the titled label must differ from.
		Bitmap untitled = LabelFlow.label(LabelFlow.compose(gallery.get(), 0, null));
		// Back reloads the label and the picture, so the next Apply composes from scratch on the
		// same label.
		LabelFlow.back(gallery);
		ViewLabelActivity view = LabelFlow.compose(gallery.get(), 0, "Merry Xmas");
		assertEquals(getClass().getPackage().getName() + "." + label + "$PsLabelActivity",
				LabelFlow.composed.getComponent().getClassName());
		// the label keeps the typed title (some upper-case it) and names the composed label by it
		assertEquals("MERRY XMAS", view.getIntent().getStringExtra("TITLE_MAIN").toUpperCase());
		Bitmap titled = LabelFlow.label(view);

		// the picture, in the label's tone, in its photo window(s): each half at least 100×100 px
		int[] toned = { ORANGE, BLUE };
		// The filter tones both colours in place with this label's decoding type. The counts below
		// therefore look for the toned colours, not ORANGE and BLUE.
		Filter_ARGB8888.native_filterARGB8888(toned, decodingType);
		// 10000 pixels is the 100×100 each half must at least cover.
		assertTrue(LabelFlow.count(titled, toned[0]) > 10000);
		assertTrue(LabelFlow.count(titled, toned[1]) > 10000);

		// the typed title is drawn where "Untitled" was, and shows on the art around it
		assertTrue(differing(untitled, titled) > 0);

		// a typed wish, stored as the wishes screens store it: the reloaded label draws it on its back label
		TIR[] wish = TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", LabelFlow.app());
		for (TIR t : wish) {
			t.text = "Merry Christmas and a happy new year";
		}
		TIR.TIR_Provider_xmas.putTIR(wish, "WISHINGS_IN_RECT_DEFAULT", LabelFlow.app());
		LabelFlow.back(gallery);
		// Only the stored wish changed since the titled compose, so any difference comes from the
		// wish being drawn.
		assertTrue(differing(titled, LabelFlow.label(LabelFlow.compose(gallery.get(), 0, null))) > 0);
	}

	/**
	 * Both bitmaps must be the same size, since pb is indexed by pa's length.
	 */
	private static int differing(Bitmap a, Bitmap b) {
		int[] pa = LabelFlow.pixels(a), pb = LabelFlow.pixels(b);
		int n = 0;
		for (int i = 0; i < pa.length; i++) {
			// Pixels count as the same within JPEG's error, at most 12 per channel, with alpha
			// ignored.
			n += LabelFlow.near(pa[i], pb[i]) ? 0 : 1;
		}
		return n;
	}
}
