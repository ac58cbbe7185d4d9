package com.zensaro.connecticutlotteryscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import site.LotterySite;

/**
 * Starts the app as its launcher does, and serves the lottery's web site from drawings a test
 * writes. The app's shared handlers are static, so each test starts them anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	Application app;
	LotterySite site;

	@Before
	public void startFresh()
	{
		app = RuntimeEnvironment.getApplication();
		BaseActivity.creditManager = null;
		BaseActivity.database = null;
		BaseActivity.fileHandler = null;
		BaseActivity.myCountDownTimer = null;
	}

	@After
	public void stopSite() throws IOException
	{
		if (site != null)
			site.stop();
	}

	CheckResultsActivity launch()
	{
		return Robolectric.buildActivity(CheckResultsActivity.class).setup().get();
	}

	// Builds the activity that 'from' started last, with its intent
	<T extends Activity> T next(Activity from, Class<T> type)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	// Runs a background check started with this intent until it finishes
	void runCheck(Intent intent) throws InterruptedException
	{
		BackgroundCheckActivity check = Robolectric.buildActivity(BackgroundCheckActivity.class, intent).setup().get();
		waitFor(check::isFinishing);
	}

	// Runs the lookup that 'from' started, and hands its result back
	void lookUp(Activity from) throws InterruptedException
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		runCheck(intent);
		shadowOf(from).receiveResult(intent, Activity.RESULT_OK, null);
	}

	void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static Ticket ticket(String... lines)
	{
		return PowerScanActivity.ReadTicket(Arrays.asList(lines));
	}

	static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id)
	{
		return text(activity.getWindow().getDecorView(), id);
	}

	// Chooses an item of the options menu that the activity creates
	static void choose(Activity activity, int id)
	{
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	// The printed lines the scanner stand-in reads next
	void ticketInFront(String... lines) throws IOException
	{
		Files.write(new File(app.getFilesDir(), "scan.txt").toPath(), Arrays.asList(lines));
	}

	// The web site stand-in, reached as the HTTP proxy
	void serveSite(String... drawings) throws IOException
	{
		File data = new File(app.getCacheDir(), "drawings.txt");
		Files.write(data.toPath(), Arrays.asList(drawings));
		site = new LotterySite(data);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(site.start(0)));
	}
}
