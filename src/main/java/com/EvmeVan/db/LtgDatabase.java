/*
 * Singleton SQLiteOpenHelper that owns every content and user table, gives each table its server
 * handler, and runs whole-database operations by calling the matching method on each table. The
 * constructor fills the combined tables array and attaches the handlers, so getInstance must run
 * before onCreate, onUpgrade or any method that walks tables. Seeding, fixing, downloading,
 * flushing and updating each start one operation per table and share a Counter sized to the number
 * of tables involved; the caller's callback runs when a completion makes increment return true.
 * Content tables are seeded from bundled JSON, while only user tables are cleared or flushed.
 */
package com.EvmeVan.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.Category;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Concept;
import com.EvmeVan.db.content.Flashcard;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Passage;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Round;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.content.Xray;
import com.EvmeVan.db.serverhandlers.LtgServerCreationDateHandler;
import com.EvmeVan.db.serverhandlers.LtgServerEmailHandler;
import com.EvmeVan.db.serverhandlers.LtgServerHandler;
import com.EvmeVan.db.serverhandlers.LtgServerPointsHandler;
import com.EvmeVan.db.serverhandlers.LtgServerSingletonHandler;
import com.EvmeVan.db.serverhandlers.LtgServerStatisticsHandler;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.Elimination;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.TheoryLearned;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserConceptStatistics;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.db.user.UserSectionStatistics;
import com.EvmeVan.db.user.UserTutorConnection;
import com.EvmeVan.ui.notifications.StudyNotification;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.Counter;
import com.EvmeVan.util.LtgUtilities;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LtgDatabase extends SQLiteOpenHelper {
    /**
     * Outcome hooks for downloadData; which one fires depends on the completion that makes the
     * shared counter report true.
     */
    public interface ContentCallbacks {
        void onDataUploaded();
        void onDataUploadFailed();
    }

    /**
     * SQLiteOpenHelper compares this with the version stored on the device and passes the stored
     * one to onUpgrade as oldVersion; the 7003, 7005 and 7006 thresholds in the upgrade code test
     * that old value.
     */
    public static final int DATABASE_VERSION = 7006;

    private static LtgDatabase ltgDatabase;

    /**
     * Fifteen content tables; they fill the first slots of tables, so onCreate creates them before
     * any user table.
     */
    public static DbTable<?>[] contentTables = {
            Category.table,
            Section.table,
            Lesson.table,
            Flashcard.table,
            QuestionSet.table,
            Question.table,
            Choice.table,
            Xray.table,
            Concept.table,
            Passage.table,
            Tutor.table,
            School.table,
            Round.table,
            PointsEvent.table,
            AppGeneralData.table,
    };

    /**
     * Fourteen user tables; these are the only ones that clearTables empties, flush pushes and
     * updateLocalData re-fixes.
     */
    public static DbTable<?>[] userTables = {
            Attempt.table,
            TheoryLearned.table,
            User.singleton.getTable(),
            UserNotification.singleton.getTable(),
            Elimination.table,
            BookmarkedQuestion.table,
            BookmarkedFlashcard.table,
            UserSchool.table,
            UserSectionStatistics.table,
            UserConceptStatistics.table,
            UserTutorConnection.table,
            Email.table,
            PointsAudit.table,
            UserExtraInfo.table
    };

    /**
     * Static but left null until the private constructor runs; it holds content tables first, then
     * user tables.
     */
    public static DbTable<?>[] tables;

    private List<String> keywords;

    private LtgDatabase(Context context) {
        super(context, LtgApp.LTG_DATABASE_PATH, null, DATABASE_VERSION);
        // With 15 content and 14 user tables the array holds 29 entries; index 14 is the last
        // content table and index 15 maps to userTables[0].
        tables = new DbTable<?>[userTables.length + contentTables.length];
        for(int i=0; i<tables.length; i++) {
            if (i<contentTables.length) {
                tables[i] = contentTables[i];
            } else {
                tables[i] = userTables[i - contentTables.length];
            }
        }
        // Both words are SQL reserved words and are also column names here (Choice.index, the
        // order fields).
        this.keywords = Arrays.asList("order", "index");
        for(DbTable<?> table: contentTables) {
            // PointsEvent is the only content table left without a server handler.
            if(table!=PointsEvent.table){
                table.setServerHandler(new LtgServerHandler(table));
            }
        }

        // The sets of tables tested below do not overlap, so each user table gets at most one
        // handler; Elimination matches none of them and gets none here.
        for (DbTable<?> userTable : userTables) {
            if (userTable == Attempt.table || userTable == TheoryLearned.table || userTable == UserTutorConnection.table) {
                userTable.setServerHandler(new LtgServerHandler(userTable));
            }
            if (userTable == BookmarkedQuestion.table || userTable == BookmarkedFlashcard.table ||
                    userTable == UserSchool.table || userTable == UserExtraInfo.table) {
                userTable.setServerHandler(new LtgServerCreationDateHandler(userTable));
            }
            if (userTable == User.singleton.getTable() || userTable == UserNotification.singleton.getTable()) {
                userTable.setServerHandler(new LtgServerSingletonHandler(userTable));
            }
            if (userTable == UserSectionStatistics.table || userTable == UserConceptStatistics.table) {
                userTable.setServerHandler(new LtgServerStatisticsHandler(userTable));
            }
            if (userTable == Email.table) {
                userTable.setServerHandler(new LtgServerEmailHandler(userTable));
            }
            if(userTable == PointsAudit.table){
                userTable.setServerHandler(new LtgServerPointsHandler(userTable));
            }
        }

    }

    /**
     * Lazily builds the single instance on the application context; synchronized so concurrent
     * first calls cannot create two helpers.
     */
    public static synchronized LtgDatabase getInstance() {
        if(ltgDatabase==null){
            ltgDatabase = new LtgDatabase(LtgApp.getInstance());
        }
        return ltgDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Relies on tables being filled by the constructor, which always runs before
        // SQLiteOpenHelper can call this.
        for (DbTable<?> table: tables){
            table.createTable(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each table runs its own version-gated steps first, as Lesson (below 7006) and Question
        // (below 7003) do by emptying themselves.
        for (DbTable<?> table : tables) {
            table.upgradeTable(db, oldVersion);
        }

        // migrate local storage data
        try {
            // Example: a device on 7004 runs this migration, while one already on 7005 or later
            // skips it.
            if (oldVersion < 7005) {
                // new version local variables migration
                Cursor cursor = db.rawQuery("SELECT * FROM local_storage", new String[]{});
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // Column 1 holds the key and column 2 the value; the value's type is
                        // picked from the key name.
                        String key = cursor.getString(1);
                        if(key.equals("diff_score")
                                || key.equals("popup_counter")
                                || key.equals("test_default_number_of_questions")){
                            // A non-numeric value makes parseInt throw; the catch below absorbs
                            // it, and the rows after it are not migrated.
                            LocalStorage.getInstance().set(key, Integer.parseInt(cursor.getString(2)));
                        } else if (key.equals("hide_practice_timer")
                                || key.equals("flashcard_show_overlay")
                                || key.equals("walkthrough_flag")){
                            // Boolean.parseBoolean yields true only for the text "true", ignoring
                            // case, and false for anything else, including null.
                            LocalStorage.getInstance().set(key, Boolean.parseBoolean(cursor.getString(2)));
                        } else {
                            LocalStorage.getInstance().set(key, cursor.getString(2));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            // some SQL error about database operation
        }
    }

    /**
     * Seeds each empty content table from its bundled JSON file in the background, then, back on
     * the main thread, either runs the fix pass or calls the callback straight away.
     */
    public void loadStaticContent(final Runnable callback) {
        new AsyncTask<Void, Void, Void>() {
            // Counts empty tables found, whether or not their seeding succeeded; any count above
            // zero triggers the fix pass.
            int fixTablesCount = 0;
            @Override
            protected Void doInBackground(Void... params) {
                for (DbTable<?> table: contentTables) {
                    if (table.getSize() == 0) {
                        fixTablesCount ++;
                        try {
                            // The file name is taken from the table name, for example
                            // content/<table name>.json, and its top-level "objects" array
                            // supplies the rows.
                            String elementJsonString = LtgUtilities.readFile("content/" + table.name + ".json");
                            JSONObject json = new JSONObject(elementJsonString);
                            JSONArray objects = (JSONArray)json.get("objects");
                            DbElement[] elements = table.createElements(objects);
                            table.addAll(elements, false);
                        } catch (Exception e) {
                            // A failure in one table is logged and the loop continues with the
                            // next table.
                            Log.e("LTG", "failed to create static data.\ntable name: " + table.name + ", reason: " + e.getMessage());
                        }
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Example: if two tables were empty, fixContentTables runs over all 15 content
                // tables, not just those two.
                if (fixTablesCount > 0) {
                    fixContentTables(callback);
                } else {
                    callback.run();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts one background fixTable task per content table on the shared thread pool; the tasks
     * may finish in any order.
     */
    private void fixContentTables(final Runnable callback){
        // Sized to all content tables; the callback runs from the onPostExecute in which increment
        // returns true.
        final Counter counter = new Counter(contentTables.length);
        for(final DbTable<?> table: contentTables){
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Log.d("LTG", "start to fix content table: " + table.name);
                    table.fixTable(getWritableDatabase());
                    return null;
                }
                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    Log.d("LTG", "success to fix content table: " + table.name);
                    if (counter.increment()) {
                        callback.run();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Empties only the user tables; content tables keep their rows.
     */
    public void clearTables() {
        for(DbTable userTable: userTables) {
            userTable.removeAll();
        }
    }

    /**
     * Looks the name up in the keywords list built in the constructor, so only "order" and "index"
     * return true.
     */
    public boolean isKeyword(String name) {
        return keywords.contains(name);
    }

    /**
     * Calls downloadData on all 29 tables, each with a success and a failure callback that share
     * one counter.
     */
    public void downloadData(final ContentCallbacks contentCallbacks) {
        final Counter downloadCounter = new Counter(tables.length);
        for(DbTable<?> table: tables) {
            table.downloadData(new Runnable() {
                @Override
                public void run() {
                    // Success and failure both advance the same counter, so whether onDataUploaded
                    // or onDataUploadFailed fires depends only on the kind of completion that
                    // makes increment return true.
                    if (downloadCounter.increment()) {
                        contentCallbacks.onDataUploaded();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (downloadCounter.increment()) {
                        contentCallbacks.onDataUploadFailed();
                    }
                }
            });
        }
    }

    /**
     * Returns at the first table that reports new data; false only when no table does.
     */
    public boolean isNewDataDownloaded() {
        for(DbTable<?> table: tables) {
            if(table.isNewDataDownloaded()){
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes only the 14 user tables; as in downloadData, the completion that makes the counter
     * return true decides which of the two callbacks runs.
     */
    public void flush(final Runnable successCallback, final Runnable failureCallback) {
        final Counter flushCounter = new Counter(userTables.length);
        for(DbTable<?> table: userTables) {
            table.flush(new Runnable() {
                @Override
                public void run() {
                    if(flushCounter.increment()){
                        successCallback.run();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if(flushCounter.increment()){
                        failureCallback.run();
                    }
                }
            });
        }
    }

    /**
     * Calls updateData on every table, passing only a completion callback; when the counter
     * returns true, a background task repairs the user tables and refreshes user state before the
     * callback runs on the main thread.
     */
    public void updateLocalData(final Runnable callback) {
        Counter counter = new Counter(tables.length);
        for(DbTable<?> table: tables) {
            table.updateData(new Runnable() {
                @Override
                public void run() {
                    if (counter.increment()) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                // Fixes the user tables one after another on this single
                                // background thread, unlike fixContentTables, which starts a task
                                // per table.
                                for (DbTable<?> table : userTables) {
                                    Log.d("LTG", "start to fix user table: " + table.name);
                                    table.fixTable(getWritableDatabase());
                                    Log.d("LTG", "success to fix user table: " + table.name);
                                }
                                // Runs after the fix pass: clears both cached singletons, then
                                // reschedules notifications, reapplies the locale from the user's
                                // language and updates progress, in that order.
                                User.singleton.clear();
                                UserNotification.singleton.clear();
                                StudyNotification.getInstance().scheduleNotifications();
                                LtgUtilities.setLocale(UserInfo.getInstance().getLanguage());
                                UserProgress.getInstance().update();
                                return null;
                            }
                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);
                                callback.run();
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }
    }
}
