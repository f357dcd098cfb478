/*
 * Receives an alarm's broadcast and posts the Notification carried in its extras, if there is one.
 * It then always asks StudyNotification to schedule the reminders again.
 */
package com.EvmeVan.ui.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the study reminder an alarm carries, then sets the reminders again (each alarm fires
 * once).
 */
public class LocalNotificationsReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION = "notification";
    /**
     * One fixed id, so each new reminder replaces the one still shown.
     */
    static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        if (notification != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIFICATION_ID, notification);
        }
        StudyNotification.getInstance().scheduleNotifications();
    }
}
