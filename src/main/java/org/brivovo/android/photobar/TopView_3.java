/*
 * Shows a picture bitmap at (x, y) inside a viewport rectangle, covers the area outside it with
 * the cover colour, and draws one unrotated set of title texts over the picture. The constructor
 * sets scale and offset first because setTexts, which it calls last, reads them to shift each
 * title entry. recycle releases the bitmaps and nulls bmp and label, which makes onDraw return
 * without drawing.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TopView_3 extends TopView
{

	private int vX;
	private int vY;
	private int vW;
	private int vH;

	private Label_3 label;
	private int x, y;
	private Bitmap bmp;
	private TOP[] mMainTitle;
	private float mScale;
	private Bitmap black_cover_bmp;
	private Context mContext;

	public TopView_3(Context context, Bitmap b, int x, int y,	float scale, Label_3 l, Bitmap blackCover,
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
		
		this.setTexts(new Object[][]{mt});
	}

	public void setTexts( Object[][] texts ) 
	{
		try
		{
			mMainTitle = TOP.cloneArray((TOP[])texts[0]);
			for( TOP top : mMainTitle ) {
				top.scale *= mScale;
				// For example, x = 60, mScale = 2 and a Label.PCM of 10 add 3 to translateX, and
				// the float division keeps fractions.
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
