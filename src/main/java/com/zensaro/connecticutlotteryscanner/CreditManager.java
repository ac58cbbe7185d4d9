package com.zensaro.connecticutlotteryscanner;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the free scan count, the time the next free scan is credited, and whether the key app
 * answered licensed.
 */
public class CreditManager
{
	static final int MAX_FREE_SCANS = 3;

	private static final String KEY_FREE_SCANS = "freeScans";
	private static final String KEY_TIME_OF_FREE_SCAN = "timeOfFreeScan";
	private static final String KEY_LICENSED = "licensed";

	private SharedPreferences prefs;

	public CreditManager(Context context)
	{
		prefs = context.getSharedPreferences("credits", Context.MODE_PRIVATE);
	}

	int GetNumFreeScans()
	{
		return prefs.getInt(KEY_FREE_SCANS, MAX_FREE_SCANS);
	}

	boolean GetLastScanLicensed()
	{
		return prefs.getBoolean(KEY_LICENSED, false);
	}

	void SetLastScanLicensed(boolean licensed)
	{
		prefs.edit().putBoolean(KEY_LICENSED, licensed).commit();
	}

	// Uses one free scan. Leaving the maximum starts the clock for the next free scan.
	int UseScan()
	{
		int tries = GetNumFreeScans();
		if (tries == MAX_FREE_SCANS)
			SetTimeOfFreeScanInMillis(System.currentTimeMillis() + BaseActivity.CREDIT_TIME_MINUTES * 60 * 1000);
		if (tries > 0)
			tries--;
		prefs.edit().putInt(KEY_FREE_SCANS, tries).commit();
		return tries;
	}

	// Gives one free scan back, up to the maximum
	int IncrementTries()
	{
		int tries = Math.min(GetNumFreeScans() + 1, MAX_FREE_SCANS);
		prefs.edit().putInt(KEY_FREE_SCANS, tries).commit();
		return tries;
	}

	boolean NeedTimer()
	{
		return GetNumFreeScans() < MAX_FREE_SCANS;
	}

	long GetTimeOfFreeScanInMillis()
	{
		return prefs.getLong(KEY_TIME_OF_FREE_SCAN, 0);
	}

	void SetTimeOfFreeScanInMillis(long millis)
	{
		prefs.edit().putLong(KEY_TIME_OF_FREE_SCAN, millis).commit();
	}

	// Milliseconds until the next free scan, never below 0
	long GetRemainingTimerCount()
	{
		return Math.max(GetTimeOfFreeScanInMillis() - System.currentTimeMillis(), 0);
	}
}
