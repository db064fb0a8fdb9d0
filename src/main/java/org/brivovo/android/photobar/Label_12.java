/*
 * Builds one photo-label layout. The constructor fills the inherited P_ fields with label
 * positions, sizes and text styles in page units. It then fits the main label bitmap to the screen
 * and derives where the camera preview and the under-photo backing sit on it. The getters expose
 * those screen rectangles, and the scaled bitmap, cover and titles go to a TopView_12 overlay. The
 * nested PsLabelActivity composes the full-size page: it mirrors and rotates the captured frame,
 * paints the backing, photo, labels and texts onto a white canvas at PCM pixels per unit, and
 * saves it. recycle releases the screen bitmaps and marks the label as recycled.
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
 * Coordinates in the P_ fields are page units; the overlay scale and the composed page turn them
 * into pixels by multiplying by PCM.
 */
public class Label_12 extends Label
{
	/**
	 * Starts false and is set by recycle; isRecycled reports it.
	 */
	private boolean		mRecycled;

	/**
	 * Camera video size in pixels, or 1x1 when no size is passed; only used to size the preview.
	 */
	private int			cameraVideoFull_W;
	private int			cameraVideoFull_H;

	/**
	 * Top-left corner of the camera preview on screen, rounded down to even pixels.
	 */
	private int			vX;
	private int			vY;
	/**
	 * Preview size fitted inside the camera video size and rounded down to even values; returned
	 * by getPreviewW and getPreviewH.
	 */
	private int			vW;
	private int			vH;
	/**
	 * Size of the preview window on screen, scaled by the display factor but not rounded to even.
	 */
	private int			vDisplayFrame_W;
	private int			vDisplayFrame_H;

	private int			displayW;
	private int			displayH;
	/**
	 * Factor that fits the main label bitmap inside the screen; the label, the cover and the
	 * backing are all scaled by it.
	 */
	private double		displayBitmapScaleReal;

	/**
	 * Screen position and scaled bitmap of the backing drawn under the photo.
	 */
	private int			apX;
	private int			apY;
	private Bitmap		apBmp;

