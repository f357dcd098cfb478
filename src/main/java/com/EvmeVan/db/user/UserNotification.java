/*
 * Stores the user's reminder settings as a singleton row: one flag per weekday, all on by default,
 * a time of day kept in GMT, and email and local delivery switches. The two day helpers turn the
 * flags into Calendar day constants, and their results always split the seven days between them.
 * UserNotificationTable's upgradeTable gives rows from before version 7004 a resource uri built
 * from the id in the user table.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbSingleton;
import com.EvmeVan.db.DbTable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class UserNotification extends DbElement {
    public final static DbParcelable<UserNotification> CREATOR = new DbParcelable<UserNotification>(UserNotification.class);

    @DbVersion(version = "7004")
    @DbId
    public DbString resource_uri;

    @DbVersion(version = "7004")
    public DbString device_uuid;

    @DbCreationDate
    public DbString client_creation_date;

    public DbBoolean sunday = new DbBoolean(true);
    public DbBoolean monday = new DbBoolean(true);
    public DbBoolean tuesday = new DbBoolean(true);
    public DbBoolean wednesday = new DbBoolean(true);
    public DbBoolean thursday = new DbBoolean(true);
    public DbBoolean friday = new DbBoolean(true);
    public DbBoolean saturday = new DbBoolean(true);

    public DbInteger hour;
    public DbInteger minute;

    public DbBoolean email;
    public DbBoolean local;

    public UserNotification() {
        // Default reminder at 16:00 local time, stored as GMT
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        calendar.set(Calendar.MINUTE, 0);
        // This get fixes the instant while the local zone is still in force; without it the 16:00
        // fields would be read after the switch to GMT and the hour would stay 16.
        calendar.get(Calendar.HOUR_OF_DAY);

        final TimeZone tz = TimeZone.getTimeZone("GMT");
        calendar.setTimeZone(tz);

        hour = new DbInteger(calendar.get(Calendar.HOUR_OF_DAY));
        minute = new DbInteger(calendar.get(Calendar.MINUTE));

        email = new DbBoolean(false);
        local = new DbBoolean(true);
    }

    /**
     * Days come out in Sunday-first order as Calendar constants 1 to 7; for example, with monday
     * and friday off this returns 1, 3, 4, 5, 7.
     */
    public ArrayList<Integer> getDaysWithNotification() {
        ArrayList<Integer> dayWithNotifications = new ArrayList<Integer>();
        if (sunday.getValue())    dayWithNotifications.add(Calendar.SUNDAY);
        if (monday.getValue())    dayWithNotifications.add(Calendar.MONDAY);
        if (tuesday.getValue())   dayWithNotifications.add(Calendar.TUESDAY);
        if (wednesday.getValue()) dayWithNotifications.add(Calendar.WEDNESDAY);
        if (thursday.getValue())  dayWithNotifications.add(Calendar.THURSDAY);
        if (friday.getValue())    dayWithNotifications.add(Calendar.FRIDAY);
        if (saturday.getValue())  dayWithNotifications.add(Calendar.SATURDAY);
        return dayWithNotifications;
    }

    /**
     * The complement of getDaysWithNotification: in the same example it returns 2 and 6, and it is
     * empty when every day is on.
     */
    public ArrayList<Integer> getDaysWithoutNotification() {
        ArrayList<Integer> daysWithoutNotification = new ArrayList<Integer>();
        if (!sunday.getValue())    daysWithoutNotification.add(Calendar.SUNDAY);
        if (!monday.getValue())    daysWithoutNotification.add(Calendar.MONDAY);
        if (!tuesday.getValue())   daysWithoutNotification.add(Calendar.TUESDAY);
        if (!wednesday.getValue()) daysWithoutNotification.add(Calendar.WEDNESDAY);
        if (!thursday.getValue())  daysWithoutNotification.add(Calendar.THURSDAY);
        if (!friday.getValue())    daysWithoutNotification.add(Calendar.FRIDAY);
        if (!saturday.getValue())  daysWithoutNotification.add(Calendar.SATURDAY);
        return daysWithoutNotification;
    }

    public static UserNotificationSingleton singleton = new UserNotificationSingleton(UserNotification.class);
    public static class UserNotificationSingleton extends DbSingleton<UserNotification> {
        public UserNotificationSingleton(Class<UserNotification> elementClass) {
            super(elementClass);
            // Replaces the inherited table with a UserNotificationTable so this singleton carries
            // the upgrade step below.
            table = new UserNotificationTable(elementClass);
        }
    }

    public static class UserNotificationTable extends DbTable<UserNotification> {

        public UserNotificationTable(Class<UserNotification> elementClass) {
            super(elementClass);
        }

        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);

            if (oldVersion < 7004) {
                // The id comes from the first row of the user table, not this one, and the uri is
                // written to every row of this table; the column name is taken from User's
                // resource_uri field.
                Cursor cursor = db.rawQuery("select * from user", null);
                if (cursor != null && cursor.moveToFirst()) {
                    User userProperties = User.singleton.getTable().getFields();
                    final ContentValues values = new ContentValues();

                    Integer id = cursor.getInt(cursor.getColumnIndex("id"));
                    values.put(userProperties.resource_uri.getName(), "/api/v1/usernotification/" + id);

                    db.update(name, values, null, null);
                }
                if (cursor != null) cursor.close();
            }
        }
    }


}
