/*
 * Draws a bitmap at a fixed offset with everything outside the frame rectangle blacked out, then
 * draws a title TOP array and a second TOP array over it. setTexts gives both arrays the same
 * treatment: scale multiplied by mScale, a -90 rotation, and a shift by the bitmap's position over
 * mScale and Label.PCM. recycle frees the bitmap and drops the label, so any later onDraw exits at
 * its first check.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TopView_14 extends TopView {

	private TOP[] mTitle;
	private TOP[] mOtherTOPs;

	private Bitmap bmp;
	private Label_14 label;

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

	public TopView_14(Context context, Bitmap bmp, int startX, int startY,
			float scale, Label_14 label, int viewX, int viewY, int viewW,
			int viewH, TOP[] title, TOP[] mOtherTOPs) {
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
		// The last step, because setTexts needs label, mScale, x and y already set.
		setTexts(new Object[][] {title, mOtherTOPs});
	}

	@Override
	public void setTexts(Object[][] textLists) {
		try {
			mTitle = TOP.cloneArray((TOP[])textLists[0]);
			for (TOP t : mTitle) {
				t.scale *= mScale;
				t.rotate = -90;
				t.translateX -= (label.P_mainLabel_W + (y / mScale) / Label.PCM);
				t.translateY += (x / mScale) / Label.PCM;
			}

			mOtherTOPs = TOP.cloneArray((TOP[])textLists[1]);
			for (TOP t : mOtherTOPs) {
				t.scale *= mScale;
				t.rotate = -90;
				t.translateX -= (label.P_mainLabel_W + (y / mScale) / Label.PCM);
				// Any exception thrown during these loops is caught and ignored, leaving the
				// remaining elements unchanged.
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
			// For example, vY 20 and vH 500 on a 600-high canvas covers rows 0–20 and 520–600.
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
