/*
 * Study reminder with the app name as title and a study message. scheduleNotifications cancels all
 * seven day alarms, then, if local notifications are on, converts the stored GMT time to the
 * device zone and schedules one alarm for each selected day.
 */
package com.EvmeVan.ui.notifications;

import android.content.Context;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.UserNotification;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class StudyNotification extends LtgLocalNotification
{
    /**
     * Created lazily on first use with the application instance as context.
     */
    private static StudyNotification studyNotification;

    public StudyNotification(Context context)
    {
        super(context);
                
        setContentTitle(context.getResources().getString(R.string.app_name));
        setContentText(context.getResources().getString(R.string.study_notification));
    }
    public static StudyNotification getInstance(){
        if(studyNotification == null)
            studyNotification = new StudyNotification(LtgApp.getInstance());
        return studyNotification;
    }
    public void scheduleNotifications(){
        // Cancelling first makes sure that deselected days, or turning local notifications off,
        // leave no alarms behind.
        cancelAll();
        UserNotification userNotifications = UserNotification.singleton.get();
        if(userNotifications.local.getValue()){
            // The stored hour and minute are in GMT; convert them to the local zone
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            calendar.set(Calendar.HOUR_OF_DAY, userNotifications.hour.getValue());
            calendar.set(Calendar.MINUTE, userNotifications.minute.getValue());
            calendar.get(Calendar.HOUR_OF_DAY);
            // A stored 22:30 GMT on a device at UTC-5 becomes 17:30 local time.
            calendar.setTimeZone(TimeZone.getDefault());
            ArrayList<Integer> days = userNotifications.getDaysWithNotification();
            StudyNotification.getInstance().schedule(days, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
    }
}
