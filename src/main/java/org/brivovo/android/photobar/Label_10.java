/*
 * Builds one printable label design and the on-screen preview that goes with it. The constructor
 * sets every label's size and position in centimetres, along with its path-text and box-text
 * entries. Each entry gets a "Draw" clone that is shifted into sheet coordinates. It then fits the
 * main label bitmap to the display and works out the white under-picture, the video frame and the
 * preview size, and creates TopView_10 last. setTitle keeps the first letter and the little title
 * in step with the main title. The nested activity composes a 20×20 cm sheet off the UI thread and
 * saves it.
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

public class Label_10 extends Label
{
	/**
	 * Display size in pixels, taken from the DisplayMetrics; every screen position below is
	 * derived from it.
	 */
	private int displayW, displayH;
	
	/**
	 * On-screen video frame: the corner is the under-picture corner rounded down to even pixels,
	 * and the size is 514×610 source units at display scale.
	 */
	private int vX, vY, vDisplayFrame_W, vDisplayFrame_H;
	/**
	 * Screen position of the under-picture; apBmp is a white RGB_565 bitmap of 513×609 source
	 * units at display scale.
	 */
	private int apX, apY;
	private Bitmap apBmp;
	/**
	 * Factor that fits the main label bitmap inside the display, keeping its aspect ratio.
	 */
	private double displayBitmapScaleReal;
	/**
	 * Preview size in camera pixels, both values even.
	 */
	private int vW, vH;
	/**
	 * Full camera video size, or 1×1 when no size is given.
	 */
	private int cameraVideoFull_W, cameraVideoFull_H;

	/**
	 * Set by recycle and reported by isRecycled.
	 */
	private boolean mRecycled;
	
	
	public Label_10(Context context, DisplayMetrics dMet, Camera.Size videoSize, Runnable removeViews)
	{
		super(context, removeViews);
		
		// Class.toString yields "class " followed by the full class name.
		P_tag = getClass().toString();
		// Points the base class at the nested PsLabelActivity below.
		P_takePictureActivity = PsLabelActivity.class;
		
		// All positions and sizes here are in centimetres; multiplying by PCM turns them into
		// pixels.
		P_maxMainTitleTextSize = 1.8f;
		P_mainLabel_X = 0.75f;
		P_mainLabel_Y = 1f;
		P_mainLabel_W = 10.5f;
		P_mainLabel_H = 13.68f;
		P_rawResourceMainLabel = R.raw.bacardi_main_x0_y0_w663_h862;
		P_titleMainLabel_X = 0.75f;
		P_titleMainLabel_Y = 4.6f;
		// Entry 1 is the black title on a straight path from x 0 to 9 cm. Entry 0 copies it in a
		// second colour, shifted 0.04 cm right and down.
		P_titleMain = new TOP[2];
		P_titleMain[1] = new TOP();
		P_titleMain[1].x0 = 0f;
		P_titleMain[1].y0 = 0f;
		P_titleMain[1].x1 = 3f;
		P_titleMain[1].y1 = 0f;
		P_titleMain[1].x2 = 6f;
		P_titleMain[1].y2 = 0f;
		P_titleMain[1].x3 = 9f;
		P_titleMain[1].y3 = 0f;
		P_titleMain[1].typeface = "BookAntiquaBold_Euro.ttf";
		P_titleMain[1].color = Color.BLACK;
		P_titleMain[1].translateX = P_titleMainLabel_X;
		P_titleMain[1].translateY = P_titleMainLabel_Y;
		P_titleMain[1].scalePathText = 1f;
		P_titleMain[1].scalePathTextTranslate = PCM;
		P_titleMain[1].scaleFontX = 1f;
		P_titleMain[1].scale = 1f;
		P_titleMain[1].scaleText = 1f;
		P_titleMain[1].alignment = DrawUtils.ALIGN_CENTER;
		P_titleMain[1].tag = P_tag;
		P_titleMain[1].pathRange = P_maxMainTitleTextSize;
		P_titleMain[0] = new TOP(P_titleMain[1]);
		P_titleMain[0].color = 0xffecbb31;
		P_titleMain[0].translateX += 0.04f;
		P_titleMain[0].translateY += 0.04f;
		
		// The Draw clones add the label origin, turning label-local coordinates into sheet
		// coordinates. The originals stay local and are the arrays handed to the top view.
		P_titleMainDraw = TOP.cloneArray(P_titleMain);
		for(TOP top : P_titleMainDraw) {
			top.translateX += P_mainLabel_X;
			top.translateY += P_mainLabel_Y;
		}
		
		
		// (10.5 − 1.2698)/2 = 4.6151 cm centres the 1.2698 cm path in the main label; its points
		// are about 0.4233 cm apart.
		P_firstLetterLabel_X = (P_mainLabel_W - 1.2698f)/2f;
		P_firstLetterLabel_Y = 12.1f;
		P_firstLetter = new TOP[1];
		P_firstLetter[0] = new TOP();
		P_firstLetter[0].x0 = 0f;
		P_firstLetter[0].y0 = 0f;
		P_firstLetter[0].x1 = 0.4233f;
		P_firstLetter[0].y1 = 0f;
		P_firstLetter[0].x2 = 0.4233f*2f;
		P_firstLetter[0].y2 = 0f;
		P_firstLetter[0].x3 = 1.2698f;
		P_firstLetter[0].y3 = 0f;
		P_firstLetter[0].typeface = "BookAntiquaBold_Euro.ttf";	
		P_firstLetter[0].color = Color.WHITE;
		P_firstLetter[0].translateX = P_firstLetterLabel_X;
		P_firstLetter[0].translateY = P_firstLetterLabel_Y;
		P_firstLetter[0].scalePathText = 1f;
		P_firstLetter[0].scalePathTextTranslate = PCM;
		P_firstLetter[0].fontSize = 0.5f;
		P_firstLetter[0].scaleFontX = 1.2f;
		P_firstLetter[0].scale = 1f;
		P_firstLetter[0].scaleText = 1f;
		P_firstLetter[0].alignment = DrawUtils.ALIGN_CENTER;
		P_firstLetter[0].tag = P_tag;
		P_firstLetter[0].style = Paint.Style.FILL_AND_STROKE;
		P_firstLetter[0].strokeMeter = 10f;
		P_firstLetter[0].strokeWidth = 2f;
		P_firstLetter[0].strokeJoin = Paint.Join.ROUND;
				
		P_firstLetterDraw = TOP.cloneArray(P_firstLetter);
		for(TOP top : P_firstLetterDraw) {
			top.translateX += P_mainLabel_X;
			top.translateY += P_mainLabel_Y;
		}
		
		
		// X = 10.5 + 1 = 11.5 cm, which leaves a 1 cm gap to the right of the main label.
		P_backLabel_X = P_mainLabel_W+1f;
		P_backLabel_Y = 4f;
		P_backLabel_W = 8f;
		P_backLabel_H = 8.84f;
		P_rawResourceBackLabel = R.raw.bacardi_back_x0_y0_w504_h557;
		// sc = 8/10.5 ≈ 0.762, so the back title path and its maximum size (1.8 × 0.762 ≈ 1.37)
		// shrink with the label width.
		float sc = P_backLabel_W/P_mainLabel_W; 
		P_maxBackTitleTextSize = P_maxMainTitleTextSize*sc;
		P_titleBackLabel_X = 0.6f;
		P_titleBackLabel_Y = 2.3f;
		// Cloning and then resetting translateX/Y drops the 0.04 offset inherited from entry 0, so
		// the offset is added again below.
		P_titleBack = TOP.cloneArray(P_titleMain);
		for(TOP top : P_titleBack) {
			top.scalePathText *= sc;
			top.translateX = P_titleBackLabel_X;
			top.translateY = P_titleBackLabel_Y;
		}
		P_titleBack[0].color = 0xffecbb31;
		P_titleBack[0].translateX += 0.04f;
		P_titleBack[0].translateY += 0.04f;
		
		P_titleBackDraw = TOP.cloneArray(P_titleBack);
		for(TOP top : P_titleBackDraw) {
			top.translateX += P_backLabel_X;
			top.translateY += P_backLabel_Y;
		}
		
		
		P_littleLabel_X = 1f;
		P_littleLabel_Y = 15.3f;
		P_littleLabel_W = 10f;
		P_littleLabel_H = 2.59f;
		P_rawResourceLittleLabel = R.raw.bacardi_little_x0_y0_w630_h163;
		
		sc = 0.7f; 
		// (10 − 9×0.7)/2 = 1.85 cm centres the 9 cm path, scaled to 6.3 cm, in the 10 cm little
		// label.
		P_titleLittleLabel_X = (P_littleLabel_W-9*0.7f)/2f;
		P_titleLittleLabel_Y = 1.24f;
		P_titleLittle = TOP.cloneArray(P_titleMain);
		for(TOP top : P_titleLittle) {
			top.scalePathText *= sc;
			top.translateX = P_titleLittleLabel_X;
			top.translateY = P_titleLittleLabel_Y;
		}
		P_titleLittle[0].color = 0xffecbb31;
		P_titleLittle[0].translateX += 0.04f;
		P_titleLittle[0].translateY += 0.04f;
		
		P_titleLittleDraw = TOP.cloneArray(P_titleLittle);
		for(TOP top : P_titleLittleDraw) {
			top.translateX += P_littleLabel_X;
			top.translateY += P_littleLabel_Y;
		}
		
		
		//create bar sign TOPs
		P_littleLabelTOPs = TOP.cloneArray(P_titleLittle);
		// Every entry gets the fixed text, font size 0.8 and the same position, 2.15 cm down the
		// little label.
		for(TOP top : P_littleLabelTOPs) {
			top.text = "RUM";
			top.fontSize = 0.8f;
			top.translateX = P_titleLittleLabel_X;
			top.translateY = 2.15f;
		}
		P_littleLabelTOPsDraw = TOP.cloneArray(P_littleLabelTOPs);
		for(TOP top : P_littleLabelTOPsDraw) {
			top.translateX += P_littleLabel_X;
			top.translateY += P_littleLabel_Y;
		}
		
		
		// (10 − 1.2698)/2 = 4.3651 cm centres the letter path in the little label.
		P_firstLetterLLLabel_X = (P_littleLabel_W - 1.2698f)/2f;
		P_firstLetterLLLabel_Y = 3.13f;
		P_firstLetterLL = new TOP[1];
		P_firstLetterLL[0] = new TOP();
		P_firstLetterLL[0].x0 = 0f;
		P_firstLetterLL[0].y0 = 0f;
		P_firstLetterLL[0].x1 = 0.4233f;
		P_firstLetterLL[0].y1 = 0f;
		P_firstLetterLL[0].x2 = 0.4233f*2f;
		P_firstLetterLL[0].y2 = 0f;
		P_firstLetterLL[0].x3 = 1.2698f;
		P_firstLetterLL[0].y3 = 0f;
		P_firstLetterLL[0].typeface = "Arsis.ttf";	
		P_firstLetterLL[0].color = 0xffc8cbca;
		P_firstLetterLL[0].translateX = P_firstLetterLLLabel_X;
		P_firstLetterLL[0].translateY = P_firstLetterLLLabel_Y;
		P_firstLetterLL[0].scalePathText = 1f;
		P_firstLetterLL[0].scalePathTextTranslate = PCM;
		P_firstLetterLL[0].fontSize = 1.8f;
		P_firstLetterLL[0].scaleFontX = 1.2f;
		P_firstLetterLL[0].scale = 1f;
		P_firstLetterLL[0].scaleText = 1f;
		P_firstLetterLL[0].alignment = DrawUtils.ALIGN_CENTER;
		P_firstLetterLL[0].tag = P_tag;
		P_firstLetterLL[0].style = Paint.Style.FILL_AND_STROKE;
		P_firstLetterLL[0].strokeMeter = 10f;
		P_firstLetterLL[0].strokeWidth = 2f;
		P_firstLetterLL[0].strokeJoin = Paint.Join.ROUND;
				
		P_firstLetterLLDraw = TOP.cloneArray(P_firstLetterLL);
		for(TOP top : P_firstLetterLLDraw) {
			top.translateX += P_littleLabel_X;
			top.translateY += P_littleLabel_Y;
		}
		
		
		//wishings in rect
		P_wishingsInRect = new TIR[1];
		// A wishing box 6 cm wide and up to 4 cm high, at (1, 3.4) relative to the back label. The
		// compose task adds the back label origin to a clone of it.
		P_wishingsInRect[0] = new TIR();
		P_wishingsInRect[0].text = "";
		P_wishingsInRect[0].width = 6f;
		P_wishingsInRect[0].maxHeight = 4.0f;
		P_wishingsInRect[0].translateX = 1f;
		P_wishingsInRect[0].translateY = 3.4f;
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
		m_postShotRunnable = removeViews;
		
		m_uiHandler = new Handler(Looper.getMainLooper());
		
		// Read before the bitmap math below, which divides these values by the bitmap size.
		displayW = dMet.widthPixels;
		displayH = dMet.heightPixels;
		
		// A null video size falls back to 1×1. The preview size then rounds down to 0×0.
		if(videoSize!=null) { 
			cameraVideoFull_W = videoSize.width;
			cameraVideoFull_H = videoSize.height;
		} else {
			cameraVideoFull_W = 1;
			cameraVideoFull_H = 1;
		}
		
		Logger.e("Label_1", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));

		
		//init view bitmaps
		Bitmap mainLabelBmp = CommonUtils.getRawBitmap(context, P_rawResourceMainLabel);
		
		//calculate scales 
		displayBitmapScaleReal = Math.min((double)displayW/mainLabelBmp.getWidth(), (double)displayH/mainLabelBmp.getHeight()); // -> P_mainLabel_W, P_mainLabel_H in pixels
		// Example: a 1280×720 display gives min(1.485, 1.086) = 1.086. The under-picture is then
		// (int)(513×1.086) = 557 by (int)(609×1.086) = 661 pixels.
		double displayScaleRelative = Math.min((double)displayW/862, (double)displayH/663); //scale between source bitmap and display scaled bitmap
		
		// The scaled size is truncated to int, and half of the leftover space on each axis centres
		// the bitmap.
		int bpW = (int)(mainLabelBmp.getWidth()*displayBitmapScaleReal);
		int bpH = (int)(mainLabelBmp.getHeight()*displayBitmapScaleReal);
		int bpX = (displayW-bpW)/2;
		int bpY = (displayH-bpH)/2;
		// With filter false the scaling skips bilinear filtering.
		mainLabelBmp = Bitmap.createScaledBitmap(mainLabelBmp, bpW, bpH, false);
		
		//create underpicture bitmap
		apBmp = Bitmap.createBitmap((int)(513*displayScaleRelative), (int)(609*displayScaleRelative), Bitmap.Config.RGB_565);
		// Filled white; RGB_565 has no alpha channel.
		Canvas canvas = new Canvas(apBmp);
		canvas.drawColor(0xffffffff); 
		
		// The under-picture sits (145, 27) source units inside the scaled main label.
		apX = bpX+(int)(145*displayScaleRelative);
		apY = bpY+(int)(27*displayScaleRelative);
		
		// Shifting right then left clears the lowest bit, so 301 becomes 300; apX itself is not
		// rounded.
		vX = (bpX+(int)(145*displayScaleRelative))>>1 << 1;
		vY = (bpY+(int)(27*displayScaleRelative))>>1 << 1;
		
		// Fits 513×609 inside the camera frame. For 1280×720: min(2.495, 1.182) = 1.182, vW = 606,
		// and vH = (int)721.2 = 721, rounded to 720.
		double vScale = Math.min((double)cameraVideoFull_W/513f, (double)cameraVideoFull_H/609f);
		vW = (int)(513f*vScale)>>1 << 1;
		vH = (int)(610f*vScale)>>1 << 1;
		
		// The frame is one unit larger on each axis than the under-picture.
		vDisplayFrame_W = (int)(514f*displayScaleRelative);
		vDisplayFrame_H = (int)(610f*displayScaleRelative);
		
		// m_topView is still null here, so setTitle skips its refresh step. The view receives
		// P_titleMain and P_firstLetter directly when it is created.
		setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
		setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));
		
		// Scale fits the sheet: display width against the main label height in pixels, display
		// height against its width.
		m_topView = new TopView_10(context, mainLabelBmp, bpX, bpY, 
				Math.min(displayW/(P_mainLabel_H*PCM), displayH/(P_mainLabel_W*PCM)), this, vX, vY, vDisplayFrame_W, vDisplayFrame_H, P_titleMain, P_firstLetter);
		
		System.gc();
	}

	

	
	
	/**
	 * Recycles the under-picture and the top view, then sets the flag. The fields are not cleared,
	 * so callers rely on isRecycled.
	 */
	@Override
	public void recycle() {
		if(apBmp!=null) apBmp.recycle();
		if(m_topView!=null) m_topView.recycle();
		
		System.gc();
		mRecycled = true;
	}

	
	/**
	 * Uppercases, then trims; toUpperCase without a locale uses the default locale, so " rum "
	 * becomes "RUM".
	 */
	@Override
	public String modifyMainTitleText(String title) {
		return title.toUpperCase().trim();
	}
	
	
	/**
	 * Runs super.setTitle first so that P_titleMain holds the new text. If entry 0's text is
	 * empty, substring throws StringIndexOutOfBoundsException.
	 */
	@Override
	protected void setTitle(TOP[] title) {
		super.setTitle(title);
		
		//set first letter
		P_firstLetterDraw[0].text = P_firstLetter[0].text = P_titleMain[0].text.substring(0, 1).toUpperCase();
		
		for(TOP letter : P_firstLetter) letter.text = P_firstLetter[0].text;
		for(TOP letter : P_firstLetterDraw) letter.text = P_firstLetterDraw[0].text;
		
		// Assumes two title entries, as built in the constructor. The little title font is 0.7 ×
		// the main font, matching the 0.7 path scale.
		for(int i=0; i<=1; i++) {
			P_titleLittleDraw[i].fontSize = P_titleMainDraw[i].fontSize * 0.7f;
			P_titleLittle[i].text = P_titleLittleDraw[i].text = P_titleLittle[i].text.toUpperCase();
		}
		
		if(m_topView!=null) refreshTopViewTexts();
	}
	
	@Override
	public float getTitleTextSize(TOP title, float maxTitleTextSize) {
		return DrawUtils.getTitleTextSize(P_context, title, maxTitleTextSize, 0.9f);
	}
	
	
	/**
	 * Order is title, then first letter, the same pair passed to the TopView_10 constructor.
	 */
	@Override
	protected void refreshTopViewTexts() {
		m_topView.setTexts(new Object[][]{P_titleMain, P_firstLetter});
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
	public int getPhotoPixel_W() { return 538; }
	@Override
	public int getPhotoPixel_H() { return 664; }
	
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
		return 12;
	}
	
	
	@Override
	public boolean rotatePicture()
	{
		return true;
	}

	@Override
	public boolean isRecycled() {
		return mRecycled;
	}
	


	
	/**
	 * Availability comes entirely from the base class purchase check.
	 */
	@Override
	public boolean isAvailable() {
		return checkPurchase();
	}
	
	////////// PrintableLabelActivity    //////////
	public static class PsLabelActivity extends ProcessLabelActivity
	{
		/**
		 * Builds the compose task and hands it to getARGBarrayFromBuffer along with PA_cookie.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) 
		{
			super.onCreate(savedInstanceState);
			
			//complete compiling in asynctask 
			ComposeLabelAsyncTask composeLabelAsyncTask = new ComposeLabelAsyncTask(this, _title)
			{
				// Returns null whenever isFinishing is true at one of its checkpoints. Otherwise
				// it paints in a fixed order, so later layers cover earlier ones, and returns the
				// result bundle.
				@Override
				protected Bundle doInBackground(Object... pData) {
					
					if(isFinishing()) return null;
					Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
					
					Context _context = getApplicationContext();
					float pcm = Label.PCM; //pixels in one cm
					
					
					//DRAW photo
					int[] _argb = (int[])pData[0];
					// pData[0] must be an int[] ARGB array of at least P_photo_argb_W ×
					// P_photo_argb_H entries.
					Bitmap framePhotoBmp = Bitmap.createBitmap(_argb, P_photo_argb_W, P_photo_argb_H, Bitmap.Config.ARGB_8888); 
					// For the front camera the photo is mirrored horizontally: the matrix negates x
					// before the rotation below.
					if(_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						float[] src = {
							-1,0,0,
							0,1,0,
							0,0,1
						};
						Matrix preMatrix = new Matrix();   		
						Matrix matrix = new Matrix();
						matrix.setValues(src);
						preMatrix.postConcat(matrix);
						framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), preMatrix, true);
					}
					
					//delete all cache files
					for(String file : _context.fileList()) {
						// fileList returns bare names, so the full path is built from getFilesDir.
						// Files are removed before saveBitmap writes the new sheet, and each
						// delete result is logged.
						file = _context.getFilesDir().getAbsolutePath()+File.separator+file;
						boolean result = new File(file).delete(); 
						Logger.e("",  "path: " + file + " " + result);
					}
					
					// Drops the array reference so its memory can be reclaimed before further
					// bitmaps are allocated.
					_argb = null; System.gc();
					
					// A 90° rotation swaps width and height; the same matrix is used again on the
					// main label bitmap.
					Matrix matrix = new Matrix();
					matrix.postRotate(90f);
					framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), matrix, true);
					
					
					//DRAW BACKGROUND
					Bitmap bmp = Bitmap.createBitmap(Math.round(20f*pcm), Math.round(20f*pcm), Bitmap.Config.ARGB_8888); 
					// A 20×20 cm white sheet in ARGB_8888.
					Canvas canvas = new Canvas(bmp);
					canvas.drawColor(Color.WHITE);
					
					Rect src = null, dst = null;
					
					if(isFinishing()) return null;
					
					//DRAW photo
					Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
					src = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
					
					// A 609×513 pixel box offset (27, 145) from the main label corner: the
					// under-picture's 513×609 and (145, 27) with the axes swapped. These values
					// are not scaled by PCM.
					dst = new Rect(
							Math.round(PA_mainLabel_X*PCM+27), 
							Math.round(PA_mainLabel_Y*PCM+145), 
							Math.round(PA_mainLabel_X*PCM+27+609), 
							Math.round(PA_mainLabel_Y*PCM+145+513)
					);
					// The photo goes first so the main label bitmap is painted over it.
					canvas.drawBitmap(framePhotoBmp, src, dst, null);
					framePhotoBmp.recycle();
					
					System.gc();
					
					
					//DRAW main view image
					Bitmap mainLabelRawBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
					
					// Rotated by the same 90° matrix as the photo, then stretched to the label
					// size in centimetres.
					Bitmap mainLabelBmp = Bitmap.createBitmap(mainLabelRawBmp, 0, 0, mainLabelRawBmp.getWidth(), mainLabelRawBmp.getHeight(), matrix, true);
					
					src = new Rect(0, 0, mainLabelBmp.getWidth(), mainLabelBmp.getHeight());
					dst = new Rect(
							Math.round(PA_mainLabel_X*PCM), 
							Math.round(PA_mainLabel_Y*PCM), 
							Math.round(PA_mainLabel_X*PCM+ PA_mainLabel_W*PCM),
							Math.round(PA_mainLabel_Y*PCM+PA_mainLabel_H*PCM)
					);
					canvas.drawBitmap(mainLabelBmp, src, dst, null);
					mainLabelRawBmp.recycle();
					mainLabelBmp.recycle();
					
					// Titles are drawn after the label bitmap so they sit on top of it.
					DrawUtils.drawTOPs(_context, canvas, PA_titleMainDraw);
					
					DrawUtils.drawTOPs(_context, canvas, PA_firstLetterDraw);
					
					//DRAW back view image
					if(isFinishing()) return null;
					Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
					// The back label is drawn without rotation.
					Bitmap backLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceBackLabel);
					src = new Rect(0, 0, backLabelBmp.getWidth(), backLabelBmp.getHeight());
					dst = new Rect(
							Math.round(PA_backLabel_X*PCM), 
							Math.round(PA_backLabel_Y*PCM), 
							Math.round(PA_backLabel_X*PCM+ PA_backLabel_W*PCM),
							Math.round(PA_backLabel_Y*PCM+PA_backLabel_H*PCM)
					);
					canvas.drawBitmap(backLabelBmp, src, dst, null);
					backLabelBmp.recycle();
					
					//DRAW title back view
					DrawUtils.drawTOPs(_context, canvas, PA_titleBackDraw);

					//wishings in rect
					TIR[] wishs = TIR.cloneArray(PA_wishingsInRect);
					// Translating a clone keeps PA_wishingsInRect in label-local coordinates, so
					// offsets never build up across runs.
					for(TIR wish : wishs) {
						wish.translateX += PA_backLabel_X;
						wish.translateY += PA_backLabel_Y;
					}
					DrawUtils.drawTIRs(_context, canvas, wishs);
					
					
					//DRAW little bottom rectangle label
					Bitmap littleLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceLittleLabel);
					src = new Rect(0, 0, littleLabelBmp.getWidth(), littleLabelBmp.getHeight());
					dst = new Rect(
							Math.round(PA_littleLabel_X*PCM), 
							Math.round(PA_littleLabel_Y*PCM), 
							Math.round((PA_littleLabel_X+PA_littleLabel_W)*PCM),
							Math.round((PA_littleLabel_Y+PA_littleLabel_H)*PCM)
					);
					canvas.drawBitmap(littleLabelBmp, src, dst, null);
					littleLabelBmp.recycle();
					
					DrawUtils.drawTOPs(_context, canvas, PA_titleLittleDraw);
					
					DrawUtils.drawTOPs(_context, canvas, PA_littleLabelTOPsDraw);
					
					
					//DRAW Purchase text message
					if(isFinishing()) return null;
					Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
					// Text is 0.33 cm high, with its baseline at (1 cm, 19.5 cm), near the bottom
					// of the 20 cm sheet.
					Paint valuePaint = new Paint();
					valuePaint.setAntiAlias(true);
					valuePaint.setTextSize((int) (0.33*pcm));
					valuePaint.setColor(Color.BLACK);
					
					String purchaseText = _context.getResources().getString(R.string.adv_text);
					canvas.drawText(purchaseText, (int) (1f*pcm), (int) (19.5*pcm), valuePaint);
					
					
					//write file
					if(isFinishing()) return null;
					Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
					// The sheet is saved before it is recycled.
					saveBitmap(bmp);
					bmp.recycle();
					System.gc();
					
					//put to PARAM bundle FILE_NAME, IS_AVAILABLE
					Bundle bundle = new Bundle();
					// Passes back the main title text and the availability flag.
					bundle.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
					bundle.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);
					
					return bundle;
				}
			};
			
			getARGBarrayFromBuffer(PA_cookie, composeLabelAsyncTask);
		}
	}
	
}
