/*
 * Defines the question set record and its table, whose upgrade and repair steps maintain the
 * haveQuestions flag and the local copy. An upgrade from any version below 7006 empties the table
 * and drops its stored sync date, so the next download runs without a stored date. fixTable first
 * sets haveQuestions to 1 on every row. It then sets the flag to 0 on each set that has no linked
 * question with status 6.
 */
package com.EvmeVan.db.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LocalStorage;

public class QuestionSet extends DbElement {

    /**
     * Built as QuestionSetTable rather than a plain DbTable, so the upgrade and repair overrides
     * below take effect.
     */
    public static final QuestionSetTable table = new QuestionSetTable();
    public static final DbParcelable<QuestionSet> CREATOR = new DbParcelable<>(QuestionSet.class);

    public static class QuestionSetTable extends DbTable<QuestionSet> {

        public QuestionSetTable() {
            super(QuestionSet.class);
        }

        @Override
        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);
            if (oldVersion < 7006) {
                // The key removed here is the one downloadData reads. Dropping it along with the
                // rows means the next request is not limited to changes since the old date, which
                // would otherwise leave the deleted rows missing.
                LocalStorage.getInstance().remove("last_sync_date_" + name);
                db.delete(name, null, null);
            }
        }

        @Override
        public void fixTable(SQLiteDatabase db) {
            super.fixTable(db);
            ContentValues values = new ContentValues();
            // Every row starts at 1, so any set that the query below does not return keeps the
            // flag.
            values.put("haveQuestions", 1);
            db.update(name, values, null, null);
            // question sets that have no question with status 6
            String query = "SELECT questionset.resource_uri FROM questionset LEFT JOIN question ON questionset.resource_uri = question.question_set AND question.status = 6 WHERE question.question_set IS NULL";

            // The LEFT JOIN with the IS NULL test yields exactly one row for each set that matched
            // no status-6 question; a set with such questions yields none.
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.getCount() > 0) {
                // Each row's cursor position is its slot in this array. For example, three
                // matching sets fill whereArgs[0] to [2] and build resource_uri IN (?,?,?).
                String[] whereArgs = new String[cursor.getCount()];
                String whereClause = "resource_uri IN (";
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        whereArgs[cursor.getPosition()] = cursor.getString(cursor.getColumnIndex("resource_uri"));
                        whereClause += "?,";
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // Drops the trailing comma the loop leaves before closing the parenthesis.
                whereClause = whereClause.substring(0, whereClause.length() - 1) + ")";
                // values is reused, so this update changes only haveQuestions, now set to 0.
                values.put("haveQuestions", 0);
                db.update(name, values, whereClause, whereArgs);
            } else {
                cursor.close();
            }
        }
    }

    @DbId
    public DbString resource_uri;

    public DbElementField<Lesson> lesson = new DbElementField<>(Lesson.table);

    @DbFilter(values = "true")
    @DbVersion(value = "true", version = "7004")
    public DbBoolean haveQuestions;

    @DbFilter(values = { "6" })
    public DbInteger status;

    @DbOrder
    public DbInteger order;

    @DbVersion(version = "7006")
    public DbString uuid;
}
