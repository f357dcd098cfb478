package com.EvmeVan;

import android.app.Activity;
import android.content.Intent;

import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.notifications.StudyNotification;
import com.EvmeVan.ui.recommendationtool.SchoolMatcherQuestionFragment;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.user.UserProgress;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import backend.ReplacementServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the replacement server, started here on a free port.
 * The app keeps singletons in static fields, which outlive a test; they are dropped first.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    protected ReplacementServer server;
    private final java.util.TimeZone zone = java.util.TimeZone.getDefault();
    private final java.util.Locale locale = java.util.Locale.getDefault();

    @Before
    public void startServer() throws Exception {
        resetApp();
        if (System.getProperty("ltg.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        // this device has no Google Play services, whose ad service the Facebook SDK asks for
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        server = new ReplacementServer(0);
        server.loadAccounts(new File("stubs/backend/accounts.json"));
        server.loadContent(new File("src/main/assets/content"));
        server.start();
        BuildConfig.SERVER_PATH = server.baseUrl();
    }

    @After
    public void stopServer() {
        server.stop();
        // a test may move the device to another time zone or language
        java.util.TimeZone.setDefault(zone);
        java.util.Locale.setDefault(locale);
    }

    /** Moves the device far east of UTC; a morning there is still the day before in UTC. */
    protected static java.util.Calendar morningFarEastOfUtc(int year, int month, int day) {
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Pacific/Kiritimati"));
        java.util.Calendar morning = java.util.Calendar.getInstance();
        morning.clear();
        morning.set(year, month, day, 8, 0);
        return morning;
    }

    static void set(Class<?> type, String field, Object value) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void resetApp() throws Exception {
        set(LtgDatabase.class, "ltgDatabase", null);
        set(LocalStorage.class, "instance", null);
        set(UserProgress.class, "userProgress", null);
        set(PointsSystem.class, "pointsSystem", null);
        set(UserInfo.class, "instance", null);
        set(UserProfileProgress.class, "instance", null);
        set(StudyNotification.class, "studyNotification", null);
        set(LtgActivity.class, "sessionDepth", null);
        User.singleton.clear();
        UserNotification.singleton.clear();
        SchoolMatcherQuestionFragment.userExtraInfoMap.clear();
        for (DbTable<?> table : LtgDatabase.contentTables) resetTable(table);
        for (DbTable<?> table : LtgDatabase.userTables) resetTable(table);
    }

    static void resetTable(DbTable<?> table) throws Exception {
        for (String name : new String[]{"downloadedElements", "downloadedDeletedIds", "downloadDate"}) {
            Field f = DbTable.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(table, null);
        }
        Field flushing = DbTable.class.getDeclaredField("flushing");
        flushing.setAccessible(true);
        flushing.set(table, false);
        Field waiting = DbTable.class.getDeclaredField("flushWaiting");
        waiting.setAccessible(true);
        ((List<?>) waiting.get(table)).clear();
    }

    /**
     * Runs the main looper, its clock keeping pace with real time, while background work goes
     * on, until the condition holds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            last = keepPace(last);
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            if (item.type >= android.util.Log.WARN && item.tag.equals("LTG") || item.throwable != null) {
                System.out.println("LOG " + item.tag + ": " + item.msg + " " + item.throwable);
            }
        }
        fail("timed out");
    }

    /** Lets pending background work and main-thread messages run for a while. */
    protected static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            last = keepPace(last);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Moves the main looper's clock on by the real time gone since last, at least 20 ms. */
    private static long keepPace(long last) {
        long now = System.currentTimeMillis();
        ShadowLooper.idleMainLooper(Math.max(20, now - last), TimeUnit.MILLISECONDS);
        return now;
    }

    /** The next activity the app started, waiting for it. */
    protected static Intent nextStarted() throws Exception {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] found = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                found[0] = app.getNextStartedActivity();
                return found[0] != null;
            }
        });
        return found[0];
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Logs the seeded user in as the log-in screen does: id, e-mail and API key. */
    protected void logIn(String email) {
        com.google.gson.JsonObject user = server.user(email);
        User local = User.singleton.get();
        local.resource_uri.set(user.get("resource_uri").getAsString());
        local.email.set(email);
        User.singleton.save();
        LocalStorage.getInstance().set("user_api_key", server.apiKey(email));
    }

    /** Seeds the content tables from the bundled files, as the first start does. */
    protected static void seedContent() throws Exception {
        final boolean[] done = {false};
        LtgDatabase.getInstance().loadStaticContent(new Runnable() {
            @Override
            public void run() {
                done[0] = true;
            }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    /** A returning user: content loaded, logged in as the seeded Dana, onboarded and tested. */
    protected void returningUser() throws Exception {
        seedContent();
        logIn("dana@prep.example");
        User user = User.singleton.get();
        user.first_name.set("Dana");
        user.is_done_onboarding.set(true);
        user.is_done_initial_test.set(true);
        user.target_test_score.set(700);
        user.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
        User.singleton.save();
        LocalStorage.getInstance().set("walkthrough_flag", true);
        UserProgress.getInstance().update(false);
    }
}
