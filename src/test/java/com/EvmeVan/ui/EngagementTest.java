/*
 * Exercises the app's engagement features against the test server under Robolectric. These are
 * points awards with signed audit tokens and the dashboard counter, weekly study reminders through
 * the alarm manager, and the rate and share screens. They also include the popup rotation counted
 * by practice sessions, the about screen, tutor contact, the touchdown form and avatar upload.
 * Every test but the GMT one starts from returningUser() and drives activities built by
 * Robolectric. Server state is polled with waitFor, or time is let pass with settle, and local
 * tables and singletons such as PointsAudit and User.singleton are read back to check what was
 * stored.
 */
package com.EvmeVan.ui;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.AppTest;
import com.EvmeVan.R;
import com.EvmeVan.comm.ImageUploader;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.Tutor;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.db.user.UserTutorConnection;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.ui.flatpages.AboutusActivity;
import com.EvmeVan.ui.flatpages.RateUsActivity;
import com.EvmeVan.ui.flatpages.ShareUsActivity;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.main.ProfileActivity;
import com.EvmeVan.ui.notifications.LocalNotificationsReceiver;
import com.EvmeVan.ui.notifications.NotificationsActivity;
import com.EvmeVan.ui.notifications.StudyNotification;
import com.EvmeVan.ui.touchdown.TouchDownActivity;
import com.EvmeVan.ui.tutors.TutorListActivity;
import com.EvmeVan.ui.view.RateDialog;
import com.EvmeVan.ui.view.ShareDialog;
import com.EvmeVan.ui.view.TopSchoolsDialog;
import com.EvmeVan.user.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J41-J51: points, reminders, rate and share, popups, about us, tutors, touchdown, avatar. */
public class EngagementTest extends AppTest {

    /**
     * Reads the points configured for an event by querying the PointsEvent table on its event
     * field with the enum's ordinal and taking the first row, so the tests follow whatever the
     * seeded table holds instead of fixed numbers.
     */
    private static int points(PointsEvent.PointsEvents event) {
        return PointsEvent.table.getBy(PointsEvent.table.getFields().event, event.ordinal()).get(0).points.getValue();
    }

