/*
 * Base screen for the app: it sets up shared credit, database and file helpers once per process,
 * fills a card-to-number table, and keeps a scan button and free-scan countdown in step with the
 * user's credits or licence. On every resume ManageButton reads free scans and the licence flag
 * from the shared CreditManager. If no licence is recorded, it asks the first package in
 * PowerScanActivity.gameAppPackageName that shares this app's signature to confirm one through
 * startActivityForResult. The answer comes back in onActivityResult, which records it and runs
 * ManageButton again. ManageCreditDisplay then shows or hides the counters and drives
 * MyCountDownTimer, whose onFinish grants a scan and starts the next countdown.
 */
package com.zensaro.connecticutlotteryscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply onClickCheckTicket and a layout that has buttonManual, free_scans,
 * free_scans_value, time_to_free and time_to_free_value, because the methods here look these up
 * and use them without null checks.
 */
public abstract class BaseActivity extends Activity {

    private static final String DEBUG_TAG = "CTLS_ba";

    /**
     * Length of one free-scan countdown; onFinish turns it into 10 * 60 * 1000 = 600,000 ms.
     */
    protected static final int CREDIT_TIME_MINUTES = 10;

    
    /**
     * Used as a request code, not a result code: ManageButton starts the licence lookup with it
     * and onActivityResult matches on it.
     */
    protected static final int RESULT_LICENSE_FOUND = 60705;
    
    /**
     * Static, so one countdown is shared by every screen; ManageCreditDisplay and onFinish replace
     * it, and setting it to null marks that no countdown exists.
     */
    protected static MyCountDownTimer myCountDownTimer;
    
    /**
     * These helpers are static and created only by the first onCreate that finds them null, so
     * every later screen reuses the same instances.
     */
    protected static CreditManager creditManager;
    protected static DatabaseHandler database;
    protected static FileHandler fileHandler;

    /**
     * Public and static, so one table is shared by all screens and readable from other classes.
     */
    public static Map<String, Integer> cardMap = new HashMap<String, Integer>();

    protected static boolean advanceActionJustScanned = false;
    /**
     * Sent as the rValue extra of the licence lookup intent; it stays 0 unless code elsewhere sets
     * it.
     */
    protected int gKeyValue = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.d(DEBUG_TAG,"onCreate");
        super.onCreate(savedInstanceState);
        
        // CreditManager gets the application context, while DatabaseHandler below gets this
        // activity.
        if (creditManager == null) {
        	Log.d(DEBUG_TAG,"new CreditManager");
        	creditManager = new CreditManager(getApplicationContext());
        }

        if (database == null) {
        	Log.d(DEBUG_TAG,"new DatabaseHandler");
        	database = new DatabaseHandler(this);
        }

        if (fileHandler == null) {
        	Log.d(DEBUG_TAG,"new FileHandler");
        	fileHandler = new FileHandler();
        }

