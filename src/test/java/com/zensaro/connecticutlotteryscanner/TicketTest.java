/*
 * Tests of how Ticket checks results: how drawn numbers are matched against each play for several
 * games, and the winnings and text that follow. Also tested are the time of a ticket's drawing and
 * which game types count as the same game.
 */
package com.zensaro.connecticutlotteryscanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zensaro.connecticutlotteryscanner.PowerScanActivity.GameIndex;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TicketTest extends AppTest
{
	@Test
	public void normalNumbersMatchAnyDrawnNormalAndTheSpecialBallOnlyTheSpecial()
	{
		// Row one's 1, 2 and 3 match drawn normals in any order, and its last 9 matches the
		// special ball; row two's 9 sits in a normal slot and its 3 in the special slot, so
		// neither matches.
		Ticket t = ticket("POWERBALL 12/09/2026", "1 2 3 7 8 9", "9 5 6 10 11 3");
		assertTrue(t.InterpretGoodResults("12/09/2026 3 2 1 20 21 9"));
		assertArrayEquals(new int[] { 3, 2, 1, 20, 21, 9, 0, 0 }, t.winningNumbers);
		assertArrayEquals(new int[] { 1, 1, 1, 0, 0, 1, 0, 0 }, t.ballColors[0]);
		assertArrayEquals(new int[] { 0, 0, 0, 0, 0, 0, 0, 0 }, t.ballColors[1]);
		assertEquals(100f, t.winnings, 0);
		assertEquals("Winner! $100", t.winningString);
		assertTrue(t.haveResults);
	}

	@Test
	public void play3DigitsMatchOnlyInTheirPlace()
	{
		Ticket t = ticket("PLAY3_NIGHT 12/09/2026", "1 2 3");
		// Only the middle 2 is in the same place, so this ticket wins nothing yet still has
		// results.
		assertFalse(t.InterpretGoodResults("12/09/2026 3 2 1"));
		assertArrayEquals(new int[] { 0, 1, 0, 0, 0, 0, 0, 0 }, t.ballColors[0]);
		assertEquals(0f, t.winnings, 0);
		assertEquals("Not a winner", t.winningString);
		assertTrue(t.haveResults);

		t = ticket("PLAY3_NIGHT 12/09/2026", "1 2 3", "3 2 1");
		assertTrue(t.InterpretGoodResults("12/09/2026 3 2 1"));
		assertEquals(500f, t.winnings, 0);
	}

	@Test
	public void fiveCardCashMatchesAnyOfTheDrawnCardsAtTheRowsEnd()
	{
		launch();
		Ticket t = ticket("FIVE_CARD_CASH 12/09/2026", "AS KH 10D 2C 7S");
		// The first four cards match drawn cards and 7S does not, which pays $100.
		assertTrue(t.InterpretGoodResults("12/09/2026 52 1 15 20 31"));
		assertArrayEquals(new int[] { 1, 1, 1, 1, 0, 0, 0, 0 }, t.ballColors[0]);
		assertEquals(100f, t.winnings, 0);
	}

	@Test
	public void drawingTimeIsTheDrawingDateAtItsGamesHour()
	{
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
		Calendar cal = Calendar.getInstance();
		// GetDrawingTime sets the given calendar to the ticket's date at its game's hour: 14:00
		// for PLAY4_DAY and 23:00 for LOTTO.
		ticket("PLAY4_DAY 12/09/2026", "1 2 3 4").GetDrawingTime(cal);
		assertEquals("12/09/2026 14:00:00", format.format(cal.getTime()));
		ticket("LOTTO 12/08/2026", "1 2 3 4 5 6").GetDrawingTime(cal);
		assertEquals("12/08/2026 23:00:00", format.format(cal.getTime()));
	}

	@Test
	public void dayNightAndEitherOfOneGameMatchEachOther()
	{
		Ticket t = ticket("PLAY4_DAY 12/09/2026", "1 2 3 4");
		assertTrue(t.GameTypeMatch(GameIndex.PLAY4_NIGHT));
		assertTrue(t.GameTypeMatch(GameIndex.PLAY4_EITHER));
		assertFalse(t.GameTypeMatch(GameIndex.PLAY3_DAY));
		assertFalse(ticket("LUCKY_FOR_LIFE 12/09/2026", "1 2 3 4 5 6").GameTypeMatch(GameIndex.LUCKY_LINKS_EITHER));
	}
}
