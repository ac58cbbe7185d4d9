/*
 * Robolectric tests of scanning and its limits: a readable ticket is saved and shown by
 * PowerScanActivity while free scans last, and an unreadable or malformed one saves nothing and
 * costs nothing. CreditManager spends free scans and gives them back on a ten-minute clock, and a
 * signed key app's answer licenses the scans. Counts are read from the static BaseActivity
 * database and credit manager that the activities share.
 */
package com.zensaro.connecticutlotteryscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class ScanTest extends AppTest
{
	@Test
	public void scanningSavesAndShowsTheTicketUntilTheFreeScansRunOut() throws Exception
	{
		// Each argument is one printed line: the game and drawing date first, then one line of
		// numbers per play.
		ticketInFront("POWERBALL 12/09/2026", "1 2 3 4 5 6", "10 20 30 40 50 26");
		CheckResultsActivity start = launch();
		// A fresh credit manager holds three free scans and each saved ticket takes one, so the
		// count reads 2 after this scan and 0 after the third.
		assertEquals("3", text(start, R.id.free_scans_value));
		start.findViewById(R.id.buttonManual).performClick();
		PowerScanActivity scan = next(start, PowerScanActivity.class);

		assertEquals(1, BaseActivity.database.getTicketsCount());
		assertEquals("POWERBALL", text(scan, R.id.game));
		assertEquals("1 2 3 4 5 6\n10 20 30 40 50 26", text(scan, R.id.plays));
		assertEquals("2", text(scan, R.id.free_scans_value));
		assertEquals(BackgroundCheckActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());

		scan.findViewById(R.id.buttonManual).performClick();
		scan.findViewById(R.id.buttonManual).performClick();
		assertEquals(3, BaseActivity.database.getTicketsCount());
		assertEquals("0", text(scan, R.id.free_scans_value));
		// With no scans left the same button reads Upgrade, and clicking it opens the purchase
		// dialog instead of scanning, so the count stays at 3.
		assertEquals("Upgrade", text(scan, R.id.buttonManual));
		scan.findViewById(R.id.buttonManual).performClick();
		assertEquals("Get Unlimited Scans", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(3, BaseActivity.database.getTicketsCount());

		// A scan returns ten minutes (600000 ms) after the first one was used; idling one second
		// past that lets the main looper's timer fire, which raises the count to 1 and restores
		// the button's text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));
		assertEquals("1", text(scan, R.id.free_scans_value));
		assertEquals("Scan Ticket", text(scan, R.id.buttonManual));
	}

	@Test
	public void anUnreadableTicketGivesAMessageAndUsesNoScan() throws Exception
	{
		ticketInFront();
		CheckResultsActivity start = launch();
		start.findViewById(R.id.buttonManual).performClick();
		PowerScanActivity scan = next(start, PowerScanActivity.class);
		assertEquals("Could not read the ticket, please scan it again.", ShadowToast.getTextOfLatestToast());
		assertEquals("3", text(scan, R.id.free_scans_value));
		assertEquals(0, BaseActivity.database.getTicketsCount());

		// ticket returns null for an unknown game, a month of 13, too few numbers, a number that
		// isn't one, a card that isn't one, and a ticket with no plays.
		assertNull(ticket("KENO 12/09/2026", "1 2 3 4 5"));
		assertNull(ticket("CASH5 13/09/2026", "1 2 3 4 5"));
		assertNull(ticket("CASH5 12/09/2026", "1 2 3 4"));
		assertNull(ticket("CASH5 12/09/2026", "1 2 x 4 5"));
		assertNull(ticket("FIVE_CARD_CASH 12/09/2026", "AS KH 10D 2C 1S"));
		assertNull(ticket("CASH5 12/09/2026"));
	}

	@Test
	public void freeScansAreUsedAndGivenBackUpToTheMaximum()
	{
		CreditManager credits = new CreditManager(app);
		long before = System.currentTimeMillis();
		assertFalse(credits.NeedTimer());
		assertEquals(2, credits.UseScan());
		long clock = credits.GetTimeOfFreeScanInMillis();
		// Using the first scan from full sets the clock to now plus 600000 ms; later uses leave
		// that time as it is, and at zero UseScan keeps returning 0.
		assertTrue(clock >= before + 600000 && clock <= System.currentTimeMillis() + 600000);
		assertTrue(credits.NeedTimer());
		assertEquals(1, credits.UseScan());
		assertEquals(0, credits.UseScan());
		assertEquals(0, credits.UseScan());
		assertEquals(clock, credits.GetTimeOfFreeScanInMillis());
		// Each call gives one scan back, up to the maximum of 3, where no timer is needed.
		assertEquals(1, credits.IncrementTries());
		assertEquals(2, credits.IncrementTries());
		assertEquals(3, credits.IncrementTries());
		assertEquals(3, credits.IncrementTries());
		assertFalse(credits.NeedTimer());
	}

	@Test
	public void onlyTheKeyAppsOkAnswerLicensesTheScans() throws Exception
	{
		// A key app signed as this app is
		Signature[] signed = { new Signature("0123abcd") };
		ShadowPackageManager packages = shadowOf(app.getPackageManager());
		// The key app is the first of gameAppPackageName and carries this app's signature;
		// launching sends it a WEB_LOOKUP for a result.
		packages.getInternalMutablePackageInfo(app.getPackageName()).signatures = signed;
		PackageInfo key = new PackageInfo();
		key.packageName = PowerScanActivity.gameAppPackageName[0];
		key.signatures = signed;
		packages.installPackage(key);

		CheckResultsActivity start = launch();
		ShadowActivity.IntentForResult lookup = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(key.packageName + ".client.android.WEB_LOOKUP", lookup.intent.getAction());
		shadowOf(start).receiveResult(lookup.intent, Activity.RESULT_CANCELED, null);
		assertFalse(BaseActivity.creditManager.GetLastScanLicensed());

		// A cancelled answer leaves the scans unlicensed; ManageButton asks again, and RESULT_OK
		// licenses them and hides the free-scan count.
		start.ManageButton();
		lookup = shadowOf(start).getNextStartedActivityForResult();
		shadowOf(start).receiveResult(lookup.intent, Activity.RESULT_OK, null);
		assertTrue(BaseActivity.creditManager.GetLastScanLicensed());
		assertEquals(View.INVISIBLE, start.findViewById(R.id.free_scans).getVisibility());
		assertEquals("Scan Ticket", text(start, R.id.buttonManual));
	}
}