	public Label_12(Context context, DisplayMetrics dMet, Camera.Size videoSize, Runnable removeViews)
	{
		super(context, removeViews);

		// The class name becomes the tag of every TOP and TIR set up below.
		P_tag = getClass().toString();

		P_takePictureActivity = PsLabelActivity.class;

		P_maxMainTitleTextSize = 1.7f;  //метры

		P_mainLabel_X = 2.5f;
		P_mainLabel_Y = 3.5f;
		P_mainLabel_W = 8f;
		P_mainLabel_H = 8.1746f;
		P_rawResourceMainLabel = R.raw.smirmoff_main_x0_y0_w504_h515;

		P_titleMainLabel_X = 0f;
		P_titleMainLabel_Y = 1.44f;

		// Two title layers: index 1 is white text on a path through four points, 0.67 high at both
		// ends and 0 at the inner points; index 0 is derived from it below.
		P_titleMain = new TOP[2];
		P_titleMain[1] = new TOP();
		P_titleMain[1].x0 = 0f;
		P_titleMain[1].y0 = 0.67f;
		P_titleMain[1].x1 = 2.6667f;
		P_titleMain[1].y1 = 0;
		P_titleMain[1].x2 = 5.3333f;
		P_titleMain[1].y2 = P_titleMain[1].y1;
		P_titleMain[1].x3 = P_mainLabel_W;
		P_titleMain[1].y3 = P_titleMain[1].y0;
		P_titleMain[1].typeface = "russian-quality.ttf";
		P_titleMain[1].color = Color.WHITE;
		P_titleMain[1].translateX = P_titleMainLabel_X;
		P_titleMain[1].translateY = P_titleMainLabel_Y;
		P_titleMain[1].scalePathText = 1f;
		P_titleMain[1].scalePathTextTranslate = PCM;
		P_titleMain[1].scaleFontX = 1.00f;
		P_titleMain[1].scale = 1f;
		P_titleMain[1].scaleText = 1f;
		P_titleMain[1].alignment = DrawUtils.ALIGN_CENTER;
		P_titleMain[1].tag = P_tag;
		P_titleMain[1].pathRange = P_maxMainTitleTextSize;

		// Index 0 copies index 1 in black and moves it 0.08 units down, giving a shadow offset
		// from the white text.
		P_titleMain[0] = new TOP(P_titleMain[1]);
		P_titleMain[0].color = Color.BLACK;
		P_titleMain[0].translateY += 0.08f;

		// The plain arrays keep positions relative to their own label; the Draw copies add the
		// label origin so they can go straight onto the page. The white title's translateY becomes
		// 1.44 + 3.5 = 4.94.
		P_titleMainDraw = TOP.cloneArray(P_titleMain);
		for (TOP tmpTop : P_titleMainDraw)
		{
			tmpTop.translateX += P_mainLabel_X;
			tmpTop.translateY += P_mainLabel_Y;
		}

		//BACK LABEL
		P_backLabel_X = 12.5f;
		P_backLabel_Y = 5.5f;
		P_backLabel_W = 4.8917f;
		P_backLabel_H = 6.2821f;
		P_rawResourceBackLabel = R.raw.smirmoff_back_x0_y0_w308_h396;

		final float sc_b = 0.61146f;
		P_maxBackTitleTextSize = 1.0395f;  //метры
		P_titleBackLabel_X = 0f;
		P_titleBackLabel_Y = 1f;

		// Back titles reuse the main title styles shrunk by sc_b. Resetting translateY drops the
		// shadow offset, so it is added to index 0 again after the loop.
		P_titleBack = TOP.cloneArray(P_titleMain);
		for (TOP tmpTop : P_titleBack)
		{
			tmpTop.scalePathText *= sc_b;
			tmpTop.translateX = P_titleBackLabel_X;
			tmpTop.translateY = P_titleBackLabel_Y;
		}
		P_titleBack[0].translateY += 0.08f;

		P_titleBackDraw = TOP.cloneArray(P_titleBack);
		for (TOP tmpTop : P_titleBackDraw)
		{
			tmpTop.translateX += P_backLabel_X;
			tmpTop.translateY += P_backLabel_Y;
		}

		//LITTLE LABEL
		P_littleLabel_X = 2.11f;
		P_littleLabel_Y = 12.5f;
		P_littleLabel_W = 8.7778f;
		P_littleLabel_H = 3.1746f;
		P_rawResourceLittleLabel = R.raw.smirmoff_little_x0_y0_w553_h200;

		P_maxLittleTitleTextSize = 0.8f; //метры

		P_titleLittleLabel_X = 0.2f;
		P_titleLittleLabel_Y = 1.7f;

		// A single little title on a flat path, with every y at 0, spanning 2.7 units.
		P_titleLittle = new TOP[1];
		P_titleLittle[0] = new TOP();
		P_titleLittle[0].x0 = 0f;
		P_titleLittle[0].y0 = 0f;
		P_titleLittle[0].x1 = 0.7f;
		P_titleLittle[0].y1 = 0f;
		P_titleLittle[0].x2 = 2.4f;
		P_titleLittle[0].y2 = 0f;
		P_titleLittle[0].x3 = 2.7f;
		P_titleLittle[0].y3 = 0f;
		P_titleLittle[0].typeface = "Allegretto-Script-One.ttf";
		P_titleLittle[0].color = Color.WHITE;
		P_titleLittle[0].translateX = P_titleLittleLabel_X;
		P_titleLittle[0].translateY = P_titleLittleLabel_Y;
		P_titleLittle[0].scalePathText = 1f;
		P_titleLittle[0].scalePathTextTranslate = PCM;
		P_titleLittle[0].scaleFontX = 1.00f;
		P_titleLittle[0].scale = 1f;
		P_titleLittle[0].scaleText = 1f;
		P_titleLittle[0].alignment = DrawUtils.ALIGN_CENTER;
		P_titleLittle[0].tag = P_tag;

		P_titleLittleDraw = TOP.cloneArray(P_titleLittle);
		for (TOP tmpTop : P_titleLittleDraw)
		{
			tmpTop.translateX += P_littleLabel_X;
			tmpTop.translateY += P_littleLabel_Y;
		}

		// A second fixed text, "Vodka", placed 5.7 units across at the same height as the little
		// title.
		P_littleLabelTOPs = TOP.cloneArray(P_titleLittle);
		for (TOP tmpTop : P_littleLabelTOPs)
		{
			tmpTop.text = "Vodka";
			tmpTop.fontSize = 0.7f;
			tmpTop.translateX = 5.7f;
			tmpTop.translateY = P_titleLittleLabel_Y;
		}

		P_littleLabelTOPsDraw = TOP.cloneArray(P_littleLabelTOPs);
		for (TOP tmpTop : P_littleLabelTOPsDraw)
		{
			tmpTop.translateX += P_littleLabel_X;
			tmpTop.translateY += P_littleLabel_Y;
		}

		//WISHINGSIN RECT LABEL BACK
		final float rx = 0.45f;
		final float ry = 2f;
		final float rec_W = P_backLabel_W - rx * 2;
		final float rec_H = P_backLabel_H - ry - rx;

		P_wishingsInRect = new TIR[1];
		P_wishingsInRect[0] = new TIR();
		P_wishingsInRect[0].text = "";
		P_wishingsInRect[0].translateX = rx;
		P_wishingsInRect[0].translateY = ry;
		P_wishingsInRect[0].width = rec_W;
		P_wishingsInRect[0].maxHeight = rec_H;
		P_wishingsInRect[0].scaleText = 1f;
		P_wishingsInRect[0].scaleRectTextTranslate = PCM;
		P_wishingsInRect[0].color = Color.WHITE;
		P_wishingsInRect[0].fontSize = 0.5397f;
		P_wishingsInRect[0].typeface = "Allegretto-Script-One.ttf";
		P_wishingsInRect[0].scaleFontX = 1.0f;
		P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
		P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
		P_wishingsInRect[0].scale = 1f;
		P_wishingsInRect[0].tag = P_tag;

		mRecycled = false;

		//******************************************************************************************
		m_postShotRunnable = removeViews;
		// Handler bound to the main looper, so work posted through it runs on the UI thread.
		m_uiHandler = new Handler(Looper.getMainLooper());

		displayW = dMet.widthPixels;
		displayH = dMet.heightPixels;

		if(videoSize != null)
		{
			cameraVideoFull_W = videoSize.width;
			cameraVideoFull_H = videoSize.height;
		}
		else
		{
			// Without a video size the camera dimensions are set to 1x1, which makes the preview
			// size 0x0 after rounding to even values.
			cameraVideoFull_W = 1;
			cameraVideoFull_H = 1;
		}

		// Logs free heap headroom as maxMemory minus totalMemory.
		Logger.e("Label_1", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

		Bitmap mainLabelBmp = CommonUtils.getRawBitmap(context, P_rawResourceMainLabel);

		// A 1080x1920 screen and a 540x500 bitmap give min(2.0, 3.84) = 2.0, so the label is shown
		// at 1080x1000.
		displayBitmapScaleReal = Math.min((double)displayW / mainLabelBmp.getWidth(), (double)displayH / mainLabelBmp.getHeight());

		// This separate factor comes from fixed reference sizes, 515 across and 504 down, and not
		// from the bitmap's real size; it scales the frame offsets and window size below.
		double displayScaleRelative = Math.min( (double)displayW / 515.0, (double)displayH / 504.0);

		int bpW = (int)(mainLabelBmp.getWidth() * displayBitmapScaleReal);
		int bpH = (int)(mainLabelBmp.getHeight() * displayBitmapScaleReal);
		// These offsets centre the scaled label on the screen, and the preview origin below is
		// measured from them.
		int bpX = (displayW - bpW)/2;
		int bpY = (displayH - bpH)/2;
		mainLabelBmp = Bitmap.createScaledBitmap(mainLabelBmp, bpW, bpH, false);

		Bitmap blackCoverBmp = CommonUtils.getRawBitmap(context, R.raw.smirmoff_main_black_cover_x0_y0_w504_h515);
		bpW = (int)(blackCoverBmp.getWidth() * displayBitmapScaleReal);
		bpH = (int)(blackCoverBmp.getHeight() * displayBitmapScaleReal);
		// The cover is scaled by the same factor as the label so the two line up; the overlay
		// decides where it is drawn.
		blackCoverBmp = Bitmap.createScaledBitmap(blackCoverBmp, bpW, bpH, false);


		Bitmap mainLabelUnderBmp = CommonUtils.getRawBitmap(context, R.raw.smirmoff_main_under_photo_x77_y172_w354_h331);

		/*
		* получение прямоугольника, отображения вида с камеры
		* */
		int videoDisplayFrame_X = (int)(172.0* displayScaleRelative) + bpX;
		int videoDisplayFrame_Y = (int)(77.0 * displayScaleRelative) + bpY;

		int photo_W = mainLabelUnderBmp.getWidth();
		int photo_H = mainLabelUnderBmp.getHeight();

		// The backing uses the unrounded origin, so the even-rounded preview can sit one pixel
		// left of or above it.
		apX = videoDisplayFrame_X;
		apY = videoDisplayFrame_Y;

		// The backing is scaled by displayBitmapScaleReal, while its position uses
		// displayScaleRelative.
		int apW = (int)(photo_W * displayBitmapScaleReal);
		int apH = (int)(photo_H * displayBitmapScaleReal);

		apBmp = Bitmap.createScaledBitmap(mainLabelUnderBmp, apW, apH, false);

		/*
		* приведение координат и размеров кадра к четным значениям
		* */
		int videoX = (int)(172.0* displayScaleRelative) + bpX;
		// Shifting right and then left clears the lowest bit, rounding a non-negative value down
		// to even: 251 becomes 250 and 250 stays.
		vX = videoX >> 1 << 1;
		int videoY = (int)(77.0 * displayScaleRelative) + bpY;
		vY = videoY >> 1 << 1;
		// Fits a 331x354 frame inside the camera video size, keeping its aspect ratio. A 640x480
		// video gives min(640/331, 480/354) = min(1.93, 1.356) = 1.356, so the preview is 448x480
		// after rounding to even values.
		double previewCameraScale = Math.min((double)cameraVideoFull_W / 331.0, (double)cameraVideoFull_H / 354);

		vW = (int)(331.0 * previewCameraScale);
		vW = vW >> 1 << 1;

		vH = (int)(354.0 * previewCameraScale);
		vH = vH >> 1 << 1;

		// The on-screen window size uses the display factor, so it differs from vW and vH, which
		// are derived from the camera video size.
		vDisplayFrame_W = (int)(331.0 * displayScaleRelative);
		vDisplayFrame_H = (int)(354.0 * displayScaleRelative);

		/*
    	* получение текста по умолчанию
    	* */
		setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
		setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));

