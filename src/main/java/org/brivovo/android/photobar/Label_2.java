/*
 * Sets up a three-part label layout (main, back and little label), measured in label units
 * multiplied by PCM, and composes a camera frame with that artwork into one saved bitmap. The
 * constructor fills the inherited P_ fields with rectangles, raw resources and text paths. It
 * makes "Draw" copies of each text array shifted by its label's origin, computes the on-screen
 * preview geometry, and builds the TopView_2. PsLabelActivity passes an anonymous task to
 * getARGBarrayFromBuffer; the task's background step reads the PA_ values, draws the photo and
 * layers, saves the result and returns a Bundle. recycle releases the preview bitmaps and sets the
 * flag that isRecycled reports.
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

public class Label_2 extends Label
{

	public static class PsLabelActivity extends ProcessLabelActivity
	{	
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
	
			// The task expects pData[0] to be an int[] of ARGB pixels covering P_photo_argb_W by
			// P_photo_argb_H; a shorter array makes createBitmap throw.
			ComposeLabelAsyncTask task = new ComposeLabelAsyncTask(this, _title)
			{
				
				@Override
				protected Bundle doInBackground(final Object... pData)
				{
					// isFinishing is checked again between the heavy stages, so a closing activity
					// stops early and the task returns null instead of a Bundle.
					if (!isFinishing())
					{
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
						
						Context _context = getApplicationContext();
										
						int[] _argb = (int[])pData[0];
						Bitmap framePhotoBmp = Bitmap.createBitmap(_argb, P_photo_argb_W, P_photo_argb_H, Bitmap.Config.ARGB_8888);
						
						// mirror camera image
						if (_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
						{
							// The matrix negates x, a horizontal flip; createBitmap moves the
							// flipped bounds back to positive coordinates, so the result keeps the
							// source size.
							float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1 };
							Matrix matrix = new Matrix();
							Matrix matrixMirrorY = new Matrix();
							matrixMirrorY.setValues(mirrorY);
							
							matrix.postConcat(matrixMirrorY);
							framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), matrix, true);
						}
						
						// delete all files left in the app's files directory
		                String[] strings = _context.fileList();
		                // fileList returns bare names, so each one is joined to the files
		                // directory before deletion; a failed delete is only logged and the loop
		                // continues.
		                for (String str : strings)
		                {
		                	str = _context.getFilesDir().getAbsolutePath() + File.separator + str;
				        	boolean isDeleted = new File(str).delete();
							Logger.e("", "path: " + str + " " + isDeleted);
		                }			
		                
						// Only the local reference is cleared before the collection hint; pData
						// may still hold the array.
						_argb = null;
						System.gc();
										
						final float pcm = Label.PCM;
						
						if (isFinishing()) return null;
						
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
										
						//rotate
						Matrix rotateMatrix = new Matrix();
						// A 90-degree rotation swaps width and height; the same matrix is reused
						// for the main label artwork below.
						rotateMatrix.postRotate(90);
						framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0,
								framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), rotateMatrix, true);					
						
						// The output is a square 20 PCM units per side; RGB_565 has no alpha, so
						// the white fill is the background behind every layer.
						Bitmap bmp = Bitmap.createBitmap(	Math.round(20f * pcm),
											Math.round(20f * pcm),
						Bitmap.Config.RGB_565);

						Canvas canvas = new Canvas(bmp);
						canvas.drawColor(Color.WHITE);
						
						Rect src = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
						// The photo rectangle is always 572 by 536 pixels, matching
						// getPhotoPixel_W/H, and only its corner depends on PCM: left = 29 +
						// PA_mainLabel_X*PCM, top = 262 + PA_mainLabel_Y*PCM, truncated.
						Rect dst = new Rect((int)(29 + PA_mainLabel_X * PCM), (int)(262 + PA_mainLabel_Y * PCM), (int)(29 + PA_mainLabel_X * PCM + 572), (int)(262 + PA_mainLabel_Y * PCM + 536));
						canvas.drawBitmap(framePhotoBmp, src, dst, null);						
						
						System.gc();
						
						Rect src1 = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
						// A second copy of the same photo goes into the back label, 409 by 382
						// pixels at offset (16, 357) from its origin; here the coordinates are
						// rounded, not truncated.
						Rect dst1 = new Rect(Math.round(PA_backLabel_X * PCM + 16), Math.round(PA_backLabel_Y * PCM + 357), Math.round(PA_backLabel_X * PCM + 16 + 409), Math.round(PA_backLabel_Y * PCM + 357 + 382));
						canvas.drawBitmap(framePhotoBmp, src1, dst1, null);						
						
						// Both photo draws must come before this recycle; drawing the bitmap
						// afterwards would throw.
						framePhotoBmp.recycle();
						
						System.gc();
						Bitmap _x0_y0_w857_h630_bmp = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
						
						
						// The main label artwork is rotated like the photo and drawn after it, so
						// it lies on top of both photo copies where they overlap.
						Bitmap mainLabelBmp = Bitmap.createBitmap(_x0_y0_w857_h630_bmp, 0, 0,
								_x0_y0_w857_h630_bmp.getWidth(), _x0_y0_w857_h630_bmp.getHeight(), rotateMatrix, true);
										
						Rect src2 = new Rect(0, 0, mainLabelBmp.getWidth(), mainLabelBmp.getHeight());
						// The destination spans PA_mainLabel_W by PA_mainLabel_H label units, each
						// multiplied by PCM and rounded, so the artwork is stretched to fit
						// whatever its pixel size is.
						Rect dst2 = new Rect(Math.round(PA_mainLabel_X * PCM), Math.round(PA_mainLabel_Y * PCM),
								Math.round(PA_mainLabel_X * PCM + PA_mainLabel_W * PCM), Math.round(PA_mainLabel_Y * PCM + PA_mainLabel_H * PCM));
						canvas.drawBitmap(mainLabelBmp, src2, dst2, null);
						
						_x0_y0_w857_h630_bmp.recycle();
						
						mainLabelBmp.recycle();
						
						// Texts are drawn after the artwork so they appear on top; the main title
						// array is drawn first, then the fixed label texts.
						DrawUtils.drawTOPs(_context, canvas, PA_titleMainDraw);
						DrawUtils.drawTOPs(_context, canvas, PA_mainLabelTOPsDraw);
						
						if (isFinishing()) return null;
						
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));					
						
						Bitmap backLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceBackLabel);
						
						Rect src3 = new Rect(0, 0, backLabelBmp.getWidth(), backLabelBmp.getHeight());
						Rect dst3 = new Rect(Math.round(PA_backLabel_X * PCM), Math.round(PA_backLabel_Y * PCM),
								Math.round(PA_backLabel_X * PCM + PA_backLabel_W * PCM), Math.round(PA_backLabel_Y * PCM + PA_backLabel_H * PCM));
				        
						canvas.drawBitmap(backLabelBmp, src3, dst3, null);
						backLabelBmp.recycle();
						
						DrawUtils.drawTOPs(_context, canvas, PA_titleBackDraw);
						DrawUtils.drawTOPs(_context, canvas, PA_backLabelTOPsDraw);
						// The wish entries are cloned before the back label origin is added, so
						// PA_wishingsInRect keeps its label-relative offsets for the next
						// composition.
						TIR[] wishs = TIR.cloneArray(PA_wishingsInRect);
						for (TIR wish : wishs)
						{
							wish.translateX += PA_backLabel_X;
							wish.translateY += PA_backLabel_Y;
						}
						
						DrawUtils.drawTIRs(_context, canvas, wishs);
						
						if (isFinishing()) return null;
						
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
									
						Bitmap littleLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceLittleLabel);
						
						Rect src4 = new Rect(0, 0, littleLabelBmp.getWidth(), littleLabelBmp.getHeight());
						Rect dst4 = new Rect(Math.round(PA_littleLabel_X * PCM), Math.round(PA_littleLabel_Y * PCM),
								Math.round(PA_littleLabel_X * PCM + PA_littleLabel_W * PCM), Math.round(PA_littleLabel_Y * PCM + PA_littleLabel_H * PCM));
						canvas.drawBitmap(littleLabelBmp, src4, dst4, null);
						littleLabelBmp.recycle();
						
						DrawUtils.drawTOPs(_context, canvas, PA_titleLittleDraw);
						
						Paint paint = new Paint();
						paint.setAntiAlias(true);
						
						// Text size is 0.33 PCM truncated to int, and the baseline sits at 19.6
						// PCM, 0.4 PCM above the bottom edge of the 20 PCM canvas.
						paint.setTextSize((int)(0.33 * pcm));
						paint.setColor(Color.BLACK);		
						
						canvas.drawText(_context.getResources().getString(R.string.adv_text), 1 * pcm, (int)(19.6 * pcm), paint);					
					
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));					
						
						// The bitmap is saved before it is recycled; the Bundle then carries the
						// main title text and the availability flag.
						saveBitmap(bmp);
						bmp.recycle();
						System.gc();
												
						Bundle bundle = new Bundle();
						bundle.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
						bundle.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);
						return bundle;
					}
					else return null;
				}
	
		    };
		 
			getARGBarrayFromBuffer(PA_cookie, task);
		}
	}

	@Override
	public String modifyMainTitleText(String name){
		// The name is upper-cased, then trimmed; a null name throws.
		return name.toUpperCase().trim();
	}
	
	@Override
	protected void setTitle(final TOP[] titleMain){
		super.setTitle(titleMain);
		// The little-title font size comes from the first P_titleLittle entry and is written into
		// both the layout and Draw arrays, so preview and output use the same size.
		float fontSize = DrawUtils.getTitleTextSize(P_context, P_titleLittle[0], 1.33f, 0.95f);
		
		for (TOP titleLittle : P_titleLittle)
			titleLittle.fontSize = fontSize;
		for (TOP titleLittleDraw : P_titleLittleDraw)
			titleLittleDraw.fontSize = fontSize;
		
		// The constructor calls setTitle before m_topView exists, so this guard skips the refresh
		// during construction.
		if (m_topView != null){	 
			refreshTopViewTexts();
		}
	}
	
	@Override
	public float getTitleTextSize(final TOP top, float maxSize){
		// Uses 0.9 as the last argument where setTitle uses 0.95 for the little title.
		return DrawUtils.getTitleTextSize(P_context, top, maxSize, 0.9f);
	}
	
	@Override
	protected void refreshTopViewTexts(){
		// Only the main title and the main label texts reach the top view; back and little label
		// texts are not shown there.
		m_topView.setTexts(new Object[][]{P_titleMain,
				P_mainLabelTOPs});
	}

	@Override
	public int getVideoDisplayFrame_X(){
		return vX;
	}

	@Override
	public int getVideoDisplayFrame_Y(){
		return vY;
	}

	@Override
	public int getVideoDisplayFrame_W(){
		return vDisplayFrame_W;
	}

	@Override
	public int getVideoDisplayFrame_H(){
		return vDisplayFrame_H;
	}

	@Override
	public int getPhotoPixel_W(){
		return 572;
	}

	@Override
	public int getPhotoPixel_H(){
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

	@Override
	public TopView getTopLabelView(){
		return m_topView;
	}
	
	/**
	 * vX and vY place the video frame on the display; vW and vH are the even-rounded preview size
	 * taken from the camera video size.
	 */
	private int vX, vY, vW, vH;
	private int vDisplayFrame_W;
	private int vDisplayFrame_H;
	public Label_2(final Context context, final DisplayMetrics dMet, final Camera.Size videoSize, Runnable removeViews)
	{		
		super(context, removeViews);
		
		P_tag = getClass().toString();
		P_takePictureActivity = PsLabelActivity.class;
		
		P_maxMainTitleTextSize = 1.95f;		
		
		P_mainLabel_X = 1f;
		P_mainLabel_Y = 5.5f;
		P_mainLabel_W = 10f;
		P_mainLabel_H = 13.6032f;
		P_rawResourceMainLabel = R.raw.absolut_x0_y0_w857_630_red_4;		
		
		P_titleMainLabel_X = 0;
		P_titleMainLabel_Y = 2.1f;
		P_titleMain = new TOP[]{new TOP()};
		P_titleMain[0].x0 = 0f;
		P_titleMain[0].y0 = 0f;
		P_titleMain[0].x1 = 3.3333f;
		P_titleMain[0].y1 = P_titleMain[0].y0;
		P_titleMain[0].x2 = 6.6667f;
		P_titleMain[0].y2 = P_titleMain[0].y0;
		P_titleMain[0].x3 = 10f;
		P_titleMain[0].y3 = P_titleMain[0].y0;
		P_titleMain[0].typeface = "MBC.ttf";
		P_titleMain[0].color = Color.WHITE;
		P_titleMain[0].translateX = P_titleMainLabel_X;
		P_titleMain[0].translateY = P_titleMainLabel_Y;
		P_titleMain[0].scalePathText = 1;
		P_titleMain[0].scalePathTextTranslate = PCM;
		P_titleMain[0].scaleFontX = 1;
		P_titleMain[0].scale = 1;
		P_titleMain[0].scaleText = 1;
		P_titleMain[0].alignment = DrawUtils.ALIGN_CENTER;
		P_titleMain[0].tag = P_tag;
		// The originals stay relative to the main label for TopView_2, while the Draw copies add
		// the label origin for composition.
		P_titleMainDraw = TOP.cloneArray(P_titleMain);
		for (TOP titleMainDraw : P_titleMainDraw)
		{
			titleMainDraw.translateX += P_mainLabel_X;
			titleMainDraw.translateY += P_mainLabel_Y;			
		}
		
		P_backLabel_X = 12f;
		P_backLabel_Y = 6.6949f;
		P_backLabel_W = 7.0159f;
		P_backLabel_H = 12.4444f;
		P_rawResourceBackLabel = R.raw.absolut_red_back_x0_y0_w442_h784;		
		
		P_wishingsInRect = new TIR[]{new TIR()};
		P_wishingsInRect[0].text = "";
		P_wishingsInRect[0].width = 6.395f;
		P_wishingsInRect[0].maxHeight = 2.7f;
		P_wishingsInRect[0].translateX = 0.3f;
		P_wishingsInRect[0].translateY = 2.9f;
		P_wishingsInRect[0].scaleText = 1;
		P_wishingsInRect[0].scaleRectTextTranslate = PCM;
		// White at about 69% alpha.
		P_wishingsInRect[0].color = 0xAFFFFFFF;
		P_wishingsInRect[0].fontSize = 0.5397f;
		P_wishingsInRect[0].typeface = "MBC.ttf";
		P_wishingsInRect[0].scaleFontX = 1;
		P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
		P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
		P_wishingsInRect[0].scale = 1;
		P_wishingsInRect[0].tag = P_tag;
		
		// sc is the back label width divided by the main label width, 7.0159 / 10, so the back
		// texts are the main texts scaled to the narrower label.
		final float sc = 0.70159f;
		P_titleBack = TOP.cloneArray(P_titleMain);
		for (TOP titleBack : P_titleBack)
		{
			titleBack.scalePathText *= sc;
			titleBack.translateX *= sc;
			titleBack.translateY *= sc;
		}
		P_titleBackDraw =TOP.cloneArray(P_titleBack);
		for (TOP titleBack : P_titleBackDraw)
		{
			titleBack.translateX += P_backLabel_X;
			titleBack.translateY += P_backLabel_Y;
		}
		
		P_littleLabel_X = 1.25f;
		P_littleLabel_Y = 1f;
		P_littleLabel_W = 9.5238f;
		P_littleLabel_H = 3.8413f;
		P_rawResourceLittleLabel = R.raw.absolut_red_little_x0_y0_w600_h242;
		
		P_titleLittleLabel_X = 0f;
		P_titleLittleLabel_Y = 0.5f;
		P_titleLittle = new TOP[]{new TOP()};
		P_titleLittle[0].x0 = 0f;
		P_titleLittle[0].y0 = 0f;
		P_titleLittle[0].x1 = 3.1746f;
		P_titleLittle[0].y1 = 3.4f;
		P_titleLittle[0].x2 = 6.3492f;
		P_titleLittle[0].y2 = P_titleLittle[0].y1;
		P_titleLittle[0].x3 = 9.5238f;
		P_titleLittle[0].y3 = P_titleLittle[0].y0;
		P_titleLittle[0].typeface = "MBC.ttf";
		P_titleLittle[0].color = Color.WHITE;
		P_titleLittle[0].translateX = P_titleLittleLabel_X;
		P_titleLittle[0].translateY = P_titleLittleLabel_Y;
		P_titleLittle[0].scalePathText = 1;
		P_titleLittle[0].scalePathTextTranslate = PCM;
		P_titleLittle[0].scaleFontX = 1;
		P_titleLittle[0].scale = 1;
		P_titleLittle[0].scaleText = 1;
		P_titleLittle[0].alignment = DrawUtils.ALIGN_CENTER;
		P_titleLittle[0].tag = P_tag;
		P_titleLittleDraw = TOP.cloneArray(P_titleLittle);
		for (TOP titleLittleDraw : P_titleLittleDraw)
		{
			titleLittleDraw.translateX += P_littleLabel_X;
			titleLittleDraw.translateY += P_littleLabel_Y;			
		}
		
		P_mainLabelTOPs = new TOP[]{new TOP()};
		P_mainLabelTOPs[0].x0 = 0f;
		P_mainLabelTOPs[0].y0 = 0f;
		P_mainLabelTOPs[0].x1 = 3.3333f;
		P_mainLabelTOPs[0].y1 = 0f;
		P_mainLabelTOPs[0].x2 = 6.6667f;
		P_mainLabelTOPs[0].y2 = 0f;
		P_mainLabelTOPs[0].x3 = 10f;
		P_mainLabelTOPs[0].y3 = 0f;
		P_mainLabelTOPs[0].typeface = "MBC.ttf";
		P_mainLabelTOPs[0].text = "VODKA";
		P_mainLabelTOPs[0].color = Color.WHITE;
		P_mainLabelTOPs[0].translateX = 0f;
		P_mainLabelTOPs[0].translateY = 3.75f;
		P_mainLabelTOPs[0].scalePathText = 1;
		P_mainLabelTOPs[0].scalePathTextTranslate = PCM;
		P_mainLabelTOPs[0].fontSize = 1.95f;
		P_mainLabelTOPs[0].scaleFontX = 1;
		P_mainLabelTOPs[0].scale = 1;
		P_mainLabelTOPs[0].scaleText = 1;
		P_mainLabelTOPs[0].alignment = DrawUtils.ALIGN_CENTER;
		P_mainLabelTOPs[0].tag = P_tag;
		P_mainLabelTOPsDraw = TOP.cloneArray(P_mainLabelTOPs);
		for (TOP mainLabelTOPsDraw : P_mainLabelTOPsDraw)
		{
			mainLabelTOPsDraw.translateX += P_mainLabel_X;
			mainLabelTOPsDraw.translateY += P_mainLabel_Y;			
		}
		
		P_backLabelTOPs = TOP.cloneArray(P_mainLabelTOPs);
		for (TOP kindTypeBack : P_backLabelTOPs)
		{
			kindTypeBack.scalePathText *= sc;
			kindTypeBack.translateX *= sc;
			kindTypeBack.translateY *= sc;
		}		
		
		P_backLabelTOPsDraw =TOP.cloneArray(P_backLabelTOPs);
		for (TOP backLabelTOPsDraw : P_backLabelTOPsDraw)
		{
			backLabelTOPsDraw.translateX += P_backLabel_X;
			backLabelTOPsDraw.translateY += P_backLabel_Y;
		}
		
		mRecycled = false;
		
		displayW = dMet.widthPixels;
		displayH = dMet.heightPixels;
		// A null video size falls back to 1x1, and the resulting preview sizes come out as 0.
		cameraVideoFull_W = videoSize != null ? videoSize.width : 1;
		cameraVideoFull_H = videoSize != null ? videoSize.height : 1;

		Logger.e("Label_2", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
		 
		x0_y0_w857_h630_bmp = CommonUtils.getRawBitmap(context, R.raw.absolut_x0_y0_w857_630_red_4);
	
		// The smaller of the two ratios fits the whole artwork on screen. For example, ratios of
		// 1.5 by width and 1.2 by height give 1.2, and the spare width becomes equal left and
		// right margins through bpX.
		displayBitmapScaleReal = Math.min((double)displayW / x0_y0_w857_h630_bmp.getWidth(),
									(double)displayH / x0_y0_w857_h630_bmp.getHeight());
				
	  	// Geometry uses a 130 by 100 reference grid. A 1280x720 video gives min(9.846, 7.2) = 7.2,
	  	// so vW = (int)(633.6) = 633, rounded down to 632, and vH = 648.
	  	videoScaleRelative = Math.min(cameraVideoFull_W / 130d, cameraVideoFull_H / 100d);
	  	
	  	final double displayScaleRelative = Math.min(displayW / 130d, displayH / 100d);
	  	
	  	final int bpW = (int)(x0_y0_w857_h630_bmp.getWidth() * displayBitmapScaleReal);
		final int bpH = (int)(x0_y0_w857_h630_bmp.getHeight() * displayBitmapScaleReal);
		final int bpX = (displayW - bpW) / 2;
		final int bpY = (displayH - bpH) / 2;
		
		final Bitmap bmp = Bitmap.createScaledBitmap(x0_y0_w857_h630_bmp, bpW, bpH, false);
		
		// The white backing square spans 92 grid units at (38, 4) from the artwork corner. It
		// encloses the 88 by 90 video frame at (41, 5), since 41+88 = 129 ≤ 130 and 5+90 = 95 ≤
		// 96.
		apBmp = Bitmap.createBitmap((int)(92 * displayScaleRelative), (int)(92 * displayScaleRelative), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(apBmp);
		canvas.drawColor(Color.WHITE);
		
		apX = (int)(38 * displayScaleRelative) + bpX;
		apY = (int)(4 * displayScaleRelative) + bpY;
		
		//ATTENTION: must be even:
		vX = (int)(41 * displayScaleRelative) + bpX >> 1 << 1;
		vY = (int)(5 * displayScaleRelative) + bpY >> 1 << 1;
		
		//ATTENTION: must be even:
		vW = (int)(88 * videoScaleRelative) >> 1 << 1;
		vH = (int)(90 * videoScaleRelative) >> 1 << 1;
		
		// The display frame size is not forced even, unlike vW and vH.
		vDisplayFrame_W = (int)(88 * displayScaleRelative);
		vDisplayFrame_H = (int)(90 * displayScaleRelative);
			
		setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
		setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));
			
		m_topView = new TopView_2(context, bmp,
				bpX, bpY,
				Math.min(displayW / (P_mainLabel_H * PCM), displayH / (P_mainLabel_W * PCM)),
				Label_2.this,
				vX, vY,
				vDisplayFrame_W, vDisplayFrame_H,
				P_titleMain,
				P_mainLabelTOPs);
		
		System.gc();
	}
	
	@Override
	public void recycle(){
		if (apBmp != null)
			apBmp.recycle();
		if (x0_y0_w857_h630_bmp != null)
			x0_y0_w857_h630_bmp.recycle();
		if (m_topView != null)
			m_topView.recycle();
		System.gc();
		mRecycled = true;
	}

	@Override
	public boolean isRecycled(){
		return mRecycled;
	}
	
	private boolean mRecycled;
	
	private int displayW, displayH;
	private int cameraVideoFull_W, cameraVideoFull_H;
	private Bitmap x0_y0_w857_h630_bmp;
	private double displayBitmapScaleReal;
	private double videoScaleRelative;
	
	private Bitmap apBmp;
	private int apX, apY;
	
	@Override
	public Bitmap getUnderPictureBmp(){
		return apBmp;
	}
	
	@Override
	public int getUnderPicture_X(){
		return apX;
	}
	
	@Override
	public int getUnderPicture_Y(){
		return apY;
	}

	@Override
	public int getDecodingType(){
		return 4;
	}
	
	@Override
	public boolean rotatePicture()
	{
		return true;
	}
	
	@Override
	public boolean isAvailable()
	{
		// Availability is whatever checkPurchase reports; the Bundle in the task carries the
		// separate PA_isAvailable value.
		return checkPurchase();
	}
}
