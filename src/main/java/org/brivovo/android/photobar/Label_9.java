/*
 * Builds the layout for one label design, shows it over the camera preview, and composes the final
 * picture. The constructor fills the inherited P_ layout fields for a main label with an arched
 * title and drop cap, a back label with a smaller copy of the title and wishings text, and a
 * little label. Each title and drop-cap array is kept twice: once relative to its own label, and
 * once as a Draw copy shifted by that label's origin. It then fits the main label bitmap to the
 * display, derives the camera preview size and the on-screen video frame from that fit, and builds
 * TopView_9. setTitle keeps both drop caps and the little title in step with the main title, and
 * PsLabelActivity later paints the photo, label bitmaps and texts onto a square canvas in a
 * background task before saving it.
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

/**
 * Every getter returns a value fixed in the constructor or a constant; none of them recompute from
 * the display.
 */
public class Label_9 extends Label {
	
	/**
	 * Top-left of the video frame on the display, taken from the main label's centred position and
	 * rounded down to even values.
	 */
	private int vX;
	private int vY;
	/**
	 * Camera preview size: a 546x589 window fitted into the camera's full video size, with each
	 * side forced even.
	 */
	private int vW;
	private int vH;
	/**
	 * On-screen size of the video frame: the same 546x589 window times the display's relative
	 * scale.
	 */
	private int vDisplayFrame_W;
	private int vDisplayFrame_H;
	/**
	 * Position and scaled bitmap of the picture drawn under the photo; the position equals the
	 * main label's display offset.
	 */
	private int apX;
	private int apY;
	private Bitmap apBmp;
	/**
	 * Set only by recycle() and reported by isRecycled().
	 */
	private boolean mRecycled;
	
	
	private int displayW;
	private int displayH;
	private int cameraVideoFull_W;
	private int cameraVideoFull_H;
	/**
	 * Factor that fits the decoded main label bitmap inside the display. The main label, black
	 * cover and under-picture bitmaps all share it, so they keep their sizes relative to each
	 * other.
	 */
	private double displayBitmapScaleReal;
	
