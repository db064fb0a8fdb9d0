/*
 * Lets the user pan and pinch-zoom the selected image of a Gallery by rewriting that ImageView's
 * image matrix from touch events. Selecting an item fits the whole image inside the view and
 * centres it. A touch-down starts a drag and a second finger starts a zoom. Each move rebuilds the
 * matrix from the one saved when the gesture began, then clamps it: an image larger than the view
 * cannot leave a gap at an edge, and a smaller one stays centred. Once a zoom passes 1.15 times
 * the fit scale, a BitmapWorkerTask is started for the selected image path. It receives both
 * matrices and a ReentrantLock, which touch handling takes on touch-down and releases on touch-up
 * or reselection.
 */
package org.brivovo.android.photobar.gallery;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.concurrent.locks.ReentrantLock;

public class MyGallery extends Gallery implements AdapterView.OnItemSelectedListener
{

	private Context context;
	private ImageView mSelectedView;
	/**
	 * Image paths from ImageDataHandler, indexed by gallery position; this stays null until
	 * refresh() runs, and deleteSelectedImage checks for that.
	 */
	private String[] mImages;
	private ImageDataHandler imageData;

	/**
	 * Position last handled by onItemSelected; it starts at -1 so that the first selection, even
	 * of position 0, is handled.
	 */
	private int mPosition;

	/**
	 * Handed to each BitmapWorkerTask; this thread holds it from touch-down until touch-up or a
	 * new selection, and releases it before a task is replaced.
	 */
	private ReentrantLock scaleLock;

	public MyGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setFadingEdgeLength(0);

		this.context = context;
		
		imageData = ImageDataHandler.getInstance(context.getApplicationContext());

		scaleLock = new ReentrantLock();

