package org.brivovo.android.photobar.gallery;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.AdView;

import org.brivovo.android.photobar.InAppActivity;
import org.brivovo.android.photobarxmas.R;

/**
 * My labels: the labels saved in "Photo Bar", one at a time in a MyGallery, newest first, with
 * delete and send for the selected one.
 */
public class GalleryActivity extends InAppActivity {

	private MyGallery mGallery;
	private TextView mNoLabelsText;
	private Button mButtonDelete;
	private Button mButtonSend;
	private AdView mAdView;

	private String[] mImages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gallery_main);

		mAdView = (AdView) findViewById(R.id.adView);
		mGallery = (MyGallery) findViewById(R.id.gallery);
		mNoLabelsText = (TextView) findViewById(R.id.no_labels_text);

		mButtonDelete = (Button) findViewById(R.id.buttonDelete);
		mButtonDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(GalleryActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.delete_dialog_title)
						.setMessage(R.string.delete_dialog_question)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// Read before the delete: refresh then shows the label
										// that moves into this place, or the new last one.
										int position = mGallery.getSelectedItemPosition();
										mGallery.deleteSelectedImage();
										refresh(position);
									}
								}).setNegativeButton(R.string.no, null).show();
			}
		});

		mButtonSend = (Button) findViewById(R.id.buttonSend);
		mButtonSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("image/jpeg");
				// Delete and send are only visible while mImages is non-null, so the selected
				// position indexes it.
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"
						+ mImages[mGallery.getSelectedItemPosition()]));
				startActivity(Intent.createChooser(shareIntent, "Share Label"));
			}
		});

		// Position 0 is the newest label.
		refresh(0);
	}

	/**
	 * Reads the saved labels again and shows them from the given position (or the last one), or
	 * the "no labels" text when there are none.
	 */
	private void refresh(int position) {
		// Null when there are no labels. The adapter then reports 0 items.
		mImages = ImageDataHandler.getInstance(getApplicationContext()).getImages();
		mGallery.refresh();

		// INVISIBLE keeps the buttons' space in the layout. The text uses GONE and takes none.
		int vis = mImages == null ? View.INVISIBLE : View.VISIBLE;
		mNoLabelsText.setVisibility(mImages == null ? View.VISIBLE : View.GONE);
		mButtonDelete.setVisibility(vis);
		mButtonSend.setVisibility(vis);

		mGallery.setAdapter(new LabelAdapter(mImages));
		// Deleting the last of 5 labels leaves 4, and min(4, 3) selects the new last one.
		if (mImages != null)
			mGallery.setSelection(Math.min(position, mImages.length - 1));
		// MyGallery only takes a selection whose position differs from its last one; after a
		// delete the next label comes to the same position, so its selection is cleared here and
		// it takes the new item's view when the gallery lays it out.
		mGallery.onItemSelected(mGallery, null, AdapterView.INVALID_POSITION,
				AdapterView.INVALID_ROW_ID);
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshPurchaseUI();
	}

	@Override
	protected void refreshPurchaseUI() {
		mAdView.setVisibility(isPurchased() ? View.GONE : View.VISIBLE);
	}

	/**
	 * One ImageView per label, decoded at a power-of-two sample that still covers the screen, in
	 * matrix scaling as MyGallery zooms it, fitted inside the view and centred.
	 */
	private class LabelAdapter extends BaseAdapter {
		private String[] mPaths;

		LabelAdapter(String[] paths) {
			mPaths = paths;
		}

		public int getCount() {
			return mPaths == null ? 0 : mPaths.length;
		}

		public Object getItem(int position) {
			return mPaths[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused: each position gets its own ImageView, bitmap and layout
			// listener.
			ImageView view = new ImageView(GalleryActivity.this);
			view.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			view.setScaleType(ImageView.ScaleType.MATRIX);
			view.setImageBitmap(decode(mPaths[position]));
			// The fit is set once the view has its size, the same fit MyGallery computes when the
			// label is selected.
			view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				public void onLayoutChange(View v, int left, int top, int right,
						int bottom, int oldLeft, int oldTop, int oldRight,
						int oldBottom) {
					// Only a change of size refits, so a layout that just moves the view keeps the
					// zoom MyGallery set.
					if (right - left != oldRight - oldLeft
							|| bottom - top != oldBottom - oldTop) {
						ImageView image = (ImageView) v;
						Drawable d = image.getDrawable();
						float w = d.getIntrinsicWidth();
						float h = d.getIntrinsicHeight();
						// An 800x600 picture in a 320x470 view gives 1 / max(2.5, 1.28) = 0.4:
						// drawn at 320x240 and moved 115 down.
						float scale = 1f / Math.max(w / (right - left), h
								/ (bottom - top));
						Matrix m = new Matrix();
						m.setScale(scale, scale);
						m.postTranslate((right - left - w * scale) / 2,
								(bottom - top - h * scale) / 2);
						image.setImageMatrix(m);
					}
				}
			});
			return view;
		}

		/**
		 * Halves the sample while both halves still cover the screen: a 1600x1200 label on a
		 * 320x470 screen is decoded at 800x600.
		 */
		private Bitmap decode(String path) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first pass reads only the size and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);

			DisplayMetrics metrics = getResources().getDisplayMetrics();
			int sample = 1;
			// A label smaller than the screen in either side decodes at full size, sample 1.
			while (options.outWidth / (sample * 2) >= metrics.widthPixels
					&& options.outHeight / (sample * 2) >= metrics.heightPixels)
				sample *= 2;

			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, options);
		}
	}
}