	/**
	 * videoSize may be null. dMet supplies the display size in pixels. Construction decodes and
	 * scales three raw bitmaps.
	 */
	public Label_9(Context ctx, DisplayMetrics dMet, Camera.Size videoSize, Runnable postShotRunnable) {
		super(ctx, postShotRunnable);
		P_tag = this.getClass().toString();
		
		P_takePictureActivity = PsLabelActivity.class;

		/* Main label TOPs */
		P_maxMainTitleTextSize = 1.0f;
		P_mainLabel_X = 1.2f;
		P_mainLabel_Y = 6.5f;
		P_mainLabel_W = 9.34f;
		P_mainLabel_H = 12.0f;
		P_rawResourceMainLabel = R.raw.tequila_main_w589_h756_x0_y0;
		P_titleMainLabel_X = 2.24f;
		P_titleMainLabel_Y = 8.87f;
		P_titleMain = new TOP[2];
		P_titleMain[1] = new TOP();
		// Four path points: x evenly spaced over 4.86, and both ends 0.9 below the two middle
		// points, giving a symmetric arch.
		P_titleMain[1].x0=0.0f;
		P_titleMain[1].y0=0.9f;
		P_titleMain[1].x1=1.62f;
		P_titleMain[1].y1=0.0f;
		P_titleMain[1].x2=3.24f;
		P_titleMain[1].y2=P_titleMain[1].y1;
		P_titleMain[1].x3=4.86f;
		P_titleMain[1].y3=P_titleMain[1].y0;
		P_titleMain[1].typeface="Thryn_Euro.ttf";
		P_titleMain[1].color=Color.BLACK;
		// Label-relative position. The Draw copy below adds the main label origin, e.g.
		// 2.24+1.2=3.44 and 8.87+6.5=15.37.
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
		//white little shadow
		P_titleMain[0] = new TOP(P_titleMain[1]);
		P_titleMain[0].color = Color.WHITE;
		P_titleMain[0].style = Paint.Style.STROKE;
		P_titleMain[0].strokeMeter = 10f;
		P_titleMain[0].strokeWidth = 5f;
		P_titleMain[0].strokeJoin = Paint.Join.ROUND;
		// Cloned, so shifting the Draw copies leaves untouched the label-relative array that
		// TopView_9 receives.
		P_titleMainDraw = TOP.cloneArray(P_titleMain);
		for(TOP t:P_titleMainDraw){
			t.translateX += P_mainLabel_X;
			t.translateY += P_mainLabel_Y;
		}
		/* Drop cap. */
		P_firstLetterLabel_X = (P_mainLabel_W - 1.2698f)/2.0f;
		P_firstLetterLabel_Y = 2.53f;
		P_firstLetter = new TOP[1];
		P_firstLetter[0] = new TOP();
		// Flat path (every y is zero) 1.2698 wide, centred on the label by P_firstLetterLabel_X =
		// (9.34-1.2698)/2 = 4.0351.
		P_firstLetter[0].x0=0.0f;
		P_firstLetter[0].y0=0.0f;
		P_firstLetter[0].x1=0.4233f;
		P_firstLetter[0].y1=0.0f;
		P_firstLetter[0].x2=0.8466f;
		P_firstLetter[0].y2=0.0f;
		P_firstLetter[0].x3=1.2698f;
		P_firstLetter[0].y3=0.0f;
		P_firstLetter[0].typeface="Arsis.ttf";
		P_firstLetter[0].color=0xFFC8CBCA;
		P_firstLetter[0].translateX = P_firstLetterLabel_X;
		P_firstLetter[0].translateY = P_firstLetterLabel_Y;
		P_firstLetter[0].scalePathText = 1f;
		P_firstLetter[0].scalePathTextTranslate = PCM;
		P_firstLetter[0].fontSize = 1.8f;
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
		for(TOP t:P_firstLetterDraw){
			t.translateX += P_mainLabel_X;
			t.translateY += P_mainLabel_Y;
		}
		
		/* Back label TOPs. */
		P_backLabel_X = 11.5f;
		P_backLabel_Y = 7.0f;
		P_backLabel_W = 7.0f;
		P_backLabel_H = 10.8f;
		P_rawResourceBackLabel = R.raw.tequila_back_w441_h681_x0_y0;
		
		P_maxBackTitleTextSize = 0.95f;
		//padding for scaling label from range P_maxMainTitleTextSize to P_maxBackTitleTextSize:
		float p = 0.8f;
		P_titleBackLabel_X = 1.58f;
		P_titleBackLabel_Y = 2.33f;
		// The back title starts as a full copy of the main title, including the white outline at
		// index 0. Its path is scaled by p and its position is replaced, not offset.
		P_titleBack = TOP.cloneArray(P_titleMain);
		for(TOP t:P_titleBack){
			t.scalePathText *= p;
			t.translateX = P_titleBackLabel_X;
			t.translateY = P_titleBackLabel_Y;
		}
		// Draw copy on the back label, e.g. 1.58+11.5=13.08 and 2.33+7.0=9.33.
		P_titleBackDraw = TOP.cloneArray(P_titleBack);
		for(TOP t:P_titleBackDraw){
			t.translateX += P_backLabel_X;
			t.translateY += P_backLabel_Y;
		}
		
		/* Little label TOPs */
		P_littleLabel_X = 3.7f;
		P_littleLabel_Y = 1.3f;
		P_littleLabel_W = 12.67f;
		P_littleLabel_H = 4.27f;
		P_rawResourceLittleLabel = R.raw.tequila_little_w798_h269;
		// (12.67-3.1)/2=4.785 centres the 3.1-wide little title path; the little drop cap uses the
		// same scheme with 1.2698.
		P_titleLittleLabel_X = (P_littleLabel_W - 3.1f)/2.0f;
		P_titleLittleLabel_Y = 0.67f;
		P_titleLittle = new TOP[1];
		P_titleLittle[0] = new TOP();
		P_titleLittle[0].x0=0.0f;
		P_titleLittle[0].y0=1.4f;
		P_titleLittle[0].x1=0.7f;
		P_titleLittle[0].y1=0.0f;
		P_titleLittle[0].x2=2.4f;
		P_titleLittle[0].y2=P_titleLittle[0].y1;
		P_titleLittle[0].x3=3.1f;
		P_titleLittle[0].y3=P_titleLittle[0].y0;
		P_titleLittle[0].typeface="Thryn_Euro.ttf";
		P_titleLittle[0].color=0xFFC8CBCA;
		P_titleLittle[0].translateX = P_titleLittleLabel_X;
		P_titleLittle[0].translateY = P_titleLittleLabel_Y;
		P_titleLittle[0].scalePathText = 1f;
		P_titleLittle[0].scalePathTextTranslate = PCM;
		P_titleLittle[0].scaleFontX = 1f;
		P_titleLittle[0].scale = 1f;
		P_titleLittle[0].scaleText = 1f;
		P_titleLittle[0].alignment = DrawUtils.ALIGN_CENTER;
		P_titleLittle[0].tag = P_tag;
		P_titleLittleDraw = TOP.cloneArray(P_titleLittle);
		for(TOP t:P_titleLittleDraw){
			t.translateX += P_littleLabel_X;
			t.translateY += P_littleLabel_Y;
		}
		/* Drop cap of the little label. */
		P_firstLetterLLLabel_X = (P_littleLabel_W - 1.2698f)/2.0f;
		P_firstLetterLLLabel_Y = 3.13f;
		P_firstLetterLL = new TOP[1];
		P_firstLetterLL[0] = new TOP();
		P_firstLetterLL[0].x0=0.0f;
		P_firstLetterLL[0].y0=0.0f;
		P_firstLetterLL[0].x1=0.4233f;
		P_firstLetterLL[0].y1=0.0f;
		P_firstLetterLL[0].x2=0.8466f;
		P_firstLetterLL[0].y2=0.0f;
		P_firstLetterLL[0].x3=1.2698f;
		P_firstLetterLL[0].y3=0.0f;
		P_firstLetterLL[0].typeface="Arsis.ttf";
		P_firstLetterLL[0].color=0xFFC8CBCA;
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
		for(TOP t:P_firstLetterLLDraw){
			t.translateX += P_littleLabel_X;
			t.translateY += P_littleLabel_Y;
		}

		/* Wishings TIRs */
		P_wishingsInRect = new TIR[1];
		// Only the label-relative position is set here. The back label offset is added on each
		// composition in PsLabelActivity.
		P_wishingsInRect[0] = new TIR();
		P_wishingsInRect[0].text = "";
		P_wishingsInRect[0].width = 5.0f;
		P_wishingsInRect[0].maxHeight = 5.0f;
		P_wishingsInRect[0].translateX = 1.0f;
		P_wishingsInRect[0].translateY = 4.2f;
		P_wishingsInRect[0].scaleText = 1f;
		P_wishingsInRect[0].scaleRectTextTranslate = PCM;
		P_wishingsInRect[0].color = Color.BLACK;
		P_wishingsInRect[0].fontSize = 0.5397f;
		P_wishingsInRect[0].typeface = "Thryn_Euro.ttf";
		P_wishingsInRect[0].scaleFontX = 1f;
		P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
		P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
		P_wishingsInRect[0].scale = 1;
		P_wishingsInRect[0].tag = P_tag;

		mRecycled = false;

		m_postShotRunnable = postShotRunnable;
		// Handler on the main looper, so anything posted through it runs on the UI thread.
		m_uiHandler = new Handler(Looper.getMainLooper());
		displayW = dMet.widthPixels;
		displayH = dMet.heightPixels;
		if(videoSize != null){
			cameraVideoFull_W = videoSize.width;
			cameraVideoFull_H = videoSize.height;
		}else{
			// Without a camera size the preview falls back to 1x1; vW and vH then round to 0.
			cameraVideoFull_W = 1;
			cameraVideoFull_H = 1;
		}

		Bitmap mainLabelBmp, blackCover; 
		Bitmap mainLabelUnderBmp;
		Logger.e("Label_1","MEMORY:"+(Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
		
		mainLabelBmp = CommonUtils.getRawBitmap(ctx, P_rawResourceMainLabel);
		// The smaller ratio wins so the whole bitmap fits. For a 589x756 bitmap on 1280x720, the
		// scale is min(2.173, 0.952)=0.952, giving bpW=560 and bpX=(1280-560)/2=360.
		displayBitmapScaleReal = Math.min(displayW/(double)mainLabelBmp.getWidth(),
										 displayH/(double)mainLabelBmp.getHeight());
		// Relative display scale uses the label's rotated 756x589 footprint, so a 1280x720 display
		// gives min(1.693, 1.222)=1.222 and a video frame of 667x720.
		double displayScaleRelative = Math.min(displayW/756.0, displayH/589.0);
		
		int bpW,bpH,bpX,bpY;
		// The casts truncate, so a scaled side can be a pixel short of the exact product.
		bpW = (int) (mainLabelBmp.getWidth() * displayBitmapScaleReal);
		bpH = (int) (mainLabelBmp.getHeight() * displayBitmapScaleReal);
		bpX = (displayW - bpW) / 2;
		bpY = (displayH - bpH) / 2;
		// filter=false scales without bilinear filtering.
		mainLabelBmp = Bitmap.createScaledBitmap(mainLabelBmp, bpW, bpH, false);
		
		blackCover = CommonUtils.getRawBitmap(ctx, R.raw.tequila_under_main_black_w589_h555_x0_y0);
		// Scaled by the shared factor instead of being fitted on its own, so it stays proportional
		// to the main label.
		bpW = (int) (blackCover.getWidth() * displayBitmapScaleReal);
		bpH = (int) (blackCover.getHeight() * displayBitmapScaleReal);
		blackCover = Bitmap.createScaledBitmap(blackCover, bpW, bpH, false);
		
		mainLabelUnderBmp = CommonUtils.getRawBitmap(ctx, R.raw.tequila_under_main_w589_h546_x0_y0);
		// The under-picture shares the main label's top-left on the display.
		apX = bpX;
		apY = bpY;
		int w = mainLabelUnderBmp.getWidth();
		int h = mainLabelUnderBmp.getHeight();
		// Compound assignment with a double narrows back to int, truncating the scaled size.
		w *= displayBitmapScaleReal;
		h *= displayBitmapScaleReal;
		apBmp = Bitmap.createScaledBitmap(mainLabelUnderBmp, w, h, false);

		//video texture respect to top texture:
		vX = bpX;
		vY = bpY;
		// The shifts clear the lowest bit, e.g. 361 becomes 360.
		vX = (vX>>1)<<1;
		vY = (vY>>1)<<1;
		// Fits the 546x589 window into the full video size. A 640x480 camera gives min(1.172,
		// 0.815)=0.815, so vW=(int)444.96=444 and vH is about 480, and both are then made even.
		double vScale = Math.min(cameraVideoFull_W/546.0, cameraVideoFull_H/589.0);
		vW = ((int)((546)*vScale) >> 1) << 1;
		vH = ((int)(589*vScale) >> 1) << 1;
		vDisplayFrame_W = (int)(546*displayScaleRelative);
		vDisplayFrame_H = (int)(589*displayScaleRelative);
		
		setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", ctx));
		setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", ctx));
		// The scale sets the label height against the display width and the label width against
		// the display height. TopView_9 gets the label-relative TOP arrays and the video frame.
		m_topView = new TopView_9(ctx, mainLabelBmp, bpX, bpY,
			  Math.min(displayW/(P_mainLabel_H*PCM), displayH/(P_mainLabel_W*PCM)),
			  this,
			  vX,vY,vDisplayFrame_W,vDisplayFrame_H,
			  P_titleMain, P_firstLetter,
			  blackCover);
		
		System.gc();
	}

	@Override
	public String modifyMainTitleText(String s){
		// Uppercases with the default locale, then trims surrounding whitespace.
		return s.toUpperCase().trim();
	}
	
	@Override
	protected void setTitle(TOP[] t){
		// Runs the inherited update first, then reads P_titleMain[0].text. That text must be
		// non-empty, or substring(0, 1) throws StringIndexOutOfBoundsException.
		super.setTitle(t);
		// Both drop caps take the uppercased first character of the main title, in both the
		// label-relative and the Draw arrays.
		P_firstLetter[0].text = P_firstLetterDraw[0].text = P_titleMain[0].text.substring(0, 1).toUpperCase();
		for ( final TOP top : P_firstLetter) {
			top.text = P_firstLetter[0].text;
		}
		for ( final TOP top : P_firstLetterDraw) {
			top.text = P_firstLetterDraw[0].text;
		}

		P_firstLetterLL[0].text = P_firstLetterLLDraw[0].text = P_titleMain[0].text.substring(0, 1).toUpperCase();
		for ( final TOP top : P_firstLetterLL) {
			top.text = P_firstLetterLL[0].text;
		}
		for ( final TOP top : P_firstLetterLLDraw) {
			top.text = P_firstLetterLLDraw[0].text;
		}
		
		// The little title's size follows the main Draw title at 0.7 of it, and only the Draw
		// copy's size changes.
		P_titleLittleDraw[0].fontSize = P_titleMainDraw[0].fontSize*0.7f;
		// Uppercases whatever text the little title already holds and copies it into its Draw
		// entry.
		P_titleLittle[0].text = P_titleLittleDraw[0].text = P_titleLittle[0].text.toUpperCase();
		
		// The constructor calls setTitle before m_topView is assigned, so this refresh is skipped
		// during construction.
		if(m_topView != null){
			refreshTopViewTexts();
		}

	}


	@Override
	public float getTitleTextSize(TOP top, final float maxPhotoTextSize) {
		return DrawUtils.getTitleTextSize(P_context, top, maxPhotoTextSize, 0.9f);
	}


	@Override
	protected void refreshTopViewTexts() {
			// Sends the label-relative arrays, the same ones TopView_9 got in its constructor, not
			// the Draw copies shifted by the label origin.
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
	public int getPhotoPixel_W() {
		// Fixed output size, independent of the display and the camera.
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
		return 11;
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
	public void recycle() {
		// The null checks allow recycling when either part was never created. mRecycled is set
		// only after both are released.
		if(apBmp!=null){
			apBmp.recycle();
		}
		if(m_topView!=null){
			m_topView.recycle();
		}
		System.gc();
		mRecycled = true;
	}
	
	public static class PsLabelActivity extends ProcessLabelActivity{

    	@Override
    	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// At several checkpoints between drawing stages, doInBackground returns null if the
			// activity is finishing.
			ComposeLabelAsyncTask task = new ComposeLabelAsyncTask(this,_title) {
				
				@Override
				protected Bundle doInBackground(Object... pData) {
					if(!isFinishing()){
						Logger.e("","MEMORY:"+(Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
						Context _context = getApplicationContext();
						float pcm = Label.PCM;
						
						// pData[0] must be the ARGB int array of P_photo_argb_W x P_photo_argb_H
						// pixels.
						int[] _argb = (int[])pData[0];
						Bitmap framePhotoBmp = Bitmap.createBitmap(_argb, P_photo_argb_W, P_photo_argb_H, Bitmap.Config.ARGB_8888);
						// Front-camera images are mirrored horizontally: the -1 in the matrix
						// flips x, and createBitmap places the flipped result back into the new
						// bitmap's bounds.
						if( _camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT){
							float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
							Matrix matrix = new Matrix();
							Matrix matrixMirrorY = new Matrix();
							matrixMirrorY.setValues(mirrorY);
							matrix.postConcat(matrixMirrorY);
							framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), matrix, true);
						}
						// Deletes every file in the app's private files directory and logs each
						// result before the new picture is saved.
						for(final String fl:_context.fileList()){
							String path = _context.getFilesDir().getAbsolutePath()+File.separator+fl;
							boolean isDeleted = new File(path).delete();
							Logger.e("","path: "+path+" "+isDeleted);
						}
						// Drops the local reference to the pixel array before the large
						// allocations below.
						_argb = null;
						System.gc();
		
						// This rotation matrix is reused below for the under-picture and the main
						// label bitmap, so all three are turned by 90 degrees.
						Matrix matrix = new Matrix();
						matrix.postRotate(90.0f);
						framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), matrix, true);
								
						// Square white canvas, 20 units on a side (the same units as the label
						// positions) times pcm.
						Bitmap bmp = Bitmap.createBitmap(Math.round(20.0f*pcm), Math.round(20.0f*pcm), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bmp);
						canvas.drawColor(Color.WHITE);
						
						Rect src,dst;
						if(isFinishing()){
							return null;
						}
						Logger.e("","MEMORY:"+(Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
						Bitmap underMainBmp = CommonUtils.getRawBitmap(_context, R.raw.tequila_under_main_w589_h546_x0_y0);
						Bitmap mainPhotoBgBmp = Bitmap.createBitmap(underMainBmp, 0, 0, underMainBmp.getWidth(), underMainBmp.getHeight(), matrix, true);
						// The background and the photo both fill a fixed 589x546 box at the main
						// label origin, so the photo is stretched to that box whatever its size.
						src = new Rect(0, 0, mainPhotoBgBmp.getWidth(), mainPhotoBgBmp.getHeight());
		                dst = new Rect(
		                		    Math.round(PA_mainLabel_X*PCM),
		                		    Math.round(PA_mainLabel_Y*PCM),
		                		    Math.round(PA_mainLabel_X*PCM+589),
		                		    Math.round(PA_mainLabel_Y*PCM+546));
		                // Drawing order sets the layering: background, photo, white cover, then
		                // the main label bitmap with its texts on top.
		                canvas.drawBitmap(mainPhotoBgBmp, src, dst, null);
		                underMainBmp.recycle();
		                mainPhotoBgBmp.recycle();
		                
		                src = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
		                dst = new Rect(
		                		    Math.round(PA_mainLabel_X*PCM),
		                		    Math.round(PA_mainLabel_Y*PCM),
		                		    Math.round(PA_mainLabel_X*PCM+589),
		                		    Math.round(PA_mainLabel_Y*PCM+546));
		                canvas.drawBitmap(framePhotoBmp, src, dst, null);
						System.gc();
						
						// Unlike the boxes above, the white cover keeps its own pixel size.
						Bitmap whiteCover = CommonUtils.getRawBitmap(_context, R.raw.tequila_under_main_white_w589_h555_x0_y0);
						src = new Rect(0, 0, whiteCover.getWidth(), whiteCover.getHeight());
		                dst = new Rect(
		                		    Math.round(PA_mainLabel_X*PCM),
		                		    Math.round(PA_mainLabel_Y*PCM),
		                		    Math.round(PA_mainLabel_X*PCM+whiteCover.getWidth()),
		                		    Math.round(PA_mainLabel_Y*PCM+whiteCover.getHeight()));
		                canvas.drawBitmap(whiteCover, src, dst, null);
		                whiteCover.recycle();
				
		                Bitmap mainLabelRawBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
						Bitmap mainLabelBmp = Bitmap.createBitmap(mainLabelRawBmp, 0, 0, mainLabelRawBmp.getWidth(), mainLabelRawBmp.getHeight(), matrix, true);
		                src = new Rect(0, 0, mainLabelBmp.getWidth(), mainLabelBmp.getHeight());
		                // The main label fills its layout box: its PA_ width and height times PCM.
		                dst = new Rect(
		                		    Math.round(PA_mainLabel_X*PCM),
		                		    Math.round(PA_mainLabel_Y*PCM),
		                		    Math.round(PA_mainLabel_X*PCM+PA_mainLabel_W*PCM),
		                		    Math.round(PA_mainLabel_Y*PCM+PA_mainLabel_H*PCM));
		                canvas.drawBitmap(mainLabelBmp, src, dst, null);
						mainLabelRawBmp.recycle();
						mainLabelBmp.recycle();
						
		                // Draw copies are used because they already include the label origin on
		                // the canvas.
		                DrawUtils.drawTOPs(_context, canvas, PA_titleMainDraw);
		                DrawUtils.drawTOPs(_context, canvas, PA_firstLetterDraw);
		                
		                if(isFinishing()){
		    				return null;
		    			}
		    			Logger.e("","MEMORY:"+(Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
		                
						Bitmap backLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceBackLabel);
		                src = new Rect(0, 0, backLabelBmp.getWidth(), backLabelBmp.getHeight());
		                dst = new Rect(
		                		    Math.round(PA_backLabel_X*PCM),
		                		    Math.round(PA_backLabel_Y*PCM),
		                		    Math.round(PA_backLabel_X*PCM+PA_backLabel_W*PCM),
		                		    Math.round(PA_backLabel_Y*PCM+PA_backLabel_H*PCM));
		                canvas.drawBitmap(backLabelBmp, src, dst, null);
						backLabelBmp.recycle();
						
		                DrawUtils.drawTOPs(_context, canvas, PA_titleBackDraw);
		                
		                // Cloned before the back label offset is added, so PA_wishingsInRect keeps
		                // its label-relative position across repeated compositions.
		                TIR[] wishs = TIR.cloneArray(PA_wishingsInRect);
		                for(TIR w:wishs){
		                	w.translateX += PA_backLabel_X;
		                	w.translateY += PA_backLabel_Y;
		                }
		                DrawUtils.drawTIRs(_context, canvas, wishs);
		                
		                Bitmap littleLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceLittleLabel);
		                src = new Rect(0, 0, littleLabelBmp.getWidth(), littleLabelBmp.getHeight());
		                // The box is computed as (origin+size)*PCM, which matches the other boxes'
		                // form apart from rounding.
		                dst = new Rect(
		                		    Math.round(PA_littleLabel_X*PCM),
		                		    Math.round(PA_littleLabel_Y*PCM),
		                		    Math.round((PA_littleLabel_X+PA_littleLabel_W)*PCM),
		                		    Math.round((PA_littleLabel_Y+PA_littleLabel_H)*PCM));
		                canvas.drawBitmap(littleLabelBmp, src, dst, null);
						littleLabelBmp.recycle();
		                
		                DrawUtils.drawTOPs(_context, canvas, PA_firstLetterLLDraw);
						DrawUtils.drawTOPs(_context, canvas, PA_titleLittleDraw);
		                
		                if(isFinishing()){
		                	return null;
		                }

		    			Logger.e("","MEMORY:"+(Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
						Paint paint = new Paint();
						paint.setAntiAlias(true);
						// Text line at size 0.33 with its baseline at 19.5, which is 0.5 above the
						// canvas's bottom edge.
						paint.setTextSize( (int)(0.33 * pcm) );
						paint.setColor(Color.BLACK);
						canvas.drawText(_context.getResources().getString(R.string.adv_text), (int)(1.0f*pcm), (int)(19.5*pcm), paint);
				
						if(isFinishing()){
		                	return null;
		                }
		                Logger.e("","MEMORY:"+(Runtime.getRuntime().maxMemory()-Runtime.getRuntime().totalMemory()));
		                // The bitmap is saved before it is recycled, and it must not be used after
		                // the recycle.
		                saveBitmap(bmp);
		                bmp.recycle();
						System.gc();
						Bundle ret = new Bundle();
						// The main title text is returned; it later names the saved file.
						ret.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
						ret.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);
						return ret;
					}else{
						return null;
					}
					
				}
			};
			// Whatever runs the task must pass the int[] pixels as its first argument, because
			// doInBackground casts pData[0].
			getARGBarrayFromBuffer(PA_cookie,task);
    	}
	} 
	
}
