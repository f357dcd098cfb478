/*
 * Declares the tutor record and its table, whose upgrade from below 7006 empties the table and
 * removes its sync date. is_approved and is_active both carry a filter with value true and a 7006
 * version annotation with value true. The remaining fields hold profile, contact and location data
 * as strings, booleans and integers.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LocalStorage;

public class Tutor extends DbElement {

    public static class TutorTable extends DbTable<Tutor> {

        public TutorTable() {
            super(Tutor.class);
        }

        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);
            // is_approved and is_active arrive at 7006, so rows from before then are dropped with
            // the sync date and downloaded again with them.
            if (oldVersion < 7006) {
                // This is the same key that downloadData reads, so removing it together with the
                // rows stops the next download from being limited to changes since the old date.
                LocalStorage.getInstance().remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }
    }

    /**
     * Built as TutorTable so the upgrade override is used.
     */
    public static final TutorTable table = new TutorTable();
    public static final DbParcelable<Tutor> CREATOR = new DbParcelable<>(Tutor.class);

    @DbId
    public DbString resource_uri;

    public DbBoolean is_featured;

    public DbString rate;

    public DbString latitude;

    public DbString longitude;

    public DbString email;

    @DbFilter(values = "true")
    @DbVersion(value = "true", version = "7006")
    public DbBoolean is_approved;

    @DbFilter(values = "true")
    @DbVersion(value = "true", version = "7006")
    public DbBoolean is_active;

    public DbString first_name;

    public DbString last_name;

    public DbBoolean tutor_groups;

    public DbString avatar;

    public DbString speciality;

    public DbString description;

    public DbString country;

    public DbString city;

    public DbString video_url;

    /**
     * Four contact and score fields share the 7004 version annotation, one version earlier than
     * the approval flags.
     */
    @DbVersion(version = "7004")
    public DbString phone;

    @DbVersion(version = "7004")
    public DbString skype_id;

    @DbVersion(version = "7004")
    public DbInteger score;

    @DbVersion(version = "7004")
    public DbString connect_code;
}
