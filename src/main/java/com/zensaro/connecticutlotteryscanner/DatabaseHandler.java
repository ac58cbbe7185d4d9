/*
 * Stores scanned tickets as rows of one SQLite table through Android's SQLiteOpenHelper.
 * FillValues flattens a Ticket into ContentValues, joining its arrays with underscores and
 * rewriting its MM/dd/yyyy drawing date as yyyy-mm-dd 22:30:00. FillTicket reverses this by
 * reading cursor columns by position, so the column order in onCreate, the projection in getTicket
 * and the indexes in FillTicket must stay in step. The add, get, update, delete and count methods
 * each open a connection and close it before returning. onUpgrade rebuilds the table in the
 * current schema and copies the old rows into it.
 */
package com.zensaro.connecticutlotteryscanner;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper
{
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open of an older
     * database, which rebuilds the tickets table and copies its rows.
     */
    private static final int DATABASE_VERSION = 4;
	private static final String DATABASE_NAME = "ticketsManager";

	// Tickets table name
	public static final String TABLE_TICKETS = "tickets";

	// Tickets Table Columns names
	public static final String KEY_ID = "_id";
	public static final String KEY_TICKET_VERSION = "ticket_version";
	public static final String KEY_GAME_TYPE = "game_type";
	public static final String KEY_NUM_NORMAL_BALLS = "num_normal_balls";
	public static final String KEY_NUM_SPECIAL_BALLS = "num_special_balls";
	public static final String KEY_NUM_EXTRA_BALLS = "num_extra_balls";
	public static final String KEY_NUM_TOTAL_BALLS = "num_total_balls";
	public static final String KEY_NUM_PLAYS = "num_plays";
	public static final String KEY_NUM_DRAWINGS = "num_drawings";
	public static final String KEY_WAGER_MULTIPLIER = "wager_multiplier";
	public static final String KEY_MEGAPLIER = "megaplier";
	public static final String KEY_WAGER_CODE = "wager_code";
	/**
	 * Each numbers_ column holds one play as numTotalBalls values, each followed by an underscore;
	 * all five columns are written whatever numPlays is.
	 */
	public static final String KEY_NUMBERS_1 = "numbers_1";
	public static final String KEY_NUMBERS_2 = "numbers_2";
	public static final String KEY_NUMBERS_3 = "numbers_3";
	public static final String KEY_NUMBERS_4 = "numbers_4";
	public static final String KEY_NUMBERS_5 = "numbers_5";
	public static final String KEY_COLORS_1 = "colors_1";
	public static final String KEY_COLORS_2 = "colors_2";
	public static final String KEY_COLORS_3 = "colors_3";
	public static final String KEY_COLORS_4 = "colors_4";
	public static final String KEY_COLORS_5 = "colors_5";
	public static final String KEY_WINNING_NUMBERS = "winning_numbers";
	/**
	 * Stored as yyyy-mm-dd 22:30:00 text, so ordering on this column sorts by date.
	 */
	public static final String KEY_DRAWING_DATE = "drawing_date";
	public static final String KEY_WEBSITE = "website";
	public static final String KEY_APP_NAME = "app_name";
	public static final String KEY_ERROR_STRING = "error_string";
	public static final String KEY_WINNING_STRING = "winning_string";
	public static final String KEY_WINNINGS = "winnings";
	public static final String KEY_IS_SAVED = "is_saved";
	public static final String KEY_HAVE_RESULTS = "have_results";
	public static final String KEY_VIEWED = "viewed";

	
	public DatabaseHandler(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// _id is an INTEGER PRIMARY KEY, so it aliases rowid and SQLite picks its value on insert,
		// since FillValues never sets it. Counts, multipliers and the version sit in TEXT columns
		// and FillTicket parses them back with Integer.parseInt.
		String CREATE_TICKETS_TABLE = "CREATE TABLE " + TABLE_TICKETS + "("
				+ KEY_ID + " INTEGER PRIMARY KEY," + KEY_TICKET_VERSION + " TEXT," + KEY_GAME_TYPE + " TEXT,"
				+ KEY_NUM_NORMAL_BALLS + " TEXT," + KEY_NUM_SPECIAL_BALLS + " TEXT,"
				+ KEY_NUM_EXTRA_BALLS + " TEXT," + KEY_NUM_TOTAL_BALLS + " TEXT,"
				+ KEY_NUM_PLAYS + " TEXT," + KEY_NUM_DRAWINGS + " TEXT,"
				+ KEY_WAGER_MULTIPLIER + " TEXT," + KEY_MEGAPLIER + " TEXT,"
				+ KEY_WAGER_CODE + " TEXT," + KEY_NUMBERS_1 + " TEXT,"
				+ KEY_NUMBERS_2 + " TEXT," + KEY_NUMBERS_3 + " TEXT,"
				+ KEY_NUMBERS_4 + " TEXT," + KEY_NUMBERS_5 + " TEXT,"
				+ KEY_COLORS_1 + " TEXT," + KEY_COLORS_2 + " TEXT,"
				+ KEY_COLORS_3 + " TEXT," + KEY_COLORS_4 + " TEXT,"
				+ KEY_COLORS_5 + " TEXT," + KEY_WINNING_NUMBERS + " TEXT,"
				+ KEY_DRAWING_DATE + " TEXT," + KEY_WEBSITE + " TEXT," + KEY_APP_NAME + " TEXT," + KEY_ERROR_STRING + " TEXT," + KEY_WINNING_STRING + " TEXT,"
				+ KEY_WINNINGS + " REAL," + KEY_IS_SAVED + " INTEGER," + KEY_HAVE_RESULTS + " INTEGER," + KEY_VIEWED + " INTEGER)";
		db.execSQL(CREATE_TICKETS_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Rebuild the table, copying the existing rows over from a backup
		String upgradeQuery = "ALTER TABLE " + TABLE_TICKETS + " RENAME TO Tickets_Backup;";
		// Renaming first frees the name tickets for onCreate and keeps the old rows readable under
		// Tickets_Backup.
		db.execSQL(upgradeQuery);
		onCreate(db);
		// The SELECT list uses the backup's literal column names, so changing a KEY_ constant does
		// not change what is read here. The key column was named id, and is _id now; rowid reads
		// the INTEGER PRIMARY KEY under either name.
		upgradeQuery = "INSERT INTO " + TABLE_TICKETS + " ("
							+ KEY_ID + ", "
							+ KEY_TICKET_VERSION + ", " 
							+ KEY_GAME_TYPE + ", "
							+ KEY_NUM_NORMAL_BALLS + ", " 
							+ KEY_NUM_SPECIAL_BALLS + ", "
							+ KEY_NUM_EXTRA_BALLS + ", " 
							+ KEY_NUM_TOTAL_BALLS + ", "
							+ KEY_NUM_PLAYS + ", " 
							+ KEY_NUM_DRAWINGS + ", "
							+ KEY_WAGER_MULTIPLIER + ", " 
							+ KEY_MEGAPLIER + ", "
							+ KEY_WAGER_CODE + ", " 
							+ KEY_NUMBERS_1 + ", "
							+ KEY_NUMBERS_2 + ", " 
							+ KEY_NUMBERS_3 + ", "
							+ KEY_NUMBERS_4 + ", " 
							+ KEY_NUMBERS_5 + ", "
							+ KEY_COLORS_1 + ", " 
							+ KEY_COLORS_2 + ", "
							+ KEY_COLORS_3 + ", " 
							+ KEY_COLORS_4 + ", "
							+ KEY_COLORS_5 + ", " 
							+ KEY_WINNING_NUMBERS + ", "
							+ KEY_DRAWING_DATE + ", " 
							+ KEY_WEBSITE + ", " 
							+ KEY_APP_NAME + ", " 
							+ KEY_ERROR_STRING + ", " 
							+ KEY_WINNING_STRING + ", "
							+ KEY_WINNINGS + ", " 
							+ KEY_IS_SAVED + ", " 
							+ KEY_HAVE_RESULTS + ", " 
							+ KEY_VIEWED + ")"
						+ " SELECT " 
							+ "rowid, "
							+ "ticket_version, " 
							+ "game_type, "
							+ "num_normal_balls, "
							+ "num_special_balls, "
							+ "num_extra_balls, "
							+ "num_total_balls, "
							+ "num_plays, "
							+ "num_drawings, "
							+ "wager_multiplier, "
							+ "megaplier, "
							+ "wager_code, "
							+ "numbers_1, "
							+ "numbers_2, "
							+ "numbers_3, "
							+ "numbers_4, "
							+ "numbers_5, "
							+ "colors_1, "
							+ "colors_2, "
							+ "colors_3, "
							+ "colors_4, "
							+ "colors_5, "
							+ "winning_numbers, "
							+ "drawing_date, "
							+ "website, "
							+ "app_name, "
							+ "error_string, "
							+ "winning_string, "
							+ "winnings, "
							+ "is_saved, "
							+ "have_results, "
							+ "viewed"
						+ " FROM Tickets_Backup;";
		// Copying rowid into _id lets each ticket keep its id across the upgrade.
		db.execSQL(upgradeQuery);
		upgradeQuery = "DROP TABLE Tickets_Backup;";
		// Dropping the backup frees the name Tickets_Backup, which the rename needs at the next
		// upgrade.
		db.execSQL(upgradeQuery);
	}

	/**
	 * Puts every column except _id from ticket into values, in the formats FillTicket parses back;
	 * addTicket and updateTicket both build their rows here.
	 */
	void FillValues(Ticket ticket, ContentValues values)
	{
		String[] numbersText = new String[5];
		String[] colorsText = new String[5];

		values.put(KEY_TICKET_VERSION, ticket.ticketVersion);
		// The game type is stored by enum constant name and read back with valueOf, so renaming a
		// constant makes rows saved under the old name fail to load.
		values.put(KEY_GAME_TYPE, ticket.gameType.name());
		values.put(KEY_NUM_NORMAL_BALLS, ticket.numNormalBalls);
		values.put(KEY_NUM_SPECIAL_BALLS, ticket.numSpecialBalls);
		values.put(KEY_NUM_EXTRA_BALLS, ticket.numExtraBalls);
		values.put(KEY_NUM_TOTAL_BALLS, ticket.numTotalBalls);
		values.put(KEY_NUM_PLAYS, ticket.numPlays);
		values.put(KEY_NUM_DRAWINGS, ticket.numDrawings);
		values.put(KEY_WAGER_MULTIPLIER, ticket.wagerMultiplier);
		values.put(KEY_MEGAPLIER, ticket.megaplier);
		// The five wager code entries are joined with underscores and no trailing one, such as
		// 1_0_0_2_0, and FillTicket reads back exactly five parts.
		values.put(KEY_WAGER_CODE, ticket.wagerCode[0] + "_" + ticket.wagerCode[1] + "_" + ticket.wagerCode[2] + "_" + ticket.wagerCode[3] + "_" + ticket.wagerCode[4]);

		// For numTotalBalls 3 and numbers 4, 7, 9 a play becomes 4_7_9_; String.split drops the
		// trailing empty part, so FillTicket gets three values.
		for (int i = 0; i < 5; i++)
		{
			// The arrays start out holding null, and += on null would put the text null at the
			// front of each string.
			numbersText[i] = "";
			colorsText[i] = "";

			for (int j = 0; j < ticket.numTotalBalls; j++)
			{
				numbersText[i] += ticket.numbers[i][j] + "_";
				colorsText[i] += ticket.ballColors[i][j] + "_";
			}
		}
		values.put(KEY_NUMBERS_1, numbersText[0]);
		values.put(KEY_NUMBERS_2, numbersText[1]);
		values.put(KEY_NUMBERS_3, numbersText[2]);
		values.put(KEY_NUMBERS_4, numbersText[3]);
		values.put(KEY_NUMBERS_5, numbersText[4]);
		values.put(KEY_COLORS_1, colorsText[0]);
		values.put(KEY_COLORS_2, colorsText[1]);
		values.put(KEY_COLORS_3, colorsText[2]);
		values.put(KEY_COLORS_4, colorsText[3]);
		values.put(KEY_COLORS_5, colorsText[4]);
		// Always eight entries, so winningNumbers needs at least eight elements; FillTicket reads
		// back only the first numTotalBalls of them.
		values.put(KEY_WINNING_NUMBERS, ticket.winningNumbers[0] + "_" + ticket.winningNumbers[1] + "_" + ticket.winningNumbers[2] + "_" + ticket.winningNumbers[3] + "_" + ticket.winningNumbers[4]
				+ "_" + ticket.winningNumbers[5] + "_" + ticket.winningNumbers[6] + "_" + ticket.winningNumbers[7]);
		// Have to format the Date to match the SQL type
		String s = ticket.drawingDate.substring(6, 10) + "-"	// yyyy
				+ ticket.drawingDate.substring(0, 2) + "-" 		// mm
				+ ticket.drawingDate.substring(3 ,5) + " 22:30:00";	// dd 22:30:00
		// drawingDate must be MM/dd/yyyy with two-digit month and day: characters 6 to 9 give the
		// year, 0 to 1 the month and 3 to 4 the day, and a shorter string makes substring throw.
		values.put(KEY_DRAWING_DATE, s);
		
		values.put(KEY_WEBSITE, ticket.website);
		values.put(KEY_APP_NAME, ticket.appName);
		values.put(KEY_ERROR_STRING, ticket.errorString);
		values.put(KEY_WINNING_STRING, ticket.winningString);
		values.put(KEY_WINNINGS, ticket.winnings);
		// Booleans are stored as 1 or 0; FillTicket treats any value above 0 as true.
		values.put(KEY_IS_SAVED, ticket.isSaved ? 1 : 0 );
		values.put(KEY_HAVE_RESULTS, ticket.haveResults ? 1 : 0 );
		values.put(KEY_VIEWED, ticket.viewed ? 1 : 0 );
	}

	// Adding new ticket
	void addTicket(Ticket ticket)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// SQLiteDatabase.insert returns the new rowid, or -1 if the insert fails, and that value
		// becomes ticket.id, the key updateTicket and deleteTicket match on.
		FillValues(ticket, values);

		// Inserting Row
		ticket.id = (int) db.insert(TABLE_TICKETS, null, values);
		db.close();		// Closing database connection
	}

	/**
	 * The cursor must sit on a row whose columns follow the onCreate order, as getTicket's
	 * projection and getAllTickets' SELECT * both give.
	 */
	void FillTicket(Ticket ticket, Cursor cursor)
	{
		// These columns are read as strings and parsed, so a non-numeric value in any of them
		// throws NumberFormatException.
		ticket.id = Integer.parseInt(cursor.getString(0));
		ticket.ticketVersion = Integer.parseInt(cursor.getString(1));
		ticket.gameType = PowerScanActivity.GameIndex.valueOf(cursor.getString(2));
		ticket.numNormalBalls = Integer.parseInt(cursor.getString(3));
		ticket.numSpecialBalls = Integer.parseInt(cursor.getString(4));
		ticket.numExtraBalls = Integer.parseInt(cursor.getString(5));
		ticket.numTotalBalls = Integer.parseInt(cursor.getString(6));
		ticket.numPlays = Integer.parseInt(cursor.getString(7));
		ticket.numDrawings = Integer.parseInt(cursor.getString(8));
		ticket.wagerMultiplier = Integer.parseInt(cursor.getString(9));
		ticket.megaplier = Integer.parseInt(cursor.getString(10));
		// The wager code must split into at least five parts, or the loop runs past the array.
		String[] parts = cursor.getString(11).split("_");
		for (int i = 0; i < 5; i++)
			ticket.wagerCode[i] = Integer.parseInt(parts[i]);
		for (int i = 0; i < 5; i++)
		{
			// Play i comes from column 12 + i and its colors from column 17 + i, matching
			// numbers_1 to numbers_5 and colors_1 to colors_5.
			parts = cursor.getString(i + 12).split("_");
			String[] colorParts = cursor.getString(i + 17).split("_");
			// Uses numTotalBalls read from column 6 above, so that read must come first; each
			// stored play needs at least that many parts.
			for (int j = 0; j < ticket.numTotalBalls; j++)
			{
				ticket.numbers[i][j] = Integer.parseInt(parts[j]);
				ticket.ballColors[i][j] = Integer.parseInt(colorParts[j]);
			}
		}
		parts = cursor.getString(22).split("_");
		// Bounded by both numTotalBalls and the parts found; with numTotalBalls 6 only the first
		// six of the eight stored values are loaded and the other entries are left unchanged.
		for (int i = 0; i < ticket.numTotalBalls && i < parts.length; i++)
			ticket.winningNumbers[i] = Integer.parseInt(parts[i]);
		String temp = cursor.getString(23);
		// Reverses FillValues: characters 5 to 6 are the month, 8 to 9 the day and 0 to 3 the
		// year, giving MM/dd/yyyy and dropping the time.
		ticket.drawingDate = temp.substring(5, 7) + "/" + temp.substring(8, 10) + "/" + temp.substring(0, 4);
		ticket.website = cursor.getString(24);
		ticket.appName = cursor.getString(25);
		ticket.errorString = cursor.getString(26);
		ticket.winningString = cursor.getString(27);
		ticket.winnings = cursor.getFloat(28);
		ticket.isSaved = cursor.getInt(29) > 0;
		ticket.haveResults = cursor.getInt(30) > 0;
		ticket.viewed = cursor.getInt(31) > 0;
	}

	// Getting single ticket
	Ticket getTicket(String id)
	{
		SQLiteDatabase db = this.getReadableDatabase();

		// The projection names the columns in onCreate order so FillTicket's indexes line up.
		Cursor cursor = db.query(TABLE_TICKETS, new String[] 
				{ 
					KEY_ID,
					KEY_TICKET_VERSION, 
					KEY_GAME_TYPE, 
					KEY_NUM_NORMAL_BALLS, 
					KEY_NUM_SPECIAL_BALLS, 
					KEY_NUM_EXTRA_BALLS,
					KEY_NUM_TOTAL_BALLS, 
					KEY_NUM_PLAYS, 
					KEY_NUM_DRAWINGS, 
					KEY_WAGER_MULTIPLIER, 
					KEY_MEGAPLIER,
					KEY_WAGER_CODE, 
					KEY_NUMBERS_1, 
					KEY_NUMBERS_2, 
					KEY_NUMBERS_3, 
					KEY_NUMBERS_4,
					KEY_NUMBERS_5, 
					KEY_COLORS_1, 
					KEY_COLORS_2, 
					KEY_COLORS_3, 
					KEY_COLORS_4,
					KEY_COLORS_5, 
					KEY_WINNING_NUMBERS, 
					KEY_DRAWING_DATE, 
					KEY_WEBSITE, 
					KEY_APP_NAME, 
					KEY_ERROR_STRING,
					KEY_WINNING_STRING,
					KEY_WINNINGS, 
					KEY_IS_SAVED,
					KEY_HAVE_RESULTS,
					KEY_VIEWED
				}, 
				KEY_ID + "=?",
				new String[] { id }, 
				null, 
				null, 
				null);
		// id must match an existing row: FillTicket runs whether or not moveToFirst found one.
		if (cursor != null)
			cursor.moveToFirst();

		Ticket ticket = new Ticket();
		FillTicket(ticket, cursor);

		cursor.close();
		db.close();
		return ticket;
	}

	// Getting All Tickets
	public List<Ticket> getAllTickets(CheckResultsActivity.SortType sortType, CheckResultsActivity.SortDirection sortDirection)
	{
		List<Ticket> ticketList = new ArrayList<Ticket>();

		String order = " DESC, ";
		if (sortDirection == CheckResultsActivity.SortDirection.ASCENDING)
		{
			order = " ASC, ";
		}
		String sort;
		if (sortType == CheckResultsActivity.SortType.SORT_GAME)
		{
			sort = " ORDER BY " + KEY_GAME_TYPE + order + KEY_DRAWING_DATE + " DESC";
		}
		else if (sortType == CheckResultsActivity.SortType.SORT_WINNINGS)
		{
			// The chosen direction applies only to the first sort key; SORT_WINNINGS with
			// ASCENDING gives ORDER BY winnings ASC, drawing_date DESC, so equal winnings list the
			// newest drawing first.
			sort = " ORDER BY " + KEY_WINNINGS + order + KEY_DRAWING_DATE + " DESC";
		}
		else
		{
			// Any other sort type, null included, sorts by date, with game type ascending breaking
			// ties.
			sort = " ORDER BY " + KEY_DRAWING_DATE + order + KEY_GAME_TYPE + " ASC";	// Default to sorting by Date
		}
		String selectQuery = "SELECT  * FROM " + TABLE_TICKETS + sort;

		SQLiteDatabase db = this.getWritableDatabase();
		// On an empty table moveToFirst returns false and the empty list is returned.
		Cursor cursor = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst())
		{
			do
			{
				Ticket ticket = new Ticket();
				FillTicket(ticket, cursor);

				// Adding ticket to list
				ticketList.add(ticket);
			}
			while (cursor.moveToNext());
		}
		cursor.close();
		db.close();

		// return ticket list
		return ticketList;
	}

	// Updating single ticket
	public void updateTicket(Ticket ticket)
	{
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		// Every column except _id is rewritten from ticket; if no row has ticket.id, nothing
		// changes.
		FillValues(ticket, values);

		// updating row
		db.update(TABLE_TICKETS, values, KEY_ID + " = ?", new String[] { String.valueOf(ticket.id) } );
		db.close();
	}

	// Deleting single ticket
	public void deleteTicket(Ticket ticket)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Deletes the row whose _id is ticket.id; an id with no row deletes nothing.
		db.delete(TABLE_TICKETS, KEY_ID + " = ?", new String[] { String.valueOf(ticket.id) } );
		db.close();
	}
	// Deleting single ticket by id
	public void deleteTicket(String id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_TICKETS, KEY_ID + " = ?", new String[] { id } );
		db.close();
	}
	
	// Getting tickets Count
	public int getTicketsCount()
	{
		// Counts by loading every row and taking the cursor's row count.
		String countQuery = "SELECT  * FROM " + TABLE_TICKETS;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
		int count = cursor.getCount();
		cursor.close();
		db.close();

		// return count
		return count;
	}
}
