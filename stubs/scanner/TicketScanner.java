/*
 * Stand-in for the ticket scanner: the phone's camera and its text recognizer, a device that
 * can't be had here. It returns the lines printed on the ticket, read from scan.txt in the app's
 * files folder (a test or the example writes it), and none when that file is absent.
 */
package scanner;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TicketScanner
{
	public static List<String> scan(Context context)
	{
		List<String> lines = new ArrayList<String>();
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader(new File(context.getFilesDir(), "scan.txt")));
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				lines.add(line);
			reader.close();
		}
		catch (IOException e)
		{
			// No ticket in front of the camera
		}
		return lines;
	}
}
