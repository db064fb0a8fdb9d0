/*
 * Draws a picture bitmap inside a viewport with a cover bitmap behind it, masks the outside of the
 * viewport with the cover colour, and overlays a main title and a first letter turned by -90
 * degrees. The constructor stores the geometry, the label and both bitmaps before setTexts places
 * the two text sets. onDraw layers the cover rectangles, the cover bitmap, the picture and the
 * texts in that order, and recycle frees both bitmaps.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TopView_9 extends TopView
{

	private int vX;
	private int vY;
	private int vW;
	private int vH;

	private Label_9 label;
	private int x, y;
	private Bitmap bmp;
	private float mScale;
	private TOP[] mMainTille;
	private TOP[] mFirstLetter;
	private Bitmap blackCover;
	private Context mContext;

	public TopView_9(  Context context, Bitmap b, int x, int y,	float scale, Label_9 l, 
			int vX, int vY, int vW, int vH, TOP[] mt, TOP[] fl, Bitmap bc )
	{
		super(context);

		mContext = context;
		label = l;
		this.x = x;
		this.y = y;
		mScale = scale;
		this.vX = vX;
		this.vY = vY;
		this.vW = vW;
		this.vH = vH;
		bmp = b;
		blackCover = bc;
		
		this.setTexts(new Object[][]{mt, fl});
	}

	public void setTexts( Object[][] texts ) 
	{
		try
		{
			mMainTille = TOP.cloneArray((TOP[])texts[0]);
			for( TOP top : mMainTille ) {
				top.scale *= mScale;
				top.rotate = -90.f;
				top.translateX -= (label.P_mainLabel_W + y / mScale / Label.PCM); 
				top.translateY += x / mScale / Label.PCM; 
			}
			
			mFirstLetter = TOP.cloneArray((TOP[])texts[1]);
			for( TOP top : mFirstLetter ) {
				top.scale *= mScale;
				top.rotate = -90.f;
				top.translateX -= (label.P_mainLabel_W + y / mScale / Label.PCM); 
				top.translateY += x / mScale / Label.PCM; 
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
		if( blackCover != null )
		{
			blackCover.recycle();
		}
		bmp = null;
		
		System.gc();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Because recycle nulls bmp, this check also keeps the recycled cover bitmap from being
		// drawn.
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
	
			// The cover bitmap is placed one pixel left of the picture and drawn first, so the
			// picture hides it except where it reaches beyond the picture, such as its column at x
			// - 1.
			canvas.drawBitmap(blackCover, x - 1, y, null);
			canvas.drawBitmap(bmp, x, y, null);
			DrawUtils.drawTOPs(mContext, canvas, mMainTille);
			DrawUtils.drawTOPs(mContext, canvas, mFirstLetter);
		}
		catch(RuntimeException e) {}
	}
}
