/*
 * Builds a notification preset with the app icon, the default notification sound and a tap action
 * that opens the splash screen, and delivers it through AlarmManager broadcasts to
 * LocalNotificationsReceiver. Each schedule call snapshots build() into the broadcast intent, so
 * subclasses must set their title and text before scheduling. There is one alarm per weekday,
 * keyed by the Calendar day number as the request code. cancelAll cancels request codes 1 through
 * 7.
 */
package com.EvmeVan.ui.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.SystemClock;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.app.SplashScreenActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class LtgLocalNotification extends Notification.Builder
{
    /**
     * Used to build the intents and reach the alarm service.
     */
    private Context context; 

    protected LtgLocalNotification(Context context)
    {
        super(context);
        
        this.context = context;
        
        setSmallIcon(R.drawable.ic_notification_head);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        setSound(soundUri);
        
        Intent intent = new Intent(context, SplashScreenActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        setContentIntent(contentIntent);
    }
    /**
     * Schedules one independent alarm for each day in the list.
     */
    public void schedule(ArrayList<Integer> days, int hours, int minutes)
    {
        for(Integer day : days){
            schedule(day, hours, minutes);
        }
    }
    public void schedule(int day, int hours, int minutes)
    {
        // The Notification Receiver will be called even when the app is not running 
        Intent notificationIntent = new Intent(context, LocalNotificationsReceiver.class);
        notificationIntent.putExtra(LocalNotificationsReceiver.NOTIFICATION, build());
        // Scheduling the same day again reuses request code day, so the new alarm replaces the
        // earlier one for that day. Each alarm fires once and does not repeat.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(LtgApp.getInstance(), day, 
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT); 

        Calendar today = Calendar.getInstance();
        Calendar nextTime = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday) and moves the date within the current
        // week. On a Wednesday at 10:00, asking for Monday at 09:00 gives a negative offset, and
        // adding 7 days targets next Monday.
        nextTime.set(Calendar.DAY_OF_WEEK, day);
        nextTime.set(Calendar.HOUR_OF_DAY, hours);
        nextTime.set(Calendar.MINUTE, minutes);
        nextTime.set(Calendar.SECOND, 0);
        long timeOffset = nextTime.getTimeInMillis() - today.getTimeInMillis();
        if(timeOffset < 0){
            // one week
            timeOffset += 604800000L;
        }
        
        // Uses elapsed time since boot as the base, so the alarm fires after a fixed delay and
        // changes to the wall clock do not move it. The wakeup type wakes the device to deliver
        // it.
        long futureInMillis = SystemClock.elapsedRealtime() + timeOffset;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, pendingIntent);        
    }
    public void cancelAll(){
        Intent notificationIntent = new Intent(context, LocalNotificationsReceiver.class);
        notificationIntent.putExtra(LocalNotificationsReceiver.NOTIFICATION, build());
        // Days 1 to 7 cover every request code used by schedule. The cancel matches on request
        // code and intent, not on extras.
        for(int day=1; day <= 7; day++) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(LtgApp.getInstance(), day,
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }
}
