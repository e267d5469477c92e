/*
 * Schedules one-shot local notifications through AlarmManager and posts them when each alarm
 * fires. onCreate must store the activity first, because scheduleNotification and
 * clearNotifications both use it as their context. Each alarm's PendingIntent takes its request
 * code from a shared static counter. That number also travels as an extra, so
 * NotificationPublisher posts the notification under it as the id. clearNotifications walks a
 * fixed id window starting at the first counter value, cancels posted notifications and pending
 * alarms there, and resets the counter.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

public class NuoLocalNotification
{
    private static String NOTIFICATION_STRING_ID = "com.ralrovan.nuogameentry.UNIQUE_LOCAL_NOTIFICATION_STRING_ID";
    private static String NOTIFICATION_INT_ID = "com.ralrovan.nuogameentry.UNIQUE_LOCAL_NOTIFICATION_INT_ID";
    private static String LOCAL_NOTIFICATION_ACTION = "com.ralrovan.nuogameentry.LOCAL_NOTIFICATION";
    private static String NOTIFICATION_MESSAGE = "com.ralrovan.nuogameentry.NOTIFICATION_MESSAGE";

    private static Activity mActivity = null;
    /**
     * First id handed out; clearNotifications scans MAXIMUM_EXPECTED_NOTIFICATIONS ids from here.
     */
    private static final int STARTING_AUTO_INCREMENT_ID = 64568;
    private static final int MAXIMUM_EXPECTED_NOTIFICATIONS = 20;
    /**
     * Next request code and notification id; shared by scheduleNotification and
     * clearNotifications.
     */
    private static int autoIncrementId = STARTING_AUTO_INCREMENT_ID;

    /**
     * Receives the alarm broadcast and turns its extras into a posted notification.
     */
    public static class NotificationPublisher extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            Calendar cal = Calendar.getInstance();
            int currentHour = cal.get(Calendar.HOUR_OF_DAY);
            
            // Hours range from 0(12am) to 23
            boolean inTimeRange = (currentHour >= 10 && currentHour <= 21);
            
            // Outside 10:00 to 21:59 local time the notification is dropped, not deferred; an
            // alarm firing at 22:30 shows nothing.
            if( !inTimeRange ) {
                return;
            }
        	
            String strMessage = intent.getStringExtra(NOTIFICATION_MESSAGE);
            // Falls back to id 0 when the extra is absent.
            int    intId      = intent.getIntExtra(NOTIFICATION_INT_ID, 0);

            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(strMessage);
            builder.setContentText("");
            builder.setSmallIcon(NuoBuildConfiguration.system_icon);

            // Tapping the notification opens NuoActivityGame.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, NuoActivityGame.class), 0);

            builder.setContentIntent(contentIntent);
            Notification notification = builder.build();
            
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting again with the same tag and id replaces the earlier notification.
            notificationManager.notify(NOTIFICATION_STRING_ID, intId, notification);
        }
    }

    public static void clearNotifications()
    {
        NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarmManager = (AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE);
        // Matches the scheduling intent in action and component (extras are ignored when
        // matching), so getBroadcast with the same request code finds that alarm's PendingIntent.
        Intent notificationIntent = new Intent(LOCAL_NOTIFICATION_ACTION, null, mActivity, NotificationPublisher.class);
        // With the constants above this covers ids 64568 through 64587.
        for( int i = STARTING_AUTO_INCREMENT_ID; i < STARTING_AUTO_INCREMENT_ID+MAXIMUM_EXPECTED_NOTIFICATIONS; ++i )
        {
            notificationManager.cancel(NOTIFICATION_STRING_ID, i);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, i, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            if( pendingIntent != null )
            {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }
        // The next scheduleNotification starts again at 64568.
        autoIncrementId = STARTING_AUTO_INCREMENT_ID;
    }

    public static void onCreate(Activity activity)
    {
        mActivity = activity;
    }
    
    public static void scheduleNotification(int intSeconds, String strMessage)
    {
        Intent notificationIntent = new Intent(mActivity, NotificationPublisher.class);
        notificationIntent.setAction(LOCAL_NOTIFICATION_ACTION);
        notificationIntent.putExtra(NOTIFICATION_MESSAGE, strMessage);
        notificationIntent.putExtra(NOTIFICATION_INT_ID, autoIncrementId);
        
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mActivity, autoIncrementId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        // Elapsed time since boot; 60 seconds gives now + 60000 ms, and the 1000L keeps the
        // multiplication in long. ELAPSED_REALTIME does not wake the device, so a sleeping device
        // gets the alarm when it next wakes.
        long futureInMillis = SystemClock.elapsedRealtime() + intSeconds*1000L;
        AlarmManager alarmManager = (AlarmManager)mActivity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, futureInMillis, pendingIntent);
        
        // Gives the next alarm a distinct request code so FLAG_UPDATE_CURRENT does not overwrite
        // this one.
        ++autoIncrementId;
    }
}
