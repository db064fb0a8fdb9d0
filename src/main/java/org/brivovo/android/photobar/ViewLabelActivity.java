/*
 * Shows a label bitmap that an earlier screen wrote to the app's private file
 * Label.TEMP_BITMAP_NAME, and lets the user save it as a JPEG on external storage, share it or
 * delete it. onCreate decodes the bitmap, wires the three buttons and fits a touch listener to the
 * screen. onResume calls refreshPurchaseUI, which locks save and send behind a purchase unless the
 * label was passed in as available. Save and send share mFilePath: the first call that writes the
 * file through saveLabel sets it, later taps reuse it, and it survives instance-state saves.
 * onDestroy hands the path to the media scanner and frees the bitmap through recycle.
 */
package org.brivovo.android.photobar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.brivovo.android.photobar.view.WaterMarkView;
import org.brivovo.android.photobarxmas.R;

public class ViewLabelActivity extends InAppActivity {
	public static final String SAVE_OPTION = "SAVE_OPTION";

	/**
	 * Absolute path of the saved JPEG. It is null until save or send writes one, and null again
	 * after delete; while it is set, no second copy is written.
	 */
	private String mFilePath;

	private AdView mAdView;

	private LayoutInflater inflatter;
	private ViewGroup mainLayout;
	private ImageView image;
	/**
	 * Set by recycle so the bitmap is released only once, although delete and onDestroy both call
	 * it.
	 */
	private boolean recycled;
	private View.OnTouchListener listener;

	/**
	 * The decoded label; null when the temp file was missing or could not be decoded, and again
	 * after recycle.
	 */
	private volatile Bitmap bmp;
	private Button buttonSend;
	private Button buttonSave;
	private ImageButton buttonDelete;
	private String mTitle;

	private WaterMarkView mWatermark;

	/**
	 * Either flag unlocks save and send; mIsPurchased is re-read on each refreshPurchaseUI, and
	 * mIsLabelAvailable comes from the IS_AVAILABLE extra, which defaults to false.
	 */
	private boolean mIsPurchased, mIsLabelAvailable;

	private boolean mWasSaved;

