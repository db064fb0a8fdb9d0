/*
 * Composes labels through LabelFlow.composeFromPicture, then presses ViewLabelActivity's Save,
 * Send and Delete buttons. It checks the results as files in the "Photo Bar" folder of external
 * storage, as toasts, and as the share chooser the screen starts. The label chosen with 0, 0 saves
 * freely, while the one chosen with 1, 0 is paid: it stays watermarked and routes Save and Send to
 * the upgrade dialog until IabHelper owns the SKU. External storage is marked mounted before each
 * run and owned SKUs are cleared after, so every run starts from the same state.
 */
package org.brivovo.android.photobar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.time.Duration;
import org.brivovo.android.photobar.billing.util.IabHelper;
import org.brivovo.android.photobarxmas.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.annotation.Config;

/** Job 6: a composed label is saved, sent and deleted; a paid label stays locked while unpaid. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = LabelFlow.LANDSCAPE)
public class ViewLabelTest {

  @Before
  public void storageMounted() {
    // Keeps the storage state from refusing a save, so the unwritable-label case fails only
    // because of its file name.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  @After
  public void storeOwnsNothing() {
    IabHelper.clearOwnedSkus();
  }

  @Test
  public void saveTwiceSendAndDelete() throws Exception {
    // Label 0, 0 needs no purchase, unlike the 1, 0 label in the paid case below.
    ViewLabelActivity view = LabelFlow.composeFromPicture(
        LabelFlow.picture("p.png", 300, 200, Color.RED, Color.BLUE), 0, 0, "Happy New Year!");
    File dir = new File(Environment.getExternalStorageDirectory(), "Photo Bar");

    view.findViewById(R.id.buttonSave).performClick();
    // The file name comes from the title lowercased with spaces and punctuation dropped: "Happy
    // New Year!" gives happynewyear.jpg.
    assertTrue(new File(dir, "happynewyear.jpg").isFile());
    assertEquals(view.getString(R.string.label_was_saved), ShadowToast.getTextOfLatestToast());

    // the same label viewed again is saved under the next free name, then sent
    ViewLabelActivity again = Robolectric.buildActivity(ViewLabelActivity.class, view.getIntent()).setup().get();
    // Send on a second screen saves first, and since happynewyear.jpg is taken the next free name
    // gets a (1) suffix.
    again.findViewById(R.id.buttonSend).performClick();
    File second = new File(dir, "happynewyear(1).jpg");
    assertTrue(second.isFile());
    // The chooser wraps the real share intent in EXTRA_INTENT, and its EXTRA_STREAM uri must point
    // at the file just written.
    Intent chooser = shadowOf(again).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(second.getPath(), ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

    again.findViewById(R.id.buttonDelete).performClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    // The negative answer keeps the file; idleFor runs any delayed work before that is checked.
    ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue(second.isFile());
    again.findViewById(R.id.buttonDelete).performClick();
    // The positive answer deletes the file and finishes the screen.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertFalse(second.exists());
    assertTrue(again.isFinishing());
  }

  @Test
  public void labelThatCannotBeWrittenIsNeitherSavedNorSent() throws Exception {
    // a title longer than a file name may be: its file can't be made
    ViewLabelActivity view = LabelFlow.composeFromPicture(
        LabelFlow.picture("p.png", 300, 200, Color.RED, Color.BLUE), 0, 0, "Merry Christmas and a Happy New Year ".repeat(9));
    // The title repeats 30 letters nine times, giving a 270-letter name plus ".jpg", 274
    // characters, past the usual 255-byte file name limit.
    view.findViewById(R.id.buttonSave).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The failed write is reported with the same toast as missing storage.
    assertEquals(view.getString(R.string.sd_card_is_not_available), ShadowToast.getTextOfLatestToast());
    view.findViewById(R.id.buttonSend).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Since nothing could be written, Send starts no activity.
    assertNull(shadowOf(view).getNextStartedActivity());
  }

  @Test
  public void paidLabelStaysLockedUntilPurchased() throws Exception {
    ViewLabelActivity view = LabelFlow.composeFromPicture(
        LabelFlow.picture("p.png", 300, 200, Color.RED, Color.BLUE), 1, 0, "Locked");
    File dir = new File(Environment.getExternalStorageDirectory(), "Photo Bar");
    // A visible watermark marks the paid label as still locked.
    assertEquals(View.VISIBLE, view.findViewById(R.id.watermark).getVisibility());
    view.findViewById(R.id.buttonSave).performClick();
    view.findViewById(R.id.buttonSend).performClick();
    // Both Save and Send lead to the upgrade dialog, and neither writes locked.jpg or starts a
    // share.
    Dialog upgrade = ShadowDialog.getLatestDialog();
    assertTrue(upgrade.isShowing());
    assertTrue(upgrade.findViewById(R.id.dialogButtonIagree) != null);
    assertFalse(new File(dir, "locked.jpg").exists());
    assertNull(shadowOf(view).getNextStartedActivity());

    // I agree: the store answers unpaid, nothing unlocks
    upgrade.findViewById(R.id.dialogButtonIagree).performClick();
    // Gives the store's unpaid answer time to arrive on the main looper.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertFalse(view.isPurchased());
    assertEquals(View.VISIBLE, view.findViewById(R.id.watermark).getVisibility());

    // with the SKU owned, the screen caches the purchase and unlocks
    IabHelper.setOwnedSku("advanced_labels_xmas");
    // A new screen reads the purchase during setup; the lambda yields null until isPurchased turns
    // true, and LabelFlow.await keeps waiting on null.
    ViewLabelActivity bought = Robolectric.buildActivity(ViewLabelActivity.class, view.getIntent()).setup().get();
    LabelFlow.await(() -> bought.isPurchased() ? true : null);
    // Once purchased, both the watermark and the ad view are GONE.
    assertEquals(View.GONE, bought.findViewById(R.id.watermark).getVisibility());
    assertEquals(View.GONE, bought.findViewById(R.id.adView).getVisibility());
    bought.findViewById(R.id.buttonSave).performClick();
    // With the purchase in place, Save writes the file for the title "Locked".
    assertTrue(new File(dir, "locked.jpg").isFile());
  }
}
