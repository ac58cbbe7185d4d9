package com.zensaro.connecticutlotteryscanner;

import com.zensaro.connecticutlotteryscanner.PowerScanActivity.GameIndex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One scanned ticket: up to five plays of one game for one drawing, and its results once known.
 */
public class Ticket
{
	/**
	 * Card names by card number, in cardMap order. Index 0 is the empty card.
	 */
	static String[] gCardStrings =
	{
		"",
		"AS", "KS", "QS", "JS", "10S", "9S", "8S", "7S", "6S", "5S", "4S", "3S", "2S",
		"AH", "KH", "QH", "JH", "10H", "9H", "8H", "7H", "6H", "5H", "4H", "3H", "2H",
		"AD", "KD", "QD", "JD", "10D", "9D", "8D", "7D", "6D", "5D", "4D", "3D", "2D",
		"AC", "KC", "QC", "JC", "10C", "9C", "8C", "7C", "6C", "5C", "4C", "3C", "2C"
	};

	// Game data, indexed by GameIndex ordinal: normal and special balls of one play
	static int[] gNormalBalls = { 3, 3, 3, 4, 4, 4, 5, 6, 5, 5, 5, 8, 8, 8, 5 };
	static int[] gSpecialBalls = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0 };

	/**
	 * Prize of a $1 play, indexed by GameIndex ordinal, then by the special ball (0 missed, 1
	 * matched), then by the count of normal numbers matched.
	 */
	static int[][][] gPrizes =
	{
		{ { 0, 0, 0, 500 } },										// PLAY3_DAY
		{ { 0, 0, 0, 500 } },										// PLAY3_NIGHT
		{ { 0, 0, 0, 500 } },										// PLAY3_EITHER
		{ { 0, 0, 0, 0, 5000 } },									// PLAY4_DAY
		{ { 0, 0, 0, 0, 5000 } },									// PLAY4_NIGHT
		{ { 0, 0, 0, 0, 5000 } },									// PLAY4_EITHER
		{ { 0, 0, 0, 10, 300, 100000 } },							// CASH5
		{ { 0, 0, 0, 2, 50, 2000, 1000000 } },						// LOTTO
		{ { 0, 0, 3, 20, 200, 25000 }, { 4, 6, 25, 150, 5000, 365000 } },	// LUCKY_FOR_LIFE
		{ { 0, 0, 0, 7, 100, 1000000 }, { 4, 4, 7, 100, 50000, 40000000 } },	// POWERBALL
		{ { 0, 0, 0, 5, 500, 1000000 }, { 1, 2, 5, 50, 5000, 15000000 } },	// MEGA_MILLIONS
		{ { 2, 0, 0, 0, 2, 2, 20, 1000, 250000 } },					// LUCKY_LINKS_DAY
		{ { 2, 0, 0, 0, 2, 2, 20, 1000, 250000 } },					// LUCKY_LINKS_NIGHT
		{ { 2, 0, 0, 0, 2, 2, 20, 1000, 250000 } },					// LUCKY_LINKS_EITHER
		{ { 0, 0, 1, 5, 100, 25000 } }								// FIVE_CARD_CASH
	};

	int id;
	int ticketVersion = 1;
	GameIndex gameType;
	int numNormalBalls;
	int numSpecialBalls;
	int numExtraBalls;
	int numTotalBalls;
	int numPlays;
	int numDrawings = 1;
	int wagerMultiplier;
	int megaplier;
	int[] wagerCode = new int[5];
	int[][] numbers = new int[5][8];
	int[][] ballColors = new int[5][8];	// 0 plain, 1 matched
	int[] winningNumbers = new int[8];
	String drawingDate;		// MM/dd/yyyy
	String website;
	String appName = "";
	String errorString = "";
	String winningString = "";
	float winnings;
	boolean isSaved = true;
	boolean haveResults;
	boolean viewed;

	// True for the same game, where DAY, NIGHT and EITHER of one game all match
	boolean GameTypeMatch(GameIndex game)
	{
		return GameName(gameType).equals(GameName(game));
	}

	private static String GameName(GameIndex game)
	{
		return game.name().replaceAll("_(DAY|NIGHT|EITHER)$", "");
	}

	// Sets cal to the drawing date at its drawing time: 14:00 for day games, 23:00 for all others
	void GetDrawingTime(Calendar cal)
	{
		try
		{
			cal.setTime(new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(drawingDate));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		cal.set(Calendar.HOUR_OF_DAY, gameType.name().endsWith("_DAY") ? 14 : 23);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Reads a results row, "MM/dd/yyyy" then the drawn numbers (normal, then special; for Five Card
	 * Cash the last five numbers are the cards), marks the matched numbers of each play and adds up
	 * the prizes. Returns true for a winner.
	 */
	boolean InterpretGoodResults(String row)
	{
		String[] parts = row.trim().split("\\s+");
		int first = (gameType == GameIndex.FIVE_CARD_CASH) ? parts.length - numTotalBalls : 1;
		for (int i = 0; i < numTotalBalls; i++)
			winningNumbers[i] = Integer.parseInt(parts[first + i]);

		// Play3 and Play4 match digit by digit, in order
		boolean inOrder = GameTypeMatch(GameIndex.PLAY3_EITHER) || GameTypeMatch(GameIndex.PLAY4_EITHER);
		int[][] prizes = gPrizes[gameType.ordinal()];
		winnings = 0;
		for (int play = 0; play < numPlays; play++)
		{
			int matched = 0;
			int special = 0;
			for (int ball = 0; ball < numTotalBalls; ball++)
			{
				boolean hit = false;
				if (inOrder || ball >= numNormalBalls)
					hit = numbers[play][ball] == winningNumbers[ball];
				else
					for (int i = 0; i < numNormalBalls; i++)
						hit |= numbers[play][ball] == winningNumbers[i];
				ballColors[play][ball] = hit ? 1 : 0;
				if (hit && ball < numNormalBalls)
					matched++;
				else if (hit)
					special = 1;
			}
			winnings += prizes[special][matched];
		}

		if (winnings > 0)
			winningString = "Winner! " + CheckResultsActivity.GetCashString(winnings);
		else
			winningString = "Not a winner";
		haveResults = true;
		return winnings > 0;
	}
}
