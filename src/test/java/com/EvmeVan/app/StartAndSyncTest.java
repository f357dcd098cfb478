/*
 * Drives the app's start-up path end to end under Robolectric. Each test builds a screen and takes
 * the intent it started through nextStarted, then either checks that intent's target class or
 * builds the next screen from the same intent, so routing is followed one screen at a time. The
 * sync tests first change the test server's content and then wait on conditions through waitFor,
 * because downloads and uploads finish off the test thread. The upgrade tests write an
 * older-version SQLite file at the app's database path before anything opens it. They then check
 * what the migrated user row and local storage hold.
 */
package com.EvmeVan.app;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.EvmeVan.AppTest;
import com.EvmeVan.BuildConfig;
import com.EvmeVan.R;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.WalkthroughActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J1-J6: start, routing, first load, version check, sync, manual update, upgrade. */
public class StartAndSyncTest extends AppTest {

    /**
     * Returns the class name of the intent's explicit component, so it only suits intents built
     * for a named activity; an intent with no component would return null from getComponent and
     * this call would throw.
     */
    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void freshInstallGoesThroughTheWalkthroughToOnboarding() throws Exception {
        // setup drives the splash through create, start and resume, which is enough for it to
        // choose and start its next screen.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent walkthrough = nextStarted();
        assertEquals(WalkthroughActivity.class.getName(), target(walkthrough));
        // Building the walkthrough from the captured intent keeps any extras the splash put on it.
        Robolectric.buildActivity(WalkthroughActivity.class, walkthrough).setup();
        assertEquals(OnBoardingMainActivity.class.getName(), target(nextStarted()));
        // Finishing the walkthrough records this flag in local storage, and the section count
        // shows the bundled content was seeded as well, three sections in all.
        assertTrue(LocalStorage.getInstance().getBoolean("walkthrough_flag"));
        assertEquals(3, com.EvmeVan.db.content.Section.table.getSize());
    }

    @Test
    public void returningUserGoesToTheDashboardAndMissingContentToTheLoader() throws Exception {
        returningUser();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(DashboardActivity.class.getName(), target(nextStarted()));

        // With the user still present, emptying the round table is enough to send the next start
        // to the loader instead of the dashboard.
        LtgDatabase.getInstance().getWritableDatabase().delete("round", null, null);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(LoaderActivity.class.getName(), target(nextStarted()));
    }

    @Test
    public void loaderSeedsDownloadsAndRoutesALoggedInUser() throws Exception {
        logIn("dana@prep.example");
        server.putContent("lesson", lesson(99, "Geometry"));
        // The extra marks the user as logged in; the checks below show the loader then also brings
        // down that user's server row before routing.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoaderActivity.class).putExtra("isUserLoggedIn", true);
        Robolectric.buildActivity(LoaderActivity.class, intent).setup();
        // Dana is onboarded and tested on the server: her user row comes down and she goes on
        assertEquals(DashboardActivity.class.getName(), target(nextStarted()));
        // The lesson put on the server under id 99 must now be readable locally by its resource
        // URI, and the lesson sync date key must be set.
        assertNotNull(Lesson.table.getById("/api/v1/lesson/99"));
        assertTrue(User.singleton.get().is_done_onboarding.getValue());
        assertNotNull(LocalStorage.getInstance().get("last_sync_date_lesson"));
    }

