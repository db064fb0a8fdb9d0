/*
 * Draws a translucent watermark over the view. The text runs centred along a horizontal line
 * slightly below the middle, drawn first as a light outline and then as a darker fill. Four lines
 * run from inset corners toward a small box around the centre, each drawn as a wide light stroke
 * under a narrower dark one.
 */
package org.brivovo.android.photobar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

public class WaterMarkView extends View
{
	private static final int COLOR_FILL = 0x70000000;
	private static final int COLOR_STROKE = 0x70ffffff;
	private static final String TEXT = "Photo Bar";

	public WaterMarkView(Context context, AttributeSet attributes)
	{
		super(context, attributes);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int viewW = getWidth();
		int viewH = getHeight();

		float sizePortional;
		float unitDefault;
		// Sizes follow the shorter canvas side; a 600x900 canvas gives text size 40 and a corner
		// inset of 20.
		if (canvas.getWidth() <= canvas.getHeight())
		{
			sizePortional = canvas.getWidth() / 15f;
			unitDefault = canvas.getWidth() / 30f;
		} else
		{
			sizePortional = canvas.getHeight() / 15f;
			unitDefault = canvas.getHeight() / 30f;
		}
		// In that example the miter is 10 and the stroke width 8.
		float miter = sizePortional / 4f;
		float strokeWidth = sizePortional / 5f;

		TextPaint mTextPaint = new TextPaint();
		mTextPaint.setColor(COLOR_STROKE);
		mTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mTextPaint.setStrokeMiter(miter);
		mTextPaint.setStrokeWidth(strokeWidth);
		mTextPaint.setStrokeJoin(Paint.Join.ROUND);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(sizePortional);
		mTextPaint.setTextAlign(Paint.Align.CENTER);

		Paint mPathPaint = new Paint();
		mPathPaint.setAntiAlias(true);
		// The path paint is transparent during the text passes, so only the text shows along the
		// path.
		mPathPaint.setColor(Color.TRANSPARENT);
		mPathPaint.setStyle(Paint.Style.STROKE);

		Path path = new Path();
		int x0 = 0;
		int x3 = viewW;
		int x1 = x3 / 3;
		int x2 = x1 * 2;
		// Centres the text block vertically, then moves down 0.8 of the text size; with height 900
		// and size 40 that gives 430 + 32 = 462.
		int y = (int) ((viewH - sizePortional) / 2 + sizePortional * 0.8f);
		path.moveTo(x0, y);
		// All control points lie on one line, so the cubic is a straight full-width line, and
		// centre alignment puts the text mid-view.
		path.cubicTo(x1, y, x2, y, x3, y);
		canvas.drawPath(path, mPathPaint);
		canvas.drawTextOnPath(TEXT, path, 0, 0, mTextPaint);

		mTextPaint.setColor(COLOR_FILL);
		mTextPaint.setStyle(Paint.Style.FILL);

		canvas.drawPath(path, mPathPaint);
		canvas.drawTextOnPath(TEXT, path, 0, 0, mTextPaint);

		// The centre box has half-height 0.75 of the text size and a half-width scaled by the
		// view's aspect ratio, so its corners follow the view's shape.
		float fratioWH = (float) viewW / viewH;
		float heightS = sizePortional * 0.75f;
		float widthS = heightS * fratioWH;

		path.reset();
		path.moveTo(unitDefault, unitDefault);
		path.lineTo(viewW / 2 - widthS, viewH / 2 - heightS);

		path.moveTo(viewW - unitDefault, unitDefault);
		path.lineTo(viewW / 2 + widthS, viewH / 2 - heightS);

		path.moveTo(viewW - unitDefault, viewH - unitDefault);
		path.lineTo(viewW / 2 + widthS, viewH / 2 + heightS);

		path.moveTo(unitDefault, viewH - unitDefault);
		path.lineTo(viewW / 2 - widthS, viewH / 2 + heightS);

		mPathPaint.setStrokeWidth(sizePortional / 6f);
		mPathPaint.setColor(COLOR_STROKE);
		canvas.drawPath(path, mPathPaint);

		mPathPaint.setStrokeWidth(sizePortional / 9f);
		mPathPaint.setColor(COLOR_FILL);
		canvas.drawPath(path, mPathPaint);
	}
}
