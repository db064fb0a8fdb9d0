/*
 * Boots LaunchActivity the way a device would, lets the main looper drain, then reports what the
 * launch screen offers in two ways. First it prints the text of every shown Button found in a
 * depth-first walk of the decor view. Then it draws the whole window into an ARGB bitmap and
 * writes it to target/start/launch.png.
 */
package org.brivovo.android.photobar;

import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The app's start: brings LaunchActivity up as a device would and shows what it offers. */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    // setup() runs the create, start and resume steps, and visible() attaches the window, so the
    // decor view gets measured and laid out.
    LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().visible().get();
    // Runs work posted to the main thread during startup so the screen is settled before it is
    // read.
    ShadowLooper.idleMainLooper();
    View root = activity.getWindow().getDecorView();
    assertNotNull(root);
    printButtons(root);
    // createBitmap rejects a zero width or height, so this depends on visible() having given the
    // decor view a real size.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    File png = new File("target/start/launch.png");
    // Makes target/start first; otherwise opening the output stream would fail on the missing
    // directory.
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Launch screen written to " + png.getAbsolutePath());
  }

  private static void printButtons(View view) {
    // isShown() is false when the view or any ancestor is not visible, so hidden buttons are
    // skipped.
    if (view instanceof Button && view.isShown()) {
      System.out.println("Button: " + ((Button) view).getText());
    }
    // A Button is not a ViewGroup, so only containers are descended, in child order.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printButtons(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
