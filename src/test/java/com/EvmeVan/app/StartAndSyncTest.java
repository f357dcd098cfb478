package com.EvmeVan.app;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J1-J6: start, routing, first load, version check, sync, manual update, upgrade. */
public class StartAndSyncTest extends AppTest {

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void freshInstallGoesThroughTheWalkthroughToOnboarding() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent walkthrough = nextStarted();
        assertEquals(WalkthroughActivity.class.getName(), target(walkthrough));
        Robolectric.buildActivity(WalkthroughActivity.class, walkthrough).setup();
        assertEquals(OnBoardingMainActivity.class.getName(), target(nextStarted()));
        assertTrue(LocalStorage.getInstance().getBoolean("walkthrough_flag"));
        assertEquals(3, com.EvmeVan.db.content.Section.table.getSize());
    }

    @Test
    public void returningUserGoesToTheDashboardAndMissingContentToTheLoader() throws Exception {
        returningUser();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(DashboardActivity.class.getName(), target(nextStarted()));

        LtgDatabase.getInstance().getWritableDatabase().delete("round", null, null);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertEquals(LoaderActivity.class.getName(), target(nextStarted()));
    }

    @Test
    public void loaderSeedsDownloadsAndRoutesALoggedInUser() throws Exception {
        logIn("dana@prep.example");
        server.putContent("lesson", lesson(99, "Geometry"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoaderActivity.class).putExtra("isUserLoggedIn", true);
        Robolectric.buildActivity(LoaderActivity.class, intent).setup();
        // Dana is onboarded and tested on the server: her user row comes down and she goes on
        assertEquals(DashboardActivity.class.getName(), target(nextStarted()));
        assertNotNull(Lesson.table.getById("/api/v1/lesson/99"));
        assertTrue(User.singleton.get().is_done_onboarding.getValue());
        assertNotNull(LocalStorage.getInstance().get("last_sync_date_lesson"));
    }

    @Test
    public void loaderStillRoutesWhenTheServerIsDown() throws Exception {
        logIn("dana@prep.example");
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
        server.setVersionSupported("1.0.5", false);
        server.putContent("lesson", lesson(98, "Statistics"));
        LtgApp app = (LtgApp) RuntimeEnvironment.getApplication();
        final DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        app.setLoadData(true);
        app.onStart();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dashboard.getFragmentManager().findFragmentByTag("update version") != null;
            }
        });
        settle(300);
        assertFalse(LtgDatabase.getInstance().isNewDataDownloaded());
    }

    @Test
    public void backgroundSyncDownloadsChangesAndUploadsUnsentRows() throws Exception {
        returningUser();
        server.putContent("lesson", lesson(97, "Data Sufficiency"));
        server.deleteContent("tutor", "/api/v1/tutor/3");
        Attempt attempt = new Attempt(Question.table.getById("/api/v1/question/1"));
        attempt.source_session_uuid.set("session-1");
        attempt.duration.set(30);
        Attempt.table.add(attempt);

        final LtgApp app = (LtgApp) RuntimeEnvironment.getApplication();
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
        dashboard.updateContent(dashboard.findViewById(R.id.update_content_button));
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
        assertEquals(1, server.objects("attempt").size());
    }

    @Test
    public void failedDownloadReportsFailure() throws Exception {
        returningUser();
        BuildConfig.SERVER_PATH = "http://127.0.0.1:1/api/v1/";
        final boolean[] failed = {false};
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

    @Test
    public void upgradeFromAnOlderDatabaseKeepsTheUserAndMigratesLocalStorage() throws Exception {
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath(LtgApp.LTG_DATABASE_PATH);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, first_name TEXT, last_name TEXT, email TEXT, "
                + "resource_uri TEXT, language INTEGER, is_done_onboarding INTEGER, is_done_initial_test INTEGER, score INTEGER)");
        old.execSQL("INSERT INTO user (id, first_name, last_name, email, resource_uri, language, is_done_onboarding, is_done_initial_test, score) "
                + "VALUES (42, 'Noa', 'Bar', 'noa@prep.example', '/api/v1/user/42', 0, 1, 1, 610)");
        old.execSQL("CREATE TABLE local_storage (_id INTEGER PRIMARY KEY, key TEXT, value TEXT)");
        old.execSQL("INSERT INTO local_storage (key, value) VALUES ('walkthrough_flag', 'true'), ('diff_score', '30'), ('user_api_key', 'k1')");
        old.setVersion(7004);
        old.close();

        User user = User.singleton.get();
        assertEquals("Noa", user.first_name.getValue());
        assertEquals("NoaB", user.nickname.getValue());
        assertEquals(Integer.valueOf(610), user.score.getValue());
        assertEquals("/api/v1/user/42", user.resource_uri.getValue());
        assertTrue(LocalStorage.getInstance().getBoolean("walkthrough_flag"));
        assertEquals(Integer.valueOf(30), LocalStorage.getInstance().getInteger("diff_score", 0));
        assertEquals("k1", LocalStorage.getInstance().get("user_api_key"));
        assertEquals(0, Lesson.table.getSize());
    }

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
