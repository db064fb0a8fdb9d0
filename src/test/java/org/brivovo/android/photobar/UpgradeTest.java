package org.brivovo.android.photobar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import org.brivovo.android.photobar.billing.util.IabHelper;
import org.brivovo.android.photobarxmas.R;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 and 2: the launch screen and the upgrade, unpaid and with a test-owned SKU. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {

  @After
  public void storeOwnsNothing() {
    IabHelper.clearOwnedSkus();
  }

  @Test
  public void unpaidStaysLockedAfterIAgree_testOwnedSkuUnlocks() {
    ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
    LaunchActivity launch = controller.get();
    // Lets callbacks posted during setup run before the first lock check.
    shadowOf(Looper.getMainLooper()).idle();
    assertUnlocked(launch, false);

    agreeToUpgrade(launch);
    assertUnlocked(launch, false);
    // Closing the dialog alone does not mark the screen purchased.
    assertFalse(launch.isPurchased());

    // With this SKU owned, the same agree path now ends unlocked.
    IabHelper.setOwnedSku("advanced_labels_xmas");
    agreeToUpgrade(launch);
    assertUnlocked(launch, true);
    // The purchase is also written to the PURCHASE_SHARED_PREF preferences under
    // PURCHASE_IS_PURCHASED.
    assertTrue(launch.getSharedPreferences(PhotoBarApplication.PURCHASE_SHARED_PREF, Context.MODE_PRIVATE)
        .getBoolean(PhotoBarApplication.PURCHASE_IS_PURCHASED, false));

    // the purchase state is read again on resume, and a new start finds the purchase at the store
    controller.pause().resume();
    // Same instance after pause and resume: still unlocked.
    assertUnlocked(launch, true);
    // A brand-new instance has to reach the same state on its own start.
    LaunchActivity again = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    assertUnlocked(again, true);
  }

  private static void agreeToUpgrade(LaunchActivity launch) {
    launch.findViewById(R.id.buttonUpgrade).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.findViewById(R.id.dialogButtonIagree).performClick();
    // Runs the dialog dismissal and the store answer posted to the main looper before the dialog
    // is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
  }

  private static void assertUnlocked(LaunchActivity launch, boolean unlocked) {
    // Unlocked means the upgrade button and its separator are GONE and the pro label is VISIBLE;
    // locked is the exact reverse.
    assertEquals(unlocked ? View.GONE : View.VISIBLE, launch.findViewById(R.id.buttonUpgrade).getVisibility());
    assertEquals(unlocked ? View.GONE : View.VISIBLE, launch.findViewById(R.id.separate_line_upgrade).getVisibility());
    assertEquals(unlocked ? View.VISIBLE : View.GONE, launch.findViewById(R.id.photo_bar_label_pro).getVisibility());
  }
}
