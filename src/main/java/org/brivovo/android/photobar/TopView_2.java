/*
 * Draws a picture bitmap inside a framed viewport, paints everything outside that viewport with
 * the cover colour, and overlays two text sets turned by -90 degrees. The constructor stores the
 * geometry and label before calling setTexts, which scales and offsets the arrays returned by
 * TOP.cloneArray. onDraw paints the cover, then the picture, then the texts. recycle drops the
 * bitmap, so later draws return early.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TopView_2 extends TopView
{

	private int vX;
	private int vY;
	private int vW;
	private int vH;

	private Label_2 label;
	private int x, y;
	private double mScale;
	private Bitmap bmp;
	private TOP[] mTitle;
	private TOP[] mOtherTOPs;
	private Context mContext;

	public TopView_2( Context context, Bitmap b, int x, int y,	double scale, Label_2 l, int vX, int vY, int vW, int vH,	
			TOP[] t, TOP[] o )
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
		
		// This must come last because setTexts reads label, mScale, x and y.
		this.setTexts(new Object[][]{t, o});
	}

	public void setTexts( Object[][] texts ) 
	{
		try
		{
			mTitle = TOP.cloneArray((TOP[])texts[0]);
			for( TOP top : mTitle ) {
				top.scale *= mScale;
				top.rotate = -90.f;
				// Under the -90 degree turn the axes swap. translateX moves back by the label's
				// main width plus the vertical offset y, and translateY moves by the horizontal
				// offset x. Both offsets are divided by mScale and Label.PCM in floating point.
				top.translateX -= (label.P_mainLabel_W + y / mScale / Label.PCM);
				top.translateY += x / mScale / Label.PCM; 
			}
			
			mOtherTOPs = TOP.cloneArray((TOP[])texts[1]);
			for( TOP top : mOtherTOPs ) {
				top.scale *= mScale;
				top.rotate = -90.f;
				top.translateX -= (label.P_mainLabel_W+ y / mScale / Label.PCM);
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
		bmp = null;
		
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
			DrawUtils.drawTOPs(mContext, canvas, mTitle);
			DrawUtils.drawTOPs(mContext, canvas, mOtherTOPs);
		}
		catch(RuntimeException e) {}
	}

}
