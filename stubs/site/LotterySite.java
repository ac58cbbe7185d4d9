/*
 * Stand-in for the lottery's web site, a server these machines can't reach. A small HTTP server
 * that renders, from a drawings data file, each game's results page
 * (/results/<game>) and the home page (/) in the shapes FileHandler reads. It answers
 * absolute-form request URIs, so the app's URLs stay as they are and runs reach it as a proxy
 * (http.proxyHost and http.proxyPort). The home page's request, "GET http://www.ctlottery.org",
 * has an empty path, which the JDK's com.sun.net.httpserver can't route, so it answers on a plain
 * socket, one request a connection.
 *
 * Data file, one line each: "GAME MM/dd/yyyy" then the drawn numbers (a GameIndex name; Five Card
 * Cash cards by name, e.g. AS 10H), or "JACKPOT" then a jackpot's text.
 * By itself: java -cp target/classes site.LotterySite drawings.txt 8080
 */
package site;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LotterySite
{
	private final File data;
	private ServerSocket socket;

	public LotterySite(File data)
	{
		this.data = data;
	}

	// Serves on the loopback address; port 0 takes a free one. Returns the port.
	public int start(int port) throws IOException
	{
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::serve, "lottery-site").start();
		return socket.getLocalPort();
	}

	public void stop() throws IOException
	{
		socket.close();
	}

	private void serve()
	{
		while (!socket.isClosed())
		{
			try (Socket client = socket.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
				String[] request = in.readLine().split(" ");	// GET http://www.ctlottery.org/path HTTP/1.1
				for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine())
					;
				String path = URI.create(request[1]).getPath();
				String body = page(path);
				String status = body == null ? "404 Not Found" : "200 OK";
				byte[] bytes = (body == null ? "<html><body>Not Found</body></html>" : body).getBytes(StandardCharsets.UTF_8);
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
						+ bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(bytes);
			}
			catch (Exception e)
			{
				// Closed, or a client that went away
			}
		}
	}

	// The page at this path, from the data file as it is now; null when there is none
	private String page(String path) throws IOException
	{
		List<String[]> drawings = new ArrayList<String[]>();
		List<String> jackpots = new ArrayList<String>();
		for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8))
		{
			String[] parts = line.trim().split("\\s+");
			if (parts[0].equals("JACKPOT"))
				jackpots.add(line.trim().substring(7).trim());
			else if (parts.length > 2)
				drawings.add(parts);
		}
		// Newest first: MM/dd/yyyy compared as yyyyMM/dd
		drawings.sort(Comparator.comparing((String[] d) -> d[1].substring(6) + d[1].substring(0, 5)).reversed());

		if (path.startsWith("/results/"))
			return resultsPage(path.substring(9).toUpperCase(Locale.US).replace('-', '_'), drawings);
		if (path.isEmpty() || path.equals("/"))
			return homePage(drawings, jackpots);
		return null;
	}

	// A header row, then the game's drawings newest first: the date cell, then a cell a number
	private String resultsPage(String game, List<String[]> drawings)
	{
		StringBuilder html = new StringBuilder("<html><body><table class=\"cnresults\"><tbody>");
		html.append("<tr><th>Draw Date</th><th>Winning Numbers</th></tr>");
		for (String[] d : drawings)
		{
			if (!d[0].equals(game))
				continue;
			html.append("<tr><td>").append(d[1]).append("</td>");
			for (int i = 2; i < d.length; i++)
				html.append("<td>").append(number(game, d[i])).append("</td>");
			html.append("</tr>");
		}
		return html.append("</tbody></table></body></html>").toString();
	}

	// Each game's latest drawing in div#wngrid, and the jackpots' titles
	private String homePage(List<String[]> drawings, List<String> jackpots)
	{
		Map<String, String[]> latest = new LinkedHashMap<String, String[]>();
		for (String[] d : drawings)
			latest.putIfAbsent(d[0], d);
		StringBuilder html = new StringBuilder("<html><body><div id=\"wngrid\">");
		for (String[] d : latest.values())
		{
			html.append("<div>").append(d[0].replace('_', ' ')).append(' ').append(d[1]);
			for (int i = 2; i < d.length; i++)
				html.append(' ').append(number(d[0], d[i]));
			html.append("</div>");
		}
		html.append("</div><div id=\"ctl14_pnlJackpots\">");
		for (String jackpot : jackpots)
			html.append("<div title=\"").append(jackpot).append("\"></div>");
		return html.append("</div></body></html>").toString();
	}

	// Five Card Cash cards are images named after the card
	private static String number(String game, String value)
	{
		if (game.equals("FIVE_CARD_CASH"))
			return "<img src=\"/images/five_card_cash/" + value + "_card.png\" alt=\"\">";
		return value;
	}

	public static void main(String[] args) throws IOException
	{
		int port = new LotterySite(new File(args[0])).start(Integer.parseInt(args[1]));
		System.out.println("Lottery web site stand-in on 127.0.0.1:" + port + " (use it as the HTTP proxy)");
	}
}
