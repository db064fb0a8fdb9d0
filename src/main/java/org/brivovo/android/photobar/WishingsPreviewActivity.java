/*
 * Previews the back label with its wishing texts and lets the user grow or shrink their font by 1%
 * per tap, then apply or go back. onCreate stores the intent and its arrays in static fields,
 * because the nested BackLabelPreview reads them while it is inflated and drawn, so they must be
 * set before setContentView. Apply stores sWishings through TIR.TIR_Provider_xmas and returns
 * RESULT_OK. Back finishes without a result, which the caller receives as RESULT_CANCELED.
 */
package org.brivovo.android.photobar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.brivovo.android.photobarxmas.R;

public class WishingsPreviewActivity extends Activity {

	private BackLabelPreview mBackLabelPreview;
	private LayoutInflater inflatter;
	private ViewGroup mMainLayout;

	/**
	 * Static so BackLabelPreview, built by the layout inflater, can reach them; each onCreate
	 * reassigns them.
	 */
	private static TIR[] sWishings;
	private static TOP[] sTitle;
	private static TOP[] sTOPs;
	private static Intent sIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.e("", "============================");
		Logger.e("", "onCreate  " + this);
		Logger.e("", "============================");

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		sIntent = getIntent();
		sWishings = TIR.castArray(sIntent.getParcelableArrayExtra("WISHINGS_IN_RECT_DEFAULT"));
		sTitle = TOP.castArray(sIntent.getParcelableArrayExtra("TITLE_BACK_LABEL"));

		// This extra is optional; when it is absent sTOPs stays null and onDraw skips those texts.
		if (sIntent.getParcelableArrayExtra("TOPS_BACK_LABEL") != null)
			sTOPs = TOP.castArray(sIntent.getParcelableArrayExtra("TOPS_BACK_LABEL"));
		else
			sTOPs = null;
		inflatter = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflation runs the preview's constructor, which reads sIntent, so sIntent must already
		// be set.
		mMainLayout = (ViewGroup) inflatter.inflate(R.layout.wishings_preview_back_label, null);
		setContentView(mMainLayout);

