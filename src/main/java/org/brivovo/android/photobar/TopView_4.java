/*
 * The constructor records the offset, scale, viewport and both bitmaps, then calls setTexts, which
 * multiplies each title entry's scale by mScale and shifts it by the picture offset in label
 * units. onDraw needs bmp and label to be set. recycle releases the picture and cover bitmaps and
 * clears the references, so drawing stops after it.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Shows the picture with an unrotated title, covers everything outside the frame, and holds the
 * cover bitmap passed as blackCover.
 */
class TopView_4 extends TopView 
{

	private int vX;
	private int vY;
	private int vW;
	private int vH;

	private Label_4 label;
	private int x, y;
	private Bitmap bmp;
	private float mScale;
	private TOP[] mMainTitle;
	private Bitmap black_cover_bmp;
	private Context mContext;

	public TopView_4(Context context, Bitmap b, int x, int y,	float scale,  Label_4 l, Bitmap blackCover,
			int vX, int vY, int vW, int vH, TOP[] mt)
	{
		super(context);

		mContext = context;
		mScale = scale;
		label = l;
		this.x = x;
		this.y = y;
		this.vX = vX;
		this.vY = vY;
		this.vW = vW;
		this.vH = vH;
		bmp = b;
		black_cover_bmp = blackCover;
		
		this.setTexts(new Object[][]{mt});
	}

	public void setTexts( Object[][] texts ) 
	{
		try
		{
			// Any exception here, such as an empty texts array or a failed cast, is swallowed, and
			// a failure inside the loop leaves the earlier entries already adjusted.
			mMainTitle = TOP.cloneArray((TOP[])texts[0]);
			for( TOP top : mMainTitle ) {
				top.scale *= mScale;
				top.translateX += x / mScale / Label.PCM; 
				top.translateY += y / mScale / Label.PCM; 
			}
		}
		catch(Exception e) {}
	}

	public void recycle()
	{
		label = null;
		if( bmp != null )
		{
			bmp.recycle();
		}
		bmp = null;
		
		if( black_cover_bmp != null )
		{
			black_cover_bmp.recycle();
		}
		black_cover_bmp = null;
		System.gc();
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		super.onDraw(canvas);

		if( bmp == null ) return;
		if( label == null ) return;

		try
		{
			Paint p = new Paint();
			p.setColor(OUT_OF_FRAME_COVER_COLOR);
			// These are the cover bands. For example, on a 1000-pixel-wide canvas with vX = 100
			// and vW = 800, the side strips cover 0 to 100 and 900 to 1000, while the top and
			// bottom bands span the full width.
			canvas.drawRect(0.f, 0.f, vX, canvas.getHeight(), p);
			canvas.drawRect(vX + vW, 0.f, canvas.getWidth(), canvas.getHeight(), p);
			canvas.drawRect(0.f, 0.f, canvas.getWidth(), vY, p);
			canvas.drawRect(0.f, vY + vH, canvas.getWidth(), canvas.getHeight(), p);
	
			canvas.drawBitmap(bmp, x, y, null);
			DrawUtils.drawTOPs(mContext, canvas, mMainTitle);
		}
		catch(RuntimeException e) {}
	}
}
