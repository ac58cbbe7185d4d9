/*
 * Tests result lookups against a local web site that serves rows the test writes. It covers the
 * alarm-driven check that grades pending tickets and notifies as the notify preference says, the
 * drawings screen showing the latest results or an error, and FileHandler choosing a cached row
 * for a drawing date.
 */
package com.zensaro.connecticutlotteryscanner;

import static com.zensaro.connecticutlotteryscanner.PowerScanActivity.GameIndex.CASH5;
import static com.zensaro.connecticutlotteryscanner.PowerScanActivity.GameIndex.LOTTO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

public class LookupTest extends AppTest
{
	@Test
	public void theAlarmsCheckGivesPendingTicketsResultsAndNotifiesByPreference() throws Exception
	{
		// Launching creates the shared database and other handlers that the test then uses
		// directly.
		launch();
		DatabaseHandler db = BaseActivity.database;
		Ticket cash5 = ticket("CASH5 12/09/2026", "1 2 3 4 5");
		Ticket cards = ticket("FIVE_CARD_CASH 12/09/2026", "AS KH 10D 2C 7S");
		db.addTicket(cash5);
		db.addTicket(cards);
		// Only rows matching a ticket's game and date count. CASH5 drawn as 1 2 3 30 31 matches
		// three of 1 2 3 4 5, which pays 10 in gPrizes. The cards match four of five, which pays
		// 100.
		serveSite("CASH5 12/10/2026 6 7 8 9 10", "CASH5 12/09/2026 1 2 3 30 31", "CASH5 12/08/2026 1 2 3 4 5",
				"FIVE_CARD_CASH 12/09/2026 AS KH 10D 2C 8H", "LOTTO 12/09/2026 1 2 3 4 5 6");
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		// Cancels the alarm set at launch, so the scheduled alarm found later was set again during
		// the check.
		new Alarm().CancelAlarm(app);

		new Alarm().onReceive(app, new Intent(app, Alarm.class));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(1, started.getIntExtra("NOTIFY", 0));
		runCheck(started);
		assertEquals("Winner! $10", db.getTicket(String.valueOf(cash5.id)).winningString);
		assertEquals("Winner! $100", db.getTicket(String.valueOf(cards.id)).winningString);
		assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
		// The run posts exactly one notification, and it opens the start screen.
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		assertEquals(CheckResultsActivity.class.getName(),
				shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());

		notifications.cancelAll();
		// With notify set to "0", the next run posts nothing even though the LOTTO ticket wins.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notify", "0").commit();
		Ticket lotto = ticket("LOTTO 12/09/2026", "1 2 3 4 5 6");
		db.addTicket(lotto);
		new Alarm().onReceive(app, new Intent(app, Alarm.class));
		runCheck(shadowOf(app).getNextStartedActivity());
		// Six of six on LOTTO pays the last entry of its gPrizes row, 1000000.
		assertEquals(1000000f, db.getTicket(String.valueOf(lotto.id)).winnings, 0);
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void recentDrawingsShowTheLatestResultsWithCardsByNameOrTheError() throws Exception
	{
		serveSite("POWERBALL 12/09/2026 1 2 3 4 5 6", "POWERBALL 12/06/2026 7 8 9 10 11 12",
				"FIVE_CARD_CASH 12/09/2026 AS KH 10D 2C 8H", "JACKPOT Powerball $40 Million");
		CheckResultsActivity start = launch();
		choose(start, R.id.results);
		CheckDrawingsActivity drawings = next(start, CheckDrawingsActivity.class);
		waitFor(() -> !text(drawings, R.id.drawings).isEmpty());
		// Only the newest POWERBALL row appears. The five card cash row becomes a line without its
		// cards plus one card name per line, and the jackpot line loses its JACKPOT word.
		assertEquals("POWERBALL 12/09/2026 1 2 3 4 5 6\nFIVE CARD CASH 12/09/2026\nPowerball $40 Million\nAS\nKH\n10D\n2C\n8H",
				text(drawings, R.id.drawings));

		// With the site stopped, the task's error text replaces the drawings. site is cleared so
		// stopSite does not stop it a second time.
		site.stop();
		site = null;
		CheckDrawingsActivity offline = Robolectric.buildActivity(CheckDrawingsActivity.class).setup().get();
		waitFor(() -> !text(offline, R.id.drawings).isEmpty());
		assertEquals("Connection Error", text(offline, R.id.drawings));
	}

	@Test
	public void aDrawingDateFindsItsRowOrTheNearestLaterOne() throws Exception
	{
		File dir = app.getCacheDir();
		// The cache rows are written newest first, two days apart.
		Files.write(new File(dir, FileHandler.gameCacheName[CASH5.ordinal()]).toPath(),
				Arrays.asList("12/10/2026 1 2 3 4 5", "12/08/2026 6 7 8 9 10", "12/06/2026 11 12 13 14 15"));
		FileHandler files = new FileHandler();
		assertEquals("12/08/2026 6 7 8 9 10", files.ReadResultFile(dir, "12/08/2026", CASH5.ordinal()));
		// A date between rows gives the nearest later row. A date past the newest row or before
		// the oldest gives the named errors, and a game with no cache file gives Generic Error.
		assertEquals("12/10/2026 1 2 3 4 5", files.ReadResultFile(dir, "12/09/2026", CASH5.ordinal()));
		assertEquals("Too New Error", files.ReadResultFile(dir, "12/11/2026", CASH5.ordinal()));
		assertEquals("Too Old Error", files.ReadResultFile(dir, "12/05/2026", CASH5.ordinal()));
		assertEquals("Generic Error", files.ReadResultFile(dir, "12/08/2026", LOTTO.ordinal()));
	}
}
