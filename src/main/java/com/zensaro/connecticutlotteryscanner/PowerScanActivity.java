/*
 * Runs the ticket screen, either for a fresh scan or for a saved ticket passed by database id in
 * the "id" extra. A scan reads the printed lines into a Ticket, spends a free scan unless the last
 * licence check passed, stores the ticket, shows it and starts BackgroundCheckActivity for
 * results. When that activity returns, the ticket is reloaded from the database and shown again.
 * gTicket holds the ticket on show and is what ShowTicket and BallsString read.
 */
package com.zensaro.connecticutlotteryscanner;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import scanner.TicketScanner;

/**
 * Scans a ticket, or shows a saved one, and looks its results up.
 */
public class PowerScanActivity extends BaseActivity
{
	/**
	 * The order must match FileHandler.gameCacheName and the game data in Ticket.
	 */
	enum GameIndex
	{
		/**
		 * ReadTicket maps the first printed word through valueOf, so these names must equal the
		 * printed game names. The ordinals index Ticket's per-game arrays.
		 */
		PLAY3_DAY, PLAY3_NIGHT, PLAY3_EITHER, PLAY4_DAY, PLAY4_NIGHT, PLAY4_EITHER, CASH5, LOTTO,
		LUCKY_FOR_LIFE, POWERBALL, MEGA_MILLIONS, LUCKY_LINKS_DAY, LUCKY_LINKS_NIGHT,
		LUCKY_LINKS_EITHER, FIVE_CARD_CASH
	}

	// Key apps that unlock unlimited scans
	static String[] gameAppPackageName = { "com.zensaro.ctlspowerballkey" };

	private Ticket gTicket;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_power_scan);

		// -1 when no id extra is given, which means a new ticket is scanned.
		int id = getIntent().getIntExtra("id", -1);
		if (id < 0)
		{
			ScanTicket();
		}
		else
		{
			gTicket = database.getTicket(String.valueOf(id));
			ShowTicket();
			// Results are looked up on opening only when the caller sets lookupNow and none are
			// stored yet.
			if (!gTicket.haveResults && getIntent().getBooleanExtra("lookupNow", false))
				LookUpResults();
		}
	}

	@Override
	void onClickCheckTicket(View v)
	{
		ScanTicket();
	}

	// Uses a free scan only for a ticket that could be read
	void ScanTicket()
	{
		boolean licensed = creditManager.GetLastScanLicensed();
		// Without a licence and with no free scans left, the call returns with no message.
		if (!licensed && creditManager.GetNumFreeScans() <= 0)
			return;

		Ticket ticket = ReadTicket(TicketScanner.scan(this));
		if (ticket == null)
		{
			Toast.makeText(this, "Could not read the ticket, please scan it again.", Toast.LENGTH_LONG).show();
			return;
		}
		// The free scan is spent only after a successful read, so an unreadable ticket costs
		// nothing.
		if (!licensed)
			creditManager.UseScan();
		database.addTicket(ticket);
		gTicket = ticket;
		ShowTicket();
		ManageButton();
		LookUpResults();
	}

	/**
	 * The printed lines are "GAME MM/dd/yyyy", then one line a play with its numbers, the special
	 * ball last (Five Card Cash: card names). Returns null when they can't be read.
	 */
	static Ticket ReadTicket(List<String> lines)
	{
		// One header line plus one to five plays, matching the five rows of eight balls in
		// Ticket's arrays.
		if (lines.size() < 2 || lines.size() > 6)
			return null;
		Ticket ticket = new Ticket();
		try
		{
			String[] parts = lines.get(0).trim().split("\\s+");
			ticket.gameType = GameIndex.valueOf(parts[0]);
			SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			// Strict parsing rejects impossible dates. Formatting the parsed date again stores it
			// zero-padded, so a one-digit month or day gains a leading zero.
			sdf.setLenient(false);
			ticket.drawingDate = sdf.format(sdf.parse(parts[1]));

			int game = ticket.gameType.ordinal();
			ticket.numNormalBalls = Ticket.gNormalBalls[game];
			ticket.numSpecialBalls = Ticket.gSpecialBalls[game];
			ticket.numTotalBalls = ticket.numNormalBalls + ticket.numSpecialBalls;
			ticket.numPlays = lines.size() - 1;
			for (int play = 0; play < ticket.numPlays; play++)
			{
				String[] balls = lines.get(play + 1).trim().split("\\s+");
				// Each play needs exactly the game's normal plus special count: 6 for LOTTO, and 5
				// + 1 for POWERBALL.
				if (balls.length != ticket.numTotalBalls)
					return null;
				for (int ball = 0; ball < balls.length; ball++)
				{
					// Card names become numbers through cardMap; all other games parse digits.
					if (ticket.gameType == GameIndex.FIVE_CARD_CASH)
						ticket.numbers[play][ball] = cardMap.get(balls[ball]);
					else
						ticket.numbers[play][ball] = Integer.parseInt(balls[ball]);
				}
			}
		}
		catch (Exception e)		// unknown game or card, bad date or number
		{
			e.printStackTrace();
			return null;
		}
		// The site path is the game name in lower case with dashes, so FIVE_CARD_CASH becomes
		// five-card-cash.
		ticket.website = "http://www.ctlottery.org/results/" + ticket.gameType.name().toLowerCase(Locale.US).replace('_', '-');
		return ticket;
	}

	void LookUpResults()
	{
		// The request code lets onActivityResult tell this lookup's return apart from others.
		startActivityForResult(new Intent(this, BackgroundCheckActivity.class), BackgroundCheckActivity.BACKGROUND_LOOKUP);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// gTicket is null after a refused or failed scan, so nothing is reloaded then.
		if (requestCode == BackgroundCheckActivity.BACKGROUND_LOOKUP && gTicket != null)
		{
			// The ticket is read again by id so that results stored during the lookup show up; the
			// result code and intent data are not read.
			gTicket = database.getTicket(String.valueOf(gTicket.id));
			ShowTicket();
		}
	}

	void ShowTicket()
	{
		String plays = "";
		for (int play = 0; play < gTicket.numPlays; play++)
			plays += BallsString(gTicket.numbers[play]) + "\n";
		String winningNumbers = "";
		String cash = "---";
		// Until results exist, the winnings field shows "---" and the winning numbers line stays
		// blank.
		if (gTicket.haveResults)
		{
			winningNumbers = "Winning numbers: " + BallsString(gTicket.winningNumbers);
			cash = CheckResultsActivity.GetCashString(gTicket.winnings);
		}
		((TextView) findViewById(R.id.game)).setText(gTicket.gameType.name().replace("_", " "));
		((TextView) findViewById(R.id.date)).setText(gTicket.drawingDate);
		((TextView) findViewById(R.id.plays)).setText(plays.trim());
		((TextView) findViewById(R.id.winning_numbers)).setText(winningNumbers);
		((TextView) findViewById(R.id.winning_string)).setText(gTicket.winningString);
		((TextView) findViewById(R.id.winnings)).setText(cash);
	}

	// A play's numbers, or the winning numbers, as text; cards by name
	private String BallsString(int[] balls)
	{
		String s = "";
		// Loops to the current ticket's numTotalBalls, so the same code serves play rows and
		// winningNumbers, which both hold eight slots.
		for (int ball = 0; ball < gTicket.numTotalBalls; ball++)
		{
			// Five card cash values index gCardStrings, where 0 is the empty card.
			if (gTicket.gameType == GameIndex.FIVE_CARD_CASH)
				s += Ticket.gCardStrings[balls[ball]] + " ";
			else
				s += balls[ball] + " ";
		}
		return s.trim();
	}
}
