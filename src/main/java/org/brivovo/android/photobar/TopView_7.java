/*
 * Draws a picture bitmap in a viewport, covers the area around it, and overlays one title set
 * rotated by -90 degrees. The constructor's fields feed setTexts, which scales each title entry
 * and converts the pixel offsets into label units, with x and y swapped for the rotation. onDraw
 * then paints the cover, the picture and the title in that order.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TopView_7 extends TopView
{

	private int vX;
	private int vY;
	private int vW;
	private int vH;

	private Label_7 label;
	private int x, y;
	private Bitmap bmp;
	private float mScale;
	private TOP[] mTitle;
	private Context mContext;

	
	public TopView_7(Context context, Bitmap b, int x, int y, float scale,	
			Label_7 l, int vX, int vY, int vW, int vH, TOP[] t)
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
		
		this.setTexts(new Object[][]{t});
	}

	
	public void setTexts( Object[][] texts ) 
	{
		try 
		{
			mTitle = TOP.cloneArray((TOP[])texts[0]);
			for( TOP top : mTitle ) {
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
		// After this, the null checks in onDraw stop any drawing.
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
			// The top and bottom bands span the full canvas width, so the corners are painted
			// twice with the same colour.
			canvas.drawRect(0.f, 0.f, canvas.getWidth(), vY, p);
			canvas.drawRect(0.f, vY + vH, canvas.getWidth(), canvas.getHeight(), p);
	
			canvas.drawBitmap(bmp, x, y, null);
			DrawUtils.drawTOPs(mContext, canvas, mTitle);
		}
		catch(RuntimeException e) {}
	}
}
