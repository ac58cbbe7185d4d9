/*
 * Walks the start screen through its ticket states. It starts empty, then lists two tickets newest
 * drawing first, then opens one to look up and show its results, and finally deletes both until
 * the empty view returns.
 */
package com.zensaro.connecticutlotteryscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import java.time.Duration;

public class MyTicketsTest extends AppTest
{
	@Test
	public void savedTicketsAreListedOpenedWithResultsAndDeleted() throws Exception
	{
		CheckResultsActivity start = launch();
		assertEquals(View.VISIBLE, start.findViewById(R.id.logo).getVisibility());
		assertEquals(View.VISIBLE, start.findViewById(R.id.instructions).getVisibility());
		assertEquals(View.GONE, start.findViewById(R.id.title).getVisibility());
		// The alarm is already set by the first launch.
		assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());

		BaseActivity.database.addTicket(ticket("POWERBALL 12/02/2026", "1 2 3 4 5 6"));
		BaseActivity.database.addTicket(ticket("CASH5 12/09/2026", "1 2 3 4 5", "6 7 8 9 10"));
		// Relaunched because the list loads in onResume, and the first instance does not resume
		// again after the tickets are added.
		start = launch();
		RecyclerView list = (RecyclerView) start.findViewById(R.id.ticket_list);
		assertEquals(2, list.getChildCount());
		View newest = list.getChildAt(0);
		assertEquals("CASH5", text(newest, R.id.game));
		assertEquals("12/09/2026", text(newest, R.id.date));
		ViewGroup plays = (ViewGroup) newest.findViewById(R.id.left_half);
		// Children 2 and 3 hold the two plays, whose fifth balls are the last numbers; child 4,
		// for a third play, is hidden.
		assertEquals("5", text(plays.getChildAt(2), R.id.ball5));
		assertEquals("10", text(plays.getChildAt(3), R.id.ball5));
		assertEquals(View.GONE, plays.getChildAt(4).getVisibility());
		assertEquals("---", text(newest, R.id.winnings));
		assertEquals("POWERBALL", text(list.getChildAt(1), R.id.game));
		assertEquals(View.VISIBLE, start.findViewById(R.id.title).getVisibility());
		assertEquals(View.GONE, start.findViewById(R.id.logo).getVisibility());

		// Opening a row looks its results up and shows them
		serveSite("CASH5 12/09/2026 1 2 3 30 31");
		// Clicking a row opens PowerScanActivity for that ticket. lookUp then runs the check it
		// started and hands the result back, so the screen reads the ticket again.
		newest.findViewById(R.id.left_half).performClick();
		PowerScanActivity open = next(start, PowerScanActivity.class);
		assertEquals("1 2 3 4 5\n6 7 8 9 10", text(open, R.id.plays));
		lookUp(open);
		assertEquals("Winning numbers: 1 2 3 30 31", text(open, R.id.winning_numbers));
		// The first play matches three numbers for 10 and the second none, so the total is $10.
		assertEquals("$10", text(open, R.id.winnings));

		list.getChildAt(0).findViewById(R.id.delete).performClick();
		// Lets two seconds of posted main-thread work run before the count and the views are
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, BaseActivity.database.getTicketsCount());
		assertEquals(View.GONE, start.findViewById(R.id.logo).getVisibility());
		list.getChildAt(0).findViewById(R.id.delete).performClick();
		// After the second delete, the empty state shows without any further idling.
		assertEquals(0, BaseActivity.database.getTicketsCount());
		assertEquals(View.VISIBLE, start.findViewById(R.id.logo).getVisibility());
		assertEquals(View.VISIBLE, start.findViewById(R.id.instructions).getVisibility());
		assertEquals(View.GONE, start.findViewById(R.id.title).getVisibility());
	}
}
