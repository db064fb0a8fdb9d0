/*
 * Lets the user edit one caption shared by an array of TOP objects and returns the edited array to
 * the caller. onCreate reads the array from the launching intent and shows the first element's
 * text in an edit box. It also sizes the review frame to the screen and shows or hides the ad
 * depending on purchase state. Tapping OK copies the edited text into every element and returns
 * the array as the activity result, under the same key it arrived with.
 */
package org.brivovo.android.photobar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.google.ads.AdView;

import org.brivovo.android.photobarxmas.R;

public class TitleActivity extends InAppActivity {
	private String mTitle;

	private TOP[] mTops;
	private ViewGroup mainLayout;
	private EditText editText;
	private Button sendButton;
	private AdView mAdView;
	private boolean mIsPurchased;

	private RelativeLayout reviewFrame;
	private LayoutInflater inflatter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = this.getIntent().getExtras();
		// The intent must carry a non-empty TITLE array, because index 0 supplies the starting
		// text.
		mTops = TOP.castArray(b.getParcelableArray("TITLE"));
		mTitle = mTops[0].text;
		if (mTitle == null) {
			mTitle = "";
		}

		inflatter = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainLayout = (ViewGroup) inflatter.inflate(R.layout.title_main, null);
		setContentView(mainLayout);

		// This lookup runs on the activity after setContentView, so it searches the layout
		// inflated just above.
		mAdView = (AdView) findViewById(R.id.adView);
		refreshPurchaseUI();

		reviewFrame = (RelativeLayout) mainLayout.findViewById(R.id.reviewFrame);
		DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		float density = metrics.density;
		// Screens up to 320 dp wide get the full width minus a 24 dp margin; wider ones a fixed
		// 296 dp, e.g. density 2 gives 592 px.
		if (width / density <= 320) {
			reviewFrame.getLayoutParams().width = (int) (width - 24 * density);
		} else {
			reviewFrame.getLayoutParams().width = (int) (296 * density);
		}
		editText = (EditText) mainLayout.findViewById(R.id.editTextReview);
		editText.setText(mTitle);
		sendButton = (Button) mainLayout.findViewById(R.id.okButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = editText.getText().toString();

				Intent returnIntent = new Intent();
				for (TOP t : mTops) {
					// Every element gets the same text, whatever each one held before.
					t.text = text;
				}
				returnIntent.putExtra("TITLE", mTops);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
	}

	@Override
	protected void refreshPurchaseUI() {
		// Does nothing until onCreate has found the ad view, and caches the purchase state in
		// mIsPurchased.
		if (mAdView != null) {
			mIsPurchased = isPurchased();
			mAdView.setVisibility(mIsPurchased ? View.GONE : View.VISIBLE);
		}
	}
	
}
