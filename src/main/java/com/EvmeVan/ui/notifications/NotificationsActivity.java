/*
 * Edits the reminder settings: which weekdays, the time of day, and whether email and local
 * notifications are on. Edits go to a separate UserNotification loaded from the stored record's
 * JSON, and any change enables the Save button. save stores that object, reschedules local alarms
 * through StudyNotification and flushes the table. The time is stored in GMT but shown and picked
 * in the device's zone.
 */
package com.EvmeVan.ui.notifications;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.ui.view.IntervalTimePicker;
import com.EvmeVan.util.LtgUtilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class NotificationsActivity extends LtgActivity
{
    /**
     * Working object that collects edits until save.
     */
    private UserNotification userNotifications;
    /**
     * Passed to IntervalTimePicker as its interval.
     */
    private final int TIME_PICKER_INTERVAL = 30;
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going up closes the screen without saving and drops any pending edits.
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setTitle(getResources().getString(R.string.notifications));
        userNotifications = new UserNotification();
        userNotifications.setValues(UserNotification.singleton.get().getJsonObject());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        initDaysSection();
        initTimeSection();
        initEnableDisableButtons();
    }
    
    private void initDaysSection(){
        initDay(findViewById(R.id.sunday), userNotifications.sunday);
        initDay(findViewById(R.id.monday), userNotifications.monday);
        initDay(findViewById(R.id.tuesday), userNotifications.tuesday);
        initDay(findViewById(R.id.wednesday), userNotifications.wednesday);
        initDay(findViewById(R.id.thursday), userNotifications.thursday);
        initDay(findViewById(R.id.friday), userNotifications.friday);
        initDay(findViewById(R.id.saturday), userNotifications.saturday);
    }
    
    /**
     * Shows the flag as the view's selected state. Each tap flips the flag and the selection and
     * enables Save.
     */
    private void initDay(final View dayView, final DbElement.DbBoolean day){
        dayView.setSelected(day.getValue());
        dayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	day.set(!day.getValue());
            	dayView.setSelected(day.getValue());
                findViewById(R.id.save_button).setEnabled(true);
            }
        });
    } 
    
    private void initTimeSection(){
        // The stored hour and minute are in GMT; get() computes the fields before switching to the local zone
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.set(Calendar.HOUR_OF_DAY, userNotifications.hour.getValue());
        calendar.set(Calendar.MINUTE, userNotifications.minute.getValue());
        calendar.get(Calendar.HOUR_OF_DAY);
        // A stored 14:00 GMT on a device at UTC+2 is shown as "04:00 PM", because "hh:mm aa" is a
        // 12-hour clock with an AM/PM marker.
        calendar.setTimeZone(TimeZone.getDefault());
        ((EditText)findViewById(R.id.notifications_time)).setHint(new SimpleDateFormat("hh:mm aa").format(calendar.getTime()));
        findViewById(R.id.notifications_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntervalTimePicker timePicker = new IntervalTimePicker(NotificationsActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The picked hour and minute are local. The hint is formatted first, then
                        // the zone is switched to GMT to read the values to store: picking 16:30
                        // at UTC+2 stores 14:30.
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        ((EditText) findViewById(R.id.notifications_time)).setHint(new SimpleDateFormat("hh:mm aa").format(calendar.getTime()));
                        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                        userNotifications.hour.set(calendar.get(Calendar.HOUR_OF_DAY));
                        userNotifications.minute.set(calendar.get(Calendar.MINUTE));
                        // Switching back to the local zone makes the next picker open at the local
                        // time.
                        calendar.setTimeZone(TimeZone.getDefault());
                        findViewById(R.id.save_button).setEnabled(true);
                    }
                }, TIME_PICKER_INTERVAL, calendar.get(Calendar.HOUR_OF_DAY),
                        calendar.get(Calendar.MINUTE), false);
                timePicker.show();
            }
        });
    }
    
    private void initEnableDisableButtons(){
    	// The email button mirrors the email flag and the text button mirrors the local flag.
    	findViewById(R.id.email_button).setSelected(userNotifications.email.getValue());
    	findViewById(R.id.text_button).setSelected(userNotifications.local.getValue());
        
        findViewById(R.id.email_button).setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                userNotifications.email.set(!userNotifications.email.getValue());
                findViewById(R.id.email_button).setSelected(userNotifications.email.getValue());
                findViewById(R.id.save_button).setEnabled(true);
            }
        });
        
        findViewById(R.id.text_button).setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                userNotifications.local.set(!userNotifications.local.getValue());
                findViewById(R.id.text_button).setSelected(userNotifications.local.getValue());
                findViewById(R.id.save_button).setEnabled(true);
            }
        });
    }
    
    /**
     * The steps run in order: the record is stamped with the UTC creation date and device id,
     * saved, Save is disabled, alarms are rebuilt, and the table is flushed. scheduleNotifications
     * reads the record through singleton.get(), so it runs after the save.
     */
    public void save(View view) {
        userNotifications.client_creation_date.set(LtgUtilities.getUtcDate());
        userNotifications.device_uuid.set(LtgApp.ANDROID_UID);
        UserNotification.singleton.save(userNotifications);
        findViewById(R.id.save_button).setEnabled(false);
        StudyNotification.getInstance().scheduleNotifications();
        UserNotification.singleton.getTable().flush();
    }
}
