/*
 * Question content row: body, multi-language explanation, source type, estimated difficulty, order
 * and a version 7002 preface, linked to a Section, Passage, QuestionSet and primary Flashcard,
 * plus a Flashcard list and an Xray keyword list. QuestionTable empties the table when upgrading
 * from below version 7003.
 */
package com.EvmeVan.db.content;

import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LocalStorage;

public class Question extends DbElement {
    public static final QuestionTable table = new QuestionTable();
    public static final DbParcelable<Question> CREATOR = new DbParcelable<>(Question.class);
    public DbString uuid;
    public DbString body;
    public DbMultiLang explanation;
    public DbInteger source_type;
    public DbInteger estimated_difficulty;
    @DbOrder
    public DbInteger order;
    @DbVersion(version = "7002")
    public DbString preface;
    @DbId
    public DbString resource_uri;
    @DbFilter(values = "6")
    public DbInteger status;
    /** Used internally to filter Question by section. */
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
    public DbElementField<Passage> passage = new DbElementField<>(Passage.table);
    public DbElementField<QuestionSet> question_set = new DbElementField<>(QuestionSet.table);
    public DbElementField<Flashcard> primary_flashcard = new DbElementField<>(Flashcard.table);
    @DbVersion(version = "7003")
    public DbElementListField<Flashcard> flashcards = new DbElementListField<>(Flashcard.table);
    public DbElementListField<Xray> keywords = new DbElementListField<>(Xray.table);

    public enum SourceType {
        QuestionSet,
        StandardTest,
        InitialTest,
        Club700
    }

    public static class QuestionTable extends DbTable<Question> {
        public QuestionTable() {
            super(Question.class);
        }
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);
            // Rows and this table's last_sync_date_ entry are removed together, after the parent
            // upgrade. Example: upgrading from 7002 empties the table, while from 7003 or later
            // only super.upgradeTable runs.
            if (oldVersion < 7003) {
                LocalStorage.getInstance().remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }
    }
}
