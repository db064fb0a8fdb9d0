/*
 * Describes one label layout and builds both its live camera overlay and its printed sheet. The
 * constructor places the label parts in sheet units, which are multiplied by PCM wherever pixels
 * are needed. Each title model is kept twice: relative to its label (P_titleMain and similar) and
 * as a Draw copy moved to its place on the sheet. It then scales the raw label bitmap to the
 * display and derives from it the preview window, the white under-picture and the camera preview
 * size. setTitle keeps the little title size and the first letter in step with the main title.
 * PsLabelActivity later turns the captured ARGB pixels into a sheet in a background task, with the
 * photo drawn first and the label bitmaps and texts on top, then saves it.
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

public class Label_6 extends Label {

	/**
	 * Stays false until recycle() sets it; isRecycled() reports it.
	 */
	private boolean mRecycled;
	
	// Label image is h857 x w640  
	private int displayW; 
	private int displayH;
	
	/**
	 * Camera preview size in pixels, or 1x1 when the constructor receives no size.
	 */
	private int cameraVideoFull_W;
	private int cameraVideoFull_H;
	/**
	 * Raw main label bitmap, used here only to measure and scale the display copy; recycle() frees
	 * it.
	 */
	private Bitmap x0_y0_w640_h857_bmp;
	
	/**
	 * Factor that fits the raw label bitmap inside the display while keeping its aspect ratio: the
	 * smaller of the width and height ratios.
	 */
	private double displayBitmapScaleReal;
	
	/**
	 * Display position of the white under-picture, lined up with the preview window.
	 */
	private int apX;
	private int apY;
	/**
	 * Opaque white bitmap the size of the photo window, returned by getUnderPictureBmp.
	 */
	private Bitmap apBmp;
	
	
	// working area position and size on display
	private int vX;
	private int vY;
	// working area size in pixels for the camera preview
	private int vW;
	private int vH;
	/**
	 * Preview window size on the display; unlike vX, vY, vW and vH it is not rounded to an even
	 * value.
	 */
	private int vDisplayFrame_W;
	private int vDisplayFrame_H;
	

	/**
	 * videoSize may be null; removeViews is only passed on to the superclass.
	 */
	public Label_6(Context context, DisplayMetrics dMet, Camera.Size videoSize, Runnable removeViews) {
		super(context, removeViews);
		
		P_tag	= getClass().toString();
		
		// Set current PsLabelActivity
		P_takePictureActivity = PsLabelActivity.class;
		
		// setTitle passes 0.52 times this value when sizing the little title.
		P_maxMainTitleTextSize = 2.063492f;
		
		// main label
		P_mainLabel_X = 1f;
		// PsLabelActivity places the photo window from the same 1 and 5.5 values, but as literals
		// there, so a change here must be made there as well.
		P_mainLabel_Y = 5.5f;
		P_mainLabel_W = 10.1587f;
		P_mainLabel_H = 13.6032f;
		
		P_rawResourceMainLabel = R.raw.scoth_x0_y0_h857_w640;
		
		P_titleMainLabel_X = 0.5079f;
		P_titleMainLabel_Y = 3.3f;
		
		// paint main  title
		TOP prt_model = new TOP(); 
		// The ends of the path sit 1.4286 below its two middle points, so the title path arches
		// upward.
		prt_model.x0 = 0;
		prt_model.y0 = 1.4286f;
		prt_model.x1 = 3.0794f;
		prt_model.y1 = 0;
		prt_model.x2 = 6.0794f;
		prt_model.y2 = prt_model.y1;
		prt_model.x3 = 9.1587f;
		prt_model.y3 = prt_model.y0;
		prt_model.typeface = "RutbergOldStyleeuro.ttf";
		prt_model.color = Color.WHITE;
		prt_model.translateX = P_titleMainLabel_X;
		prt_model.translateY = P_titleMainLabel_Y;
		
		prt_model.scalePathText = 1f;
		prt_model.scalePathTextTranslate = PCM;
		prt_model.scaleFontX = 1;
		prt_model.scale = 1f;
		prt_model.scaleText = 1f;
		prt_model.alignment = DrawUtils.ALIGN_CENTER;
		prt_model.tag = P_tag;
		//************************************
		
		P_titleMain = new TOP[3];
		
		// Three copies of one model that differ only in color and vertical offset (0.08, 0.04 and
		// 0), giving a layered title in yellow, black and white.
		P_titleMain[2] = new TOP(prt_model);
		P_titleMain[2].color = Color.WHITE;
		
		P_titleMain[1] = new TOP(prt_model);
		P_titleMain[1].color = Color.BLACK;
		P_titleMain[1].translateY += 0.04f;
		
		P_titleMain[0] = new TOP(prt_model);
		P_titleMain[0].color = 0xfff9f164;
		P_titleMain[0].translateY += 0.08f;
		
		// Only the Draw copies get the label's X and Y added; P_titleMain keeps label-relative
		// positions for TopView_6.
		P_titleMainDraw = TOP.cloneArray(P_titleMain);
		
		for(TOP titleMain : P_titleMainDraw) {
			titleMain.translateX += P_mainLabel_X;
			titleMain.translateY += P_mainLabel_Y;
		}
		// **********************
		// back label
		P_backLabel_X = 11.5f;
		P_backLabel_Y = 7.6f;
		P_backLabel_W = 7.619f;
		P_backLabel_H = 11.4762f;
		
		P_rawResourceBackLabel = R.raw.scotch_back_x0_y0_w480_h723;
		
		// title back
		float scale = 0.7f;
		// Centres the 0.7-scaled title on the back label: (7.619 − 9.1587·0.7)/2 ≈ 0.604.
		P_titleBackLabel_X = (P_backLabel_W - P_titleMain[0].x3*scale)/2;
		P_titleBackLabel_Y = 1.5f;
		P_titleBack = TOP.cloneArray(P_titleMain);
		
		for(TOP titleBack : P_titleBack) {
			titleBack.scalePathText *= scale;
			titleBack.translateX = P_titleBackLabel_X;
			titleBack.translateY = P_titleBackLabel_Y;
		}
		// The layer offsets shrink with the text, so 0.04 and 0.08 become 0.028 and 0.056.
		P_titleBack[1].translateY += P_titleBack[1].scalePathText*0.04f;
		P_titleBack[0].translateY += P_titleBack[0].scalePathText*0.08f;
		
		P_titleBackDraw = TOP.cloneArray(P_titleBack);
		for(TOP titleBack : P_titleBackDraw) {
			titleBack.translateX += P_backLabel_X;
			titleBack.translateY += P_backLabel_Y;
			Logger.e("top.translateX = " + titleBack.translateX);
			Logger.e("top.translateY = " + titleBack.translateY);
		}
		//*************
		//little label XMAS
		P_littleLabel_X = 1.2f;
		P_littleLabel_Y = 1.3f;
		P_littleLabel_W = 12.127f;
		P_littleLabel_H = 3f;
		
		// title XMAS
		P_titleLittleLabel_X = (P_littleLabel_W - 4.6032f)/2;
		P_titleLittleLabel_Y = 1.9206f;
		
		// title little model
		TOP prt2_model = new TOP(); 
		prt2_model.x0 = 0f;
		prt2_model.y0 = 0f;
		prt2_model.x1 = 1.5344f;
		prt2_model.y1 = 0f;
		prt2_model.x2 = 3.0688f;
		prt2_model.y2 = prt2_model.y1;
		prt2_model.x3 = 4.6032f;
		prt2_model.y3 = prt2_model.y0;
		
		prt2_model.typeface = "RutbergOldStyleeuro.ttf";
		
		//set color below
		
		prt2_model.translateX = P_titleLittleLabel_X;
		prt2_model.translateY = P_titleLittleLabel_Y;
		
		prt2_model.scalePathText = 1f;
		prt2_model.scalePathTextTranslate = PCM;
		prt2_model.scaleFontX = 1;
		prt2_model.scale = 1f;
		prt2_model.scaleText = 1f;
		prt2_model.alignment = DrawUtils.ALIGN_CENTER;
		prt2_model.tag = P_tag;
		//************************************
		
		P_titleLittle = new TOP[1];
		
		P_titleLittle[0] = new TOP(prt2_model);
		P_titleLittle[0].color = 0xffffffff;
		
		P_titleLittleDraw = TOP.cloneArray(P_titleLittle);
		
		for(TOP titleLittleDraw : P_titleLittleDraw) {
			titleLittleDraw.translateX += P_littleLabel_X;
			titleLittleDraw.translateY += P_littleLabel_Y;
		}
		
		//*************
		// first letter
		P_firstLetterLabel_X = (P_mainLabel_W - 1.2698f)/2;
		P_firstLetterLabel_Y = 1.4444f;
		
		TOP ft_model = new TOP(); 
		ft_model.x0 = 0f;
		ft_model.y0 = 0f;
		ft_model.x1 = 0.4233f;
		ft_model.y1 = 0f;
		ft_model.x2 = 0.8466f;
		ft_model.y2 = ft_model.y1;
		ft_model.x3 = 1.2698f;
		ft_model.y3 = ft_model.y0;
		
		ft_model.typeface = "Algerian.ttf";
		
		//set color below
		
		ft_model.translateX = P_firstLetterLabel_X;
		ft_model.translateY = P_firstLetterLabel_Y;
		
		ft_model.scalePathText = 1f;
		ft_model.scalePathTextTranslate = PCM;
		ft_model.fontSize = 1.1429f;
		ft_model.scaleFontX = 1;
		ft_model.scale = 1f;
		ft_model.scaleText = 0.9f;
		ft_model.alignment = DrawUtils.ALIGN_CENTER;
		ft_model.tag = P_tag;
		//************************************
		
		P_firstLetter = new TOP[1];
		
		P_firstLetter[0] = new TOP(ft_model);
		P_firstLetter[0].color = 0xffffffff;
		
		P_firstLetterDraw = TOP.cloneArray(P_firstLetter);
		
		for(TOP firstLetterDraw : P_firstLetterDraw) {
			firstLetterDraw.translateX += P_mainLabel_X;
			firstLetterDraw.translateY += P_mainLabel_Y;
		}
		// set default wish text for wishing part
		// text in the lower right part
		TIR wishing = new TIR();
			// Position is relative to the back label; PsLabelActivity adds the back label offset
			// to a clone at drawing time. The empty text is replaced by setWishings below.
			wishing.text  = "";
			wishing.width = 6.3292f;
			wishing.maxHeight = 3.492f;
			wishing.translateX = 0.6349f;
			wishing.translateY = 7.5556f;
			wishing.scaleText = 1f;
			
			wishing.scaleRectTextTranslate = PCM;
			wishing.color = 0xffffffff;
			wishing.fontSize = 0.5397f;
			wishing.typeface = "Allegretto-Script-One.ttf";
			wishing.scaleFontX = 1f;
			wishing.alignment = DrawUtils.ALIGN_CENTER;
			wishing.fillRect = DrawUtils.WRAP_CONTENT;
			wishing.scale = 1f;
			wishing.tag = P_tag;
			
		P_wishingsInRect = new TIR[1];
		P_wishingsInRect[0] = wishing;
		
		mRecycled = false;
		
		displayW = dMet.widthPixels;
		displayH = dMet.heightPixels;
		
		
		if(videoSize!=null) {
			cameraVideoFull_W = videoSize.width;
			cameraVideoFull_H = videoSize.height;
		} else {
			// A missing preview size is replaced by 1x1.
			cameraVideoFull_W = 1;
			cameraVideoFull_H = 1;
		}

		Logger.e("Label_6", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
		x0_y0_w640_h857_bmp = CommonUtils.getRawBitmap(context, R.raw.scoth_x0_y0_h857_w640);
		
		// For example, a 720x1280 display gives min(720/640, 1280/857) = min(1.125, 1.494) =
		// 1.125, so the bitmap becomes 720x964 and is centred with bpX 0 and bpY 158.
		displayBitmapScaleReal = Math.min((double)displayW/x0_y0_w640_h857_bmp.getWidth(), (double)displayH/x0_y0_w640_h857_bmp.getHeight());
		
		// Width is compared with the label height and height with the label width, because the
		// label lies rotated on the display.
		float displayScaleRelative = Math.min(displayW/(P_mainLabel_H*PCM), displayH/(P_mainLabel_W*PCM));
		
		// h857  x  w640 raw resource with transparency
		int bpW = (int) (x0_y0_w640_h857_bmp.getWidth()*displayBitmapScaleReal);
		int bpH = (int) (x0_y0_w640_h857_bmp.getHeight()*displayBitmapScaleReal);
		int bpX = (displayW - bpW)/2;
		int bpY = (displayH - bpH)/2;

		
		// The scaled copy becomes TopView_6's background, scaled without filtering.
		Bitmap bmp = Bitmap.createScaledBitmap(x0_y0_w640_h857_bmp, bpW, bpH, false);
		
		// add the frame of label to underpicture
		apX = (int) (displayScaleRelative*(30+224)) + bpX;
		apY = (int) (displayScaleRelative*(0+30)) + bpY;
		
		// It is a design bitmap
		int apW = (int) (521*displayBitmapScaleReal);
		int apH = (int) (580*displayBitmapScaleReal);
		// RGB_565 has no alpha channel, so the under-picture is fully opaque white.
		apBmp = Bitmap.createBitmap(apW, apH, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(apBmp);
		canvas.drawColor(Color.WHITE); // for black label make Color.BLACK
		// overlay position on display, rounded down to an even value
		vX = ((int) (254*displayScaleRelative) + bpX)>>1<<1;
		vY = ((int) (30*displayScaleRelative) + bpY)>>1<<1;
		
		// Fits a 521:580 window inside the camera frame. For a 1280x720 preview this is
		// min(1280/521, 720/580) ≈ min(2.457, 1.241) = 1.241, which gives vW 646 and vH close to
		// 720, both forced even.
		double videoPreviewReal = Math.min((double) cameraVideoFull_W/521, (double) cameraVideoFull_H/580);
		
		// The cast applies to the product before the shifts, so the value is truncated first and
		// then its lowest bit is cleared.
		vW = (int) (521*videoPreviewReal)>>1<<1;
		vH = (int) (580*videoPreviewReal)>>1<<1;
		
		// The same 521x580 window, expressed in display pixels through the label-to-display
		// factor.
		vDisplayFrame_W = (int) (521*displayScaleRelative);
		vDisplayFrame_H = (int) (580*displayScaleRelative);
		
		// setTitle runs while m_topView is still null, so it skips refreshTopViewTexts here, and
		// TopView_6 receives the texts directly below.
		setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
		setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));
		
		Logger.e("P_titleMain text="+ P_titleMain[0].text);
		
		// The scale argument repeats displayScaleRelative; TopView_6 gets the label-relative title
		// and first-letter arrays, not the Draw copies.
		m_topView = new TopView_6(context, bmp, bpX, bpY, Math.min(displayW/(P_mainLabel_H*PCM), displayH/(P_mainLabel_W*PCM)), this, vX, vY, vDisplayFrame_W, vDisplayFrame_H, P_titleMain, P_firstLetter);
		
		System.gc();
	}

	@Override
	public void recycle() {
		// After this, getUnderPictureBmp and getTopLabelView still return the recycled objects, so
		// callers should check isRecycled() first.
		if(apBmp != null) apBmp.recycle();
		if(x0_y0_w640_h857_bmp != null)	x0_y0_w640_h857_bmp.recycle();
		if(m_topView != null) m_topView.recycle();
		System.gc();
		mRecycled = true;
	}
	
	@Override
	public String modifyMainTitleText(String text) {
		// Upper-cases and then trims; a null text throws NullPointerException.
		return text.toUpperCase().trim();
	}
	
	@Override
	protected void setTitle(TOP[] titleArr) {
		super.setTitle(titleArr);
		// The size is measured from P_titleLittle[0] but stored on the Draw copy, which is the one
		// drawn on the sheet.
		P_titleLittleDraw[0].fontSize = DrawUtils.getTitleTextSize(P_context, P_titleLittle[0], 0.52f*P_maxMainTitleTextSize, 1);
		// Needs a non-empty main title, because substring(0, 1) throws
		// StringIndexOutOfBoundsException on an empty one; the lower-cased letter is written to
		// both first-letter arrays.
		P_firstLetter[0].text = P_firstLetterDraw[0].text = P_titleMain[0].text.substring(0, 1).toLowerCase();
		if(m_topView!=null) {
			refreshTopViewTexts();
		}
	}
	
	@Override
	public float getTitleTextSize (TOP model, float maxTextSize) {
		// Passes 0.85 as the last factor, where setTitle's little title call passes 1.
		final float k = 0.85f;
		return DrawUtils.getTitleTextSize (P_context, model, maxTextSize, k);
	}	
	
	@Override
	protected void refreshTopViewTexts() {
		// Sends the label-relative arrays, in the same order in which the TopView_6 constructor
		// received them.
		m_topView.setTexts(new Object[][] {P_titleMain, P_firstLetter});
	}
	
	// рамка для видео на смартфоне, используется и для приетна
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
		// Fixed photo size in pixels, independent of the display and the camera.
		return 572;
	}
	@Override
	public int getPhotoPixel_H() {
		return 536;
	}
	// разрешение 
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
		return 8;
	}
	@Override
	public boolean rotatePicture() {
		return true;
	}
	@Override
	public boolean isRecycled() {
		return mRecycled;
	}
	
	public static class PsLabelActivity extends ProcessLabelActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			ComposeLabelAsyncTask ct = new ComposeLabelAsyncTask(this, _title) {
				
				@Override
				protected Bundle doInBackground(Object... arg0) {
					// Each isFinishing() check can break out of this do-while(false) block, and
					// then doInBackground returns null instead of a Bundle.
					do { // trick that allows to break from code if user go out from this activity
						if (isFinishing()) break;
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
						
						Context _context = getApplicationContext();
						
						float PCM = Label.PCM;
						long t = 0;
						// arg0[0] must be an int[] of P_photo_argb_W × P_photo_argb_H pixels; the
						// reference is dropped once the bitmap has been built.
						int[] _argb = (int[]) arg0[0];
						t = System.currentTimeMillis();
						
						Bitmap framePhotoBmp = Bitmap.createBitmap(_argb, P_photo_argb_W, P_photo_argb_H, Bitmap.Config.ARGB_8888);
						_argb = null;
						
						if(_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							// A −1 in the x-scale slot mirrors the image left to right for the
							// front camera.
							float[] mirrorY = new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1};
							Matrix matrixX = new Matrix();
							Matrix matrixY = new Matrix();
							matrixY.setValues(mirrorY);
							matrixX.postConcat(matrixY);
							framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0,
									              framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), matrixX, true);
						}
						
						// Deletes every file in the app's private files directory before the new
						// sheet is saved; each deletion result is only logged.
						String[] pathArr = _context.fileList();
						for(String path : pathArr) {
							path = _context.getFilesDir().getAbsolutePath() + File.separator + path;
							File f = new File(path);
							boolean isDeleted = f.delete();
							Logger.e("", "path: " + path + " " + isDeleted);
						}
						System.gc();
						Matrix matrix = new Matrix();
						// Rotating by 90 degrees swaps width and height; the same matrix is reused
						// below for the main label bitmap.
						matrix.postRotate(90);
						Logger.e("", "framePhotoBmp.getWidth()" + framePhotoBmp.getWidth() + " framePhotoBmp.getHeight()" + framePhotoBmp.getHeight());
						framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), matrix, true);
						Logger.e("","framePhotoBmp.getWidth()" + framePhotoBmp.getWidth() + " framePhotoBmp.getHeight()" + framePhotoBmp.getHeight());
						
						// Square white sheet, 20 units on each side, in pixels.
						Bitmap bmp = Bitmap.createBitmap(Math.round(20*PCM), Math.round(20*PCM), Bitmap.Config.ARGB_8888);
						Canvas can = new Canvas(bmp);
						can.drawColor(Color.WHITE);
						
						if (isFinishing()) break;
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
						Rect src = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
						// The window lies at the main label's 1 and 5.5 offsets plus 30 and 254
						// fixed pixels, and measures 580x521, the 521x580 preview window rotated;
						// the pixel offsets are not scaled by PCM.
						Rect dst = new Rect((int) (1f*PCM + 30), (int) (5.5*PCM + 254), (int) (1f*PCM + 30 + 580), (int) (5.5*PCM + 254 + 521));
						can.drawBitmap(framePhotoBmp, src, dst, null);
						
						System.gc();
						src = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
						// A second copy of the photo goes into a 410x382 window on the back label.
						dst = new Rect((int) (11.5*PCM + 35), (int) (7.6*PCM + 82), (int) (11.5*PCM + 35 + 410), (int) (7.6*PCM + 82 + 382));
						can.drawBitmap(framePhotoBmp, src, dst, null);
						framePhotoBmp.recycle();
						System.gc();
						// The label is drawn after the photo, so the photo shows only where the
						// label bitmap is transparent.
						Bitmap bmpMainLabel = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
						bmpMainLabel = Bitmap.createBitmap(bmpMainLabel, 0, 0, bmpMainLabel.getWidth(), bmpMainLabel.getHeight(), matrix, true);
						src = new Rect(0, 0, bmpMainLabel.getWidth(), bmpMainLabel.getHeight());
						
						dst = new Rect(Math.round(PA_mainLabel_X*PCM), Math.round(PA_mainLabel_Y*PCM), Math.round((PA_mainLabel_X + PA_mainLabel_W)*PCM), Math.round((PA_mainLabel_Y + PA_mainLabel_H)*PCM));
						can.drawBitmap(bmpMainLabel, src, dst, null);
						
						bmpMainLabel.recycle();
						
						// The titles are drawn after the label bitmap so that they stay on top.
						DrawUtils.drawTOPs(_context, can, PA_titleMainDraw);
						DrawUtils.drawTOPs(_context, can, PA_firstLetterDraw);
						
						if (isFinishing()) break;
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
						
						Bitmap backLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceBackLabel);
						src = new Rect(0, 0, backLabelBmp.getWidth(), backLabelBmp.getHeight());
						dst = new Rect(Math.round(PA_backLabel_X*PCM), Math.round(PA_backLabel_Y*PCM), Math.round((PA_backLabel_X + PA_backLabel_W)*PCM), Math.round((PA_backLabel_Y + PA_backLabel_H)*PCM));
						can.drawBitmap(backLabelBmp, src, dst, null);
						backLabelBmp.recycle();
						
						DrawUtils.drawTOPs(_context, can, PA_titleBackDraw);
						
						// Clones the wishes before adding the back label offset, so
						// PA_wishingsInRect keeps its label-relative positions for later runs.
						TIR[] wishiongs = TIR.cloneArray(PA_wishingsInRect);
						for(TIR w : wishiongs) {
							w.translateX += PA_backLabel_X;
							w.translateY += PA_backLabel_Y;
						}
						DrawUtils.drawTIRs(_context, can, wishiongs);

						if (isFinishing()) break;
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
						Bitmap littleLabelBmp = CommonUtils.getRawBitmap(_context, R.raw.scotch_small_x0_y0_w764_h189);
						src = new Rect(0, 0, littleLabelBmp.getWidth(), littleLabelBmp.getHeight());
						dst = new Rect(Math.round(PA_littleLabel_X*PCM), Math.round(PA_littleLabel_Y*PCM), Math.round((PA_littleLabel_X + PA_littleLabel_W)*PCM), Math.round((PA_littleLabel_Y + PA_littleLabel_H)*PCM));
						can.drawBitmap(littleLabelBmp, src, dst, null);
						littleLabelBmp.recycle();
						
						DrawUtils.drawTOPs(_context, can, PA_titleLittleDraw);
						
						Paint p = new Paint();
						p.setAntiAlias(true);
						p.setTextSize((int) (0.33*PCM));
						p.setColor(0xff000000);
						// Black text 0.33 units high, drawn at 1 unit from the left and 19.65
						// down, near the bottom of the 20-unit sheet.
						can.drawText(_context.getResources().getString(R.string.adv_text), (int) (1*PCM), (int) (19.65 * PCM), p);						
						
						if (isFinishing()) break;
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
						Logger.e("","DRAWING label took " + (System.currentTimeMillis() - t));
						
						// The last isFinishing() check comes before this point, so an activity
						// that is finishing saves nothing.
						saveBitmap(bmp);
						bmp.recycle();
						System.gc();
						Bundle retB = new Bundle();
						// The main title text of the draw copy is returned under PRM_LABEL_TITLE.
						retB.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
						retB.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);
						return retB;
					} while(false);
					return null;
				}
			};
			// The task is handed to getARGBarrayFromBuffer together with PA_cookie and is not
			// started here.
			getARGBarrayFromBuffer(PA_cookie, ct);
		}
	}
	
}
