package org.brivovo.android.photobar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.brivovo.android.photobarxmas.R;

/**
 * Screen where the user edits the wishes text. Apply writes it into every TIR of the
 * "WISHINGS_IN_RECT_DEFAULT" array and opens WishingsPreviewActivity with the same extras; the
 * preview stores them, and its RESULT_OK is passed on to the caller.
 */
public class WishingsTextActivity extends Activity {
	private String mWishing;

	private TIR[] mWishings;
	private ViewGroup mainLayout;
	private EditText editText;
	private Button backButton;
	private Button applyButton;

	private LayoutInflater inflatter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The intent carries the extras Label.putWishingExtras writes; only element 0 of
		// "WISHINGS_IN_RECT_DEFAULT" supplies the starting text.
		mWishings = TIR.castArray(getIntent().getParcelableArrayExtra("WISHINGS_IN_RECT_DEFAULT"));
		// The extra must hold at least one element. Only the first one's text seeds the field.
		mWishing = mWishings[0].text;
		// A null text shows as an empty field instead of failing in setText.
		if (mWishing == null) {
			mWishing = "";
		}

		inflatter = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mainLayout = (ViewGroup) inflatter.inflate(R.layout.wishings_text, null);
		setContentView(mainLayout);

		editText = (EditText) mainLayout.findViewById(R.id.editTextReview);
		editText.setText(mWishing);

		backButton = (Button) mainLayout.findViewById(R.id.buttonWishingsBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back finishes without setting a result, so the caller gets RESULT_CANCELED.
				finish();
			}
		});

		applyButton = (Button) mainLayout.findViewById(R.id.buttonWishingsApply);
		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = editText.getText().toString();

				// The one edited string is written into every TIR, so the preview draws all of
				// them with the same text.
				for (TIR t : mWishings) {
					t.text = text;
				}
				// Copying this intent passes every other extra on to the preview unchanged. Only
				// the array is replaced.
				Intent intent = new Intent(getIntent());
				intent.setClass(WishingsTextActivity.this, WishingsPreviewActivity.class);
				intent.putExtra("WISHINGS_IN_RECT_DEFAULT", mWishings);
				// The request code is what onActivityResult matches to recognise the preview's
				// answer.
				startActivityForResult(intent, Req.WISHINGS_PREVIEW);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than the preview's RESULT_OK keeps this screen open, so the text can be
		// edited and applied again.
		Logger.e("onActivityResult requestCode " + requestCode + " resultCode " + resultCode);
		// The preview has stored the wishes through TIR_Provider_xmas; the caller reads them
		// from there, but needs a non-null data intent to do so.
		if (requestCode == Req.WISHINGS_PREVIEW && resultCode == RESULT_OK) {
			setResult(RESULT_OK, new Intent());
			finish();
		}
	}

}
