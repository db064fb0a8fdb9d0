/*
 * Draws a bitmap at a fixed offset inside a black frame, with one rotated TOP array on top. The
 * constructor stores the geometry and the bitmap, then calls setTexts, which fits the texts to the
 * bitmap's position. onDraw paints the covers, then the bitmap, then the texts. recycle frees the
 * bitmap and drops the label, so later draws return at once.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TopView_0 extends TopView {
	private TOP[] mTitleMain;

	private Bitmap bmp;
	private Label_0 label;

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

	public TopView_0(Context context, Bitmap bmp, int startX, int startY, float scale, Label_0 label, int viewX, int viewY, int viewW,
					 int viewH, TOP[] mTitleMain) {
		super(context);
		mContext = context;
		mScale = scale;
		this.label = label;
		this.bmp = bmp;

		this.x = startX;
		this.y = startY;
		this.vX = viewX;
		this.vY = viewY;
		this.vW = viewW;
		this.vH = viewH;

		// Runs last because setTexts reads label, mScale, x and y.
		setTexts(new Object[][] {mTitleMain});
	}

	@Override
	public void setTexts(Object[][] textLists) {
		try {
			mTitleMain = TOP.cloneArray((TOP[])textLists[0]);
			for (TOP t : mTitleMain) {
				t.scale *= mScale;
				t.rotate = -90;
				// The texts are turned -90 degrees, so the bitmap's y offset moves translateX and
				// its x offset moves translateY. For example, x 100 at scale 2 adds 50 /
				// Label.PCM.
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
		try {
			Paint p = new Paint();
			p.setColor(OUT_OF_FRAME_COVER_COLOR);
			canvas.drawRect(0, 0, vX, canvas.getHeight(), p);
			canvas.drawRect(vX + vW, 0, canvas.getWidth(), canvas.getHeight(), p);
			canvas.drawRect(0, 0, canvas.getWidth(), vY, p);
			canvas.drawRect(0, vY + vH, canvas.getWidth(), canvas.getHeight(), p);

			canvas.drawBitmap(bmp, x, y, null);

			DrawUtils.drawTOPs(mContext, canvas, mTitleMain);
		} catch (RuntimeException re) {}
	}
}
