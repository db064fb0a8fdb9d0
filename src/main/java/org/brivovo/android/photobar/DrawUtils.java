/*
 * Renders text onto an Android Canvas in two ways: TIR blocks wrapped inside a rectangle, and TOP
 * lines laid along a cubic curve. A third method only measures, picking a font size that lets a
 * title fit its curve. All three share one static typeface cache keyed by asset file name, which
 * lives across calls. drawTIRs rewrites each block's fontSize in place and returns the same array,
 * so callers can read the sizes it settled on. Each element's scale factors are multiplied into
 * its sizes and offsets, and the canvas is saved and restored around each element.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.HashMap;

public class DrawUtils {
	private final static boolean DEBUG = false;
	/**
	 * Shared by every method here. Because it is a HashMap, iteration order follows hashing, not
	 * insertion.
	 */
	private static HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

	/**
	 * fillRect modes and alignment codes for TIR and TOP. Any fillRect value other than
	 * WRAP_CONTENT or FILL_RECT, DIRECT_FONT_SIZE included, matches no case in drawTIRs and keeps
	 * its given size.
	 */
	public static final int WRAP_CONTENT = 1, FILL_RECT = 2, DIRECT_FONT_SIZE = 3, ALIGN_CENTER = 4, ALIGN_NORMAL = 5,
			ALIGN_OPPOSITE = 6, MAX_TYPEFACES_CACHE = 2;

	/**
	 * @param typefaceName
	 *          - typeface file name in the assets
	 * @param context
	 *          application or activity context
	 * @return typeface
	 */
	private static Typeface checkTypeface(final String typefaceName, final Context context) {
		Typeface newTypeface;
		if (sTypefaces.get(typefaceName) != null) {
			if (DEBUG) {
				Logger.e("reuse " + typefaceName);
			}
			newTypeface = sTypefaces.get(typefaceName);
		} else {
			// On a miss, one entry is evicted first whenever the cache already holds
			// MAX_TYPEFACES_CACHE (2) entries, so it never grows past two. The entry dropped is
			// whichever key the iterator yields first, not necessarily the oldest.
			if (sTypefaces.size() >= MAX_TYPEFACES_CACHE) {
				sTypefaces.remove(sTypefaces.keySet().iterator().next());
			}
			if (DEBUG) {
				Logger.e("cache " + typefaceName);
			}
			newTypeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
			sTypefaces.put(typefaceName, newTypeface);
		}
		return newTypeface;
	}

	/**
	 * @param context
	 *          application or activity context
	 * @param canvas
	 *          canvas to draw
	 * @param textsInRect
	 *          TIR
	 * @return the same TIRs with adjusted font sizes
	 */
	public static TIR[] drawTIRs(final Context context, final Canvas canvas, final TIR[] textsInRect) {
		for (TIR tir : textsInRect) {
			Typeface typeface = checkTypeface(tir.typeface, context);
			TextPaint mTextPaint = new TextPaint();
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTextSize(tir.fontSize * tir.scaleRectTextTranslate);
			mTextPaint.setColor(tir.color);
			mTextPaint.setTypeface(typeface);
			final Layout.Alignment alignment;
			// Unknown alignment codes fall back to normal (left) alignment.
			switch (tir.alignment) {
				case ALIGN_CENTER:
					alignment = Layout.Alignment.ALIGN_CENTER;
					break;
				case ALIGN_NORMAL:
					alignment = Layout.Alignment.ALIGN_NORMAL;
					break;
				case ALIGN_OPPOSITE:
					alignment = Layout.Alignment.ALIGN_OPPOSITE;
					break;
				default:
					alignment = Layout.Alignment.ALIGN_NORMAL;
					break;
			}
			// Both the wrap width and the font size are multiplied by scaleRectTextTranslate; for
			// example, width 200 with factor 1.5 wraps at 300 px.
			StaticLayout mTextLayout = new StaticLayout(tir.text, mTextPaint, (int) (tir.width * tir.scaleRectTextTranslate),
					alignment, 1.0f, 0.0f, false);
			switch (tir.fillRect) {
				case WRAP_CONTENT:
					// Shrinks by 0.5% per step until the layout fits, e.g. 20 → 19.9 → 19.8005.
					// tir.fontSize itself is changed, so drawing the same TIR again starts from
					// the shrunk size.
					while (mTextLayout.getHeight() > tir.maxHeight * tir.scaleRectTextTranslate) {
						if (DEBUG)Logger.e("WRAP_CONTENT h=" + mTextLayout.getHeight());
						tir.fontSize *= 0.995f;
						mTextPaint.setTextSize(tir.fontSize * tir.scaleRectTextTranslate);
						mTextLayout = new StaticLayout(tir.text, mTextPaint, (int) (tir.width * tir.scaleRectTextTranslate),
								alignment, 1.0f, 0.0f, false);
					}
					if (DEBUG)Logger.e("realfontsize AFTER WRAP_CONTENT " + tir.fontSize);
					break;
				case FILL_RECT:
					// Shrinks first, just as WRAP_CONTENT does, so the growth loop below starts
					// from a size that fits.
					while (mTextLayout.getHeight() > tir.maxHeight * tir.scaleRectTextTranslate) {
						if (DEBUG) {
							Logger.e("WRAP_CONTENT h=" + mTextLayout.getHeight());
						}
						tir.fontSize *= 0.995f;
						mTextPaint.setTextSize(tir.fontSize * tir.scaleRectTextTranslate);
						mTextLayout = new StaticLayout(tir.text, mTextPaint, (int) (tir.width * tir.scaleRectTextTranslate),
								alignment, 1.0f, 0.0f, false);
					}
					// grow the text until it fills the rect
					while (mTextLayout.getHeight() < tir.maxHeight * tir.scaleRectTextTranslate) {
						if (DEBUG) {
							Logger.e("FILL_RECT h=" + mTextLayout.getHeight());
						}
						// Dividing by 0.995 is the inverse of the shrink step, so the later
						// take-back returns to the size before the last growth, up to float
						// rounding.
						tir.fontSize /= 0.995f;
						mTextPaint.setTextSize(tir.fontSize * tir.scaleRectTextTranslate);
						mTextLayout = new StaticLayout(tir.text, mTextPaint, (int) (tir.width * tir.scaleRectTextTranslate),
								alignment, 1.0f, 0.0f, false);
					}
					// the last step went past the rect: take it back
					if (mTextLayout.getHeight() > tir.maxHeight * tir.scaleRectTextTranslate) {
						tir.fontSize *= 0.995f;
						mTextPaint.setTextSize(tir.fontSize * tir.scaleRectTextTranslate);
						mTextLayout = new StaticLayout(tir.text, mTextPaint, (int) (tir.width * tir.scaleRectTextTranslate),
								alignment, 1.0f, 0.0f, false);
					}
					break;
			}

			canvas.save();
			// The offset is premultiplied by tir.scale because the translate happens before
			// canvas.scale. The layout is then drawn at the new origin and scaled there, which is
			// why the font size above leaves out tir.scale.
			canvas.translate(tir.translateX * tir.scaleRectTextTranslate * tir.scale, tir.translateY * tir.scaleRectTextTranslate * tir.scale);
			canvas.scale(tir.scale, tir.scale);
			mTextLayout.draw(canvas);
			canvas.restore();
		}
		return textsInRect;
	}

	/**
	 * Draw all texts-path-related
	 *
	 * @param context application or activity context
	 * @param canvas  canvas to draw
	 * @param tops    TOP*
	 */
	public static void drawTOPs(final Context context, final Canvas canvas, final TOP... tops) {

		for (TOP top : tops) {
			Typeface typeface = checkTypeface(top.typeface, context);
			Paint.Align alignment;
			switch (top.alignment) {
				case ALIGN_CENTER:
					alignment = Paint.Align.CENTER;
					break;
				case ALIGN_NORMAL:
					alignment = Paint.Align.LEFT;
					break;
				case ALIGN_OPPOSITE:
					alignment = Paint.Align.RIGHT;
					break;
				default:
					alignment = Paint.Align.LEFT;
					break;
			}
			TextPaint mTextPaint = new TextPaint();
			mTextPaint.setColor(top.color);
			// Stroke settings apply only to STROKE or FILL_AND_STROKE; otherwise the paint keeps
			// its default FILL style.
			if (top.style == Paint.Style.STROKE || top.style == Paint.Style.FILL_AND_STROKE) {
				mTextPaint.setStyle(top.style);
				mTextPaint.setStrokeMiter(top.strokeMeter);
				mTextPaint.setStrokeWidth(top.strokeWidth);
				mTextPaint.setStrokeJoin(top.strokeJoin);
			}
			mTextPaint.setAntiAlias(true);
			mTextPaint.setTypeface(typeface);
			// The final size is the product of four factors; canvas.scale further down multiplies
			// it again by top.scale.
			mTextPaint.setTextSize(top.fontSize * top.scalePathTextTranslate * top.scalePathText * top.scaleText);
			mTextPaint.setTextScaleX(top.scaleFontX);
			mTextPaint.setTextAlign(alignment);
			Paint mPathPaint = new Paint();
			mPathPaint.setAntiAlias(true);
			// The path paint is fully transparent, so drawPath leaves no visible mark; the curve
			// only serves as the baseline for drawTextOnPath.
			mPathPaint.setColor(0x00000000);
			mPathPaint.setStyle(Paint.Style.STROKE);
			Path path = new Path();
			float adjust_Y = 0;
			// With a positive pathRange, every control point moves by (pathRange - fontSize) / 2
			// in unscaled units. For example, pathRange 30 and fontSize 20 lift the curve by 5; a
			// font larger than pathRange pushes it down instead.
			if (top.pathRange > 0) {
				adjust_Y = (top.pathRange - top.fontSize) / 2;
			}
			path.moveTo(top.x0 * top.scalePathTextTranslate * top.scalePathText, (top.y0 - adjust_Y) * top.scalePathTextTranslate * top.scalePathText);
			path.cubicTo(top.x1 * top.scalePathTextTranslate * top.scalePathText, (top.y1 - adjust_Y) * top.scalePathTextTranslate * top.scalePathText, top.x2 * top.scalePathTextTranslate * top.scalePathText, (top.y2 - adjust_Y) * top.scalePathTextTranslate * top.scalePathText, top.x3 * top.scalePathTextTranslate * top.scalePathText, (top.y3 - adjust_Y) * top.scalePathTextTranslate * top.scalePathText);
			canvas.save();
			// Rotation comes before translation, so translateX and translateY act along the
			// rotated axes.
			canvas.rotate(top.rotate);
			canvas.translate(top.translateX * top.scalePathTextTranslate * top.scale, top.translateY * top.scalePathTextTranslate * top.scale);
			canvas.scale(top.scale, top.scale);
			canvas.drawPath(path, mPathPaint);
			canvas.drawTextOnPath(top.text, path, 0, 0, mTextPaint);
			canvas.restore();
		}
	}

	/**
	 * This method does NOT draw text. It searches a text size that fills the path (as close as possible),
	 * respecting scaleText and scaleFontX, and returns it as a result.
	 *
	 * @param context      application or activity context
	 * @param title        TITLE (element)
	 * @param initialSize  initial font size
	 * @param maxPathUsage fill (0-1) max path capacity of path
	 * @return result font size
	 */
	public static float getTitleTextSize(Context context, TOP title, float initialSize, float maxPathUsage) {
		// Coordinates and the start size are both multiplied by 10000 and the result is divided
		// back, so the returned size is in the units of initialSize.
		final float scale = 10000;
		float fontSize = initialSize * scale;
		float pathLength;
		Path path = new Path();
		path.moveTo(title.x0 * scale, title.y0 * scale);
		path.cubicTo(title.x1 * scale, title.y1 * scale, title.x2 * scale, title.y2 * scale, title.x3 * scale, title.y3 * scale);
		PathMeasure pathMeasure = new PathMeasure();
		pathMeasure.setPath(path, false);
		// maxPathUsage caps how much of the curve the text may use; 0.9 leaves 10% of its length
		// free.
		pathLength = pathMeasure.getLength() * maxPathUsage;
		Typeface typeface = checkTypeface(title.typeface, context);
		TextPaint textPaint = new TextPaint();
		textPaint.setTypeface(typeface);
		textPaint.setTextSize(fontSize * title.scaleText);
		textPaint.setTextScaleX(title.scaleFontX);
		// The width is measured with scaleText and scaleFontX applied, matching how drawTOPs sizes
		// the same title, apart from its translate scales.
		float textLen = textPaint.measureText(title.text);
		while (textLen > pathLength) {
			// With r = pathLength / textLen below 1, the size is multiplied by r(2 - r) * 0.995, a
			// milder cut than plain r. For example, r = 0.5 takes 100 to 74.6. Text that already
			// fits skips the loop and returns initialSize unchanged.
			fontSize = (float) (fontSize * ((pathLength / textLen) * (2 - (pathLength / textLen)) * 0.995));
			textPaint.setTextSize(fontSize * title.scaleText);
			textLen = textPaint.measureText(title.text);
		}
		return fontSize / scale;
	}
}
