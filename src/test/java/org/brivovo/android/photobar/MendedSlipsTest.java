/*
 * Two Robolectric checks. The first fits "Merry Christmas" to a 5-unit straight path with
 * DrawUtils.getTitleTextSize, then measures the text at that size times scaleText and expects it
 * to fill between 80% and 100% of 0.9 of the path. The second binds a Messenger on its own
 * HandlerThread in place of BufferService. That Messenger answers message 5 with a server port and
 * a byte count, then streams the bytes in growing pieces.
 * ProcessLabelActivity.getARGBarrayFromBuffer must hand the task the same ints.
 */
package org.brivovo.android.photobar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextPaint;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two mended slips that gave wrong results: title fitting with scaleText, split pixels. */
@RunWith(RobolectricTestRunner.class)
public class MendedSlipsTest {

  @Test
  public void titleIsFittedAtItsScaledSize() {
    TOP title = new TOP();
    title.x3 = 5f; // a straight path 5 units long
    title.text = "Merry Christmas";
    title.typeface = "Arsis.ttf";
    title.scaleText = 0.6f;
    title.scaleFontX = 1f;
    // The 0.9f passed here is the same factor the assertion applies to the path length below.
    float size = DrawUtils.getTitleTextSize(RuntimeEnvironment.getApplication(), title, 3f, 0.9f);

    TextPaint paint = new TextPaint();
    // Both lengths are taken in the same 10000-times units, so size alone would come out near 60%
    // of the path when scaleText is 0.6.
    paint.setTextSize(size * 10000 * title.scaleText);
    float textLength = paint.measureText(title.text);
    float pathLength = 5f * 10000 * 0.9f;
    // fitted as drawn (fontSize * scaleText): close to the path, not 60% of it
    assertTrue(textLength + " of " + pathLength, textLength <= pathLength && textLength > 0.8f * pathLength);
  }

  /** Stands for BufferService: answers the request with a port that sends the pixels in odd pieces. */
  @Test
  public void pixelsSplitAcrossReadsArriveWhole() throws Exception {
    final int[] pixels = {0x11223344, 0x55667788, 0x99AABBCC, 0xDDEEFF00, 0x01020304, 0xF0E0D0C0, 0x0A0B0C0D};
    final byte[] bytes = new byte[pixels.length * 4];
    for (int i = 0; i < bytes.length; i++) {
      // Each int is laid out high byte first: for i = 1 the shift is 16, so the byte is 0x22, and
      // the cast keeps only the low 8 bits.
      bytes[i] = (byte) (pixels[i / 4] >>> (24 - 8 * (i % 4)));
    }
    final ServerSocket server = new ServerSocket(0);
    HandlerThread serviceThread = new HandlerThread("buffer");
    serviceThread.start();
    Messenger service = new Messenger(new Handler(serviceThread.getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what != 5) return;
        try {
          // arg1 carries the port and arg2 carries the byte count, 28 for seven ints.
          msg.replyTo.send(Message.obtain(null, 6, server.getLocalPort(), bytes.length));
          try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
            // The pieces are 3, 5, 7, 9 and then the last 4 bytes, starting at 0, 3, 8, 15 and 24.
            // The 50 ms sleeps make the reader see them across several reads.
            for (int from = 0, piece = 3; from < bytes.length; from += piece, piece += 2) {
              out.write(bytes, from, Math.min(piece, bytes.length - from));
              out.flush();
              Thread.sleep(50);
            }
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName(RuntimeEnvironment.getApplication(), BufferService.class), service.getBinder());

    ProcessLabelActivity activity = Robolectric.buildActivity(ProcessLabelActivity.class).get();
    final int[][] received = new int[1][];
    final CountDownLatch done = new CountDownLatch(1);
    // The overridden doInBackground only captures the array the activity assembled and releases
    // the latch.
    activity.getARGBarrayFromBuffer(42, new ComposeLabelAsyncTask(activity, "t") {
      @Override
      protected Bundle doInBackground(Object... data) {
        received[0] = (int[]) data[0];
        done.countDown();
        return null;
      }
    });
    // Each round idles the main looper so replies handled there run, then waits up to 100 ms, for
    // about 10 seconds in all.
    for (int i = 0; i < 100 && done.getCount() > 0; i++) {
      shadowOf(android.os.Looper.getMainLooper()).idle();
      done.await(100, TimeUnit.MILLISECONDS);
    }
    server.close();
    serviceThread.quit();
    assertArrayEquals(pixels, received[0]);
  }
}
