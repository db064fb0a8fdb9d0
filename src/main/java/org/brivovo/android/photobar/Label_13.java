/*
 * Defines one label layout and the activity that renders it into a finished image. The constructor
 * fills the inherited layout fields: label rectangles and text positions in units that are later
 * multiplied by PCM, the raw image resources, and the descriptors for title and path text. Each
 * descriptor set also gets a "Draw" copy shifted by its label's origin. The constructor then works
 * out the on-screen preview frame and a white under-picture bitmap, and builds a TopView_13 from
 * them. PsLabelActivity builds a background task that takes a captured ARGB pixel array, mirrors
 * it for the front camera, rotates it, draws the photo, the three label images and their texts
 * onto a square canvas, saves the result, and returns a bundle. recycle() frees the under-picture
 * bitmap and the top view, and after that isRecycled() reports true.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.File;

import org.brivovo.android.photobarxmas.R;

public class Label_13 extends Label {

	/**
	 * Composes the final label image off the UI thread; onCreate only builds the task and hands
	 * it, with PA_cookie, to getARGBarrayFromBuffer.
	 */
	public static class PsLabelActivity extends ProcessLabelActivity {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			ComposeLabelAsyncTask task = new ComposeLabelAsyncTask(this, _title) {
				@Override
				protected Bundle doInBackground(Object... pData) {
					Bundle bundle = null;

					// The same isFinishing check is repeated between drawing stages, so a closing
					// activity stops the work early instead of finishing and saving a label.
					if (isFinishing()) {
						return null;
					}
					Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

					Context _context = getApplicationContext();

					// The local copy is used for the canvas size and the footer text; the other
					// positions read PCM directly.
					float _PCM = Label.PCM;
					{
						int[] _argb = (int[]) pData[0];
						// The array must hold at least width times height ints, or createBitmap
						// throws.
						Bitmap framePhotoBmp = Bitmap.createBitmap(_argb, P_photo_argb_W, P_photo_argb_H, Bitmap.Config.ARGB_8888);
						if (_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							// The matrix is row-major, and its first row negates x, giving a
							// horizontal flip. createBitmap shifts the transformed bounds back
							// into the new bitmap, so the negative x range is not cut off.
							float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
							Matrix matrix = new Matrix();
							Matrix matrixMirrorY = new Matrix();
							matrixMirrorY.setValues(mirrorY);
							matrix.postConcat(matrixMirrorY);
							framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), matrix, true);
						}

						// clear directory
						// Deletes every file in the app's private files directory, not only
						// earlier label output, before the new label is saved.
						for (String file : _context.fileList()) {
							// fileList returns bare names, so the files directory path is put in
							// front of each name; a failed delete is only logged and the loop goes
							// on.
							file = _context.getFilesDir().getAbsolutePath() + File.separator + file;
							boolean deleteResult = new File(file).delete();
							Logger.e("", "path: " + file + " " + deleteResult);
						}

						// clear memory
						_argb = null;
						System.gc();

						// rotate photo
						Matrix m = new Matrix();
						// Rotates 90 degrees, which swaps width and height. The same matrix m is
						// reused for the main label resource below.
						m.postRotate(90);
						framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), m, true);

						// create canvas
						int bitmapWidth = Math.round(_PCM * 20);
						// The canvas is square, 20 PCM per side; if PCM were 50 it would be 1000
						// by 1000 pixels.
						int bitmapHeight = Math.round(_PCM * 20);
						Bitmap bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bmp);
						canvas.drawColor(Color.WHITE);

						if (isFinishing()) {
							return null;
						}
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

						// draw main frame photo
						Rect src = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
						// The photo box sits at fixed pixel offsets from the main label origin,
						// 120 on x and 93 on y, with a size of 296 by 278 that is not scaled by
						// PCM. The constructor uses the same four numbers with x and y exchanged
						// for the on-screen frame.
						float frameX = PA_mainLabel_X * PCM + 120;
						float frameY = PA_mainLabel_Y * PCM + 93;
						float frameW = 296;
						float frameH = 278;
						Rect dst = new Rect(Math.round(frameX), Math.round(frameY), Math.round(frameX + frameW), Math.round(frameY + frameH));
						// Drawing with src and dst rectangles stretches the whole rotated photo to
						// fill dst.
						canvas.drawBitmap(framePhotoBmp, src, dst, null);
						System.gc();

						// draw main label over photo
						Bitmap mainLabel = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
						// The label art is rotated with the same matrix and drawn after the photo,
						// so it lies on top of it. Both bitmaps are recycled right after drawing.
						Bitmap mainLabelBmp = Bitmap.createBitmap(mainLabel, 0, 0, mainLabel.getWidth(), mainLabel.getHeight(), m, true);
						src = new Rect(0, 0, mainLabelBmp.getWidth(), mainLabelBmp.getHeight());
						// Each label rectangle runs from (X*PCM, Y*PCM) to ((X+W)*PCM, (Y+H)*PCM).
						dst = new Rect(Math.round(PA_mainLabel_X * PCM), Math.round(PA_mainLabel_Y * PCM),
								Math.round(PA_mainLabel_X * PCM + PA_mainLabel_W * PCM), Math.round(PA_mainLabel_Y * PCM + PA_mainLabel_H * PCM));
						canvas.drawBitmap(mainLabelBmp, src, dst, null);
						mainLabel.recycle();
						mainLabelBmp.recycle();

						// draw title in main label
						DrawUtils.drawTOPs(_context, canvas, PA_titleMainDraw);
						// draw menu topText in main label
						DrawUtils.drawTOPs(_context, canvas, PA_mainLabelTOPsDraw);

						if (isFinishing()) {
							return null;
						}
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

						// draw back label
						Bitmap backLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceBackLabel);
						src = new Rect(0, 0, backLabelBmp.getWidth(), backLabelBmp.getHeight());
						dst = new Rect(Math.round(PA_backLabel_X * PCM), Math.round(PA_backLabel_Y * PCM),
								Math.round(PA_backLabel_X * PCM + PA_backLabel_W * PCM), Math.round(PA_backLabel_Y * PCM + PA_backLabel_H * PCM));
						// Drawn after the main label and its texts; the back label does not
						// overlap the photo box offsets used above.
						canvas.drawBitmap(backLabelBmp, src, dst, null);
						backLabelBmp.recycle();

						// draw title in back label
						DrawUtils.drawTOPs(_context, canvas, PA_titleBackDraw);
						// draw wishings in back label
						TIR[] tirs = TIR.cloneArray(PA_wishingsInRect);
						for (TIR tir : tirs) {
							tir.translateX += PA_backLabel_X;
							tir.translateY += PA_backLabel_Y;
						}
						DrawUtils.drawTIRs(_context, canvas, tirs);

						if (isFinishing()) {
							return null;
						}
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

						// draw little label
						Bitmap littleLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceLittleLabel);
						src = new Rect(0, 0, littleLabelBmp.getWidth(), littleLabelBmp.getHeight());
						// Same rectangle rule as the other labels, written as (X+W)*PCM.
						dst = new Rect(Math.round(PA_littleLabel_X * PCM), Math.round(PA_littleLabel_Y * PCM), Math.round((PA_littleLabel_X + PA_littleLabel_W)
								* PCM), Math.round((PA_littleLabel_Y + PA_littleLabel_H) * PCM));
						canvas.drawBitmap(littleLabelBmp, src, dst, null);
						littleLabelBmp.recycle();

						// draw title in little label
						DrawUtils.drawTOPs(_context, canvas, PA_titleLittleDraw);

						Paint paint = new Paint();
						paint.setAntiAlias(true);
						// The footer text is 0.33 PCM high, and its baseline sits at 1 and 19.8
						// PCM, which is 0.2 PCM above the bottom edge of the 20 PCM canvas.
						paint.setTextSize((int) (0.33 * _PCM));
						paint.setColor(Color.BLACK);
						canvas.drawText(_context.getResources().getString(R.string.adv_text), (int) (1 * _PCM), (int) (19.8 * _PCM), paint);

						if (isFinishing()) {
							return null;
						}
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

						// save bitmap
						saveBitmap(bmp);
						bmp.recycle();

						System.gc();

						bundle = new Bundle();
						// The bundle carries the text of the first main title draw entry, plus the
						// availability flag under a literal key.
						bundle.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
						bundle.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);
					}
					return bundle;
				}
			};
			// onCreate returns without waiting for the task.
			getARGBarrayFromBuffer(PA_cookie, task);
		}
	}

	/**
	 * Set only by recycle() and read by isRecycled().
	 */
	private boolean mRecycled;

	@Override
	protected void setTitle(TOP[] titleMain) {
		super.setTitle(titleMain);
		if (m_topView != null) {
			refreshTopViewTexts();
		}
	}

	@Override
	public float getTitleTextSize(TOP title, float maxSize) {
		// Delegates to DrawUtils with a fixed factor of 0.9.
		return DrawUtils.getTitleTextSize(P_context, title, maxSize, 0.9f);
	}

	@Override
	protected void refreshTopViewTexts() {
		// Passes the label-relative arrays, not the Draw copies that carry the label origin.
		m_topView.setTexts(new Object[][] { P_titleMain, P_mainLabelTOPs });
	}

	/**
	 * Everything below fills layout fields first and builds the display geometry last, because
	 * setWishings, setTitle and the TopView_13 constructor read those fields.
	 */
	public Label_13(Context context, DisplayMetrics dMet, Camera.Size cameraVideoFullSize, Runnable postShotRunnable) {
		super(context, postShotRunnable);

		// P_tag is copied into every TOP and TIR built below.
		P_tag = getClass().toString();
		P_takePictureActivity = PsLabelActivity.class;

		P_maxMainTitleTextSize = 1.6f;

		// Layout values are in label units; drawing multiplies them by PCM to get pixels.
		P_mainLabel_X = 2;
		P_mainLabel_Y = 7.5f;
		P_mainLabel_W = 8.5079f;
		P_mainLabel_H = 10.6667f;
		P_rawResourceMainLabel = R.raw.heineken_main_x0_y0_w536_h672;

		// title main
		P_titleMainLabel_X = .3f;
		P_titleMainLabel_Y = 7.4f;
		// One straight path: all four points have y = 0, and x runs from 0 to 7.9; the text is
		// centred on it.
		P_titleMain = new TOP[1];

		{
			P_titleMain[0] = new TOP();

			P_titleMain[0].tag = P_tag;
			P_titleMain[0].x0 = 0;
			P_titleMain[0].y0 = 0;
			P_titleMain[0].x1 = 3.3333f;
			P_titleMain[0].y1 = P_titleMain[0].y0;
			P_titleMain[0].x2 = 6.6667f;
			P_titleMain[0].y2 = P_titleMain[0].y0;
			P_titleMain[0].x3 = 7.9f;
			P_titleMain[0].y3 = P_titleMain[0].y0;

			P_titleMain[0].typeface = "Heineken_Euro.ttf";
			P_titleMain[0].color = Color.WHITE;
			P_titleMain[0].translateX = P_titleMainLabel_X;
			P_titleMain[0].translateY = P_titleMainLabel_Y;
			P_titleMain[0].scalePathText = 1;
			P_titleMain[0].scalePathTextTranslate = PCM;
			P_titleMain[0].scaleFontX = 1;
			P_titleMain[0].scale = 1;
			P_titleMain[0].scaleText = 1;
			P_titleMain[0].alignment = DrawUtils.ALIGN_CENTER;
		}

		// The Draw copy adds the main label origin. For example, the translation 0.3, 7.4 becomes
		// 2.3, 14.9.
		P_titleMainDraw = TOP.cloneArray(P_titleMain);
		for (TOP tOP : P_titleMainDraw) {
			tOP.translateX += P_mainLabel_X;
			tOP.translateY += P_mainLabel_Y;
		}

		// back label
		P_backLabel_X = 11.5f;
		P_backLabel_Y = 8.35f;
		P_backLabel_W = 6.3968f;
		P_backLabel_H = 8.7937f;
		P_rawResourceBackLabel = R.raw.heineken_back_x0_y0_w403_h554;

		// backTitle backText
		P_titleBackLabel_X = 1.5f;
		P_titleBackLabel_Y = 1.46f;
		// Starts from the main title and reshapes it: a shorter path ending at 3.3968 and text
		// scaled to 0.4. Its Draw copy ends up at 1.5 + 11.5 = 13 and 1.46 + 8.35 = 9.81.
		P_titleBack = TOP.cloneArray(P_titleMain);
		for (TOP tOP : P_titleBack) {
			tOP.x0 = 0;
			tOP.y0 = 0;
			tOP.x1 = 1.1323f;
			tOP.y1 = tOP.y0;
			tOP.x2 = 2.7645f;
			tOP.y2 = tOP.y0;
			tOP.x3 = 3.3968f;
			tOP.y3 = tOP.y0;
			tOP.scaleText *= .4f;
			tOP.translateX = P_titleBackLabel_X;
			tOP.translateY = P_titleBackLabel_Y;
		}
		P_titleBackDraw = TOP.cloneArray(P_titleBack);
		for (TOP tOP : P_titleBackDraw) {
			tOP.translateX += P_backLabel_X;
			tOP.translateY += P_backLabel_Y;
		}

		// little label
		P_littleLabel_X = 4.5f;
		P_littleLabel_Y = 1f;
		P_littleLabel_W = 3.6508f;
		P_littleLabel_H = 5.7936f;
		P_rawResourceLittleLabel = R.raw.heineken_little_x0_y0_w230_h365;

		// little label title
		P_maxLittleTitleTextSize = .8f;
		P_titleLittleLabel_X = 2;
		P_titleLittleLabel_Y = 5.4f;
		// Every point has x = 0, and y goes from 0 to -4, so the path is vertical and runs upward.
		// Its Draw translation becomes 6.5, 6.4.
		P_titleLittle = new TOP[1];
		P_titleLittle[0] = new TOP();
		P_titleLittle[0].tag = P_tag;
		P_titleLittle[0].x0 = 0;
		P_titleLittle[0].y0 = 0;
		P_titleLittle[0].x1 = 0;
		P_titleLittle[0].y1 = -2;
		P_titleLittle[0].x2 = 0;
		P_titleLittle[0].y2 = -3;
		P_titleLittle[0].x3 = 0;
		P_titleLittle[0].y3 = -4;

		P_titleLittle[0].typeface = "Heineken_Euro.ttf";
		P_titleLittle[0].color = 0xFF008348;
		P_titleLittle[0].translateX = P_titleLittleLabel_X;
		P_titleLittle[0].translateY = P_titleLittleLabel_Y;
		P_titleLittle[0].scalePathText = 1;
		P_titleLittle[0].scalePathTextTranslate = PCM;
		P_titleLittle[0].scaleFontX = 1;
		P_titleLittle[0].scale = 1;
		P_titleLittle[0].scaleText = 1;
		P_titleLittle[0].alignment = DrawUtils.ALIGN_CENTER;
		P_titleLittleDraw = TOP.cloneArray(P_titleLittle);
		for (TOP tOP : P_titleLittleDraw) {
			tOP.translateX += P_littleLabel_X;
			tOP.translateY += P_littleLabel_Y;
		}

		// menu label
		P_mainLabelTOPs = new TOP[3];

		// 2
		P_mainLabelTOPs[2] = new TOP();
		P_mainLabelTOPs[2].tag = P_tag;
		// The end points sit at y 3.0 and the middle points at y 0, the reverse of entry 0, whose
		// middle points are at y 3.3.
		P_mainLabelTOPs[2].x0 = 1.6f;
		P_mainLabelTOPs[2].y0 = 3.0f;

		P_mainLabelTOPs[2].x1 = 1.7f;
		P_mainLabelTOPs[2].y1 = 0;

		P_mainLabelTOPs[2].x2 = 6.8f;
		P_mainLabelTOPs[2].y2 = P_mainLabelTOPs[2].y1;

		P_mainLabelTOPs[2].x3 = 6.9f;
		P_mainLabelTOPs[2].y3 = P_mainLabelTOPs[2].y0;

		P_mainLabelTOPs[2].typeface = "MBC.ttf";
		P_mainLabelTOPs[2].color = Color.WHITE;
		P_mainLabelTOPs[2].translateX = 0;
		P_mainLabelTOPs[2].translateY = .5f;
		P_mainLabelTOPs[2].scalePathText = 1;
		P_mainLabelTOPs[2].scalePathTextTranslate = PCM;

		P_mainLabelTOPs[2].fontSize = 1.1f;
		P_mainLabelTOPs[2].scaleFontX = .8f;

		P_mainLabelTOPs[2].text = "THE BEST LAGER BEER";
		P_mainLabelTOPs[2].scale = 1;
		P_mainLabelTOPs[2].scaleText = 1;
		P_mainLabelTOPs[2].alignment = DrawUtils.ALIGN_CENTER;

		// 1: copy of 2, slightly shifted
		P_mainLabelTOPs[1] = new TOP(P_mainLabelTOPs[2]);
		// Offset by 0.01 units on each axis from entry 2.
		P_mainLabelTOPs[1].translateX += .01f;
		P_mainLabelTOPs[1].translateY += .01f;

		// 0
		P_mainLabelTOPs[0] = new TOP();
		P_mainLabelTOPs[0].tag = P_tag;
		P_mainLabelTOPs[0].x0 = .8f;
		P_mainLabelTOPs[0].y0 = 0;

		P_mainLabelTOPs[0].x1 = 1.5f;
		P_mainLabelTOPs[0].y1 = 3.3f;

		P_mainLabelTOPs[0].x2 = 7;
		P_mainLabelTOPs[0].y2 = 3.3f;

		P_mainLabelTOPs[0].x3 = 7.7f;
		P_mainLabelTOPs[0].y3 = 0;

		P_mainLabelTOPs[0].typeface = "MBC.ttf";
		P_mainLabelTOPs[0].text = "PREMIUM QUALITY";
		P_mainLabelTOPs[0].color = Color.WHITE;
		P_mainLabelTOPs[0].translateX = 0;
		P_mainLabelTOPs[0].translateY = 7.7f;
		P_mainLabelTOPs[0].scalePathText = 1;
		P_mainLabelTOPs[0].scalePathTextTranslate = PCM;

		P_mainLabelTOPs[0].fontSize = 1.1f;
		P_mainLabelTOPs[0].scaleFontX = 1.05f;
		P_mainLabelTOPs[0].scale = 1;
		P_mainLabelTOPs[0].scaleText = 1;
		P_mainLabelTOPs[0].alignment = DrawUtils.ALIGN_CENTER;

		// Adds the main label origin, 2 and 7.5, as for the main title.
		P_mainLabelTOPsDraw = TOP.cloneArray(P_mainLabelTOPs);
		for (TOP tOP : P_mainLabelTOPsDraw) {
			tOP.translateX += P_mainLabel_X;
			tOP.translateY += P_mainLabel_Y;
		}

		// wishings
		P_wishingsInRect = new TIR[1];
		P_wishingsInRect[0] = new TIR();
		P_wishingsInRect[0].text = "";
		// The width is the back label width minus 1, which is 5.3968, and it is inset 0.5, leaving
		// 0.5 on each side of 6.3968. The text stays empty until setWishings runs below.
		P_wishingsInRect[0].width = P_backLabel_W - 1;
		P_wishingsInRect[0].maxHeight = 4.9f;
		P_wishingsInRect[0].translateX = .5f;
		P_wishingsInRect[0].translateY = 2.9f;
		P_wishingsInRect[0].scaleText = 1;
		P_wishingsInRect[0].scaleRectTextTranslate = PCM;

		P_wishingsInRect[0].color = Color.WHITE;
		P_wishingsInRect[0].fontSize = 0.5397f;
		P_wishingsInRect[0].typeface = "MBC.ttf";
		P_wishingsInRect[0].scaleFontX = 1;
		P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
		P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
		P_wishingsInRect[0].scale = 1;
		P_wishingsInRect[0].tag = P_tag;

		// ----Define label--------------------------------------------------------

		mRecycled = false;
		m_postShotRunnable = postShotRunnable;

		// The handler is bound to the main looper, so anything posted to it runs on the UI thread.
		m_uiHandler = new Handler(Looper.getMainLooper());

		displayW = dMet.widthPixels;
		displayH = dMet.heightPixels;

		if (cameraVideoFullSize != null) {
			cameraVideoFull_W = cameraVideoFullSize.width;
			cameraVideoFull_H = cameraVideoFullSize.height;
		} else {
			// With no camera size the frame falls back to 1x1, and the preview sizes come out as 0.
			cameraVideoFull_W = 1;
			cameraVideoFull_H = 1;
		}

		Logger.e("Label_13", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

		Bitmap x0_y0_w536_h672_bmp;
		x0_y0_w536_h672_bmp = CommonUtils.getRawBitmap(context, P_rawResourceMainLabel);
		// The largest uniform scale that fits the raw main label on the display. A 536 by 672
		// bitmap on a 1080 by 1920 display gives min(2.015, 2.857) = 2.015.
		displayBitmapScaleReal = Math.min(((double) displayW) / x0_y0_w536_h672_bmp.getWidth(), ((double) displayH) / x0_y0_w536_h672_bmp.getHeight());
		// Uses fixed sizes, 672 across the width and 536 across the height. On a 1080 by 1920
		// display this gives min(1.607, 3.582) = 1.607.
		double displayScaleRelative = Math.min(((double) displayW) / 672, ((double) displayH) / 536);

		// scale main photo in relation of "main label" resources
		int displayBitmapMainPhoto_W = (int) (x0_y0_w536_h672_bmp.getWidth() * displayBitmapScaleReal);
		int displayBitmapMainPhoto_H = (int) (x0_y0_w536_h672_bmp.getHeight() * displayBitmapScaleReal);
		// These offsets centre the scaled label; integer division drops an odd leftover pixel.
		int displayBitmapMainPhoto_X = (displayW - displayBitmapMainPhoto_W) / 2;
		int displayBitmapMainPhoto_Y = (displayH - displayBitmapMainPhoto_H) / 2;

		x0_y0_w536_h672_bmp = Bitmap.createScaledBitmap(x0_y0_w536_h672_bmp, displayBitmapMainPhoto_W, displayBitmapMainPhoto_H, false);
		// create white bitmap shown under the picture
		int apBmp_width = (int) (displayScaleRelative * 278);
		int apBmp_height = (int) (displayScaleRelative * 296);
		apBmp = Bitmap.createBitmap(apBmp_width, apBmp_height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(apBmp);
		canvas.drawColor(Color.WHITE);

		// The scaled offsets 93 and 120 are added to the centring offset of the scaled label.
		apX = (int) (displayScaleRelative * 93) + displayBitmapMainPhoto_X;
		apY = (int) (displayScaleRelative * 120) + displayBitmapMainPhoto_Y;

		// + binds tighter than >>, so the whole sum is shifted, and >> 1 << 1 clears the lowest
		// bit; for example, 151 becomes 150.
		vX = (int) (displayScaleRelative * 93) + displayBitmapMainPhoto_X >> 1 << 1;
		vY = (int) (displayScaleRelative * 120) + displayBitmapMainPhoto_Y >> 1 << 1;

		double vPreviewWidthScaleRelative = cameraVideoFull_W / 278.0;
		double vPreviewHeightScaleRelative = cameraVideoFull_H / 296.0;
		double vPreviewScaleRelative = Math.min(vPreviewWidthScaleRelative, vPreviewHeightScaleRelative);

		// The preview is the largest 278x296 box that fits the camera frame, rounded down to even
		// sizes. For a 1280x720 camera, the scale is min(4.60, 2.43) = 2.43, which gives 676x720,
		// already even.
		vW = (int) (278.0 * vPreviewScaleRelative) >> 1 << 1;
		vH = (int) (296.0 * vPreviewScaleRelative) >> 1 << 1;

		// The video display frame has the same size as the white under-picture.
		vDisplayFrame_W = apBmp_width;
		vDisplayFrame_H = apBmp_height;

		// Defaults are loaded before the top view is built, so it is created with real texts.
		setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
		setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));

		// create top view
		m_topView = new TopView_13(context, x0_y0_w536_h672_bmp, displayBitmapMainPhoto_X, displayBitmapMainPhoto_Y,
				Math.min(displayW / (P_mainLabel_H * PCM), displayH / (P_mainLabel_W * PCM)), this, vX, vY, vDisplayFrame_W,
				vDisplayFrame_H, P_titleMain, P_mainLabelTOPs);

		System.gc();
	}

	@Override
	public void recycle() {
		if (apBmp != null) {
			apBmp.recycle();
		}
		if (m_topView != null) {
			m_topView.recycle();
		}
		System.gc();
		mRecycled = true;
	}

	@Override
	public String modifyMainTitleText(String newTitle) {
		String trim = newTitle.trim();
		newTitle = trim.substring(0, 1).toUpperCase() + trim.substring(1, trim.length());
		return newTitle;
	}

	/**
	 * apBmp, apX and apY describe the white under-picture; the v fields describe the camera
	 * preview frame on screen.
	 */
	private Bitmap apBmp;
	private int apX;
	private int apY;
	private int vX;
	private int vY;
	private int vW;
	private int vH;
	private int vDisplayFrame_W;
	private int vDisplayFrame_H;
	private int displayW;
	private int displayH;
	private int cameraVideoFull_W;
	private int cameraVideoFull_H;
	private double videoScaleRelative;
	private double displayBitmapScaleReal;

	@Override
	public int getVideoDisplayFrame_X() {
		return vX;
	}

	@Override
	public int getVideoDisplayFrame_Y() {
		return vY;
	}

	@Override
	public int getVideoDisplayFrame_W() {
		return vDisplayFrame_W;
	}

	@Override
	public int getVideoDisplayFrame_H() {
		return vDisplayFrame_H;
	}

	@Override
	public int getPhotoPixel_W() {
		return 572;
	}

	@Override
	public int getPhotoPixel_H() {
		return 536;
	}

	@Override
	public int getPreviewW() {
		return vW;
	}

	@Override
	public int getPreviewH() {
		return vH;
	}

	@Override
	public TopView getTopLabelView() {
		return m_topView;
	}

	@Override
	public Bitmap getUnderPictureBmp() {
		return apBmp;
	}

	@Override
	public int getUnderPicture_X() {
		return apX;
	}

	@Override
	public int getUnderPicture_Y() {
		return apY;
	}

	@Override
	public int getDecodingType() {
		return 15;
	}

	@Override
	public boolean rotatePicture() {
		return true;
	}

	@Override
	public boolean isRecycled() {
		return mRecycled;
	}

	@Override
	public boolean isAvailable() {
		// Availability depends only on checkPurchase().
		return checkPurchase();
	}

}
