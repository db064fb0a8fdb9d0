/*
 * Runs a camera screen that overlays a chosen label on the live preview and offers buttons to
 * shoot, step between labels, edit the title or wishings, and swap cameras. onCreate builds the
 * rotated button images and leaves every button disabled. Each onResume starts an OpenCamera task:
 * it opens a camera off the UI thread, then on the UI thread picks a preview size, builds the
 * views and wires the listeners. A separate SurfaceView's callback sets the preview display,
 * creates the CameraHandler and starts the preview. mNeedCamera is cleared on pause, stop and
 * destroy, and the task checks it at several points so that a camera opened after a pause is
 * released.
 */
package org.brivovo.android.photobar;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.brivovo.android.photobar.view.VerticalOverScrollView;
import org.brivovo.android.photobarxmas.R;

public class CameraActivity extends InAppActivity {
	/**
	 * Used as the log tag in refreshPurchaseUI.
	 */
	private static String TAG = "CameraActivity";

	private DisplayMetrics mDisplayMetrics;

	/**
	 * Created once, on the first successful camera open, and reused across reopens and swaps.
	 */
	private LabelIterator mLabelIterator;
	/**
	 * Stays null until the first onPostExecute, and is replaced by the next and prev listeners;
	 * refreshPurchaseUI and onActivityResult check it for null because they can run before that.
	 */
	private Label mLabel;

	/**
	 * Handed to LabelIterator; when run it empties both the label frame and the preview frame.
	 */
	private Runnable removeLabelViews;
	
	private RelativeLayout mLabelFrame;

	private ImageButton mButtonWishings;
	private ImageButton mButtonTitle;
	private ImageButton mButtonShoot;
	private ImageButton mButtonNextUp;
	private ImageButton mButtonNextDown;
	private ImageButton mButtonSwapCamera;

	private VerticalOverScrollView mScrollParent;

	private FrameLayout frameView;

	private Camera mCamera;
	private SurfaceView preview;

	private CameraHandler mCameraHandler;
	/**
	 * False until the first onPostExecute has looked up the frames and built the iterator; later
	 * opens only replace the preview SurfaceView.
	 */
	private boolean wasInit;

	private String mLabelTitle;
	/**
	 * Holds the SurfaceView whose holder is passed to setPreviewDisplay, which is separate from
	 * the preview view given to CameraHandler.
	 */
	private FrameLayout mFakeCameraSurfaceParent;

	private Camera.Size mPreviewSize;

	/**
	 * -1 means no camera has been chosen yet, so OpenCamera searches for a back camera and then a
	 * front one; otherwise it reopens or swaps from this index.
	 */
	private int mCameraId;

	/**
	 * Set by the swap button and reset by the next OpenCamera run, so later resumes reopen the
	 * same camera.
	 */
	private boolean mSwapCamera;

	private RotateListener2 mRotateListener;

	/**
	 * True from onResume until onPause, onStop or onDestroy; OpenCamera returns early or releases
	 * the camera when it is false.
	 */
	private boolean mNeedCamera;

	/**
	 * The click listeners are created once and reused, so reopening the camera does not register
	 * them again.
	 */
	private android.view.View.OnClickListener buttonShot_listener;

	private android.view.View.OnClickListener buttonPrev_listener;

	private android.view.View.OnClickListener buttonNext_listener;

	private android.view.View.OnClickListener buttonTitle_listener;

	/**
	 * Makes the button bar slide in only after the first successful open.
	 */
	private boolean mStartButtonBarAnimation;

	private AdView mAdView;

	/**
	 * Reset to -1 at the start of every OpenCamera run and passed to each CameraHandler.
	 */
	private int mCameraFacing;

	/**
	 * Hint view shown with a bouncing animation whenever the current label is missing or not
	 * available.
	 */
	private TextView mTryIt;

	private TranslateAnimation mTryDownAnimation;

	private TranslateAnimation mTryUpAnimation;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Start with no chosen camera, no pending swap, and a camera wanted.
		mCameraId = -1;
		mSwapCamera = false;
		mNeedCamera = true;

		// requestWindowFeature must be called before setContentView adds content, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.camera_activity_main);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

		mScrollParent = (VerticalOverScrollView) findViewById(R.id.scrollParent);

		mStartButtonBarAnimation = true;

