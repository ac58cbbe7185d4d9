/*
 * Schedules and receives a one-shot wake-up alarm that launches BackgroundCheckActivity. When the
 * alarm fires, onReceive holds a partial wake lock while it starts that activity with NOTIFY set
 * to 1. SetAlarm and CancelAlarm each build an identical PendingIntent, with this class and
 * request code 0, which is what lets a cancel match an earlier set.
 */
package com.zensaro.connecticutlotteryscanner;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.Calendar;
import java.util.Random;

public class Alarm extends BroadcastReceiver 
{   
    @Override
    public void onReceive(Context context, Intent intent) 
    {  
   	 	PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
   	 	// The lock only covers the startActivity call, because the finally block releases it as
   	 	// soon as that returns; the activity takes its own lock.
   	 	PowerManager.WakeLock wl = pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, "" );
   	 	wl.acquire();
   	 	try
   	 	{
		    // NEW_TASK is required to start an activity from a receiver context, and NOTIFY=1 lets
		    // the activity wait for network and post a notification.
		    Intent bgCheckIntent = new Intent(context, BackgroundCheckActivity.class);
			bgCheckIntent.putExtra("NOTIFY", 1);
			bgCheckIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(bgCheckIntent);   	 		
   	 	}
   	 	finally
   	 	{
       	 	if(wl != null)
       	 	{
       	 		// The isHeld check avoids calling release on a lock that is not held.
       	 		if( wl.isHeld() )
       	 		{	
       	 			try 
       	 			{
		       	 	   wl.release();
       	 	        }
       	 			catch( Exception ex )
       	 			{
       	 			   ex.printStackTrace();
       	 		       Log.d("CTLS Alarm ", "caught wakelock exception ");
       	 			}
       	 		}
       	 	}        	 		
   	 	}
    } 
 
    /**
     * With pendingResults true the base is the current time, so the alarm fires 35 minutes plus
     * 0..299 seconds from now. Otherwise only hour and minute are overwritten, so the current
     * seconds and milliseconds carry into the 14:35 or 23:35 target.
     */
    public void SetAlarm(Context context, boolean pendingResults)
    {   
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);   
        Intent intent = new Intent(context, Alarm.class);   
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
        
        // schedule the alarm for 14:35 or 23:35,
        // or 35 minutes from now if results are still pending.
        // Spread requests across the network a bit by randomizing the seconds.

        Calendar calAlarm = Calendar.getInstance();
        Calendar calRightNow = Calendar.getInstance();
        
        // Example: at 10:00 the base stays 14:00, giving 14:35; at 15:10 the hour is above 14,
        // giving 23:35; at 23:40 the next check moves it to 14:35 tomorrow.
        if(pendingResults == false)
        {
            calAlarm.set(Calendar.HOUR_OF_DAY, 14);  // 24 hour time
            calAlarm.set(Calendar.MINUTE, 0);
        	if( (calRightNow.get(Calendar.HOUR_OF_DAY) == 14 && calRightNow.get(Calendar.MINUTE) >= 35) ||
        		(calRightNow.get(Calendar.HOUR_OF_DAY) > 14) )
        	{
                calAlarm.set(Calendar.HOUR_OF_DAY, 23);  // 24 hour time 
                calAlarm.set(Calendar.MINUTE, 0);
        	}
            // This check must come after the one above, so that the 23:00 base it set is
            // overridden late in the evening.
            if(calRightNow.get(Calendar.HOUR_OF_DAY) == 23 && calRightNow.get(Calendar.MINUTE) >= 35)
            {
                calAlarm.set(Calendar.HOUR_OF_DAY, 14);  // 24 hour time
                calAlarm.set(Calendar.MINUTE, 0);
                calAlarm.add(Calendar.DATE, 1);
            }
        }

        Random rand = new Random();
        int seconds = rand.nextInt(300);  // randomize 0..299 secs
        calAlarm.add(Calendar.MINUTE, 35);   // Add a specific min offset
        calAlarm.add(Calendar.SECOND, seconds);
        calAlarm.getTime();

        // RTC_WAKEUP wakes the device at the wall-clock time, and setting an equal PendingIntent
        // replaces any alarm already pending.
        am.set(AlarmManager.RTC_WAKEUP, calAlarm.getTimeInMillis(), pi);   
    }
    
    public void CancelAlarm(Context context)
    {
        Intent intent = new Intent(context, Alarm.class);   
        // This must rebuild the same intent and request code used in SetAlarm, or cancel matches
        // nothing.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
    
}
