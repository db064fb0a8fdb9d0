package org.brivovo.android.photobar;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 7: the typed title reaches the composed label, the next label and the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LabelFlow.LANDSCAPE)
public class TitleTest {

  @Test
  public void typedTitlePersistsAndEmptyOrBlankGivesUntitled() throws Exception {
    Uri picture = LabelFlow.picture("p.png", 300, 200, Color.RED, Color.BLUE);
    PictureFromGalleryActivity gallery = LabelFlow.open(LabelFlow.pick(picture)).get();
    LabelFlow.title(gallery, "Snow Party");
    LabelFlow.step(gallery, 2);
    // Lower-cased so only the words are checked, not the casing the label gives them.
    assertEquals("snow party", titleOf(LabelFlow.apply(gallery)).toLowerCase());

    // the next start reads it back, and an empty title gives "untitled"
    gallery = LabelFlow.open(LabelFlow.pick(picture)).get();
    // The stored title keeps the typed casing, and element 0 holds the last one.
    assertEquals("Snow Party", TOP.TOP_Provider_xmas.getTOP(TOP.TITLE_MAIN_DEFAULT, LabelFlow.app())[0].text);
    LabelFlow.title(gallery, "");
    assertEquals("untitled", titleOf(LabelFlow.apply(gallery)).toLowerCase());
    // so does a title of spaces, which the labels' first-letter art can't take
    gallery = LabelFlow.open(LabelFlow.pick(picture)).get();
    LabelFlow.title(gallery, "   ");
    // A title of only spaces counts as empty.
    assertEquals("untitled", titleOf(LabelFlow.apply(gallery)).toLowerCase());
  }

  @Test
  public void moreThanTenTitlesComeBackInTheirOrder() {
    // Twelve entries so the indices reach two digits; the order must hold past index 9.
    TOP[] titles = new TOP[12];
    for (int i = 0; i < titles.length; i++) {
      titles[i] = new TOP();
      titles[i].text = "title " + i;
    }
    TOP.TOP_Provider_xmas.putTOP(titles, TOP.TITLE_MAIN_DEFAULT, LabelFlow.app());
    TOP[] back = TOP.TOP_Provider_xmas.getTOP(TOP.TITLE_MAIN_DEFAULT, LabelFlow.app());
    assertEquals(titles.length, back.length);
    for (int i = 0; i < back.length; i++) {
      assertEquals("title " + i, back[i].text);
    }
  }

  /**
   * The composed title travels in the "TITLE_MAIN" extra of the ViewLabelActivity intent.
   */
  private static String titleOf(ViewLabelActivity view) {
    return view.getIntent().getStringExtra("TITLE_MAIN");
  }
}