		mButtonNextDown = (ImageButton) findViewById(R.id.buttonNextDown);
		mButtonShoot = (ImageButton) findViewById(R.id.buttonShot);
		mButtonNextUp = (ImageButton) findViewById(R.id.buttonNextUp);
		mButtonTitle = (ImageButton) findViewById(R.id.buttonTitle);
		mButtonSwapCamera = (ImageButton) findViewById(R.id.buttonSwapCamera);
		mButtonWishings = (ImageButton) findViewById(R.id.buttonWishings);

		// The bar stays hidden and all buttons stay disabled until OpenCamera's onPostExecute has
		// a camera and a label.
		mScrollParent.setVisibility(View.GONE);
		mButtonNextDown.setEnabled(false);
		mButtonShoot.setEnabled(false);
		mButtonNextUp.setEnabled(false);
		mButtonTitle.setEnabled(false);
		mButtonSwapCamera.setEnabled(false);
		mButtonWishings.setEnabled(false);

		mLabelTitle = getResources().getString(R.string.untitled);

		mFakeCameraSurfaceParent = (FrameLayout) findViewById(R.id.fakeCameraSurfaceHolder);

		wasInit = false;

		mRotateListener = new RotateListener2(getApplicationContext());

		// Every button bitmap is decoded and replaced by a copy rotated a quarter turn
		// counterclockwise with filtering; each button registers its normal, pressed and focused
		// images.
		Matrix matrix = new Matrix();
		matrix.postRotate(-90);
		
		Bitmap bmp_button_shoot = BitmapFactory.decodeResource(getResources(),R.drawable.button_shoot);
		bmp_button_shoot = Bitmap.createBitmap(bmp_button_shoot, 0, 0,
				bmp_button_shoot.getWidth(), bmp_button_shoot.getHeight(),
				matrix, true);

