/*
 * Builds the start screen. onCreate wires an adapter to an empty list and sets the alarm. Each
 * onResume reloads every saved ticket from the database, newest drawing date first, and switches
 * between the logo with instructions and the title, depending on whether any ticket exists.
 * GetCashString formats prize amounts and is also used by the ticket and results code.
 */
package com.zensaro.connecticutlotteryscanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The start screen: lists the saved tickets, newest drawing first.
 */
public class CheckResultsActivity extends BaseActivity
{
	/**
	 * Sort keys passed to the database query; onResume asks for date, descending.
	 */
	enum SortType { SORT_DATE, SORT_GAME, SORT_WINNINGS }

	enum SortDirection { ASCENDING, DESCENDING }

	// The 8 balls of a play row
	static int[] numberTextViews = { R.id.ball1, R.id.ball2, R.id.ball3, R.id.ball4,
			R.id.ball5, R.id.ball6, R.id.ball7, R.id.ball8 };

	/**
	 * Static, so it holds the most recently created instance and is replaced on each onCreate.
	 */
	static Context context;

	private MyTicketAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_check_results);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.ticket_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// Starts empty; the tickets arrive in onResume, so the list fills only once the activity
		// resumes.
		adapter = new MyTicketAdapter(new ArrayList<Ticket>(), database);
		recyclerView.setAdapter(adapter);

		new Alarm().SetAlarm(this, false);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		List<Ticket> tickets = database.getAllTickets(SortType.SORT_DATE, SortDirection.DESCENDING);
		adapter.DataSetChange(tickets);
		// With no tickets the logo and instructions show instead of the title
		int noTickets = tickets.isEmpty() ? View.VISIBLE : View.GONE;
		findViewById(R.id.logo).setVisibility(noTickets);
		findViewById(R.id.instructions).setVisibility(noTickets);
		findViewById(R.id.title).setVisibility(tickets.isEmpty() ? View.GONE : View.VISIBLE);
	}

	@Override
	void onClickCheckTicket(View v)
	{
		startActivity(new Intent(this, PowerScanActivity.class));
	}

	// US dollars without cents, e.g. "$50,000"
	static String GetCashString(float cash)
	{
		// A US currency format with no fraction digits, so 10 gives "$10" and 1000000 gives
		// "$1,000,000". Cents are rounded by NumberFormat's default half-even rounding rather than
		// cut off.
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
		format.setMaximumFractionDigits(0);
		return format.format(cash);
	}
}
