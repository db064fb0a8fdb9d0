/*
 * Shows a picture chosen in the gallery inside the frame of the current label, lets the user step
 * between labels and move and rotate the picture, and on Apply renders it at the label's photo
 * resolution and hands the pixels to the label. ProcessLabelAsyncTask reads the URI from the
 * launching intent off the UI thread, downsamples it to fit the heap, runs it through a native
 * filter chosen by the label and keeps the result in mBmp. Its onPostExecute then builds the
 * label, under-picture and picture views and attaches a TouchListener2 to the picture. Each decode
 * and each Apply runs as an AsyncTask held in mTask. onPause frees the label and mBmp only when
 * restore is true and no task is at work; the Title and Wishings buttons clear restore so both
 * survive the trip to those screens, and mPaused decides whether a task cancelled in onPause
 * starts a fresh decode.
 */
package org.brivovo.android.photobar;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.IOException;
import java.io.InputStream;

import org.brivovo.android.photobar.codec.Filter_ARGB8888;
import org.brivovo.android.photobar.view.VerticalOverScrollView;
import org.brivovo.android.photobarxmas.R;

/**
 * Extends InAppActivity, which supplies the isPurchased() used by the refreshPurchaseUI override
 * below.
 */
public class PictureFromGalleryActivity extends InAppActivity
{
    /**
     * Root inflated in onCreate; onResume posts the delayed fullscreen reset on it.
     */
    private ViewGroup mRootView;
    /**
     * Receives each rotated button's normal, pressed and focused bitmaps through addButton in
     * onCreate.
     */
    RotateListener2 mRotateListener;
    private DisplayMetrics mDisplayMetrics;
    private RelativeLayout mLabelLayout;
    private ImageButton mButtonNextDown;
    private ImageButton mButtonNextUp;
    private ImageButton mButtonTitle;
    private ImageButton mButtonWishings;
    private ImageButton mButtonApply;
    private ImageButton mButtonRotateCW;
    private ImageButton mButtonRotateCCW;
    private RelativeLayout mPictureLayout;
    private RelativeLayout mUnderPictureLayout;
    private View mProgressView;
    /**
     * Gives the label to show: current() at start and on resume, and prev() or next() from the two
     * stepping buttons.
     */
    private LabelIterator mLabelIterator;
    /**
     * Label being shown; decode, layout, Apply and the title and wishings screens all read it.
     * onPause recycles and nulls it when restore is true and no task runs, and onResume fetches
     * current() again when it is null or recycled.
     */
    private Label mLabel;
    /**
     * Made anew for each decoded picture in onPostExecute with the fit scale and centring offsets.
     * The rotate buttons act on it and Apply reads its matrix; each decode keeps the rotate
     * buttons disabled from its onPreExecute until this is set.
     */
    private TouchListener2 mModifyPictureListener;
    private AdView mAdView;
    /**
     * Set from isPurchased() in refreshPurchaseUI; when true the ad is hidden.
     */
    private boolean mIsPurchased;

    /**
     * Content URI from the launching intent's data. Each decode opens it twice, once for bounds
     * and once for pixels, and also queries its media-store orientation.
     */
    private Uri mPictureUri;
    private OnClickListener buttonPrev_listener;
    private OnClickListener buttonNext_listener;
    private OnClickListener buttonTitle_listener;
    /**
     * Bitmap taken from the label for the under-picture view, which is sized to it.
     */
    private Bitmap mUnderPictureBmp;
    private ImageView mUnderPictureImageView;
    private ImageView mPictureImageView;
    /**
     * Set by Apply from the touch listener, then scaled from display-frame to photo-pixel
     * coordinates before drawing.
     */
    private Matrix mMatrix;
    /**
     * When true, onPause tears down the views and frees the bitmaps, and onResume decodes again.
     * It is false only between a Title or Wishings click and the next onResume, which sets it back
     * to true.
     */
    private boolean restore;
    /**
     * Filtered, downsampled and orientation-corrected picture shown in the picture view and drawn
     * by Apply. It is null after onPause frees it, after a failed decode and from the start of
     * each decode.
     */
    private Bitmap mBmp;
    private Bitmap mBmp_W;
    private Bitmap mBmp_H;
    private VerticalOverScrollView mScrollParent;
    /**
     * True until the first successful decode slides the button bar in, so the slide plays once per
     * activity instance.
     */
    private boolean mStartButtonBarAnimation;
    private TextView mTryIt;
    private TranslateAnimation mTryUpAnimation;
    private TranslateAnimation mTryDownAnimation;
    /**
     * Latest decode or Apply task; onPause cancels it if it has not finished, and onResume starts
     * a decode only when it is null or finished.
     */
    private AsyncTask<Void, Void, Void> mTask;
    /**
     * Set in onPause and cleared in onResume; a task cancelled by onPause starts a new decode from
     * onCancelled only while this is false.
     */
    private boolean mPaused;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        Logger.e("","ON onCreate ++++++++++++++++++++++++++++++++++");
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, and Android throws when it comes
        // after.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);     

        LayoutInflater inflatter = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the root is kept for the postDelayed call in onResume.
        mRootView = (ViewGroup) inflatter.inflate(R.layout.picture_from_gallery_activity_main, null);
        setContentView(mRootView);
        mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        mPictureUri = getIntent().getData();
        Logger.e("Image uri="+mPictureUri);
        mLabelLayout = (RelativeLayout)findViewById(R.id.labelFrame); 

