/*
 * Defines one label design and the activity that renders it. The constructor sets the layout of
 * the main, back and little label areas, plus their titles and a wishes text block, in values that
 * are later multiplied by PCM. It also fits a reference frame to the display and the camera video
 * size, which fixes the preview rectangle and a white under-picture bitmap. The nested activity's
 * background task builds the printed label from the PA_ values and the captured pixels. It draws
 * the photo twice into a white square, lays artwork, titles, wishes and a footer over it, and
 * passes the result to saveBitmap. recycle frees the preview bitmaps and sets the flag that
 * isRecycled reports.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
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

public class Label_11 extends Label{

	/**
	 * Screen position of the under-picture bitmap; it equals the unrounded preview frame origin.
	 */
	private int apX;
	
	private int apY;
	
	/**
	 * White RGB_565 bitmap sized to the scaled 337 x 323 reference frame, created in the
	 * constructor and freed by recycle.
	 */
	private Bitmap apBmp;
	
	/**
	 * Factor that fits the main label bitmap inside the display while keeping its aspect ratio.
	 */
	private double displayBitmapScaleReal;
	
	private int displayW, displayH;
	
	private int cameraVideoFull_W, cameraVideoFull_H;
	
	/**
	 * Preview frame: the origin and preview size are rounded down to even values, while the
	 * display frame size stays one reference unit larger and unrounded.
	 */
	private int vX, vY, vW, vH, vDisplayFrame_W, vDisplayFrame_H;
	
	private boolean mRecycled;

	public static class PsLabelActivity extends ProcessLabelActivity{
		public void onCreate(Bundle pBundle){
			super.onCreate(pBundle);
			
			// The task runs off the UI thread and checks isFinishing between stages, so closing
			// the activity stops composition and returns null.
			ComposeLabelAsyncTask at = new ComposeLabelAsyncTask(this, _title) {

				@Override
				protected Bundle doInBackground(Object... pParams) {
					if(!isFinishing()){
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
						Context c = getApplicationContext();
						// pixels per centimetre of the composed label
						float pcm = Label.PCM;
						
						int mainLabel_X, backLabel_X, mainLabel_Y, backLabel_Y; 
						
						// The first parameter must be an int[] of P_photo_argb_W x P_photo_argb_H
						// ARGB pixels.
						int[] argb = (int[])pParams[0];
						Bitmap photoBmp = Bitmap.createBitmap(argb, P_photo_argb_W, P_photo_argb_H, Config.ARGB_8888);
						
						// The main photo box starts 45 px across and 134 px down from the main
						// label origin scaled by PCM; the back box uses 108 and 47.
						mainLabel_X = Math.round(45 + PA_mainLabel_X * PCM);
						mainLabel_Y = Math.round(134 + PA_mainLabel_Y * PCM);
						
						backLabel_X = Math.round(108 + PA_backLabel_X * PCM);
						backLabel_Y = Math.round(47 + PA_backLabel_Y * PCM);
						
						// Front camera images are mirrored: the matrix negates x, so the picture
						// is flipped left to right before the rotation below.
						if(_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT){
							float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
					        Matrix m = new Matrix();
					        Matrix matrixMirrorY = new Matrix();
					        matrixMirrorY.setValues(mirrorY);
					        m.postConcat(matrixMirrorY);
							photoBmp = Bitmap.createBitmap(photoBmp, 0, 0, photoBmp.getWidth(), photoBmp.getHeight(), m, true);
						}
						
						// Deletes every file in the app's private files directory, logging whether
						// each delete succeeded, before the new label is saved.
						String[] files = c.fileList();
						for (String fpath : files) {
							fpath = c.getFilesDir().getAbsolutePath() + File.separator + fpath;
							boolean isDelete = new File(fpath).delete();
							Logger.e("", "path: " + fpath + " " + isDelete);
						}
						
						argb = null;
						System.gc();
						
						Matrix m = new Matrix();
						m.postRotate(90);
						// Rotates the photo 90 degrees; the same matrix m is reused later to
						// rotate the main label artwork.
						photoBmp = Bitmap.createBitmap(photoBmp , 0 ,0, photoBmp.getWidth(), photoBmp.getHeight(), m, true);
				
						// The canvas is a square 20 * pcm px on a side, filled white so uncovered
						// areas print white.
						Bitmap labelBmp = Bitmap.createBitmap(Math.round(20 * pcm), Math.round(20 * pcm), Config.ARGB_8888);
						Canvas canvas = new Canvas(labelBmp);
						
						canvas.drawColor(Color.WHITE);
						
						if(isFinishing()) return null;

						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));			
						
						Rect srcRect = new Rect(0, 0, photoBmp.getWidth(), photoBmp.getHeight());
						// The photo is stretched to 323 x 337 px regardless of its aspect ratio;
						// the back copy below is drawn at 115 x 120 px.
						Rect dstRect = new Rect(mainLabel_X, mainLabel_Y, mainLabel_X + 323, mainLabel_Y + 337);
						canvas.drawBitmap(photoBmp	, srcRect, dstRect, null);
						
						srcRect = new Rect(0, 0, photoBmp.getWidth(), photoBmp.getHeight());
						dstRect = new Rect(backLabel_X, backLabel_Y, backLabel_X + 115, backLabel_Y + 120);
						canvas.drawBitmap(photoBmp	, srcRect, dstRect, null);
						
						// Both photo copies are already on the canvas, so the photo bitmap can be
						// freed before the large artwork is decoded.
						photoBmp.recycle();
												
						Bitmap middleBmp1 = CommonUtils.getRawBitmap(c, R.raw.jack_daniels_middle1_x0_y0_w34_h634);
													
						srcRect = new Rect(0, 0, middleBmp1.getWidth(), middleBmp1.getHeight());
						// The destination has the same size as the source, so the strip is drawn
						// unscaled, 32 px to the left of the main label origin.
						dstRect = new Rect(Math.round(PA_mainLabel_X * PCM - 32), Math.round(PA_mainLabel_Y * PCM), Math.round(PA_mainLabel_X * PCM - 32 + middleBmp1.getWidth()), Math.round(PA_mainLabel_Y * PCM + middleBmp1.getHeight()));
						canvas.drawBitmap(middleBmp1, srcRect, dstRect, null);
						middleBmp1.recycle();
						
						System.gc();
						
						Bitmap middleBmp2 = CommonUtils.getRawBitmap(c, R.raw.jack_daniels_middle2_x0_y0_w34_h634);
						
						srcRect = new Rect(0, 0, middleBmp2.getWidth(), middleBmp2.getHeight());
						dstRect = new Rect(Math.round(PA_backLabel_X * PCM  - 32), Math.round(PA_backLabel_Y * PCM), Math.round(PA_backLabel_X * PCM - 32 + middleBmp2.getWidth()), Math.round(PA_backLabel_Y * PCM + middleBmp2.getHeight()));
						canvas.drawBitmap(middleBmp2, srcRect, dstRect, null);
						middleBmp2.recycle();
						
						System.gc();
						
						Bitmap mainLabelOriginal = CommonUtils.getRawBitmap(c, PA_rawResourceMainLabel);
						// Rotated with the same 90 degree matrix as the photo. It is drawn after
						// the photo, so it covers the photo wherever the artwork is opaque.
						Bitmap mainLabel = Bitmap.createBitmap(mainLabelOriginal, 0, 0, mainLabelOriginal.getWidth(), mainLabelOriginal.getHeight(), m, true);
						srcRect = new Rect(0, 0, mainLabel.getWidth(), mainLabel.getHeight());
						dstRect = new Rect(Math.round(PA_mainLabel_X * PCM), Math.round(PA_mainLabel_Y * PCM), Math.round(PA_mainLabel_X * PCM + PA_mainLabel_W * PCM), Math.round(PA_mainLabel_Y * PCM + PA_mainLabel_H * PCM));
						canvas.drawBitmap(mainLabel, srcRect, dstRect, null);
						mainLabelOriginal.recycle();
						mainLabel.recycle();
						
						// Titles are drawn after their label artwork so the text sits on top of
						// it.
						DrawUtils.drawTOPs(c, canvas, PA_titleMainDraw);
						
						if(isFinishing()) return null;
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));			
					
						Bitmap backLabel = CommonUtils.getRawBitmap(c, PA_rawResourceBackLabel);
						srcRect = new Rect(0, 0, backLabel.getWidth(), backLabel.getHeight());
						dstRect = new Rect(Math.round(PA_backLabel_X * PCM), Math.round(PA_backLabel_Y * PCM), Math.round(PA_backLabel_X * PCM + PA_backLabel_W * PCM), Math.round(PA_backLabel_Y * PCM + PA_backLabel_H * PCM));
						canvas.drawBitmap(backLabel, srcRect, dstRect, null);
						backLabel.recycle();
						
						DrawUtils.drawTOPs(c, canvas, PA_titleBackDraw);
						
						// The wishes offsets are relative to the back label, so each copy is
						// shifted by PA_backLabel_X and PA_backLabel_Y before drawing.
						TIR[] tirs = TIR.cloneArray(PA_wishingsInRect);
						for(TIR tir : tirs){
							tir.translateX += PA_backLabel_X;
							tir.translateY += PA_backLabel_Y;
						}
						DrawUtils.drawTIRs(c, canvas, tirs);
						
						Bitmap littleBmp = CommonUtils.getRawBitmap(c, PA_rawResourceLittleLabel);
							
						srcRect = new Rect(0, 0, littleBmp.getWidth(), littleBmp.getHeight());
						dstRect = new Rect(Math.round(PA_littleLabel_X * PCM), Math.round(PA_littleLabel_Y * PCM), Math.round((PA_littleLabel_X + PA_littleLabel_W) * PCM), Math.round((PA_littleLabel_Y + PA_littleLabel_H) * PCM));
						canvas.drawBitmap(littleBmp, srcRect, dstRect, null);
						littleBmp.recycle();
						
						DrawUtils.drawTOPs(c, canvas, PA_titleLittleDraw);
						
						if(isFinishing()) return null;

						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));			
											
						Paint paint = new Paint();
						paint.setAntiAlias(true);
						// Footer text 0.33 cm high, with its baseline 1 cm from the left and 19.5
						// cm down, near the bottom of the 20 cm square.
						paint.setTextSize((int)(0.33 * pcm));
						paint.setColor(Color.BLACK);
						canvas.drawText(c.getResources().getString(R.string.adv_text) , (int)(1 * pcm), (int)(19.5 * pcm), paint);
						
						if(isFinishing()) return null;
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));			
						
						saveBitmap(labelBmp);
			
						labelBmp.recycle();
						
						System.gc();
						
						Bundle bndl = new Bundle();
						// The result carries the main title text and availability; a null return
						// means composition was abandoned.
						bndl.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
						bndl.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);
						
						return bndl;
					}
					else return null;
				}
			};
			
			// Hands the task to the base class together with PA_cookie, which supplies the pixel
			// array that doInBackground reads.
			getARGBarrayFromBuffer(PA_cookie, at);
		}
	}	
	
	/**
	 * videoSize may be null, and the display metrics drive the preview layout computed at the end.
	 * The constructor decodes and scales the main label bitmap, so it allocates several bitmaps.
	 */
	public Label_11(Context context, DisplayMetrics pDisplayMetrics, Camera.Size videoSize, Runnable removeViews) {
		super(context, removeViews);
		
		P_tag = getClass().toString();
		
		P_takePictureActivity = PsLabelActivity.class;
		
		P_maxMainTitleTextSize = 2;
		
		P_mainLabel_X = 6.7222f;
		P_mainLabel_Y = 5f;
		P_mainLabel_W = 6.5556f;
		P_mainLabel_H = 10.0635f;
		
		// From here on, positions and sizes are in units that are multiplied by PCM when drawing.
		P_rawResourceMainLabel = R.raw.jack_daniels_main_x0_y0_w413_h634;
		
		P_titleMainLabel_X = 0 * 0.0625f;
		P_titleMainLabel_Y = 1.3f;
		
		P_titleMain = new TOP[1];
		P_titleMain[0] = new TOP();
		// The title follows a path through four points: it rises from y 1.9 at both ends to y 0 in
		// the middle and spans 6.1556 across, inside the 6.5556-wide main label.
		P_titleMain[0].x0 = 0.2f;
		P_titleMain[0].y0 = 1.9f;
		P_titleMain[0].x1 = 1.885f;
		P_titleMain[0].y1 = 0/63f;
		P_titleMain[0].x2 = 4.6702f;
		P_titleMain[0].y2 = 0/63f;
		P_titleMain[0].x3 = 6.3556f;
		P_titleMain[0].y3 = 1.9f;
		P_titleMain[0].typeface = "JasperDanielsSC.ttf";
		P_titleMain[0].color = Color.WHITE;
		P_titleMain[0].translateX = P_titleMainLabel_X;
		P_titleMain[0].translateY = P_titleMainLabel_Y;
		P_titleMain[0].scalePathText = 63/63f;
		P_titleMain[0].scalePathTextTranslate = PCM;
		P_titleMain[0].scaleFontX = 1;
		P_titleMain[0].scale = 1;
		P_titleMain[0].scaleText = 1;
		P_titleMain[0].alignment = DrawUtils.ALIGN_CENTER;
		P_titleMain[0].tag = P_tag;
		P_titleMain[0].pathRange = P_maxMainTitleTextSize;
		
		// Copies with the main label origin added, giving positions on the whole label rather than
		// relative to the main area.
		P_titleMainDraw = TOP.cloneArray(P_titleMain);
		for(TOP pTop : P_titleMainDraw){
			pTop.translateX += P_mainLabel_X;
			pTop.translateY += P_mainLabel_Y;
		}
		
		P_backLabel_X = 13.7778f;
		P_backLabel_Y = 5f;
		P_backLabel_W = 5.254f;
		P_backLabel_H = 10.0635f;
		
		P_rawResourceBackLabel = R.raw.jack_daniels_back_x0_y0_w331_h634;
		
		// The 0.6 factor matches the scaleText reduction applied to the back titles below.
		P_maxBackTitleTextSize = P_maxMainTitleTextSize * 0.6f;
		
		P_titleBackLabel_X = 0;
		P_titleBackLabel_Y = 4.2f;
		
		P_titleBack = TOP.cloneArray(P_titleMain);
		for(TOP pTop : P_titleBack){
			// On the back label the path is a straight line at y 0 across the full back label
			// width of 5.254.
			pTop.x0 = 0f;
			pTop.y0 = 0f;
			pTop.x1 = 1.7513f;
			pTop.y1 = 0f;
			pTop.x2 = 3.5027f;
			pTop.y2 = 0f;
			pTop.x3 = 5.254f;
			pTop.y3 = 0f;
			pTop.scaleText *= 0.6f;
			pTop.translateX = P_titleBackLabel_X;
			pTop.translateY = P_titleBackLabel_Y;
		}
		
		P_titleBackDraw = TOP.cloneArray(P_titleBack);
		for(TOP pTop : P_titleBackDraw){
			pTop.translateX += P_backLabel_X;
			pTop.translateY += P_backLabel_Y;
		}
		
		P_littleLabel_X = 0.9682f;
		P_littleLabel_Y = 5f;
		P_littleLabel_W = 5.254f;
		P_littleLabel_H = 10.0635f;
		
		P_rawResourceLittleLabel = R.raw.jack_daniels_little_x0_y0_w331_h634;

		float scalePathText1 = 0.7f;
		// Centres the title on the little label: the main title width 6.556 scaled by 0.7 is
		// 4.5892, so the offset is (5.254 - 4.5892) / 2 = 0.3324.
		P_titleLittleLabel_X = (P_littleLabel_W - 6.556f * scalePathText1)/2;
		P_titleLittleLabel_Y = 3.5f;
		
		P_titleLittle = TOP.cloneArray(P_titleMain);
		for(TOP pTop : P_titleLittle){
			pTop.scalePathText *= scalePathText1;
			pTop.translateX = P_titleLittleLabel_X;
			pTop.translateY = P_titleLittleLabel_Y;
		}
		
		P_titleLittleDraw = TOP.cloneArray(P_titleLittle);
		for(TOP pTop : P_titleLittleDraw){
			pTop.translateX += P_littleLabel_X;
			pTop.translateY += P_littleLabel_Y;
		}
		
		P_wishingsInRect = new TIR[1];
		
		P_wishingsInRect[0] = new TIR();
		// Starts with empty text; setWishings below supplies the default wishes.
		P_wishingsInRect[0].text = "";
		P_wishingsInRect[0].width = 4f;
		P_wishingsInRect[0].maxHeight = 4f;
		P_wishingsInRect[0].translateX = 0.627f;
		P_wishingsInRect[0].translateY = 4.4f;
		P_wishingsInRect[0].scaleText = 63/63f;
		P_wishingsInRect[0].scaleRectTextTranslate = PCM;
		P_wishingsInRect[0].color = Color.WHITE;
		P_wishingsInRect[0].fontSize = 0.5397f;	
		P_wishingsInRect[0].typeface = "BookAntiquaBold_Euro.ttf";
		P_wishingsInRect[0].scaleFontX = 1;
		P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
		P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
		P_wishingsInRect[0].scale = 1;
		P_wishingsInRect[0].tag = P_tag;
		
		mRecycled = false;
		
		m_postShotRunnable = removeViews;
		m_uiHandler = new Handler(Looper.getMainLooper());
		
		displayW = pDisplayMetrics.widthPixels; displayH = pDisplayMetrics.heightPixels;
		if(videoSize != null){
			cameraVideoFull_W = videoSize.width; cameraVideoFull_H = videoSize.height;
		}else{
			// Without a video size, 1 x 1 is used, so the preview scaling below still computes.
			cameraVideoFull_W = 1; cameraVideoFull_H = 1;
		}
		
		Logger.e("Label_1", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));			
		Bitmap mainLabelBmpOriginal = CommonUtils.getRawBitmap(context, P_rawResourceMainLabel);
	
		// For example, a 413 x 634 bitmap on a 1280 x 720 display gives min(3.099, 1.136) = 1.136,
		// so it is scaled to 469 x 720 and centred at x 405, y 0.
		displayBitmapScaleReal = Math.min((double)displayW / mainLabelBmpOriginal.getWidth(), (double)displayH / mainLabelBmpOriginal.getHeight());
		// Fits a 634 x 413 reference into the display: 1280 x 720 gives min(2.019, 1.743) = 1.743,
		// so apBmp is 587 x 563 px.
		double displayScaleRelative = Math.min(displayW / 634.0,  displayH / 413.0);
		
		int mainLabelBmp_W = (int)(mainLabelBmpOriginal.getWidth() * displayBitmapScaleReal);
		int mainLabelBmp_H = (int)(mainLabelBmpOriginal.getHeight() * displayBitmapScaleReal);
		
		int labelBmpView_X = (displayW - mainLabelBmp_W)/2;
		int labelBmpView_Y = (displayH - mainLabelBmp_H)/2;
		
		// The scaled bitmap replaces the decoded one and is handed to the top view below.
		mainLabelBmpOriginal = Bitmap.createScaledBitmap(mainLabelBmpOriginal, mainLabelBmp_W, mainLabelBmp_H, false);
		
		apBmp = Bitmap.createBitmap((int)(337.0 * displayScaleRelative), (int)(323.0 * displayScaleRelative), Config.RGB_565);
		Canvas apCanvas = new Canvas(apBmp);
		apCanvas.drawColor(Color.WHITE);
		
		apX = (int)(134.0 * displayScaleRelative) + labelBmpView_X;
		apY = (int)(45.0 * displayScaleRelative) + labelBmpView_Y;
		
		vX = (int)(134.0 * displayScaleRelative) + labelBmpView_X;
		vY = (int)(45.0 * displayScaleRelative) + labelBmpView_Y;
		// round down to even values
		vX = vX >> 1 << 1;
		vY = vY >> 1 << 1;
		
		// Fits the 337 x 323 frame inside the camera video. For 640 x 480 the height limits the
		// scale to 480 / 323, so vW is 337 * 1.486 = 500 after truncation.
		double videoScale = Math.min(cameraVideoFull_W / 337.0, cameraVideoFull_H / 323.0);
		vW = (int)(337.0 * videoScale);
		vH = (int)(323.0 * videoScale);
		vW = vW >> 1 << 1;
		vH = vH >> 1 << 1;
		
		// The displayed frame is one reference unit wider and taller than 337 x 323 before
		// scaling.
		vDisplayFrame_W = (int)((337.0 + 1) * displayScaleRelative);
		vDisplayFrame_H = (int)((323.0 + 1) * displayScaleRelative);
		
		setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
		setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));
		
		// This scale compares the display width with the label height and the display height with
		// the label width.
		m_topView = new TopView_11(context, mainLabelBmpOriginal, labelBmpView_X, labelBmpView_Y, Math.min(displayW / (P_mainLabel_H * PCM), displayH / (P_mainLabel_W * PCM)), this,
										vX, vY,vDisplayFrame_W, vDisplayFrame_H, P_titleMain, P_firstLetter);

		System.gc();
	}
	
	/**
	 * After this, apBmp and the top view bitmaps must not be drawn; callers can check isRecycled.
	 */
	public void recycle(){
		if(apBmp != null){
			apBmp.recycle();
		}
		if(m_topView != null){
			m_topView.recycle();
		}
		System.gc();
		mRecycled = true;
	}

	@Override
	public String modifyMainTitleText(String pText) {
		// pText must not be null; only the leading and trailing whitespace is removed.
		return pText.trim();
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
		return 538;
	}
	
	@Override
	public int getPhotoPixel_H(){
		return 664;
	}
	
	@Override
	public int getPreviewW(){
		return vW;
	}
	
	@Override
	public int getPreviewH(){
		return vH;
	}
	 
	@Override
	public float getTitleTextSize(TOP pText, float pMaxSize){
	  return DrawUtils.getTitleTextSize(P_context, pText, pMaxSize, 0.9f);
	}
	
	public TopView getTopLabelView(){
		return m_topView;
	}
	
	public Bitmap getUnderPictureBmp(){
		return apBmp;
	}
	
	public int getUnderPicture_X(){
		return apX;
	}
	
	public int getUnderPicture_Y(){
		return apY;
	}

	public int getDecodingType(){
		return 13;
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
		// Delegates to checkPurchase on every call rather than caching the result.
		return checkPurchase(); 
	}

	@Override
	protected void refreshTopViewTexts() {
		// Requires m_topView, which the constructor creates, and pushes the current main title and
		// P_mainLabelTOPs to it.
		m_topView.setTexts(new Object[][]{P_titleMain, P_mainLabelTOPs});
	}
}