		mBackLabelPreview = (BackLabelPreview) mMainLayout.findViewById(R.id.backLabelImage);
	}

	public void onClickSizePlus(View v) {
		Logger.e("onClickSizePlus");
		for (TIR wish : sWishings) {
			// Each tap scales by 1%, e.g. ten taps on size 20 give about 22.1.
			wish.fontSize *= 1.01f;
			// A size set by hand is drawn as set, not fitted to the rect.
			wish.fillRect = DrawUtils.DIRECT_FONT_SIZE;
		}
		// Dropping the cached copy makes onDraw rebuild it from sWishings with the new size.
		mBackLabelPreview.mWishingsToDraw = null;
		mBackLabelPreview.invalidate();
	}

	public void onClickSizeMinus(View v) {
		Logger.e("onClickSizeMinus");
		for (TIR wish : sWishings) {
			wish.fontSize *= 0.99f;
			wish.fillRect = DrawUtils.DIRECT_FONT_SIZE;
		}
		mBackLabelPreview.mWishingsToDraw = null;
		mBackLabelPreview.invalidate();
	}

	public void onClickApply(View v) {
		TIR.TIR_Provider_xmas.putTIR(sWishings, "WISHINGS_IN_RECT_DEFAULT", getApplicationContext());
		// Reads the first wishing, so sWishings must not be empty here.
		Logger.e("APPLY sWishings.text = " + sWishings[0].text);

		setResult(RESULT_OK, new Intent());
		finish();
	}

	public void onClickBack(View v) {
		finish();
	}

	public static class BackLabelPreview extends ImageView {

		private Bitmap mBackLabelBmp;

		/**
		 * Copies of the static arrays, shifted and scaled to the view; onDraw builds each lazily,
		 * and only the wishings copy is reset by the size buttons.
		 */
		private TIR[] mWishingsToDraw;

		private TOP[] mTitleToDraw;

		private TOP[] mTOPsToDraw;

		/**
		 * Set by onSizeChanged; -1 until the first layout.
		 */
		private int mW = -1;
		private int mH = -1;
		private Context mContext;

		/**
		 * The constructor used by layout inflation; only it loads the bitmap and sets mContext,
		 * which onDraw needs.
		 */
		public BackLabelPreview(Context context, AttributeSet attrs) {
			super(context, attrs);
			makeTextOnPathAvailable();
			mBackLabelBmp = CommonUtils.getRawBitmap(context, sIntent.getExtras().getInt("P_rawResourceBackLabel"));
			mContext = context;
			setImageBitmap(mBackLabelBmp);
		}

		public BackLabelPreview(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			makeTextOnPathAvailable();
		}

		public BackLabelPreview(Context context) {
			super(context);
			makeTextOnPathAvailable();
		}

		private void makeTextOnPathAvailable() {
			// Hardware acceleration on API 11 to 15 does not draw text along a path, so the view
			// uses a software layer on those versions.
			if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT < 16) {
				this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			mBackLabelBmp = CommonUtils.getRawBitmap(mContext, sIntent.getExtras().getInt("P_rawResourceBackLabel"));
			setImageBitmap(mBackLabelBmp);

			LinearLayout.LayoutParams p;
			float pxPerCm = getResources().getDisplayMetrics().xdpi / 2.54f;
			int displayWidthPx = getResources().getDisplayMetrics().widthPixels;
			// Label width in cm (bitmap pixels over Label.PCM) times pixels per cm, e.g. xdpi 254
			// gives 100 px/cm, so a label 8 cm wide wants 800 px, and a 1080 px display narrows
			// the view to 800.
			int expectedLabelWidthPx = Math.round((mBackLabelBmp.getWidth() / Label.PCM) * pxPerCm);

			if (displayWidthPx > expectedLabelWidthPx) {
				p = (LinearLayout.LayoutParams) getLayoutParams();
				p.width = expectedLabelWidthPx;
				setLayoutParams(p);
			}

			mW = w;
			mH = h;
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Fit scale and centring offsets, e.g. an 800x1000 view and a 400x600 bitmap give
			// scale min(2, 1.667) = 1.667, dx = (800 - 667) / 2 ≈ 67 and dy = 0.
			float scale = Math.min((float) mW / mBackLabelBmp.getWidth(), (float) mH / mBackLabelBmp.getHeight());

			float dx = (mW - mBackLabelBmp.getWidth() * scale) / 2;
			float dy = (mH - mBackLabelBmp.getHeight() * scale) / 2;

			// DRAW WISHINGS_IN_RECTS
			if (mWishingsToDraw == null) {
				mWishingsToDraw = TIR.cloneArray(sWishings);
				for (TIR wish : mWishingsToDraw) {
					// The pixel offset is divided by Label.PCM and the scale before it is added,
					// the same conversion used for the title and TOPs below.
					wish.translateX += dx / Label.PCM / scale;
					wish.translateY += dy / Label.PCM / scale;
					wish.scale *= scale;
				}
			}
			DrawUtils.drawTIRs(mContext, canvas, mWishingsToDraw);

			// Copies the first drawn wishing's fontSize back into every entry of sWishings, so the
			// size on screen is the one Apply stores.
			for (TIR tir : sWishings) {
				tir.fontSize = mWishingsToDraw[0].fontSize;
			}

			// DRAW TITLE
			if (mTitleToDraw == null) {
				mTitleToDraw = TOP.cloneArray(sTitle);

				for (TOP top : mTitleToDraw) {
					top.scale *= scale;
					top.translateX += dx / Label.PCM / scale;
					top.translateY += dy / Label.PCM / scale;
				}
			}

			DrawUtils.drawTOPs(mContext, canvas, mTitleToDraw);

			// DRAW TOPS
			if (sTOPs != null) {
				if (mTOPsToDraw == null) {

					mTOPsToDraw = TOP.cloneArray(sTOPs);


					for (TOP top : mTOPsToDraw) {
						top.scale *= scale;
						top.translateX += dx / Label.PCM / scale;
						top.translateY += dy / Label.PCM / scale;
					}
				}

				DrawUtils.drawTOPs(mContext, canvas, mTOPsToDraw);
			}
		}

	}
}