        // The callback handed to the iterator clears the label, picture and under-picture frames,
        // the same clearing the stepping buttons do before they switch label.
        mLabelIterator = new LabelIterator(getApplicationContext(), mDisplayMetrics, null, new Runnable(){
            @Override
            public void run() {
                mLabelLayout.removeAllViews();
                mPictureLayout.removeAllViews();
                mUnderPictureLayout.removeAllViews();
            }});
        // mLabel is taken here, but nothing is decoded until onResume sees restore true and starts
        // the first task.
        mLabel = mLabelIterator.current();
        mPictureLayout = (RelativeLayout)findViewById(R.id.pictureFrame);
        mPictureImageView = new ImageView(this);
        mUnderPictureLayout = (RelativeLayout)findViewById(R.id.underPictureFrame);
        mProgressView = findViewById(R.id.progressView);
        mScrollParent = (VerticalOverScrollView)findViewById(R.id.scrollParent);
        // Hidden until the first successful decode shows it with the slide-in.
        mScrollParent.setVisibility(View.GONE);
        mStartButtonBarAnimation = true;
        mButtonNextDown = (ImageButton)findViewById(R.id.buttonNextDown);
        // The frames are cleared before the label switches so no view of the old label stays on
        // screen while the new task decodes; onPostExecute rebuilds them.
        buttonPrev_listener = new OnClickListener() { 
            public void onClick(View v) {
                mLabelLayout.removeAllViews();
                mPictureLayout.removeAllViews();
                mUnderPictureLayout.removeAllViews();
                mLabel = mLabelIterator.prev();
                mTask = new ProcessLabelAsyncTask().execute();
            }};
        mButtonNextDown.setOnClickListener(buttonPrev_listener);
        mButtonNextUp = (ImageButton)findViewById(R.id.buttonNextUp);
        // Mirror of the previous listener, stepping forward with next().
        buttonNext_listener = new OnClickListener() { 
            public void onClick(View v) {
                mLabelLayout.removeAllViews();
                mPictureLayout.removeAllViews();
                mUnderPictureLayout.removeAllViews();
                mLabel = mLabelIterator.next();
                mTask = new ProcessLabelAsyncTask().execute();
            }};
        mButtonNextUp.setOnClickListener(buttonNext_listener);    
        
