/*
 * Records which lessons have had their theory learned on this device, one row per lesson, with a
 * copy of that lesson's status. The table class keeps stored rows consistent. Its upgradeTable
 * back-fills the device id on rows from before version 7001. Its fixTable re-copies each lesson's
 * current status onto rows whose copy is missing or stale. Both run the superclass step first.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Lesson;

import java.util.ArrayList;

public class TheoryLearned extends DbElement {
    public final static DbParcelable<TheoryLearned> CREATOR = new DbParcelable<TheoryLearned>(TheoryLearned.class);

    @DbVersion(value = "", version = "7001")
    public DbString device_uuid;

    @DbCascadeDelete
    @DbUniqueIndex
    public DbElementField<Lesson> lesson = new DbElementField<Lesson>(Lesson.table);

    @DbVersion(value = "6", version = "7001")
    @DbFilter(values = { "6" })
    public DbInteger status;

    public TheoryLearned() { }

    /**
     * status is a snapshot of the lesson's status at creation; fixTable is what brings it back in
     * line when the lesson's status changes later.
     */
    public TheoryLearned(Lesson lesson) {
        device_uuid.set(LtgApp.ANDROID_UID);
        this.lesson.setElement(lesson);
        status.set(lesson.status.getValue());
    }

    public static TheoryLearnedTable table = new TheoryLearnedTable();
    public static class TheoryLearnedTable extends DbTable<TheoryLearned> {
        public TheoryLearnedTable() {
            super(TheoryLearned.class);
        }

        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);
            if (oldVersion < 7001) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("device_uuid", LtgApp.ANDROID_UID);
                // Only rows with no device id are touched, so ids already recorded on other
                // devices are kept.
                db.update(name, contentValues, "device_uuid is null or device_uuid = ''", null);
            }
        }

        @Override
        public void fixTable(SQLiteDatabase db) {
            super.fixTable(db);

            // Each result pairs a lesson uri with the status its rows should take; DISTINCT
            // collapses duplicate pairs so each lesson gets a single update.
            String sql = "SELECT DISTINCT lesson.resource_uri, lesson.status "
                    + "FROM theorylearned "
                    + "LEFT JOIN lesson ON theorylearned.lesson = lesson.resource_uri "
                    + "WHERE theorylearned.status is null OR theorylearned.status = '' OR theorylearned.status != lesson.status";
            Cursor cursor = db.rawQuery(sql, null);

            // The two lists are parallel: entry i of contentValues holds the status for the uri at
            // entry i of resourceUris. An empty result leaves both empty and nothing is written.
            ArrayList<String> resourceUris = new ArrayList<String>();
            ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    resourceUris.add(cursor.getString(cursor.getColumnIndex("resource_uri")));

                    ContentValues contentValue = new ContentValues();
                    contentValue.put("status", cursor.getString(cursor.getColumnIndex("status")));
                    contentValues.add(contentValue);
                } while (cursor.moveToNext());
            }
            cursor.close();

            if (resourceUris.size() > 0) {
                // All updates commit together; if one throws, endTransaction runs without
                // setTransactionSuccessful and rolls every update back.
                db.beginTransaction();
                try {
                    // A row whose lesson is gone matches no lesson uri, so there is nothing to set.
                    for (int i = 0; i < resourceUris.size(); ++i)
                        if (resourceUris.get(i) != null)
                            db.update(name, contentValues.get(i), "lesson = ?", new String[]{ resourceUris.get(i) });
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
    }
}
