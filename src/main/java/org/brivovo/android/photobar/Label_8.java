/*
 * Builds one label layout for the photo bar and then produces its printed page. The constructor
 * sets label-relative geometry in PCM units for three labels: the main label with a stacked title,
 * the back label with a title and a wishes box, and the little label with an outlined first
 * letter. It then scales the main label art and its underlay to the display and works out the
 * on-screen video frame. It creates TopView_8 last, after setTitle has filled the title arrays.
 * PsLabelActivity composes the full page from the PA_ copies of these fields on a background task
 * and saves it.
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

public class Label_8 extends Label {

	/**
	 * Order matters: the TOP arrays and offsets must exist before setWishings and setTitle run,
	 * and m_topView is built last, so setTitle skips the view refresh during construction.
	 */
	public Label_8(Context context, DisplayMetrics dMet, Camera.Size videoSize, Runnable removeViews) {
		super(context, removeViews);
		P_tag = this.getClass().toString();
		P_takePictureActivity = PsLabelActivity.class;
		P_maxMainTitleTextSize = 1.35f;
		//main label
		P_mainLabel_X = 3f;
		P_mainLabel_Y = 6.5f;
		P_mainLabel_W = 6.98f;
		P_mainLabel_H = 10f;
		P_rawResourceMainLabel = R.raw.beer_main_x0_y0_w440_h630;
		P_titleMainLabel_X = 0;
		P_titleMainLabel_Y = 7.45f;
		{
			// Three stacked copies of the main title: index 2 is the base, index 1 is shifted 0.03
			// right, and index 0 is shifted 0.08 right and 0.04 down in another color. Together
			// they give a layered look.
			P_titleMain = new TOP[3];
			int lastIndex = P_titleMain.length - 1;
			P_titleMain[lastIndex] = new TOP();
			P_titleMain[lastIndex].x0 = 0;
			P_titleMain[lastIndex].y0 = 0;
			P_titleMain[lastIndex].x1 = 2.3267f;
			P_titleMain[lastIndex].y1 = P_titleMain[lastIndex].y0;
			P_titleMain[lastIndex].x2 = 4.6533f;
			P_titleMain[lastIndex].y2 = P_titleMain[lastIndex].y0;
			P_titleMain[lastIndex].x3 = 6.98f;
			P_titleMain[lastIndex].y3 = P_titleMain[lastIndex].y0;
			P_titleMain[lastIndex].typeface = "Thryn_Euro.ttf";
			P_titleMain[lastIndex].color = Color.WHITE;
			P_titleMain[lastIndex].translateX = P_titleMainLabel_X;
			P_titleMain[lastIndex].translateY = P_titleMainLabel_Y;
			P_titleMain[lastIndex].scalePathText = 1f;
			P_titleMain[lastIndex].scalePathTextTranslate = PCM;
			P_titleMain[lastIndex].scaleFontX = 1;
			P_titleMain[lastIndex].scale = 1;
			P_titleMain[lastIndex].scaleText = 1;
			P_titleMain[lastIndex].alignment = DrawUtils.ALIGN_CENTER;
			P_titleMain[lastIndex].tag = P_tag;
		}
		P_titleMain[1] = new TOP(P_titleMain[2]);
		P_titleMain[1].translateX += 0.03f;
		P_titleMain[0] = new TOP(P_titleMain[2]);
		P_titleMain[0].color = 0xFF600710;
		P_titleMain[0].translateX += 0.08f;
		P_titleMain[0].translateY += 0.04f;
		// The Draw copies get the main label's X/Y added so they can be drawn on the whole page.
		// P_titleMain, the array handed to TopView_8, keeps its values from before this loop.
		P_titleMainDraw = TOP.cloneArray(P_titleMain);
		for (TOP titleMainDrawItem : P_titleMainDraw) {
			titleMainDrawItem.translateX += P_mainLabel_X;
			titleMainDrawItem.translateY += P_mainLabel_Y;
		}
		//back label
		P_backLabel_X = 11.3f;
		P_backLabel_Y = 6.5f;
		P_backLabel_W = 5.2894f;
		P_backLabel_H = 10f;
		P_rawResourceBackLabel = R.raw.beer_back_x0_y0_w333_h630;
		P_maxBackTitleTextSize = 0.45f;
		P_titleBackLabel_X = 0.3f;
		P_titleBackLabel_Y = 0.5f;
		{
			// The back title's end points sit 1.52 lower than its middle points, so the path bends
			// and the text arches over the back label.
			P_titleBack = new TOP[1];
			int lastIndex = P_titleBack.length - 1;
			P_titleBack[lastIndex] = new TOP();
			P_titleBack[lastIndex].x0 = 0;
			P_titleBack[lastIndex].y0 = 1.52f;
			P_titleBack[lastIndex].x1 = 1.1894f;
			P_titleBack[lastIndex].y1 = 0;
			P_titleBack[lastIndex].x2 = 3.5f;
			P_titleBack[lastIndex].y2 = P_titleBack[lastIndex].y1;
			P_titleBack[lastIndex].x3 = 4.6894f;
			P_titleBack[lastIndex].y3 = P_titleBack[lastIndex].y0;
			P_titleBack[lastIndex].typeface = "impact.ttf";
			P_titleBack[lastIndex].color = 0xFF353535;
			P_titleBack[lastIndex].translateX = P_titleBackLabel_X;
			P_titleBack[lastIndex].translateY = P_titleBackLabel_Y;
			P_titleBack[lastIndex].scalePathText = 1f;
			P_titleBack[lastIndex].scalePathTextTranslate = PCM;
			P_titleBack[lastIndex].scaleFontX = 1;
			P_titleBack[lastIndex].scale = 1;
			P_titleBack[lastIndex].scaleText = 1;
			P_titleBack[lastIndex].alignment = DrawUtils.ALIGN_CENTER;
			P_titleBack[lastIndex].tag = P_tag;
		}
		// These are shifted by the back label origin in the same way as the main title Draw
		// copies.
		P_titleBackDraw = TOP.cloneArray(P_titleBack);
		for (TOP titleBackDrawItem : P_titleBackDraw) {
			titleBackDrawItem.translateX += P_backLabel_X;
			titleBackDrawItem.translateY += P_backLabel_Y;
		}
		//little label
		P_littleLabel_X = 4.32f;
		P_littleLabel_Y = 2f;
		P_littleLabel_W = 11.3531f;
		P_littleLabel_H = 3.6498f;
		P_rawResourceLittleLabel = R.raw.beer_little_x0_y0_w715_h230;
		// Centres the 1.8-wide letter path on the little label: (11.3531 - 1.8) / 2 = 4.77655.
		P_firstLetterLabel_X = (P_littleLabel_W - 1.8f) / 2;
		P_firstLetterLabel_Y = 2.53f;
		{
			// Twelve copies of the first letter. Slot 11 is the template shifted 0.04 right. Slots
			// 0 to 9 use slot 0's color and are offset around the template by 0.04 or 0.08 in x
			// and y, forming a ring of shadows around the letter.
			P_firstLetter = new TOP[12];
			// Slot 10 is the template; slot 11 is filled from it further down.
			int templateIndex = P_firstLetter.length - 2;
			P_firstLetter[templateIndex] = new TOP();
			P_firstLetter[templateIndex].x0 = 0;
			P_firstLetter[templateIndex].y0 = 0;
			P_firstLetter[templateIndex].x1 = 0.6f;
			P_firstLetter[templateIndex].y1 = P_firstLetter[templateIndex].y0;
			P_firstLetter[templateIndex].x2 = (0.6f * 2);
			P_firstLetter[templateIndex].y2 = P_firstLetter[templateIndex].y0;
			P_firstLetter[templateIndex].x3 = 1.8f;
			P_firstLetter[templateIndex].y3 = P_firstLetter[templateIndex].y0;
			P_firstLetter[templateIndex].typeface = "Thryn_Euro.ttf";
			P_firstLetter[templateIndex].color = Color.WHITE;
			P_firstLetter[templateIndex].translateX = P_firstLetterLabel_X;
			P_firstLetter[templateIndex].translateY = P_firstLetterLabel_Y;
			P_firstLetter[templateIndex].scalePathText = 1f;
			P_firstLetter[templateIndex].scalePathTextTranslate = PCM;
			P_firstLetter[templateIndex].fontSize = 1.1429f;
			P_firstLetter[templateIndex].scaleFontX = 1;
			P_firstLetter[templateIndex].scale = 1;
			P_firstLetter[templateIndex].scaleText = 0.9f;
			P_firstLetter[templateIndex].alignment = DrawUtils.ALIGN_CENTER;
			P_firstLetter[templateIndex].tag = P_tag;
		}
		int slot = P_firstLetter.length - 1;
		
		// Every copy is built from slot 10, which must already be filled.
		P_firstLetter[slot] = new TOP(P_firstLetter[P_firstLetter.length - 2]);
		P_firstLetter[slot].translateX += 0.04f;
		slot = 0;
		P_firstLetter[slot] = new TOP(P_firstLetter[P_firstLetter.length - 2]);
		P_firstLetter[slot].color = 0xFF202020;
		P_firstLetter[slot].translateX += 0.08f;
		slot = 8;
		P_firstLetter[slot] = new TOP(P_firstLetter[P_firstLetter.length - 2]);
		// Slots 1 to 9 copy slot 0's color, so slot 0 must be set before them.
		P_firstLetter[slot].color = P_firstLetter[0].color;
		P_firstLetter[slot].translateX += 0.08f;
		P_firstLetter[slot].translateY += -0.04f;
		slot = 9;
		P_firstLetter[slot] = new TOP(P_firstLetter[P_firstLetter.length - 2]);
		P_firstLetter[slot].color = P_firstLetter[0].color;
		P_firstLetter[slot].translateX += 0.08f;
		P_firstLetter[slot].translateY += 0.04f;
		slot = 1;
		P_firstLetter[slot] = new TOP(P_firstLetter[P_firstLetter.length - 2]);
		P_firstLetter[slot].color = P_firstLetter[0].color;
		P_firstLetter[slot].translateX += 0.04f;
		P_firstLetter[slot].translateY += 0.04f;
		slot = 2;
		P_firstLetter[slot] = new TOP(P_firstLetter[P_firstLetter.length - 2]);
		P_firstLetter[slot].color = P_firstLetter[0].color;
		P_firstLetter[slot].translateY += 0.04f;
		slot = 3;
		P_firstLetter[slot] = new TOP(P_firstLetter[P_firstLetter.length - 2]);
		P_firstLetter[slot].color = P_firstLetter[0].color;
		P_firstLetter[slot].translateX += -0.04f;
		slot = 4;
		P_firstLetter[slot] = new TOP(P_firstLetter[P_firstLetter.length - 2]);
		P_firstLetter[slot].color = P_firstLetter[0].color;
		P_firstLetter[slot].translateX += -0.04f;
		P_firstLetter[slot].translateY += 0.04f;
		slot = 5;
		P_firstLetter[slot] = new TOP(P_firstLetter[P_firstLetter.length - 2]);
		P_firstLetter[slot].color = P_firstLetter[0].color;
		P_firstLetter[slot].translateX += -0.04f;
		P_firstLetter[slot].translateY += -0.04f;
		slot = 6;
		P_firstLetter[slot] = new TOP(P_firstLetter[P_firstLetter.length - 2]);
		P_firstLetter[slot].color = P_firstLetter[0].color;
		P_firstLetter[slot].translateX += 0.04f;
		P_firstLetter[slot].translateY += -0.04f;
		slot = 7;
		P_firstLetter[slot] = new TOP(P_firstLetter[P_firstLetter.length - 2]);
		P_firstLetter[slot].color = P_firstLetter[0].color;
		P_firstLetter[slot].translateY += -0.04f;
	
		// As with the titles, the Draw copies are moved onto the page by the little label's
		// origin.
		P_firstLetterDraw = TOP.cloneArray(P_firstLetter);
		for (TOP firstLetterDrawItem : P_firstLetterDraw) {
			firstLetterDrawItem.translateX += P_littleLabel_X;
			firstLetterDrawItem.translateY += P_littleLabel_Y;
		}
		// A single wrapped text box for the wishes on the back label. Its translate values are
		// back-label-relative, and the composing task adds the back label origin later.
		P_wishingsInRect = new TIR[1];
		P_wishingsInRect[0] = new TIR();
		P_wishingsInRect[0].text = "";
		P_wishingsInRect[0].width = 4.4894f;
		P_wishingsInRect[0].maxHeight = 3.8f;
		P_wishingsInRect[0].translateX = 0.4f;
		P_wishingsInRect[0].translateY = 5;
		P_wishingsInRect[0].scaleText = 1;
		P_wishingsInRect[0].scaleRectTextTranslate = PCM;
		P_wishingsInRect[0].color = Color.BLACK;
		P_wishingsInRect[0].fontSize = 0.5397f;
		P_wishingsInRect[0].typeface = "Thryn_Euro.ttf";
		
		P_wishingsInRect[0].scaleFontX = 1;
		P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
		P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
		
		P_wishingsInRect[0].scale = 1;
		
		P_wishingsInRect[0].tag = P_tag;
		
		mRecycled = false;
		m_postShotRunnable = removeViews;
		m_uiHandler = new Handler(Looper.getMainLooper());

		displayW = dMet.widthPixels;
		displayH = dMet.heightPixels;

		// A null size leaves both values at 1. Then videoScaleRelative is 1/630, and vW and vH
		// both come out as 0.
		if (videoSize != null) {
			cameraVideoFull_W = videoSize.width;
			cameraVideoFull_H = videoSize.height;
		}
		else {
			cameraVideoFull_W = 1;
			cameraVideoFull_H = 1;
		}
		
		Logger.e("Label_1", "MEMORY:" + ((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory())));
		mainLabelBmp = CommonUtils.getRawBitmap(context, P_rawResourceMainLabel);
		
		// This fit-inside scale keeps the main label bitmap's aspect ratio. For example, a 630x440
		// bitmap on a 1280x720 display gives min(2.03, 1.636) = 1.636, so bpW is 1030 and bpX is
		// (1280 - 1030) / 2 = 125.
		displayBitmapScaleReal = 
			Math.min(((double)displayW) / mainLabelBmp.getWidth(), 
						((double)displayH) / mainLabelBmp.getHeight());
		// 630 and 440 are the reference dimensions. The 76/33/313/376 offsets and sizes below are
		// scaled by these relative factors.
		videoScaleRelative = 
			Math.min(cameraVideoFull_W / 630.0, cameraVideoFull_H / 440.0);
		double displayScaleRelative = 
			Math.min(displayW / 630.0, displayH / 440.0);
		
		int bpW = (int) (mainLabelBmp.getWidth() * displayBitmapScaleReal);
		int bpH = (int) (mainLabelBmp.getHeight() * displayBitmapScaleReal);
		int bpX = (displayW - bpW) / 2;
		int bpY = (displayH - bpH) / 2;
		Bitmap bmp = Bitmap.createScaledBitmap(mainLabelBmp, bpW, bpH, false);
		mainLabelUnderBmp = CommonUtils.getRawBitmap(context, R.raw.beer_main_bg_x76_y33_w313_h376);
		// The underlay is placed 76 by 33 reference units inside the centred main label.
		apX = ((int) (76.0 * displayScaleRelative)) + bpX;
		apY = ((int) (33.0 * displayScaleRelative)) + bpY;
		int w = mainLabelUnderBmp.getWidth(), h = mainLabelUnderBmp.getHeight();
		int apW = (int) (w * displayBitmapScaleReal), apH = (int) (h * displayBitmapScaleReal);
		apBmp = Bitmap.createScaledBitmap(mainLabelUnderBmp, apW, apH, false);

		// The "/ 2 * 2" rounds down to an even number. For a 640x480 video, videoScaleRelative =
		// min(1.0159, 1.0909) = 1.0159, so vW is (int)(313 * 1.0159) = 317, which becomes 316. vH
		// is 381, which becomes 380.
		vX = (((int) (76.0 * displayScaleRelative)) + bpX) / 2 * 2;
		vY = (((int) (33.0 * displayScaleRelative)) + bpY) / 2 * 2;
		vW = ((int) (313.0 * videoScaleRelative)) / 2 * 2;
		vH = ((int) (376.0 * videoScaleRelative)) / 2 * 2;
		// The on-screen frame size uses the display scale without the even rounding. vW and vH use
		// the video scale instead.
		vDisplayFrame_W = (int) (313.0 * displayScaleRelative);
		vDisplayFrame_H = (int) (376.0 * displayScaleRelative);
		
		// Loads the default wishes and title. setTitle also derives the first letter from the
		// title.
		setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
		setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));

		{
			float ratioW, ratioH;
			// The label's height in PCM is compared with the display width, and its width with the
			// display height. The smaller ratio is passed to the view.
			ratioW = displayW / (P_mainLabel_H * PCM);
			ratioH = displayH / (P_mainLabel_W * PCM);
			m_topView = new TopView_8(context,
					bmp, bpX, bpY, Math.min(ratioW, ratioH), this, vX, vY, vDisplayFrame_W, vDisplayFrame_H, P_titleMain);
		}
		System.gc();
	}
	private boolean mRecycled;
	private int displayW;
	private int displayH;
	private int cameraVideoFull_W;
	private int cameraVideoFull_H;
	private Bitmap mainLabelBmp;
	private double displayBitmapScaleReal;
	private double videoScaleRelative;
	private Bitmap mainLabelUnderBmp;
	private int apX;
	private int apY;
	private Bitmap apBmp;
	private int vX;
	private int vY;
	private int vW;
	private int vH;
	private int vDisplayFrame_W;
	private int vDisplayFrame_H;
	@Override
	public void recycle() {
		if (apBmp != null) {
			apBmp.recycle();
		}
		if (mainLabelBmp != null) {
			mainLabelBmp.recycle();
		}
		if (mainLabelUnderBmp != null) {
			mainLabelUnderBmp.recycle();
		}
		if (m_topView != null) {
			m_topView.recycle();
		}
		System.gc();
		mRecycled = true;
	}
	@Override
	public String modifyMainTitleText(String text) {
		// Uppercases using the default locale, then trims outer whitespace.
		return text.toUpperCase().trim();
	}
	@Override
	protected void setTitle(TOP[] title) {
		// Copies the first character of title index 0, uppercased, into every first-letter TOP in
		// both arrays. An empty title text makes substring throw.
		super.setTitle(title);
		P_firstLetter[0].text = P_firstLetterDraw[0].text = P_titleMain[0].text.substring(0, 1).toUpperCase();
		for (TOP firstLetterItem : P_firstLetter) {
			firstLetterItem.text = P_firstLetter[0].text;
		}
		for (TOP firstLetterDrawItem : P_firstLetterDraw) {
			firstLetterDrawItem.text = P_firstLetterDraw[0].text;
		}
		// This is null while the constructor runs, since setTitle is called before TopView_8
		// exists.
		if (m_topView != null) {
			refreshTopViewTexts();
		}
	}
	@Override
	public float getTitleTextSize(TOP top, float maxTextSize) {
		return DrawUtils.getTitleTextSize(P_context, top, maxTextSize, 0.9f);
	}
	@Override
	protected void refreshTopViewTexts() { 
		// Passes the label-relative title array, not the page-shifted Draw copies, along with the
		// main label TOPs.
		m_topView.setTexts(new Object[][] {P_titleMain, P_mainLabelTOPs});
	}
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
		return 538;
	}
	@Override
	public int getPhotoPixel_H() {
		return 664;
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
		return 10;
	}
	@Override
	public boolean rotatePicture() {
		return true;
	}
	@Override
	public boolean isRecycled() {
		return mRecycled;
	}
	/**
	 * onCreate hands the composing task to getARGBarrayFromBuffer. The task's doInBackground
	 * receives the captured frame as an int[] ARGB array in pData[0].
	 */
	public static class PsLabelActivity extends ProcessLabelActivity {
		@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ComposeLabelAsyncTask task = new ComposeLabelAsyncTask(this, _title) {
				@Override
				protected Bundle doInBackground(Object... pData) {
					// The checks of isFinishing between stages stop work and return null once the
					// activity is closing.
					if (!isFinishing()) {
						Logger.e("", "MEMORY:" + 
								((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory())));
						Context _context = getApplicationContext();
						float pcm = Label.PCM;
						int[] _argb = (int[]) pData[0];
						// The array must hold P_photo_argb_W * P_photo_argb_H pixels.
						Bitmap framePhotoBmp = Bitmap.createBitmap(_argb, P_photo_argb_W, 
								P_photo_argb_H, Bitmap.Config.ARGB_8888);
						// With the front camera, the frame is mirrored horizontally with a scale of
						// -1 on x, so the print matches what the preview showed.
						if (_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							float[] mirrorY = {
									-1,  0, 0,
									0,   1, 0,
									0,   0, 1};
							Matrix matrix = new Matrix();
							Matrix matrixMirrorY= new Matrix();
							matrixMirrorY.setValues(mirrorY);
							matrix.postConcat(matrixMirrorY);
							framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), matrix, true);
						}
						// Deletes every file in the app's private files directory before the new
						// page is composed and saved. The result of each delete is only logged.
						String[] fileList = _context.fileList();
						for(String fileItem : fileList) {
							fileItem = _context.getFilesDir().getAbsolutePath() + File.separator + fileItem;
							boolean res = (new File(fileItem)).delete();
							Logger.e("", "path: " + fileItem + " " + res);
						}
						_argb = null;
						System.gc();
						// This 90-degree rotation matrix is reused for the underlay and main label
						// art below. So they are drawn rotated on the page, unlike their screen
						// preview.
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						framePhotoBmp = Bitmap.createBitmap(
								framePhotoBmp, 0, 0,	framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), matrix, true);
						// The page is a white square 20 PCM on each side.
						Bitmap bmp = Bitmap.createBitmap(
								Math.round(20f * pcm), Math.round(20f * pcm), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bmp);
						canvas.drawColor(Color.WHITE);
						if (isFinishing()) { 
							return null;
						}
						Logger.e("", "MEMORY:" + 
								((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory())));
						Bitmap underMainBmp = CommonUtils.getRawBitmap(_context, R.raw.beer_main_bg_x76_y33_w313_h376);
						Bitmap mainPhotoBgBmp = Bitmap.createBitmap(
								underMainBmp, 0, 0, underMainBmp.getWidth(), underMainBmp.getHeight(), matrix, true);
						{
							Rect src = new Rect(0, 0, mainPhotoBgBmp.getWidth(), 
									mainPhotoBgBmp.getHeight());
							// Because of the rotation, the preview offsets 76/33 and size 313x376
							// appear swapped here: 33 across, 76 down, 376 wide and 313 tall.
							Rect dst = new Rect(
								Math.round(
									PA_mainLabel_X * PCM + 33f),
								Math.round(
									PA_mainLabel_Y * PCM + 76f),
								Math.round(
									PA_mainLabel_X * PCM + 33f + 376f),
								Math.round(
									PA_mainLabel_Y * PCM + 76f + 313f));
							canvas.drawBitmap(mainPhotoBgBmp, src, dst, null);
							underMainBmp.recycle();
							mainPhotoBgBmp.recycle();
						}
						Bitmap backPhotoBgBmp = CommonUtils.getRawBitmap(_context, R.raw.beer_back_bg_x16_y62_w303_h254);
						{
							Rect src = new Rect(0, 0, backPhotoBgBmp.getWidth(), 
									backPhotoBgBmp.getHeight());
							Rect dst = new Rect(
								Math.round(
									PA_backLabel_X * PCM + 16f),
								Math.round(
									PA_backLabel_Y * PCM + 62f),
								Math.round(
									PA_backLabel_X * PCM + 16f + 303f),
								Math.round(
									PA_backLabel_Y * PCM + 62f + 254f));
							canvas.drawBitmap(backPhotoBgBmp, src, dst, null);
							backPhotoBgBmp.recycle();
						}
						{
							// The same photo is drawn into the main label window and, below, the
							// back label window. In both it comes before the label art, so the art
							// is drawn over it.
							Rect src = new Rect(0, 0, framePhotoBmp.getWidth(), 
									framePhotoBmp.getHeight());
							Rect dst = new Rect(
								Math.round(
									PA_mainLabel_X * PCM + 33f),
								Math.round(
									PA_mainLabel_Y * PCM + 76f),
								Math.round(
									PA_mainLabel_X * PCM + 33f + 376f),
								Math.round(
									PA_mainLabel_Y * PCM + 76f + 313f));
							canvas.drawBitmap(framePhotoBmp, src, dst, null);
						}
						System.gc();
						{
							Rect src = new Rect(0, 0, framePhotoBmp.getWidth(), 
									framePhotoBmp.getHeight());
							Rect dst = new Rect(
								Math.round(
									PA_backLabel_X * PCM + 16f),
								Math.round(
									PA_backLabel_Y * PCM + 62f),
								Math.round(
									PA_backLabel_X * PCM + 16f + 303f),
								Math.round(
									PA_backLabel_Y * PCM + 62f + 254f));
							canvas.drawBitmap(framePhotoBmp, src, dst, null);
							framePhotoBmp.recycle();
						}
						System.gc();
						// The main label art is rotated with the same matrix and stretched to the
						// PA_ main label rectangle in PCM.
						final Bitmap mainLabelRawBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
						Bitmap rotatedMainLabelBmp = Bitmap.createBitmap(
								mainLabelRawBmp, 0, 0, mainLabelRawBmp.getWidth(), mainLabelRawBmp.getHeight(), matrix, true);
						{
							Rect src = new Rect(0, 0, rotatedMainLabelBmp.getWidth(), 
									rotatedMainLabelBmp.getHeight());
							Rect dst = new Rect(
								Math.round(
									PA_mainLabel_X * PCM),
								Math.round(
									PA_mainLabel_Y * PCM),
								Math.round(
									PA_mainLabel_X * PCM + PA_mainLabel_W * PCM),
								Math.round(
									PA_mainLabel_Y * PCM + PA_mainLabel_H * PCM));
							canvas.drawBitmap(rotatedMainLabelBmp, src, dst, null);
							mainLabelRawBmp.recycle();
							rotatedMainLabelBmp.recycle();
						}
						// Titles are drawn after the label art so they sit on top of it.
						DrawUtils.drawTOPs(_context, canvas, PA_titleMainDraw);
						if (isFinishing()) { 
							return null;
						}
						Logger.e("", "MEMORY:" + 
								((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory())));
						final Bitmap backLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceBackLabel);
						{
							Rect src = new Rect(0, 0, backLabelBmp.getWidth(), 
									backLabelBmp.getHeight());
							Rect dst = new Rect(
								Math.round(
									PA_backLabel_X * PCM),
								Math.round(
									PA_backLabel_Y * PCM),
								Math.round(
									PA_backLabel_X * PCM + PA_backLabel_W * PCM),
								Math.round(
									PA_backLabel_Y * PCM + PA_backLabel_H * PCM));
							canvas.drawBitmap(backLabelBmp, src, dst, null);
							backLabelBmp.recycle();
						}
						DrawUtils.drawTOPs(_context, canvas, PA_titleBackDraw);
						// The wishes box positions are back-label-relative. The copies from
						// cloneArray are shifted by the back label origin before drawing.
						TIR[] wishs = TIR.cloneArray(PA_wishingsInRect);
						for (TIR _wishesItem : wishs) {
							_wishesItem.translateX += PA_backLabel_X;
							_wishesItem.translateY += PA_backLabel_Y;
						}
						DrawUtils.drawTIRs(_context, canvas, wishs);
						Bitmap littleLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceLittleLabel);
						{
							Rect src = new Rect(0, 0, littleLabelBmp.getWidth(), 
									littleLabelBmp.getHeight());
							Rect dst = new Rect(
								Math.round(
									PA_littleLabel_X * PCM),
								Math.round(
									PA_littleLabel_Y * PCM),
								Math.round(
									(PA_littleLabel_X + PA_littleLabel_W) * PCM),
								Math.round(
									(PA_littleLabel_Y + PA_littleLabel_H) * PCM));
							canvas.drawBitmap(littleLabelBmp, src, dst, null);
							littleLabelBmp.recycle();
						}
						// The first-letter copies are drawn over the little label bitmap just
						// drawn.
						DrawUtils.drawTOPs(_context, canvas, PA_firstLetterDraw);
						if (isFinishing()) { 
							return null;
						}
						Logger.e("", "MEMORY:" + 
								((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory())));
						Paint paint = new Paint();
						paint.setAntiAlias(true);
						// The text is 0.33 PCM high, written at 1 PCM across and 19.5 PCM down,
						// near the bottom of the 20-PCM page.
						paint.setTextSize((int) (0.33 * pcm));
						paint.setColor(Color.BLACK);
						canvas.drawText(_context.getResources().getString(R.string.adv_text), (int) (1.0f * pcm), (int) (19.5 * pcm), paint);
						if (isFinishing()) { 
							return null;
						}
						Logger.e("", "MEMORY:" + 
								((Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory())));
						// Saves the finished page, then frees it. The bundle carries the drawn
						// title text and the availability flag back to the activity.
						saveBitmap(bmp);
						bmp.recycle();
						System.gc();
						Bundle bundle = new Bundle();
						bundle.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
						bundle.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);
						return bundle;
					}
					else {
						return null;
					}
				}
			};
			getARGBarrayFromBuffer(PA_cookie, task);
		}
	}
}