    @Test
    public void pointsAreSignedShownAndSentAndTheNewUserAwardComesOnce() throws Exception {
        returningUser();
        // After a returning user is set up, one update is expected to yield exactly the new-user
        // award.
        PointsSystem.getInstance().update();
        assertEquals(points(PointsEvent.PointsEvents.NEW_USER_EVENT), PointsSystem.getInstance().getTotalPoints());
        PointsSystem.getInstance().addPointsEvent(PointsEvent.PointsEvents.RATING_EVENT, null);
        final int total = points(PointsEvent.PointsEvents.NEW_USER_EVENT) + points(PointsEvent.PointsEvents.RATING_EVENT);
        assertEquals(total, PointsSystem.getInstance().getTotalPoints());
        // The second stored audit row, after the new-user row at index 0, is expected to be the
        // rating award.
        PointsAudit audit = PointsAudit.table.getAll().get(1);
        // The token must split on dots into exactly three parts, header, payload and signature.
        String[] token = audit.token.getValue().split("\\.");
        assertEquals(3, token.length);
        // The signature is checked by recomputing HMAC-SHA256 over "header.payload" and comparing
        // the raw bytes with the base64url-decoded third part.
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec("YOUR_JWT_SIGNING_KEY".getBytes(), "HmacSHA256"));
        assertArrayEquals(mac.doFinal((token[0] + "." + token[1]).getBytes()), Base64.getUrlDecoder().decode(token[2]));
        // Polls until the server holds the summed total for the user and both audit rows.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.points("dana@prep.example") == total && server.objects("pointsaudit").size() == 2;
            }
        });

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView shown = (TextView) dashboard.getActionBar().getCustomView().findViewById(R.id.user_points);
        // Commas are stripped because the shown total may carry thousands grouping, as in 1,234.
        assertEquals(String.valueOf(total), shown.getText().toString().replace(",", ""));
        // Tapping the action bar's custom view is expected to open an alert dialog.
        dashboard.getActionBar().getCustomView().performClick();
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // the count runs up from the shown total, which a German device groups with dots
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        android.content.ContentValues more = new android.content.ContentValues();
        more.put("points", 700);
        // A null where clause sets every pointsevent row to 700, so the new-user and rating awards
        // give 2 × 700 = 1400, shown with German grouping as "1.400".
        LtgDatabase.getInstance().getWritableDatabase().update("pointsevent", more, null, null);
        PointsSystem.getInstance().update();
        // The text is asserted right after this call with no wait, so the false form must set it
        // at once.
        dashboard.updateUserPoints(false);
        assertEquals("1.400", shown.getText().toString());
        more.put("points", 800);
        LtgDatabase.getInstance().getWritableDatabase().update("pointsevent", more, null, null);
        PointsSystem.getInstance().update();
        // The two-argument form counts up from the shown value; settle(3000) lets it run from
        // 1.400 to 2 × 800 = 1.600.
        dashboard.updateUserPoints(true, false);
        settle(3000);
        assertEquals("1.600", shown.getText().toString());

        // an award worth nothing leaves the total at zero without being given again
        android.content.ContentValues none = new android.content.ContentValues();
        none.put("points", 0);
        // Every award is set to 0; the following update must add no audit row, so the count stays
        // at the two from before.
        LtgDatabase.getInstance().getWritableDatabase().update("pointsevent", none, null, null);
        PointsSystem.getInstance().update();
        assertEquals(2, PointsAudit.table.getSize());
    }

    @Test
    public void remindersAreSetPerChosenDayAndShowTheirNotification() throws Exception {
        returningUser();
        UserNotification settings = UserNotification.singleton.get();
        // New settings start with all seven days on.
        assertEquals(7, settings.getDaysWithNotification().size());
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // Each click toggles a day off, leaving only Tuesday and Thursday chosen.
        for (int day : new int[]{R.id.sunday, R.id.monday, R.id.wednesday, R.id.friday, R.id.saturday}) {
            screen.findViewById(day).performClick();
        }
        assertTrue(screen.findViewById(R.id.save_button).isEnabled());
        screen.save(null);
        // Clearing the cached singleton makes get() load again, which proves the choice was stored
        // and not just held in memory.
        UserNotification.singleton.clear();
        assertEquals(Arrays.asList(Calendar.TUESDAY, Calendar.THURSDAY), UserNotification.singleton.get().getDaysWithNotification());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // One alarm is set per chosen day, so two days give two alarms.
        assertEquals(2, alarms.getScheduledAlarms().size());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<com.google.gson.JsonObject> stored = server.objects("usernotification");
                // The server is expected to hold one settings object with Monday off and Tuesday
                // on.
                return stored.size() == 1 && !stored.get(0).get("monday").getAsBoolean() && stored.get(0).get("tuesday").getAsBoolean();
            }
        });

        // the alarm fires: its notification is posted and the reminders are set again
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        // Hands the alarm's saved intent straight to the receiver, as the system would when it
        // fires.
        new LocalNotificationsReceiver().onReceive(RuntimeEnvironment.getApplication(), fired);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted, and its text is the study_notification string.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.study_notification),
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        // no day chosen: no reminder at all
        for (int day : new int[]{R.id.tuesday, R.id.thursday}) screen.findViewById(day).performClick();
        screen.save(null);
        // Unticking the last two days and saving leaves no scheduled alarm.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void reminderTimeIsStoredInGmt() throws Exception {
        // The default zone is changed before the settings are built, so the new object sees GMT+3.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+03:00"));
        UserNotification settings = new UserNotification();
        // 16:00 in GMT+3 is stored as 13:00
        assertEquals(Integer.valueOf(13), settings.hour.getValue());
        // Scheduling Monday 13:00 only has to run without throwing.
        StudyNotification.getInstance().schedule(Calendar.MONDAY, 13, 0);
    }

    @Test
    public void rateAndShareUsGiveTheirPointsOnce() throws Exception {
        returningUser();
        RateUsActivity rate = Robolectric.buildActivity(RateUsActivity.class).setup().get();
        rate.goRateUs(null);
        assertTrue(shadowOf(rate).getNextStartedActivity().getData().toString().startsWith("market://details?id="));
        assertTrue(User.singleton.get().is_rate_us.getValue());
        // A fresh rate screen for a user who has rated shows its button disabled.
        org.robolectric.android.controller.ActivityController<RateUsActivity> controller = Robolectric.buildActivity(RateUsActivity.class).setup();
        assertFalse(controller.get().findViewById(R.id.rate_button).isEnabled());

        org.robolectric.android.controller.ActivityController<ShareUsActivity> shareController = Robolectric.buildActivity(ShareUsActivity.class).setup();
        ShareUsActivity share = shareController.get();
        share.goShareUs(null);
        // Sharing goes through a chooser intent rather than one fixed app.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(share).getNextStartedActivity().getAction());
        // the user shares in another app and comes back
        shareController.pause().stop().restart().start().resume();
        // On return the success banner is visible and the user is marked as having shared.
        assertEquals(android.view.View.VISIBLE, share.findViewById(R.id.share_us_success).getVisibility());
        assertTrue(User.singleton.get().is_share.getValue());
        // A second share and return must not award points again.
        share.goShareUs(null);
        shareController.pause().stop().restart().start().resume();
        // Counts audit rows for rating or sharing; exactly 2 proves each was awarded once, though
        // sharing ran twice.
        int awards = 0;
        for (PointsAudit audit : PointsAudit.table.getAll()) {
            int event = audit.event.get().event.getValue();
            if (event == PointsEvent.PointsEvents.RATING_EVENT.ordinal() || event == PointsEvent.PointsEvents.SHARING_EVENT.ordinal()) awards++;
        }
        assertEquals(2, awards);
    }

    @Test
    public void popupsComeEveryThirdPracticeRateThenShareThenTopSchools() throws Exception {
        returningUser();
        UserInfo info = UserInfo.getInstance();
        // After initPopups only every third call to needToShowPopup returns true: false, false,
        // true.
        info.initPopups();
        assertFalse(info.needToShowPopup());
        assertFalse(info.needToShowPopup());
        assertTrue(info.needToShowPopup());
        org.robolectric.android.controller.ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity host = controller.get();
        // The popup is added under the tag "popup", and the first in the rotation is the rate
        // dialog.
        info.showPopup(host.getFragmentManager());
        settle(200);
        RateDialog rate = (RateDialog) host.getFragmentManager().findFragmentByTag("popup");
        // the user rates in the store and comes back to be thanked
        rate.getView().findViewById(R.id.submit_button).performClick();
        assertTrue(shadowOf(host).getNextStartedActivity().getData().toString().startsWith("market://"));
        // Pausing and resuming models the return from the store, after which a fragment tagged
        // "thanks" appears.
        controller.pause().resume();
        settle(200);
        assertTrue(host.getFragmentManager().findFragmentByTag("thanks") != null);

        // The next third practice brings the share dialog.
        assertTrue(popupAfterThree(info, host) instanceof ShareDialog);
        // Marking the user as shared moves the rotation on to top schools.
        User.singleton.get().is_share.set(true);
        // Pausing the Choreographer holds frame callbacks, so the dialog's picture cannot advance
        // before it is closed.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        TopSchoolsDialog topSchools = (TopSchoolsDialog) popupAfterThree(info, host);
        // closed before the first stage of its picture is over
        topSchools.getView().findViewById(R.id.x_close).performClick();
        // Lets any pending delays of the closed dialog run out without a crash.
        settle(1200);
        // Once the user has a school, a third practice no longer asks for a popup.
        UserSchool.table.add(new UserSchool(1, com.EvmeVan.db.content.School.table.getById("/api/v1/school/1")));
        info.needToShowPopup();
        info.needToShowPopup();
        assertFalse(info.needToShowPopup());
    }

    /**
     * Removes any existing popup with commitNow so the new one can be found under the same tag,
     * counts three practices and asserts that the third asks for a popup. It then shows the popup
     * and idles the main looper so the fragment transaction runs before the lookup.
     */
    private static Object popupAfterThree(UserInfo info, DashboardActivity host) throws Exception {
        if (host.getFragmentManager().findFragmentByTag("popup") != null) {
            host.getFragmentManager().beginTransaction().remove(host.getFragmentManager().findFragmentByTag("popup")).commitNow();
        }
        info.needToShowPopup();
        info.needToShowPopup();
        assertTrue(info.needToShowPopup());
        info.showPopup(host.getFragmentManager());
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return host.getFragmentManager().findFragmentByTag("popup");
    }

    @Test
    public void aboutUsShowsTheVersionAndMailsUs() throws Exception {
        returningUser();
        AboutusActivity about = Robolectric.buildActivity(AboutusActivity.class).setup().get();
        // The version view is expected to contain the app's version name.
        assertTrue(((TextView) about.findViewById(R.id.version)).getText().toString().contains("1.0.5"));
        about.openMail(null);
        // openMail starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void tutorsAreListedAndContactedThroughTheServer() throws Exception {
        returningUser();
        TutorListActivity list = Robolectric.buildActivity(TutorListActivity.class).setup().get();
        ListView tutors = (ListView) list.findViewById(R.id.tutor_list);
        // Three tutors are listed, featured ones first and then by score.
        assertEquals(3, tutors.getAdapter().getCount());
        // featured first, then by score
        assertEquals("Dana", ((Tutor) tutors.getAdapter().getItem(0)).first_name.getValue());
        assertEquals("Omar", ((Tutor) tutors.getAdapter().getItem(1)).first_name.getValue());
        // Clicks position 1, the second tutor, with a null view and id 1.
        tutors.performItemClick(null, 1, 1);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog sends the contact request, which ends in one UserTutorConnection
        // row.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserTutorConnection.table.getSize() == 1;
            }
        });
        // The second field of the first contact the server recorded is expected to be "3".
        assertEquals("3", server.tutorContacts().get(0)[1]);
        // tutor_contacted is stored as the string "true", not a boolean.
        assertEquals("true", User.singleton.get().tutor_contacted.getValue());
    }

    @Test
    public void touchdownFormChecksItsFieldsAndIsSent() throws Exception {
        returningUser();
        TouchDownActivity form = Robolectric.buildActivity(TouchDownActivity.class).setup().get();
        // Sending the empty form must send nothing; settle gives any request time to arrive before
        // the check.
        form.send(form.findViewById(R.id.send_button));
        settle(300);
        assertTrue(server.touchdownRequests().isEmpty());
        ((EditText) form.findViewById(R.id.last_name)).setText("Cohen");
        ((EditText) form.findViewById(R.id.phone)).setText("+972 50 000 0000");
        ((EditText) form.findViewById(R.id.wechat)).setText("dana_c");
        // With last name, phone and WeChat filled in, one request reaches the server.
        form.send(form.findViewById(R.id.send_button));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.touchdownRequests().size() == 1;
            }
        });
        assertEquals("dana_c", server.touchdownRequests().get(0).get("wechat_account").getAsString());
        // The first name comes from the signed-in user, since this test types none.
        assertEquals("Dana", server.touchdownRequests().get(0).get("first_name").getAsString());
    }

    /**
     * changePhoto starts a picker, and receiveResult answers it with RESULT_OK and a file Uri for
     * the given photo.
     */
    private static void pickPhoto(ProfileActivity profile, File photo) {
        profile.changePhoto(null);
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(photo)));
    }

    @Test
    public void avatarIsUploadedWithItsSignature() throws Exception {
        returningUser();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes 7 bytes starting with the PNG signature, so the server copy can be checked by
            // length.
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // the picture is picked as a file link, which the content resolver gives no type for
        pickPhoto(profile, photo);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return User.singleton.get().avatar.getValue() != null;
            }
        });
        String url = User.singleton.get().avatar.getValue();
        // The stored name is the URL's last path segment; it must end in .png and hold all 7
        // bytes, while an unknown name returns null.
        String name = url.substring(url.lastIndexOf('/') + 1);
        assertTrue(name.endsWith(".png"));
        assertEquals(7, server.media(name).length);
        assertNull(server.media("other.png"));

        // an upload canceled while its signature is asked for is dropped, and the next one goes on
        final int[] results = new int[2];
        ImageUploader.getInstance().upload(photo, new ImageUploader.ImageUploadListener() {
            public void onSuccess(String photoUrl) { results[0]++; }
            public void onFailed(Exception e) { results[0]++; }
        });
        // Cancel comes right after the first upload starts, while its signature is still being
        // asked for.
        ImageUploader.getInstance().cancel();
        ImageUploader.getInstance().upload(photo, new ImageUploader.ImageUploadListener() {
            public void onSuccess(String photoUrl) { results[1]++; }
            public void onFailed(Exception e) { results[1] += 10; }
        });
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return results[1] > 0;
            }
        });
        // Gives the canceled upload time to call back, had it gone on, before asserting it never
        // did.
        settle(1000);
        assertEquals(0, results[0]);
        assertEquals(1, results[1]);

        // the server refuses the signature for a user it doesn't know: the user is told
        User.singleton.get().resource_uri.set("/api/v1/user/999");
        pickPhoto(profile, photo);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return profile.getString(R.string.default_error).equals(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
            }
        });
    }
}
