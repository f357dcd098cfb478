/*
 * Declares the section record and its table. An upgrade from below 7006 removes all rows and the
 * stored sync date, so every section is fetched again. resource_uri is the id and also carries a
 * filter over a fixed list of section URIs, each wrapped in single quotes.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LocalStorage;

public class Section extends DbElement {

    public static class SectionTable extends DbTable<Section> {

        public SectionTable() {
            super(Section.class);
        }

        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);
            // This is the same reset as in the other content tables. Without the stored date, the
            // next download is not limited to rows changed after it, so the emptied table can fill
            // again.
            if (oldVersion < 7006) {
                LocalStorage.getInstance().remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }
    }

    /**
     * Built as SectionTable so the upgrade override is used.
     */
    public static final SectionTable table = new SectionTable();
    public static final DbParcelable<Section> CREATOR = new DbParcelable<>(Section.class);

    /**
     * The listed URIs run from 1 to 13, without 9 and 11.
     */
    @DbId
    @DbFilter(values = { "'/api/v1/section/1'",
            "'/api/v1/section/2'",
            "'/api/v1/section/3'",
            "'/api/v1/section/4'",
            "'/api/v1/section/5'",
            "'/api/v1/section/6'",
            "'/api/v1/section/7'",
            "'/api/v1/section/8'",
            "'/api/v1/section/10'",
            "'/api/v1/section/12'",
            "'/api/v1/section/13'"
    })
    public DbString resource_uri;

    public DbElementField<Category> category = new DbElementField<Category>(Category.table);

    @DbOrder
    public DbInteger order;

    /**
     * The title is held in a multi-language field rather than a plain string.
     */
    public DbMultiLang title;

    @DbVersion(version = "7003")
    public DbInteger test_percentage;

    @DbVersion(version = "7006")
    public DbInteger duration;
}
