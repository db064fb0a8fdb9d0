/*
 * Builds a photo label made of three printed pieces (a main label, a back label and a small
 * label), each placed on a page in centimetres and drawn at PCM pixels per centimetre. The
 * constructor fills the inherited title, first-letter and wishing-text descriptors, then works out
 * an on-screen preview from the display and camera video sizes and builds a TopView_4 overlay from
 * them. The nested activity runs a background task that draws the camera frame, the three raw
 * label images and their texts onto one 20 × 20 cm bitmap and saves it. recycle() frees the
 * preview bitmaps and the view, and isRecycled() reports that it has run.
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

public class Label_4 extends Label {
	
	/**
	 * Starts false in the constructor and turns true only at the end of recycle().
	 */
	private boolean mRecycled;
		
	private int displayW;
	private int displayH;
	
	/**
	 * Camera video size in pixels; becomes 1 × 1 when no size is given, and then vW and vH come
	 * out as 0.
	 */
	private int cameraVideoFull_W;
	private int cameraVideoFull_H;
	
	/**
	 * Main label artwork decoded once for the on-screen preview; it sets the preview scale and is
	 * recycled in recycle().
	 */
	private Bitmap x0_y0_w756_h562_bmp;
	
	/**
	 * The divisors 120 and 89.206 are the main label's 12.0 × 8.9206 cm size times ten, so
	 * videoScaleRelative is camera pixels per millimetre of label, limited by the tighter axis.
	 */
	private double displayBitmapScaleReal;
	private double videoScaleRelative;

	/**
	 * White placeholder bitmap shown under the picture at apX, apY in display pixels.
	 */
	private Bitmap apBmp;
	private int apX;
	private int apY;
	
	/**
	 * Video frame origin in display pixels, rounded down to even values; vW and vH are in camera
	 * pixels, and the display frame size is in screen pixels.
	 */
	private int vX;
	private int vY;
	private int vW;
	private int vH;
	private int vDisplayFrame_W;
	private int vDisplayFrame_H;
	
	/**
	 * Set as P_takePictureActivity in the constructor; it turns the captured frame into the
	 * printable label.
	 */
	public static class PsLabelActivity  extends ProcessLabelActivity {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// The task receives the frame's ARGB pixel array as paramss[0]; the array is fetched
			// by getARGBarrayFromBuffer at the end of onCreate.
			ComposeLabelAsyncTask composeLabelAsyncTask = new ComposeLabelAsyncTask(this, _title) {
				
				@Override
				protected Bundle doInBackground(Object... paramss) {
					// When the activity is finishing, the task skips all drawing and returns null
					// instead of a result bundle.
					if(!isFinishing()) {
						
						Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
						
						final Context _context = getApplicationContext();
						// pixels per centimetre of the composed label
						final float pcm = Label.PCM;
						
						// The int array must hold P_photo_argb_W × P_photo_argb_H pixels for
						// createBitmap to accept it.
						Bitmap framePhotoBmp = Bitmap.createBitmap((int[])paramss[0], P_photo_argb_W, P_photo_argb_H, Bitmap.Config.ARGB_8888);
						if(_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
							// mirror the front camera photo horizontally
							float[] matrixArrayMirrorY = new float[] {-1, 0, 0, 0, 1, 0, 0, 0, 1};
							// postConcat onto an identity matrix leaves exactly the mirror, which
							// createBitmap applies at the source size.
							Matrix tmpMatrix = new Matrix();
							Matrix postConcat = new Matrix();
							postConcat.setValues(matrixArrayMirrorY);
							tmpMatrix.postConcat(postConcat);
							framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), tmpMatrix, true);
						}
						
						// remove the files left in the private files directory
						for(String f : _context.fileList()) {
							// fileList returns bare names, so each path is rebuilt from
							// getFilesDir; a failed delete is only logged.
							f = _context.getFilesDir().getAbsolutePath()+ File.separator + f;
							File tmpImageFile = new File(f);
							boolean isDeleted = tmpImageFile.delete();
							Logger.e("", "path: " + f + " "+ isDeleted);
						}
						// Dropping this method's reference to the pixel array lets System.gc()
						// reclaim it, unless another reference still holds it.
						paramss = null;
						System.gc();
						
						final int bmpReturnW = Math.round(20*pcm);
						final int bmpReturnH = Math.round(20*pcm);
						// RGB_565 has no alpha, so the page is filled white before anything is
						// drawn.
						Bitmap bmp = Bitmap.createBitmap(bmpReturnW, bmpReturnH, Bitmap.Config.RGB_565);
						Canvas canvas = new Canvas(bmp);
						canvas.drawColor(Color.WHITE);
						
						Rect src = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
						// The photo goes 121, 94 pixels inside the main label's origin at 522 ×
						// 302 pixels, the size getPhotoPixel_W and getPhotoPixel_H report. It is
						// drawn before the label artwork so the artwork lies over it.
						Rect dst121_94_522_302 = new Rect((int)(PA_mainLabel_X*PCM+121), (int)(PA_mainLabel_Y*PCM+94), (int)(PA_mainLabel_X*PCM+121+522), (int)(PA_mainLabel_Y*PCM+94+302));
						canvas.drawBitmap(framePhotoBmp, src, dst121_94_522_302, null);
						
						Rect srcBack = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
						// A second, smaller copy sits 50 pixels inside the back label's origin, at
						// the same 12.7 by 9.8 cm that the constructor gives P_backLabel_X and
						// P_backLabel_Y.
						Rect dstBack50_50_341_198 = new Rect((int)(12.7F * pcm + 50), (int)(9.8 * pcm + 50),
															 (int)(12.7 * pcm + 50 + 341), (int)(9.8 * pcm + 50 + 198));
						
						canvas.drawBitmap(framePhotoBmp, srcBack, dstBack50_50_341_198, null);
						
						// Both copies are drawn by now, so the frame can be freed before the next
						// large bitmap is decoded.
						framePhotoBmp.recycle();
						System.gc();
						
						Bitmap _x0_y0_w756_h562_bmp = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
						
						Rect main_src = new Rect(0, 0, _x0_y0_w756_h562_bmp.getWidth(), _x0_y0_w756_h562_bmp.getHeight());
						// Converts the main label's centimetre box to pixels, rounding each edge.
						Rect main_dst = new Rect(Math.round(PA_mainLabel_X*PCM), Math.round(PA_mainLabel_Y*PCM), Math.round(PA_mainLabel_X*PCM+PA_mainLabel_W*PCM), Math.round(PA_mainLabel_Y*PCM+PA_mainLabel_H*PCM));

						canvas.drawBitmap(_x0_y0_w756_h562_bmp, main_src, main_dst, null);
						_x0_y0_w756_h562_bmp.recycle();
						
						// Titles are drawn after the artwork so the text lies on top of it.
						DrawUtils.drawTOPs(_context, canvas, PA_titleMainDraw);
						
						Bitmap backLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceBackLabel);
						Rect back_src = new Rect(0, 0, backLabelBmp.getWidth(), backLabelBmp.getHeight());
						Rect back_dst = new Rect(Math.round(PA_backLabel_X*PCM), Math.round(PA_backLabel_Y*PCM), Math.round((PA_backLabel_X+PA_backLabel_W)*PCM), Math.round((PA_backLabel_Y+PA_backLabel_H)*PCM));

						canvas.drawBitmap(backLabelBmp, back_src, back_dst, null);
						backLabelBmp.recycle();
						
						DrawUtils.drawTOPs(_context, canvas, PA_titleBackDraw);
						
						// Works on a clone so PA_wishingsInRect stays relative to the back label;
						// only the clone gets the back label's origin added.
						TIR[] P_wishingsInRect_draw = TIR.cloneArray(PA_wishingsInRect);
						for(TIR wish : P_wishingsInRect_draw) {
							wish.translateX += PA_backLabel_X;
							wish.translateY += PA_backLabel_Y;
						}						
						
						DrawUtils.drawTIRs(_context, canvas, P_wishingsInRect_draw);

						//little
						Bitmap littleLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceLittleLabel);
						Rect little_src = new Rect(0, 0, littleLabelBmp.getWidth(), littleLabelBmp.getHeight());
						Rect little_dst = new Rect(Math.round(PA_littleLabel_X*PCM), Math.round(PA_littleLabel_Y*PCM), Math.round((PA_littleLabel_X+PA_littleLabel_W)*PCM), Math.round((PA_littleLabel_Y+PA_littleLabel_H)*PCM));

						canvas.drawBitmap(littleLabelBmp, little_src, little_dst, null);
						littleLabelBmp.recycle();
						
						DrawUtils.drawTOPs(_context, canvas, PA_titleLittleDraw);
						// Drawn after the little title so the initial sits over it, shadow copy
						// first.
						DrawUtils.drawTOPs(_context, canvas, PA_firstLetterDraw);
						
						Paint paint = new Paint();
						paint.setAntiAlias(true);
						paint.setTextSize((int)(0.33d*pcm));
						paint.setColor(Color.BLACK);
						// Advertisement line, 0.33 cm high, with its baseline at 19.3 cm near the
						// bottom of the 20 cm page.
						canvas.drawText(_context.getResources().getString(R.string.adv_text), (int)(1.0F*pcm), (int)(19.3*pcm), paint);
						
						saveBitmap(bmp);
						bmp.recycle();
						System.gc();

						Bundle bundle = new Bundle();			
						// The first main draw title carries the text shown as the label's title.
						bundle.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
						bundle.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);
						return bundle;
					}
					
					return null;
				}
			};
			getARGBarrayFromBuffer(PA_cookie, composeLabelAsyncTask);
		}
	}
	
	@Override
	public String modifyMainTitleText(String text) {
		// Lower-cases first, then trims surrounding whitespace.
		return text.toLowerCase().trim();
	}
	
	@Override
	protected void setTitle(TOP[] newTitle) {
		super.setTitle(newTitle);
		
		// Both initial arrays take the upper-cased first character of the main title, so its text
		// must not be empty or substring throws.
		for(TOP t : P_firstLetter) t.text = P_titleMain[0].text.substring(0, 1).toUpperCase();
		for(TOP t : P_firstLetterDraw) t.text = P_titleMain[0].text.substring(0, 1).toUpperCase();
		// One size is computed from the first little title and given to both arrays, so screen and
		// print use the same size.
		final float fontSize = DrawUtils.getTitleTextSize(P_context, P_titleLittle[0], 0.6f, 0.95f);
		for(TOP t : P_titleLittle) t.fontSize = fontSize;
		for(TOP t : P_titleLittleDraw) t.fontSize = fontSize;		
		// The constructor calls setTitle before it creates m_topView, so this check skips the
		// refresh during construction.
		if(m_topView != null) refreshTopViewTexts();
	}
	
	@Override
	public float getTitleTextSize(TOP title, float maxTextSize) {
		return DrawUtils.getTitleTextSize(P_context, title, maxTextSize, 0.8f);
	}	
	
	@Override
	protected void refreshTopViewTexts() {
		// Only the main title is shown on the preview overlay.
		m_topView.setTexts(new Object[][] {P_titleMain});
	}
	
	public Label_4(Context context, DisplayMetrics dMet, Camera.Size videoSize, Runnable removeViewsR) {
		super(context, removeViewsR);
		
		P_tag = this.getClass().toString();		
		
		P_takePictureActivity = PsLabelActivity.class;
		
		// Positions and sizes below are in centimetres; the main label's 12.0 × 8.9206 cm has the
		// same ratio as its 756 × 562 image.
		P_maxMainTitleTextSize = 1.6F;
		
		P_mainLabel_X = 0.3F;
		P_mainLabel_Y = 9.5F;
		P_mainLabel_W = 12.0F;
		P_mainLabel_H = 8.9206F;
		P_rawResourceMainLabel = R.raw.christmas_champagne_main_ex_x0_y0_w756_h562;
		P_titleMainLabel_X = 1.0F;
		P_titleMainLabel_Y = 7.5F;
		P_titleMain = new TOP[2];
		P_titleMain[0] = new TOP();
		P_titleMain[0].x0 = 0.0F;
		P_titleMain[0].y0 = 0.0F;
		// The four path points lie evenly on one straight 10 cm line.
		P_titleMain[0].x1 = 3.3334F;
		P_titleMain[0].y1 = P_titleMain[0].y0;
		P_titleMain[0].x2 = 6.6667F;
		P_titleMain[0].y2 = P_titleMain[0].y0;
		P_titleMain[0].x3 = 10.0F;
		P_titleMain[0].y3 = P_titleMain[0].y0;
		P_titleMain[0].typeface = "Algerian.ttf";
		P_titleMain[0].color = 0xFF701418;
		P_titleMain[0].translateX = P_titleMainLabel_X;
		P_titleMain[0].translateY = P_titleMainLabel_Y;
		P_titleMain[0].scalePathText = 1.0F;
		// PCM turns the centimetre translation into pixels.
		P_titleMain[0].scalePathTextTranslate = PCM;
		P_titleMain[0].scaleFontX = 1.0F;
		P_titleMain[0].scale = 1.0F;
		P_titleMain[0].scaleText = 1.0F;
		P_titleMain[0].alignment = DrawUtils.ALIGN_CENTER;
		P_titleMain[0].tag = P_tag;
		// Second copy offset 0.016 cm right and down, in the same colour.
		P_titleMain[1] = new TOP(P_titleMain[0]);
		P_titleMain[1].translateX += 0.016F;
		P_titleMain[1].translateY += 0.016F;
		// Draw copies add the main label origin: translateX 1.0 + 0.3 = 1.3 cm, translateY 7.5 +
		// 9.5 = 17.0 cm.
		P_titleMainDraw = TOP.cloneArray(P_titleMain);
		for(TOP t : P_titleMainDraw) {
			t.translateX += P_mainLabel_X; t.translateY += P_mainLabel_Y;
		}
		
		/*back*/
		P_backLabel_X = 12.7F;
		P_backLabel_Y = 9.8F;
		P_backLabel_W = 7.0F;
		// 7.0 × 8.619 cm has the same ratio as the 441 × 543 image.
		P_backLabel_H = 8.619F;
		P_rawResourceBackLabel = R.raw.christmas_champagne_back_ex_x0_y0_w441_h543;
		// The back title reuses the main title's path at 0.6 of its size.
		final float sc = 0.6F;
		P_titleBackLabel_X = 0.5F;
		P_titleBackLabel_Y = 4.75F;
		P_titleBack = TOP.cloneArray(P_titleMain);
		for(TOP t : P_titleBack) {
			t.scalePathText = t.scalePathText * sc;
			t.translateX = P_titleBackLabel_X; t.translateY = P_titleBackLabel_Y;
		}
		P_titleBackDraw = TOP.cloneArray(P_titleBack);
		for(TOP t : P_titleBackDraw) {
			// Page position: 0.5 + 12.7 = 13.2 cm across, 4.75 + 9.8 = 14.55 cm down.
			t.translateX += P_backLabel_X; t.translateY += P_backLabel_Y;
		}
		
		/*little*/
		P_littleLabel_X = 1.0F;
		P_littleLabel_Y = 1.0F;
		P_littleLabel_W = 18.0F;
		// 18 × 8.2857 cm has the same ratio as the 1134 × 522 image.
		P_littleLabel_H = 8.2857F;
		P_rawResourceLittleLabel = R.raw.christmas_champagne_little_ex_x0_y0_w1134_h522;
		P_titleLittleLabel_X = 7.1F;
		P_titleLittleLabel_Y = 6.3F;
		P_titleLittle = new TOP[1];
		P_titleLittle[0] = new TOP();
		P_titleLittle[0].x0 = 0.0F;
		P_titleLittle[0].y0 = 0.0F;
		P_titleLittle[0].x1 = 0.35F;
		// The inner points sit 1.7 cm off the line through the end points, so this path is not
		// straight like the main title's.
		P_titleLittle[0].y1 = 1.7F;
		P_titleLittle[0].x2 = 2.9F;
		P_titleLittle[0].y2 = P_titleLittle[0].y1;
		P_titleLittle[0].x3 = 3.25F;
		P_titleLittle[0].y3 = P_titleLittle[0].y0;
		P_titleLittle[0].typeface = "Algerian.ttf";
		P_titleLittle[0].color = 0xFF701418;
		P_titleLittle[0].translateX = P_titleLittleLabel_X;
		P_titleLittle[0].translateY = P_titleLittleLabel_Y;
		P_titleLittle[0].scalePathText = 1.0F;
		P_titleLittle[0].scalePathTextTranslate = PCM;
		P_titleLittle[0].scaleFontX = 1.0F;
		P_titleLittle[0].scale = 1.0F;
		P_titleLittle[0].scaleText = 1.0F;
		P_titleLittle[0].alignment = DrawUtils.ALIGN_CENTER;
		P_titleLittle[0].tag = P_tag;
		P_titleLittleDraw = TOP.cloneArray(P_titleLittle);
		for(TOP t : P_titleLittleDraw) { t.translateX += P_littleLabel_X; t.translateY += P_littleLabel_Y; }
		
		// Centres the 1.8 cm letter path in the 18 cm label and moves it 0.35 cm left: (18 − 1.8)
		// / 2 − 0.35 = 7.75 cm.
		P_firstLetterLabel_X = (P_littleLabel_W - 1.8F) / 2.0F - 0.35F;
		P_firstLetterLabel_Y = 6.7F;
		P_firstLetter = new TOP[2];
		// Index 1 is built first because the shadow at index 0 is copied from it.
		P_firstLetter[1] = new TOP();
		P_firstLetter[1].x0 = 0.0F;
		P_firstLetter[1].y0 = 0.0F;
		P_firstLetter[1].x1 = 0.6F;
		P_firstLetter[1].y1 = 0.0F;
		P_firstLetter[1].x2 = 1.2F;
		P_firstLetter[1].y2 = 0.0F;
		P_firstLetter[1].x3 = 1.8F;
		P_firstLetter[1].y3 = 0.0F;
		P_firstLetter[1].typeface = "Arsis.ttf";
		P_firstLetter[1].color = 0xFFBB3438;
		P_firstLetter[1].translateX = P_firstLetterLabel_X;
		P_firstLetter[1].translateY = P_firstLetterLabel_Y;
		P_firstLetter[1].scalePathText = 1.0F;
		P_firstLetter[1].scalePathTextTranslate = PCM;
		// A fixed size, unlike the little title, whose size setTitle recomputes.
		P_firstLetter[1].fontSize = 3.5714F;
		P_firstLetter[1].scaleFontX = 1.0F;
		P_firstLetter[1].scale = 1.0F;
		P_firstLetter[1].scaleText = 1.0F;
		P_firstLetter[1].alignment = DrawUtils.ALIGN_CENTER;
		P_firstLetter[1].tag = P_tag;
		// shadow of the first letter
		P_firstLetter[0] = new TOP(P_firstLetter[1]);
		P_firstLetter[0].translateX += 0.05F;
		P_firstLetter[0].translateY += 0.05F;
		// A mostly opaque black copy at index 0, drawn first, beneath the coloured letter.
		P_firstLetter[0].color = 0xBF000000;
		P_firstLetterDraw = TOP.cloneArray(P_firstLetter);
		// Offsets by the little label's origin of 1.0, 1.0 cm.
		for(TOP t : P_firstLetterDraw) { t.translateX += P_littleLabel_X; t.translateY += P_littleLabel_Y; }
		
		// Wishing text box 5.6 cm wide and at most 2.8 cm high, placed relative to the back label;
		// the text starts empty.
		P_wishingsInRect = new TIR[2];
		P_wishingsInRect[0] = new TIR();
		P_wishingsInRect[0].text = "";
		P_wishingsInRect[0].width = 5.6F;
		P_wishingsInRect[0].maxHeight = 2.8F;
		P_wishingsInRect[0].translateX = 0.7F;
		P_wishingsInRect[0].translateY = 4.8F;
		P_wishingsInRect[0].scaleText = 1.0F;
		P_wishingsInRect[0].scaleRectTextTranslate = PCM;
		P_wishingsInRect[0].color = 0xFF202020;
		P_wishingsInRect[0].fontSize = 0.5397F;
		P_wishingsInRect[0].typeface = "Allegretto-Script-One.ttf";
		P_wishingsInRect[0].scaleFontX = 1.0F;
		P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
		P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
		P_wishingsInRect[0].scale = 1.0F;
		P_wishingsInRect[0].tag = P_tag;
		// Second copy shifted 0.015873017 cm right.
		P_wishingsInRect[1] = new TIR(P_wishingsInRect[0]);
		P_wishingsInRect[1].translateX += 0.015873017F;
		
		mRecycled = false;

		Logger.e("Label_4", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

		displayW = dMet.widthPixels;
		displayH = dMet.heightPixels;
		if (videoSize != null) {
			cameraVideoFull_W = videoSize.width;
			cameraVideoFull_H = videoSize.height;
		} else {
			cameraVideoFull_W = 1;
			cameraVideoFull_H = 1;
		}
		
		Logger.e("Label_4", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));		
		
		x0_y0_w756_h562_bmp = CommonUtils.getRawBitmap(context, R.raw.christmas_champagne_main_ex_x0_y0_w756_h562);
		
		Logger.e(x0_y0_w756_h562_bmp.getWidth() + " " + x0_y0_w756_h562_bmp.getHeight());
		// Fits the artwork inside the display. For 1080 × 1920: min(1080/756, 1920/562) ≈ 1.4286,
		// giving bpW 1080, bpH 802, bpX 0 and bpY (1920 − 802) / 2 = 559.
		displayBitmapScaleReal = Math.min((double) displayW / x0_y0_w756_h562_bmp.getWidth(), (double) displayH / x0_y0_w756_h562_bmp.getHeight());
		videoScaleRelative = Math.min(cameraVideoFull_W / 120.0d, cameraVideoFull_H / 89.206d);
		// Screen pixels per millimetre of label; for 1080 × 1920 it is min(9, 21.5) = 9.
		final double displayScaleRelative = Math.min(displayW / 120.0d, displayH / 89.206d);
		
		final int bpW = (int) (x0_y0_w756_h562_bmp.getWidth() * displayBitmapScaleReal);
		final int bpH = (int) (x0_y0_w756_h562_bmp.getHeight() * displayBitmapScaleReal);
		
		final int bpX = (displayW - bpW) / 2;
		final int bpY = (displayH - bpH) / 2;
		
		Bitmap bmp = Bitmap.createScaledBitmap(x0_y0_w756_h562_bmp, bpW, bpH, false);

		// An 83 × 48 mm window; at 9 pixels per mm that is 747 × 432.
		apBmp = Bitmap.createBitmap((int)(83.0d * displayScaleRelative), (int)(48.0d * displayScaleRelative), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(apBmp);
		canvas.drawColor(Color.WHITE);		
		
		// With the numbers above: apX = 0 + (int) 171.9 = 171 and apY = 559 + (int) 133.2 = 692.
		apX = bpX + (int) (19.1d * displayScaleRelative);
		apY = bpY + (int) (14.8d * displayScaleRelative);
		
		// video frame position and size rounded down to even values
		vX = ((bpX + (int) (19.1d * displayScaleRelative)) >> 1) << 1;
		vY = ((bpY + (int) (14.8d * displayScaleRelative)) >> 1) << 1;
		
		// For 640 × 480 video the scale is min(5.333, 5.381) = 5.333, so vW = 442 and vH = 257,
		// rounded down to 256; the height uses 48.2 mm, not the 48.0 mm of the display frame.
		vW = ((int) (83.0d * videoScaleRelative) >> 1) << 1;
		vH = ((int) (48.2d * videoScaleRelative) >> 1) << 1;

		// Not rounded to even, unlike the video origin.
		vDisplayFrame_W = (int) (83.0d * displayScaleRelative);
		vDisplayFrame_H = (int) (48.0d * displayScaleRelative);		
		
		setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
		setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));
		
		// The scale argument is screen pixels per printed pixel of the main label, fitted on the
		// tighter axis like displayBitmapScaleReal.
		m_topView = new TopView_4(context, bmp, bpX, bpY, Math.min(displayW / (P_mainLabel_W * PCM), (displayH / (P_mainLabel_H * PCM))), this, null,
				(vX), (vY),
				vDisplayFrame_W, 
				vDisplayFrame_H,
				P_titleMain
				);
		
		System.gc();
	}

	@Override
	public synchronized void recycle() {
		// Each bitmap is null-checked; afterwards getUnderPictureBmp still returns apBmp, now
		// recycled.
		if (apBmp != null)
			apBmp.recycle();
		
		if (x0_y0_w756_h562_bmp != null)
			x0_y0_w756_h562_bmp.recycle();
		
		if(m_topView != null) m_topView.recycle();
		
		System.gc();
		// Set last, so isRecycled turns true only after every free above has run.
		mRecycled = true;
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
		// Matches the 522 × 302 pixel rectangle the photo fills on the printed page.
		return 522;
	}

	@Override
	public int getPhotoPixel_H() {
		return 302;
	}

	@Override
	public int getPreviewW() {
		// Camera-pixel preview size, separate from the display frame size in screen pixels.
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
		return 6;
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
		// Availability follows the purchase check on each call.
		return checkPurchase();
	}
}