		/**
		 * m_topView - будет показывать во время расчета
		 * статичные выождения и текста
		 */
		m_topView = new TopView_12(context,
				mainLabelBmp,
				bpX, bpY,
				Math.min(displayW / (P_mainLabel_H * PCM), displayH / (P_mainLabel_W * PCM)),
				this, vX, vY, vDisplayFrame_W, vDisplayFrame_H, P_titleMain, P_firstLetter, blackCoverBmp);

		/**
		 * вызов gc
		 */
		System.gc();
	}

	@Override
	public void recycle()
	{
		// Releases the backing bitmap and the overlay; mRecycled is set last, so isRecycled turns
		// true only after both are released.
		if (apBmp != null)
			apBmp.recycle();

		if(m_topView != null)
			m_topView.recycle();

		System.gc();
		mRecycled = true;
	}

	/**
	 * Activity that composes the final label page inside the task's doInBackground and returns the
	 * result as a Bundle.
	 */
	public static class PsLabelActivity extends ProcessLabelActivity
	{
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate (savedInstanceState);

			ComposeLabelAsyncTask asyncTask = new ComposeLabelAsyncTask(this, _title)
			{
				@Override
				protected Bundle doInBackground(Object... pData)
				{
					// Each isFinishing check returns null, so a closing activity abandons the work
					// between stages, before the next large bitmap is made.
					if (isFinishing ())
						return null;

					Logger.e ("", "MEMORY:" + (Runtime.getRuntime ().maxMemory () - Runtime.getRuntime ().totalMemory ()));
					Context _context = getApplicationContext();


					// The page is measured at pcm = 63 pixels per unit, which makes the white
					// canvas 1260x1260.
					float pcm = Label.PCM;

					// pData[0] must be an int[] of P_photo_argb_W by P_photo_argb_H ARGB pixels.
					int[] _argb = (int[])pData[0];
					Bitmap bitmapWithPicture = Bitmap.createBitmap(_argb, P_photo_argb_W, P_photo_argb_H, Bitmap.Config.ARGB_8888);


					Matrix matrix = null;
					Matrix m;
					float[] values;
					/*
	        		 * отзеркаливаение кадра
	        		 * */
					if(_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
					{
						values = new float[]
								{
										-1.0f, 0.0f, 0.0f,
										0.0f, 1.0f, 0.0f,
										0.0f, 0.0f, 1.0f
								};
						
						matrix = new Matrix();
						m = new Matrix();
						m.setValues(values);
						//Производим перемножение матриц
						matrix.postConcat(m);

						bitmapWithPicture = Bitmap.createBitmap (bitmapWithPicture, 0, 0,
								bitmapWithPicture.getWidth(), bitmapWithPicture.getHeight(), matrix, true);
					}

					// удаление файлов приложения
					for (String path : _context.fileList())
					{
						path = _context.getFilesDir().getAbsolutePath() + File.separator + path;
						boolean deleted = new File(path).delete();
						Logger.e("", "path: " + path + " " + deleted);
					}

					// Dropping the array reference lets gc reclaim the pixels before the large
					// page bitmap is allocated.
					_argb = null;
					System.gc ();

					Matrix rotateMatrix = new Matrix();
					// A 90-degree turn swaps width and height, so a 640x480 frame becomes 480x640.
					// The same matrix also rotates the backing and the main label.
					rotateMatrix.postRotate (90);
					bitmapWithPicture = Bitmap.createBitmap (bitmapWithPicture, 0, 0,
							bitmapWithPicture.getWidth(), bitmapWithPicture.getHeight(), rotateMatrix, true);

					Bitmap _bitmap = Bitmap.createBitmap (Math.round(20f * pcm), Math.round(20f * pcm), Bitmap.Config.ARGB_8888);
					Canvas _canvas = new Canvas (_bitmap);
					_canvas.drawColor (Color.WHITE);

					if(isFinishing ())
						return null;

					Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory()- Runtime.getRuntime().totalMemory()));

					//ПОДЛОЖКА ПОД ФОТО
					Bitmap underPhotoBmp = CommonUtils.getRawBitmap(_context, R.raw.smirmoff_main_under_photo_x77_y172_w354_h331);
					Bitmap bitmapUnderPhoto = Bitmap.createBitmap (underPhotoBmp, 0, 0, underPhotoBmp.getWidth(), underPhotoBmp.getHeight(), rotateMatrix, true);

					Rect _src = new Rect (0, 0, bitmapUnderPhoto.getWidth (), bitmapUnderPhoto.getHeight ());
					Rect _dst = new Rect (
							 Math.round(PA_mainLabel_X * PCM + 77f)
							, Math.round(PA_mainLabel_Y * PCM + 172f)
							, Math.round(PA_mainLabel_X * PCM + 77f + 354f)
							, Math.round(PA_mainLabel_Y * PCM + 172f + 331f)
					);

					_canvas.drawBitmap(bitmapUnderPhoto, _src, _dst, null);
					underPhotoBmp.recycle();
					bitmapUnderPhoto.recycle();

					//ФОТО
					_src = new Rect (0, 0, bitmapWithPicture.getWidth (), bitmapWithPicture.getHeight ());
					_dst = new Rect (
							Math.round(PA_mainLabel_X * PCM + 77f)
							, Math.round(PA_mainLabel_Y * PCM + 172f)
							, Math.round(PA_mainLabel_X * PCM + 77f + 354f)
							, Math.round(PA_mainLabel_Y * PCM + 172f + 331f)
					);

					_canvas.drawBitmap (bitmapWithPicture, _src, _dst, null);
					System.gc();

					//MAIN_LABEL PA
					Bitmap tmpMainBmp = CommonUtils.getRawBitmap (_context, PA_rawResourceMainLabel);

					Bitmap mainBmp = Bitmap.createBitmap (tmpMainBmp, 0, 0, tmpMainBmp.getWidth(), tmpMainBmp.getHeight(), rotateMatrix, true);

					_src = new Rect (0, 0, mainBmp.getWidth (), mainBmp.getHeight ());
					_dst = new Rect (
							Math.round(PCM * PA_mainLabel_X)
							, Math.round(PCM * PA_mainLabel_Y)
							, Math.round(PCM * PA_mainLabel_X + PCM * PA_mainLabel_W)
							, Math.round(PCM * PA_mainLabel_Y + PCM * PA_mainLabel_H)
					);
					_canvas.drawBitmap (mainBmp, _src, _dst, null);

					tmpMainBmp.recycle();
					mainBmp.recycle();

					//TITLE_MAIN_DRAW PA
					DrawUtils.drawTOPs(_context, _canvas, PA_titleMainDraw);

					if(isFinishing ())
						return null;
					Logger.e("", "MEMORY:"+(Runtime.getRuntime().maxMemory()- Runtime.getRuntime().totalMemory()));


					//BACK_LABEL PA
					Bitmap tmpBackBmp = CommonUtils.getRawBitmap (_context, PA_rawResourceBackLabel);

					_src = new Rect (0, 0, tmpBackBmp.getWidth (), tmpBackBmp.getHeight ());
					_dst = new Rect (
							Math.round(PCM * PA_backLabel_X)
							, Math.round(PCM * PA_backLabel_Y)
							, Math.round(PCM * PA_backLabel_X + PCM * PA_backLabel_W)
							, Math.round(PCM * PA_backLabel_Y + PCM * PA_backLabel_H)
					);
					_canvas.drawBitmap (tmpBackBmp, _src, _dst, null);
					tmpBackBmp.recycle();

					//TITLE_BACK_DRAW PA
					DrawUtils.drawTOPs (_context, _canvas, PA_titleBackDraw);

					//Wishings PA
					TIR[] tirBackDraw = TIR.cloneArray(PA_wishingsInRect);
					for (TIR tmp : tirBackDraw)
					{
						tmp.translateX += PA_backLabel_X;
						tmp.translateY += PA_backLabel_Y;
					}
					DrawUtils.drawTIRs (_context, _canvas, tirBackDraw);


					//LITTLE_LABEL PA
					Bitmap tmpLittleBmp = CommonUtils.getRawBitmap (_context, PA_rawResourceLittleLabel);

					_src = new Rect (0, 0, tmpLittleBmp.getWidth (), tmpLittleBmp.getHeight ());
					_dst = new Rect (
							Math.round(PCM * PA_littleLabel_X)
							, Math.round(PCM * PA_littleLabel_Y)
							, Math.round(PCM * (PA_littleLabel_X + PA_littleLabel_W))
							, Math.round(PCM * (PA_littleLabel_Y + PA_littleLabel_H))
					);
					_canvas.drawBitmap (tmpLittleBmp, _src, _dst, null);
					tmpLittleBmp.recycle();


					//TITLE_LITTLE_DRAW PA
					DrawUtils.drawTOPs (_context, _canvas, PA_titleLittleDraw);

					//LITTLE_LABEL_TOP PA
					DrawUtils.drawTOPs (_context, _canvas, PA_littleLabelTOPsDraw);


					if(isFinishing ())
						return null;
					Logger.e("", "MEMORY:"+(Runtime.getRuntime().maxMemory()- Runtime.getRuntime().totalMemory()));

					// A small black line from the adv_text string goes 1 unit across and 19.5
					// units down, near the bottom of the 20-unit page, in a 0.33-unit font.
					Paint PAINT = new Paint ();
					PAINT.setAntiAlias (true);
					PAINT.setTextSize((int)(0.33 * pcm));
					PAINT.setColor (Color.BLACK);
					_canvas.drawText(_context.getResources().getString(R.string.adv_text), (int)((1f) * pcm), (int)(19.5 * pcm), PAINT);

					if(isFinishing ())
						return null;

					Logger.e("", "MEMORY:"+(Runtime.getRuntime().maxMemory()- Runtime.getRuntime().totalMemory()));

					// The page is saved and then recycled; the bundle carries the main title text
					// and the availability flag back from the task.
					saveBitmap (_bitmap);
					_bitmap.recycle();
					System.gc ();

					Bundle bundle = new Bundle();
					bundle.putString (PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
					bundle.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);

					return bundle;
				}
			};

			// The task is handed to getARGBarrayFromBuffer together with PA_cookie; doInBackground
			// reads its pixel array from pData[0].
			getARGBarrayFromBuffer (PA_cookie, asyncTask);
		}
	}

	@Override
	public float getTitleTextSize(TOP pTop, float pMaxSize)
	{
		// Delegates to DrawUtils with this layout's 0.9 factor.
		return DrawUtils.getTitleTextSize(P_context, pTop, pMaxSize, 0.9f);
	}

	@Override
	protected void refreshTopViewTexts()
	{
		m_topView.setTexts(new Object[][]{P_titleMain, P_mainLabelTOPs});
	}

	@Override
	public TopView getTopLabelView()
	{
		return m_topView;
	}

	/**
	 * замена текста на Сапитал леттерс
	 */
	@Override
	public String modifyMainTitleText(String pText)
	{
		// Uppercases and then trims, so " good " gives "GOOD".
		return pText.toUpperCase().trim();
	}

	/**
	 * замена текста на Строка с большой пурвой буквы
	 */
	@Override
	public String modifyLittleTitleText(String pText)
	{
		// Needs at least one non-blank character, since an empty trimmed text makes substring(0,
		// 1) throw. "  hELLO " becomes "Hello " with a trailing space.
		final String _text = pText.trim();

		pText = _text.substring(0, 1).toUpperCase() + _text.substring(1, _text.length()).toLowerCase();

		return pText + " ";
	}

	@Override
	public Bitmap getUnderPictureBmp()
	{
		return apBmp;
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

	/**
	 * Preview origin in screen pixels, rounded to even.
	 */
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

	/**
	 * Window size on screen, taken from the display factor; getPreviewW gives the camera-scaled
	 * size instead.
	 */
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

	/**
	 * Camera-side preview size, fitted to the video size and rounded to even.
	 */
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
	public int getPhotoPixel_W()
	{
		return 538;
	}

	@Override
	public int getPhotoPixel_H()
	{
		return 664;
	}

	@Override
	public int getDecodingType()
	{
		return 14;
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

	/**
	 * Availability comes from checkPurchase on each call and is not stored.
	 */
	@Override
	public boolean isAvailable()
	{
		return checkPurchase();
	}
}
