/*
 * Builds one label design: layout constants for the main, back and small labels, the on-screen
 * preview geometry, and a background task that composes the final print image. The constructor
 * fills the P_ layout fields in label units, where drawn pixels are units times PCM. It derives
 * "Draw" copies shifted to each label's origin. It then sizes the label and frame bitmaps and the
 * video window for the current display and camera, and hands the result to TopView_1. The getters
 * report that geometry to the caller. PsLabelActivity redraws the same layout in pixels on a
 * 20×20-unit canvas from the captured ARGB photo and saves it.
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

public class Label_1 extends Label
{
	/**
	 * Display size in pixels, taken from the DisplayMetrics passed to the constructor.
	 */
	private int displayW;
	private int displayH;
	
	private int cameraVideoFull_W;
	private int cameraVideoFull_H;
	/**
	 * Full-size main label bitmap; only its scaled copy is shown, but this one is kept so
	 * recycle() can release it.
	 */
	private Bitmap x0_y0_w630_h870_bmp;
	/**
	 * Factor that fits the whole label bitmap inside the display; the frame bitmap uses the same
	 * factor so both keep their relative size.
	 */
	private double displayBitmapScaleReal;
	
	/**
	 * Camera frame size relative to an 870×630 reference; it sizes the preview (vW, vH) in camera
	 * pixels.
	 */
	private double videoScaleRelative;
	
	private Bitmap x29_y262_w573_h537;

	/**
	 * Screen position of the scaled frame bitmap apBmp, reported by the getUnderPicture_ methods.
	 */
	private int apX;
	private int apY;
	private Bitmap apBmp;
	
	/**
	 * Screen origin of the video window, forced to even pixel values in the constructor.
	 */
	private int vX;
	private int vY;
	
	/**
	 * Preview size in camera pixels, returned by getPreviewW and getPreviewH.
	 */
	private int vW;
	private int vH;
	
	/**
	 * Size of the video window on screen, scaled by the display rather than the camera.
	 */
	private int vDisplayFrame_W;
	private int vDisplayFrame_H;
	
	private boolean mRecycled;
	
	/**
	 * videoSize may be null, in which case a 1×1 camera size is used; removeViews goes straight to
	 * the Label constructor.
	 */
	public Label_1(Context context, DisplayMetrics dMet, Camera.Size videoSize, Runnable removeViews)
	{
		super(context, removeViews);
		
		P_tag = getClass().toString();
		
		P_takePictureActivity = PsLabelActivity.class;
		
		P_maxMainTitleTextSize = 1.8254f;
		
		// Positions and sizes below are in label units; TopView_1's scale divides display pixels
		// by P_mainLabel_H*PCM and P_mainLabel_W*PCM.
		P_mainLabel_X = 1f;
		P_mainLabel_Y = 5.5f;
		P_mainLabel_W = 10f;
		P_mainLabel_H = 13.8095f;
		P_rawResourceMainLabel = R.raw.absolut_main_brushed_steel_x0_y0_w630_h870;
		
		P_titleMainLabel_X = 0f;
		P_titleMainLabel_Y = 1.946f;
		// The four points lie on y = 0 and span x from 0 to 10, the full P_mainLabel_W width.
		P_titleMain = new TOP[1];
		P_titleMain[0] = new TOP();
		P_titleMain[0].x0 = 0f;
		P_titleMain[0].y0 = 0f;
		P_titleMain[0].x1 = 3.3333f;
		P_titleMain[0].y1 = P_titleMain[0].y0;
		P_titleMain[0].x2 = 6.6667f;
		P_titleMain[0].y2 = P_titleMain[0].y0;		
		P_titleMain[0].x3 = 10f;
		P_titleMain[0].y3 = P_titleMain[0].y0;
		P_titleMain[0].typeface = "FuturisExtraBoldCyrillic.ttf";
		P_titleMain[0].color = 0xFF1A5DAD;
		P_titleMain[0].translateX = P_titleMainLabel_X;
		P_titleMain[0].translateY = P_titleMainLabel_Y;
		P_titleMain[0].scalePathText = 1f;
		P_titleMain[0].scalePathTextTranslate = PCM;		
		P_titleMain[0].scaleFontX = 0.685f;
		
		P_titleMain[0].scale = 1f;
		P_titleMain[0].scaleText = 1f;
		P_titleMain[0].alignment = DrawUtils.ALIGN_CENTER;
		P_titleMain[0].tag = P_tag;
		
		// The Draw array gets the main label's origin added, while P_titleMain stays label-local;
		// TopView_1 and the back-label scaling below both read the label-local array.
		P_titleMainDraw = TOP.cloneArray(P_titleMain);
		
		for (TOP top : P_titleMainDraw) 
		{
			top.translateX += P_mainLabel_X;
			top.translateY += P_mainLabel_Y;
		}
		
		P_backLabel_X = 12f;
		P_backLabel_Y = 7.35f;
		P_backLabel_W = 7.0159f;
		P_backLabel_H = 11.9365f;
		P_rawResourceBackLabel = R.raw.absolut_blue_back_x0_y0_w442_h752;
		
		// 0.70159 equals P_backLabel_W / P_mainLabel_W (7.0159 / 10), so the back-label text is
		// the main text shrunk to the back label's width.
		float sc = 0.70159f;
		
		// Scaling starts from the label-local P_titleMain, so the main label's origin offset is
		// never scaled into the back label; the back origin is added only afterwards.
		P_titleBack = TOP.cloneArray(P_titleMain);
		
		for (TOP top : P_titleBack) 
		{
			top.scalePathText *= sc;
			top.translateX *= sc;
			top.translateY *= sc;
		}
		
		P_titleBackDraw = TOP.cloneArray(P_titleBack);
		
		for (TOP top : P_titleBackDraw) 
		{
			top.translateX += P_backLabel_X;
			top.translateY += P_backLabel_Y;
		}
		
		P_littleLabel_X = 1.2f;
		P_littleLabel_Y = 0.7f;
		P_littleLabel_W = 9.619f;
		P_littleLabel_H = 4.3333f;
		
		P_firstLetterLabel_X = 3.3095f;
		P_firstLetterLabel_Y = 3.2603f;

		P_firstLetter = new TOP[1];
		P_firstLetter[0] = new TOP();
		P_firstLetter[0].x0 = 0f;
		P_firstLetter[0].y0 = 0f;
		P_firstLetter[0].x1 = 1f;
		P_firstLetter[0].y1 = 0f;
		P_firstLetter[0].x2 = 2f;
		P_firstLetter[0].y2 = 0f;
		P_firstLetter[0].x3 = 3f;
		P_firstLetter[0].y3 = 0f;
		P_firstLetter[0].typeface = "FuturisExtraBoldCyrillic.ttf";
		// ARGB color with alpha 0x90, so the first letter is drawn partly transparent over the
		// small label.
		P_firstLetter[0].color = 0x90B8860B;
		P_firstLetter[0].translateX = P_firstLetterLabel_X;
		P_firstLetter[0].translateY = P_firstLetterLabel_Y;
		P_firstLetter[0].scalePathText = 1f;
		P_firstLetter[0].scalePathTextTranslate = PCM;
		P_firstLetter[0].fontSize = 1.8254f;
		P_firstLetter[0].scaleFontX = 0.685f;
		
		P_firstLetter[0].scale = 1f;
		P_firstLetter[0].scaleText = 1f;
		P_firstLetter[0].alignment = DrawUtils.ALIGN_CENTER;
		P_firstLetter[0].tag = P_tag;
		
		P_firstLetterDraw = TOP.cloneArray(P_firstLetter);
		
		for (TOP top : P_firstLetterDraw) 
		{
			top.translateX += P_littleLabel_X;
			top.translateY += P_littleLabel_Y;
		}

		// Slot 0 holds the product word, slot 1 the shadow and slot 2 the slogan; slot 2 is filled
		// first because slot 1 is built from it with the copy constructor.
		P_mainLabelTOPs = new TOP[3];		
		
		P_mainLabelTOPs[2] = new TOP();
		P_mainLabelTOPs[2].x0 = 0f;
		P_mainLabelTOPs[2].y0 = 0f;
		P_mainLabelTOPs[2].x1 = 3.3333f;
		P_mainLabelTOPs[2].y1 = P_mainLabelTOPs[2].y0;
		P_mainLabelTOPs[2].x2 = 6.6667f;
		P_mainLabelTOPs[2].y2 = P_mainLabelTOPs[2].y0;		
		P_mainLabelTOPs[2].x3 = 10f;
		P_mainLabelTOPs[2].y3 = P_mainLabelTOPs[2].y0;
		P_mainLabelTOPs[2].typeface = "Allegretto-Script-One.ttf";
		P_mainLabelTOPs[2].color = Color.BLACK;
		P_mainLabelTOPs[2].translateX = 0f;
		P_mainLabelTOPs[2].translateY = 2.454f;
		P_mainLabelTOPs[2].scalePathText = 1f;
		P_mainLabelTOPs[2].scalePathTextTranslate = PCM;
		P_mainLabelTOPs[2].fontSize = 1.2f;
		P_mainLabelTOPs[2].scaleFontX = 1f;
		P_mainLabelTOPs[2].text = "Symply the Best";
		
		P_mainLabelTOPs[2].scale = 1f;
		P_mainLabelTOPs[2].scaleText = 1f;
		P_mainLabelTOPs[2].alignment = DrawUtils.ALIGN_CENTER;
		P_mainLabelTOPs[2].tag = P_tag;
		
		// shadow copy of the slogan, shifted slightly
		P_mainLabelTOPs[1] = new TOP(P_mainLabelTOPs[2]);
		P_mainLabelTOPs[1].translateX += 0.01f; 
		P_mainLabelTOPs[1].translateY += 0.01f; 
		
		P_mainLabelTOPs[0] = new TOP();
		P_mainLabelTOPs[0].x0 = 0f;
		P_mainLabelTOPs[0].y0 = 0f;
		P_mainLabelTOPs[0].x1 = 3.3333f;
		P_mainLabelTOPs[0].y1 = 0f;
		P_mainLabelTOPs[0].x2 = 6.6667f;
		P_mainLabelTOPs[0].y2 = 0f;		
		P_mainLabelTOPs[0].x3 = 10f;
		P_mainLabelTOPs[0].y3 = 0f;
		P_mainLabelTOPs[0].typeface = "FuturisExtraBoldCyrillic.ttf";
		P_mainLabelTOPs[0].text = "VODKA";
		P_mainLabelTOPs[0].color = 0xFF1A5DAD;
		P_mainLabelTOPs[0].translateX = 0f;
		P_mainLabelTOPs[0].translateY = 3.946f;
		P_mainLabelTOPs[0].scalePathText = 1f;
		P_mainLabelTOPs[0].scalePathTextTranslate = PCM;
		P_mainLabelTOPs[0].fontSize = 1.8254f;
		P_mainLabelTOPs[0].scaleFontX = 0.685f;
		
		P_mainLabelTOPs[0].scale = 1f;
		P_mainLabelTOPs[0].scaleText = 1f; 
		P_mainLabelTOPs[0].alignment = DrawUtils.ALIGN_CENTER;
		P_mainLabelTOPs[0].tag = P_tag;		
		
		P_mainLabelTOPsDraw = TOP.cloneArray(P_mainLabelTOPs);
		
		for (TOP top : P_mainLabelTOPsDraw) 
		{
			top.translateX += P_mainLabel_X;
			top.translateY += P_mainLabel_Y;
		}
		
		// Same ratio as before; the back-label TOPs go through the same scale-then-offset steps as
		// the back title.
		sc = 0.70159f;
		
		P_backLabelTOPs = TOP.cloneArray(P_mainLabelTOPs);
		
		for (TOP top : P_backLabelTOPs) 
		{
			top.scalePathText *= sc;
			top.translateX *= sc;
			top.translateY *= sc;
		}
		
		P_backLabelTOPsDraw = TOP.cloneArray(P_backLabelTOPs);
		
		for (TOP top : P_backLabelTOPsDraw) 
		{
			top.translateX += P_backLabel_X;
			top.translateY += P_backLabel_Y;
		}	
		
		// The text starts empty; setWishings is called near the end of the constructor with the
		// provider's default.
		P_wishingsInRect = new TIR[1];
		P_wishingsInRect[0] = new TIR();
		P_wishingsInRect[0].text = "";
		P_wishingsInRect[0].width = 6.395f;
		P_wishingsInRect[0].maxHeight = 2.5f;
		P_wishingsInRect[0].translateX = 0.3f;
		P_wishingsInRect[0].translateY = 3.3f;
		P_wishingsInRect[0].scaleText = 1f;
		P_wishingsInRect[0].scaleRectTextTranslate = PCM;
		P_wishingsInRect[0].color = Color.BLACK;
		P_wishingsInRect[0].fontSize = 0.5397f;
		P_wishingsInRect[0].typeface = "Allegretto-Script-One.ttf";
		P_wishingsInRect[0].scaleFontX = 1f;
		P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
		P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
		P_wishingsInRect[0].scale = 1f;
		P_wishingsInRect[0].tag = P_tag;
		
		mRecycled = false;
		
		displayW = dMet.widthPixels;
		displayH = dMet.heightPixels;
		
		if (videoSize != null)
		{
			cameraVideoFull_W = videoSize.width;
			cameraVideoFull_H = videoSize.height;
		}
		else
		{
			// Without a video size, 1×1 is used; videoScaleRelative is then 1/870 and vW and vH
			// come out as 0.
			cameraVideoFull_W = 1;
			cameraVideoFull_H = 1;
		}
		
		// Logs maxMemory minus totalMemory, the heap growth still available before the large
		// bitmaps load.
		Logger.e("Label_1", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory())); 
		
		x0_y0_w630_h870_bmp = CommonUtils.getRawBitmap(context, P_rawResourceMainLabel);
		// For example, a 630×870 bitmap on a 1260×870 display scales by min(2, 1) = 1, giving bpW
		// = 630, bpH = 870, bpX = (1260 − 630)/2 = 315 and bpY = 0.
		displayBitmapScaleReal = Math.min((double)displayW/x0_y0_w630_h870_bmp.getWidth(), (double)displayH/x0_y0_w630_h870_bmp.getHeight());

		// Width is paired with 870 and height with 630 for both camera and display, so the label
		// is laid out 870 wide by 630 tall on screen.
		videoScaleRelative = Math.min(cameraVideoFull_W/870.0, cameraVideoFull_H/630.0);			
		double displayScaleRelative = Math.min(displayW/870.0, displayH/630.0);	
		
		int bpW = (int) (x0_y0_w630_h870_bmp.getWidth()*displayBitmapScaleReal);   
		int bpH = (int) (x0_y0_w630_h870_bmp.getHeight()*displayBitmapScaleReal);   
		
		int bpX = (displayW - bpW)/2;
		int bpY = (displayH - bpH)/2;

		Bitmap bgBmp_w630_h870 = Bitmap.createScaledBitmap(x0_y0_w630_h870_bmp, bpW, bpH, false);
		
		x29_y262_w573_h537 = CommonUtils.getRawBitmap(context, R.raw.absolut_main_photo_bg_x29_y262_w573_h537_2);
		
		// The 262 offset goes to x and the 29 to y; for example, a 1740×1260 display gives
		// displayScaleRelative = min(2, 2) = 2, so apX = 524 + bpX and apY = 58 + bpY.
		apX = (int)(262.0*displayScaleRelative) + bpX; 
		apY = (int)(29.0*displayScaleRelative) + bpY; 		
		
		int w = x29_y262_w573_h537.getWidth();
		int h = x29_y262_w573_h537.getHeight();
		
		// The frame uses displayBitmapScaleReal, not displayScaleRelative, so it scales exactly
		// like the background label bitmap.
		int apW = (int) (w*displayBitmapScaleReal);
		int apH = (int) (h*displayBitmapScaleReal);
		
		apBmp = Bitmap.createScaledBitmap(x29_y262_w573_h537, apW, apH, false);
		
		// rounded down to even values
		vX = (((int)(258.0*displayScaleRelative) + bpX) >> 1) << 1; 
		// For example, 516 + bpX with bpX = 3 gives 519, which the shifts turn into 518.
		vY = (((int)(32.0*displayScaleRelative) + bpY) >> 1) << 1; 
		
		//w:536 h:572
		vW = (((int) (536.0*videoScaleRelative)) >> 1) << 1;
		// For example, a 640×480 camera gives videoScaleRelative = min(0.7356, 0.7619) = 0.7356,
		// so vW = 394 and vH = 420 after the truncation and even rounding.
		vH = (((int) (572.0*videoScaleRelative)) >> 1) << 1;	
				
		// With displayScaleRelative = 2 the window is 1108×1134 pixels; no even rounding is
		// applied here.
		vDisplayFrame_W = (int) (554f*displayScaleRelative);
		vDisplayFrame_H = (int) (567f*displayScaleRelative);
		
		// Both setters run before m_topView is assigned, so setTitle skips refreshTopViewTexts,
		// and TopView_1 reads the arrays they filled directly.
		setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
		
		setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));
			
		// The scale pairs display width with the label height and display height with the label
		// width, matching the 870-wide layout above.
		m_topView = new TopView_1(context, 
								  bgBmp_w630_h870,
								  bpX,
								  bpY,
								  Math.min(displayW/(P_mainLabel_H*PCM), displayH/(P_mainLabel_W*PCM)), 
								  this, 
								  vX, 
								  vY, 
								  vDisplayFrame_W, 
								  vDisplayFrame_H, 
								  P_titleMain, 
								  P_mainLabelTOPs);		
		
		// The full-size label bitmap and the frame bitmap stay referenced after scaling; recycle()
		// frees them and the scaled frame.
		System.gc();
	}
	
	@Override
	public void recycle()
	{
		if (apBmp != null) apBmp.recycle();
		if (x0_y0_w630_h870_bmp != null) x0_y0_w630_h870_bmp.recycle();
		if (x29_y262_w573_h537 != null) x29_y262_w573_h537.recycle();
		if (m_topView != null) m_topView.recycle();
		
		System.gc();
		
		mRecycled = true;
	}
	
	@Override
	public String modifyMainTitleText(String text)
	{
		return text.toUpperCase().trim();
	}
	
	@Override 
	protected void setTitle(TOP[] titleMain)
	{
		super.setTitle(titleMain);
		
		// Needs a title of at least one character; substring(0, 1) on an empty string throws
		// StringIndexOutOfBoundsException.
		P_firstLetter[0].text = P_titleMain[0].text.substring(0, 1).toUpperCase();
		
		P_firstLetterDraw[0].text = P_firstLetter[0].text;
		
		if (m_topView != null) refreshTopViewTexts();
	}
	
	@Override
	public float getTitleTextSize(TOP top, float overrideMaxTextSize)
	{
		return DrawUtils.getTitleTextSize(P_context, top, overrideMaxTextSize, 0.9f);
	}
	
	@Override
	protected void refreshTopViewTexts()
	{
		m_topView.setTexts(new Object[][]{P_titleMain, P_mainLabelTOPs});
	}
	
	@Override
	public int getVideoDisplayFrame_X()
	{
		return vX;
	}
	
	@Override
	public int getVideoDisplayFrame_Y()
	{
		return vY;
	}
	
	@Override
	public int getVideoDisplayFrame_W()
	{
		return vDisplayFrame_W;
	}
	
	@Override
	public int getVideoDisplayFrame_H()
	{
		return vDisplayFrame_H;
	}
	
	@Override
	public int getPhotoPixel_W()
	{
		return 572;
	}
	
	@Override
	public int getPhotoPixel_H()
	{
		return 536;
	}
	
	@Override
	public int getPreviewW()
	{
		return vW;
	}
	
	@Override
	public int getPreviewH()
	{
		return vH;
	}
	
	/**
	 * Composes the print image off the UI thread from the captured photo and the PA_ layout
	 * fields, then saves it and returns the title and availability.
	 */
	public static class PsLabelActivity extends ProcessLabelActivity
	{
		@Override
		public void onCreate(Bundle savedInstance)
		{
			super.onCreate(savedInstance);
			
			ComposeLabelAsyncTask cLATask = new ComposeLabelAsyncTask(this, _title)
			{
				@Override
				protected Bundle doInBackground(Object... pData)
				{
					// Each isFinishing() check abandons the work with a null result once the
					// activity is closing, before the next large allocation.
					if (isFinishing()) return null;
					
					Logger.e("" , "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
					
					Context _context = getApplicationContext();		
					
					Bitmap photo_argb_bmp_w658_h945_np;
					
					// pData[0] must be an int[] of ARGB pixels sized P_photo_argb_W by
					// P_photo_argb_H.
					int[] _argb = (int[]) pData[0];
					photo_argb_bmp_w658_h945_np = Bitmap.createBitmap(_argb, P_photo_argb_W, P_photo_argb_H, Bitmap.Config.ARGB_8888);
					
					if (_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					{
						// mirror horizontally for the front camera
						float[] f = new float[] {
					            -1, 0, 0,
					            0, 1, 0,
					            0, 0, 1};
						
						// m1 starts as identity, so after postConcat it equals m2, a horizontal
						// flip; the flipped bitmap replaces the original reference.
						Matrix m1 = new Matrix();
			            Matrix m2 = new Matrix();
			            m2.setValues(f);
			            m1.postConcat(m2);
			            
			            photo_argb_bmp_w658_h945_np = Bitmap.createBitmap(photo_argb_bmp_w658_h945_np, 0, 0, photo_argb_bmp_w658_h945_np.getWidth(), photo_argb_bmp_w658_h945_np.getHeight(), m1, true);
					}
					
					// remove all files from the app's private files dir
					for (String path : _context.fileList())
					{
						path = _context.getFilesDir().getAbsolutePath() + File.separator + path;
						boolean isDeleted = new File(path).delete();
						Logger.e("", "path: " + path + " " + isDeleted);
					}
					
					_argb = null;
					System.gc();					
					
					// A new 90° rotation matrix; it is reused below for the frame and main label
					// bitmaps so all parts share one orientation.
					Matrix m1 = new Matrix();
					m1.postRotate(90f);
					photo_argb_bmp_w658_h945_np = Bitmap.createBitmap(photo_argb_bmp_w658_h945_np, 0, 0, photo_argb_bmp_w658_h945_np.getWidth(), photo_argb_bmp_w658_h945_np.getHeight(), m1, true);
										
					// The output canvas is 20×20 label units square in RGB_565 on white; every
					// position below is units times PCM plus fixed pixel offsets.
					Bitmap bmp = Bitmap.createBitmap(Math.round(20f*Label.PCM), Math.round(20f*Label.PCM), Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(bmp);
					canvas.drawColor(Color.WHITE);	
					
					Rect src = null, dst = null;					
					
					if (isFinishing()) return null;
					
					Logger.e("" , "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
					
					// The frame goes down first so the photo drawn into the same box covers it.
					Bitmap x29_y262_w573_h537 = CommonUtils.getRawBitmap(_context, R.raw.absolut_main_photo_bg_x29_y262_w573_h537_2);
					Bitmap x29_y262_w573_h537_rotated = Bitmap.createBitmap(x29_y262_w573_h537, 0, 0, x29_y262_w573_h537.getWidth(), x29_y262_w573_h537.getHeight(), m1, true);
					
					src = new Rect(0 , 0, x29_y262_w573_h537_rotated.getWidth(), x29_y262_w573_h537_rotated.getHeight());					
					// The box starts at the main label origin (1, 5.5) units plus (29, 262) px and
					// is 572×536 px, whatever size the rotated frame has.
					dst =  new Rect((int)(Label.PCM*1f + 29f), (int)(5.5*Label.PCM + 262.0), (int)(Label.PCM*1f + 29f + 572f), (int)(5.5*Label.PCM + 262.0 + 536.0));					
					canvas.drawBitmap(x29_y262_w573_h537_rotated, src, dst, null); 
					x29_y262_w573_h537.recycle();					
					x29_y262_w573_h537_rotated.recycle();
					
					// The back-label frame is drawn unrotated into the 409×382 px photo box on the
					// back label.
					Bitmap x16_y357_w409_h382 = CommonUtils.getRawBitmap(_context, R.raw.absolut_blue_back_photo_bg_x16_y357_w409_h382);
					src = new Rect(0, 0, x16_y357_w409_h382.getWidth(), x16_y357_w409_h382.getHeight());
					// The photo area starts at (772, 820) px and is 409×382, which is (16, 357) px inside
					// the back label at (12, 7.35) units, or (756, 463) px.
					dst = new Rect((int)(Label.PCM*12f + 16f), (int)(6.56*Label.PCM + 407.0), (int)(Label.PCM*12f + 16f + 409f), (int)(6.56*Label.PCM + 407.0 + 382.0));
					canvas.drawBitmap(x16_y357_w409_h382, src, dst, null); 			
					x16_y357_w409_h382.recycle();		
					
					//Add photo to the main label
					src = new Rect(0, 0, photo_argb_bmp_w658_h945_np.getWidth(), photo_argb_bmp_w658_h945_np.getHeight());
					dst = new Rect((int)(Label.PCM*1f + 29f), (int)(5.5*Label.PCM + 262.0), (int)(Label.PCM*1f + 29f + 572f), (int)(5.5*Label.PCM + 262.0 + 536.0));
					// The whole photo is stretched into the 572×536 box, so its aspect ratio is
					// not kept.
					canvas.drawBitmap(photo_argb_bmp_w658_h945_np, src, dst, null);
					
					System.gc();
					
					//Add photo to the back label
					src = new Rect(0, 0, photo_argb_bmp_w658_h945_np.getWidth(), photo_argb_bmp_w658_h945_np.getHeight());
					dst = new Rect((int)(Label.PCM*12f + 16f), (int)(6.56*Label.PCM + 407.0), (int)(Label.PCM*12f + 16f + 409f), (int)(6.56*Label.PCM + 407.0 + 382.0));
					canvas.drawBitmap(photo_argb_bmp_w658_h945_np, src, dst, null);
					
					// The photo is recycled only after both the main and back draws have used it.
					photo_argb_bmp_w658_h945_np.recycle();
					photo_argb_bmp_w658_h945_np = null;
					
					System.gc();
					
					// The main label bitmap is drawn over the photo, stretched into a 630×870 px
					// box at (1, 5.5) units; Canvas draws later bitmaps on top.
					Bitmap x0_y0_w630_h870 = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
					Bitmap x0_y0_w630_h870_rotated = Bitmap.createBitmap(x0_y0_w630_h870, 0, 0, x0_y0_w630_h870.getWidth(), x0_y0_w630_h870.getHeight(), m1, true);
					
					src = new Rect(0, 0, x0_y0_w630_h870_rotated.getWidth(), x0_y0_w630_h870_rotated.getHeight());					
					dst = new Rect(Math.round(Label.PCM*1f), Math.round(Label.PCM*5.5f), (int)(Label.PCM*1f + 630f), (int)(Label.PCM*5.5f + 870f));					
					canvas.drawBitmap(x0_y0_w630_h870_rotated, src, dst, null); 			
					x0_y0_w630_h870.recycle();
					x0_y0_w630_h870_rotated.recycle();
									
					// Text goes after the label bitmap so the label does not cover it.
					DrawUtils.drawTOPs(_context, canvas, PA_titleMainDraw);					
					DrawUtils.drawTOPs(_context, canvas, PA_mainLabelTOPsDraw);						
					
					if (isFinishing()) return null;
					
					Logger.e("" , "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
					
					// The back label bitmap is drawn unrotated into a 442×752 px box at (12, 7.35)
					// units, then its own title and TOPs go on top.
					Bitmap x0_y0_w442_h752 = CommonUtils.getRawBitmap(_context, PA_rawResourceBackLabel);
					src = new Rect(0, 0, x0_y0_w442_h752.getWidth(), x0_y0_w442_h752.getHeight());
					dst = new Rect(Math.round(Label.PCM*12f), Math.round(Label.PCM*7.35f), (int)(Label.PCM*12f + 442f), (int)(Label.PCM*7.35f + 752f));
					canvas.drawBitmap(x0_y0_w442_h752, src, dst, null); 		
					x0_y0_w442_h752.recycle();
									
					DrawUtils.drawTOPs(_context, canvas, PA_titleBackDraw);		
					DrawUtils.drawTOPs(_context, canvas, PA_backLabelTOPsDraw);	
					
					// Back-label offsets are added to the array returned by TIR.cloneArray, not to
					// PA_wishingsInRect itself.
					TIR[] tirs = TIR.cloneArray(PA_wishingsInRect);				
					
		            for (TIR t : tirs)
		            {
		            	t.translateX += PA_backLabel_X;
		            	t.translateY += PA_backLabel_Y;
		            }
					
					DrawUtils.drawTIRs(_context, canvas, tirs);				
					
					if (isFinishing()) return null;
					
					Logger.e("" , "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
					
					// The small label is drawn at (1.2, 0.7) units into a 606×273 px box, with the
					// first letter on top.
					Bitmap x1_y0_w606_h273 = CommonUtils.getRawBitmap(_context, R.raw.absolut_blue_little_x0_y0_w606_h273_3);				
					src = new Rect(0 , 0, x1_y0_w606_h273.getWidth(), x1_y0_w606_h273.getHeight());
					dst = new Rect(Math.round(Label.PCM*1.2f), Math.round(Label.PCM*0.7f), (int)(Label.PCM*1.2f + 606f), (int)(Label.PCM*0.7f + 273f));				
					canvas.drawBitmap(x1_y0_w606_h273, src, dst, null); 					
					x1_y0_w606_h273.recycle();
									
					DrawUtils.drawTOPs(_context, canvas, PA_firstLetterDraw);	
					
					Paint paint = new Paint();
	                paint.setAntiAlias(true);
					
					// Text size is 0.33 units; drawText's y is the baseline, placed at 19.8 of the
					// 20-unit canvas height.
					paint.setTextSize((int)(0.33*Label.PCM));  
					paint.setColor(Color.BLACK);				
					String advText = _context.getResources().getString(R.string.adv_text);
				
					canvas.drawText(advText, (int)(1f*Label.PCM), (int)(19.8*Label.PCM), paint);  

					if (isFinishing()) return null;
					
					Logger.e("" , "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
					
					// The bitmap is saved before it is recycled; the result carries only the title
					// text and the availability flag.
					saveBitmap(bmp);	
					
					bmp.recycle();
					bmp = null;
					
					System.gc();
					
					Bundle results = new Bundle();
					results.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
					results.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);
					
					return results;
				}
			};
			// The task is given to getARGBarrayFromBuffer with PA_cookie; doInBackground relies on
			// receiving the pixel array as its first argument.
			getARGBarrayFromBuffer(PA_cookie, cLATask);			
		}
	}

	@Override
	public int getUnderPicture_X()
	{
		return apX;
	}

	@Override
	public int getUnderPicture_Y()
	{
		return apY;
	}

	@Override
	public Bitmap getUnderPictureBmp()
	{
		return apBmp;
	}

	@Override
	public TopView getTopLabelView()
	{
		return m_topView;
	}

	@Override
	public int getDecodingType()
	{
		return 3;
	}

	@Override
	public boolean rotatePicture()
	{
		return true;
	}

	@Override
	public boolean isRecycled()
	{
		return mRecycled;
	}

	@Override
	public boolean isAvailable()
	{
		return checkPurchase();
	}	
}
