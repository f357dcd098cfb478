/*
 * Exercises the database layer directly: element tables with their default filters and unfiltered
 * views, one element converted to JSON and through a Parcel, schema upgrades run on a bare SQLite
 * database, the user singleton, and tables that have no server handler. Most tests call
 * seedContent first so the bundled rows are present. Several change rows with raw SQL, so the
 * layer's filters meet data it did not write itself.
 */
package com.EvmeVan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.EvmeVan.AppTest;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.Elimination;
import com.EvmeVan.db.user.User;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DbLayerTest extends AppTest {

    @Test
    public void seedsEmptyContentTablesFromTheBundledFiles() throws Exception {
        seedContent();
        assertEquals(3, Section.table.getSize());
        // One points-event row is expected for each constant of the PointsEvents enum.
        assertEquals(PointsEvent.PointsEvents.values().length, PointsEvent.table.getSize());
        // the unapproved tutor is stored but filtered out
        assertEquals(3, Tutor.table.getSize());
        assertEquals(4, Tutor.table.noFilters().getSize());
        // fixTable marked every set that has questions
        assertEquals(18, QuestionSet.table.getSize());
        // a second load adds nothing
        seedContent();
        assertEquals(4, Tutor.table.noFilters().getSize());
    }

    @Test
    public void elementRoundTripsThroughTableJsonAndParcel() throws Exception {
        seedContent();
        Question question = Question.table.getById("/api/v1/question/1");
        assertEquals("q0001", question.uuid.getValue());
        // The seeded question links to exactly one flashcard.
        assertEquals(1, question.flashcards.getIds().length);

        JSONObject json = question.getJsonObject();
        Question copy = new Question();
        // setValues reads back the JSON that getJsonObject wrote, so the copy must match in plain
        // text, in references and in translated fields.
        copy.setValues(json);
        assertEquals(question.body.getValue(), copy.body.getValue());
        assertEquals(question.section.getId(), copy.section.getId());
        assertEquals(question.explanation.translate(), copy.explanation.translate());

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(question, 0);
        // Rewinding to position 0 is needed before reading, since writing leaves the position at
        // the end of the data.
        parcel.setDataPosition(0);
        Question parcelled = parcel.readParcelable(Question.class.getClassLoader());
        // recycle hands the parcel back to its pool, so it comes only after the read.
        parcel.recycle();
        assertEquals(question.estimated_difficulty.getValue(), parcelled.estimated_difficulty.getValue());
        assertEquals(question.getId().getValue(), parcelled.getId().getValue());
    }

    @Test
    public void readsApplyFiltersOrderAndReferences() throws Exception {
        seedContent();
        Section section = Section.table.getById("/api/v1/section/1");
        // Lessons of the section come back in their stored order, Arithmetic before Algebra, and
        // the section reference resolves back to the same row.
        ArrayList<Lesson> lessons = Lesson.table.getBy(section);
        assertEquals("Arithmetic", lessons.get(0).title.translate());
        assertEquals("Algebra", lessons.get(1).title.translate());
        assertEquals(section.getId().getValue(), lessons.get(0).section.get().getId().getValue());

        // a lesson whose status is not 6 is hidden, unless the view drops the filters
        ContentValues hidden = new ContentValues();
        hidden.put("status", 2);
        // The raw update goes around the element layer, so only the read filter decides whether
        // the lesson shows.
        LtgDatabase.getInstance().getWritableDatabase().update("lesson", hidden, "resource_uri = ?", new String[]{"/api/v1/lesson/2"});
        assertEquals(1, Lesson.table.getBy(section).size());
        assertEquals(2, Lesson.table.noFilters().getBy(section).size());

        // addOrder gives an ordered view and leaves the shared table's order alone
        ArrayList<Lesson> byTitle = Lesson.table.addOrder(Lesson.table.getFields().uuid).getAll();
        assertEquals("l001", byTitle.get(0).uuid.getValue());
        assertEquals("Arithmetic", Lesson.table.getAll().get(0).title.translate());
    }

    @Test
    public void unbookmarkedRowsNoLongerCountAndBookmarkingAgainWorks() throws Exception {
        seedContent();
        Question question = Question.table.getById("/api/v1/question/2");
        BookmarkedQuestion.table.add(new BookmarkedQuestion(question));
        assertEquals(1, BookmarkedQuestion.table.getSize());

        BookmarkedQuestion row = BookmarkedQuestion.table.getBy(question).get(0);
        // Clearing is_bookmarked and saving keeps the row but drops it from counts and lookups
        // through the table's filter.
        row.is_bookmarked.set(false);
        BookmarkedQuestion.table.save(row);
        assertEquals(0, BookmarkedQuestion.table.getSize());
        assertTrue(BookmarkedQuestion.table.getBy(question).isEmpty());

        // Adding again gives one counted row, and the unfiltered count of 1 shows no second row
        // was made beside the cleared one.
        BookmarkedQuestion.table.add(new BookmarkedQuestion(question));
        assertEquals(1, BookmarkedQuestion.table.getSize());
        assertEquals(1, BookmarkedQuestion.table.noFilters().getSize());
    }

    @Test
    public void upgradeAddsTheColumnsOfNewerVersionsWithTheirDefaults() throws Exception {
        // An in-memory database, so the upgrade runs on tables the test builds itself without
        // touching the app's file.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // order is quoted because it is an SQL keyword; this table lacks the haveQuestions column
        // that later versions add.
        db.execSQL("CREATE TABLE questionset (_id INTEGER PRIMARY KEY AUTOINCREMENT, resource_uri TEXT, lesson TEXT, status INTEGER, \"order\" INTEGER)");
        db.execSQL("INSERT INTO questionset (resource_uri, status) VALUES ('/api/v1/questionset/9', 6)");
        // The sync date is set so the check at the end can show the upgrade removed it.
        LocalStorage.getInstance().set("last_sync_date_questionset", "2016-05-01T00:00:00.000Z");

        Tutor.table.upgradeTable(db, 7003);
        QuestionSet.table.upgradeTable(db, 7005);

        // tutor did not exist: created with every column
        Cursor tutor = db.rawQuery("SELECT is_approved, connect_code FROM tutor", null);
        // The query itself fails if either column is missing, so closing the cursor without
        // reading it is the whole check.
        tutor.close();
        // questionset gained haveQuestions (default true as 1); rows before 7006 are dropped with their sync date
        Cursor columns = db.rawQuery("PRAGMA table_info(questionset)", null);
        boolean found = false;
        while (columns.moveToNext()) {
            if (columns.getString(columns.getColumnIndex("name")).equals("haveQuestions")) {
                found = true;
                assertEquals("1", columns.getString(columns.getColumnIndex("dflt_value")));
            }
        }
        columns.close();
        assertTrue(found);
        assertNull(LocalStorage.getInstance().get("last_sync_date_questionset"));
        db.close();
    }

    @Test
    public void singletonSavesOneRowAndReloadsAfterClear() throws Exception {
        User user = User.singleton.get();
        user.first_name.set("Ada");
        // save writes the single user row and clear drops the cached instance, so the next get
        // reads from the table.
        User.singleton.save();
        User.singleton.clear();
        assertEquals("Ada", User.singleton.get().first_name.getValue());
        assertEquals(1, User.singleton.getTable().getSize());

        User replacement = new User();
        replacement.setValues(User.singleton.get().getJsonObject());
        replacement.last_name.set("Lovelace");
        // Saving a different instance replaces the stored row instead of adding one, so the size
        // stays 1.
        User.singleton.save(replacement);
        User.singleton.clear();
        assertEquals(1, User.singleton.getTable().getSize());
        assertEquals("Lovelace", User.singleton.get().last_name.getValue());
    }

    @Test
    public void tableWithoutHandlerCompletesFlushAndDownloadAtOnce() throws Exception {
        // A one-element array lets the runnable count calls from inside the anonymous class.
        final int[] calls = new int[1];
        Runnable count = new Runnable() {
            @Override
            public void run() {
                calls[0]++;
            }
        };
        Elimination.table.add(new Elimination());
        // For these tables without a server handler, flush, download and update each run their
        // callback before returning, which is why the count is 3 straight after, with no wait.
        Elimination.table.flush(count, null);
        PointsEvent.table.downloadData(count, null);
        Elimination.table.updateData(count);
        assertEquals(3, calls[0]);
        // No data counts as downloaded, and the row added before the flush is still in the table.
        assertFalse(PointsEvent.table.isNewDataDownloaded());
        assertNotNull(Elimination.table.getAll().get(0));
    }
}
