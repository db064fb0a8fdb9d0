package org.brivovo.android.photobar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.brivovo.android.photobarxmas.R;

/**
 * Subclasses supply doInBackground; its Bundle carries the main title text (later used as the
 * saved file's name) under PRM_LABEL_TITLE and the availability flag under PRM_IS_AVAILABLE, and
 * a null Bundle just closes the activity.
 */
public abstract class ComposeLabelAsyncTask extends AsyncTask<Object, Void, Bundle> {
	private Activity activity;
	private boolean saveFailed;

	public static final String PRM_LABEL_TITLE = "PRM_FILE_NAME", PRM_IS_AVAILABLE = "PRM_IS_AVAILABLE";

	public ComposeLabelAsyncTask(Activity activity, String titleMain) {
		this.activity = activity;
	}

	/**
	 * runs on the UI thread before {@link #doInBackground}.
	 * 
	 * @see #onPostExecute
	 * @see #doInBackground
	 */
	@Override
	protected void onPreExecute() {

	}

	@Override
	protected void onPostExecute(Bundle result) {
		// A null result means composing failed, so nothing is shown and the activity closes. So
		// does a label saveBitmap could not write, with the storage error ViewLabelActivity shows.
		if (result == null || saveFailed) {
			if (saveFailed) {
				Toast.makeText(activity.getApplicationContext(), R.string.sd_card_is_not_available,
						Toast.LENGTH_LONG).show();
			}
			activity.finish();
		} else {
			final String labelTitle = result.getString(PRM_LABEL_TITLE);
			final boolean isAvailable = result.getBoolean(PRM_IS_AVAILABLE);
			// If the activity is already finishing nobody will view the result; a file named by the
			// title, if one exists, is deleted.
			if (activity.isFinishing()) {
				if (labelTitle != null) {
					final File f = new File(labelTitle);
					if (f.exists()) {
						f.delete();
					}
				}
			} else {
				final Intent intent = new Intent();
				intent.setClass(activity.getApplicationContext(), ViewLabelActivity.class);
				// NEW_TASK is needed because the activity is started from the application context,
				// not from the activity itself.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Prm.TITLE_MAIN, labelTitle);
				intent.putExtra("IS_AVAILABLE", isAvailable);
				intent.putExtra(ViewLabelActivity.SAVE_OPTION, true);
				Logger.e("START ACTIVITY ViewLabelActivity");
				activity.getApplicationContext().startActivity(intent);
				activity.finish();
				// Dropping the reference lets the finished activity and its bitmaps be collected;
				// any later call on this task that touches activity would then throw.
				activity = null;
				System.gc();
			}
		}
	}

	protected void saveBitmap(Bitmap bmp) {
		FileOutputStream fos = null;
		try {
			// Always writes to the same private file name, so each save overwrites the previous
			// label bitmap.
			fos = activity.openFileOutput(Label.TEMP_BITMAP_NAME, Context.MODE_PRIVATE);
			// compress answers false when the stream could not be written, e.g. on a full disk
			if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
				throw new IOException("The label could not be written");
			}
			fos.flush();
			fos.close();
			// Nulling fos after a successful close keeps the finally block from closing it a
			// second time.
			fos = null;
		} catch (IOException e) {
			e.printStackTrace();
			saveFailed = true;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * @param wishings
	 *          - wishing to draw
	 * @param wishingsTypefaceAssetsFile
	 *          - typeface file name in the assets
	 * @param x
	 *          - the X coordinate of the left side of the text
	 * @param y
	 *          - the Y coordinate of the top of the text
	 * @param wishingsWidth
	 *          - the desired width of text
	 * @param wishingsMaxHeight
	 *          - the max height of text. If the real height of text is big, font size will be decreased
	 * @param wishingsTextColor
	 *          - the color of text
	 * @param wishingsStartFontSize
	 *          - the initial font size, will be decreased in case of wishingsMaxHeight less than real height
	 * @param canvas
	 *          canvas to draw
	 */
	protected void drawWishing(final String wishings, final String wishingsTypefaceAssetsFile, final float x,
	                           final float y, final int wishingsWidth, final float wishingsMaxHeight, final int wishingsTextColor,
	                           final float wishingsStartFontSize, final Canvas canvas, final Context context) {
		TextPaint mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		float wishingsFontSize = wishingsStartFontSize;
		mTextPaint.setTextSize(wishingsFontSize);
		mTextPaint.setColor(wishingsTextColor);
		final Typeface tf = Typeface.createFromAsset(context.getAssets(), wishingsTypefaceAssetsFile);
		mTextPaint.setTypeface(tf);
		StaticLayout mTextLayout = new StaticLayout(wishings, mTextPaint, wishingsWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		Logger.e("", "height = " + mTextLayout.getHeight());
		// Shrinks by a fixed 0.3 per pass until the wrapped text fits; e.g. from 20 to 14 takes 20
		// passes, each rebuilding the layout. If even a near-zero size cannot fit, the size goes
		// negative and the loop does not stop.
		while (mTextLayout.getHeight() > wishingsMaxHeight) {
			wishingsFontSize -= 0.3f;
			mTextPaint.setTextSize(wishingsFontSize);
			mTextLayout = new StaticLayout(wishings, mTextPaint, wishingsWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
			Logger.e("", "height = " + mTextLayout.getHeight() + " " + wishingsFontSize);
		}
		canvas.save();
		canvas.translate(x, y);
		mTextLayout.draw(canvas);
		canvas.restore();
	}


	protected void drawSecureWatermark(final boolean isAvailable, final Context context, final Canvas canvas, final float pcm) {
		//waterMark
		if (!isAvailable) {
			Paint	mTextPaint = new Paint();
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextSize((int) (0.62 * pcm));
			mTextPaint.setColor(0x70000000);
			canvas.save();
			// Coordinates below are in pcm units on a canvas rotated 45 degrees counter-clockwise;
			// x starts at -16 so the rotated rows still cover the left part of the image.
			canvas.rotate(-45);
			float h = 29;
			float w = 18;
			float pixelsInMillimeters = 0.7f;
			float horizontalPixelsStep = 3.6f;
			// Rows every 0.7 units from 0 to 29 and columns every 3.6 units from -16 to 18 give
			// about 42 x 10 text draws.
			for (float y = 0; y < h; y += pixelsInMillimeters) {
				for (float x = -4.0F * 4; x < w; x += horizontalPixelsStep) {
					canvas.drawText("PHOTO BAR", x * pcm, y * pcm, mTextPaint);
				}
			}
			canvas.restore();
		}
	}

}
