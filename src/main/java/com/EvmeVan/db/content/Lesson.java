/*
 * Lesson content row with multi-language intro and title, a sort order and a study-guide order,
 * linked to a Section; its own LessonTable adds a reset step when the database is upgraded.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LocalStorage;

public class Lesson extends DbElement {
    public static final LessonTable table = new LessonTable();
    public static final DbParcelable<Lesson> CREATOR = new DbParcelable<>(Lesson.class);
    public DbInteger study_guide_order;
    @DbOrder
    public DbInteger order;
    public DbMultiLang intro;
    public DbMultiLang title;
    @DbId
    public DbString resource_uri;
    @DbVersion(version = "7006")
    public DbString uuid;
    @DbFilter(values = "6")
    public DbInteger status;
    /** Used internally to filter Lessons by section. */
    @DbFilter(values = {
            "'/api/v1/section/1'",
            "'/api/v1/section/2'",
            "'/api/v1/section/3'",
            "'/api/v1/section/4'",
            "'/api/v1/section/5'",
            "'/api/v1/section/6'",
            "'/api/v1/section/7'",
            "'/api/v1/section/8'",
            "'/api/v1/section/10'",
            "'/api/v1/section/12'",
            "'/api/v1/section/13'",
    })
    public DbElementField<Section> section = new DbElementField<>(Section.table);

    public static class LessonTable extends DbTable<Lesson> {
        public LessonTable() {
            super(Lesson.class);
        }
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);
            // The threshold matches the version 7006 tag on uuid. Both the stored last_sync_date_
            // entry for this table and every row are removed, so neither outlives the other.
            // Example: upgrading from 7005 empties the table, while from 7006 on only the parent
            // upgrade runs.
            if (oldVersion < 7006) {
                LocalStorage.getInstance().remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }
    }
}
