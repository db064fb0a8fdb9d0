/*
 * Follows a typed wish from the gallery screen's Wishes button through WishingsTextActivity and
 * WishingsPreviewActivity into the store, and on into the composed label. Each screen starts the
 * next for a result: request code Req.WISHINGS, then Req.WISHINGS_PREVIEW, with the wish carried
 * as a TIR array under "WISHINGS_IN_RECT_DEFAULT". Because the started screens are not run
 * automatically, each one is built from its recorded intent, and its result is handed back by hand
 * with receiveResult. Only the preview's Apply writes to TIR.TIR_Provider_xmas; later labels read
 * the wish back from there, and Back on either screen leaves it untouched. Twelve stored wishes
 * must also come back in their order.
 */
package org.brivovo.android.photobar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;

import org.brivovo.android.photobarxmas.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.annotation.Config;

/** Job 8: Wishes button → WishingsTextActivity → WishingsPreviewActivity → TIR_Provider_xmas → the composed label. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LabelFlow.LANDSCAPE)
public class WishesTest {
	/**
	 * The application context shared by every screen and by the TIR store here.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** The extras a screen's Wishes button sends: Label.putWishingExtras of the current label. */
	private Intent wishesIntent() {
		// Builds the label a screen would show first: a LabelIterator with a null argument and a
		// no-op Runnable, taking its current() label.
		Label label = new LabelIterator(app, app.getResources().getDisplayMetrics(), null, new Runnable() {
			@Override
			public void run() {
			}
		}).current();
		// Fills the intent with the same wish extras a screen's Wishes button sends for this
		// label.
		return label.putWishingExtras(new Intent(app, WishingsTextActivity.class));
	}

	private static TIR[] tirs(Intent intent) {
		// Converts the Parcelable[] extra into TIR[], reading the same key the store uses.
		return TIR.castArray(intent.getParcelableArrayExtra("WISHINGS_IN_RECT_DEFAULT"));
	}

	private String stored() {
		// The first stored wish's text, read straight from the store so it can be compared before
		// and after.
		return TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", app)[0].text;
	}

	@Test
	public void typedWishIsPreviewedResizedStoredAndComposed() throws Exception {
		// the gallery screen's Wishes button, with the extras of its current label
		PictureFromGalleryActivity gallery = LabelFlow.open(LabelFlow.pick(LabelFlow.picture("p.png", 300, 200, Color.RED, Color.BLUE))).get();
		gallery.findViewById(R.id.buttonWishings).performClick();
		// Takes the intent the gallery started off the shadow's queue, along with its request
		// code.
		ShadowActivity.IntentForResult wishes = shadowOf(gallery).getNextStartedActivityForResult();
		assertEquals(Req.WISHINGS, wishes.requestCode);
		// The recorded intent is used to build the text screen itself.
		ActivityController<WishingsTextActivity> text = Robolectric.buildActivity(WishingsTextActivity.class, wishes.intent).setup();
		((EditText) text.get().findViewById(R.id.editTextReview)).setText("Merry Christmas");
		text.get().findViewById(R.id.buttonWishingsApply).performClick();

		ShadowActivity.IntentForResult preview = shadowOf(text.get()).getNextStartedActivityForResult();
		assertEquals(Req.WISHINGS_PREVIEW, preview.requestCode);
		assertEquals(WishingsPreviewActivity.class.getName(), preview.intent.getComponent().getClassName());
		// Every rect in the preview's array carries the typed text.
		for (TIR t : tirs(preview.intent)) {
			assertEquals("Merry Christmas", t.text);
		}
		// The font size before Plus is pressed, kept for comparison with what gets stored.
		float size = tirs(preview.intent)[0].fontSize;

		Activity p = Robolectric.buildActivity(WishingsPreviewActivity.class, preview.intent).setup().get();
		p.findViewById(R.id.buttonTextSizePlus).performClick();
		p.findViewById(R.id.buttonWishingsApply).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertTrue(p.isFinishing());
		// Preview Apply wrote to the store, and the larger font size there shows the Plus press
		// was kept.
		TIR[] saved = TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", app);
		assertEquals("Merry Christmas", saved[0].text);
		assertTrue(saved[0].fontSize > size);

		// Delivers the preview's OK result to the text screen, which then finishes with OK itself.
		shadowOf(text.get()).receiveResult(preview.intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(text.get()).getResultCode());
		assertTrue(text.get().isFinishing());

		// the gallery screen takes the stored wish into its label, which composes with it
		shadowOf(gallery).receiveResult(wishes.intent, Activity.RESULT_OK, shadowOf(text.get()).getResultIntent());
		// Composes the gallery's label; LabelFlow.composed is the intent that composing produced.
		LabelFlow.apply(gallery);
		assertEquals("Merry Christmas", TIR.castArray(LabelFlow.composed.getParcelableArrayExtra("P_wishingsInRect"))[0].text);

		// The next label reads the wish back through Label.setWishings, and its screen shows it.
		Intent next = wishesIntent();
		// A fresh label picks up the stored wish in its extras.
		assertEquals("Merry Christmas", tirs(next)[0].text);
		WishingsTextActivity again = Robolectric.buildActivity(WishingsTextActivity.class, next).setup().get();
		// The text screen opened for that label shows the stored wish in its edit field.
		assertEquals("Merry Christmas", ((EditText) again.findViewById(R.id.editTextReview)).getText().toString());
	}

	@Test
	public void moreThanTenWishesComeBackInTheirOrder() {
		// Twelve entries reach two-digit indices, so 10 and 11 must come back after 9.
		TIR[] wishes = new TIR[12];
		for (int i = 0; i < wishes.length; i++) {
			wishes[i] = new TIR();
			wishes[i].text = "wish " + i;
		}
		TIR.TIR_Provider_xmas.putTIR(wishes, TIR.WISHINGS_IN_RECT_DEFAULT, app);
		TIR[] back = TIR.TIR_Provider_xmas.getTIR(TIR.WISHINGS_IN_RECT_DEFAULT, app);
		assertEquals(wishes.length, back.length);
		for (int i = 0; i < back.length; i++) {
			assertEquals("wish " + i, back[i].text);
		}
	}

	@Test
	public void backOnEitherScreenChangesNothing() {
		WishingsTextActivity text = Robolectric.buildActivity(WishingsTextActivity.class, wishesIntent()).setup().get();
		// A snapshot of the stored wish, compared at the end.
		String before = stored();
		((EditText) text.findViewById(R.id.editTextReview)).setText("Happy New Year");
		text.findViewById(R.id.buttonWishingsApply).performClick();
		ShadowActivity.IntentForResult preview = shadowOf(text).getNextStartedActivityForResult();

		Activity p = Robolectric.buildActivity(WishingsPreviewActivity.class, preview.intent).setup().get();
		// Back on the preview finishes with RESULT_CANCELED and no data.
		p.findViewById(R.id.buttonWishingsBack).performClick();
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		shadowOf(text).receiveResult(preview.intent, Activity.RESULT_CANCELED, null);
		// A cancelled preview leaves the text screen open for another try.
		assertFalse(text.isFinishing());

		text.findViewById(R.id.buttonWishingsBack).performClick();
		assertTrue(text.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(text).getResultCode());
		// Neither Back pressed Apply on the preview, so the store is unchanged.
		assertEquals(before, stored());
	}
}