        mButtonTitle = (ImageButton)findViewById(R.id.buttonTitle);
        buttonTitle_listener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With restore false, onPause leaves the views, the label and mBmp alone while
                    // the title screen is open, and onResume only refreshes the title instead of
                    // decoding again.
                    restore = false;
                    Intent titleIntent = new Intent();
                    titleIntent.setClass(PictureFromGalleryActivity.this, TitleActivity.class);
                    // The provider's default title array is passed as the starting title; the
                    // edited one comes back in onActivityResult.
                    titleIntent.putExtra("TITLE", TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", getApplicationContext()));
                    startActivityForResult(titleIntent, Req.TITLE);
                }};
        mButtonTitle.setOnClickListener(buttonTitle_listener);
        
        mButtonApply = (ImageButton)findViewById(R.id.buttonApply);
        mButtonApply.setOnClickListener(new OnClickListener() { 
            public void onClick(View v) {
                // Renders the picture as the user placed it, at the label's photo size, and hands
                // the pixels to the label. It is stored in mTask so onPause can cancel it.
                mTask = new AsyncTask<Void, Void, Void>()
                {
                    @Override
                    protected void onPreExecute() {
                        Logger.e("","mButtonApply onClick");
                        // The three frames are cleared and the stepping, Apply and Title buttons
                        // disabled so nothing uses the views while the render runs. Setting
                        // restore makes the next onPause free the label and mBmp as usual.
                        mProgressView.setVisibility(View.VISIBLE);
                        mLabelLayout.removeAllViews();
                        mPictureLayout.removeAllViews();
                        mUnderPictureLayout.removeAllViews();
                        mButtonNextDown.setEnabled(false);
                        mButtonNextUp.setEnabled(false);
                        mButtonApply.setEnabled(false);
                        mButtonTitle.setEnabled(false);
                        mTryIt.clearAnimation();
                        restore = true;
                    }
                    
                    @Override
                    protected Void doInBackground(Void... params) {
                        // The heap is swept before the photo-sized bitmap and its pixel array are
                        // allocated, since both are alive together for a moment.
                        System.gc();
                        Runtime.getRuntime().runFinalization();
                        Logger.e("MEMORY 5 ="+(Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                        mMatrix = mModifyPictureListener.getMatrix();
                        // postScale multiplies the touch listener's placement by the ratio of
                        // photo pixels to display-frame pixels. Example: a 400 by 300 frame and a
                        // 1600 by 1200 photo give a factor of 4 on each axis, so a point at x 10
                        // in the frame lands at x 40 in the output.
                        Bitmap alteredBitmap = Bitmap.createBitmap(mLabel.getPhotoPixel_W(), mLabel.getPhotoPixel_H(), Bitmap.Config.ARGB_8888);
                        mMatrix.postScale(mLabel.getPhotoPixel_W()*1.0f/ mLabel.getVideoDisplayFrame_W(), mLabel.getPhotoPixel_H()*1.0f/mLabel.getVideoDisplayFrame_H());
                        Logger.e("MEMORY 6 ="+(Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                        Canvas canvas = new Canvas(alteredBitmap);
                        Paint paint = new Paint();
                        canvas.drawBitmap(mBmp, mMatrix, paint);
                        final int w = alteredBitmap.getWidth();
                        final int h = alteredBitmap.getHeight();
                        final int[] alteredArray = new int[w*h];
                        // The pixels are copied into an int array and the bitmap is recycled at
                        // once, so only the array remains when the label takes it.
                        alteredBitmap.getPixels(alteredArray, 0, w, 0, 0, w, h);
                        alteredBitmap.recycle();
                        alteredBitmap = null;
                        System.gc();
                        Runtime.getRuntime().runFinalization();
                        Logger.e("MEMORY 7 ="+(Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                        // The label takes over the rendered pixels together with their width and
                        // height.
                        mLabel.takePicture(alteredArray, w, h, -1);
                        Logger.e("MEMORY 8 ="+(Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                        return null;
                    }
                    @Override
                    protected void onPostExecute(Void result) {
                        // Only the progress view is hidden here; the label keeps the result it
                        // received in takePicture.
                        mProgressView.setVisibility(View.GONE);
                    }
                    @Override
                    protected void onCancelled() {
                        // A cancel comes only from onPause; the picture is decoded again if the
                        // screen has resumed by then.
                        decodeAgainUnlessPaused();
                    }
                }.execute();
        }});
        
        mButtonWishings = (ImageButton)findViewById(R.id.buttonWishings);
        mButtonWishings.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the Title button: restore false keeps the label and picture across the
                // wishings screen.
                restore = false;
                Intent intent = new Intent();
                intent.setClass(PictureFromGalleryActivity.this, WishingsTextActivity.class);
                // The label writes its own wishing data into the intent.
                mLabel.putWishingExtras(intent);
                startActivityForResult(intent, Req.WISHINGS);
            }});
        
        mRotateListener = new RotateListener2(getApplicationContext());
        // One -90 degree rotation is shared by all seven button image sets; each bitmap is decoded
        // and then replaced by its rotated copy.
        final Matrix matrix = new Matrix();
        matrix.postRotate(-90);
        mButtonRotateCW = (ImageButton)findViewById(R.id.button_RotateCW);
        mButtonRotateCW.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs mModifyPictureListener, which exists only after a decode has finished.
                mModifyPictureListener.rotateCW();
            }});
        Bitmap bmp_button_rotate_cw;
        bmp_button_rotate_cw = BitmapFactory.decodeResource(getResources(), R.drawable.button_rotate_cw);
        // Passing filter true smooths the rotated copy; for a 90 degree turn, width and height
        // swap.
        bmp_button_rotate_cw = Bitmap.createBitmap(bmp_button_rotate_cw, 0, 0,  bmp_button_rotate_cw.getWidth(), bmp_button_rotate_cw.getHeight(), matrix, true);
        Bitmap bmp_button_rotate_cw_pressed;
        bmp_button_rotate_cw_pressed = BitmapFactory.decodeResource(getResources(), R.drawable.button_rotate_cw_pressed);
        bmp_button_rotate_cw_pressed = Bitmap.createBitmap(bmp_button_rotate_cw_pressed, 0, 0,  bmp_button_rotate_cw_pressed.getWidth(), bmp_button_rotate_cw_pressed.getHeight(), matrix, true);
        Bitmap bmp_button_rotate_cw_focused;
        bmp_button_rotate_cw_focused = BitmapFactory.decodeResource(getResources(), R.drawable.button_rotate_cw_focused);
        bmp_button_rotate_cw_focused = Bitmap.createBitmap(bmp_button_rotate_cw_focused, 0, 0,  bmp_button_rotate_cw_focused.getWidth(), bmp_button_rotate_cw_focused.getHeight(), matrix, true);
        // Each button is registered with its three rotated state bitmaps; the two stepping buttons
        // pass false as the last flag and the others pass true.
        mRotateListener.addButton(mButtonRotateCW,
                                  bmp_button_rotate_cw,
                                  bmp_button_rotate_cw_pressed,
                                  bmp_button_rotate_cw_focused,
                                  true);
        
        mButtonRotateCCW = (ImageButton)findViewById(R.id.button_RotateCCW);
        mButtonRotateCCW.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mModifyPictureListener.rotateCCW();
            }});
        Bitmap bmp_button_rotate_ccw;
        bmp_button_rotate_ccw = BitmapFactory.decodeResource(getResources(), R.drawable.button_rotate_ccw);
        bmp_button_rotate_ccw = Bitmap.createBitmap(bmp_button_rotate_ccw, 0, 0,  bmp_button_rotate_ccw.getWidth(), bmp_button_rotate_ccw.getHeight(), matrix, true);
        Bitmap bmp_button_rotate_ccw_pressed;
        bmp_button_rotate_ccw_pressed = BitmapFactory.decodeResource(getResources(), R.drawable.button_rotate_ccw_pressed);
        bmp_button_rotate_ccw_pressed = Bitmap.createBitmap(bmp_button_rotate_ccw_pressed, 0, 0,  bmp_button_rotate_ccw_pressed.getWidth(), bmp_button_rotate_ccw_pressed.getHeight(), matrix, true);
        Bitmap bmp_button_rotate_ccw_focused;
        bmp_button_rotate_ccw_focused = BitmapFactory.decodeResource(getResources(), R.drawable.button_rotate_ccw_focused);
        bmp_button_rotate_ccw_focused = Bitmap.createBitmap(bmp_button_rotate_ccw_focused, 0, 0,  bmp_button_rotate_ccw_focused.getWidth(), bmp_button_rotate_ccw_focused.getHeight(), matrix, true);
        mRotateListener.addButton(mButtonRotateCCW,
                                  bmp_button_rotate_ccw,
                                  bmp_button_rotate_ccw_pressed,
                                  bmp_button_rotate_ccw_focused,
                                  true);
        Bitmap bmp_button_apply;
        bmp_button_apply = BitmapFactory.decodeResource(getResources(), R.drawable.button_apply);
        bmp_button_apply = Bitmap.createBitmap(bmp_button_apply, 0, 0,  bmp_button_apply.getWidth(), bmp_button_apply.getHeight(), matrix, true);
        Bitmap bmp_button_apply_pressed;
        bmp_button_apply_pressed = BitmapFactory.decodeResource(getResources(), R.drawable.button_apply_pressed);
        bmp_button_apply_pressed = Bitmap.createBitmap(bmp_button_apply_pressed, 0, 0,  bmp_button_apply_pressed.getWidth(), bmp_button_apply_pressed.getHeight(), matrix, true);
        Bitmap bmp_button_apply_focused;
        bmp_button_apply_focused = BitmapFactory.decodeResource(getResources(), R.drawable.button_apply_focused);
        bmp_button_apply_focused = Bitmap.createBitmap(bmp_button_apply_focused, 0, 0,  bmp_button_apply_focused.getWidth(), bmp_button_apply_focused.getHeight(), matrix, true);
        mRotateListener.addButton(mButtonApply,
                                  bmp_button_apply,
                                  bmp_button_apply_pressed,
                                  bmp_button_apply_focused,
                                  true);
        
        Bitmap bmp_button_title;
        bmp_button_title = BitmapFactory.decodeResource(getResources(), R.drawable.button_title);
        bmp_button_title = Bitmap.createBitmap(bmp_button_title, 0, 0,  bmp_button_title.getWidth(), bmp_button_title.getHeight(), matrix, true);
        Bitmap bmp_button_title_pressed;
        bmp_button_title_pressed = BitmapFactory.decodeResource(getResources(), R.drawable.button_title_pressed);
        bmp_button_title_pressed = Bitmap.createBitmap(bmp_button_title_pressed, 0, 0,  bmp_button_title_pressed.getWidth(), bmp_button_title_pressed.getHeight(), matrix, true);
        Bitmap bmp_button_title_focused;
        bmp_button_title_focused = BitmapFactory.decodeResource(getResources(), R.drawable.button_title_focused);
        bmp_button_title_focused = Bitmap.createBitmap(bmp_button_title_focused, 0, 0,  bmp_button_title_focused.getWidth(), bmp_button_title_focused.getHeight(), matrix, true);
        mRotateListener.addButton(mButtonTitle,
                                  bmp_button_title,
                                  bmp_button_title_pressed,
                                  bmp_button_title_focused,
                                  true);
        
        Bitmap bmp_button_next_up;
        bmp_button_next_up = BitmapFactory.decodeResource(getResources(), R.drawable.button_next_up);
        bmp_button_next_up = Bitmap.createBitmap(bmp_button_next_up, 0, 0,  bmp_button_next_up.getWidth(), bmp_button_next_up.getHeight(), matrix, true);
        Bitmap bmp_button_next_up_pressed;
        bmp_button_next_up_pressed = BitmapFactory.decodeResource(getResources(), R.drawable.button_next_up_pressed);
        bmp_button_next_up_pressed = Bitmap.createBitmap(bmp_button_next_up_pressed, 0, 0,  bmp_button_next_up_pressed.getWidth(), bmp_button_next_up_pressed.getHeight(), matrix, true);
        Bitmap bmp_button_next_up_focused;
        bmp_button_next_up_focused = BitmapFactory.decodeResource(getResources(), R.drawable.button_next_up_focused);
        bmp_button_next_up_focused = Bitmap.createBitmap(bmp_button_next_up_focused, 0, 0,  bmp_button_next_up_focused.getWidth(), bmp_button_next_up_focused.getHeight(), matrix, true);
        mRotateListener.addButton(mButtonNextUp,
                                  bmp_button_next_up,
                                  bmp_button_next_up_pressed,
                                  bmp_button_next_up_focused,
                                  false);
        
        Bitmap bmp_button_next_down;
        bmp_button_next_down = BitmapFactory.decodeResource(getResources(), R.drawable.button_next_down);
        bmp_button_next_down = Bitmap.createBitmap(bmp_button_next_down, 0, 0,  bmp_button_next_down.getWidth(), bmp_button_next_down.getHeight(), matrix, true);
        Bitmap bmp_button_next_down_pressed;
        bmp_button_next_down_pressed = BitmapFactory.decodeResource(getResources(), R.drawable.button_next_down_pressed);
        bmp_button_next_down_pressed = Bitmap.createBitmap(bmp_button_next_down_pressed, 0, 0,  bmp_button_next_down_pressed.getWidth(), bmp_button_next_down_pressed.getHeight(), matrix, true);
        Bitmap bmp_button_next_down_focused;
        bmp_button_next_down_focused = BitmapFactory.decodeResource(getResources(), R.drawable.button_next_down_focused);
        bmp_button_next_down_focused = Bitmap.createBitmap(bmp_button_next_down_focused, 0, 0,  bmp_button_next_down_focused.getWidth(), bmp_button_next_down_focused.getHeight(), matrix, true);
        mRotateListener.addButton(mButtonNextDown,
                                  bmp_button_next_down,
                                  bmp_button_next_down_pressed,
                                  bmp_button_next_down_focused,
                                  false);

        Bitmap bmp_button_wishings;
        bmp_button_wishings = BitmapFactory.decodeResource(getResources(), R.drawable.button_wishings);
        bmp_button_wishings = Bitmap.createBitmap(bmp_button_wishings, 0, 0,  bmp_button_wishings.getWidth(), bmp_button_wishings.getHeight(), matrix, true);
        Bitmap bmp_button_wishings_pressed;
        bmp_button_wishings_pressed = BitmapFactory.decodeResource(getResources(), R.drawable.button_wishings_pressed);
        bmp_button_wishings_pressed = Bitmap.createBitmap(bmp_button_wishings_pressed, 0, 0,  bmp_button_wishings_pressed.getWidth(), bmp_button_wishings_pressed.getHeight(), matrix, true);
        Bitmap bmp_button_wishings_focused;
        bmp_button_wishings_focused = BitmapFactory.decodeResource(getResources(), R.drawable.button_wishings_focused);
        bmp_button_wishings_focused = Bitmap.createBitmap(bmp_button_wishings_focused, 0, 0,  bmp_button_wishings_focused.getWidth(), bmp_button_wishings_focused.getHeight(), matrix, true);
        mRotateListener.addButton(mButtonWishings,
                                  bmp_button_wishings,
                                  bmp_button_wishings_pressed,
                                  bmp_button_wishings_focused,
                                  true);
        // The scroll parent and all seven buttons are handed over together.
        ViewUtils.getButtonHeightFillScreenHeight(getApplicationContext(),
                                                 mScrollParent,
                                                 mButtonNextDown,
                                                 mButtonNextUp,
                                                 mButtonApply,
                                                 mButtonRotateCCW,
                                                 mButtonRotateCW,
                                                 mButtonTitle,
                                                 mButtonWishings);
        mAdView = (AdView)findViewById(R.id.adView);
        mTryIt = (TextView)findViewById(R.id.tryIt);
        // Jump distance in pixels, read from a dimension resource and used by both arrow
        // animations.
        int jumpingPixel = getResources().getDimensionPixelOffset(R.dimen.try_arrow_jumping);
        // Arguments are fromX, toX, fromY and toY. This leg moves the arrow left by jumpingPixel,
        // the down leg brings it back, and neither moves it vertically.
        mTryUpAnimation = new TranslateAnimation(0,-jumpingPixel,0,0);
        // One repeat gives each leg an onAnimationRepeat callback after its first 300 ms run,
        // which refreshTryArrow uses to start the other leg.
        mTryUpAnimation.setRepeatCount(1);
        mTryUpAnimation.setDuration(300);
        mTryDownAnimation = new TranslateAnimation(-jumpingPixel,0,0,0);
        mTryDownAnimation.setRepeatCount(1);
        mTryDownAnimation.setDuration(300);
        // Null until Apply takes the touch listener's own matrix.
        mMatrix = null;
        // Starting true makes the first onResume launch the decode.
        restore = true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mPaused = false;
        Logger.e("","ON RESUME ++++++++++++++++++++++++++++++++++");
        // After onPause recycled the label, the iterator's current label is fetched again before
        // any decode or title refresh reads it.
        if ( mLabel == null || mLabel.isRecycled())
        {
            Logger.e("","ON RESUME ++++++++++++++++++++++++++++++++++ 2");
            mLabel = mLabelIterator.current();
        }
        // restore true means onPause recycled mLabel and mBmp, so the picture must be decoded and
        // laid out again. A task onPause cancelled that is still at work does it when it ends.
        if ( restore )
        {       
            Logger.e("","ON RESUME ++++++++++++++++++++++++++++++++++ 3");
            if ( mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED )
            {
                mTask = new ProcessLabelAsyncTask().execute();
            }
        }
        else
        {
            Logger.e("","ON RESUME ++++++++++++++++++++++++++++++++++ 4");
            // The views were kept, so only the title is refreshed. For each child of the label
            // frame, the default title array is read from the provider, set on the label and the
            // child redrawn; with no children nothing changes. Android calls onActivityResult
            // before onResume, so a title set there is set again here from the provider.
            int childs = mLabelLayout.getChildCount();
            for ( int i = 0; i < childs; i++)
            {
                TOP[] tops = TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", getApplicationContext());
                Logger.e("",""+tops[0].text );
                mLabel.setTitle(tops);
                mLabelLayout.getChildAt(i).invalidate();
            }
        }
        // The fullscreen flag is set again 1.5 s after every resume.
        mRootView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                                             WindowManager.LayoutParams.FLAG_FULLSCREEN);   
                                    }}, 1500);
        // The ad and the try arrow are brought in line with the purchase state and the current
        // label on each resume.
        refreshPurchaseUI();
        // Reset after both branches so a later plain pause frees the label and picture again.
        restore = true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Read by decodeAgainUnlessPaused when a cancelled task ends.
        mPaused = true;
        Logger.e("","ON PAUSE ++++++++++++++++++++++++++++++++++");
        if (restore)
        {
            // The views go first, so no image view still shows mBmp when it is recycled below.
            mLabelLayout.removeAllViews();
            mPictureLayout.removeAllViews();
            mUnderPictureLayout.removeAllViews();
            // A decode or apply task still at work uses the label and the picture: it is cancelled,
            // so that it shows nothing, and both are kept for it and for the resume.
            if ( mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED )
            {
                // Without interruption the background work runs to its end, and AsyncTask then
                // calls onCancelled instead of onPostExecute.
                mTask.cancel(false);
                return;
            }
            if(mLabel!= null)
            {
                // The label frees its own resources; because it is nulled, onResume fetches a
                // fresh current label.
                mLabel.recycle();
                mLabel = null;
            }
            if( mBmp != null )
            {
                Logger.e("","RECYCLE BMP ++++++++++++++++++++++++++++++++++");
                Logger.e("RECYCLE BMP MEMORY ="+(Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                // The next decode reads the picture from the URI again, so nothing of it needs to
                // be kept.
                mBmp.recycle();
                mBmp = null;
                System.gc();
                Runtime.getRuntime().runFinalization();
                Logger.e("RECYCLE BMP MEMORY ="+(Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
            }
        }
    }
    
    @Override 
    protected void onDestroy() {
        Logger.e("","ON onDestroy ++++++++++++++++++++++++++++++++++");
      super.onDestroy();
      Logger.e("","ON onDestroy ++++++++++++++++++++++++++++++++++");
      unbindDrawables(findViewById(R.id.pictureFromGalleryRoot));
      System.gc();
    }
    
    /**
     * Walks the view tree depth first, detaching each background drawable from its view and
     * emptying each group after its children have been handled.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
          // With the callback cleared, the drawable no longer refers back to its view.
          view.getBackground().setCallback(null);
      }
      if (view instanceof ViewGroup) {
          for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
              unbindDrawables(((ViewGroup) view).getChildAt(i));
          }
          // AdapterView throws UnsupportedOperationException from removeAllViews, so those groups
          // are left as they are.
          if (!(view instanceof AdapterView)) {
              ((ViewGroup) view).removeAllViews();
          }
      }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data)
    {
        Logger.e("","++++++++++++++++++++++++++++++++++");
        Logger.e("","onActivityResult "+" TITLE="+(requestCode == Req.TITLE)+" WISHINGS="+(requestCode == Req.WISHINGS)+" data="+data);
        Logger.e("","++++++++++++++++++++++++++++++++++");
        super.onActivityResult(requestCode, resultCode, data);
        // The title screen's returned TOP array replaces the label title when a label exists.
        if (data != null &&
            requestCode == Req.TITLE)
        {
            // The returned parcelables are cast to a TOP array; the title is set only when a label
            // is present.
            TOP[] tops = TOP.castArray(data.getParcelableArrayExtra("TITLE"));
            if (mLabel != null)
            {
                Logger.e(""+tops[0].text );
                mLabel.setTitle(tops);
            }
        }
        // After the wishings screen the default wishings are loaded from the provider, not from
        // the returned data.
        if (data != null &&
            requestCode == Req.WISHINGS)
        {
            mLabel.setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", getApplicationContext()));
        }
    }
    
    @Override
    protected void refreshPurchaseUI() {
       // Cached from the base class; when it is true the ad is removed from the layout.
       mIsPurchased = isPurchased();
       mAdView.setVisibility(mIsPurchased? View.GONE : View.VISIBLE);
       // A label that is not available gets the bouncing try arrow; an available one hides it.
       if ( mLabel != null && mLabel.isAvailable() )
       {
           refreshTryArrow(true);
       }
       else
       {
           refreshTryArrow(false);
       }
    }
    
    /**
     * Hides the arrow for an available label; otherwise shows it and starts a bounce that runs
     * until clearAnimation.
     */
    private void refreshTryArrow(boolean isLabelAvailable)
    {
        if ( isLabelAvailable )
        {
            mTryIt.clearAnimation();
            mTryIt.setVisibility(View.GONE);
        }
        else
        {
            mTryIt.setVisibility(View.VISIBLE);
            // The up leg starts before its listener is set, but its first repeat comes only after
            // 300 ms on a later frame, by which time both listeners are in place.
            mTryIt.startAnimation(mTryUpAnimation);
            // Each leg's repeat starts the other leg, so up and down alternate every 300 ms. The
            // listeners are set again on every call, replacing the previous ones.
            mTryUpAnimation.setAnimationListener(new AnimationListener(){

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    mTryIt.startAnimation(mTryDownAnimation);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }});
            mTryDownAnimation.setAnimationListener(new AnimationListener(){

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    mTryIt.startAnimation(mTryUpAnimation);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }});
        }
    }
    
    /**
     * Loads the gallery picture, downsampling it to fit the heap and passing its pixels through
     * the label's filter. It then builds the label, under-picture and picture views.
     */
    private class ProcessLabelAsyncTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Counts doInBackground passes within one task, retries after an OutOfMemoryError
         * included. It is reset only in onPreExecute, so it spans the recursive calls.
         */
        private int mDoBackgroundCount;
        /**
         * Decode sample size. The memory loop doubles it, each retry doubles it again, and the
         * next pass starts from the doubled value.
         */
        private int mInSampleSize;
        /**
         * Holds a NullPointerException from decoding; when it is non-null, onPostExecute reports
         * the picture as unusable.
         */
        private Exception mException;
       
        @Override
        protected void onPreExecute() {
            // The old picture is hidden before it is recycled so its view never draws a recycled
            // bitmap.
            if ( mBmp != null )
            {
                mPictureImageView.setVisibility(View.GONE);
                mBmp.recycle();
                mBmp = null;
            }
            System.gc();
            Runtime.getRuntime().runFinalization();
            super.onPreExecute();
            mProgressView.setVisibility(View.VISIBLE);
            // Six buttons stay disabled until onPostExecute lays out the new picture; the Wishings
            // button is left enabled.
            mButtonNextDown.setEnabled(false);
            mButtonNextUp.setEnabled(false);
            mButtonApply.setEnabled(false);
            mButtonTitle.setEnabled(false);
            mButtonRotateCW.setEnabled(false);
            mButtonRotateCCW.setEnabled(false);
            // The counters are reset here only, not in the recursive retries of doInBackground.
            mDoBackgroundCount = 0;
            mInSampleSize = 1;
            mException = null;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            try
            {
                mDoBackgroundCount++;
                Logger.e("1 mDoBackgroundCount = "+mDoBackgroundCount);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Only the size is read in this pass; no pixels are allocated.
                opts.inJustDecodeBounds = true;
                try {
                    InputStream in = getContentResolver().openInputStream(mPictureUri);
                    BitmapFactory.decodeStream(in, null, opts);
                    if (in != null)
                        in.close();
                } catch (IOException e1) {
                }
                Logger.e("opts.outWidth="+opts.outWidth+" opts.outHeight="+opts.outHeight);
                //Check if image decoded
                if (opts.outWidth<1 || opts.outHeight<1)
                {
                    // No readable size: mBmp stays null as onPreExecute left it, so onPostExecute
                    // shows the toast and finishes.
                    return null;
                }
                // Room the heap may still grow into: maxMemory minus what the VM has taken so far.
                // Free space inside the current heap is not counted.
                long availableMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
                // Four bytes per ARGB pixel times a margin of 2.5. Example: 1600 by 1200 gives
                // 1,920,000 pixels, 7,680,000 bytes and an estimate of 19,200,000.
                long bitmapMemory = (long)(opts.outWidth*opts.outHeight*4*2.5);
                Logger.e("availableMemory="+availableMemory+" bitmapMemory="+bitmapMemory);
                //Calculate mInSampleSize to fit available memory
                final BitmapFactory.Options opts2 = new BitmapFactory.Options();
                // On a retry the estimate is again the full-size one, so the loop doubles further
                // from the already doubled size.
                opts2.inSampleSize = mInSampleSize;
                // Each pass doubles mInSampleSize, which quarters the decoded size, and the estimate
                // with it. Example: 30 MB with 8 MB free → size 2 gives 7.5 MB and the loop stops.
                for (;
                        availableMemory < bitmapMemory;
                        bitmapMemory /= 4 ) 
                {
                    mInSampleSize *= 2;
                    opts2.inSampleSize = mInSampleSize;
                } 
                Logger.e(""+mPictureUri);
                Logger.e("opts.inSampleSize="+opts2.inSampleSize);
                
                try 
                {
                    InputStream in = getContentResolver().openInputStream(mPictureUri);
                    // Each side shrinks by inSampleSize; with 4, a 1600 by 1200 picture decodes to
                    // 400 by 300.
                    Bitmap bmp = BitmapFactory.decodeStream(in, null, opts2);
                    in.close();
                    // For labels that ask for it, the picture is turned by -90 degrees before
                    // filtering, so its width and height swap.
                    if ( mLabel.rotatePicture() )
                    {
                        Matrix rotateMatrix = new Matrix();
                        rotateMatrix.postRotate(-90);
                        bmp = Bitmap.createBitmap(bmp, 0, 0,  bmp.getWidth(), bmp.getHeight(), rotateMatrix, true);
                        System.gc();
                        Runtime.getRuntime().runFinalization();
                    }
                    final int w = bmp.getWidth();
                    final int h = bmp.getHeight();
                    // The filter works on a plain ARGB int array, which it changes in
                    // place. The source bitmap is recycled right after the copy, so at most the
                    // array and one bitmap are alive at once.
                    int[] bmpArray = new int[w*h];
                    bmp.getPixels(bmpArray, 0, w, 0, 0, w, h);
                    Logger.e("MEMORY 1 ="+(Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                    bmp.recycle();
                    bmp = null;
                    System.gc();
                    Runtime.getRuntime().runFinalization();
                    Logger.e("MEMORY 2 ="+(Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                    
                    long t = System.currentTimeMillis();
                    // The label's decoding type selects what the filter does to the pixels.
                    Filter_ARGB8888.native_filterARGB8888(bmpArray, mLabel.getDecodingType());
                    Logger.e("==============================================");
                    Logger.e("native filter time "+(System.currentTimeMillis()-t));
                    Logger.e("==============================================");

                    // The filtered array becomes the new mBmp; w and h are the sizes after any
                    // label rotation.
                    mBmp = Bitmap.createBitmap(bmpArray, w, h, Bitmap.Config.ARGB_8888);
                    bmpArray = null;
                    Logger.e("MEMORY 3 ="+(Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()));
                } 
                catch (IOException e2) 
                {
                    // Opening the URI failed, so mBmp stays null and onPostExecute shows the toast
                    // and finishes.
                    e2.printStackTrace();
                } 
                catch (NullPointerException e3)
                {
                    // An undecodable picture, for which decodeStream returns null, lands here at
                    // its first use; onPostExecute then takes its else branch.
                    mException = e3;
                    return null;//Don't continue. Jump to onPostExecute()
                }
                System.gc();
                Runtime.getRuntime().runFinalization();
                //Rotate mBmp by the orientation stored in the media database
                int orientation = -1;
                try {
                    Cursor cursor = getApplicationContext().getContentResolver().query(mPictureUri, new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
                    // Only a single matching row is used; otherwise orientation stays -1 and the
                    // picture is not turned.
                    if ( cursor.getCount() == 1)
                    {
                        cursor.moveToFirst();
                        orientation = cursor.getInt(0);
                    }
                    cursor.close();
                    if ( orientation > 0 )
                    {
                        final Matrix matrix = new Matrix();
                        matrix.postRotate(orientation);
                        // A positive value such as 90 or 270 turns mBmp clockwise by that many
                        // degrees, and mBmp is replaced by the turned copy.
                        mBmp = Bitmap.createBitmap(mBmp, 0, 0,  mBmp.getWidth(), mBmp.getHeight(), matrix, true);
                    }
                } catch (Exception e) {
                    // orientation unavailable: keep the picture as decoded
                }
                System.gc();
                Runtime.getRuntime().runFinalization();
           } 
            catch (OutOfMemoryError e1) 
            {
                // An OutOfMemoryError from decoding, from the pixel copy, from the filter or from
                // either rotation lands here.
                Logger.e("2 mDoBackgroundCount = "+mDoBackgroundCount);
                e1.printStackTrace();
                Logger.e("3 mDoBackgroundCount = "+mDoBackgroundCount);
                //If not finished, increase opts.inSampleSize and repeat doInBackground()
                if ( mDoBackgroundCount < 4 )
                {
                    if ( mBmp != null )
                    {
                        mBmp.recycle();
                        mBmp = null;
                    }
                    System.gc();
                    Runtime.getRuntime().runFinalization();
                    // Passes 1 to 3 retry with double the sample size, so one task makes at most
                    // four passes. Example: size 1 failing three times reaches 8 on the fourth
                    // pass, or more if the memory loop doubles it further.
                    mInSampleSize *= 2;
                    // The recursive call runs on the same background thread, and its result is
                    // returned as this pass's result.
                    return doInBackground();
                }
                else 
                {
                    // Fourth failure: a null mBmp sends onPostExecute to the toast and the finish.
                    mBmp = null;
                    return null;
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mProgressView.setVisibility(View.GONE);
            // A non-null mException means a NullPointerException. A null one with a null mBmp
            // covers no readable size, a failed open and memory failures; both cases end the
            // activity with the same toast.
            if ( mException == null )
            {
                if ( mBmp == null)
                {
                    Toast.makeText(PictureFromGalleryActivity.this, R.string.can_not_use_this_picture, Toast.LENGTH_LONG).show();
                    PictureFromGalleryActivity.this.finish();
                }
                else 
                {
                   // Views are added only here, into frames already cleared by a button, by Apply
                   // or by onPause.
                   mLabelLayout.addView(mLabel.getTopLabelView());
                   mUnderPictureImageView = new ImageView(PictureFromGalleryActivity.this);
                   mUnderPictureBmp = mLabel.getUnderPictureBmp();
                   // The under-picture view is sized to its bitmap and placed at the label's
                   // under-picture position through its margins.
                   RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mUnderPictureBmp.getWidth(), mUnderPictureBmp.getHeight());
                   params.leftMargin = mLabel.getUnderPicture_X();
                   params.topMargin = mLabel.getUnderPicture_Y();
                   mUnderPictureLayout.addView(mUnderPictureImageView, params);
                   mUnderPictureImageView.setImageBitmap( mUnderPictureBmp );
                   mPictureImageView = new ImageView(PictureFromGalleryActivity.this);
                   // The picture view covers the label's display frame and is placed the same way.
                   params = new RelativeLayout.LayoutParams(mLabel.getVideoDisplayFrame_W(), mLabel.getVideoDisplayFrame_H());
                   params.leftMargin = mLabel.getVideoDisplayFrame_X();
                   params.topMargin = mLabel.getVideoDisplayFrame_Y();
                   mPictureLayout.addView(mPictureImageView, params);
                   mPictureImageView.setImageBitmap(mBmp);
                   mPictureImageView.setVisibility(View.VISIBLE);
                   float dW = mLabel.getVideoDisplayFrame_W();
                   float dH = mLabel.getVideoDisplayFrame_H();
                   // The fit scale shows the whole picture in the frame, and the offsets centre it
                   // in unscaled picture pixels. Example: a 400 by 300 frame and an 800 by 800
                   // picture give scale 0.375, x = (1066.7 - 800) / 2 = 133.3 and y = 0.
                   float scale = Math.min(dW/ mBmp.getWidth(), dH/mBmp.getHeight());
                   float x = (dW/scale- mBmp.getWidth())/2;
                   float y = (dH/scale- mBmp.getHeight())/2;
                   // A fresh listener for each picture starts from this fit; Apply later reads its
                   // matrix.
                   mModifyPictureListener = new TouchListener2(scale, x, y, mPictureImageView);
                   mPictureImageView.setOnTouchListener(mModifyPictureListener);
                   mButtonNextDown.setEnabled(true);
                   mButtonNextUp.setEnabled(true);
                   mButtonApply.setEnabled(true);
                   mButtonTitle.setEnabled(true);
                   mButtonRotateCW.setEnabled(true);
                   mButtonRotateCCW.setEnabled(true);
                   // The same rule as in refreshPurchaseUI: the arrow is shown only for a label
                   // that is not available.
                   refreshTryArrow(mLabel.isAvailable());
                   mScrollParent.setVisibility(View.VISIBLE);
                   // The slide-in runs only on the first successful decode; later decodes just
                   // keep the bar visible.
                   if ( mStartButtonBarAnimation )
                   {
                       Animation translateAnim = AnimationUtils.loadAnimation(PictureFromGalleryActivity.this, R.anim.translate_from_right_60dp);
                       mScrollParent.startAnimation(translateAnim);
                       mStartButtonBarAnimation = false;
                   }
                }
            }
            else
            {
                // The bounds were read but the picture could not be decoded: the same as no picture.
                Toast.makeText(PictureFromGalleryActivity.this, R.string.can_not_use_this_picture, Toast.LENGTH_LONG).show();
                PictureFromGalleryActivity.this.finish();
            }
        }

        @Override
        protected void onCancelled() {
            // Reached when onPause cancelled this task; any picture left in mBmp is recycled by
            // the next decode's onPreExecute.
            decodeAgainUnlessPaused();
        }
    }

    /**
     * For a task that onPause cancelled: if the screen has resumed meanwhile, the picture is
     * decoded again, as onResume left to that task.
     */
    private void decodeAgainUnlessPaused()
    {
        // While paused nothing starts here; onResume then finds the task finished and starts the
        // decode itself.
        if ( !mPaused )
        {
            mTask = new ProcessLabelAsyncTask().execute();
        }
    }
}