	private View.OnClickListener buttonSend_listener;
	private View.OnClickListener buttonDelete_listener;
	private View.OnClickListener buttonSave_listener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.e("ViewLabelActivity onCreate()");
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		mTitle = b.getString("TITLE_MAIN");
		mIsLabelAvailable = b.getBoolean("IS_AVAILABLE", false);
		recycled = false;
		// Window features must be requested before setContentView, which follows below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflatter = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mainLayout = (ViewGroup) inflatter.inflate(R.layout.view_label_main,
				null);
		setContentView(mainLayout);

		mAdView = (AdView) this.findViewById(R.id.adView);

		image = (ImageView) mainLayout.findViewById(R.id.labelView);

		// A missing temp file is only logged; decodeStream then gets a null stream and returns
		// null, which surfaces in the scale block below.
		FileInputStream fis = null;
		try {
			fis = openFileInput(Label.TEMP_BITMAP_NAME);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		bmp = BitmapFactory.decodeStream(fis);
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		image.setImageBitmap(bmp);

		buttonSend = (Button) findViewById(R.id.buttonSend);
		buttonSend.setVisibility(View.VISIBLE);
		buttonSend_listener = new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsPurchased || mIsLabelAvailable) {
					if (mFilePath == null && bmp != null) {
						// If label was not saved then we save it
						// using activity's temporary bitmap.
						mFilePath = saveLabel(bmp, mTitle);
					}
					// saveLabel returns null when storage fails, so nothing is shared and its
					// toast explains why.
					if (mFilePath != null) {
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("image/jpeg");
						shareIntent.putExtra(Intent.EXTRA_STREAM,
								Uri.parse("file://" + mFilePath));
						startActivity(Intent.createChooser(shareIntent,
								"Share Label"));
					}
				} else
					showPrePurchaseDialog();
			}
		};
		buttonSend.setOnClickListener(buttonSend_listener);

		buttonDelete = (ImageButton) ViewLabelActivity.this
				.findViewById(R.id.buttonDelete);
		buttonDelete.setVisibility(View.VISIBLE);
		buttonDelete_listener = new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(ViewLabelActivity.this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.delete_dialog_title)
						.setMessage(R.string.delete_dialog_question)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										// delete file if it exist and was saved
										if (mFilePath != null) {
											File file = new File(mFilePath);
											file.delete();
										}
										// Clearing the path keeps onDestroy from asking the media
										// scanner to index the deleted file.
										mFilePath = null;
										// recycle runs before finish; the later recycle from
										// onDestroy is then skipped by the recycled flag.
										recycle();
										ViewLabelActivity.this.finish();
									}
								}).setNegativeButton(R.string.no, null).show();
			}
		};
		buttonDelete.setOnClickListener(buttonDelete_listener);

		buttonSave = (Button) findViewById(R.id.buttonSave);
		buttonSave.setVisibility(View.VISIBLE);
		buttonSave_listener = new View.OnClickListener() {
			public void onClick(View v) {
				if (mIsPurchased || mIsLabelAvailable) {
					if (mFilePath == null) {
						mFilePath = saveLabel(bmp, mTitle);
					}
					if (mFilePath != null) {
						Toast.makeText(getApplicationContext(),
								R.string.label_was_saved, Toast.LENGTH_SHORT)
								.show();
					}
				} else
					showPrePurchaseDialog();
			}
		};
		buttonSave.setOnClickListener(buttonSave_listener);

		mWatermark = (WaterMarkView) findViewById(R.id.watermark);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		float dW = metrics.widthPixels;
		// 118 dp of the screen height are left out of the fitting area, e.g. 1280 px at density 2
		// gives dH = 1280 - 236 = 1044.
		float dH = metrics.heightPixels - 118 * metrics.density;

		try {
			// Fit-inside scale and centring margins in bitmap pixels: a 720x1044 area and a
			// 1000x1000 bitmap give scale min(0.72, 1.044) = 0.72, x = (1000 - 1000) / 2 = 0 and y
			// = (1450 - 1000) / 2 = 225.
			float scale = Math.min(dW / bmp.getWidth(), dH / bmp.getHeight());
			float x = (dW / scale - bmp.getWidth()) / 2;
			float y = (dH / scale - bmp.getHeight()) / 2;

			listener = new TouchListener(scale, x, y);
			image.setOnTouchListener(listener);

		} catch (NullPointerException e) {
			throw new NullPointerException("bmp = " + bmp + "\n" + "dW = "
					+ dW + "\n" + "dH = " + dH + "\n" + "dH = " + dH + "\n"
					+ "filePath = " + mFilePath + "\n"
					+ ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n"
					+ e.getMessage());
		}

		AppRater.app_launched(this);
	}

	/**
	 * Upgrade dialog whose agree button calls the inherited purchase() and then closes the dialog.
	 */
	private void showPrePurchaseDialog() {
		// custom dialog
		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.upgrade_dialog);
		dialog.setTitle(getString(R.string.purchase_dialog_title));

		Button dialogButton = (Button) dialog
				.findViewById(R.id.dialogButtonIagree);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				purchase();
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Drops view references and recycles the bitmap, guarded by the flag so the second call from
	 * onDestroy does nothing.
	 */
	private void recycle() {
		if (!recycled) {
			inflatter = null;
			listener = null;
			mainLayout = null;

			image.setImageBitmap(null);
			image.setOnTouchListener(null);
			bmp.recycle();
			bmp = null;
			System.gc();
			recycled = true;
		}
	}

	@Override
	protected void onStart() {
		Logger.e("ViewLabelActivity onStart()");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Logger.e("ViewLabelActivity onResume()");

		Logger.e("ViewLabelActivity mTitle = " + mTitle);
		Logger.e("ViewLabelActivity filePath = " + mFilePath);
		Logger.e("ViewLabelActivity isAvailable = " + mIsLabelAvailable);

		super.onResume();

		refreshPurchaseUI();
	}

	@Override
	protected void onStop() {
		Logger.e("ViewLabelActivity onStop()");
		super.onStop();
	}

	@Override
	protected void onPause() {
		Logger.e("ViewLabelActivity onPause()");
		super.onPause();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.e("ViewLabelActivity onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		// Only the saved path survives recreation; the bitmap is read again from the temp file in
		// onCreate.
		outState.putString("SD_CARD_FILE_PATH", mFilePath);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.e("ViewLabelActivity onRestoreInstanceState()");
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// This runs after onCreate, so a restored path replaces the null set there before
			// onResume.
			mFilePath = savedInstanceState.getString("SD_CARD_FILE_PATH");
		}
	}

	@Override
	protected void onDestroy() {
		Logger.e("ViewLabelActivity onDestroy()");
		// Tell the media scanner about the new file so that it is
		// immediately available to the user.
		if (mFilePath != null) {
			// Only a written or shared label has a path; a deleted one was cleared above.
			MediaScannerConnection.scanFile(this.getApplicationContext(),
					new String[] { mFilePath }, null, null);
		}

		// Runs after the scan request, which needs only the path, not the bitmap.
		recycle();
		super.onDestroy();
	}

	/**
	 * Re-read on every resume, so the buttons unlock once a purchase is recorded. Ads hide only
	 * when purchased; the lock backgrounds and watermark show while neither purchased nor
	 * available.
	 */
	@Override
	protected void refreshPurchaseUI() {
		mIsPurchased = isPurchased();
		mAdView.setVisibility(mIsPurchased ? View.GONE : View.VISIBLE);
		if (mIsPurchased || mIsLabelAvailable) {
			buttonSave.setBackgroundColor(Color.TRANSPARENT);
			buttonSend.setBackgroundColor(Color.TRANSPARENT);
			mWatermark.setVisibility(View.GONE);
		} else {
			buttonSave.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.lock_background));
			buttonSend.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.lock_background));
			mWatermark.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Writes the bitmap as JPEG at quality 100 into "Photo Bar" on external storage. Returns the
	 * absolute path, or null when storage is unmounted, the folder is not a directory or the file
	 * could not be written. The storage errors are shown as a toast posted to the main looper, so
	 * the method can be called from any thread.
	 */
	protected String saveLabel(Bitmap bmp, String title) {

		String filePath = null;

		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			showStorageError();
		} else {

			String dirPath = Environment.getExternalStorageDirectory()
					.toString()
					+ File.separator
					+ "Photo Bar";
			File fodkaDir = new File(dirPath);

			// If the folder does not exist
			if (!fodkaDir.exists())
				// Create dir
				fodkaDir.mkdir();
			if (!fodkaDir.isDirectory()) {

				showStorageError();
			} else {
				Logger.e("", "dirPath = " + dirPath + "  fodkaDir.list() = "
						+ fodkaDir.list());
				// The title is lower-cased and stripped of non-word characters, e.g. "Merry Xmas!"
				// becomes "merryxmas".
				title = title.toLowerCase();
				title = title.replaceAll("[^\\w]", "");
				// A null listing makes getFileName throw, wrapped with its arguments.
				String fileName = getFileName(fodkaDir.list(), title, null);

				Logger.e("", "fileName = " + fileName);

				File file = new File(dirPath, fileName);

				FileOutputStream fos = null;
				try {
					file.createNewFile();
					fos = new FileOutputStream(file);
					// compress answers false when the stream could not be written, e.g. on a
					// full card
					if (!bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
						throw new IOException("The label could not be written to " + file);
					}
					fos.flush();
					fos.close();
					// Nulling fos after close keeps the finally block from closing it again.
					fos = null;
				} catch (IOException e) {
					e.printStackTrace();
					// A file that could not be written is no saved label: the partial file is
					// dropped, null is returned and the storage error is shown as above.
					file.delete();
					showStorageError();
					return null;
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				Logger.e("AbsolutePath = " + file.getAbsolutePath());
				filePath = file.getAbsolutePath();

			}
		}
		return filePath;
	}

	/**
	 * Shows the storage error as a toast posted to the main looper, so any thread can call it.
	 */
	private void showStorageError() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
						R.string.sd_card_is_not_available,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Picks the first free name: title.jpg, then title(1).jpg, title(2).jpg and so on. Matching
	 * ignores case. The whole list is rescanned for each suffix, so the result does not depend on
	 * the order of the list.
	 */
	private String getFileName(String[] list, String title, Integer suffix) {
		String name = "";
		try {
			for (int i = 0; i < list.length; i++) {
				if (list[i].endsWith(".jpg")) {
					if (suffix == null
							&& (title + ".jpg").equalsIgnoreCase(list[i])) {
						// Example: list {a.jpg, A(1).jpg} and title a. a.jpg matches, so suffix 1
						// is tried; A(1).jpg matches ignoring case, so 2 is tried; nothing matches
						// and a(2).jpg is returned.
						return getFileName(list, title, 1);
					}
					if (suffix != null
							&& (title + "(" + suffix + ").jpg")
									.equalsIgnoreCase(list[i])) {
						return getFileName(list, title, suffix + 1);
					}
				}
			}
		} catch (RuntimeException e) {
			String mess = "list = " + list + "\n" + "title = " + title + "\n"
					+ "suffix = " + suffix + "\n";
			mess = mess + "EXCEPTION MESSAGE: \n" + e.getMessage();
			throw new RuntimeException(mess);
		}
		if (suffix == null)
			name = title + ".jpg";
		else
			name = title + "(" + suffix + ").jpg";
		return name;
	}
}
