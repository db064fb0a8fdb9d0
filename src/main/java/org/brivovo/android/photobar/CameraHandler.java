/*
 * Runs a live camera preview through a native NV21-to-ARGB decoder and draws each frame onto
 * another SurfaceView, on top of a background bitmap taken from the label. The constructor copies
 * geometry from the label, starts the Drawer thread, sets the NV21 preview format, waits for the
 * drawer's looper, registers the drawer as the buffered preview callback and queues
 * PREPARE_DRAWER. For each frame, the camera fills the single queued NV21 array and onPreviewFrame
 * posts DRAW. The drawer then decodes it, queues the array again and paints it. shot() makes the
 * next DRAW hand the pixels to label.takePicture and stop the preview, while quit and quitWaiting
 * tear the drawer down. Drawer state changes happen under the static syn_DRAW lock.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.brivovo.android.photobar.codec.Codec_NV21_ARGB8888;

public class CameraHandler extends SurfaceView {
	private static final String TAG = "CameraSurfacePreview";

	/**
	 * Static, so it is shared by every instance; it serialises the camera callback, the UI-thread
	 * calls and the drawer thread.
	 */
	private static final Object syn_DRAW = new Object();

	/**
	 * Bound to the main looper whatever thread builds this view; used to run progress, callback
	 * and post-quit work on the UI thread.
	 */
	private Handler uiHandler;
	
	private SurfaceView preview;
	private Camera camera;

	/**
	 * A single shared codec, configured for this preview's sizes by native_prepare in initCodec.
	 */
	private Codec_NV21_ARGB8888 mCodec = Codec_NV21_ARGB8888.getInstatnce();

	// ============================================
	// VIEW
	// ============================================
	private Drawer drawer;
	// ============================================
	// CAMERA PARAMETR
	// ============================================
	private int cameraFacing;

	// ============================================
	// Label parametrs use for calculations
	// ============================================
	private int decodingType;
	private int disW;
	private int disH;
	/**
	 * Size of the decoded frame bitmap, passed to Drawer as bmpW and bmpH.
	 */
	private int pW;
	private int pH;
	/**
	 * Target rectangle on the preview surface; the frame bitmap is scaled into it.
	 */
	private int vDisplayFrame_X;
	private int vDisplayFrame_Y;
	private int vDisplayFrame_W;
	private int vDisplayFrame_H;
	private boolean smoothBorders;
	private boolean scaledV;
	private double scaleV;
	/**
	 * Where the label's under-picture is drawn, before the frame.
	 */
	private int apX;
	private int apY;
	private Label label;
	// ============================================

	private Runnable postQuitRunnable;
	/**
	 * One-shot: it is cleared after it runs, and a later addOnPrepareCodecCallback replaces a
	 * pending one.
	 */
	private OnPrepareCodecCallback mOnPrepareCodecCallback;
	
	private View progressView;

	public CameraHandler(Context context, Camera camera,
			SurfaceView preview, Label label, DisplayMetrics metric,
			Camera.Size previewSize, View progressView, int cameraFacing) {
		super(context);

		this.camera = camera;
		this.cameraFacing = cameraFacing;
		
		uiHandler = new Handler(Looper.getMainLooper());
		
		this.label = label;
		this.preview = preview;
		this.preview.setVisibility(View.VISIBLE);

		decodingType = label.getDecodingType();
		disW = metric.widthPixels;
		disH = metric.heightPixels;
		pW = label.getPreviewW();
		pH = label.getPreviewH();
		vDisplayFrame_X = label.getVideoDisplayFrame_X();
		vDisplayFrame_Y = label.getVideoDisplayFrame_Y();
		vDisplayFrame_W = label.getVideoDisplayFrame_W();
		vDisplayFrame_H = label.getVideoDisplayFrame_H();
		apX = label.getUnderPicture_X();
		apY = label.getUnderPicture_Y();

		this.progressView = progressView;
		
		// init camera preview devise
		drawer = new Drawer(decodingType, smoothBorders, camera, preview, disW,
				disH, pW, pH, vDisplayFrame_X, vDisplayFrame_Y,
				vDisplayFrame_W, vDisplayFrame_H, apX, apY, scaledV, scaleV,
				cameraFacing);
		drawer.setPriority(Thread.MAX_PRIORITY);
		
		drawer.start();
		
		// NV21 is the layout the drawer's buffer is sized for and native_decode reads.
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(parameters);
		
		// wait until the drawer thread has prepared its looper
		while (drawer.looper == null) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// With a buffered callback, frames arrive only while a buffer is queued; PREPARE_DRAWER
		// queues the first.
		camera.setPreviewCallbackWithBuffer(drawer);
		drawer.handler.sendMessage(drawer.handler
				.obtainMessage(Drawer.PREPARE_DRAWER));
	}

	public void shot() {
		// handler is nulled by quit, so a shot after teardown is ignored.
		if(drawer.handler != null){
			drawer.shot();
		}
	}

	public void quit() {
		// As in quitWaiting: the drawer stops drawing before the label's bitmaps are freed.
		try{
		drawer.quit();
		}catch(RuntimeException e){
			
		}
		try{
		label.recycle();
		}catch(RuntimeException e){
			
		}
	}

	/**
	 * Only sets the flag. Teardown, including posting postQuitRunnable, happens in the next DRAW,
	 * so it needs one more preview frame to arrive.
	 */
	public void quitWaiting(Runnable postQuitRunnable) {
		this.postQuitRunnable = postQuitRunnable;
		// The drawer stops drawing first, so the label's bitmaps are not freed under its canvas.
		drawer.quitWaiting();
		try{
		label.recycle();
		}catch(RuntimeException e){
			
		}
	}
	
	public void addOnPrepareCodecCallback(OnPrepareCodecCallback callback){
		mOnPrepareCodecCallback = callback;
	}
	
	public static interface OnPrepareCodecCallback{
		public void execute();
	}

	// ===========================================
	// DRAWER
	// ===========================================
	private class Drawer extends Thread implements Camera.PreviewCallback{
		// ===========================================
		// CAMERA AND DEVICE PARAMETRS
		// ===========================================
		private int camFacing;
		private Camera cam;
		private SurfaceHolder previewSurfaceHolder;
		/**
		 * Camera preview size, as distinct from the decoded bitmap size; native_prepare receives
		 * both.
		 */
		private int cpvW;
		private int cpvH;
		private int vCameraFrameBmp_W;
		private int vCameraFrameBmp_H;
		private int vDisplayFrameBmp_W;
		private int vDisplayFrameBmp_H;
		private int vDisplayFrameBmp_X;
		private int vDisplayFrameBmp_Y;

		// ===========================================
		// BITMAP PARAMETRS
		// ===========================================
		private int vCameraFrameBmpSize;
		private Bitmap vCameraFrameBmp;

		private Rect vRectSrc, vRectDest;

		// ===========================================
		// UNDERPICTURE PARAMETRS
		// ===========================================
		private int apBmpX;
		private int apBmpY;

		// ===========================================
		// DECODER PARAMETRS
		// ===========================================
		private int dType;
		private boolean sBorders;

		private int[] ARGB8888_buffer;
		private byte[] NV21_buffer;

		// ===========================================
		// HANDLER CONST AND TOOLS
		// ===========================================
		private Handler handler;
		private volatile Looper looper;

		public static final int DRAW = 0;
		public static final int PREPARE_DRAWER = 1;

		// ================================================
		// QUITERS
		// ================================================
		private volatile boolean shot = false;
		private volatile boolean quit = false;

		/**
		 * True while NV21_buffer is queued with the camera. onPreviewFrame clears it, and DRAW
		 * queues the array again only when it is false, so the one array is never queued twice.
		 */
		private boolean callbackBufferIsFull = false;
		
		private Drawer(int type, boolean borders, Camera camera,
				SurfaceView previewView, int dispW, int dispH,
				int bmpW,// camera frame bitmap W
				int bmpH,// camera frame bitmap H
				int vDispFrameX, int vDispFrameY, int vDispFrameW,
				int vDispFrameH, 
				int apX,
				int apY,
				boolean scaledV,
				double scaleV,
				int cameraFacing) {
			
			Logger.v("1 callbackBufferIsFull: "+callbackBufferIsFull);

			dType = type;
			sBorders = borders;
			cam = camera;
			camFacing = cameraFacing;
			previewSurfaceHolder = previewView.getHolder();

			this.cpvW = cam.getParameters().getPreviewSize().width;
			this.cpvH = cam.getParameters().getPreviewSize().height;
			
			vCameraFrameBmp_W = bmpW;
			vCameraFrameBmp_H = bmpH;
			Logger.e("=================================================");
			Logger.e("vCameraFrameBmp_W = "+vCameraFrameBmp_W);
			Logger.e("vCameraFrameBmp_H = "+vCameraFrameBmp_H);
			Logger.e("=================================================");

			vDisplayFrameBmp_W = vDispFrameW;
			vDisplayFrameBmp_H = vDispFrameH;

			vDisplayFrameBmp_X = vDispFrameX;
			vDisplayFrameBmp_Y = vDispFrameY;

			// Pixel count of the decoded bitmap, e.g. 320 x 240 = 76800 ints in ARGB8888_buffer.
			vCameraFrameBmpSize = vCameraFrameBmp_W * vCameraFrameBmp_H;

			vCameraFrameBmp = Bitmap.createBitmap(vCameraFrameBmp_W,
					vCameraFrameBmp_H, Bitmap.Config.ARGB_8888);

			// The source covers the whole bitmap and the destination is the display frame, so
			// drawBitmap scales between the two sizes.
			vRectSrc = new Rect(0, 0, vCameraFrameBmp_W, vCameraFrameBmp_H);

			vRectDest = new Rect(vDisplayFrameBmp_X, vDisplayFrameBmp_Y,
					vDisplayFrameBmp_X + vDisplayFrameBmp_W,
					vDisplayFrameBmp_Y + vDisplayFrameBmp_H);

			apBmpX = apX;
			apBmpY = apY;

			ARGB8888_buffer = new int[vCameraFrameBmpSize];
			// NV21 uses 1.5 bytes per pixel: a 640 x 480 preview needs 640 * 480 * 1.5 = 460800
			// bytes.
			NV21_buffer = new byte[(int) (this.cpvW * this.cpvH * 1.5)];
		}

		@Override
		public void run() {
			Looper.prepare();
			// Created after Looper.prepare, so it handles messages on this thread.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case DRAW:
						synchronized (syn_DRAW) {
							// quit() frees the buffers, so a frame queued before it is not decoded.
							if (!quit) mCodec.native_decode(NV21_buffer,ARGB8888_buffer);
							
							// Decoding runs before this branch, so the shot branch below receives
							// the current frame's pixels.
							if (!shot && !quit) {
								// Skipped in the shot and quit branches, so the camera delivers no
								// further frames once a shot is taken.
								if(!callbackBufferIsFull){
									cam.addCallbackBuffer(NV21_buffer);
									callbackBufferIsFull = true;
								}
								
								// Stride equals the width, so rows are read back to back from the
								// decoded array.
								vCameraFrameBmp.setPixels(ARGB8888_buffer, 0,
										vCameraFrameBmp_W, 0, 0, vCameraFrameBmp_W,
										vCameraFrameBmp_H);
								if(camFacing == Camera.CameraInfo.CAMERA_FACING_FRONT){
									// Mirror the front camera frame horizontally
									Matrix matrix = new Matrix();
								    Matrix matrixMirrorY = new Matrix();
								    // A row-major 3x3 matrix with -1 as the x scale, which flips
								    // the image left to right.
								    matrixMirrorY.setValues(new float[] { -1, 0, 0,  0, 1, 0,  0, 0, 1 });
								    matrix.postConcat(matrixMirrorY);
								    
								    // Produces a new bitmap that replaces the field; the next
								    // frame overwrites all its pixels with setPixels before
								    // mirroring again.
								    vCameraFrameBmp = Bitmap.createBitmap(
											vCameraFrameBmp, 
											0, 0, 
											vCameraFrameBmp.getWidth(), vCameraFrameBmp.getHeight(), 
											matrix, 
											true);
								}

								// lockCanvas needs a live surface; if it is gone, the frame is
								// decoded but not shown.
								if (previewSurfaceHolder.getSurface().isValid()) {
									try {
										Canvas canvas = previewSurfaceHolder
												.lockCanvas();
										try {
											// Drawn first so the camera frame covers it inside
											// vRectDest; a RuntimeException, such as drawing a
											// recycled bitmap, skips only this layer.
											canvas.drawBitmap(label
													.getUnderPictureBmp(),
													apBmpX, apBmpY, null);
										} catch (RuntimeException e) {
										}

										try {
											canvas.drawBitmap(vCameraFrameBmp,
													vRectSrc, vRectDest, null);
										} catch (NullPointerException e) {
										}

										previewSurfaceHolder
												.unlockCanvasAndPost(canvas);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

							} else if (quit) {// !!!WARRNING
																// RETURN!!!
								Logger.e("",">>>>>>>>>>>>>>>>   DRAWER QUIT   <<<<<<<<<<<<<<<<<<<<<<<<<<<");
								// Paints the preview black before the buffers and bitmap are
								// released.
								if (previewSurfaceHolder.getSurface().isValid()) {
									Canvas canvas = previewSurfaceHolder
											.lockCanvas();
									canvas.drawColor(Color.BLACK);
									previewSurfaceHolder
											.unlockCanvasAndPost(canvas);
								}
								
								ARGB8888_buffer = null;
								NV21_buffer = null;

								if (vCameraFrameBmp != null) {
									vCameraFrameBmp.recycle();
									vCameraFrameBmp = null;
								}
								System.gc();
								System.runFinalization();
								handler = null;
																
								// Uses the outer camera reference to stop frame callbacks to this
								// drawer.
								camera.setPreviewCallback(null);		
								uiHandler.post(postQuitRunnable);							
								// Stops the loop after this message; the return skips the
								// remaining case code.
								looper.quit();
								return;
							} else {

								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										progressView.setVisibility(View.VISIBLE);
									}
								});
								// Runs on the drawer thread while the progress view is posted
								// visible, and gets the already decoded pixels of this frame.
								label.takePicture(ARGB8888_buffer,
										vCameraFrameBmp_W,vCameraFrameBmp_H,camFacing);

								if (previewSurfaceHolder.getSurface().isValid()) {
									Canvas canvas = previewSurfaceHolder
											.lockCanvas();
									canvas.drawColor(Color.BLACK);
									previewSurfaceHolder
											.unlockCanvasAndPost(canvas);
								}

								uiHandler.post(new Runnable() {
									@Override
									public void run() {
										progressView.setVisibility(View.GONE);
									}
								});

								cam.stopPreview();
								// Called while this thread still holds syn_DRAW; the lock is
								// reentrant, so drawer.quit can take it again. It frees the
								// buffers and the label only after takePicture has returned.
								CameraHandler.this.quit();
								break;
							}
						}
						break;

					case PREPARE_DRAWER:
						synchronized (syn_DRAW) {
							// The codec is configured before the first buffer is queued, so no
							// frame reaches native_decode unprepared.
							initCodec(dType);
							Logger.e("PREPARE_DRAWER");
							cam.addCallbackBuffer(NV21_buffer);
							callbackBufferIsFull = true;
							Logger.e("cam.addCallbackBuffer(NV21_buffer)");
							if (previewSurfaceHolder.getSurface().isValid()) {
								Canvas canvas = previewSurfaceHolder
										.lockCanvas();
								canvas.drawColor(Color.BLACK);
								previewSurfaceHolder.unlockCanvasAndPost(canvas);
							}
						}
						break;
					}

				}
			};
			// Assigned after handler so the constructor's poll doesn't end before handler is set.
			looper = Looper.myLooper();

			Looper.loop();
		}

		private void initCodec(int type) {
			synchronized (syn_DRAW) {
				long time = System.currentTimeMillis();
				mCodec.native_prepare(vCameraFrameBmp_W,
						vCameraFrameBmp_H, cpvW, cpvH, type);
				Logger.e("================================================================");
				Logger.e("native prepare codec time " +(System.currentTimeMillis()-time));
				Logger.e("================================================================");
				// Checked on the UI thread: the caller adds the callback there just after the
				// constructor, which may be after this thread has prepared the codec.
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if(mOnPrepareCodecCallback != null){
							mOnPrepareCodecCallback.execute();
							mOnPrepareCodecCallback = null;
						}
					}
				});
			}
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			synchronized (syn_DRAW) {
				// handler is null after quit, so frames that arrive later are dropped. The flag is
				// cleared because the camera has handed the buffer back.
				if (handler != null) {
					callbackBufferIsFull = false;
					handler.sendMessage(handler
							.obtainMessage(DRAW));
				}
			}
		}

		public void shot() {
			synchronized (syn_DRAW) {
				Logger.v("", "CAMERA HANDLER shot()");
				// Only flags the request; the next DRAW takes the picture.
				shot = true;
			}
		}

		public void quit() {
			synchronized (syn_DRAW) {
				// Once quit is set, by this method or by quitWaiting, later calls do nothing, so
				// the buffers are freed and the looper stopped at most once here.
				if(!quit){
					Logger.v("", "CAMERA HANDLER quit()");
					Logger.v("", "callbackBufferIsFull = "+callbackBufferIsFull);
					quit = true;
					
					ARGB8888_buffer = null;
					NV21_buffer = null;

					if (vCameraFrameBmp != null) {
						vCameraFrameBmp.recycle();
						vCameraFrameBmp = null;
					}
					System.gc();
					System.runFinalization();
					handler = null;
					// Quitting the looper discards DRAW messages still queued, so no frame is
					// decoded after the buffers are nulled.
					looper.quit();
				}
			}
		}

		public void quitWaiting() {
			synchronized (syn_DRAW) {
				// Sets the flag without freeing anything; the DRAW quit branch on the drawer
				// thread does the teardown.
				if(!quit){
					Logger.v("", "CAMERA HANDLER quitWaiting()");
					Logger.v("", "callbackBufferIsFull = "+callbackBufferIsFull);
					quit = true;
				}
			}
		}
	}
}
