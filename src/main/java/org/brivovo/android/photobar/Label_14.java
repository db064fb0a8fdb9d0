/*
 * Describes one label design and builds what the capture and compose steps need from it. The
 * constructor sets the layout of the main and back labels in units that are multiplied by PCM,
 * fills in their title and text-rect parameters, scales the label artwork and under-picture to the
 * display, works out the camera preview size and the on-screen video frame, and creates a
 * TopView_14 overlay. The getters return these computed values, and recycle releases the bitmaps
 * and the overlay. The nested activity's background task takes the captured ARGB pixels, rotates
 * them, and layers the background, photo, label artwork, titles, back label, wishes and
 * advertisement text onto a white square canvas. It then saves that canvas and returns a bundle
 * with the title and the availability flag.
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
import android.util.TypedValue;

import java.io.File;

import org.brivovo.android.photobarxmas.R;

public class Label_14 extends Label {

	/**
	 * Display size in pixels, taken from the DisplayMetrics given to the constructor.
	 */
	private int				displayW;
	private int				displayH;

	private Bitmap			mainLabelBmp;
	private Bitmap			apBmp;	// under picture bitmap

	/**
	 * Aspect-preserving factor that fits the main label bitmap inside the display. The
	 * under-picture is scaled by the same factor, so the two stay aligned.
	 */
	private double			displayBitmapScaleReal;

	/**
	 * Top-left corner of the under-picture on the display. Because its offsets are multiplied by
	 * 0, it equals the centered label origin.
	 */
	private int				apX;
	private int				apY;

	private Bitmap			mainLabelUnderBmp;

	private double			videoScaleRelative;
	/**
	 * Origin of the video frame in display pixels, with the lowest bit cleared so both values are
	 * even.
	 */
	private int				vX;
	private int				vY;
	private int				vW;
	private int				vH;
	/**
	 * Size of the video frame on the display, measured in display pixels rather than camera
	 * pixels.
	 */
	private int				vDisplayFrame_W;
	private int				vDisplayFrame_H;

	/**
	 * Full camera video size. It falls back to 1x1 when no size is supplied.
	 */
	private int				cameraVideoFull_W;
	private int				cameraVideoFull_H;

	/**
	 * Becomes true only after recycle() has run. isRecycled() reports this flag.
	 */
	private boolean			mRecycled;

	public Label_14(
			final Context context,
			final DisplayMetrics dMet,
			final Camera.Size videoSize,
			final Runnable removeViews) {

		super(context, removeViews);

		// The class string is stored as the tag on every TOP and TIR built below.
		P_tag = getClass().toString();
		P_takePictureActivity = PsLabelActivity.class;
		P_maxMainTitleTextSize = 1.35f;

		// main label params
		P_mainLabel_X = 1.3f;
		P_mainLabel_Y = 3f;
		P_mainLabel_W = 9.6507f;
		P_mainLabel_H = 14.0476f;
		P_rawResourceMainLabel = R.raw.moonshine_main_x0_y0_w608_h885;

		// title main label (main label top parameters)
		P_titleMainLabel_X = 0f;
		P_titleMainLabel_Y = 12.6f;
		// The single title path has four control points spread evenly across the label width (0,
		// 3.2169, 6.4338, 9.6507), all at y = refY, so the path is a straight horizontal line.
		P_titleMain = new TOP[1];

		int refY = 0;
		P_titleMain[0] = new TOP();
		P_titleMain[0].x0 = 0;
		P_titleMain[0].y0 = refY;
		P_titleMain[0].x1 = 3.2169f;
		P_titleMain[0].y1 = P_titleMain[0].y0;
		P_titleMain[0].x2 = 6.4338f;
		P_titleMain[0].y2 = P_titleMain[0].y0;
		P_titleMain[0].x3 = 9.6507f;
		P_titleMain[0].y3 = P_titleMain[0].y0;
		P_titleMain[0].typeface = "myriadpro-cond.ttf";
		P_titleMain[0].color = Color.BLACK;
		P_titleMain[0].translateX = P_titleMainLabel_X;
		P_titleMain[0].translateY = P_titleMainLabel_Y;
		P_titleMain[0].scalePathText = 1f;
		P_titleMain[0].scalePathTextTranslate = PCM;
		P_titleMain[0].scaleFontX = 1f;
		P_titleMain[0].scale = 1f;
		P_titleMain[0].scaleText = 1f;
		P_titleMain[0].alignment = DrawUtils.ALIGN_CENTER;
		P_titleMain[0].tag = P_tag;

		// The Draw copies are shifted by the label's position on the sheet, while P_titleMain
		// stays relative to the label for the overlay. For example, translateY 12.6 + 3 gives
		// 15.6.
		P_titleMainDraw = TOP.cloneArray(P_titleMain);
		for (TOP top : P_titleMainDraw) {
			top.translateX += P_mainLabel_X;
			top.translateY += P_mainLabel_Y;
		}

		// back label params
		P_backLabel_X = 11.8f;
		P_backLabel_Y = 5f;
		P_backLabel_W = 7f;
		P_backLabel_H = 9.7301f;
		P_rawResourceBackLabel = R.raw.moonshine_back_x0_y0_w441_h613;

		// title back label (back label top parameters)
		float scale = P_backLabel_W / P_mainLabel_W;
		P_titleBack = TOP.cloneArray(P_titleMain);
		for (TOP title : P_titleBack) {
			title.scalePathText *= scale;
			title.translateX *= scale;
			// translateY is replaced rather than scaled, because the title sits at a different
			// height on the back label. translateX is 0, so it stays 0 after scaling.
			title.translateY = 2.53f;
		}
				
		// Sheet-absolute back title position: x = 0 + 11.8 and y = 2.53 + 5 = 7.53.
		P_titleBackDraw = TOP.cloneArray(P_titleBack);
		for (TOP top : P_titleBackDraw) {
			top.translateX += P_backLabel_X;
			top.translateY += P_backLabel_Y;
		}

		// ALL titles of back_label and main_label
		P_mainLabelTOPs = new TOP[3];

		// One TypedValue is reused for every getValue call. Each getFloat() is read right after
		// its own getValue, before the next call overwrites the value.
		TypedValue val = new TypedValue();
		P_mainLabelTOPs[0] = new TOP();
		P_mainLabelTOPs[0].x0 = 0;
		P_mainLabelTOPs[0].y0 = refY;
		P_mainLabelTOPs[0].x1 = 3.2169f;
		P_mainLabelTOPs[0].y1 = refY;
		P_mainLabelTOPs[0].x2 = 6.4338f;
		P_mainLabelTOPs[0].y2 = refY;
		P_mainLabelTOPs[0].x3 = 9.6507f;
		P_mainLabelTOPs[0].y3 = refY;
		P_mainLabelTOPs[0].typeface = "myriadpro-cond.ttf";
		// The name's size of 1.35 matches P_maxMainTitleTextSize set above.
		P_mainLabelTOPs[0].text = P_context.getResources().getString(R.string.label_14_name);
		P_mainLabelTOPs[0].color = Color.BLACK;
		P_mainLabelTOPs[0].translateX = 0f;
		P_mainLabelTOPs[0].translateY = 11.15f;
		P_mainLabelTOPs[0].scalePathText = 1f;
		P_mainLabelTOPs[0].scalePathTextTranslate = PCM;
		P_mainLabelTOPs[0].fontSize = 1.35f;
		P_mainLabelTOPs[0].scaleFontX = 1f;
		P_mainLabelTOPs[0].scale = 1f;
		P_mainLabelTOPs[0].scaleText = 1f;
		P_mainLabelTOPs[0].alignment = DrawUtils.ALIGN_CENTER;
		P_mainLabelTOPs[0].tag = P_tag;

		P_mainLabelTOPs[1] = new TOP();
		P_mainLabelTOPs[1].x0 = 0;
		P_mainLabelTOPs[1].y0 = refY;
		P_mainLabelTOPs[1].x1 = 3.2169f;
		P_mainLabelTOPs[1].y1 = refY;
		P_mainLabelTOPs[1].x2 = 6.4338f;
		P_mainLabelTOPs[1].y2 = refY;
		P_mainLabelTOPs[1].x3 = 9.6507f;
		P_mainLabelTOPs[1].y3 = refY;
		P_mainLabelTOPs[1].typeface = "myriadpro-cond.ttf";
		P_mainLabelTOPs[1].text = P_context.getResources().getString(R.string.label_14_vol);
		P_mainLabelTOPs[1].color = Color.BLACK;
		P_mainLabelTOPs[1].translateX = 0f;
		P_mainLabelTOPs[1].translateY = 13.2f;
		P_mainLabelTOPs[1].scalePathText = 1f;
		P_mainLabelTOPs[1].scalePathTextTranslate = PCM;
		// The volume line's font size comes from a resource value, not a literal.
		P_context.getResources().getValue(R.raw.label_14_vol_fontSize, val, true);
		P_mainLabelTOPs[1].fontSize = val.getFloat();
		P_mainLabelTOPs[1].scaleFontX = 1f;
		P_mainLabelTOPs[1].scale = 1f;
		P_mainLabelTOPs[1].scaleText = 1f;
		P_mainLabelTOPs[1].alignment = DrawUtils.ALIGN_CENTER;
		P_mainLabelTOPs[1].tag = P_tag;

		P_mainLabelTOPs[2] = new TOP();
		P_mainLabelTOPs[2].x0 = 0;
		P_mainLabelTOPs[2].y0 = refY;
		P_mainLabelTOPs[2].x1 = 3.2169f;
		P_mainLabelTOPs[2].y1 = refY;
		P_mainLabelTOPs[2].x2 = 6.4338f;
		P_mainLabelTOPs[2].y2 = refY;
		P_mainLabelTOPs[2].x3 = 9.6507f;
		P_mainLabelTOPs[2].y3 = refY;
		P_mainLabelTOPs[2].typeface = "myriadpro-cond.ttf";
		P_mainLabelTOPs[2].text = P_context.getResources().getString(R.string.label_14_warning);
		P_mainLabelTOPs[2].color = Color.BLACK;
		P_mainLabelTOPs[2].translateX = 0f;
		P_mainLabelTOPs[2].translateY = 13.93f;
		P_mainLabelTOPs[2].scalePathText = 1f;
		P_mainLabelTOPs[2].scalePathTextTranslate = PCM;
		P_context.getResources().getValue(R.raw.label_14_warning_fontSize, val, true);
		P_mainLabelTOPs[2].fontSize = val.getFloat();
		// The warning line reads both its size and its horizontal font stretch from resources.
		P_context.getResources().getValue(R.raw.label_14_warning_scaleFontX, val, true);
		P_mainLabelTOPs[2].scaleFontX = val.getFloat();
		P_mainLabelTOPs[2].scale = 1f;
		P_mainLabelTOPs[2].scaleText = 1f;
		P_mainLabelTOPs[2].alignment = DrawUtils.ALIGN_CENTER;
		P_mainLabelTOPs[2].tag = P_tag;

		// Sheet-absolute copies of the three lines. For example, the name line lands at y = 11.15
		// + 3 = 14.15.
		P_mainLabelTOPsDraw = TOP.cloneArray(P_mainLabelTOPs);
		for (TOP top : P_mainLabelTOPsDraw) {
			top.translateX += P_mainLabel_X;
			top.translateY += P_mainLabel_Y;
		}

		// titles for back_label
		P_backLabelTOPs = new TOP[1];
		// The back label shows a copy of the name line, made with the copy constructor. It is
		// scaled like the back title and placed at y = 1.59.
		P_backLabelTOPs[0] = new TOP(P_mainLabelTOPs[0]);

		for (TOP title : P_backLabelTOPs) {
			title.scalePathText *= scale;
			title.translateX *= scale;
			title.translateY = 1.59f;
		}

		P_backLabelTOPsDraw = TOP.cloneArray(P_backLabelTOPs);
		for (TOP top : P_backLabelTOPsDraw) {
			top.translateX += P_backLabel_X;
			top.translateY += P_backLabel_Y;
		}

		// One text rectangle holds the wishes. Its text starts empty and is filled by setWishings
		// below. Its position is relative to the back label, and the back-label offset is added
		// only at compose time.
		P_wishingsInRect = new TIR[1];

		P_wishingsInRect[0] = new TIR();
		P_wishingsInRect[0].text = "";
		P_wishingsInRect[0].width = 5.5f;
		P_wishingsInRect[0].maxHeight = 4.1f;
		P_wishingsInRect[0].translateX = 0.75f;
		P_wishingsInRect[0].translateY = 3.2f;
		P_wishingsInRect[0].scaleText = 1f;
		P_wishingsInRect[0].scaleRectTextTranslate = PCM;
		P_wishingsInRect[0].color = Color.BLACK;
		P_wishingsInRect[0].fontSize = 0.5397f;
		P_wishingsInRect[0].typeface = "myriadpro-cond.ttf";
		P_wishingsInRect[0].scaleFontX = 1f;
		P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
		P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
		P_wishingsInRect[0].scale = 1f;
		P_wishingsInRect[0].tag = P_tag;

		mRecycled = false;

		this.m_postShotRunnable = removeViews;
		// The handler posts to the main thread's looper.
		m_uiHandler = new Handler(Looper.getMainLooper());
		
		displayW = dMet.widthPixels;
		displayH = dMet.heightPixels;

		// With the 1x1 fallback, vScale = min(1/618, 1/608) gives vW = 1 -> 0 and vH = 0 after the
		// even rounding, so the preview size becomes 0x0.
		if (videoSize != null) {
			cameraVideoFull_W = videoSize.width;
			cameraVideoFull_H = videoSize.height;
		} else {
			cameraVideoFull_W = 1;
			cameraVideoFull_H = 1;
		}

		Logger.e("Label_1", "MEMORY:"
				+ (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

		// This local shadows the field of the same name, so only the local holds the loaded and
		// scaled bitmap.
		Bitmap mainLabelBmp = CommonUtils.getRawBitmap(context, P_rawResourceMainLabel);

		// Example: a 600x900 bitmap on a 1920x1080 display gives min(3.2, 1.2) = 1.2, which scales
		// it to 720x1080 at bpX = 600 and bpY = 0.
		displayBitmapScaleReal = Math.min((double) displayW / mainLabelBmp.getWidth(),
				(double) displayH / mainLabelBmp.getHeight());

		// Fits an 885 by 608 reference area inside the display. At 1920x1080 this gives min(2.169,
		// 1.776) = 1.776.
		double displayScaleRelative = Math.min(displayW / 885d, displayH / 608d);

		// Scale and center bitmap on the display
		int bpW = (int) (mainLabelBmp.getWidth() * displayBitmapScaleReal);
		int bpH = (int) (mainLabelBmp.getHeight() * displayBitmapScaleReal);
		int bpX = (displayW - bpW) / 2;
		int bpY = (displayH - bpH) / 2;

		mainLabelBmp = Bitmap.createScaledBitmap(mainLabelBmp, bpW, bpH, false);

		Bitmap mainLabelUnderBmp = CommonUtils.getRawBitmap(context, R.raw.moonshine_under_main_x0_y0_w608_h618);

		// under picture
		apX = bpX + (int) (0d * displayScaleRelative);
		apY = bpY + (int) (0d * displayScaleRelative);

		int w = mainLabelUnderBmp.getWidth();
		int h = mainLabelUnderBmp.getHeight();
		int apW = (int) (w * displayBitmapScaleReal);
		int apH = (int) (h * displayBitmapScaleReal);
		// The under-picture uses the label's factor, not its own fit, so its size keeps the same
		// ratio to the label.
		apBmp = Bitmap.createScaledBitmap(mainLabelUnderBmp, apW, apH, false);

		// video
		// x and y are rounded down to even values
		vX = (bpX + (int) (0d * displayScaleRelative)) >> 1 << 1;
		vY = (bpY + (int) (0d * displayScaleRelative)) >> 1 << 1;

		// Fits a 618 by 608 area inside the camera frame. E.g. 640x480 gives min(1.0356, 0.7895) =
		// 0.7895, so vW = 487 -> 486 and vH = 480.
		double vScale = Math.min(cameraVideoFull_W / 618d, cameraVideoFull_H / 608d);

		// preview size in camera pixels, rounded down to even values
		vW = (int) (618d * vScale) >> 1 << 1;
		vH = (int) (608d * vScale) >> 1 << 1;

		// The on-display frame uses displayScaleRelative. At 1.776 it is (int) 1097.6 by (int)
		// 1079.8, that is 1097x1079.
		vDisplayFrame_W = (int) (618d * displayScaleRelative);
		vDisplayFrame_H = (int) (608d * displayScaleRelative);

		// default wishings and title
		setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));

		setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));
		
		// The scale argument divides display width by label height and display height by label
		// width, which fits the label with its axes swapped against the display.
		m_topView = new TopView_14(
				context,
				mainLabelBmp,
				bpX,
				bpY,
				Math.min(displayW / (P_mainLabel_H * PCM), displayH / (P_mainLabel_W * PCM)),
				this,
				vX,
				vY,
				vDisplayFrame_W,
				vDisplayFrame_H,
				P_titleMain,
				P_mainLabelTOPs);

		System.gc();
	}

	@Override
	public void recycle() {
		// Only bitmaps that are present are recycled. The flag is set last, so isRecycled() turns
		// true only after cleanup.
		if (apBmp != null)
			apBmp.recycle();
		if (mainLabelBmp != null)
			mainLabelBmp.recycle();

		if (m_topView != null) {
			m_topView.recycle();
		}

		System.gc();

		mRecycled = true;
	}

	@Override
	public String modifyMainTitleText(final String text) {
		// Uppercases the text before trimming it. An empty string comes back empty.
		return text.toUpperCase().trim();
	}

	@Override
	public float getTitleTextSize(TOP top, float maxSize) {
		// Delegates to DrawUtils with a fixed factor of 0.9.
		return DrawUtils.getTitleTextSize(P_context, top, maxSize, 0.9f);
	}

	@Override
	protected void refreshTopViewTexts() {
		// Passes the label-relative arrays, the same ones given to the TopView_14 constructor.
		m_topView.setTexts(new Object[][] {
				P_titleMain,
				P_mainLabelTOPs});
	}

	@Override
	public int							getVideoDisplayFrame_X() {
		return vX;
	}

	@Override
	public int							getVideoDisplayFrame_Y() {
		return vY;
	}

	@Override
	public int							getVideoDisplayFrame_W() {
		return vDisplayFrame_W;
	}

	@Override
	public int							getVideoDisplayFrame_H() {
		return vDisplayFrame_H;
	}

	@Override
	public int											getPhotoPixel_W() {
		return 538;
	}

	@Override
	public int											getPhotoPixel_H() {
		return 664;
	}

	@Override
	public int							getPreviewW() {
		return vW;
	}

	@Override
	public int							getPreviewH() {
		return vH;
	}

	@Override
	public TopView						getTopLabelView() {
		return m_topView;
	}

	@Override
	public Bitmap						getUnderPictureBmp() {
		return apBmp;
	}

	@Override
	public int							getUnderPicture_X() {
		return apX;
	}

	@Override
	public int							getUnderPicture_Y() {
		return apY;
	}

	@Override
	public int							getDecodingType() {
		return 10;
	}

	@Override
	public boolean						rotatePicture() {
		return true;
	}

	@Override
	public boolean						isRecycled() {
		return mRecycled;
	}

	@Override
	public boolean						isAvailable() {
		// Availability is whatever checkPurchase() returns.
		return checkPurchase();
	}


	/**
	 * This is the activity that P_takePictureActivity points to. It composes and saves the
	 * finished sheet.
	 */
	public static class PsLabelActivity extends ProcessLabelActivity {

		@Override
		public void onCreate(final Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);

			// The task is only built here. At the end of onCreate it is handed to
			// getARGBarrayFromBuffer together with PA_cookie.
			ComposeLabelAsyncTask task = new ComposeLabelAsyncTask(this, _title) {

				@Override
				protected Bundle doInBackground(Object... pData) {

					// Each isFinishing() check abandons the work by returning null, so a closing
					// activity does not keep drawing.
					if (isFinishing())
						return null;
					
					Logger.e("", "MEMORY:"
							+ (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

					final Context _context = getApplicationContext();

					float pcm = Label.PCM;

					// pData[0] is the captured photo as ARGB ints, sized P_photo_argb_W by
					// P_photo_argb_H.
					int[] _argb = (int[]) pData[0];

					Bitmap tempBmp = Bitmap.createBitmap(_argb, P_photo_argb_W, P_photo_argb_H, Bitmap.Config.ARGB_8888);
					if (_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						// This matrix negates x, flipping front-camera frames horizontally.
						// Filtering is enabled.
						final float mirrorY[] = {
								-1, 0, 0,
								0, 1, 0,
								0, 0, 1};
						Matrix matrix = new Matrix();
						Matrix matrixMirrorY = new Matrix();
						matrixMirrorY.setValues(mirrorY);
						matrix.postConcat(matrixMirrorY);
						tempBmp = Bitmap.createBitmap(
								tempBmp,
								0,
								0,
								tempBmp.getWidth(),
								tempBmp.getHeight(),
								matrix,
								true);
					}

					// Every file in the app's private files directory is deleted before composing.
					// Each result is only logged.
					String[] children = _context.fileList();

					for (String file : children) {
						String path = _context.getFilesDir().getAbsolutePath() + File.separator + file;
						boolean isDeleted = new File(path).delete();
						Logger.e("", "path: " + path + " " + isDeleted);
					}

					// Clearing the reference lets the pixel array be collected before the large
					// bitmaps below are allocated.
					_argb = null;

					System.gc();

					// A 90-degree rotation that is reused for the background and the label
					// artwork, so all three share one orientation.
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					tempBmp = Bitmap.createBitmap(
							tempBmp,
							0,
							0,
							tempBmp.getWidth(),
							tempBmp.getHeight(),
							matrix,
							true);

					// create composing bitmap
					// background is not transparent
					Bitmap bmp = Bitmap.createBitmap(
							Math.round(20f * pcm),
							Math.round(20f * pcm),
							Bitmap.Config.ARGB_8888);

					// A new ARGB bitmap starts transparent, so the canvas is filled white first.
					// The canvas is 20 PCM on each side.
					final Canvas canvas = new Canvas(bmp);
					canvas.drawColor(Color.WHITE);

					// photo background image
					if (isFinishing())
						return null;

					Logger.e("", "MEMORY:"
							+ (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

					Bitmap rawPhotoBgBmp = CommonUtils.getRawBitmap(_context, R.raw.moonshine_under_main_x0_y0_w608_h618);
					
					Bitmap photoBgBmp = Bitmap.createBitmap(
							rawPhotoBgBmp,
							0,
							0,
							rawPhotoBgBmp.getWidth(),
							rawPhotoBgBmp.getHeight(),
							matrix,
							true);

					Rect src = new Rect(0, 0, photoBgBmp.getWidth(), photoBgBmp.getHeight());
					// The destination is a fixed 608 by 618 pixels, not scaled by PCM, anchored at
					// the main label's origin. The whole rotated source is stretched into it.
					Rect dst = new Rect(
							Math.round(0f + PA_mainLabel_X * PCM),
							Math.round(0f + PA_mainLabel_Y * PCM),
							Math.round(0f + PA_mainLabel_X * PCM + 608f),
							Math.round(0f + PA_mainLabel_Y * PCM + 618f));

					canvas.drawBitmap(photoBgBmp, src, dst, null);
					rawPhotoBgBmp.recycle();
					photoBgBmp.recycle();

					// then put photo overhead
					src = new Rect(0, 0, tempBmp.getWidth(), tempBmp.getHeight());
					// The photo covers the same rectangle drawn over the background. It is
					// stretched to fit whatever its aspect ratio.
					dst = new Rect(
							Math.round(0f + PA_mainLabel_X * PCM),
							Math.round(0f + PA_mainLabel_Y * PCM),
							Math.round(0f + PA_mainLabel_X * PCM + 608f),
							Math.round(0f + PA_mainLabel_Y * PCM + 618f));

					canvas.drawBitmap(tempBmp, src, dst, null);

					System.gc();

					// main label image
					Bitmap rawLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
					// The label artwork is rotated by the same matrix and then drawn into the main
					// label's PCM rectangle.
					Bitmap labelBmp = Bitmap.createBitmap(
							rawLabelBmp,
							0,
							0,
							rawLabelBmp.getWidth(),
							rawLabelBmp.getHeight(),
							matrix,
							true);

					src = new Rect(0, 0, labelBmp.getWidth(), labelBmp.getHeight());
					dst = new Rect(
							Math.round(PA_mainLabel_X * PCM),
							Math.round(PA_mainLabel_Y * PCM),
							Math.round(PA_mainLabel_X * PCM + PA_mainLabel_W * PCM),
							Math.round(PA_mainLabel_Y * PCM + PA_mainLabel_H * PCM));

					canvas.drawBitmap(labelBmp, src, dst, null);

					rawLabelBmp.recycle();
					labelBmp.recycle();

					// draw TOPs
					DrawUtils.drawTOPs(_context, canvas, PA_titleMainDraw);
					DrawUtils.drawTOPs(_context, canvas, PA_mainLabelTOPsDraw);

					if (isFinishing())
						return null;

					Logger.e("", "MEMORY:"
							+ (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

					// back page
					labelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceBackLabel);
					src = new Rect(0, 0, labelBmp.getWidth(), labelBmp.getHeight());
					dst = new Rect(
							Math.round(PA_backLabel_X * PCM),
							Math.round(PA_backLabel_Y * PCM),
							Math.round(PA_backLabel_X * PCM + PA_backLabel_W * PCM),
							Math.round(PA_backLabel_Y * PCM + PA_backLabel_H * PCM));

					canvas.drawBitmap(labelBmp, src, dst, null);

					labelBmp.recycle();

					// draw TOPs
					DrawUtils.drawTOPs(_context, canvas, PA_titleBackDraw);
					DrawUtils.drawTOPs(_context, canvas, PA_backLabelTOPsDraw);

					// draw wishings in rect
					TIR[] wishs = TIR.cloneArray(PA_wishingsInRect);
					for (TIR wish : wishs) {
						wish.translateX += PA_backLabel_X;
						wish.translateY += PA_backLabel_Y;
					}

					DrawUtils.drawTIRs(_context, canvas, wishs);

					// advertisement text
					if (isFinishing())
						return null;

					Logger.e("", "MEMORY:"
							+ (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

					Paint paint = new Paint();
					paint.setAntiAlias(true);
					// The text size of 0.33 PCM is truncated to an int. The baseline sits at x = 1
					// PCM and y = 19.5 PCM, near the bottom of the 20-PCM canvas.
					paint.setTextSize((int) (0.33d * pcm));
					paint.setColor(Color.BLACK);

					canvas.drawText(_context.getResources().getString(R.string.adv_text),
							(int) (1f * pcm),
							(int) (19.5d * pcm),
							paint);

					if (isFinishing())
						return null;

					Logger.e("", "MEMORY:"
							+ (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

					// The bitmap must be saved before recycle() frees its pixels.
					saveBitmap(bmp);

					bmp.recycle();

					System.gc();

					Bundle bundle = new Bundle();
					// The bundle carries the first main title's text and the availability flag.
					bundle.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
					bundle.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);

					return bundle;

				}
			};

			getARGBarrayFromBuffer(PA_cookie, task);
		}
	}
}