		mPosition = -1;
		setOnItemSelectedListener(this);
	}

	/**
	 * Bounds of the selected drawable, re-read on selection and on every move, and used in all fit
	 * and clamp arithmetic.
	 */
	private float imageWidth;
	private float imageHeight;

	public void refresh()
	{
		mImages = imageData.getImages();
	}
	
	public void deleteSelectedImage(){
		if(mImages != null){
			// Deletes the path at the last selected position, then reloads the list so positions
			// match the stored images again.
			imageData.deleteImage(mImages[mPosition]);
			refresh();
		}
	}
	
	public ImageView getSelectedImage(){
		return mSelectedView;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onItemSelected(AdapterView<?> parentView,
			View selectedItemView, int position, long id)
	{
		
		// Reselecting the same position does nothing, so the current zoom and pan are kept.
		if(mPosition != position){
		
			mPosition = position;
			mSelectedView = (ImageView) selectedItemView;
			if (mSelectedView != null)
			{
				if (mTask != null)
				{
					// A running load is cancelled only when it belongs to a different image path.
					if (!mTask.getID().equals(mImages[mPosition]))
					{
						mTask.cancel(false);
					}
				}
				Drawable drawable = mSelectedView.getDrawable();
				Rect imageBounds = drawable.getBounds();
				imageWidth = imageBounds.right;
				imageHeight = imageBounds.bottom;
	
				// The larger of the two size ratios decides, so the whole image fits; a 2000x1000
				// image in a 1000x1000 view gives ratios 2 and 1, so the scale is 0.5.
				mInitScale = 1f / Math.max(imageWidth / getWidth(), imageHeight
						/ getHeight());
	
				// Row-major 3x3 values with equal scales and a centring offset; in the example the
				// image is drawn at 1000x500, so x offset is 0 and y offset is (1000-500)/2 = 250.
				mSavedMatrix.setValues(new float[]
				{ mInitScale, 0, (getWidth() - imageWidth * mInitScale) / 2, 0,
						mInitScale, (getHeight() - imageHeight * mInitScale) / 2,
						0, 0, 1 });
				
				// mMatrix is the live matrix and mSavedMatrix the base each gesture starts from;
				// resetting both drops the previous image's zoom, and clearing scaled allows a new
				// load.
				mMatrix.set(mSavedMatrix);
				scaled = false;
	
				// A lock still held from a touch-down is released, because the selection has moved
				// on.
				if (scaleLock.isHeldByCurrentThread())
					scaleLock.unlock();
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView)
	{
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY)
	{
		// Halving the horizontal velocity makes a fling travel a shorter distance through the
		// gallery.
		return super.onFling(e1, e2, velocityX / 2 ,velocityY);
	}

	private Matrix mMatrix = new Matrix();
	private Matrix mSavedMatrix = new Matrix();
	private float mInitScale;
	private BitmapWorkerTask mTask;
	/**
	 * Scratch array for reading and writing the nine matrix values, reused on every move.
	 */
	private float[] matrixValues = new float[9];
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	private int mode = NONE;

	/**
	 * Touch-down point; drag offsets are measured from it and applied to mSavedMatrix.
	 */
	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger went down; the zoom ratio is the current spacing
	 * divided by this.
	 */
	private float oldDist = 1f;
	/**
	 * Set once a zoom has started a load for the current selection, so at most one load starts per
	 * selection.
	 */
	private boolean scaled;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		
		// With no selected image, every touch is consumed and none reaches the gallery.
		if(mSelectedView == null)
			return true;
		
		// Masking strips the pointer index bits, so multi-touch actions match these cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
		case MotionEvent.ACTION_DOWN:
			// Snapshot, so each move is computed from the gesture start and errors do not
			// accumulate.
			mSavedMatrix.set(mMatrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			// ReentrantLock counts repeated holds, so the check keeps the hold count at one and a
			// single unlock releases it.
			if (!scaleLock.isHeldByCurrentThread())
				scaleLock.lock();
			return super.dispatchTouchEvent(event);

		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = distance(event);
			// Zoom starts only with fingers more than 5 pixels apart, which keeps the later
			// division away from tiny spacings.
			if (oldDist > 5f)
			{
				mSavedMatrix.set(mMatrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			return super.dispatchTouchEvent(event);

		case MotionEvent.ACTION_MOVE:
			Drawable drawable = mSelectedView.getDrawable();
			Rect imageBounds = drawable.getBounds();
			imageWidth = imageBounds.right;
			imageHeight = imageBounds.bottom;
			if (mode == DRAG)
			{
				// Restarts from the snapshot, then applies the whole offset since touch-down.
				mMatrix.set(mSavedMatrix);
				mMatrix.getValues(matrixValues);

				// vertical
				if (matrixValues[Matrix.MTRANS_Y] + event.getY() - start.y >= 0)
				{
					// Dragging down past the top edge: an image taller than the view is pinned at
					// y = 0, and a shorter one is centred.
					if (matrixValues[Matrix.MSCALE_Y] * imageHeight >= getHeight())
					{
						matrixValues[Matrix.MTRANS_Y] = 0;
					} else
					{
						matrixValues[Matrix.MTRANS_Y] = (getHeight() - matrixValues[Matrix.MSCALE_Y]
								* imageHeight) / 2;
					}
					mMatrix.setValues(matrixValues);
				} else if (matrixValues[Matrix.MTRANS_Y] + matrixValues[Matrix.MSCALE_Y]
						* imageHeight + event.getY() - start.y <= getHeight())
				{
					// Dragging up past the bottom edge: a taller image is pinned bottom to bottom;
					// height 1000 at scale 2 in an 800-pixel view gives y = 800-2000 = -1200.
					if (matrixValues[Matrix.MSCALE_Y] * imageHeight >= getHeight())
					{
						matrixValues[Matrix.MTRANS_Y] = getHeight()
								- matrixValues[Matrix.MSCALE_Y] * imageHeight;
					} else
					{
						matrixValues[Matrix.MTRANS_Y] = (getHeight() - matrixValues[Matrix.MSCALE_Y]
								* imageHeight) / 2;
					}
					mMatrix.setValues(matrixValues);
				} else
				{
					// Otherwise the offset stays in range; the values are re-read so the
					// horizontal checks see the new translation.
					mMatrix.postTranslate(0, event.getY() - start.y);
					mMatrix.getValues(matrixValues);
				}

				// horizontal
				if (matrixValues[Matrix.MTRANS_X] + event.getX() - start.x >= 0)
				{
					// Same pin-or-centre rules as the vertical case, applied to width.
					if (matrixValues[Matrix.MSCALE_X] * imageWidth >= getWidth())
					{
						matrixValues[Matrix.MTRANS_X] = 0;
					} else
					{
						matrixValues[Matrix.MTRANS_X] = (getWidth() - matrixValues[Matrix.MSCALE_X]
								* imageWidth) / 2;
					}
					mMatrix.setValues(matrixValues);
					// When the image is clamped at a side, the move also goes to the gallery,
					// which lets it scroll toward the neighbouring item.
					mSelectedView.setImageMatrix(mMatrix);
					return super.dispatchTouchEvent(event);
				} else if (matrixValues[Matrix.MTRANS_X] + matrixValues[Matrix.MSCALE_X]
						* imageWidth + event.getX() - start.x <= getWidth())
				{
					if (matrixValues[Matrix.MSCALE_X] * imageWidth >= getWidth())
					{
						matrixValues[Matrix.MTRANS_X] = getWidth()
								- matrixValues[Matrix.MSCALE_X] * imageWidth;
					} else
					{
						matrixValues[Matrix.MTRANS_X] = (getWidth() - matrixValues[Matrix.MSCALE_X]
								* imageWidth) / 2;
					}
					mMatrix.setValues(matrixValues);
					mSelectedView.setImageMatrix(mMatrix);
					return super.dispatchTouchEvent(event);
				} else
				{
					// Within range, the image pans and the move is not passed on, so the gallery
					// does not scroll.
					mMatrix.postTranslate(event.getX() - start.x, 0);
				}
			} else if (mode == ZOOM)
			{
				float newDist = distance(event);
				if (newDist > 5f)
				{
					mMatrix.set(mSavedMatrix);
					// Growth is damped: spreading the fingers to twice their distance gives 1 + 1
					// * 0.6 = 1.6, while shrinking is left undamped.
					float scale = newDist / oldDist;
					// to make scaling change slower
					if (scale > 1)
						scale = 1 + (scale - 1) * 0.6f;

					// A trial scale about the origin, used only to test whether the result would
					// be smaller than the view.
					mMatrix.postScale(scale, scale);
					mMatrix.getValues(matrixValues);
					// zoom out check
					if (matrixValues[Matrix.MSCALE_Y] * imageHeight < getHeight()
							&& matrixValues[Matrix.MSCALE_X] * imageWidth < getWidth())
					{
						// If both sides would be smaller than the view, the matrix snaps back to
						// fit-and-centre, so zooming out stops at the fit scale.
						float tmpScale = 1f / Math.max(imageWidth / getWidth(),
								imageHeight / getHeight());

						mMatrix.setValues(new float[]
						{ tmpScale, 0, (getWidth() - imageWidth * tmpScale) / 2,
								0, tmpScale,
								(getHeight() - imageHeight * tmpScale) / 2, 0, 0,
								1 });
					} else
					{
						// Undoes the trial scale and scales about the finger midpoint instead, so
						// the point between the fingers stays put.
						mMatrix.postScale(1 / scale, 1 / scale);
						mMatrix.postScale(scale, scale, mid.x, mid.y);
						mMatrix.getValues(matrixValues);
						// vertical
						if (matrixValues[Matrix.MSCALE_Y] * imageHeight < getHeight())
						{
							// A side shorter than the view is centred.
							matrixValues[Matrix.MTRANS_Y] = (getHeight() - matrixValues[Matrix.MSCALE_Y]
									* imageHeight) / 2;
						} else
						{
							// Otherwise a positive offset would leave a gap at the top, and a
							// bottom above the view's bottom is shifted down by the missing
							// amount.
							if (matrixValues[Matrix.MTRANS_Y] > 0)
							{
								matrixValues[Matrix.MTRANS_Y] = 0;
							}
							if (matrixValues[Matrix.MTRANS_Y] + matrixValues[Matrix.MSCALE_Y]
									* imageHeight < getHeight())
							{
								matrixValues[Matrix.MTRANS_Y] += getHeight()
										- (matrixValues[Matrix.MTRANS_Y] + matrixValues[Matrix.MSCALE_Y]
												* imageHeight);
							}
						}
						mMatrix.setValues(matrixValues);

						// horizontal
						if (matrixValues[Matrix.MSCALE_X] * imageWidth < getWidth())
						{
							matrixValues[Matrix.MTRANS_X] = (getWidth() - matrixValues[Matrix.MSCALE_X]
									* imageWidth) / 2;
						} else
						{
							if (matrixValues[Matrix.MTRANS_X] > 0)
							{
								matrixValues[Matrix.MTRANS_X] = 0;
							}
							if (matrixValues[Matrix.MTRANS_X] + matrixValues[Matrix.MSCALE_X]
									* imageWidth < getWidth())
							{
								matrixValues[Matrix.MTRANS_X] += getWidth()
										- (matrixValues[Matrix.MTRANS_X] + matrixValues[Matrix.MSCALE_X]
												* imageWidth);
							}
						}
						mMatrix.setValues(matrixValues);
						if (!scaled)
						{
							// Past 1.15 times the fit scale (fit 0.5 means above 0.575), a load
							// starts once for this selection.
							if (matrixValues[Matrix.MSCALE_X] / mInitScale > 1.15f)
							{
								if (mTask != null)
								{
									// The lock is released before the old task is dropped; a task
									// for another path is cancelled, then recycled.
									if (scaleLock.isHeldByCurrentThread())
										scaleLock.unlock();

									if (!mTask.getID().equals(mImages[mPosition]))
									{
										if (!mTask.isCancelled())
											mTask.cancel(false);
									}
									mTask.recycle();
									mTask = null;
								}
								// The lock is taken again before the new task starts, and the task
								// receives it.
								if (!scaleLock.isHeldByCurrentThread())
									scaleLock.lock();
								scaled = true;
								mTask = new BitmapWorkerTask(mImages[mPosition],
										mSelectedView, mMatrix, mSavedMatrix,
										context, scaleLock);
								mTask.execute();
							}
						}
					}
				}
			}
			// The end of the switch applies the matrix without passing the move to the gallery.
			break;

		case MotionEvent.ACTION_UP:
			// Releases the lock taken on touch-down.
			if (scaleLock.isHeldByCurrentThread())
				scaleLock.unlock();
			return super.dispatchTouchEvent(event);

		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends drag or zoom; moves with the remaining finger then change
			// nothing until the next touch-down.
			mode = NONE;
			return super.dispatchTouchEvent(event);
		}
		// Moves that did not return above, and actions not handled above such as ACTION_CANCEL,
		// end here; the matrix is applied without calling the gallery.
		mSelectedView.setImageMatrix(mMatrix);
		return true;
	}

	private float distance(MotionEvent event)
	{
		// Straight-line distance between pointers 0 and 1; offsets of 3 and 4 give 5.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event)
	{
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
