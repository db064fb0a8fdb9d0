/*
 * Drives AppRater against a Robolectric activity. It calls app_launched repeatedly, backdates the
 * stored first-launch date in AppRater's preferences to simulate elapsed days, and clicks buttons
 * on the dialog that was shown. The dialog count that launch returns is cumulative for the whole
 * test, so every later assertion includes the dialogs shown before it.
 */
package org.brivovo.android.photobar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.brivovo.android.photobarxmas.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** AppRater asks past 7 launches and 3 days; no_thanks and rate_it end it, remind_me_later restarts it. */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
	/**
	 * One day in milliseconds, the unit for backdating the first launch.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Launches the given times and returns how many dialogs have been shown so far. */
	private int launch(int times) {
		for (int i = 0; i < times; i++) {
			AppRater.app_launched(activity);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// ShadowDialog keeps every dialog shown since the test began, so a count that stays the
		// same means no new prompt.
		return ShadowDialog.getShownDialogs().size();
	}

	private void firstLaunchDaysAgo(int days) {
		// The stored date is non-zero, so the next app_launched keeps it and measures elapsed days
		// from it.
		activity.getSharedPreferences(AppRater.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putLong(AppRater.DATE_FIRST_LAUNCH, System.currentTimeMillis() - days * DAY).commit();
	}

	private void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// The main looper is idled so the click's listener and its preferences commit have run
		// before the next launch.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches past 7 and 3 days, then asks to rate. */
	private void reachDialog() {
		launch(1);
		firstLaunchDaysAgo(4);
		// Launches 2 to 7 run four days after the first, so the seventh one brings up the dialog.
		assertEquals(1, launch(6));
	}

	@Test
	public void asksPastBothThresholdsAndRateItOpensTheStore() {
		launch(1);
		firstLaunchDaysAgo(10);
		assertEquals(0, launch(5)); // 6 launches
		firstLaunchDaysAgo(2);
		assertEquals(0, launch(1)); // 7 launches, 2 days
		firstLaunchDaysAgo(3);
		// The time check uses >=, and three full days have passed by the time of the eighth
		// launch, so the dialog shows.
		assertEquals(1, launch(1)); // 8 launches, 3 days

		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.rate), shadowOf(d).getTitle().toString());
		assertEquals(activity.getString(R.string.rate_text), shadowOf(d).getMessage().toString());
		assertEquals(activity.getString(R.string.rate_it), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertEquals(activity.getString(R.string.remind_me_later), d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals(activity.getString(R.string.no_thanks), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		click(AlertDialog.BUTTON_POSITIVE);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=org.brivovo.android.photobarxmas", store.getDataString());
		// DONT_SHOW_AGAIN is now set, so twenty more launches add no dialog.
		assertEquals(1, launch(20));
	}

	@Test
	public void noThanksNeverAsksAgain() {
		reachDialog();
		click(AlertDialog.BUTTON_NEGATIVE);
		firstLaunchDaysAgo(30);
		assertEquals(1, launch(20));
	}

	@Test
	public void remindMeLaterRestartsCounting() {
		reachDialog();
		click(AlertDialog.BUTTON_NEUTRAL);
		// The first of these launches stores a fresh date, so the seventh meets the launch count
		// but not the days.
		assertEquals(1, launch(7)); // 7 launches counted again from today
		firstLaunchDaysAgo(4);
		assertEquals(2, launch(1));
	}
}
