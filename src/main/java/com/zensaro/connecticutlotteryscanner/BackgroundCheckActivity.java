/*
 * Checks in the background whether stored lottery tickets without results now have results, then
 * schedules the next check. onCreate takes a time-limited wake lock, loads every ticket from the
 * database, marks the game types that still lack results, and starts BackgroundLookupTask. The
 * task waits for a network only when launched with NOTIFY. For each pending ticket it reads a
 * cached results file or, once the drawing time has passed, downloads one. InterpretResults stores
 * usable results and sets the gNewResult and gNewWinners flags. onPostExecute then reschedules the
 * Alarm, may post a notification, and finishes; the wake lock is released in onPause or finish,
 * whichever runs first.
 */
package com.zensaro.connecticutlotteryscanner;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackgroundCheckActivity extends Activity 
{
    public static final int BACKGROUND_LOOKUP = 56865;

    private List<Ticket> gTicketList;  
    /**
     * Set when any ticket's result string is accepted by InterpretResults during this run.
     */
    private boolean gNewResult = false;  
    /**
     * Set when InterpretGoodResults reports a win for any ticket.
     */
    private boolean gNewWinners = false;  
    /**
     * True only when the launching intent carries NOTIFY > 0. It enables the network wait and the
     * notification.
     */
    private boolean gNotify = false;
    
    /**
     * Indexed by Ticket.gameType ordinal, so the game type enum must have no more than 16
     * constants.
     */
    boolean[] gCheckArray= {false,false,false,false,false,false,false,false,
    		                false,false,false,false,false,false,false,false};

    /**
     * Nulled after release, so a later call to onPause or finish skips the lock.
     */
    PowerManager.WakeLock wl = null;
	
	/**
	 * Static and replaced on every onCreate. InterpretResults writes through database.
	 */
	protected static FileHandler fileHandler;
	protected static DatabaseHandler database;
   
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
   	 	PowerManager pm = (PowerManager)getSystemService(Activity.POWER_SERVICE);
   	 	wl = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "backgroundcheck");
   	 	// The 60-second timeout bounds the lock even if the activity never reaches onPause or
   	 	// finish.
   	 	wl.acquire(60*1000);	 	
        Log.d("CTLS BackgroundCheck ", "onCreate acquired wakelock = " + wl);
    	
		super.onCreate(savedInstanceState);
    
        // A missing extra defaults to 0, so the activity neither waits for network nor notifies.
        gNotify = (getIntent().getIntExtra("NOTIFY", 0 /*default*/) > 0);

		database = new DatabaseHandler(this);
		fileHandler = new FileHandler();
		
		// This list is shared by doInBackground and onPostExecute, which iterate it in
		// winnings-descending order.
		gTicketList = database.getAllTickets(CheckResultsActivity.SortType.SORT_WINNINGS, CheckResultsActivity.SortDirection.DESCENDING);
        
        // Mark each game type that still has tickets without results

        for(int i=0; i<gCheckArray.length; i++)
        	gCheckArray[i] = false;

        for (Ticket t : gTicketList)
        {
        	if(t.haveResults == false)
        	{
                gCheckArray[t.gameType.ordinal()] = true;
        	}
        }

        // onCreate sets no content view. The lookup runs off the main thread and ends the activity
        // from onPostExecute.
        BackgroundLookupTask task = new BackgroundLookupTask();
        task.execute();
    }

    @Override
    public void onPause()
    { 
 	   // onPause may run while the lookup task is still working; the lock is released here in
 	   // either case.
 	   if (wl != null)
 	   {
		 	if( wl.isHeld() )
		 	{	
		 		Log.d("CTLS BackgroundCheck ", "finish released wakelock = " + wl);
		 		try 
		 		{
           	 	   wl.release();
				}
	       		catch( Exception ex )
	       		{
	       		   ex.printStackTrace();
	    		   Log.d("CTLS BackgroundCheck ", "caught wakelock exception ");
	       		}
		 	}
		 	wl = null;
	    }
	    super.onPause(); 
    }  

    @Override
    public void finish()
    {   	
    	Log.d("CTLS BackgroundCheck ", "onFinish");

		// An empty intent with RESULT_OK is returned to any caller that started this activity for
		// a result.
		Intent resultIntent = new Intent();
		setResult(Activity.RESULT_OK, resultIntent);    	
        
 	   if (wl != null)
 	   {
		 	if( wl.isHeld() )
		 	{	
		 		Log.d("CTLS BackgroundCheck ", "finish released wakelock = " + wl);
		 		try 
		 		{
           	 	   wl.release();
				}
	       		catch( Exception ex )
	       		{
	       		   ex.printStackTrace();
	    		   Log.d("CTLS BackgroundCheck ", "caught wakelock exception ");
	       		}
		 	}
		 	wl = null;
	    }
	    super.finish(); 
    }  
    
    private class BackgroundLookupTask extends AsyncTask<Integer, Integer, Void> 
    {
        @Override
        protected void onPreExecute() 
        {
        	// Don't use an error popup here for gNotify case
        	
        }

        @Override
        public Void doInBackground(Integer... args)
        {      
        	// With gNotify the loop polls up to 10 times at one-second intervals. For example, if
        	// the network appears after 3 seconds, it exits with retry at 3; without gNotify it
        	// does not wait.
        	int retryLimit = 0;
        	if (gNotify == true)
        		retryLimit = 10;
        	
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            int retry = 0;
            // Wait max of 10 seconds to be connected
            while(info == null && retry < retryLimit)
            {
               SystemClock.sleep(1000);
               info = connectivityManager.getActiveNetworkInfo();
               retry++;
            }
            
            // With no network no ticket is checked, but onPostExecute still reschedules the alarm.
            if(info != null)
            {
                gNewResult = false;
                gNewWinners = false;
                
                for (Ticket t : gTicketList)
                {
                	if(t.haveResults == false) 
                	{
    					Log.d("CTLS BackgroundCheck ", "Checking");
                		String result = "";
                		// A cached string other than "Too New Error", including any error string,
                		// skips the download for this pass.
                		if (fileHandler.FileExists(getCacheDir(), t) == true)
                		{
                			// Try to read results from the file 
                			result = fileHandler.ReadResultFile(getCacheDir(), t.drawingDate, t.gameType.ordinal());
                			// This is not an error, it just needs updating to get results
                			if(result.equals("Too New Error"))
                			{
                				result = "";  // Reset so it will attempt to download new results
                			}
                			else if(InterpretResults(result, t) == true)
                				gNewResult = true;
                		}
                		// An empty result means either no cache file or a cache that is too new,
                		// so a download is attempted.
                		if(result.equals("") == true)
                		{
                			Calendar calRightNow = Calendar.getInstance();
                			Calendar calTicketDT = Calendar.getInstance();

                            Date date = null;
                        	String myFormat = "MM/dd/yyyy";
                        	SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
                	       		try 
                	        	{
                	              // If parsing fails, calTicketDT keeps the current time before
                	              // t.GetDrawingTime adjusts it.
                	              date = sdf.parse(t.drawingDate);
                	              calTicketDT.setTime(date);   
                	            } 
                	        	catch (ParseException e) 
                	        	{
                	              e.printStackTrace();
                	            } 
                	            catch (Exception e) 
                	        	{
                	              e.printStackTrace();
                	            }

                            t.GetDrawingTime(calTicketDT);
                            calTicketDT.getTime();
                            
                            // Results are only fetched once the ticket's drawing time has passed.
                            if(calTicketDT.before(calRightNow))
                            {
                    			// Try to download the results
                    			result = fileHandler.WriteResultsFile(getCacheDir(), t.website, t.gameType.ordinal());            			
                    			// An empty return leads to reading back the cached file; any other
                    			// returned string is interpreted directly.
                    			if(result.equals(""))
                    				result = fileHandler.ReadResultFile(getCacheDir(), t.drawingDate, t.gameType.ordinal());
                    			if(result.equals("Too New Error"))
                    			{
                    				// This is not an error, it just needs updating to get the results
                    				// Don't do anything here for bg check
                    			}
                    			else if(InterpretResults(result, t) == true)
                    				gNewResult = true;                                
                            }
                		}
                	}
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
        	// If any ticket without results has a drawing time already past, the next alarm is set
        	// 35 minutes out instead of at the next 14:35 or 23:35.
        	boolean pendingResults = false;
        	Calendar calTicketDT = Calendar.getInstance();
			Calendar calRightNow = Calendar.getInstance();
        	for (Ticket t : gTicketList)
            {
            	if(t.haveResults == false) 
            	{
                    t.GetDrawingTime(calTicketDT);
                    calTicketDT.getTime();
            		if(calTicketDT.before(calRightNow))
                    {
            			pendingResults = true;
                    	break;
                    }
            	}
            }
        	
            Alarm checkAlarm = new Alarm();   
            // Rescheduling happens on every run, including runs with no network, so the alarm
            // chain continues.
            checkAlarm.SetAlarm(BackgroundCheckActivity.this,pendingResults);

            // Preference 2 notifies on any new result, and 1 only when there are also new winners.
            // Example: with preference 1, gNewResult true and gNewWinners false, no notification
            // is posted.
            if( (gNewResult == true) && ((GetNotificationPreference() == 2) || (gNewWinners == true && GetNotificationPreference() == 1)) )
            {
            	IssueNotification(BackgroundCheckActivity.this);
            }
            // The overridden finish releases the wake lock and sets RESULT_OK.
            finish();
        }
    }
     
    /**
     * Any string other than the three error strings counts as usable: the ticket is interpreted
     * and saved even if it has no win. Callers filter out "Too New Error" before calling this
     * method.
     */
    boolean InterpretResults(String result, Ticket t)
    {
    	boolean result_good = false;
    	
        if(result.equals("Generic Error")==false &&
          result.equals("Connection Error")==false && 
          result.equals("Too Old Error")==false) 
 		{
           result_good = true;
 		
 		   if(t.InterpretGoodResults(result) == true)
 			  gNewWinners = true;
 			
           database.updateTicket(t);
 		}
        return result_good;
    }
    
    void IssueNotification(Context ctx)
    {
    	// Only alarm-launched runs post a notification.
    	if (gNotify == true)
    	{
        	// The fixed ID makes each new notification replace the previous one.
        	int mNotificationId = 2112;
        
        	NotificationCompat.Builder mBuilder =
            	new NotificationCompat.Builder(ctx);

        	// Creates an explicit intent for an Activity in your app
        	Intent resultIntent = new Intent(ctx, CheckResultsActivity.class);

        	// FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request code 0, updating
        	// its extras.
        	PendingIntent resultPendingIntent =
                PendingIntent.getActivity(ctx, 0, resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);        	
        	
        
        	mBuilder.setSmallIcon(R.drawable.ic_stat_notification);
        	mBuilder.setContentText("Touch to view your tickets");
        	mBuilder.setContentTitle("New lottery results");
        	mBuilder.setContentIntent(resultPendingIntent);
        	mBuilder.setAutoCancel(true);  // Remove Notification automatically when touched
        	
        	// Gets an instance of the NotificationManager service
        	NotificationManager mNotifyMgr =
            	(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        
        	// Builds the notification and issues it.        
        	mNotifyMgr.notify(mNotificationId, mBuilder.build());
    	}    	
    }
    
	int GetNotificationPreference()
   	{
       	String notifyModeString;
       	
   		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	 	// The preference is stored as a string, so a non-numeric value makes parseInt throw
	 	// NumberFormatException. The default of "2" notifies on any new result.
	 	notifyModeString = prefs.getString("notify", "2"); // default 2 if not found
	 	
   	 	return Integer.parseInt(notifyModeString);   		
   	}
}
