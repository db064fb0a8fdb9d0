package org.brivovo.android.photobar.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Loads the selected label at full size once MyGallery has zoomed it, and puts it into the view in
 * place of the downsampled image, keeping the zoom.
 */
public class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap>
{
	private String mId;
	private ImageView mView;
	private Matrix mMatrix;
	private Matrix mSavedMatrix;
	private Context mContext;
	private ReentrantLock mLock;

	private Bitmap mBitmap;

	/**
	 * The matrices are MyGallery's own; they are rescaled in place when the bitmap is swapped. The
	 * lock is held by the UI thread while a touch goes on.
	 */
	public BitmapWorkerTask(String id, ImageView view, Matrix matrix,
			Matrix savedMatrix, Context context, ReentrantLock lock)
	{
		mId = id;
		mView = view;
		mMatrix = matrix;
		mSavedMatrix = savedMatrix;
		mContext = context;
		mLock = lock;
	}

	public String getID()
	{
		return mId;
	}

	@Override
	protected Bitmap doInBackground(Void... params)
	{
		// decodeFile returns null when the file cannot be decoded, and then the downsampled image
		// stays.
		Bitmap bitmap = BitmapFactory.decodeFile(mId);
		// Waits until the touch that started the zoom has ended (the UI thread unlocks on
		// ACTION_UP), so the image is not swapped under the fingers, then releases the lock.
		mLock.lock();
		mLock.unlock();
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		if (bitmap == null)
			return;
		// Kept so that recycle can free it later.
		mBitmap = bitmap;
		// The old drawable's width must be read before the new drawable replaces it.
		float oldWidth = mView.getDrawable().getBounds().right;

		mView.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));

		// The matrices map the small image; a point of the full image is that point times
		// oldWidth / newWidth in the small one, e.g. 800 / 1600 = 0.5 for a 2x downsample.
		float ratio = oldWidth / mView.getDrawable().getBounds().right;
		// preScale acts before the existing mapping. savedMatrix is rescaled too, so a drag that
		// restarts from it keeps the zoom.
		mMatrix.preScale(ratio, ratio);
		mSavedMatrix.preScale(ratio, ratio);
		mView.setImageMatrix(mMatrix);
	}

	/**
	 * Frees the full-size bitmap, unless its view still shows it: a recycled bitmap must not be
	 * drawn, so that one is left to the view and goes with it.
	 */
	public void recycle()
	{
		if (mBitmap != null)
		{
			Drawable d = mView.getDrawable();
			if (!(d instanceof BitmapDrawable)
					|| ((BitmapDrawable) d).getBitmap() != mBitmap)
				mBitmap.recycle();
			mBitmap = null;
		}
	}
}
