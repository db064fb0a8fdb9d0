package org.brivovo.android.photobar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import org.brivovo.android.photobarxmas.R;

/**
 * Asks for a rating once the app has been launched LAUNCHES_UNTIL_PROMPT times and
 * DAYS_UNTIL_PROMPT days have passed since the first counted launch. The counters live in their
 * own preferences; "no thanks" or rating stops the asking for good, "remind me later" starts the
 * counting again.
 */
public class AppRater {
	/**
	 * The two limits apply together: the dialog first shows on a launch that is at least the
	 * seventh counted one and at least three days after the first.
	 */
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	static final String PREFS_NAME = "apprater";
	static final String DONT_SHOW_AGAIN = "dontshowagain";
	static final String LAUNCH_COUNT = "launch_count";
	static final String DATE_FIRST_LAUNCH = "date_firstlaunch";

	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Once set, launches are no longer counted, so the stored counters stay as the last dialog
		// left them.
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
			return;
		}

		SharedPreferences.Editor editor = prefs.edit();

		// A missing count reads as 0, so the first launch stores 1.
		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		editor.putLong(LAUNCH_COUNT, launchCount);

		// The first counted launch stores its date; 0 means counting has not started yet.
		long dateFirstLaunch = prefs.getLong(DATE_FIRST_LAUNCH, 0);
		if (dateFirstLaunch == 0) {
			dateFirstLaunch = System.currentTimeMillis();
			editor.putLong(DATE_FIRST_LAUNCH, dateFirstLaunch);
		}
		// commit writes synchronously, so this launch's count is stored before the dialog's
		// buttons edit the same preferences.
		editor.commit();

		Logger.e("AppRater launchCount = " + launchCount + " dateFirstLaunch = " + dateFirstLaunch);
		// Both thresholds must be passed before the dialog shows.
		if (launchCount >= LAUNCHES_UNTIL_PROMPT
				&& System.currentTimeMillis() >= dateFirstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			// Every launch past both limits shows the dialog again. Leaving it with Back changes
			// no counter, so the next launch asks again.
			showRateDialog(context, prefs);
		}
	}

	/**
	 * The dialog needs a window, so context must be an Activity's, as the test passes.
	 */
	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.rate)
				.setMessage(R.string.rate_text)
				.setPositiveButton(R.string.rate_it, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Once the store page was opened the app does not ask again.
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + context.getPackageName())));
						dialog.dismiss();
					}
				})
				.setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removing both counters makes the next launch the first counted one.
						prefs.edit().remove(LAUNCH_COUNT).remove(DATE_FIRST_LAUNCH).commit();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// No thanks keeps the counters. Only the flag stops later launches from
						// counting or asking.
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
						dialog.dismiss();
					}
				})
				.show();
	}
}
