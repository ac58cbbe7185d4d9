/*
 * Checks the start screen's options menu by building the menu and selecting items directly, then
 * pressing buttons on the dialogs those items open. A second test checks that choosing "Winners
 * only" in the notify list shows up as value 1 when BackgroundCheckActivity reads the preference.
 */
package com.zensaro.connecticutlotteryscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class MenuTest extends AppTest
{
	// Presses a button of the dialog now showing, after checking its title
	private void press(int title, int button)
	{
		// getLatestAlertDialog gives the dialog shown most recently, so each press follows the
		// choose call that opened it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(title), shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		// Idling the main looper lets work posted by the click run before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachMenuItemDoesItsJob()
	{
		CheckResultsActivity start = launch();
		choose(start, R.id.ctlotterywebsite);
		Intent web = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.ctlottery.org/m/", web.getDataString());

		choose(start, R.id.credits);
		press(R.string.credits, DialogInterface.BUTTON_POSITIVE);

		choose(start, R.id.help);
		press(R.string.helpTitle, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(start).getNextStartedActivity().getAction());

		choose(start, R.id.settings);
		ShadowActivity.IntentForResult settings = shadowOf(start).getNextStartedActivityForResult();
		// The settings screen is opened for a result with this fixed request code.
		assertEquals(56848, settings.requestCode);
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());

		// Accepting stores acceptEula as true; declining finishes the activity.
		choose(start, R.id.legal);
		press(R.string.legal, DialogInterface.BUTTON_POSITIVE);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("acceptEula", false));
		choose(start, R.id.legal);
		press(R.string.legal, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(start.isFinishing());

		// Relaunched because declining the terms finished the previous instance.
		start = launch();
		choose(start, R.id.results);
		assertEquals(CheckDrawingsActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	@Test
	public void choosingWinnersOnlyIsWhatTheBackgroundCheckReads()
	{
		// Built without setup, since only its preference reading is used; with nothing stored the
		// value is 2.
		BackgroundCheckActivity check = Robolectric.buildActivity(BackgroundCheckActivity.class).get();
		assertEquals(2, check.GetNotificationPreference());

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListPreference notify = (ListPreference) settings.findPreference("notify");
		// The entry is found by its label, so the test does not depend on the list's order.
		notify.setValueIndex(Arrays.asList(notify.getEntries()).indexOf("Winners only"));
		assertEquals(1, check.GetNotificationPreference());
	}
}
