/*
 * Builds one label layout and its finished picture. The constructor sets positions for a main
 * label, a back label and a little label in units multiplied by PCM, along with their title,
 * first-letter and wishing entries. It then fits the main-label bitmap to the screen, works out
 * where the camera preview and a plain backing bitmap sit, and creates a TopView_3 from those
 * values. PsLabelActivity later draws the photo, the three label bitmaps, their texts and an
 * advertisement line onto one square canvas in a background task, and saves the result.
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
import android.util.DisplayMetrics;

import java.io.File;

import org.brivovo.android.photobarxmas.R;

public class Label_3 extends Label {


	/**
	 * Taken from the camera preview size, or 1x1 when none is given; these drive
	 * videoScaleRelative.
	 */
	private int cameraVideoFull_W;
	private int cameraVideoFull_H;
	
	private int displayW;
	private int displayH;

	/**
	 * Preview frame size on screen in pixels, from the display scale; unlike vW and vH it is not
	 * rounded to even.
	 */
	private int vDisplayFrame_W;
	private int vDisplayFrame_H;

	/**
	 * Solid-colour RGB_565 bitmap returned by getUnderPictureBmp at apX, apY; recycle() frees it.
	 */
	private Bitmap apBmp;
	private int apX;
	private int apY;

	/**
	 * vX and vY are screen coordinates, while vW and vH come from the camera scale; all four are
	 * rounded down to even.
	 */
	private int vX;
	private int vY;
	private int vW;
	private int vH;

	/**
	 * Kept as a field only so recycle() can free it once the scaled copy exists.
	 */
	private Bitmap x0_y0_w756_h563_bmp;

	private double displayBitmapScaleReal;
	private double videoScaleRelative;

	private boolean mRecycled;


	/**
	 * The P_ fields are set before setWishings and setTitle run, because setTitle reads
	 * P_titleMain and the first-letter arrays. m_topView is still null at that point, so
	 * refreshTopViewTexts is skipped until the view is built.
	 */
	public Label_3(Context context,
			DisplayMetrics dMet, Camera.Size videoSize, Runnable removeViews
			) {
		super(context, removeViews);
		P_tag = this.getClass().toString();

		P_takePictureActivity = PsLabelActivity.class;
		P_maxMainTitleTextSize = 1.6f;
		
		P_mainLabel_X = 0.3f;
		P_mainLabel_Y = 9.5f;
		P_mainLabel_W = 12.0f;
		P_mainLabel_H = 8.9206f;


		P_rawResourceMainLabel = R.raw.wedding_champagne_main_label_x0_y0_w756_h563_noise;

		P_titleMainLabel_X = 0.5f;
		P_titleMainLabel_Y = 7.35f;

		P_titleMain = new TOP[] {
				new TOP()
		};

		// With sh = 3.5, the x points are 0, 3.5, 7 and 10.5, all at y0 = 0.
		float sh = 3.5f;
		P_titleMain[0].x0 = 0;
		P_titleMain[0].y0 = 0;
		P_titleMain[0].x1 = sh;
		P_titleMain[0].y1 = P_titleMain[0].y0;
		P_titleMain[0].x2 = sh*2;
		P_titleMain[0].y2 = P_titleMain[0].y0;
		P_titleMain[0].x3 = sh*3;
		P_titleMain[0].y3 = P_titleMain[0].y0;
		P_titleMain[0].typeface = "Allegretto-Script-One.ttf";
		P_titleMain[0].color = Color.BLACK;
		P_titleMain[0].translateX = P_titleMainLabel_X;
		P_titleMain[0].translateY = P_titleMainLabel_Y;
		P_titleMain[0].scalePathText = 1f;
		P_titleMain[0].scalePathTextTranslate = PCM;
		P_titleMain[0].scaleFontX = 1;
		P_titleMain[0].scale = 1f;
		P_titleMain[0].scaleText = 1;
		P_titleMain[0].alignment = DrawUtils.ALIGN_CENTER;
		P_titleMain[0].tag = P_tag;

		// append slightly shifted copies of the title
		int n = 1;
		// With n = 1 the array holds the original entry plus one copy offset by 0.012 in x and y;
		// index 0 is the same object as the old P_titleMain[0].
		TOP oneTop = P_titleMain[0];
		TOP[] oneTOPTitleMain = new TOP[1+n];
		oneTOPTitleMain[0] = oneTop;
		for (int i=1; i<=n; i++) {
			TOP newTop = new TOP(oneTop);
			newTop.translateX += 0.012f*i;
			newTop.translateY += 0.012f*i;
			oneTOPTitleMain[i] = newTop;
		}
		P_titleMain = oneTOPTitleMain;

		// P_titleMain stays relative to the main label, while the Draw copy adds the label origin
		// (0.3, 9.5) for drawing on the whole canvas.
		P_titleMainDraw = TOP.cloneArray(P_titleMain);
		for(TOP top:P_titleMainDraw) {
			top.translateX += P_mainLabel_X;
			top.translateY += P_mainLabel_Y;
		}
		
		

		
		P_backLabel_X = 8.0f + 4.8f;
		P_backLabel_Y = 9.8f;
		P_backLabel_W = 7.0f;
		P_backLabel_H = 8.6508f;


		P_rawResourceBackLabel = R.raw.wedding_champagne_back_label_x0_y0_w441_h545_noise_2;

		P_titleBackLabel_X = 0.5f;
		P_titleBackLabel_Y = 4.7f;
		float sizeCoeff = 0.6f;
		// The back title clones both main entries, shrinks them to 60 percent and sets each to the
		// position (0.5, 4.7) inside the back label.
		P_titleBack = TOP.cloneArray(P_titleMain);
		for(TOP t: P_titleBack) {
			t.scalePathText *= sizeCoeff;
			t.translateX = P_titleBackLabel_X;
			t.translateY = P_titleBackLabel_Y;
		}
	
		P_titleBackDraw = TOP.cloneArray(P_titleBack);
		for(TOP top:P_titleBackDraw) {
			top.translateX += P_backLabel_X;
			top.translateY += P_backLabel_Y;
		}
		
		
		
		P_littleLabel_X = 1;
		P_littleLabel_Y = 0.1f;
		P_littleLabel_W = 18.0f;
		P_littleLabel_H = 9.3492f;


		P_rawResourceLittleLabel = R.raw.wedding_champagne_little_label_x0_y0_w1134_h589_noise_2;

		P_firstLetterLabel_X = 7.3f;
		P_firstLetterLabel_Y = 6.5f;

		
		P_firstLetter = new TOP[] {
				new TOP()
		};

		sh = 0.9333f;
		P_firstLetter[0].x0 = 0;
		P_firstLetter[0].y0 = 0;
		P_firstLetter[0].x1 = sh;
		P_firstLetter[0].y1 = P_firstLetter[0].y0;
		P_firstLetter[0].x2 = 1.8667f;
		P_firstLetter[0].y2 = P_firstLetter[0].y0;
		P_firstLetter[0].x3 = 2.8f;
		P_firstLetter[0].y3 = P_firstLetter[0].y0;
		P_firstLetter[0].typeface = "Algerian.ttf";
		P_firstLetter[0].color = 0xffda5062;
		P_firstLetter[0].translateX = P_firstLetterLabel_X;
		P_firstLetter[0].translateY = P_firstLetterLabel_Y;
		P_firstLetter[0].scalePathText = 1f;
		P_firstLetter[0].scalePathTextTranslate = PCM;
		P_firstLetter[0].fontSize = 2.3f;
		P_firstLetter[0].scaleFontX = 1;
		P_firstLetter[0].scale = 1f;
		P_firstLetter[0].scaleText = 1;
		P_firstLetter[0].alignment = DrawUtils.ALIGN_CENTER;
		P_firstLetter[0].tag = P_tag;
		
		P_firstLetterDraw = TOP.cloneArray(P_firstLetter);
		for(TOP top:P_firstLetterDraw) {
			top.translateX += P_littleLabel_X;
			top.translateY += P_littleLabel_Y;
		}
		
		// Default with empty text; setWishings replaces it later in the constructor.
		P_wishingsInRect = new TIR[] {
		new TIR()};
		P_wishingsInRect[0].text = "";
		P_wishingsInRect[0].width = 6.0f;
		P_wishingsInRect[0].maxHeight = 2.4f;
		P_wishingsInRect[0].translateX = 0.5f;
		P_wishingsInRect[0].translateY = 5f;
		P_wishingsInRect[0].scaleText = 1;
		P_wishingsInRect[0].scaleRectTextTranslate = PCM;
		// The top byte 0xaf gives partly transparent black.
		P_wishingsInRect[0].color = 0xaf000000;
		
		P_wishingsInRect[0].fontSize = 0.5397f;
		P_wishingsInRect[0].typeface = "Allegretto-Script-One.ttf";

		P_wishingsInRect[0].scaleFontX = 1;
		P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
		P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
		P_wishingsInRect[0].scale = 1f;

		P_wishingsInRect[0].tag = P_tag;
		
		
		mRecycled = false;

		displayW = dMet.widthPixels;
		displayH = dMet.heightPixels;

		if(videoSize != null) {
			cameraVideoFull_W = videoSize.width;
			cameraVideoFull_H = videoSize.height;
		} else {
			// With no camera size the fallback is 1x1. videoScaleRelative then becomes 1/120, so vW
			// and vH round down to 0.
			cameraVideoFull_W = 1;
			cameraVideoFull_H = 1;
		}

		// Logs the heap headroom not yet claimed, maxMemory minus totalMemory; memory free inside
		// the current heap is not counted.
		Logger.e("Label_3", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));

		int bpW;
		int bpH;
		int bpX;
		int bpY;
		
		x0_y0_w756_h563_bmp = CommonUtils.getRawBitmap(context, 
				R.raw.wedding_champagne_main_label_x0_y0_w756_h563_noise);
		
		

		// Fits the bitmap inside the screen. Example: a 1080x1920 display and a 756x563 bitmap
		// give min(1.4286, 3.41) = 1.4286, so bpW = 1080, bpH = 804, bpX = 0 and bpY =
		// (1920-804)/2 = 558.
		displayBitmapScaleReal = Math.min((double)displayW/x0_y0_w756_h563_bmp.getWidth(),
				(double)displayH/x0_y0_w756_h563_bmp.getHeight()
				);

		// Scale against a 120 x 89.365 reference frame. Example: a 640x480 camera gives min(5.333,
		// 5.371) = 5.333, so vW = (int)394.7 = 394 and vH = (int)294.4 = 294.
		videoScaleRelative = Math.min(
				cameraVideoFull_W/120.0,
				cameraVideoFull_H/89.365
				);

		// Same reference frame against the screen; 1080x1920 gives min(9, 21.48) = 9.
		double displayScaleRelative = Math.min(
				displayW/120.0,
				displayH/89.365);

		bpW = (int) (x0_y0_w756_h563_bmp.getWidth() * displayBitmapScaleReal);
		bpH = (int) (x0_y0_w756_h563_bmp.getHeight() * displayBitmapScaleReal);
		bpX = (displayW-bpW)/2;
		bpY = (displayH-bpH)/2;
		Bitmap bmp = Bitmap.createScaledBitmap(x0_y0_w756_h563_bmp, bpW, bpH, false);

		// With scale 9 this is (int)665.55 x (int)495.9 = 665x495, filled with one colour.
		apBmp = Bitmap.createBitmap((int) (73.95 * displayScaleRelative),
				(int) (55.1 * displayScaleRelative),
				Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(apBmp);
		canvas.drawColor(0xfffcf5ec);

		// Example: apX = (int)203.4 + 0 = 203 and apY = (int)60.75 + 558 = 618.
		apX = (int) (22.6 * displayScaleRelative) + bpX;
		apY = (int) (6.75 * displayScaleRelative) + bpY;

		// video frame coordinates and sizes rounded down to even values
		vX = (int) (22.6 * displayScaleRelative) + bpX;
		// Shifting right then left clears the lowest bit, so 203 becomes 202; the values here are
		// non-negative, so this rounds down.
		vX = vX >> 1; vX = vX << 1;
		vY = (int) (6.75 * displayScaleRelative) + bpY;
		vY = vY >> 1; vY = vY << 1;
		vW = (int) (74.0 * videoScaleRelative);
		vW = vW >> 1; vW = vW << 1;
		vH = (int) (55.2 * videoScaleRelative);
		vH = vH >> 1; vH = vH << 1;

		// Example with scale 9: 666 and (int)496.8 = 496.
		vDisplayFrame_W = (int) (74.0 * displayScaleRelative);
		vDisplayFrame_H = (int) (55.2 * displayScaleRelative);
		
		
		setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
		
		setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));

		// The scale passed is the screen size divided by the main-label size times PCM, taking the
		// smaller of width and height. vX and vY are passed where the backing bitmap uses apX and
		// apY; the two differ only by the even rounding.
		m_topView = new TopView_3(context, bmp,
				bpX, bpY,
				Math.min(
						displayW/(P_mainLabel_W*PCM),
						displayH/(P_mainLabel_H*PCM)),
						this,
						null,
						vX, vY,
						vDisplayFrame_W, vDisplayFrame_H,
						P_titleMain);

				System.gc();

	}


	@Override
	public void recycle() {
		// Each bitmap is null-checked; mRecycled is set last.
		if(apBmp != null) apBmp.recycle();
		if(x0_y0_w756_h563_bmp != null) x0_y0_w756_h563_bmp.recycle();
		if(m_topView != null) m_topView.recycle();
		System.gc();
		mRecycled = true;
	}


	@Override
	public String modifyMainTitleText(String text) {
		// Trims the text and upper-cases its first character, so "  anna " becomes "Anna". Text
		// that is blank after trimming makes substring throw.
		String s = text.trim();
		return s.substring(0, 1).toUpperCase() +
				s.substring(1, s.length());
	}
	
	/**
	 * Composes the full-size picture off the UI thread; the task is handed to
	 * getARGBarrayFromBuffer together with PA_cookie.
	 */
	static public class PsLabelActivity extends ProcessLabelActivity {


		@Override
		public void onCreate(Bundle savedInstanceState) {

			super.onCreate(savedInstanceState);
			
			ComposeLabelAsyncTask task = new ComposeLabelAsyncTask(this,
					_title
					) {
				
				@Override
				protected Bundle doInBackground(Object... pData) {

					// Each isFinishing check between stages returns null, dropping the rest of the
					// work once the activity is closing.
					if(isFinishing()) return null;

					Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));

					Context _context = getApplicationContext();

					float pcm = Label.PCM;

					// media data
					int[] _argb = (int[]) pData[0];
					// pData[0] must be an int array of at least P_photo_argb_W * P_photo_argb_H
					// pixels.
					Bitmap framePhotoBmp = Bitmap.createBitmap(_argb,
							P_photo_argb_W, P_photo_argb_H,
							Bitmap.Config.ARGB_8888);

					
					// mirror the front camera photo horizontally
					if(_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						// An x scale of -1 mirrors the image; createBitmap sizes its output to the
						// transformed bounds, so no translate is needed.
						float x_scale = -1;
						float[] v = new float[] {
								x_scale, 0f, 0f,
								0f, 1f, 0f,
								0f, 0f, 1f
						};

						Matrix m = new Matrix();
						Matrix v_m = new Matrix();
						v_m.setValues(v);
						m.postConcat(v_m);
						
					    framePhotoBmp = Bitmap.createBitmap(framePhotoBmp,
							0,
							0,
							framePhotoBmp.getWidth(),
							framePhotoBmp.getHeight(),
							m, true);
					}

					// clear files
					String[] fileList = _context.fileList();
					// Deletes every file in the app's private files directory and logs whether
					// each deletion worked.
					for(String s: fileList) {
						String path = _context.getFilesDir().getAbsolutePath() + File.separator + s;
						boolean isDeleted = new File(path).delete();
						Logger.e("", "path: " + path + " " + isDeleted);
					}
					
					
					_argb = null;
					System.gc();

					if(isFinishing()) return null;

					Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));

					Matrix matrix_90 = new Matrix();
					matrix_90.postRotate(90);

					// A square canvas 20*pcm on a side, RGB_565 with no alpha, painted white
					// first.
					Bitmap resultBmp = Bitmap.createBitmap(Math.round(20.0f*pcm),
							Math.round(20.0f*pcm),
							Bitmap.Config.RGB_565);

					Canvas canvas = new Canvas(resultBmp);

					canvas.drawColor(0xffffffff);

					// photo on the main label and on the back label

					Rect rect_src = new Rect(0, 0,
							framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
	
					// The photo goes into the main label area at offset (143, 43) with size
					// 465x347, matching getPhotoPixel_W and getPhotoPixel_H. The label drawn
					// afterwards paints over it.
					Rect rect_dst = new Rect(
							(int)(0.3*pcm + 143.0),
							(int)(9.5*pcm + 43.0),
							(int)(0.3*pcm + 143.0 + 465.0),
							(int)(9.5*pcm + 43.0 + 347.0)
							);
					canvas.drawBitmap(framePhotoBmp, rect_src, rect_dst, null);

					// Second smaller copy at offset (78, 40), 284x212, inside the back label at
					// 12.8, 9.8.
					rect_dst = new Rect(
							(int)(12.8*pcm + 78.0),
							(int)(9.8*pcm + 40.0),
							(int)(12.8*pcm + 78.0 + 284.0),
							(int)(9.8*pcm + 40.0 + 212.0)
							);
					canvas.drawBitmap(framePhotoBmp, rect_src, rect_dst, null);

					framePhotoBmp.recycle(); framePhotoBmp = null;
					System.gc();

					if(isFinishing()) return null;
					
					Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));

					// main label
					Bitmap _x0_y0_w756_h563_bmp = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
					Bitmap mainLabelBmp = Bitmap.createBitmap(_x0_y0_w756_h563_bmp,
							0, 0, _x0_y0_w756_h563_bmp.getWidth(), _x0_y0_w756_h563_bmp.getHeight(), matrix_90, true);
					
					rect_src = new Rect(0, 0,
							_x0_y0_w756_h563_bmp.getWidth(), _x0_y0_w756_h563_bmp.getHeight());
					
					// The label is scaled into a fixed 756x563 rectangle at the main-label origin,
					// whatever size the decoded bitmap has.
					rect_dst = new Rect(Math.round(0.3f*pcm), Math.round(9.5f*pcm),
							Math.round(0.3f*pcm+756), Math.round(9.5f*pcm+563));

					canvas.drawBitmap(_x0_y0_w756_h563_bmp, rect_src, rect_dst, null);
					
					_x0_y0_w756_h563_bmp.recycle();
					mainLabelBmp.recycle(); 
					
					mainLabelBmp = null;
					_x0_y0_w756_h563_bmp = null;
					System.gc();

					// The titles are drawn after the label bitmap so that they appear on top of
					// it.
					DrawUtils.drawTOPs(_context, canvas, PA_titleMainDraw);

					if(isFinishing()) return null;

					Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));

					// back label
					Bitmap backLabelBmp = CommonUtils.getRawBitmap(_context,
							PA_rawResourceBackLabel);
					rect_src = new Rect(0, 0,
							backLabelBmp.getWidth(), backLabelBmp.getHeight());
					
					rect_dst = new Rect(Math.round(12.8f*pcm), Math.round(9.8f*pcm),
							(int) (12.8f*pcm + 441.0f), (int) (9.8f*pcm + 545.0f));

					canvas.drawBitmap(backLabelBmp, rect_src, rect_dst, null);
					backLabelBmp.recycle(); backLabelBmp = null;

					DrawUtils.drawTOPs(_context, canvas, PA_titleBackDraw);

					// move the wishings onto the back label
					TIR[] tmp_wir = TIR.cloneArray(PA_wishingsInRect);
					for(TIR wish : tmp_wir) {
						wish.translateX += PA_backLabel_X;
						wish.translateY += PA_backLabel_Y;						
					}
					DrawUtils.drawTIRs(_context, canvas, tmp_wir);

					if(isFinishing()) return null;

					Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));

					// little label
					Bitmap littleLabelBmp = CommonUtils.getRawBitmap(_context,
							PA_rawResourceLittleLabel);
					rect_src = new Rect(0, 0,
							littleLabelBmp.getWidth(),  littleLabelBmp.getHeight());

					// Fixed 1134x589 rectangle at (1.0, 0.1) times pcm.
					rect_dst = new Rect(Math.round(1.0f*pcm), Math.round(0.1f*pcm),
							(int) (1.0f*pcm + 1134.0f), (int) (0.1f*pcm + 589.0f));

					canvas.drawBitmap(littleLabelBmp, rect_src, rect_dst, null);
					littleLabelBmp.recycle(); littleLabelBmp = null;

					DrawUtils.drawTOPs(_context, canvas, PA_firstLetterDraw);

					// advertisement text
					Paint p = new Paint();
					p.setAntiAlias(true);
					p.setTextSize((int)(0.33 * pcm));
					p.setColor(Color.BLACK);

					canvas.drawText(
							_context.getResources().getString(R.string.adv_text),
							(int)((1)*pcm),
							(int)(19.3*pcm),
							p);

					saveBitmap(resultBmp);
					
					resultBmp.recycle();
					resultBmp = null;
					System.gc();

					Bundle result = new Bundle();
					// Returns the text of the first main-title draw entry together with the
					// availability flag.
					result.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
					result.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);

					return result;
				}

			};
			getARGBarrayFromBuffer(PA_cookie, task);

		}

	}

	@Override
	protected void setTitle(TOP[] top) {
		super.setTitle(top);

		// Both first-letter arrays take the lower-cased first character of the first main-title
		// entry; an empty title makes substring throw.
		for(TOP item: P_firstLetter) item.text = P_titleMain[0].text.substring(0, 1).toLowerCase();
		for(TOP item: P_firstLetterDraw) item.text = P_titleMain[0].text.substring(0, 1).toLowerCase();

		if(m_topView != null) refreshTopViewTexts();
	}


	@Override
	protected void refreshTopViewTexts() {
		// Passes only the main title group to the view.
		m_topView.setTexts(new Object[][] {P_titleMain});
	}

	@Override
	public int getPreviewW() {
		// Even-rounded and based on the camera size, not the screen.
		return vW;
	}

	@Override
	public int getPreviewH() {
		return vH;
	}

	@Override
	public int getPhotoPixel_W() {
		// Same 465x347 size used for the main-label photo rectangle during composition.
		return 465;
	}

	@Override
	public int getPhotoPixel_H() {
		return 347;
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
	public int getVideoDisplayFrame_X() {
		// Even-rounded, while the frame width and height are not.
		return vX;
	}

	@Override
	public int getVideoDisplayFrame_Y() {
		return vY;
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
		return 5;
	}

	@Override
	public boolean rotatePicture() {
		return false;
	}

	@Override
	public boolean isRecycled() {
		return mRecycled;
	}

	@Override
	public boolean isAvailable() {
		// Delegates to checkPurchase on each call.
		return checkPurchase();
	}
	@Override
	public float getTitleTextSize(TOP top, float maxTextSize) {
		return  DrawUtils.getTitleTextSize(P_context, top, maxTextSize, 0.8f);
	}

}