    @Test
    public void loaderStillRoutesWhenTheServerIsDown() throws Exception {
        logIn("dana@prep.example");
        // With the server stopped, the loader must still finish from local data: the three seeded
        // sections are there and routing follows the local user row.
        server.stop();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoaderActivity.class).putExtra("isUserLoggedIn", true);
        Robolectric.buildActivity(LoaderActivity.class, intent).setup();
        // the local user never finished onboarding
        assertEquals(OnBoardingMainActivity.class.getName(), target(nextStarted()));
        assertEquals(3, com.EvmeVan.db.content.Section.table.getSize());
    }

    @Test
    public void unsupportedVersionShowsTheUpdateDialogAndSkipsTheSync() throws Exception {
        returningUser();
        // Marks a version as unsupported on the test server; the lesson added next is there to
        // show that nothing is downloaded while that check fails.
        server.setVersionSupported("1.0.5", false);
        server.putContent("lesson", lesson(98, "Statistics"));
        final SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The splash starts its next screen before the dialog appears, so the intent is taken now
        // and the dashboard is built from it later.
        Intent next = nextStarted();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.getFragmentManager().findFragmentByTag("update version") != null;
            }
        });
        // the dialog stays in front of the screen that follows the splash
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        // The same tagged dialog must appear again on the dashboard built from the splash's
        // intent.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dashboard.getFragmentManager().findFragmentByTag("update version") != null;
            }
        });
        // settle gives any sync that could have started time to run, so the false below means the
        // sync was skipped, not just unfinished.
        settle(300);
        assertFalse(LtgDatabase.getInstance().isNewDataDownloaded());
    }

    @Test
    public void backgroundSyncDownloadsChangesAndUploadsUnsentRows() throws Exception {
        returningUser();
        // Three changes wait for the background sync: a new lesson and a deleted tutor on the
        // server, and a local attempt that has not been uploaded.
        server.putContent("lesson", lesson(97, "Data Sufficiency"));
        server.deleteContent("tutor", "/api/v1/tutor/3");
        Attempt attempt = new Attempt(Question.table.getById("/api/v1/question/1"));
        attempt.source_session_uuid.set("session-1");
        attempt.duration.set(30);
        Attempt.table.add(attempt);

        final LtgApp app = (LtgApp) RuntimeEnvironment.getApplication();
        // The load flag is set before onStart so the start hook runs with loading enabled; the
        // wait then needs both directions, the downloaded flag and exactly one attempt on the
        // server.
        app.setLoadData(true);
        app.onStart();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return app.isDataDownloaded() && server.objects("attempt").size() == 1;
            }
        });
        assertTrue(app.isDataDownloaded());

        // J5: the dashboard's update applies what came down
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The wait below needs the button shown and its container's scale back at 1, which is when
        // the container's appearance animation has ended.
        final View button = dashboard.findViewById(R.id.update_content_button);
        final View container = dashboard.findViewById(R.id.update_content_button_container);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return button.isShown() && container.getScaleX() == 1f;
            }
        });
        // The click applies the downloaded changes; the downloaded flag clears once they are in,
        // after which the new lesson exists and the deleted tutor is gone.
        assertTrue(button.performClick());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.isDataDownloaded();
            }
        });
        assertNotNull(Lesson.table.getById("/api/v1/lesson/97"));
        assertNull(Tutor.table.getById("/api/v1/tutor/3"));

        // a second flush sends nothing new
        final boolean[] flushed = {false};
        // A second flush runs with a completion runnable and a null second argument; the
        // one-element array lets the anonymous class set a flag the test can read.
        LtgDatabase.getInstance().flush(new Runnable() {
            @Override
            public void run() {
                flushed[0] = true;
            }
        }, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flushed[0];
            }
        });
        // Still exactly one attempt on the server shows the first upload left the row marked as
        // sent.
        assertEquals(1, server.objects("attempt").size());
    }

    @Test
    public void failedDownloadReportsFailure() throws Exception {
        returningUser();
        // Points the API base at port 1 on the loopback address so the download cannot reach a
        // server and the failure callback has to fire.
        BuildConfig.SERVER_PATH = "http://127.0.0.1:1/api/v1/";
        final boolean[] failed = {false};
        // Only the failure callback records anything; the test ends once it has run, and the
        // success callback stays empty.
        LtgDatabase.getInstance().downloadData(new LtgDatabase.ContentCallbacks() {
            @Override
            public void onDataUploaded() {
            }

            @Override
            public void onDataUploadFailed() {
                failed[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return failed[0];
            }
        });
    }

    /** A database of an older version: one user row and the old local_storage table. */
    private static void oldDatabase(int version, String userColumns, String userValues) {
        // The file is written at the very path the app opens, so the app finds an existing
        // database of the older version.
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath(LtgApp.LTG_DATABASE_PATH);
        // The databases folder may not exist yet in a fresh test, and SQLite cannot create a file
        // inside a missing folder.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Nine fixed columns come first and the given ones follow; userValues must list values in
        // that order starting at id, because the insert below supplies the _id of 1 itself.
        old.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, first_name TEXT, last_name TEXT, email TEXT, "
                + "language INTEGER, is_done_onboarding INTEGER, is_done_initial_test INTEGER, score INTEGER, " + userColumns + ")");
        old.execSQL("INSERT INTO user VALUES (1, " + userValues + ")");
        old.execSQL("CREATE TABLE local_storage (_id INTEGER PRIMARY KEY, key TEXT, value TEXT)");
        // Three keys go into the old table; the upgrade tests read them back through LocalStorage
        // to show they were carried over.
        old.execSQL("INSERT INTO local_storage (key, value) VALUES ('walkthrough_flag', 'true'), ('diff_score', '30'), ('user_api_key', 'k1')");
        // The stored schema version is the starting point the app's upgrade sees when it opens
        // this file, and closing it lets the app open it on its own.
        old.setVersion(version);
        old.close();
    }

    @Test
    public void upgradeFrom7000KeepsTheUserAndMigratesLocalStorageOnTheWayToTheDashboard() throws Exception {
        // Values follow the column order: id 42, first and last name, e-mail, language 0, both
        // done flags set, score 610, then previous score 550 and target score 720 in the two extra
        // columns.
        oldDatabase(7000, "previous_gmat_score INTEGER, target_gmat_score INTEGER",
                "42, 'Noa', 'Bar', 'noa@prep.example', 0, 1, 1, 610, 550, 720");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent loader = nextStarted();
        assertEquals(LoaderActivity.class.getName(), target(loader));
        // The loader is built from the splash's intent, so the upgraded database is reached
        // through the normal start path.
        Robolectric.buildActivity(LoaderActivity.class, loader).setup();
        assertEquals(DashboardActivity.class.getName(), target(nextStarted()));

        User user = User.singleton.get();
        // The nickname is the first name followed by the first letter of the last name; the old
        // table had no nickname column, so the upgrade built it.
        assertEquals("NoaB", user.nickname.getValue());
        assertEquals(Integer.valueOf(610), user.score.getValue());
        // The old previous and target score columns land in fields with new names.
        assertEquals(Integer.valueOf(550), user.previous_test_score.getValue());
        assertEquals(Integer.valueOf(720), user.target_test_score.getValue());
        // The resource URI is built from the old numeric id, 42 giving the user path ending in
        // /42.
        assertEquals("/api/v1/user/42", user.resource_uri.getValue());
        // The value was stored as the text 30 and is read back as an integer.
        assertEquals(Integer.valueOf(30), LocalStorage.getInstance().getInteger("diff_score", 0));
        assertEquals("k1", LocalStorage.getInstance().get("user_api_key"));
    }

    @Test
    public void upgradeFrom7004UploadsTheOldProfilePicture() throws Exception {
        // Uses the server's own URI for the seeded user, so the migrated row matches a user the
        // server knows and the avatar upload can land.
        String uri = server.user("dana@prep.example").get("resource_uri").getAsString();
        // The regex keeps only the trailing number, with or without a final slash: a URI ending in
        // /user/17/ gives 17.
        final String id = uri.replaceAll(".*/([0-9]+)/?$", "$1");
        oldDatabase(7004, "resource_uri TEXT, client_creation_date TEXT", id + ", 'Dana', 'Cohen', 'dana@prep.example', 0, 1, 1, 610, '" + uri + "', '2016-05-01T10:00:00.000Z'");
        // Writes a three-byte file in the app's files folder; the test expects the upgrade to
        // upload it as the user's avatar.
        java.nio.file.Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("fb_user_profile.jpg").toPath(), new byte[]{1, 2, 3});

        // No screen is started here; reading the user singleton is this test's first use of the
        // old database.
        assertEquals("DanaC", User.singleton.get().nickname.getValue());
        assertEquals("2016-05-01T10:00:00.000Z", User.singleton.get().client_creation_date.getValue());
        final SQLiteDatabase db = LtgDatabase.getInstance().getReadableDatabase();
        final String[] avatar = new String[1];
        // The avatar column is read straight from SQL on each check because it fills in only after
        // the upload returns, later than the nickname and creation date.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.database.Cursor row = db.rawQuery("SELECT avatar FROM user", null);
                avatar[0] = row.moveToFirst() ? row.getString(0) : null;
                row.close();
                return avatar[0] != null;
            }
        });
        // Keeps the part after the last slash: a path a/b/17_x.jpg gives 17_x.jpg, which must
        // start with the user's id and an underscore.
        String name = avatar[0].substring(avatar[0].lastIndexOf('/') + 1);
        assertTrue(name.startsWith(id + "_"));
        // The server must hold the very bytes written above under that name.
        assertArrayEquals(new byte[]{1, 2, 3}, server.media(name));
        assertTrue(LocalStorage.getInstance().getBoolean("walkthrough_flag"));
    }

    /**
     * Builds a lesson in the server's JSON shape; status 6 is the value the lesson filter lets
     * through, and the order follows the id, so a higher id sorts later.
     */
    static JsonObject lesson(int id, String title) {
        JsonObject lesson = new JsonObject();
        lesson.addProperty("resource_uri", "/api/v1/lesson/" + id);
        lesson.addProperty("uuid", "l" + id);
        JsonObject titles = new JsonObject();
        titles.addProperty("english", title);
        lesson.add("title", titles);
        lesson.addProperty("status", 6);
        lesson.addProperty("order", id);
        lesson.addProperty("section", "/api/v1/section/1");
        return lesson;
    }
}
