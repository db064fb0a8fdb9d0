/*
 * Draws a bitmap framed by black strips, then draws two TOP arrays, a main title and a first
 * letter, rotated to match the bitmap. The constructor stores the position, frame and scale, then
 * hands both arrays to setTexts, which scales each element, sets a -90 rotation and shifts it by
 * the bitmap offset. recycle frees the bitmap and clears the label, so onDraw returns at its first
 * check.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TopView_11 extends TopView {

	private TOP[] mMainTille;
	private TOP[] mFirstLetter;

	private Bitmap bmp;
	private int x, y;
	private int vX, vY, vW, vH;
	private Context mContext;
	private Label_11 label;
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

	public TopView_11(Context context, Bitmap bmp, int startX, int startY,
			float scale, Label_11 label, int viewX, int viewY, int viewW,
			int viewH, TOP[] mainTille, TOP[] firstLetter) {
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
		// Placed after every field assignment, since setTexts uses label, mScale, x and y.
		setTexts( new Object[][] {mainTille, firstLetter});
	}

	@Override
	public void setTexts(Object[][] textLists) {
		try {
			mMainTille = TOP.cloneArray((TOP[])textLists[0]);
			for (TOP t : mMainTille) {
				t.scale *= mScale;
				t.rotate = -90;
				t.translateX -= (label.P_mainLabel_W + (y / mScale) / Label.PCM);
				t.translateY += (x / mScale) / Label.PCM;
			}

			mFirstLetter = TOP.cloneArray((TOP[])textLists[1]);
			for (TOP t : mFirstLetter) {
				t.scale *= mScale;
				t.rotate = -90;
				t.translateX -= (label.P_mainLabel_W + (y / mScale) / Label.PCM);
				// For example, x 120 at scale 3 adds 40 / Label.PCM to translateY.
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
			// The first strip spans from 0 to vX across the full canvas height. The next three
			// cover the area right of the frame, above it and below it.
			canvas.drawRect(0, 0, vX, canvas.getHeight(), p);
			canvas.drawRect(vX + vW, 0, canvas.getWidth(), canvas.getHeight(), p);
			canvas.drawRect(0, 0, canvas.getWidth(), vY, p);
			canvas.drawRect(0, vY + vH, canvas.getWidth(), canvas.getHeight(), p);

			canvas.drawBitmap(bmp, x, y, null);

			DrawUtils.drawTOPs(mContext, canvas, mMainTille);
			DrawUtils.drawTOPs(mContext, canvas, mFirstLetter);
		} catch ( RuntimeException re ){}
	}
}