		Bitmap bmp_button_shoot_pressed = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_shoot_pressed);
		bmp_button_shoot_pressed = Bitmap.createBitmap(bmp_button_shoot_pressed, 0, 0,
				bmp_button_shoot_pressed.getWidth(), bmp_button_shoot_pressed.getHeight(),
				matrix, true);

		Bitmap bmp_button_shoot_focused = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_shoot_focused);
		bmp_button_shoot_focused = Bitmap.createBitmap(bmp_button_shoot_focused, 0, 0,
				bmp_button_shoot_focused.getWidth(), bmp_button_shoot_focused.getHeight(),
				matrix, true);

		mRotateListener.addButton(mButtonShoot, bmp_button_shoot,
				bmp_button_shoot_pressed, bmp_button_shoot_focused, true);

		Bitmap bmp_button_title = BitmapFactory.decodeResource(getResources(),
				R.drawable.button_title);
		bmp_button_title = Bitmap.createBitmap(bmp_button_title, 0, 0,
				bmp_button_title.getWidth(), bmp_button_title.getHeight(),
				matrix, true);

		Bitmap bmp_button_title_pressed = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_title_pressed);
		bmp_button_title_pressed = Bitmap.createBitmap(bmp_button_title_pressed, 0, 0,
				bmp_button_title_pressed.getWidth(), bmp_button_title_pressed.getHeight(),
				matrix, true);

		Bitmap bmp_button_title_focused = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_title_focused);
		bmp_button_title_focused = Bitmap.createBitmap(bmp_button_title_focused, 0, 0,
				bmp_button_title_focused.getWidth(), bmp_button_title_focused.getHeight(),
				matrix, true);

		mRotateListener.addButton(mButtonTitle, bmp_button_title,
				bmp_button_title_pressed, bmp_button_title_focused, true);

		Bitmap bmp_button_next_up = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_next_up);
		bmp_button_next_up = Bitmap.createBitmap(bmp_button_next_up, 0, 0,
				bmp_button_next_up.getWidth(), bmp_button_next_up.getHeight(),
				matrix, true);

		Bitmap bmp_button_next_up_pressed = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_next_up_pressed);
		bmp_button_next_up_pressed = Bitmap.createBitmap(bmp_button_next_up_pressed, 0, 0,
				bmp_button_next_up_pressed.getWidth(), bmp_button_next_up_pressed.getHeight(),
				matrix, true);

		Bitmap bmp_button_next_up_focused = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_next_up_focused);
		bmp_button_next_up_focused = Bitmap.createBitmap(bmp_button_next_up_focused, 0, 0,
				bmp_button_next_up_focused.getWidth(), bmp_button_next_up_focused.getHeight(),
				matrix, true);

		mRotateListener.addButton(mButtonNextUp, bmp_button_next_up,
				bmp_button_next_up_pressed, bmp_button_next_up_focused, false);

		Bitmap bmp_button_next_down = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_next_down);
		bmp_button_next_down = Bitmap.createBitmap(bmp_button_next_down, 0, 0,
				bmp_button_next_down.getWidth(), bmp_button_next_down.getHeight(),
				matrix, true);

		Bitmap bmp_button_next_down_pressed = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_next_down_pressed);
		bmp_button_next_down_pressed = Bitmap.createBitmap(bmp_button_next_down_pressed, 0, 0,
				bmp_button_next_down_pressed.getWidth(), bmp_button_next_down_pressed.getHeight(),
				matrix, true);

		Bitmap bmp_button_next_down_focused = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_next_down_focused);
		bmp_button_next_down_focused = Bitmap.createBitmap(bmp_button_next_down_focused, 0, 0,
				bmp_button_next_down_focused.getWidth(), bmp_button_next_down_focused.getHeight(),
				matrix, true);

		mRotateListener.addButton(mButtonNextDown, bmp_button_next_down,
				bmp_button_next_down_pressed, bmp_button_next_down_focused, false);

		Bitmap bmp_button_swap_camera = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_swap_camera);
		bmp_button_swap_camera = Bitmap.createBitmap(bmp_button_swap_camera, 0, 0,
				bmp_button_swap_camera.getWidth(), bmp_button_swap_camera.getHeight(),
				matrix, true);

		Bitmap bmp_button_swap_camera_pressed = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_swap_camera_pressed);
		bmp_button_swap_camera_pressed = Bitmap.createBitmap(bmp_button_swap_camera_pressed, 0, 0,
				bmp_button_swap_camera_pressed.getWidth(), bmp_button_swap_camera_pressed.getHeight(),
				matrix, true);

		Bitmap bmp_button_swap_camera_focused = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_swap_camera_focused);
		bmp_button_swap_camera_focused = Bitmap.createBitmap(bmp_button_swap_camera_focused, 0, 0,
				bmp_button_swap_camera_focused.getWidth(), bmp_button_swap_camera_focused.getHeight(),
				matrix, true);
		
		Bitmap bmp_button_swap_camera_disabled = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_swap_camera_disabled);
		bmp_button_swap_camera_disabled = Bitmap.createBitmap(bmp_button_swap_camera_disabled, 0, 0,
				bmp_button_swap_camera_disabled.getWidth(), bmp_button_swap_camera_disabled.getHeight(),
				matrix, true);
		
		// Only the swap button also gets a disabled image, since it stays disabled on devices with
		// one camera.
		mRotateListener.addButton(mButtonSwapCamera, bmp_button_swap_camera,
				bmp_button_swap_camera_pressed, bmp_button_swap_camera_focused,
				bmp_button_swap_camera_disabled, true);

		Bitmap bmp_button_wishings = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_wishings);
		bmp_button_wishings = Bitmap.createBitmap(bmp_button_wishings, 0, 0,
				bmp_button_wishings.getWidth(), bmp_button_wishings
						.getHeight(), matrix, true);

		Bitmap bmp_button_wishings_pressed = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_wishings_pressed);
		bmp_button_wishings_pressed = Bitmap.createBitmap(
				bmp_button_wishings_pressed, 0, 0, bmp_button_wishings_pressed
						.getWidth(), bmp_button_wishings_pressed.getHeight(),
				matrix, true);

		Bitmap bmp_button_wishings_focused = BitmapFactory.decodeResource(
				getResources(), R.drawable.button_wishings_focused);
		bmp_button_wishings_focused = Bitmap.createBitmap(
				bmp_button_wishings_focused, 0, 0, bmp_button_wishings_focused
						.getWidth(), bmp_button_wishings_focused.getHeight(),
				matrix, true);

		// Uses mLabel, which is safe to dereference here only because this button stays disabled
		// until onPostExecute has set a label. onActivityResult handles only Req.TITLE.
		mButtonWishings.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(CameraActivity.this, WishingsTextActivity.class);
				mLabel.putWishingExtras(intent);
				startActivityForResult(intent, Req.WISHINGS);
			}
		});
		
		mRotateListener.addButton(mButtonWishings, bmp_button_wishings,
				bmp_button_wishings_pressed, bmp_button_wishings_focused, true);

		ViewUtils.getButtonHeightFillScreenHeight(getApplicationContext(),
				mScrollParent, mButtonNextDown, mButtonNextUp, mButtonShoot,
				mButtonSwapCamera, mButtonTitle, mButtonWishings);
		
		mAdView = (AdView) findViewById(R.id.adView);

		mTryIt = (TextView) findViewById(R.id.tryIt);
		
		// Both animations move the hint along X only. Up goes from 0 to -jumpingPixel and down
		// goes back. Each lasts 300 ms with one repeat, so refreshTryArrow can chain them from
		// onAnimationRepeat.
		int jumpingPixel = getResources().getDimensionPixelOffset(R.dimen.try_arrow_jumping);
		mTryUpAnimation = new TranslateAnimation(0, -jumpingPixel, 0, 0);
		mTryUpAnimation.setRepeatCount(1);
		mTryUpAnimation.setDuration(300);
		
		mTryDownAnimation = new TranslateAnimation(-jumpingPixel, 0, 0, 0);
		mTryDownAnimation.setRepeatCount(1);
		mTryDownAnimation.setDuration(300);

	}

	/**
	 * Only defers to the superclass; the activity keeps its views and camera.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();

		refreshPurchaseUI();
		
		// The flag must be set before the task starts, because doInBackground returns null at once
		// if it is false. A new task is started on every resume.
		mNeedCamera = true;
		new OpenCamera().execute();

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		mNeedCamera = false;

		super.onStop();
	}

	/**
	 * The flag is cleared before releasing, so a task still opening sees it and releases its own
	 * camera.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mNeedCamera = false;

		releaseCameraStuff();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		mNeedCamera = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only a TITLE result with non-null data changes anything; other request codes and null
		// data are logged and ignored.
		Logger.e("onActivityResult requestCode " + requestCode);
		Logger.e("onActivityResult resultCode " + resultCode);
		Logger.e("onActivityResult data " + data);
		Logger.e("onActivityResult mLabel=" + mLabel);

		super.onActivityResult(requestCode, resultCode, data);

		if (data != null) {
			switch (requestCode) {
			case Req.TITLE: {
				// The title screen's result replaces the title of the current label, if one has
				// been shown yet.
				TOP[] top = TOP.castArray(data.getParcelableArrayExtra("TITLE"));
				
				if (mLabel != null) {
					mLabel.setTitle(top);
				}
				break;
			}
			default:
				break;
			}

		}

	}

	/**
	 * Called on the UI thread from onPause and onPostExecute, and on the background thread from
	 * doInBackground, so view removal is posted to the UI thread. The handler is quit before the
	 * camera is released.
	 */
	private void releaseCameraStuff() {
		if (mCameraHandler != null) {
			mCameraHandler.quit();
			mCameraHandler = null;
		}
		if (mCamera != null) {
			try {
				// stopPreview can throw if the preview never started; that exception is ignored so
				// the release still happens.
				mCamera.stopPreview();
			} catch (RuntimeException e) {
				// ignore
			}
			mCamera.release();
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mFakeCameraSurfaceParent.removeAllViews();
			}
		});
		if(mLabel != null){
			mLabel.recycle();
		}
	}

	@Override
	protected void refreshPurchaseUI() {
		Logger.d(TAG, "org.brivovo.android.photobar.InAppActivity refreshPurchaseUI()");
		// The ad is hidden once purchased. The hint is shown when there is no label yet, as on the
		// first resume, or when the label is not available.
		mAdView.setVisibility(isPurchased() ? View.GONE : View.VISIBLE);
		
		if(mLabel != null && mLabel.isAvailable()) {
			refreshTryArrow(true);
		} else {
			refreshTryArrow(false);
		}
	}
	
	/**
	 * When the label is available, the animation is cleared and the hint hidden. Otherwise the up
	 * and down animations hand off to each other: when one reaches its repeat, its listener starts
	 * the other. That gives 0 to -j, then -j to 0, then up again, with no end. The listeners are
	 * replaced on every call.
	 */
	private void refreshTryArrow(boolean isLabelAvailable) {
		if(isLabelAvailable){
			mTryIt.clearAnimation();
			mTryIt.setVisibility(View.GONE);
		} else {
			mTryIt.setVisibility(View.VISIBLE);
			mTryIt.startAnimation(mTryUpAnimation);
			mTryUpAnimation.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					mTryIt.startAnimation(mTryDownAnimation);
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
			mTryDownAnimation.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					mTryIt.startAnimation(mTryUpAnimation);
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});
		}
	}

	/**
	 * doInBackground opens the camera off the UI thread, and onPostExecute configures it on the UI
	 * thread.
	 */
	private class OpenCamera extends AsyncTask<Void, Void, Camera> {

		@Override
		protected Camera doInBackground(Void... params) {
			Camera cam = null;
			mCameraFacing = -1;

			if (!mNeedCamera) {
				return null;
			}

			// Cameras are chosen by index only on SDK 10 and above; otherwise the no-argument
			// open() below is the only attempt.
			if (android.os.Build.VERSION.SDK_INT >= 10) {
				android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();

				// On first open, the first back camera that opens is used, and mCameraFacing stays
				// -1 in that case. If none opens, the first front camera is tried.
				if (mCameraId == -1) {
					for (int i = 0; i < android.hardware.Camera
							.getNumberOfCameras(); i++) {
						android.hardware.Camera.getCameraInfo(i, info);
						if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
							try {
								cam = android.hardware.Camera.open(i);
								mCameraId = i;
								Logger.v("CAMERA OPEN 2.3 first back mCamera");
								break;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					if (cam == null) {
						for (int i = 0; i < android.hardware.Camera
								.getNumberOfCameras(); i++) {
							android.hardware.Camera.getCameraInfo(i, info);
							if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
								try {
									cam = android.hardware.Camera.open(i);
									Logger.v("CAMERA OPEN 2.3 mCamera facing front");
									mCameraFacing = info.facing;
									mCameraId = i;
									break;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					}
				} else {
					// On a swap, the indices above mCameraId are tried. With two cameras, id 0
					// tries 1; id 1 tries nothing, cam stays null, and the index-0 fallback below
					// opens camera 0, so swaps alternate 0, 1, 0.
					if (mSwapCamera) {
						for (int i = mCameraId; i < android.hardware.Camera
								.getNumberOfCameras(); i++) {
							if (i != mCameraId) {
								try {
									cam = android.hardware.Camera.open(i);

									android.hardware.Camera.getCameraInfo(i,
											info);
									mCameraFacing = info.facing;
									mCameraId = i;
									break;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						}

					} else {
						// A busy or failing camera falls through to the fallbacks below.
						try {
							cam = android.hardware.Camera.open(mCameraId);

							android.hardware.Camera.getCameraInfo(mCameraId, info);
							mCameraFacing = info.facing;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					mSwapCamera = false;

					// The last resort among indexed cameras is camera 0, which also makes it the
					// remembered id.
					if (cam == null) {
						try {
							cam = android.hardware.Camera.open(0);

							android.hardware.Camera.getCameraInfo(0, info);
							mCameraFacing = info.facing;
							mCameraId = 0;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}
			}

			Logger.e("cam=" + cam);

			// Below SDK 10, or if every indexed attempt failed, the default camera is opened;
			// mCameraId and mCameraFacing are left unchanged.
			if (cam == null) {
				try {
					cam = android.hardware.Camera.open();
					Logger.v("CAMERA OPEN 2.2");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The activity may have paused while Camera.open() blocked; the camera just opened is
			// not yet in mCamera, so it is released here too.
			if (!mNeedCamera) {
				releaseCameraStuff();
				if (cam != null) cam.release();
				cam = null;
			}

			Logger.e("cam=" + cam);
			Logger.e("mCameraFacing=" + mCameraFacing);

			return cam;
		}

		@Override
		protected void onPostExecute(Camera cam) {
			if (!mNeedCamera) {
				releaseCameraStuff();
				if (cam != null) cam.release();
				return;
			}

			// With no camera while one is still wanted, the user gets a toast and the activity
			// finishes.
			if (cam == null && mNeedCamera) {
				Toast.makeText(CameraActivity.this,
						R.string.camera_is_not_available, Toast.LENGTH_LONG)
						.show();
				finish();
				return;
			}

			mCamera = cam;

			Camera.Parameters params = mCamera.getParameters();

			mPreviewSize = mCamera.getParameters().getPreviewSize();
			List<Camera.Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();

			if (sizes != null) {
				Logger.i("VIDEO SIZES");
				// The chosen size has the smallest sum of width and height distances from
				// 1024x768. For 1280x720 that is 256+48=304; for 800x600, 224+168=392; for
				// 960x720, 64+48=112, so 960x720 wins. On ties the earlier size stays, because the
				// comparison is strict.
				int desiredWidth = 1024;
				int desiredHeigth = 768;

				int bestDelta = Integer.MAX_VALUE;
				Iterator<Camera.Size> iterator = sizes.iterator();
				while (iterator.hasNext()) {
					Camera.Size size = iterator.next();
					Logger.i(size.width + " " + size.height + " "
							+ (1.0 * size.width / size.height));
					int delta = Math.abs(desiredHeigth - size.height)
							+ Math.abs(desiredWidth - size.width);

					if (delta < bestDelta) {
						mPreviewSize = size;
						bestDelta = delta;
					}
				}

				params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
				mCamera.setParameters(params);
			}
			// The size is read back from the camera after setParameters, so mPreviewSize holds
			// what the camera actually uses.
			mPreviewSize.width = mCamera.getParameters().getPreviewSize().width;
			mPreviewSize.height = mCamera.getParameters().getPreviewSize().height;

			Logger.e("mPreviewSize.width = " + mPreviewSize.width
					+ " mPreviewSize.height=" + mPreviewSize.height);
			Logger.e("mCamera.getParameters().getPreviewSize().width = "
					+ mCamera.getParameters().getPreviewSize().width
					+ " mCamera.getParameters().getPreviewSize().height="
					+ mCamera.getParameters().getPreviewSize().height);

			// The first open looks up the frames and builds the iterator with the removal
			// runnable. Every open puts a fresh preview SurfaceView into frameView.
			if (!wasInit) {
				removeLabelViews = new Runnable() {

					@Override
					public void run() {
						mLabelFrame.removeAllViews();
						frameView.removeAllViews();
					}
				};

				frameView = (FrameLayout) findViewById(R.id.frameView);

				frameView.removeAllViews();
				preview = new SurfaceView(getApplicationContext());
				frameView.addView(preview);

				mLabelFrame = (RelativeLayout) findViewById(R.id.labelFrame);

				mLabelIterator = new LabelIterator(CameraActivity.this,
						mDisplayMetrics, mPreviewSize, removeLabelViews);

				wasInit = true;
			} else {
				frameView.removeAllViews();
				preview = new SurfaceView(getApplicationContext());
				frameView.addView(preview);
			}

			// Updated on every open because a swapped camera can choose a different size.
			mLabelIterator.setPreviewSize(mPreviewSize);

			mLabel = mLabelIterator.current();
			
			// Every open resets the current label's wishings to the default set.
			mLabel.setWishings(TIR.TIR_Provider_xmas.getTIR("WISHINGS_IN_RECT_DEFAULT", getApplicationContext()));

			mLabelFrame.addView(mLabel.getTopLabelView());

			// The hidden surface drives the camera's lifecycle. When it is created, it becomes the
			// preview display and a new CameraHandler is made; surfaceChanged, which follows
			// creation, starts the preview.
			final SurfaceView fakeSurfaceView = new SurfaceView(
					getApplicationContext());
			fakeSurfaceView.getHolder().setType(
					SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			// The previous surface is removed first, so only one callback set is active; adding
			// the new view triggers its callbacks.
			mFakeCameraSurfaceParent.removeAllViews();
			SurfaceHolder.Callback fakeSurfaceCallback = new SurfaceHolder.Callback() {

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					Logger.e("SURFACE DESTROYED " + this);

				}

				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					Logger.e("SURFACE CREATED " + this);
					try {
						mCamera.setPreviewDisplay(fakeSurfaceView.getHolder());
					} catch (IOException e) {
						e.printStackTrace();
					}

					mCameraHandler = new CameraHandler(getApplicationContext(),
							mCamera, preview, mLabel, mDisplayMetrics,
							mPreviewSize, findViewById(R.id.progressView),
							mCameraFacing);

				}

				@Override
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
					Logger.e("SURFACE CHANGED ");
					mCamera.startPreview();
				}
			};

			fakeSurfaceView.getHolder().addCallback(fakeSurfaceCallback);
			mFakeCameraSurfaceParent.addView(fakeSurfaceView);

			// Opens the title screen seeded with the default title; the result comes back through
			// onActivityResult under Req.TITLE.
			if (buttonTitle_listener == null) {
				buttonTitle_listener = new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(CameraActivity.this,
								TitleActivity.class);
						intent.putExtra(
								"TITLE",
								TOP.TOP_Provider_xmas.getTOP("TITLE_MAIN_DEFAULT", getApplicationContext()));
						startActivityForResult(intent, Req.TITLE);
					}
				};
				mButtonTitle.setOnClickListener(buttonTitle_listener);
			}

			if (buttonShot_listener == null) {
				buttonShot_listener = new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mTryIt.clearAnimation();
						// No handler until the surface exists, nor after a swap until the new one does.
						if (mCameraHandler != null) mCameraHandler.shot();
					}
				};

				mButtonShoot.setOnClickListener(buttonShot_listener);
			}

			// The runnable reads the mLabel field when it runs, not when it is created. The
			// prepare-codec callback re-adds that label's view and refreshes the hint.
			if (buttonNext_listener == null) {
				buttonNext_listener = new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The old handler stops drawing before the iterator frees its label; the
						// next label is chosen at once, but the new handler is only made after the
						// old one finishes via quitWaiting, so the two never hold the camera together.
						if (mCameraHandler == null) return;
						mCameraHandler.quitWaiting(new Runnable() {

							@Override
							public void run() {
								mCameraHandler = new CameraHandler(
										getApplicationContext(), mCamera,
										preview, mLabel, mDisplayMetrics,
										mPreviewSize, findViewById(R.id.progressView),
										mCameraFacing);
								mCameraHandler
										.addOnPrepareCodecCallback(new CameraHandler.OnPrepareCodecCallback() {

											@Override
											public void execute() {
												mLabelFrame.removeAllViews();
												mLabelFrame.addView(mLabel
														.getTopLabelView());
												refreshTryArrow(mLabel.isAvailable());
											}
										});

							}
						});
						mLabel = mLabelIterator.next();
						mLabelFrame.removeAllViews();

					}
				};
				mButtonNextUp.setOnClickListener(buttonNext_listener);
			}

			// Mirrors the next listener, but steps back with prev(); it is wired to the down
			// button.
			if (buttonPrev_listener == null) {
				buttonPrev_listener = new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mCameraHandler == null) return;
						mCameraHandler.quitWaiting(new Runnable() {

							@Override
							public void run() {
								mCameraHandler = new CameraHandler(
										getApplicationContext(), mCamera,
										preview, mLabel, mDisplayMetrics,
										mPreviewSize, findViewById(R.id.progressView),
										mCameraFacing);
								mCameraHandler
										.addOnPrepareCodecCallback(new CameraHandler.OnPrepareCodecCallback() {

											@Override
											public void execute() {
												mLabelFrame.removeAllViews();
												mLabelFrame.addView(mLabel
														.getTopLabelView());
												refreshTryArrow(mLabel.isAvailable());
											}
										});

							}
						});
						mLabel = mLabelIterator.prev();
						mLabelFrame.removeAllViews();
					}
				};
				mButtonNextDown.setOnClickListener(buttonPrev_listener);
			}
			// The buttons are enabled only now that a camera and a label exist.
			mButtonNextDown.setEnabled(true);
			mButtonShoot.setEnabled(true);
			mButtonNextUp.setEnabled(true);
			mButtonTitle.setEnabled(true);
			mButtonWishings.setEnabled(true);

			// The swap button is enabled only on SDK 10 and above with more than one camera.
			if (android.os.Build.VERSION.SDK_INT >= 10
					&& Camera.getNumberOfCameras() > 1) {
				mButtonSwapCamera.setEnabled(true);
				// This listener is set again on each open. It quits the handler and frees the
				// camera before the new task opens another, because two cameras are never opened
				// together here. The next onPostExecute replaces the hidden surface.
				mButtonSwapCamera
						.setOnClickListener(new android.view.View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (mCameraHandler != null) {
									mCameraHandler.quit();
									mCameraHandler = null;
								}
								if (mCamera != null) {
									mCamera.release();
								}
								if(mLabel != null){
									mLabel.recycle();
								}

								mSwapCamera = true;

								new OpenCamera().execute();
							}
						});
			}

			mScrollParent.setVisibility(View.VISIBLE);
			// The bar's slide-in runs once per activity instance.
			if (mStartButtonBarAnimation) {
				Animation animation = AnimationUtils.loadAnimation(
						CameraActivity.this, R.anim.translate_from_right_60dp);
				mScrollParent.startAnimation(animation);

				mStartButtonBarAnimation = false;
			}
			// On every successful open, the hint is brought in line with the new label's
			// availability.
			refreshTryArrow(mLabel.isAvailable());
		}

	}

}
