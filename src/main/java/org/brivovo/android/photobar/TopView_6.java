/*
 * Draws a picture bitmap in a framed viewport with two text sets, a main title and a first letter,
 * both turned by -90 degrees, and covers the area outside the viewport. The constructor stores the
 * label, scale and offsets before setTexts uses them to place each entry. onDraw draws the cover,
 * the picture, the main title and then the first letter, so the letter is painted over the title
 * where they overlap.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TopView_6 extends TopView
{

	private int vX;
	private int vY;
	private int vW;
	private int vH;

	private Label_6 label;
	private int x, y;
	private Bitmap bmp;
	private float mScale;
	private TOP[] mMainTille;
	private TOP[] mFirstLetter;
	private Context mContext;

	public TopView_6( Context context, Bitmap b, int x, int y,	float scale, Label_6 l, int vX, int vY, int vW, int vH,	
			TOP[] mt, TOP[] fl )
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
				// translateX drops by the label's main width plus y in label units. For example, y
				// = 40, mScale = 2 and a Label.PCM of 10 subtract P_mainLabel_W + 2.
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
		catch(Exception e){}
	}

	public void recycle()
	{
		// Clearing label and bmp makes onDraw return early.
		label = null;
		if( bmp != null )
		{
			bmp.recycle();
		}
		bmp = null;
		
		System.gc();
	}

	@Override
	protected void onDraw(Canvas canvas)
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
			DrawUtils.drawTOPs(mContext, canvas, mMainTille);
			DrawUtils.drawTOPs(mContext, canvas, mFirstLetter);
		}
		catch(RuntimeException e) {}
	}
}
