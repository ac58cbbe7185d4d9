/*
 * Tests of DatabaseHandler, the SQLite store of tickets: sorting in both directions by date, game
 * and winnings, updating and deleting by id, and keeping rows when an older table is upgraded.
 * Each test builds its own handler on the app context and checks stored tickets by their game
 * names or fields.
 */
package com.zensaro.connecticutlotteryscanner;

import static com.zensaro.connecticutlotteryscanner.CheckResultsActivity.SortDirection.ASCENDING;
import static com.zensaro.connecticutlotteryscanner.CheckResultsActivity.SortDirection.DESCENDING;
import static com.zensaro.connecticutlotteryscanner.CheckResultsActivity.SortType.SORT_DATE;
import static com.zensaro.connecticutlotteryscanner.CheckResultsActivity.SortType.SORT_GAME;
import static com.zensaro.connecticutlotteryscanner.CheckResultsActivity.SortType.SORT_WINNINGS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StorageTest extends AppTest
{
	/**
	 * Joins the game names of the tickets in the order the query returns them, so one string shows
	 * a whole sort.
	 */
	private static String games(DatabaseHandler db, CheckResultsActivity.SortType type, CheckResultsActivity.SortDirection direction)
	{
		List<String> games = new ArrayList<String>();
		for (Ticket t : db.getAllTickets(type, direction))
			games.add(t.gameType.name());
		return String.join(" ", games);
	}

	@Test
	public void ticketsSortByEachTypeInEitherDirection()
	{
		DatabaseHandler db = new DatabaseHandler(app);
		Ticket lotto = ticket("LOTTO 12/01/2026", "1 2 3 4 5 6");
		lotto.winnings = 50;
		Ticket cash5 = ticket("CASH5 12/03/2026", "1 2 3 4 5");
		Ticket powerball = ticket("POWERBALL 11/02/2026", "1 2 3 4 5 6");
		powerball.winnings = 100;
		db.addTicket(lotto);
		db.addTicket(cash5);
		db.addTicket(powerball);

		// Dates 11/02, 12/01 and 12/03 put POWERBALL first going up; winnings of 100, 50 and
		// CASH5's, never set, give that same order going down.
		assertEquals("CASH5 LOTTO POWERBALL", games(db, SORT_DATE, DESCENDING));
		assertEquals("POWERBALL LOTTO CASH5", games(db, SORT_DATE, ASCENDING));
		assertEquals("CASH5 LOTTO POWERBALL", games(db, SORT_GAME, ASCENDING));
		assertEquals("POWERBALL LOTTO CASH5", games(db, SORT_GAME, DESCENDING));
		assertEquals("POWERBALL LOTTO CASH5", games(db, SORT_WINNINGS, DESCENDING));
		assertEquals("CASH5 LOTTO POWERBALL", games(db, SORT_WINNINGS, ASCENDING));
	}

	@Test
	public void aTicketIsUpdatedAndDeletedByItsId()
	{
		DatabaseHandler db = new DatabaseHandler(app);
		Ticket lotto = ticket("LOTTO 12/01/2026", "1 2 3 4 5 6", "7 8 9 10 11 12");
		Ticket cash5 = ticket("CASH5 12/03/2026", "1 2 3 4 5");
		db.addTicket(lotto);
		db.addTicket(cash5);

		// The first row's 1, 2 and 3 are among the drawn numbers, which makes three matches and a
		// $2 win; the stored arrays come back padded with zeros to eight slots, and the second row
		// keeps its numbers.
		lotto.InterpretGoodResults("12/01/2026 1 2 3 40 41 42");
		db.updateTicket(lotto);
		Ticket saved = db.getTicket(String.valueOf(lotto.id));
		assertTrue(saved.haveResults);
		assertEquals(2f, saved.winnings, 0);
		assertArrayEquals(new int[] { 1, 2, 3, 40, 41, 42, 0, 0 }, saved.winningNumbers);
		assertArrayEquals(new int[] { 1, 1, 1, 0, 0, 0, 0, 0 }, saved.ballColors[0]);
		assertArrayEquals(new int[] { 7, 8, 9, 10, 11, 12, 0, 0 }, saved.numbers[1]);
		assertEquals("12/03/2026", db.getTicket(String.valueOf(cash5.id)).drawingDate);

		// A ticket can be deleted through the ticket itself or through its id as a string.
		db.deleteTicket(lotto);
		assertEquals(1, db.getTicketsCount());
		db.deleteTicket(String.valueOf(cash5.id));
		assertEquals(0, db.getTicketsCount());
	}

	@Test
	public void tablesOfEarlierVersionsKeepTheirTicketsOnUpgrade()
	{
		// Version 3 named its key column id
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ticketsManager"), null);
		DatabaseHandler db = new DatabaseHandler(app);
		db.onCreate(old);
		old.execSQL("ALTER TABLE tickets RENAME COLUMN _id TO id");
		ContentValues values = new ContentValues();
		db.FillValues(ticket("CASH5 12/03/2026", "1 2 3 4 5"), values);
		values.put("id", 7);
		old.insert("tickets", null, values);
		old.setVersion(3);
		old.close();

		Ticket upgraded = db.getTicket("7");
		assertEquals(PowerScanActivity.GameIndex.CASH5, upgraded.gameType);
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 0, 0, 0 }, upgraded.numbers[0]);
		assertEquals(1, db.getTicketsCount());

		// A table built by this onCreate names it _id
		SQLiteDatabase current = db.getWritableDatabase();
		// Running the upgrade on a table already keyed by _id must also keep the row.
		db.onUpgrade(current, 4, 5);
		assertEquals(PowerScanActivity.GameIndex.CASH5, db.getTicket("7").gameType);
		assertEquals(1, db.getTicketsCount());
	}
}
