/*
 * Builds one photo-label layout, shows it over the camera preview and composes the final picture.
 * The constructor fills the inherited P_ fields with positions and sizes for a main, a back and a
 * little label, in units that are later multiplied by PCM. For each title it makes a Draw copy
 * that adds the label origin to the title's offset. It then fits the main label bitmap to the
 * display and works out the preview frame and its dark red under-picture, and passes these to a
 * TopView_5 that the getters expose. PsLabelActivity's background task later redraws the whole
 * label at output scale onto a square canvas and saves it.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.File;

import org.brivovo.android.photobarxmas.R;

public class Label_5 extends Label {

    private int displayW;
    private int displayH;

    private Bitmap x0_y0_w857_h591_bmp;
    private int cameraVideoFull_W;
    private int cameraVideoFull_H;
    private double displayBitmapScaleReal;
    private double videoScaleRelative;

    private Bitmap apBmp;
    private int apX, apY;
    private int vX, vY;
    private int vW, vH;
    private int vDisplayFrame_W, vDisplayFrame_H;

    private boolean mRecycled;

    public Label_5(Context    context,
                   DisplayMetrics dMet,
                   Camera.Size videoSize,
                   Runnable  removeViews) {
        super(context, removeViews);

        P_tag = getClass().toString();
        P_takePictureActivity = PsLabelActivity.class;
        P_maxMainTitleTextSize = 2.4f;

        //main
        P_mainLabel_X = 0.1f;
        P_mainLabel_Y = 8.8f;
        P_mainLabel_W = 13.6032f;
        P_mainLabel_H = 9.381f;
        P_rawResourceMainLabel = R.raw.christmas2_ex_main_x0_y0_w857_h591_noise_2;

        // main title
        P_titleMainLabel_X = 2.0f;
        P_titleMainLabel_Y = 6.95f;
        // The main title is one text path through four points, from (0,2) through y 0 at x 3.2013
        // and 6.4027 back to (9.604,2). Because y2 and y3 copy y1 and y0, the path is symmetric,
        // with its middle points 2 units higher on the canvas than its ends.
        P_titleMain = new TOP[1];
        P_titleMain[0] = new TOP();

        P_titleMain[0].x0 = 0;
        P_titleMain[0].y0 = 2f;
        P_titleMain[0].x1 = 3.2013f;
        P_titleMain[0].y1 = 0f;
        P_titleMain[0].x2 = 6.4027f;
        P_titleMain[0].y2 = P_titleMain[0].y1;
        P_titleMain[0].x3 = 9.604f;
        P_titleMain[0].y3 = P_titleMain[0].y0;
        P_titleMain[0].typeface = "Arsis.ttf";
        P_titleMain[0].color = 0xff202020;
        P_titleMain[0].translateX = P_titleMainLabel_X;
        P_titleMain[0].translateY = P_titleMainLabel_Y;
        P_titleMain[0].scalePathText = 1.0f;
        P_titleMain[0].scalePathTextTranslate = PCM;
        P_titleMain[0].scaleFontX = 1.0f;
        P_titleMain[0].scale = 1f;
        P_titleMain[0].scaleText = 1f;
        P_titleMain[0].alignment = DrawUtils.ALIGN_CENTER;
        P_titleMain[0].tag = P_tag;

        // Title offsets are relative to their label, and the Draw array adds the label origin for
        // drawing on the full canvas, e.g. 2.0+0.1=2.1 across and 6.95+8.8=15.75 down.
        P_titleMainDraw = TOP.cloneArray(P_titleMain);
        for (TOP top : P_titleMainDraw) {
            top.translateX += P_mainLabel_X;
            top.translateY += P_mainLabel_Y;
        }

        //back
        P_backLabel_X = 14f;
        P_backLabel_Y = 9.4f;
        P_backLabel_W = 5.873f;
        P_backLabel_H = 8.3968f;
        P_rawResourceBackLabel = R.raw.christmas2_back_x0_y0_w370_h529;
        // back title
        P_titleBackLabel_X = 0.1f;
        P_titleBackLabel_Y = 1.05f;
        // The back title reuses the main title but puts its middle points at y 0.4, so the rise
        // shrinks from 2 to 1.6 units, and its path text is scaled to 60%.
        P_titleBack = TOP.cloneArray(P_titleMain);
        for (TOP top : P_titleBack) {
            top.y1 = 0.4f;
            top.y2 = 0.4f;
            top.scalePathText *= 0.6f;
            top.translateX = P_titleBackLabel_X;
            top.translateY = P_titleBackLabel_Y;
        }
        // Absolute back title position: 0.1+14=14.1 across and 1.05+9.4=10.45 down.
        P_titleBackDraw = TOP.cloneArray(P_titleBack);
        for (TOP top : P_titleBackDraw) {
            top.translateX += P_backLabel_X;
            top.translateY += P_backLabel_Y;
            Logger.e("top.translateX = " + top.translateX);
            Logger.e("top.translateY = " + top.translateY);
        }

        //little
        P_littleLabel_X = 1.0f;
        P_littleLabel_Y = 0.2f;
        P_littleLabel_W = 18.0317f;
        P_littleLabel_H = 7.4921f;
        P_rawResourceLittleLabel = R.raw.christmas2_ex_little_x0_y0_w1136_h472;
        // little title
        float littleScale = 0.45f;
        // from front title
        P_titleLittleLabel_X = (P_littleLabel_W - P_titleMain[0].x3 * littleScale) / 2f - 0.25f;
        P_titleLittleLabel_Y = 6.3f;
        // Index 1 is the gold title. Index 0 stays null through the loop, which the null check
        // skips, and is then set to a black copy offset by 0.04 in both axes, placed before the
        // gold entry.
        P_titleLittle = new TOP[2];
        P_titleLittle[1] = TOP.cloneArray(P_titleMain)[0];
        for (TOP top : P_titleLittle) {
            if (top != null) {
                // y1 goes from 0 to 0.4 and y2 follows it, so the little title has the same
                // flatter rise as the back title.
                top.y1 += 0.4f;
                top.y2 = top.y1;
                top.scalePathText *= littleScale;
                top.color = 0xFFE5CE7F;
                top.translateX = P_titleLittleLabel_X;
                top.translateY = P_titleLittleLabel_Y;
            }
        }
        P_titleLittle[0] = new TOP(P_titleLittle[1]);
        P_titleLittle[0].color = 0xFF000000;
        P_titleLittle[0].translateY += 0.04f;
        P_titleLittle[0].translateX += 0.04f;
        // Absolute little title position adds the little label origin (1.0, 0.2).
        P_titleLittleDraw = TOP.cloneArray(P_titleLittle);
        for (TOP top : P_titleLittleDraw) {
            top.translateX += P_littleLabel_X;
            top.translateY += P_littleLabel_Y;
        }

        // One wishings text box, 5.073 units wide and at most 3.492 tall, offset from the back
        // label origin. Its text starts empty.
        P_wishingsInRect = new TIR[1];
        P_wishingsInRect[0] = new TIR();
        P_wishingsInRect[0].text = "";
        P_wishingsInRect[0].width = 5.073f;
        P_wishingsInRect[0].maxHeight = 3.492f;
        P_wishingsInRect[0].translateX = 0.4f;
        P_wishingsInRect[0].translateY = 4.2f;
        P_wishingsInRect[0].scaleText = 1f;
        P_wishingsInRect[0].scaleRectTextTranslate = PCM;
        P_wishingsInRect[0].color = 0xff202020;
        P_wishingsInRect[0].fontSize = 0.5397f;
        P_wishingsInRect[0].typeface = "Allegretto-Script-One.ttf";
        P_wishingsInRect[0].scaleFontX = 1.0f;
        P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
        P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
        P_wishingsInRect[0].scale = 1f;
        P_wishingsInRect[0].tag = P_tag;

        mRecycled = false;

        displayW = dMet.widthPixels;
        displayH = dMet.heightPixels;
        // A null size falls back to 1x1; the scales are then tiny and vW and vH come out as 0.
        if (videoSize != null) {
            cameraVideoFull_W = videoSize.width;
            cameraVideoFull_H = videoSize.height;
        } else {
            cameraVideoFull_W = 1;
            cameraVideoFull_H = 1;
        }

        /*Large bitmaps */
        Logger.e("Label_5", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
        // The main label raster is loaded as a full bitmap only to fit it to the display. recycle
        // releases it later.
        x0_y0_w857_h591_bmp = CommonUtils.getRawBitmap(context, R.raw.christmas2_ex_main_x0_y0_w857_h591_noise_2);
        Logger.e(x0_y0_w857_h591_bmp.getWidth() + " " + x0_y0_w857_h591_bmp.getHeight());


        // The smaller of the two ratios keeps the aspect and fits the whole bitmap on screen. The
        // other axis is left with margins, which bpX and bpY split evenly.
        displayBitmapScaleReal = Math.min(  (double) displayW / x0_y0_w857_h591_bmp.getWidth(),
                (double) displayH / x0_y0_w857_h591_bmp.getHeight() );
        // Camera pixels per layout unit, in the same form as displayScaleRelative: a 1280x720 size
        // gives min(1280/136.04, 720/93.81) = min(9.409, 7.675) = 7.675.
        videoScaleRelative = Math.min(  cameraVideoFull_W / 136.04,
                cameraVideoFull_H / 93.81 );
        double displayScaleRelative = Math.min(  displayW / 136.04,
                displayH / 93.81 );
        // Sizes are truncated to whole pixels. Halving the leftover width and height centres the
        // scaled bitmap on the display.
        int bpW = (int) (x0_y0_w857_h591_bmp.getWidth() * displayBitmapScaleReal);
        int bpH = (int) (x0_y0_w857_h591_bmp.getHeight() * displayBitmapScaleReal);
        int bpX = (displayW - bpW) / 2;
        int bpY = (displayH - bpH) / 2;
        Bitmap bmp = Bitmap.createScaledBitmap(x0_y0_w857_h591_bmp, bpW, bpH, false);

        // 104.61 and 50.5 - video frame W and H
        apBmp = Bitmap.createBitmap((int)(104.61d * displayScaleRelative), (int)(50.5d * displayScaleRelative), Bitmap.Config.RGB_565);

        // The under-picture is a solid dark red RGB_565 frame the size of the video frame in
        // display pixels, e.g. 802x387 on a 1280x720 display (scale 7.675).
        Canvas canvas = new Canvas(apBmp);
        canvas.drawColor(0xFF7B0000);


        // The frame sits 15.5 by 6.5 layout units into the main label, plus the centring margin of
        // the displayed bitmap.
        apX = (int) (15.5d * displayScaleRelative) + bpX;
        apY = (int) (6.5d * displayScaleRelative) + bpY;
        // >>1<<1 clears the lowest bit, which rounds these non-negative values down to even, e.g.
        // 387 becomes 386. apX and apY keep the unrounded values, so they can differ from vX and
        // vY by one pixel.
        vX = ((int) (15.5d * displayScaleRelative) + bpX) >> 1 << 1;
        vY = ((int) (6.5d * displayScaleRelative) + bpY) >> 1 << 1;
        // Preview size is measured in camera pixels, not display pixels, and is also forced even.
        // A 1280x720 camera gives 802x386.
        vW = (int) (104.61d * videoScaleRelative) >> 1 << 1;
        vH = (int) (50.5d * videoScaleRelative) >> 1 << 1;
        // Frame size on the display is left unrounded and equals the apBmp dimensions.
        vDisplayFrame_W = (int) (104.61d * displayScaleRelative);
        vDisplayFrame_H = (int) (50.5d * displayScaleRelative);

        /*Create 'TIR', 'TOPs' by default */
        setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
        setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));

        // The view's scale fits the main label, P_mainLabel_W by P_mainLabel_H times PCM, to the
        // display by the smaller ratio. It receives the scaled bitmap with its centring offset and
        // the even-rounded video frame.
        m_topView = new TopView_5(context, bmp, bpX, bpY,
                Math.min(displayW / (P_mainLabel_W * PCM),
                        displayH / (P_mainLabel_H * PCM)), this,
                vX, vY,
                vDisplayFrame_W, vDisplayFrame_H,
                P_titleMain);

        // Only asks the runtime to collect the large temporary bitmaps. It may do nothing.
        System.gc();
    }

    /**
     * mRecycled is set only after every bitmap is released.
     */
    @Override
    public synchronized void recycle() {
        // Each release is null-checked, so recycle works even if a field was never assigned.
        if (apBmp != null)
            apBmp.recycle();
        if (x0_y0_w857_h591_bmp != null)
            x0_y0_w857_h591_bmp.recycle();
        if (m_topView != null)
            m_topView.recycle();

        System.gc();
        mRecycled = true;
    }

    @Override
    protected void refreshTopViewTexts() {
        // The main title array is passed as the single row of the texts table.
        m_topView.setTexts(new Object[][]{P_titleMain});
    }

    @Override
    public int getVideoDisplayFrame_X() {
        // Even-rounded X of the preview frame on the display, as set in the constructor.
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
        // Fixed photo size, the same 659x318 used for the photo rectangle on the main label when
        // composing.
        return 659;
    }

    @Override
    public int getPhotoPixel_H() {
        return 318;
    }

    @Override
    public int getPreviewW() {
        // Preview width in camera pixels, forced even in the constructor. It is 0 when no camera
        // size was given.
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
        // Shared dark red frame, released by recycle. Callers must not use it after that.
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
        return 7;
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
        // Availability is whatever checkPurchase reports.
        return checkPurchase();
    }

    @Override
    public String modifyMainTitleText(String text) {

        // Requires at least one non-blank character, because substring(0, 1) on an empty trimmed
        // string throws. Only the first character is upper-cased, e.g. "  merry xmas " becomes
        // "Merry xmas".
        text = text.trim();
        return (text.substring(0, 1).toUpperCase() + text.substring(1, text.length()));
    }

    @Override
    public float getTitleTextSize(TOP topText, float initialTextSize) {
        // Delegates to the shared sizing with this layout's factor of 0.90.
        return DrawUtils.getTitleTextSize(P_context, topText, initialTextSize, 0.90f);
    }

    /**
     * Composes the printable label off the UI thread from the captured pixel array and the PA_
     * layout values.
     */
    public static class PsLabelActivity extends ProcessLabelActivity {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The task is built here and handed to getARGBarrayFromBuffer at the end of onCreate.
            ComposeLabelAsyncTask composeLabelAsyncTask = new ComposeLabelAsyncTask(this, _title) {

                @Override
                protected Bundle doInBackground(Object... pData) {
                    // When the activity is finishing, nothing is composed and null is returned.
                    if (!isFinishing()) {
                        Context _context = getApplicationContext();

                        Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

                        Typeface tF = Typeface.createFromAsset(_context.getAssets(), "Arsis.ttf");

                        float pcm = Label.PCM;

                        int[] _argb = (int[]) pData[0];

                        // Turns the raw ARGB array into a bitmap of P_photo_argb_W by
                        // P_photo_argb_H.
                        Bitmap framePhotoBmp = Bitmap.createBitmap(_argb, P_photo_argb_W, P_photo_argb_H, Bitmap.Config.ARGB_8888);
                        // Front camera frames are mirrored so the saved photo matches the mirrored
                        // view the user saw.
                        if (_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {

                            // A scale of -1 on x flips the image left to right. createBitmap with
                            // the matrix keeps the result at the same size, with filtering on.
                            float[] mirrorYData = {-1, 0, 0,
                                    0, 1, 0, 0, 0, 1};
                            Matrix mMatrix = new Matrix();
                            Matrix mirrorY = new Matrix();
                            mirrorY.setValues(mirrorYData);
                            mMatrix.postConcat(mirrorY);
                            framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight(), mMatrix, true);
                        }

                        /*Delete all files from the app's files directory */
                        for (String fName : _context.fileList()) {
                            // Deletes every file that fileList reports. A failed delete is only
                            // logged as false, and composition carries on.
                            String path = _context.getFilesDir().getAbsolutePath() + File.separator + fName;
                            boolean isDeleted = new File(path).delete();
                            Logger.e("", "path: " + path + " " + isDeleted);
                        }

                        _argb = null;
                        System.gc();

                        Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

                        Bitmap bmp;

                        // The output canvas is a white square of 20 by 20 layout units. Every
                        // label, and the footer at 19.3, falls inside it.
                        bmp = Bitmap.createBitmap(Math.round(20f * pcm), Math.round(20f * pcm), Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bmp);
                        canvas.drawColor(0xFFFFFFFF);

                        // A 659x318 dark red block, the same colour as the preview under-picture,
                        // is laid down first in both photo rectangles.
                        Bitmap _apBmp = Bitmap.createBitmap(659, 318, Bitmap.Config.RGB_565);
                        Canvas canvasApBmp = new Canvas(_apBmp);
                        canvasApBmp.drawColor(0xFF7B0000);
                        Rect src = new Rect(0, 0, _apBmp.getWidth(), _apBmp.getHeight());
                        // The main photo rectangle starts 98 and 41 pixels inside the main label
                        // origin and is 659x318.
                        Rect dst = new Rect((int) (PA_mainLabel_X * PCM + 98),
                                (int) (PA_mainLabel_Y * PCM + 41),
                                (int) (PA_mainLabel_X * PCM + 98 + 659),
                                (int) (PA_mainLabel_Y * PCM + 41 + 318));
                        canvas.drawBitmap(_apBmp, src, dst, null);

                        // The back label gets a smaller copy, 306x147, about 0.46 of the main
                        // rectangle in each axis.
                        Rect dstBack = new Rect((int) (PA_backLabel_X * PCM + 32),
                                (int) (PA_backLabel_Y * PCM + 117),
                                (int) (PA_backLabel_X * PCM + 32 + 306),
                                (int) (PA_backLabel_Y * PCM + 117 + 147));
                        canvas.drawBitmap(_apBmp, src, dstBack, null);
                        _apBmp.recycle();
                        System.gc();

                        Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

                        // The whole photo is stretched into each rectangle regardless of its own
                        // size, on top of the red block.
                        Rect srcPhoto = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
                        dst = new Rect((int) (PA_mainLabel_X * PCM + 98),
                                (int) (PA_mainLabel_Y * PCM + 41),
                                (int) (PA_mainLabel_X * PCM + 98 + 659),
                                (int) (PA_mainLabel_Y * PCM + 41 + 318));
                        canvas.drawBitmap(framePhotoBmp, srcPhoto, dst, null);

                        dstBack = new Rect((int) (PA_backLabel_X * PCM + 32),
                                (int) (PA_backLabel_Y * PCM + 117),
                                (int) (PA_backLabel_X * PCM + 32 + 306),
                                (int) (PA_backLabel_Y * PCM + 117 + 147));
                        canvas.drawBitmap(framePhotoBmp, srcPhoto, dstBack, null);
                        framePhotoBmp.recycle();
                        System.gc();

                        // The label artwork is drawn after the photo so it is painted over it, and
                        // the main title is drawn after the artwork.
                        Bitmap mainLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
                        src = new Rect(0, 0, mainLabelBmp.getWidth(), mainLabelBmp.getHeight());
                        dst = new Rect(Math.round(PA_mainLabel_X * PCM),
                                Math.round(PA_mainLabel_Y * PCM),
                                Math.round(PA_mainLabel_X * PCM + PA_mainLabel_W * PCM),
                                Math.round(PA_mainLabel_Y * PCM + PA_mainLabel_H * PCM));
                        canvas.drawBitmap(mainLabelBmp, src, dst, null);
                        mainLabelBmp.recycle();
                        System.gc();
                        DrawUtils.drawTOPs(_context, canvas, PA_titleMainDraw);

                        Bitmap backLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceBackLabel);
                        src = new Rect(0, 0, backLabelBmp.getWidth(), backLabelBmp.getHeight());
                        dst = new Rect(Math.round(PA_backLabel_X * PCM),
                                Math.round(PA_backLabel_Y * PCM),
                                Math.round(PA_backLabel_X * PCM + PA_backLabel_W * PCM),
                                Math.round(PA_backLabel_Y * PCM + PA_backLabel_H * PCM));
                        canvas.drawBitmap(backLabelBmp, src, dst, null);
                        backLabelBmp.recycle();
                        System.gc();
                        DrawUtils.drawTOPs(_context, canvas, PA_titleBackDraw);


                        // Wishings offsets are relative to the back label, so the back label
                        // origin is added to the array returned by cloneArray rather than to
                        // PA_wishingsInRect.
                        TIR[] newTir = TIR.cloneArray(PA_wishingsInRect);
                        for (TIR aTir : newTir) {
                            aTir.translateX += PA_backLabel_X;
                            aTir.translateY += PA_backLabel_Y;
                        }
                        DrawUtils.drawTIRs(_context, canvas, newTir);

                        // The little label goes at the top of the canvas, followed by its shadow
                        // and gold title.
                        Bitmap littleBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceLittleLabel);
                        src = new Rect(0, 0, littleBmp.getWidth(), littleBmp.getHeight());
                        dst = new Rect(Math.round(PA_littleLabel_X * PCM), Math.round(PA_littleLabel_Y * PCM),
                                Math.round(PA_littleLabel_X * PCM + PA_littleLabel_W * PCM),
                                Math.round(PA_littleLabel_Y * PCM + PA_littleLabel_H * PCM));
                        canvas.drawBitmap(littleBmp, src, dst, null);
                        littleBmp.recycle();
                        DrawUtils.drawTOPs(_context, canvas, PA_titleLittleDraw);


                        // Footer text in black at 0.33 units, placed at y 19.3, below the main
                        // label's bottom edge at 8.8+9.381=18.181.
                        Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        paint.setTextSize((int) (0.33 * pcm));
                        paint.setColor(0xFF000000);
                        canvas.drawText(_context.getResources().getString(R.string.adv_text), (int) (1.0f * pcm), (int) (19.3 * pcm), paint);

                        Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

                        // The canvas bitmap is saved before it is recycled. The recycle must stay
                        // after saveBitmap.
                        saveBitmap(bmp);
                        bmp.recycle();
                        System.gc();

                        // The result carries the drawn main title text and the availability flag.
                        Bundle bundle = new Bundle();
                        bundle.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
                        bundle.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);

                        return bundle;

                    }
                    return null;
                }
            };
            // The task is handed over together with PA_cookie. The pixel array reaches
            // doInBackground as pData[0].
            getARGBarrayFromBuffer(PA_cookie, composeLabelAsyncTask);

        }
    }
}
