/*
 * Renders a picture at (x, y) with an unrotated, scaled title inside a viewport, masking
 * everything outside the viewport with the cover colour. setTexts, called last by the constructor,
 * adjusts the title entries using mScale, x and y. recycle and onDraw are both synchronized on the
 * view, so a draw in progress finishes before the bitmap is recycled, and a later draw sees bmp as
 * null and returns.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TopView_5 extends TopView
{

	private int vX;
	private int vY;
	private int vW;
	private int vH;

	private Label_5 label;
	private int x, y;
	private Bitmap bmp;
	private float mScale;
	private TOP[] mMainTille;
	private Bitmap black_cover_bmp;
	private Context mContext;

	public TopView_5(Context context, Bitmap b, int x, int y,	float scale,
			Label_5 l, int vX, int vY, int vW, int vH,	TOP[] mt)
	{
		super(context);

		mContext = context;
		label = l;
		mScale = scale;
		this.x = x;
		this.y = y;
		this.vX = vX;
		this.vY = vY;
		this.vW = vW;
		this.vH = vH;
		bmp = b;
		
		this.setTexts(new Object[][]{mt});
	}

	public void setTexts( Object[][] texts ) 
	{
		try 
		{
			mMainTille = TOP.cloneArray((TOP[])texts[0]);
			for( TOP top : mMainTille ) {
				top.scale *= mScale;
				top.translateX += x / mScale / Label.PCM; 
				top.translateY += y / mScale / Label.PCM; 
			}
		}
		catch(Exception e){}
	}

	public synchronized void recycle()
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
		System.gc();
	}
	
	@Override
	protected synchronized void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if( bmp == null ) return;
		if( label == null ) return;

		try
		{
			Paint p = new Paint();
			p.setColor(OUT_OF_FRAME_COVER_COLOR);
			canvas.drawRect(0.f, 0.f, vX, canvas.getHeight(), p);
			canvas.drawRect(vX + vW, 0.f, canvas.getWidth(), canvas.getHeight(), p);
			canvas.drawRect(0.f, 0.f, canvas.getWidth(), vY, p);
			canvas.drawRect(0.f, vY + vH, canvas.getWidth(), canvas.getHeight(), p);
	
			// The picture is drawn after the cover and before the title, so the title sits on top
			// of it.
			canvas.drawBitmap(bmp, x, y, null);
			DrawUtils.drawTOPs(mContext, canvas, mMainTille);
		}
		catch(RuntimeException e) {}
	}
}
