/*
 * Builds one photo-label layout and composes its final picture. The constructor sets label
 * rectangles and title, first-letter and wishes templates in units that PCM turns into pixels. It
 * also loads the frame art, fits it to the display, and derives the preview frame, the preview
 * size and the TopView overlay. The nested activity's background task turns the captured ARGB
 * array into a bitmap, mirrors it for a front camera and rotates it. It then layers art, the photo
 * (twice), wishes and titles onto a white canvas, saves it and returns a result bundle. recycle()
 * frees the held bitmaps and sets the flag that isRecycled() reports.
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

public class Label_0
  extends Label
{
  /**
   * Under-photo art scaled by displayBitmapScaleReal; handed out by getUnderPictureBmp and freed
   * in recycle.
   */
  private Bitmap apBmp;
  /**
   * Smaller of the display-to-art width and height ratios, so the scaled art fits inside the
   * display with its aspect kept.
   */
  private double displayBitmapScaleReal;
  /**
   * Camera video size, or 1 by 1 when the constructor gets no size.
   */
  private int cameraVideoFull_H;
  private int cameraVideoFull_W;
  static final double PX = 97.0D;
  /**
   * Preview size: 357 and 435 times videoScaleRelative, each rounded down to an even number.
   */
  private int vH;
  private int vW;
  /**
   * On-screen preview frame: position from the art's 260/32 offset plus centering, size equal to
   * the scaled under-photo art.
   */
  private int vDisplayW;
  private int vDisplayH;
  private int vDisplayY;
  private int vDisplayX;
  static final double Y0 = 392.0D;
  static final double Y1 = 292.188D;
  static final double Y2 = 209.375D;
  static final double Y3 = 116.0D;
  
  public static class PsLabelActivity
    extends ProcessLabelActivity
  {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      // The task gets the captured ARGB pixels as pData[0] and is handed to getARGBarrayFromBuffer
      // together with PA_cookie.
      ComposeLabelAsyncTask task = new ComposeLabelAsyncTask(this, this._title)
      {
        @Override
        protected Bundle doInBackground(Object... pData)
        {
          // Composition is skipped and null returned once the activity is finishing; the same
          // check recurs between stages below so a closed screen stops work early.
          if (!isFinishing())
          {
            // Logs heap headroom as maxMemory minus totalMemory; repeated after each heavy stage.
            Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
            int[] _argb = (int[])pData[0];
            Context _context = getApplicationContext();
            

            // The array must hold at least P_photo_argb_W times P_photo_argb_H ints, or
            // createBitmap throws.
            Bitmap framePhotoBmp = Bitmap.createBitmap(_argb, P_photo_argb_W, P_photo_argb_H, Bitmap.Config.ARGB_8888);
            if (_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
              // front camera: mirror the photo horizontally
              float[] mirrorY = { -1.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F };
              // Post-concatenating onto an identity matrix leaves just the x-scale of -1;
              // createBitmap shifts the transformed result back into its own bounds, so the
              // flipped pixels are kept.
              Matrix matrix = new Matrix();
              Matrix matrixMirrorY = new Matrix();
              matrixMirrorY.setValues(mirrorY);
              matrix.postConcat(matrixMirrorY);
              
              framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), matrix, true);
            }
            // remove all files from the app's private storage
            for (String path : _context.fileList())
            {
              // Each name from fileList is resolved against getFilesDir; the delete result is only
              // logged, so a failed delete does not stop composition.
              path = _context.getFilesDir().getAbsolutePath() + File.separator + path;
              boolean isDeleted = new File(path).delete();
              Logger.e("", "path: " + path + " " + isDeleted);
            }
            // Dropping the pixel array before gc lets it be reclaimed before the next bitmaps are
            // allocated.
            _argb = null;
            System.gc();
            
            // The same 90-degree rotation is applied to the photo and to every art piece except
            // the back label, so width and height swap (a W by H photo becomes H by W).
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(90.0F);
            
            framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), rotateMatrix, true);
            
            // Square canvas of 20 times PCM pixels per side (a PCM of 62.5 gives 1250); RGB_565
            // has no alpha, so the white fill is the background.
            Bitmap bmp = Bitmap.createBitmap(Math.round(PCM * 20.0F), Math.round(PCM * 20.0F), Bitmap.Config.RGB_565);
            
            Canvas canvas = new Canvas(bmp);
            
            canvas.drawColor(Color.WHITE);
            if (isFinishing()) {
              return null;
            }
            Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
            

            Bitmap _x260_y32_w357_h435_bmp = CommonUtils.getRawBitmap(_context, R.raw.sybirskaya_x260_y32_w357_h435);
            Bitmap underMainPhotoBmp = Bitmap.createBitmap(_x260_y32_w357_h435_bmp, 0, 0, _x260_y32_w357_h435_bmp.getWidth(), _x260_y32_w357_h435_bmp.getHeight(), rotateMatrix, true);
            
            Rect src = new Rect(0, 0, underMainPhotoBmp.getWidth(), underMainPhotoBmp.getHeight());
            

            // Left edge is the main label's pixel x plus its pixel width minus 435 and 32, top is
            // its pixel y plus 260, size 435 by 357. With a PCM of 100 this gives 200 + (793.65 -
            // 467) = 527, top 940, right 962, bottom 1297. Each edge is rounded on its own.
            Rect dst = new Rect(Math.round(PA_mainLabel_X * PCM + (PA_mainLabel_W * PCM - 435.0F - 32.0F)), Math.round(PA_mainLabel_Y * PCM + 260.0F), Math.round(PA_mainLabel_X * PCM + (PA_mainLabel_W * PCM - 435.0F - 32.0F) + 435.0F), Math.round(PA_mainLabel_Y * PCM + 260.0F + 357.0F));
            

            // Later draws cover earlier ones: this art goes first, the photo next in the same
            // rectangle, then the main label art over both.
            canvas.drawBitmap(underMainPhotoBmp, src, dst, null);
            
            _x260_y32_w357_h435_bmp.recycle();
            System.gc();
            
            src = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
            

            dst = new Rect(Math.round(PA_mainLabel_X * PCM + (PA_mainLabel_W * PCM - 435.0F - 32.0F)), Math.round(PA_mainLabel_Y * PCM + 260.0F), Math.round(PA_mainLabel_X * PCM + (PA_mainLabel_W * PCM - 435.0F - 32.0F) + 435.0F), Math.round(PA_mainLabel_Y * PCM + 260.0F + 357.0F));
            

            // drawBitmap stretches the whole rotated photo into the 435 by 357 rectangle, whatever
            // its own aspect.
            canvas.drawBitmap(framePhotoBmp, src, dst, null);
            
            underMainPhotoBmp.recycle();
            
            System.gc();
            
            Bitmap underBackPhotoBmp = CommonUtils.getRawBitmap(_context, R.raw.sybirskaya_back_x217_y31_w313_h380);
            
            underBackPhotoBmp = Bitmap.createBitmap(underBackPhotoBmp, 0, 0, underBackPhotoBmp.getWidth(), underBackPhotoBmp.getHeight(), rotateMatrix, true);
            
            src = new Rect(0, 0, underBackPhotoBmp.getWidth(), underBackPhotoBmp.getHeight());
            

            // Same scheme for the back label: left is its pixel x plus width minus 380 and 31, top
            // is its pixel y plus 337, size 380 by 313.
            dst = new Rect(Math.round(PA_backLabel_X * PCM + (PA_backLabel_W * PCM - 380.0F - 31.0F)), Math.round(PA_backLabel_Y * PCM + 337.0F), Math.round(PA_backLabel_X * PCM + (PA_backLabel_W * PCM - 380.0F - 31.0F) + 380.0F), Math.round(PA_backLabel_Y * PCM + 337.0F + 313.0F));
            

            canvas.drawBitmap(underBackPhotoBmp, src, dst, null);
            
            underBackPhotoBmp.recycle();
            
            System.gc();
            if (isFinishing()) {
              return null;
            }
            Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
            

            src = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
            

            dst = new Rect(Math.round(PA_backLabel_X * PCM + (PA_backLabel_W * PCM - 380.0F - 31.0F)), Math.round(PA_backLabel_Y * PCM + 337.0F), Math.round(PA_backLabel_X * PCM + (PA_backLabel_W * PCM - 380.0F - 31.0F) + 380.0F), Math.round(PA_backLabel_Y * PCM + 337.0F + 313.0F));
            

            // The same photo is drawn a second time into the back-label window; it is recycled
            // only after this second use.
            canvas.drawBitmap(framePhotoBmp, src, dst, null);
            
            framePhotoBmp.recycle();
            System.gc();
            
            Bitmap _x0_y0_w750_h500_bmp = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
            
            Bitmap mainLabelBmp = Bitmap.createBitmap(_x0_y0_w750_h500_bmp, 0, 0, _x0_y0_w750_h500_bmp.getWidth(), _x0_y0_w750_h500_bmp.getHeight(), rotateMatrix, true);
            
            src = new Rect(0, 0, mainLabelBmp.getWidth(), mainLabelBmp.getHeight());
            

            // Main label art is rotated and stretched over the whole main label rectangle,
            // mainLabel_W by mainLabel_H times PCM.
            dst = new Rect(Math.round(PA_mainLabel_X * PCM), Math.round(PA_mainLabel_Y * PCM), Math.round(PA_mainLabel_X * PCM + PA_mainLabel_W * PCM), Math.round(PA_mainLabel_Y * PCM + PA_mainLabel_H * PCM));
            

            canvas.drawBitmap(mainLabelBmp, src, dst, null);
            
            _x0_y0_w750_h500_bmp.recycle();
            mainLabelBmp.recycle();
            System.gc();
            
            // Unlike the other art, the back label bitmap is drawn without the rotation.
            Bitmap backLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceBackLabel);
            
            src = new Rect(0, 0, backLabelBmp.getWidth(), backLabelBmp.getHeight());
            

            dst = new Rect(Math.round(PA_backLabel_X * PCM), Math.round(PA_backLabel_Y * PCM), Math.round(PA_backLabel_X * PCM + PA_backLabel_W * PCM), Math.round(PA_backLabel_Y * PCM + PA_backLabel_H * PCM));
            

            canvas.drawBitmap(backLabelBmp, src, dst, null);
            
            backLabelBmp.recycle();
            System.gc();
            
            // Copies are offset so PA_wishingsInRect keeps its label-relative positions; the
            // offsets are in label units, not pixels.
            TIR[] wishs = TIR.cloneArray(PA_wishingsInRect);
            for (TIR wish : wishs)
            {
              wish.translateX += PA_backLabel_X;
              wish.translateY += PA_backLabel_Y;
            }
            DrawUtils.drawTIRs(_context, canvas, wishs);
            if (isFinishing()) {
              return null;
            }
            Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
            

            Bitmap littleLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceLittleLabel);
            
            littleLabelBmp = Bitmap.createBitmap(littleLabelBmp, 0, 0, littleLabelBmp.getWidth(), littleLabelBmp.getHeight(), rotateMatrix, true);
            
            src = new Rect(0, 0, littleLabelBmp.getWidth(), littleLabelBmp.getHeight());
            

            dst = new Rect(Math.round(PA_littleLabel_X * PCM), Math.round(PA_littleLabel_Y * PCM), Math.round(PA_littleLabel_X * PCM + PA_littleLabel_W * PCM), Math.round(PA_littleLabel_Y * PCM + PA_littleLabel_H * PCM));
            

            canvas.drawBitmap(littleLabelBmp, src, dst, null);
            
            littleLabelBmp.recycle();
            
            System.gc();
            

            // Titles and the first letter are drawn last so they sit above all art; their Draw
            // arrays already carry the label offsets.
            DrawUtils.drawTOPs(_context, canvas, PA_titleMainDraw);
            

            DrawUtils.drawTOPs(_context, canvas, PA_titleBackDraw);
            

            DrawUtils.drawTOPs(_context, canvas, PA_firstLetterDraw);
            

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTextSize(20.0F);
            paint.setColor(Color.BLACK);
            // Fixed pixel position and 20-pixel size, not scaled by PCM.
            canvas.drawText(_context.getResources().getString(R.string.adv_text), 126.0F, 1215.0F, paint);
            
            saveBitmap(bmp);
            
            bmp.recycle();
            
            System.gc();
            Bundle bundle = new Bundle();
            
            // Result holds the first main title's text and the availability flag.
            bundle.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
            bundle.putBoolean("PRM_IS_AVAILABLE", PsLabelActivity.this.PA_isAvailable);
            
            return bundle;
          }
          return null;
        }
      };
      getARGBarrayFromBuffer(this.PA_cookie, task);
    }
  }
  
  private Bitmap x0_y0_w750_h500_bmp;
  private Bitmap x260_y32_w357_h435_bmp;
  private double videoScaleRelative;
  private boolean mRecycled;
  private int displayW;
  private int displayH;
  
  public Label_0(Context context, DisplayMetrics dMet, Camera.Size videoSize, Runnable removeViews)
  {
    super(context, removeViews);
    
    // The class name tag is also copied into every text template below.
    this.P_tag = getClass().toString();
    
    this.P_takePictureActivity = PsLabelActivity.class;
    
    this.P_maxMainTitleTextSize = 1.1F;
    
    this.P_mainLabel_X = 2.0F;
    
    this.P_mainLabel_Y = 6.8F;
    
    this.P_mainLabel_W = 7.9365F;
    
    this.P_mainLabel_H = 11.9048F;
    
    this.P_rawResourceMainLabel = R.raw.sybirskaya_x0_y0_w750_h500;
    
    this.P_titleMainLabel_X = 1.6413F;
    this.P_titleMainLabel_Y = 1.5397F;
    
    // Two copies of the main title; the second is the first shifted by 0.01 in x and y.
    this.P_titleMain = new TOP[2];
    

    this.P_titleMain[0] = new TOP();
    this.P_titleMain[0].x0 = 0.0F;
    this.P_titleMain[0].y0 = 0.0F;
    this.P_titleMain[0].x1 = 1.4603F;
    this.P_titleMain[0].y1 = this.P_titleMain[0].y0;
    this.P_titleMain[0].x2 = 2.9206F;
    this.P_titleMain[0].y2 = this.P_titleMain[0].y0;
    this.P_titleMain[0].x3 = 4.381F;
    this.P_titleMain[0].y3 = this.P_titleMain[0].y0;
    
    this.P_titleMain[0].typeface = "Allegretto-Script-One.ttf";
    this.P_titleMain[0].color = 0xFF202020;
    this.P_titleMain[0].translateX = this.P_titleMainLabel_X;
    this.P_titleMain[0].translateY = this.P_titleMainLabel_Y;
    this.P_titleMain[0].scalePathText = 1.0F;
    

    // Positions are in label units; scalePathTextTranslate = PCM converts them to pixels.
    this.P_titleMain[0].scalePathTextTranslate = PCM;
    
    this.P_titleMain[0].scaleFontX = 1.0F;
    this.P_titleMain[0].scale = 1.0F;
    this.P_titleMain[0].scaleText = 1.0F;
    this.P_titleMain[0].alignment = DrawUtils.ALIGN_CENTER;
    
    this.P_titleMain[0].tag = this.P_tag;
    

    this.P_titleMain[1] = new TOP(this.P_titleMain[0]);
    this.P_titleMain[1].translateX += 0.01F;
    this.P_titleMain[1].translateY += 0.01F;
    
    // Draw copies add the main label origin: title x 1.6413 + 2.0 = 3.6413, y 1.5397 + 6.8 =
    // 8.3397.
    this.P_titleMainDraw = TOP.cloneArray(this.P_titleMain);
    for (TOP top : this.P_titleMainDraw)
    {
      top.translateX += this.P_mainLabel_X;
      top.translateY += this.P_mainLabel_Y;
    }
    this.P_backLabel_X = 11.0F;
    this.P_backLabel_Y = 7.72F;
    this.P_backLabel_W = 6.9365F;
    this.P_backLabel_H = 10.9524F;
    
    this.P_rawResourceBackLabel = R.raw.sybirskaya_back_x0_y0_h690_w437;
    
    float sc = 0.75F;
    this.P_titleBackLabel_X = 1.7F;
    this.P_titleBackLabel_Y = 3.35F;
    
    // The back title reuses the main title's shape at 0.75 scale. Both copies get the same
    // translate, so the 0.01 offset is not kept here. Adding the back label origin later gives 1.7
    // + 11.0 = 12.7 and 3.35 + 7.72 = 11.07.
    this.P_titleBack = TOP.cloneArray(this.P_titleMain);
    for (TOP title : this.P_titleBack)
    {
      title.scalePathText *= sc;
      title.translateX = this.P_titleBackLabel_X;
      title.translateY = this.P_titleBackLabel_Y;
    }
    this.P_titleBackDraw = TOP.cloneArray(this.P_titleBack);
    for (TOP top : this.P_titleBackDraw)
    {
      top.translateX += this.P_backLabel_X;
      top.translateY += this.P_backLabel_Y;
      Logger.e("top.translateX = " + top.translateX);
      Logger.e("top.translateY = " + top.translateY);
    }
    this.P_littleLabel_X = 2.0F;
    this.P_littleLabel_Y = 1.5F;
    this.P_littleLabel_W = 7.9365F;
    this.P_littleLabel_H = 3.5238F;
    
    this.P_rawResourceLittleLabel = R.raw.sybirskaya_little_x0_y0_w222_h500;
    
    this.P_firstLetterLabel_X = 2.6F;
    this.P_firstLetterLabel_Y = 2.6F;
    
    this.P_firstLetter = new TOP[2];
    
    this.P_firstLetter[0] = new TOP();
    this.P_firstLetter[0].x0 = 0.0F;
    this.P_firstLetter[0].y0 = 0.0F;
    this.P_firstLetter[0].x1 = 0.6667F;
    this.P_firstLetter[0].y1 = this.P_firstLetter[0].y0;
    this.P_firstLetter[0].x2 = 1.3334F;
    this.P_firstLetter[0].y2 = this.P_firstLetter[0].y0;
    this.P_firstLetter[0].x3 = 2.0F;
    this.P_firstLetter[0].y3 = this.P_firstLetter[0].y0;
    
    this.P_firstLetter[0].typeface = "Allegretto-Script-One.ttf";
    this.P_firstLetter[0].color = 0xFF202020;
    this.P_firstLetter[0].translateX = this.P_firstLetterLabel_X;
    this.P_firstLetter[0].translateY = this.P_firstLetterLabel_Y;
    this.P_firstLetter[0].scalePathText = 1.0F;
    

    this.P_firstLetter[0].scalePathTextTranslate = PCM;
    

    this.P_firstLetter[0].fontSize = 1.1429F;
    

    this.P_firstLetter[0].scaleFontX = 1.0F;
    this.P_firstLetter[0].scale = 1.0F;
    this.P_firstLetter[0].scaleText = 1.0F;
    this.P_firstLetter[0].alignment = DrawUtils.ALIGN_CENTER;
    
    this.P_firstLetter[0].tag = this.P_tag;
    
    // The copy is taken before the shift, so here entry 0 is the shifted one (4.61, 4.11 after the
    // little label offset) and entry 1 keeps 4.6, 4.1.
    this.P_firstLetter[1] = new TOP(this.P_firstLetter[0]);
    

    this.P_firstLetter[0].translateX += 0.01F;
    this.P_firstLetter[0].translateY += 0.01F;
    
    this.P_firstLetterDraw = TOP.cloneArray(this.P_firstLetter);
    for (TOP top : this.P_firstLetterDraw)
    {
      top.translateX += this.P_littleLabel_X;
      top.translateY += this.P_littleLabel_Y;
    }
    this.P_wishingsInRect = new TIR[1];
    this.P_wishingsInRect[0] = new TIR();
    // Empty placeholder; setWishings below supplies the text.
    this.P_wishingsInRect[0].text = "";
    this.P_wishingsInRect[0].width = 5.7362F;
    this.P_wishingsInRect[0].maxHeight = 2.2F;
    this.P_wishingsInRect[0].translateX = 0.6F;
    this.P_wishingsInRect[0].translateY = 0.6F;
    this.P_wishingsInRect[0].scaleText = 1.0F;
    this.P_wishingsInRect[0].scaleRectTextTranslate = PCM;
    this.P_wishingsInRect[0].color = 0xFF202020;
    this.P_wishingsInRect[0].fontSize = 0.5397F;
    this.P_wishingsInRect[0].typeface = "Allegretto-Script-One.ttf";
    
    this.P_wishingsInRect[0].scaleFontX = 1.0F;
    this.P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
    this.P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
    this.P_wishingsInRect[0].scale = 1.0F;
    this.P_wishingsInRect[0].tag = this.P_tag;
    

    this.mRecycled = false;
    
    this.displayW = dMet.widthPixels;
    this.displayH = dMet.heightPixels;
    // A null size falls back to 1 by 1, so the scale math below needs no null check. It gives
    // videoScaleRelative 1/750, and vW and vH become 0.
    if (videoSize != null)
    {
      this.cameraVideoFull_W = videoSize.width;
      this.cameraVideoFull_H = videoSize.height;
    }
    else
    {
      this.cameraVideoFull_W = 1;
      this.cameraVideoFull_H = 1;
    }
    Logger.e("Label_0", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
    
    this.x0_y0_w750_h500_bmp = CommonUtils.getRawBitmap(context, R.raw.sybirskaya_x0_y0_w750_h500);
    int w = this.x0_y0_w750_h500_bmp.getWidth();
    int h = this.x0_y0_w750_h500_bmp.getHeight();
    Logger.e("w=" + w + " h=" + h);
    Logger.e("displayW=" + this.displayW + " displayH=" + this.displayH);
    
    // Example: a 1080 by 1920 display and a 750 by 500 bitmap give min(1.44, 3.84) = 1.44. That
    // yields bpW 1080, bpH 720, bpX 0 and bpY 600.
    this.displayBitmapScaleReal = Math.min((double)this.displayW / w, (double)this.displayH / h);
    
    // Both relative scales use the fixed 750 by 500 reference, not the decoded size. A 1280 by 720
    // video gives min(1.7067, 1.44) = 1.44, so vW = 514 and vH = 626.
    this.videoScaleRelative = Math.min(this.cameraVideoFull_W / 750.0D, this.cameraVideoFull_H / 500.0D);
    double displayScaleRelative = Math.min(this.displayW / 750.0D, this.displayH / 500.0D);
    
    int bpW = (int)(w * this.displayBitmapScaleReal);
    int bpH = (int)(h * this.displayBitmapScaleReal);
    int bpX = (this.displayW - bpW) / 2;
    int bpY = (this.displayH - bpH) / 2;
    Bitmap bmp = Bitmap.createScaledBitmap(this.x0_y0_w750_h500_bmp, bpW, bpH, false);
    
    this.x260_y32_w357_h435_bmp = CommonUtils.getRawBitmap(context, R.raw.sybirskaya_x260_y32_w357_h435);
    w = this.x260_y32_w357_h435_bmp.getWidth();
    h = this.x260_y32_w357_h435_bmp.getHeight();
    int apW = (int)(w * this.displayBitmapScaleReal);
    int apH = (int)(h * this.displayBitmapScaleReal);
    

    this.apBmp = Bitmap.createScaledBitmap(this.x260_y32_w357_h435_bmp, apW, apH, false);
    
    // positions and preview sizes are rounded down to even values
    this.vDisplayX = (int)(260.0D * displayScaleRelative) + bpX >> 1 << 1;
    this.vDisplayY = (int)(32.0D * displayScaleRelative) + bpY >> 1 << 1;
    this.vDisplayW = apW;
    this.vDisplayH = apH;
    this.vW = (int)(357.0D * this.videoScaleRelative) >> 1 << 1;
    this.vH = (int)(435.0D * this.videoScaleRelative) >> 1 << 1;
    

    // setTitle also fills the first-letter texts, so it must run after the P_firstLetter arrays
    // are built.
    setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
    
    setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));
    

    // The label's height is paired with display width and its width with display height, matching
    // the rotated label on screen.
    this.m_topView = new TopView_0(context, bmp, bpX, bpY, Math.min(this.displayW / (this.P_mainLabel_H * PCM), this.displayH / (this.P_mainLabel_W * PCM)), this, this.vDisplayX, this.vDisplayY, this.vDisplayW, this.vDisplayH, this.P_titleMain);
    

    System.gc();
  }
  
  /**
   * Each bitmap is null-checked before recycling; the flag is set only after all are freed.
   */
  @Override
  public void recycle()
  {
    if (this.apBmp != null) {
      this.apBmp.recycle();
    }
    if (this.x0_y0_w750_h500_bmp != null) {
      this.x0_y0_w750_h500_bmp.recycle();
    }
    if (this.x260_y32_w357_h435_bmp != null) {
      this.x260_y32_w357_h435_bmp.recycle();
    }
    if (this.m_topView != null) {
      this.m_topView.recycle();
    }
    System.gc();
    this.mRecycled = true;
  }
  

  /**
   * Trims and upper-cases the first character: "  anna " gives "Anna". Empty or all-space text
   * makes substring throw.
   */
  @Override
  public String modifyMainTitleText(String text)
  {
    String s = text.trim();
    return s.substring(0, 1).toUpperCase() + s.substring(1, s.length());
  }
  

  @Override
  public float getTitleTextSize(TOP top, float maxSize)
  {
    return DrawUtils.getTitleTextSize(this.P_context, top, maxSize, 0.9F);
  }
  

  /**
   * The first letter comes from P_titleMain[0].text as left by super.setTitle, upper-cased in both
   * the template and Draw arrays; empty text makes substring throw.
   */
  @Override
  protected void setTitle(TOP[] tops)
  {
    super.setTitle(tops);
    for (TOP top : this.P_firstLetter)
    {
      top.text = this.P_titleMain[0].text.substring(0, 1).toUpperCase();
    }
    for (TOP top : this.P_firstLetterDraw)
    {
      top.text = this.P_titleMain[0].text.substring(0, 1).toUpperCase();
    }
  }
  

  @Override
  protected void refreshTopViewTexts()
  {
    // Only the main title texts are pushed to the overlay.
    this.m_topView.setTexts(new Object[][] { this.P_titleMain });
  }
  

  @Override
  public int getVideoDisplayFrame_X()
  {
    return this.vDisplayX;
  }
  

  @Override
  public int getVideoDisplayFrame_Y()
  {
    return this.vDisplayY;
  }
  

  @Override
  public int getVideoDisplayFrame_W()
  {
    return this.vDisplayW;
  }
  

  @Override
  public int getVideoDisplayFrame_H()
  {
    return this.vDisplayH;
  }
  

  /**
   * 435 by 357 matches the rectangles the photo is drawn into during composition.
   */
  @Override
  public int getPhotoPixel_W()
  {
    return 435;
  }
  

  @Override
  public int getPhotoPixel_H()
  {
    return 357;
  }
  

  @Override
  public int getPreviewW()
  {
    return this.vW;
  }
  

  @Override
  public int getPreviewH()
  {
    return this.vH;
  }
  

  @Override
  public TopView getTopLabelView()
  {
    return this.m_topView;
  }
  

  @Override
  public Bitmap getUnderPictureBmp()
  {
    return this.apBmp;
  }
  

  /**
   * The under-photo art shares the preview frame's position, so it lines up with the live preview.
   */
  @Override
  public int getUnderPicture_X()
  {
    return this.vDisplayX;
  }
  

  @Override
  public int getUnderPicture_Y()
  {
    return this.vDisplayY;
  }
  

  @Override
  public int getDecodingType()
  {
    return 2;
  }
  

  @Override
  public boolean rotatePicture()
  {
    return true;
  }
  

  @Override
  public boolean isRecycled()
  {
    return this.mRecycled;
  }
}
