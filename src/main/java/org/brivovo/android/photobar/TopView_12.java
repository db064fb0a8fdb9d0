/*
 * Draws a black cover bitmap and then the main bitmap at the same offset, inside a black frame,
 * with one rotated TOP array on top. The constructor receives two text arrays, but setTexts reads
 * only the first and adjusts it by scale, rotation and bitmap offset. recycle frees both bitmaps
 * and drops the label, which stops further drawing.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

class TopView_12 extends TopView {

	private TOP[] mMainTille;
	
	private Bitmap bmp, blackCover;
	private int x, y;
	private int vX, vY, vW, vH;
	private Context mContext;
	private Label_12 label;
	private float mScale;

	@Override
	public void recycle() {
		label = null;
		if (bmp != null) {
			bmp.recycle();
		}
		if (blackCover != null) {
			// The cover bitmap is freed here as well, so the caller must not reuse it afterwards.
			blackCover.recycle();
		}
		bmp = null;
		System.gc();
	}

	public TopView_12(Context context, Bitmap bmp, int startX, int startY,
			float scale, Label_12 label, int viewX, int viewY, int viewW,
			int viewH, TOP[] mainTille, TOP[] firstLetter, Bitmap blackCover) {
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
		this.blackCover = blackCover;
		// Invoked last because setTexts reads label, mScale, x and y.
		setTexts(new Object[][] {mainTille, firstLetter});
	}

	@Override
	public void setTexts(Object[][] textLists) {
		try {
			// Only textLists[0] is read here.
			mMainTille = TOP.cloneArray((TOP[])textLists[0]);
			for (TOP t : mMainTille) {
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
			canvas.drawRect(0, 0, vX, canvas.getHeight(), p);
			canvas.drawRect(vX + vW, 0, canvas.getWidth(), canvas.getHeight(), p);
			canvas.drawRect(0, 0, canvas.getWidth(), vY, p);
			canvas.drawRect(0, vY + vH, canvas.getWidth(), canvas.getHeight(), p);

			// The cover is drawn first at the same position, so the main bitmap is painted over
			// it.
			canvas.drawBitmap(blackCover, x, y, null);
			canvas.drawBitmap(bmp, x, y, null);
			
			DrawUtils.drawTOPs(mContext, canvas, mMainTille);
		} catch ( RuntimeException re ){}
	}
}
