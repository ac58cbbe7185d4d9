/*
 * Fetches the drawing results in the background and shows them as one block of text. The task
 * writes the results file into the cache directory and reads its lines back, or returns the
 * write's error text as the only line. On the main thread, onPostExecute turns any five_card_cash
 * line into a card name before joining the lines.
 */
package com.zensaro.connecticutlotteryscanner;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Shows the latest drawings and jackpots from the lottery's home page.
 */
public class CheckDrawingsActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_drawings);
		// Started once per creation, and the drawings view stays empty until onPostExecute fills
		// it.
		new DrawingsTask().execute();
	}

	@Override
	void onClickCheckTicket(View v)
	{
		startActivity(new Intent(this, PowerScanActivity.class));
	}

	private class DrawingsTask extends AsyncTask<Void, Void, List<String>>
	{
		@Override
		protected List<String> doInBackground(Void... args)
		{
			// An empty string means the write worked; any other text is shown alone in place of
			// the drawings.
			String error = fileHandler.WriteDrawingResultsFile(getCacheDir());
			if (!error.equals(""))
				return Collections.singletonList(error);
			return fileHandler.ReadDrawingResultFile(getCacheDir());
		}

		@Override
		protected void onPostExecute(List<String> lines)
		{
			String text = "";
			for (String line : lines)
			{
				// A Five Card Cash card image shows as its card, the key cut as in WriteResultsFile
				int start = line.indexOf("five_card_cash");
				if (start >= 0)
				{
					// start + 15 skips the 14 characters of "five_card_cash" and one separator
					// after them. The key runs up to the next underscore and is looked up in
					// cardMap; a key not found there falls back to index 0, the empty card name.
					String key = line.substring(start + 15);
					Integer card = cardMap.get(key.substring(0, key.indexOf("_")));
					line = Ticket.gCardStrings[card == null ? 0 : card];
				}
				// Lines are joined with newlines, and the last one is dropped by trim before
				// display.
				text += line + "\n";
			}
			((TextView) findViewById(R.id.drawings)).setText(text.trim());
		}
	}
}