        // Runs on every onCreate; the keys and values are the same each time, so the repeated puts
        // only overwrite identical entries.
        InitCardMap(cardMap);
        
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Every screen's scan bar shows the current free scans and licence.
        ManageButton();
    }

    public void onClickLotteryWebsite() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.ctlottery.org/m/"));
        startActivity(browserIntent);
    }
    

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.settings:
                Intent i = new Intent(this, SettingsActivity.class);
                // Request code 56848 is not handled in onActivityResult here, so the settings
                // screen's result is ignored by this class.
                startActivityForResult(i, 56848);
                break;
            case R.id.ctlotterywebsite:
                this.onClickLotteryWebsite();
                break;
            case R.id.credits:
                openOptionsCreditsDialog();
                break;
            case R.id.legal:
                openOptionsLegalDialog();
                break;
            case R.id.help:
                openOptionsHelpDialog();
                break;
			case R.id.results: {
				Intent myIntent = new Intent(this, CheckDrawingsActivity.class);
				this.startActivity(myIntent);
				// The current screen is closed after the results screen starts, so Back does not
				// return to it.
				this.finish();
				break;
			}
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the licence lookup started in ManageButton is handled; any other request code is
        // left to the superclass.
        if (requestCode == RESULT_LICENSE_FOUND) {
            // The button is re-enabled for any result, including a cancel, so a failed lookup does
            // not leave it unclickable.
            EnableButtons();
            // Only the key app's own RESULT_OK answer licenses the scans.
            if (resultCode == RESULT_OK) {
                creditManager.SetLastScanLicensed(true);
                ManageButton();
            }
        }
    }

    private void openOptionsCreditsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.credits)
                .setMessage(R.string.creditsString)
                .setPositiveButton(R.string.helpOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                    }//do nothing
                }).show();
    }

    private void openOptionsLegalDialog() {
        // Not cancelable, so the user must pick Accept or Exit; Back cannot dismiss it.
        new AlertDialog.Builder(this)
                .setTitle(R.string.legal)
                .setMessage(R.string.legalString)
                .setCancelable(false)
                .setPositiveButton(R.string.EulaAccept, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Mark the EULA as accepted.
                        SharedPreferences settings = PreferenceManager
                                .getDefaultSharedPreferences(getApplicationContext());
                        // commit() writes the flag synchronously before the dialog closes.
                        settings.edit().putBoolean("acceptEula", true).commit();
                    }
                })
                .setNegativeButton(R.string.EulaExit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Close the activity as they have declined
                        // the EULA
                        finish();
                    }

                }).show();
    }

    private void openOptionsHelpDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.helpTitle)
                .setMessage(R.string.helpString)
                .setPositiveButton(R.string.helpOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                    }//do nothing
                })
                .setNeutralButton(R.string.helpEmail, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        Intent i = new Intent(android.content.Intent.ACTION_SEND);
                        i.setType("message/rfc822");
                        i.putExtra(android.content.Intent.EXTRA_EMAIL,
                                new String[]{"support@vendor.example"});
                        i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Problem with CTLS");
                        i.putExtra(android.content.Intent.EXTRA_TEXT,
                                "Please attach a photo of your ticket and describe the problem.");
                        try {
                            // The chooser lets the user pick a mail app; if none can handle
                            // message/rfc822, startActivity throws and the toast below is shown
                            // instead.
                            startActivity(Intent.createChooser(i, "Send mail..."));
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(BaseActivity.this, "There are no email clients installed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }


    /**
     * Shown by the Upgrade button when the user has no free scans and no licence; the positive
     * button opens a market listing with ACTION_VIEW.
     */
    private void displayPurchaseKeyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Get Unlimited Scans");
        builder.setMessage("You are temporarily out of free scans. \nDon't worry, you'll get more soon.\n\nPurchase the pro key to get UNLIMITED scans on ALL supported games."
        )
                .setPositiveButton("Purchase Pro Key", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setData(Uri.parse("http://market.android.com/details?id=com.zensaro.ctlspowerballkey"));
                        startActivity(marketIntent);
                    }
                })
                .setNegativeButton("Maybe Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alertDialog = builder.create();

        // Gravity is set on the created dialog's window before show(), so the dialog appears
        // centred.
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        window.setAttributes(wlp);

        alertDialog.show();
    }


    /**
     * getPackageInfo throws NameNotFoundException when no package has that name, which the catch
     * turns into false.
     */
    protected boolean appInstalledOrNot(String uri) {
        PackageManager pm = this.getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    
    
    /**
     * Shows the title-bar spinner and makes the scan button unclickable while the licence lookup
     * is in progress; EnableButtons undoes both.
     */
    void DisableButtons() {
        setProgressBarIndeterminateVisibility(true);
        Button btn = (Button) findViewById(R.id.buttonManual);
        btn.setTextColor(Color.BLACK);
        btn.setClickable(false);
    }

    void EnableButtons() {
        setProgressBarIndeterminateVisibility(false);
        Button btn = (Button) findViewById(R.id.buttonManual);
        btn.setTextColor(Color.WHITE);
        btn.setClickable(true);
    }

    /**
     * Sets the scan button's label and click action and refreshes the counters. Example: 0 free
     * scans with no licence recorded gives "Upgrade", which opens the purchase dialog; 3 free
     * scans, or a recorded licence, gives "Scan Ticket", which calls the subclass's
     * onClickCheckTicket.
     */
    protected void ManageButton() {
        int tries;
        tries = creditManager.GetNumFreeScans();
        int i;
        boolean foundOne = false;

        boolean lastScanLicensed = creditManager.GetLastScanLicensed();

        Button button = (Button) findViewById(R.id.buttonManual);
        // With a licence already recorded, no lookup is started and foundOne goes straight to
        // true.
        if (!lastScanLicensed) { // if we already know its license let's not bother checking
            Log.d(DEBUG_TAG,"ManageButton");
	        PackageManager pm = getPackageManager();
            String appPackage = getPackageName();
            // Only the first package whose signature matches is asked; break stops the loop after
            // one lookup. If no package matches, nothing is launched and the button reflects free
            // scans only.
            for (i = 0; i < PowerScanActivity.gameAppPackageName.length; i++) {
                String licensePackage = PowerScanActivity.gameAppPackageName[i];
                // 0 is PackageManager.SIGNATURE_MATCH, meaning both packages are signed with the
                // same certificate.
                if (pm.checkSignatures(appPackage, licensePackage) == 0) {
                    // The action name is built from the matched package name, so that package is
                    // expected to declare an activity for this action.
                    String lookupAction = licensePackage + ".client.android.WEB_LOOKUP";
                    Intent intent = new Intent(lookupAction);
                    intent.putExtra("DATE", "");
                    intent.putExtra("WEBSITE", "");
                    intent.putExtra("rValue", gKeyValue);

                    // The button stays disabled until onActivityResult runs EnableButtons.
                    DisableButtons();
                    Log.d(DEBUG_TAG,"checking for license " + i);
                    startActivityForResult(intent, RESULT_LICENSE_FOUND);
                    break;
                }
            }
        } else {
            foundOne = true;
        }

        // foundOne stays false while a lookup is pending, so until the answer comes back the label
        // depends on the free-scan count alone.
        if (foundOne || tries > 0) {
            button.setText("Scan Ticket");
            button.setTextColor(Color.WHITE);
            button.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    onClickCheckTicket(v);
                }
            });
        } else {

            button.setText("Upgrade");
            button.setTextColor(Color.WHITE);
            button.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {
                    displayPurchaseKeyDialog();
                }
            });

        }
        
        // Runs on both paths, so the counters refresh whenever the button does.
        ManageCreditDisplay(tries);
    }

	/**
	 * With a licence recorded, the countdown row is hidden and any running timer is cancelled and
	 * dropped; otherwise the row is shown and a countdown is started if one is needed.
	 */
	private void ManageCreditDisplay(final int freeScans) {
		boolean lastScanLicensed = creditManager.GetLastScanLicensed();
		
		DisplayFreeScanCount(freeScans);
		
		if (lastScanLicensed) {
		    LinearLayout linLayTimer = (LinearLayout) findViewById(R.id.time_to_free);
		    linLayTimer.setVisibility(View.INVISIBLE);
		    if (myCountDownTimer != null) {
		        myCountDownTimer.myCancel();
		        myCountDownTimer = null;
		    }
		} else {
		    LinearLayout linLayTimer = (LinearLayout) findViewById(R.id.time_to_free);
		    linLayTimer.setVisibility(View.VISIBLE);
		
		    // A new countdown starts only when CreditManager reports that one is needed and no
		    // timer object exists or the current one is not running; otherwise the display shows
		    // 00:00.
		    long diff;
		    //only count if not running
		    if (creditManager.NeedTimer()
		            && ((myCountDownTimer == null) || (myCountDownTimer != null && !myCountDownTimer.timerRunning))) {
		        diff = creditManager.GetRemainingTimerCount();
		        myCountDownTimer = new MyCountDownTimer(diff, 1000);
		        myCountDownTimer.myStart();
		    } else {
		        TextView textviewTBF = (TextView) findViewById(R.id.time_to_free_value);
		        textviewTBF.setText("00:00");
		    }
		}
	}

    /**
     * The free-scan row is hidden once a licence is recorded, because the count no longer limits
     * scanning.
     */
    private void DisplayFreeScanCount(int freeScans) {
        boolean lastScanLicensed;

        lastScanLicensed = creditManager.GetLastScanLicensed();
        if (lastScanLicensed) {
            LinearLayout linLay = (LinearLayout) findViewById(R.id.free_scans);
            linLay.setVisibility(View.INVISIBLE);
        } else {
            LinearLayout linLay = (LinearLayout) findViewById(R.id.free_scans);
            linLay.setVisibility(View.VISIBLE);
            TextView freeCount = (TextView) findViewById(R.id.free_scans_value);
            freeCount.setText(String.valueOf(freeScans));
        }
    }

	/**
	 * Inner class, so its callbacks update this activity's views and call its ManageButton.
	 */
	class MyCountDownTimer extends CountDownTimer {
	    /**
	     * Kept by myStart and myCancel, because CountDownTimer does not expose whether it is
	     * running; ManageCreditDisplay reads this flag.
	     */
	    public boolean timerRunning = false;
	
	    public MyCountDownTimer(long startTime, long interval) {
	        // The extra 999 ms makes the first tick show the full time. Example: 600,000 ms
	        // becomes 600,999, and onTick shows 600999 / 60000 = 10 minutes and (600999 - 600000)
	        // / 1000 = 0 seconds, so "10:00".
	        super(startTime + 999, interval);
	    }
	
	    /**
	     * Grants one free scan through IncrementTries, animates the counter, refreshes the button,
	     * and then chains the next countdown if more scans are due.
	     */
	    public void onFinish() {
	        TextView timer = (TextView) findViewById(R.id.time_to_free_value);
	        timer.setText("00:00");
	        int tries;
	        tries = creditManager.IncrementTries();
	        TextView freeCount = (TextView) findViewById(R.id.free_scans_value);
	
	        final Animation animA = new ScaleAnimation(0.9f, 1.5f, 0.9f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.75f);
	        animA.setDuration(100);
	        animA.setRepeatMode(Animation.REVERSE);
	        animA.setRepeatCount(1);
	        freeCount.startAnimation(animA);
	
	        freeCount.setText(String.valueOf(tries));
	        // timerRunning is still true here, so ManageCreditDisplay treats this timer as running
	        // and does not start a second one; the replacement countdown is created below.
	        ManageButton();
	
	        timerRunning = false;
	        if (creditManager.NeedTimer()) {
	            // The next free-scan time is moved 600,000 ms past the previous one rather than
	            // past now, so a late finish does not shift the schedule.
	            creditManager.SetTimeOfFreeScanInMillis(creditManager.GetTimeOfFreeScanInMillis() + CREDIT_TIME_MINUTES * 60 * 1000);
	
	            long diff = creditManager.GetRemainingTimerCount();
	            myCountDownTimer = new MyCountDownTimer(diff, 1000);
	            myCountDownTimer.myStart();
	        } else {
	            myCountDownTimer = null;
	        }
	    }
	
	    /**
	     * Example: 125,300 ms left gives 2 minutes and (125300 - 120000) / 1000 = 5 seconds, shown
	     * as "02:05".
	     */
	    public void onTick(long millisUntilFinished) {
	        TextView timer = (TextView) findViewById(R.id.time_to_free_value);
	        long minutes = millisUntilFinished / (60 * 1000);
	        long seconds = (millisUntilFinished - (minutes * 60 * 1000)) / 1000;
	        timer.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
	    }
	
	    /**
	     * Use this instead of start() so timerRunning matches the timer's real state.
	     */
	    public void myStart() {
	        timerRunning = true;
	        this.start();
	    }
	
	    /**
	     * Use this instead of cancel() so that a later ManageCreditDisplay can start a new
	     * countdown.
	     */
	    public void myCancel() {
	        timerRunning = false;
	        this.cancel();
	    }
	}

    /**
     * Numbers the 52 cards from 1 to 52 by suit (spades, hearts, diamonds, clubs) and then by rank
     * from ace down to 2, so a card's value is suitIndex * 13 + rankPosition + 1. Example: "10H"
     * is 1 * 13 + 4 + 1 = 18, and "2C" is 3 * 13 + 12 + 1 = 52.
     */
    private void InitCardMap(Map cards) {
        cards.put("", 0);
        cards.put("AS", 1);
        cards.put("KS", 2);
        cards.put("QS", 3);
        cards.put("JS", 4);
        cards.put("10S", 5);
        cards.put("9S", 6);
        cards.put("8S", 7);
        cards.put("7S", 8);
        cards.put("6S", 9);
        cards.put("5S", 10);
        cards.put("4S", 11);
        cards.put("3S", 12);
        cards.put("2S", 13);
        cards.put("AH", 14);
        cards.put("KH", 15);
        cards.put("QH", 16);
        cards.put("JH", 17);
        cards.put("10H", 18);
        cards.put("9H", 19);
        cards.put("8H", 20);
        cards.put("7H", 21);
        cards.put("6H", 22);
        cards.put("5H", 23);
        cards.put("4H", 24);
        cards.put("3H", 25);
        cards.put("2H", 26);
        cards.put("AD", 27);
        cards.put("KD", 28);
        cards.put("QD", 29);
        cards.put("JD", 30);
        cards.put("10D", 31);
        cards.put("9D", 32);
        cards.put("8D", 33);
        cards.put("7D", 34);
        cards.put("6D", 35);
        cards.put("5D", 36);
        cards.put("4D", 37);
        cards.put("3D", 38);
        cards.put("2D", 39);
        cards.put("AC", 40);
        cards.put("KC", 41);
        cards.put("QC", 42);
        cards.put("JC", 43);
        cards.put("10C", 44);
        cards.put("9C", 45);
        cards.put("8C", 46);
        cards.put("7C", 47);
        cards.put("6C", 48);
        cards.put("5C", 49);
        cards.put("4C", 50);
        cards.put("3C", 51);
        cards.put("2C", 52);
    }

	/**
	 * Called by the "Scan Ticket" button that ManageButton sets up; each subclass implements its
	 * own scan.
	 */
	abstract void onClickCheckTicket(View v);
    

}
