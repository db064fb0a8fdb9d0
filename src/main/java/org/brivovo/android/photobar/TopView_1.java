/*
 * Draws a bitmap at offset x, y and blacks out the canvas outside the frame vX, vY, vW, vH. It
 * then draws two TOP arrays over the bitmap, a title set and an extra set. setTexts gives both
 * arrays the same scale, a -90 rotation and an offset derived from the bitmap position. recycle
 * frees the bitmap and clears the label, which makes onDraw return early.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TopView_1 extends TopView {
	private TOP[] mTitle;
	private TOP[] mOtherTOPs;

	private Bitmap bmp;
	private Label_1 label;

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

	public TopView_1(Context context, Bitmap bmp, int startX, int startY,
					 float scale, Label_1 label, int viewX, int viewY, int viewW,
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
		// Called last since setTexts depends on label, mScale, x and y being set.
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
				t.translateY += (x / mScale) / Label.PCM;
			}

			// Any exception here is caught and ignored, so elements not yet reached keep their
			// incoming values.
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
			// The four strips cover the area left of vX, right of vX + vW, above vY and below vY +
			// vH. For example, vX 10 and vW 300 on a 400-wide canvas blacks out 0–10 and 310–400.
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
