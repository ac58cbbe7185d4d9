/*
 * Caches lottery results scraped with Jsoup as text files in a caller-given directory and reads
 * them back. WriteResultsFile turns the rows of a results table into one line each, adding card
 * values taken from the page's card images, and stores them under the name gameCacheName gives the
 * game's ordinal; ReadResultFile then finds the line for one drawing date in that file.
 * WriteDrawingResultsFile and ReadDrawingResultFile do the same for one summary page kept in the
 * file RecentResults. Their failures come back as error strings such as Generic Error or
 * Connection Error.
 */
package com.zensaro.connecticutlotteryscanner;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FileHandler
{
	private static final String DEBUG_TAG = "CTLS_fh";
	
	/**
	 * Indexed by game type ordinal, so entries must stay in the order of the game enum's
	 * constants.
	 */
	static String[] gameCacheName =
	{
		"ctlsplay3day1",
		"ctlsplay3night1",
		"ctlsplayerror1",
		"ctlsplay4day1",
		"ctlsplay4night1",
		"ctlsplay4error1",
		"ctlscash51",
		"ctlslotto1",
		"ctlsluckyforlife1",
		"ctlspowerball1",
		"ctlsmegamillions1",
		"ctlsluckylinksday1",
		"ctlsluckylinksnight1",
		"ctlsluckylinkserror1",
		"ctls5CardCash1"
	};
	
	// Tests to see if there is a cache file for this ticket's specific Game type
	public boolean FileExists(File dir, Ticket ticket)
	{
		boolean returnVal = false;
		
		// Only games ordered before MEGA_MILLIONS are checked; for it and any later game this
		// returns false even when a file exists.
		if (ticket.gameType.ordinal() < PowerScanActivity.GameIndex.MEGA_MILLIONS.ordinal())
		{
			File myFile = new File(dir, gameCacheName[ticket.gameType.ordinal()]);
			if (myFile.exists())
			{
				returnVal = true;
			}
		}
		
		return returnVal;
	}
	
	public String ReadResultFile(File dir, String drawingDate, int gameTypeOrdinal)
	{
		String result = "";
		String row = "";
		int itr = 0;
		int end;
		Calendar calDrawing = Calendar.getInstance();
		Calendar calRow = Calendar.getInstance();
		String pattern = "MM/dd/yyyy";
		FileInputStream fis = null;

		try
		{
			// A drawingDate not in MM/dd/yyyy throws ParseException here, and Generic Error is
			// returned without reading the file.
			Date date = new SimpleDateFormat(pattern, Locale.US).parse(drawingDate);
			calDrawing.setTime(date);
			fis = new FileInputStream(new File(dir, gameCacheName[gameTypeOrdinal]));
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader buffreader = new BufferedReader(isr);
			String temp = buffreader.readLine();
			while (temp != null)
			{
				// Date
				end = temp.indexOf(' ');
				// The row's date is the text before its first space; a row with no space makes
				// substring throw, giving Generic Error.
				String s = temp.substring(0, end);
				date = new SimpleDateFormat(pattern, Locale.US).parse(s);
				calRow.setTime(date);
				
				// Rows are expected newest first. With rows dated days 10, 8 and 6 of one month, a
				// drawing on day 11 gives Too New Error, day 8 returns that row, day 7 returns the
				// day 8 row and day 5 falls through to Too Old Error.
				if (itr == 0 && calDrawing.after(calRow))	// We need at least 2 dates because we take the row before the one matched.
				{
					result = "Too New Error";
					break;
				}
				if (calDrawing.equals(calRow))
				{
					 result = temp;
					 result = result.trim();
					 break;
				}
				else
				{
					if (calDrawing.after(calRow))
					{
						// Use the previous (newer) row
						if (itr == 0)
							result ="";
						else
							result = row;
						result = result.trim();
						break;
					}
				}

				// row keeps the previous line so a drawing date between two rows can return the
				// newer of them.
				row = temp;
				itr++;
				temp = buffreader.readLine();
			}

			buffreader.close();
			isr.close();
			fis.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			result = "Generic Error";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result = "Connection Error";
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			result = "Generic Error";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = "Generic Error";
		}
		finally
		{
			// Closes the file also when a line fails to parse
			try
			{
				if (fis != null)
					fis.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Couldn't find the date in this file. 
		if (result.equals(""))
			result = "Too Old Error";
		// An empty file also ends as Too Old Error, since result is still empty.
		return result;
	}
	
	/**
	 * Returns an empty string on success or an error string. The rows are written to a temporary
	 * file that replaces the cache only once all are written, so a failed fetch or write leaves
	 * the old file in place.
	 */
	String WriteResultsFile(File dir, String webPage, int gameTypeOrdinal)
	{
		String response = "";
		String separator = System.getProperty("line.separator");
		int lines = 0;
		int start;
		int end;
		FileOutputStream fos = null;
		
		try
		{
			// Waits up to 10 seconds for the page; a non-200 status returns Connection Error and
			// leaves the cache untouched.
			Connection.Response pageResponse = Jsoup.connect(webPage).timeout(10000).execute();
			if (pageResponse.statusCode() != 200)
			{
				Log.d(DEBUG_TAG, "Jsoup connect status code = " + pageResponse.statusCode() + " : " + pageResponse.statusMessage());
				response = "Connection Error";
			}
			else
			{
				Document doc = pageResponse.parse();         

				// Each text row of the cnresults table becomes one line; card images are the img
				// elements in those rows whose src matches five_card_cash, in page order.
				Elements tableRows = doc.select("table.cnresults > tbody > tr");
				Elements cardRows = tableRows.select("img[src~=.*.five_card_cash]");

				File myFile = new File(dir, gameCacheName[gameTypeOrdinal]);

				fos = new FileOutputStream(new File(dir, myFile.getName() + ".tmp"));
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				
				int numCards = 0;
				int cards[] = new int[1830];
				for (Element tableRow : cardRows)
				{
					if (tableRow.hasAttr("src"))
					{
						String temp = tableRow.attr("src");
						if (temp.length() > 15)
						{
							// The key is the src text from one character past five_card_cash up to
							// the next underscore, looked up in cardMap; with no underscore there
							// substring throws and Generic Error is returned.
							start = temp.indexOf("five_card_cash") + 15;
							end = temp.length();
							temp = temp.substring(start, end);
							end = temp.indexOf("_");
							temp = temp.substring(0, end);
							Integer value = CheckResultsActivity.cardMap.get(temp);
							if (numCards < cards.length)
							{
								if (value == null || (value < 0 || value > 52))	// invalid card. Still need to write to file for right amount of rows.
								{
									cards[numCards] = 0;
								}
								else
								{
									cards[numCards] = value;
								}
							}
						}
						// Every img with src is counted, even when its src is too short to read or
						// the array is full, so later images keep their positions; unread slots
						// stay 0.
						numCards++;
					}
				}
				
				for (Element tableRow : tableRows)
				{
					// Only rows with text count, and the first of them, read while lines is 0, is
					// the header and is not written.
					if (tableRow.hasText())
					{
						String temp;
						if (lines > 0)
						{
							temp = tableRow.text();
							osw.append(temp);
							
							if (tableRow.hasAttr("src"))
								osw.append(temp);
							
							// Card values are appended only while lines is below numCards, so a
							// page with no card images writes rows without card values.
							if (lines < numCards)
							{
								for (int i = 0; i < 5; i++)
								{
									// Row n after the header gets cards (n-1)*5 to (n-1)*5+4, in
									// page image order. For example, row 2 gets cards 5 to 9. Rows
									// past the 366 stored get the invalid card 0.
									temp = " " + ((lines - 1) * 5 + i < cards.length ? cards[(lines - 1) * 5 + i] : 0);
									osw.append(temp);
								}
							}
							osw.append(separator);
						}
						lines++;
					}
				}
				osw.flush();
				osw.close();
				fos.close();
				new File(dir, myFile.getName() + ".tmp").renameTo(myFile);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			response = "Generic Error";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			response = "Connection Error";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response = "Generic Error";
		}
		finally
		{
			try
			{
				if (fos != null)
					fos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return response;
	}
	
	/**
	 * Returns the lines of RecentResults after its first, which holds the file name written by
	 * WriteDrawingResultsFile; on failure the list holds one error string, No File Error when the
	 * file is missing.
	 */
	public List<String> ReadDrawingResultFile(File dir)
	{
		List<String> results = new ArrayList<String>();
		try
		{
			FileInputStream fis = new FileInputStream(new File(dir, "RecentResults"));
			InputStreamReader isr = new InputStreamReader(fis);
			BufferedReader buffreader = new BufferedReader(isr);
			buffreader.readLine();	// Skip first line
			
			String temp = buffreader.readLine();
			while (temp != null)
			{
				results.add(temp);
				temp = buffreader.readLine();
			}
			buffreader.close();
			isr.close();
			fis.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			results.clear();
			results.add("No File Error");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			results.clear();
			results.add("Connection Error");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			results.clear();
			results.add("Generic Error");
		}
		return results;
	}
	
	/**
	 * Writes RecentResults directly rather than through a temporary file.
	 */
	String WriteDrawingResultsFile(File dir)
	{
		String webPage = "http://www.ctlottery.org";
		String response = "";
		String separator = System.getProperty("line.separator");

		try
		{
			Connection.Response pageResponse = Jsoup.connect(webPage).timeout(10000).execute();
			if (pageResponse.statusCode() != 200)
			{
				Log.d(DEBUG_TAG, "Jsoup connect status code = " + pageResponse.statusCode() + " : " + pageResponse.statusMessage());
				response = "Connection Error";
			}
			else
			{           
				Document doc = pageResponse.parse();         

				Elements info;
				// One line per text-bearing direct child of the element with id wngrid, then each
				// jackpot child's title attribute, then each card image's src.
				info = doc.select("div#wngrid>*");
				String temp;

				File myFile = new File(dir, "RecentResults");
				FileOutputStream fos = new FileOutputStream(myFile);
				OutputStreamWriter osw = new OutputStreamWriter(fos);

				// The file name goes first as a header line, which ReadDrawingResultFile skips.
				osw.write(myFile.getName());
				osw.append(separator);
				for (Element tableRow : info)
				{
					if (tableRow.hasText())
					{
						temp = tableRow.text();
						osw.append(temp);
						osw.append(separator);
					}
				}

				info = doc.select("div#ctl14_pnlJackpots>*");
				for (Element tableRow : info)
				{
					if (tableRow.hasAttr("title"))
					{
						temp = tableRow.attr("title");
						osw.append(temp);
						osw.append(separator);
					}
				}
				
				info = doc.select("img[src~=.*.five_card_cash]");
				for (Element tableRow : info)
				{
					if (tableRow.hasAttr("src"))
					{
						temp = tableRow.attr("src");
						osw.append(temp);
						osw.append(separator);
					}
				}
				
				osw.flush();
				osw.close();
				fos.close();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			response = "Generic Error";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			response = "Connection Error";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			response = "Generic Error";
		}
		return response;
	}
}
