/*
 * Configures one label layout for the camera screen and builds the final composite picture for it.
 * The constructor fills the inherited P_ layout fields: label positions and sizes, title and
 * wishing text blocks, and raw bitmap resources. It then scales the main label bitmap to fit the
 * display, centres it, and derives the under-picture bitmap, the on-screen video frame and the
 * preview size that the getters report. The nested activity runs a ComposeLabelAsyncTask whose
 * background step turns an ARGB array into a bitmap, rotates it and paints several layers onto a
 * square canvas before saving it: backgrounds, the photo twice, label overlays, titles, wishings
 * and a text line. recycle() releases the bitmaps held by the label and its top view and sets the
 * flag that isRecycled() reports.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.io.File;

import org.brivovo.android.photobarxmas.R;

public class Label_7 extends Label {
    /**
     * Set only by recycle() and returned by isRecycled().
     */
    private boolean mRecycled;
    private int displayW;
    private int displayH;
    private int cameraVideoFull_W;
    private int cameraVideoFull_H;
    private Bitmap mainLabelBmp;
    /**
     * Fit-inside factor from the decoded main label bitmap to the display; the under-picture
     * bitmap is scaled by the same factor so both line up.
     */
    private double displayBitmapScaleReal;
    /**
     * Fit-inside factor from the fixed 756x662 reference to the full camera video size; it sizes
     * only the preview (vW, vH), nothing drawn on the display.
     */
    private double videoScaleRelative;
    private Bitmap mainLabelUnderBmp;
    private int apX;
    private int apY;
    private Bitmap apBmp;
    private int vX;
    private int vY;
    private int vW;
    private int vH;
    private int vDisplayFrame_W;
    private int vDisplayFrame_H;

    /**
     * videoSize may be null, in which case the video size falls back to 1x1; the constructor
     * decodes and scales several bitmaps.
     */
    public Label_7(Context context, DisplayMetrics dMet, Camera.Size videoSize, Runnable removeViews) {
        super(context, removeViews);
        P_tag = getClass().toString();
        P_takePictureActivity = PsLabelActivity.class;
        P_maxMainTitleTextSize = 1.1f;

        /* -------------------------------------------------------------------------------------
         *
         * MAIN
         *
         * -----------------------------------------------------------------------------------*/
        P_mainLabel_X = 0.8f;
        P_mainLabel_Y = 5.5f;
        P_mainLabel_W = 10.5f;
        P_mainLabel_H = 12.0f;
        P_rawResourceMainLabel = R.raw.wine_main_x0_y0_w756_h662_5;

        // MAIN LABEL TITLES
        P_titleMainLabel_X = 0.0f;
        P_titleMainLabel_Y = 10.0f;

        // One title line whose four points all share y0 and run from x 0.0 to 10.5, which equals
        // P_mainLabel_W.
        P_titleMain = new TOP[1];
        P_titleMain[0] = new TOP();
        P_titleMain[0].x0 = 0.0f;
        P_titleMain[0].y0 = 0.0f;
        P_titleMain[0].x1 = 3.5f;
        P_titleMain[0].y1 = P_titleMain[0].y0;
        P_titleMain[0].x2 = 7.0f;
        P_titleMain[0].y2 = P_titleMain[0].y0;
        P_titleMain[0].x3 = 10.5f;
        P_titleMain[0].y3 = P_titleMain[0].y0;
        P_titleMain[0].typeface = "Amaznica.ttf";
        P_titleMain[0].color = 0xff901015;

        P_titleMain[0].translateX = P_titleMainLabel_X;
        P_titleMain[0].translateY = P_titleMainLabel_Y;
        P_titleMain[0].scalePathText = 1.0f;
        P_titleMain[0].scalePathTextTranslate = PCM;
        P_titleMain[0].scaleFontX = 1.0f;
        P_titleMain[0].scale = 1.0f;
        P_titleMain[0].scaleText = 1.0f;
        P_titleMain[0].alignment = DrawUtils.ALIGN_CENTER;
        P_titleMain[0].tag = P_tag;

        // P_titleMain keeps label-relative positions for the top view, while the Draw copy is
        // shifted by the label origin for the full composite, e.g. translateY = 10.0 + 5.5 = 15.5.
        P_titleMainDraw = TOP.cloneArray(P_titleMain);
        for (TOP titleMain : P_titleMainDraw) {
            titleMain.translateX += P_mainLabel_X;
            titleMain.translateY += P_mainLabel_Y;
        }

        /* -------------------------------------------------------------------------------------
         *
         * BACK
         *
         * -----------------------------------------------------------------------------------*/
        P_backLabel_X = 12.2f;
        P_backLabel_Y = 6.9105f;
        P_backLabel_W = 7.0f;
        P_backLabel_H = 10.5875f;
        P_rawResourceBackLabel = R.raw.wine_back_x0_y0_w441_h667_3;

        // Ratio of back label width to main label width, 7.0 / 10.5 = 0.667, used to shrink the
        // titles for the smaller back label.
        final float bkScale = P_backLabel_W / P_mainLabel_W;

        // BACK LABEL TITLES
        P_titleBack = TOP.cloneArray(P_titleMain);
        // Scaling both the text path and its offset keeps the title at the same relative spot:
        // translateY 10.0 becomes 6.667 inside the back label.
        for (TOP titleBack : P_titleBack) {
            titleBack.scalePathText *= bkScale;
            titleBack.translateX *= bkScale;
            titleBack.translateY *= bkScale;
        }

        // As with the main titles, the Draw copy adds the back label origin, so translateY becomes
        // 6.667 + 6.9105 = 13.577.
        P_titleBackDraw = TOP.cloneArray(P_titleBack);
        for (TOP titleBack : P_titleBackDraw) {
            titleBack.translateX += P_backLabel_X;
            titleBack.translateY += P_backLabel_Y;
        }

        // WISHINGS IN RECT
        P_littleLabel_X = 1.2f;
        P_littleLabel_Y = 0.7f;
        P_littleLabel_W = 9.619f;
        P_littleLabel_H = 4.3333f;
        // The wishing block is positioned relative to the back label; the async task adds
        // PA_backLabel_X/Y when drawing instead of keeping a Draw copy here.
        P_wishingsInRect = new TIR[1];
        P_wishingsInRect[0] = new TIR();
        P_wishingsInRect[0].text = "";
        P_wishingsInRect[0].width = 6.0f;
        P_wishingsInRect[0].maxHeight = 3.05f;
        P_wishingsInRect[0].translateX = 0.5f;
        P_wishingsInRect[0].translateY = 7.1f;
        P_wishingsInRect[0].scaleText = 1.0f;
        P_wishingsInRect[0].scaleRectTextTranslate = PCM;
        P_wishingsInRect[0].color = 0xff901015;
        P_wishingsInRect[0].fontSize = 0.5397f;
        P_wishingsInRect[0].typeface = "Allegretto-Script-One.ttf";
        P_wishingsInRect[0].scaleFontX = 1.0f;
        P_wishingsInRect[0].alignment = DrawUtils.ALIGN_CENTER;
        P_wishingsInRect[0].fillRect = DrawUtils.WRAP_CONTENT;
        P_wishingsInRect[0].scale = 1.0f;
        P_wishingsInRect[0].tag = P_tag;

        /* -------------------------------------------------------------------------------------
         *
         * END OF CONSTANTS, VARS & OBJECTS
         *
         * ------------------------------------------------------------------------------------*/
        mRecycled = false;
        displayW = dMet.widthPixels;
        displayH = dMet.heightPixels;
        // With the 1x1 fallback, videoScaleRelative is 1/756 = 0.0013, so vW and vH both come out
        // as 0.
        if(videoSize!=null) {
            cameraVideoFull_W = videoSize.width;
            cameraVideoFull_H = videoSize.height;
        }else{
            cameraVideoFull_W = 1;
            cameraVideoFull_H = 1;
        }

        Logger.e("Label_1", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));

        /*-----------------------------------------------------------------------------
         *
         * CALCULATE GEOMETRY
         *
         * ----------------------------------------------------------------------------*/
        mainLabelBmp = CommonUtils.getRawBitmap(context, P_rawResourceMainLabel);

        // Largest uniform scale that fits the whole bitmap on screen; e.g. a 756x662 bitmap on a
        // 1080x1920 display gives min(1.429, 2.900) = 1.429.
        displayBitmapScaleReal = Math.min((double) displayW / mainLabelBmp.getWidth(),
                (double) displayH / mainLabelBmp.getHeight());
        videoScaleRelative = Math.min(cameraVideoFull_W/756.0d, cameraVideoFull_H/662.0d);
        // Same fit, but against the fixed 756x662 reference instead of the decoded bitmap; it
        // scales the 9-pixel inset and the 538x644 frame.
        final double displayScaleRelative = Math.min(displayW/756.0d, displayH/662.0d);
        final int bpW = (int)(mainLabelBmp.getWidth()*displayBitmapScaleReal);
        final int bpH = (int)(mainLabelBmp.getHeight()*displayBitmapScaleReal);
        // Centres the scaled label: in the example bpW = 1080 and bpH = 945, so bpX = 0 and bpY =
        // (1920 - 945) / 2 = 487.
        final int bpX = (displayW - bpW)/2;
        final int bpY = (displayH - bpH)/2;
        // Scaled without filtering (false); this copy is what the top view receives and draws.
        Bitmap bmp = Bitmap.createScaledBitmap(mainLabelBmp, bpW, bpH, false);
        mainLabelUnderBmp = CommonUtils.getRawBitmap(context, R.raw.wine_main_bg_x9_y9_w538_h644);
        final int w = mainLabelUnderBmp.getWidth();
        final int h = mainLabelUnderBmp.getHeight();
        final int apW = (int)(w*displayBitmapScaleReal);
        final int apH = (int)(h*displayBitmapScaleReal);
        apBmp = Bitmap.createScaledBitmap(mainLabelUnderBmp, apW, apH, false);
        // The under picture sits 9 reference pixels inside the label's top-left corner; in the
        // example 9 * 1.429 truncates to 12, so apY = 487 + 12 = 499.
        apX = bpX + (int)(9.0D*displayScaleRelative);
        apY = bpY + (int)(9.0D*displayScaleRelative);
        // video frame coordinates and sizes are rounded down to even values
        vX = (bpX + (int) (9.0f * displayScaleRelative) >> 1 << 1);
        vY = (bpY + (int) (9.0f * displayScaleRelative) >> 1 << 1);
        // The preview uses the video scale: a 1280x720 video gives min(1.693, 1.088) = 1.088, so
        // 585 rounds down to vW = 584 and vH = 700.
        vW = ((int) ((538.0f) * videoScaleRelative) >> 1 << 1);
        vH = ((int) ((644.0f) * videoScaleRelative) >> 1 << 1);
        // The on-screen frame uses the display scale and is not rounded to even, so it can differ
        // from vW/vH and from the 538x644 returned by getPhotoPixel_W/H.
        vDisplayFrame_W = (int) ((538.0f) * displayScaleRelative);
        vDisplayFrame_H = (int) ((644.0f) * displayScaleRelative);

        setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", context));
        setTitle(TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", context));

        // The scale divides the display width by the label height and the display height by the
        // label width, each times PCM; the view gets P_titleMain, the label-relative titles, not
        // the Draw copies.
        m_topView = new TopView_7(context, bmp, bpX, bpY, Math.min(displayW / (P_mainLabel_H * PCM), displayH / (P_mainLabel_W * PCM)),
                this, vX, vY, vDisplayFrame_W, vDisplayFrame_H, P_titleMain);

        System.gc();
    }

        /**
         * Recycles apBmp, mainLabelBmp and the top view, then sets the flag; getUnderPictureBmp
         * still returns the recycled apBmp afterwards, so callers have to check isRecycled()
         * first.
         */
        @Override
    public void recycle() {
        if(apBmp!=null) {
            apBmp.recycle();
        }
        if(mainLabelBmp!=null)
            mainLabelBmp.recycle();
        if(m_topView != null)
            m_topView.recycle();
        System.gc();
        mRecycled = true;
    }

    @Override
    public String modifyMainTitleText(String text) {
        // Only surrounding whitespace is removed; a null text throws NullPointerException.
        return text.trim();
    }

    @Override
    public float getTitleTextSize(TOP title, float maxTextSize) {
        // Delegates to DrawUtils with a fixed factor of 0.9 for this layout.
        return DrawUtils.getTitleTextSize(P_context, title, maxTextSize, 0.9f);
    }

    @Override
    protected void refreshTopViewTexts() {
        m_topView.setTexts(new Object[][]{ P_titleMain, P_mainLabelTOPs });
    }

    @Override
    public int getVideoDisplayFrame_X(){
        // X and Y returned here are the even-rounded values, while the width and height getters
        // return unrounded display sizes.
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
        return 644;
    }

    @Override
    public int getPreviewW() {
        // Preview size in video pixels; 0 when the constructor got no video size.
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
    public boolean rotatePicture() {
        return true;
    }

    @Override
    public int getDecodingType() {
        return 9;
    }

    @Override
    public boolean isRecycled() {
        return mRecycled;
    }

    /** Defines the ComposeLabelAsyncTask to save photoBar
     *
     */
    public static class PsLabelActivity extends ProcessLabelActivity{

        /**
         * Builds the compose task and hands it, together with PA_cookie, to
         * getARGBarrayFromBuffer; the drawing happens in doInBackground.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            /* -----------------------------------------------------------------------------
             o---o---o                  ASYNC TASK START                 o---o---o
             o---o---o----------------------------------------------------o---o---o
             */
            ComposeLabelAsyncTask composeLabelAsyncTask = new ComposeLabelAsyncTask(this,
                    _title) {
                @Override
                protected Bundle doInBackground(Object... pData) {
                    // Each isFinishing() check abandons the work with a null result, so nothing is
                    // saved once the activity is closing.
                    if(isFinishing())
                        return null;
                    Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                    final Context _context = getApplicationContext();

                    // Pixels per unit for the output canvas size and the text line; the label
                    // geometry below uses PCM instead.
                    final int pcm = 63;

                    int[] _argb = (int[])pData[0];
                    // pData[0] must be an int[] holding at least P_photo_argb_W * P_photo_argb_H
                    // ARGB pixels, or createBitmap throws.
                    Bitmap framePhotoBmp = Bitmap.createBitmap(_argb, P_photo_argb_W, P_photo_argb_H, Bitmap.Config.ARGB_8888);

                    if(_camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        final float scale = -1.0f;
                        // Row-major 3x3 matrix with -1 as the x scale, so the front-camera image
                        // is flipped left to right; createBitmap moves the result back into
                        // positive coordinates.
                        float[] mirrorY = { scale, 0, 0, 0, 1, 0, 0, 0, 1};
                        Matrix matrixX = new Matrix();
                        Matrix matrixY = new Matrix();
                        matrixY.setValues(mirrorY);
                        matrixX.postConcat(matrixY);
                        framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp
                                .getHeight(), matrixX, true);
                    }

                    String[] strings = _context.fileList();

                    for (String str : strings) {
                        // delete every file in the app's files directory
                        str = _context.getFilesDir().getAbsolutePath() + File.separator + str;
                        // File.delete() returns false instead of throwing, for example for a
                        // non-empty directory, and the outcome is only logged.
                        boolean isDeleted = new File(str).delete();
                        Logger.e("", "path: " + str + " " + isDeleted);
                    }
                    // after use we release all unnecessary image arrays : argb
                    _argb = null;
                    System.gc();
                    final Matrix rotateMatrix = new Matrix();
                    // A 90-degree turn swaps width and height, which is why the main destination
                    // rectangles below are 644 wide and 538 tall.
                    rotateMatrix.postRotate(90);
                    framePhotoBmp = Bitmap.createBitmap(framePhotoBmp, 0, 0, framePhotoBmp.getWidth(), framePhotoBmp
                            .getHeight(), rotateMatrix, true);
                    // Square output canvas of 20 * 63 = 1260 pixels per side, filled white before
                    // any layer is drawn.
                    Bitmap savedBmp = Bitmap.createBitmap(Math.round(20.0f * pcm),
                            Math.round(20.0f * pcm), Bitmap.Config.ARGB_8888);
                    final Canvas canvas = new Canvas(savedBmp);
                    canvas.drawColor(0xffffffff); // WHITE
                    if(isFinishing())
                        return null;
                    Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                    Bitmap _x9_y9_w538_h644 = CommonUtils.getRawBitmap(_context,
                            R.raw.wine_main_bg_x9_y9_w538_h644);
                    // The background is rotated with the same matrix as the photo so it fits the
                    // same 644x538 rectangle.
                    Bitmap mainPhotoBgBmp = Bitmap.createBitmap(_x9_y9_w538_h644, 0, 0, _x9_y9_w538_h644.getWidth(),
                            _x9_y9_w538_h644.getHeight(), rotateMatrix, true);
                    Rect src2 = new Rect(0, 0, mainPhotoBgBmp.getWidth(), mainPhotoBgBmp.getHeight());
                    // Inset 9 pixels from the main label origin PA_mainLabel_X * PCM; the back
                    // background below uses a 15-pixel inset and an unrotated 410x348 size.
                    Rect dst2 = new Rect(Math.round(PA_mainLabel_X * PCM + 9.0f), Math.round(PA_mainLabel_Y * PCM + 9.0f),
                            Math.round(PA_mainLabel_X * PCM + 9.0f + 644.0f),
                            Math.round(PA_mainLabel_Y * PCM + 9.0f + 538.0f));
                    canvas.drawBitmap(mainPhotoBgBmp, src2, dst2, null);
                    _x9_y9_w538_h644.recycle();
                    mainPhotoBgBmp.recycle();

                    Bitmap _x15_y15_w410_h348 = CommonUtils.getRawBitmap(_context,
                            R.raw.wine_back_bg_x15_y15_w410_h348);
                    Rect backSrc2 = new Rect(0, 0, _x15_y15_w410_h348.getWidth(), _x15_y15_w410_h348.getHeight());
                    Rect backDst2 = new Rect(Math.round(PA_backLabel_X * PCM + 15.0F), Math.round(PA_backLabel_Y * PCM + 15.0F),
                            Math.round(PA_backLabel_X * PCM + 15.0F + 410.0F), Math.round(PA_backLabel_Y * PCM + 15.0F + 348.0F));
                    canvas.drawBitmap(_x15_y15_w410_h348, backSrc2, backDst2, null);
                    _x15_y15_w410_h348.recycle();
                    _x15_y15_w410_h348 = null;
                    Rect src = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
                    // The photo is stretched into the same rectangle as its background and painted
                    // over it.
                    Rect dst = new Rect(Math.round(PA_mainLabel_X * PCM + 9.0f),
                            Math.round(PA_mainLabel_Y * PCM + 9.0f), Math.round(PA_mainLabel_X * PCM + 9.0f + 644.0f),
                            Math.round(PA_mainLabel_Y * PCM + 9.0f + 538.0f));
                    canvas.drawBitmap(framePhotoBmp, src, dst, null);
                    System.gc();
                    // back under main
                    src = new Rect(0, 0, framePhotoBmp.getWidth(), framePhotoBmp.getHeight());
                    // The same photo is drawn a second time, scaled into the back label's 410x348
                    // window, before it is recycled.
                    dst = new Rect(Math.round(PA_backLabel_X * PCM + 15.0F), Math.round(PA_backLabel_Y * PCM + 15.0F),
                            Math.round(PA_backLabel_X * PCM + 15.0F + 410.0F), Math.round(PA_backLabel_Y * PCM + 15.0F + 348.0F));
                    canvas.drawBitmap(framePhotoBmp, src, dst, null);
                    framePhotoBmp.recycle();
                    System.gc();
                    // The label overlays are drawn after the photo so their artwork lies on top of
                    // it; the main overlay is rotated like the photo and stretched to
                    // PA_mainLabel_W by PA_mainLabel_H units.
                    Bitmap _x0_y0_w756_h662_bmp = CommonUtils.getRawBitmap(_context, PA_rawResourceMainLabel);
                    Bitmap mainLabelBmp = Bitmap.createBitmap(_x0_y0_w756_h662_bmp, 0, 0, _x0_y0_w756_h662_bmp.getWidth(), _x0_y0_w756_h662_bmp.getHeight(), rotateMatrix, true);
                    src = new Rect(0, 0, mainLabelBmp.getWidth(), mainLabelBmp.getHeight());
                    dst = new Rect(Math.round(PA_mainLabel_X * PCM), Math.round(PA_mainLabel_Y * PCM),
                            Math.round(PA_mainLabel_X * PCM + PA_mainLabel_W * PCM), Math.round(PA_mainLabel_Y * PCM + PA_mainLabel_H * PCM));
                    canvas.drawBitmap(mainLabelBmp, src, dst, null);
                    _x0_y0_w756_h662_bmp.recycle();
                    mainLabelBmp.recycle();

                    // Main titles are drawn after the overlay so they appear above it.
                    DrawUtils.drawTOPs(_context, canvas, PA_titleMainDraw);
                    if(isFinishing())
                        return null;
                    Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                    Bitmap backLabelBmp = CommonUtils.getRawBitmap(_context, PA_rawResourceBackLabel);
                    src = new Rect(0, 0, backLabelBmp.getWidth(), backLabelBmp.getHeight());
                    dst = new Rect(Math.round(PA_backLabel_X * PCM), Math.round(PA_backLabel_Y * PCM),
                            Math.round(PA_backLabel_X * PCM + PA_backLabel_W * PCM), Math.round(PA_backLabel_Y * PCM + PA_backLabel_H * PCM));
                    canvas.drawBitmap(backLabelBmp, src, dst, null);
                    backLabelBmp.recycle();
                    backLabelBmp = null;
                    DrawUtils.drawTOPs(_context, canvas, PA_titleBackDraw);
                    // Cloned so that adding the back label origin leaves PA_wishingsInRect
                    // unchanged.
                    TIR[] wishings = TIR.cloneArray(PA_wishingsInRect);
                    for (TIR wish : wishings) {
                        wish.translateX += PA_backLabel_X;
                        wish.translateY += PA_backLabel_Y;
                    }
                    DrawUtils.drawTIRs(_context, canvas, wishings);
                    if(isFinishing())
                        return null;
                    Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                    // adv text
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    // Text size (int)(0.33 * 63) = 20 pixels, with the baseline at (63, 1228) near
                    // the bottom of the 1260-pixel canvas.
                    paint.setTextSize((int) (0.33d * pcm));
                    paint.setColor(0xff000000);
                    canvas.drawText(_context.getResources().getString(R.string.adv_text), (int) (1.0f * pcm), (int) (19.5d * pcm), paint);
                    if(isFinishing())
                        return null;
                    Logger.e("", "MEMORY:" + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                    // Saving comes only after every layer is drawn; savedBmp is recycled right
                    // after, so saveBitmap has to be done with it when it returns.
                    saveBitmap(savedBmp);
                    savedBmp.recycle();
                    savedBmp = null;
                    System.gc();


                    Bundle extras = new Bundle();
                    // The result carries the main title text under PRM_LABEL_TITLE, together with
                    // the availability flag.
                    extras.putString(PRM_LABEL_TITLE, PA_titleMainDraw[0].text);
                    // PA_isAvailable is passed back under the literal key PRM_IS_AVAILABLE rather
                    // than a named constant.
                    extras.putBoolean("PRM_IS_AVAILABLE", PA_isAvailable);
                    return extras;
                }
            };
            /* -----------------------------------------------------------------------------
             o---o---o                  ASYNC TASK END                 o---o---o
             o---o---o----------------------------------------------------o---o---o
             */

            getARGBarrayFromBuffer(PA_cookie, composeLabelAsyncTask);
        }
    }
}
