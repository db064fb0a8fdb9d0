/*
 * Shows a bitmap at offset x, y inside a black frame and draws two TOP arrays over it, a title set
 * and a second set. setTexts treats both arrays alike: it multiplies each scale by mScale, sets
 * rotation to -90 and moves the position by the bitmap offset over mScale and Label.PCM. onDraw
 * paints the frame covers, then the bitmap, then both arrays. recycle frees the bitmap and clears
 * the label so that drawing stops.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TopView_13 extends TopView {

	private TOP[] mTitle;
	private TOP[] mOtherTOPs;

	private Bitmap bmp;
	private Label_13 label;

	private int x, y;
	private int vX, vY, vW, vH;
	private Context mContext;
	private float mScale;

	@Override
	public void recycle() {
		label = null;
		if (bmp != null) {
			bmp.recycle();
		}
		bmp = null;
		System.gc();
	}

	public TopView_13(Context context, Bitmap bmp, int startX, int startY,
			float scale, Label_13 label, int viewX, int viewY, int viewW,
			int viewH, TOP[] mTitle, TOP[] mOtherTOPs) {
		super(context);

		mContext = context;
		this.label = label;

		this.x = startX;
		this.y = startY;
		this.mScale = scale;
		this.vX = viewX;
		this.vY = viewY;
		this.vW = viewW;
		this.vH = viewH;
		this.bmp = bmp;
		// Comes after the fields it depends on: label, mScale, x and y.
		setTexts(new Object[][] {mTitle, mOtherTOPs});
	}

	@Override
	public void setTexts(Object[][] textLists) {
		try {
			mTitle = TOP.cloneArray((TOP[])textLists[0]);
			for (TOP t : mTitle) {
				t.scale *= mScale;
				t.rotate = -90;
				t.translateX -= (label.P_mainLabel_W + (y / mScale) / Label.PCM);
				// For example, x 80 at scale 2 adds 40 / Label.PCM to translateY, and y is handled
				// the same way against translateX.
				t.translateY += (x / mScale) / Label.PCM;
			}

			mOtherTOPs = TOP.cloneArray((TOP[])textLists[1]);
			for (TOP t : mOtherTOPs) {
				t.scale *= mScale;
				t.rotate = -90;
				t.translateX -= (label.P_mainLabel_W + (y / mScale) / Label.PCM);
				t.translateY += (x / mScale) / Label.PCM;
			}
		} catch (Exception e) {}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if( bmp == null || label == null )
			return;
		try{
			Paint p = new Paint();
			p.setColor(OUT_OF_FRAME_COVER_COLOR);
			// The canvas outside the frame rectangle is filled with OUT_OF_FRAME_COVER_COLOR, one
			// strip per side.
			canvas.drawRect(0, 0, vX, canvas.getHeight(), p);
			canvas.drawRect(vX + vW, 0, canvas.getWidth(), canvas.getHeight(), p);
			canvas.drawRect(0, 0, canvas.getWidth(), vY, p);
			canvas.drawRect(0, vY + vH, canvas.getWidth(), canvas.getHeight(), p);

			canvas.drawBitmap(bmp, x, y, null);

			DrawUtils.drawTOPs(mContext, canvas, mTitle);
			DrawUtils.drawTOPs(mContext, canvas, mOtherTOPs);
		} catch ( RuntimeException re ){}
	}
}
