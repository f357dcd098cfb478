/*
 * Walks the account screen through e-mail log-in, field checks, password reset and Google sign-in
 * against the test server. It checks what each step leaves in local storage, in the user singleton
 * and on the server. Each test opens UserAccountActivity on one tab, drives its views by id, and
 * then follows the intent it starts or the dialog it shows; steps that wait on the server go
 * through waitFor.
 */
package com.EvmeVan.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.EvmeVan.AppTest;
import com.EvmeVan.R;
import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.ui.account.ChangePasswordFragment;
import com.EvmeVan.ui.account.UserAccountActivity;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J13-J16: e-mail log-in, forgot password, Facebook and Google sign-in through the server. */
public class AccountTest extends AppTest {

    /**
     * Only the login tab is marked by the extra; false leaves the intent without it, so the
     * activity opens on its default tab.
     */
    private UserAccountActivity open(boolean loginTab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class);
        if (loginTab) intent.putExtra("extra_is_login_tab", true);
        return Robolectric.buildActivity(UserAccountActivity.class, intent).setup().get();
    }

    private static String dialogMessage() throws Exception {
        // The array keeps the dialog found inside the condition so it can be used after the wait.
        final AlertDialog[] dialog = new AlertDialog[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                dialog[0] = ShadowAlertDialog.getLatestAlertDialog();
                // the loading dialog shows first, until the server answers
                return dialog[0] != null && dialog[0].isShowing() && !(dialog[0] instanceof android.app.ProgressDialog);
            }
        });
        // getMessage returns a CharSequence, turned into a String so it compares with a string
        // resource.
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog[0]).getMessage());
    }

    @Test
    public void emailLogInStoresTheKeyAndGoesToTheLoader() throws Exception {
        UserAccountActivity activity = open(true);
        ((EditText) activity.findViewById(R.id.email_address)).setText("dana@prep.example");
        ((EditText) activity.findViewById(R.id.password)).setText("secret1");
        // After the click the loader starts with the logged-in extra, and the stored API key and
        // user URI must match what the server holds for that account.
        activity.findViewById(R.id.submit_button).performClick();
        Intent next = nextStarted();
        assertEquals(LoaderActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isUserLoggedIn", false));
        assertEquals(server.apiKey("dana@prep.example"), LocalStorage.getInstance().get("user_api_key"));
        assertEquals(server.user("dana@prep.example").get("resource_uri").getAsString(), User.singleton.get().resource_uri.getValue());
    }

    @Test
    public void logInChecksTheFieldsAndShowsTheServersRefusal() throws Exception {
        UserAccountActivity activity = open(true);
        EditText email = (EditText) activity.findViewById(R.id.email_address);
        EditText password = (EditText) activity.findViewById(R.id.password);
        email.requestFocus();
        email.setText("dana@");
        // Validation runs when a field loses focus: moving focus to the password checks the
        // half-typed address and sets its error.
        password.requestFocus();
        assertEquals(activity.getString(R.string.valid_email_error), String.valueOf(email.getError()));
        password.setText("abc");
        // Moving focus back checks the password; three characters fall under the minimum of 5
        // passed to the message.
        email.requestFocus();
        assertEquals(activity.getString(R.string.minimum_error_message, 5), String.valueOf(password.getError()));

        // show password keeps a text input
        ((CheckBox) activity.findViewById(R.id.password_eye)).setChecked(true);
        // Masking with TYPE_MASK_CLASS keeps only the class bits, so variation flags do not affect
        // the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);

        email.setText("dana@prep.example");
        password.setText("wrong-password");
        // A refused log-in shows the error in a dialog and leaves no API key behind.
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals(activity.getString(R.string.error_login), dialogMessage());
        assertNull(LocalStorage.getInstance().get("user_api_key"));
    }

    @Test
    public void forgotPasswordAsksTheServerThenShowsTheMailNotice() throws Exception {
        UserAccountActivity activity = open(true);
        EditText email = (EditText) activity.findViewById(R.id.email_address);
        email.setText("lee@prep.example");
        // The reset screen reuses the email field id and is filled with the address typed on the
        // login tab.
        activity.findViewById(R.id.forgot_password).performClick();
        settle(100);
        EditText forgotEmail = (EditText) activity.findViewById(R.id.email_address);
        assertEquals("lee@prep.example", forgotEmail.getText().toString());
        // leaving an empty field is checked, not a crash
        forgotEmail.setText("");
        forgotEmail.requestFocus();
        // Taking focus and clearing it triggers the same leave-field check, which must set an
        // error on the empty field.
        forgotEmail.clearFocus();
        assertNotNull(forgotEmail.getError());

        forgotEmail.setText("lee@prep.example");
        activity.findViewById(R.id.submit_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Exactly one reset request for that address must reach the server before the
                // screen changes.
                return server.resetRequests("lee@prep.example") == 1;
            }
        });
        // A final copy is needed so the anonymous class below can use the activity.
        final UserAccountActivity host = activity;
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The reset flow ends with ChangePasswordFragment in the center container.
                return host.getSupportFragmentManager().findFragmentById(R.id.center_container) instanceof ChangePasswordFragment;
            }
        });
        // The first name comes from the server's answer, and the message names the address the
        // mail went to.
        assertEquals("Lee", User.singleton.get().first_name.getValue());
        assertTrue(((TextView) activity.findViewById(R.id.message)).getText().toString().contains("lee@prep.example"));
    }

    @Test
    public void googleSignUpCreatesTheUserWithPointsAndReminders() throws Exception {
        seedContent();
        // Registers the Google account, its profile and its token for the sign-in to read, for an
        // address the server does not know yet.
        Plus.signIn("new.user@gmail.example", new Person("Noa", "Levi", "https://images.example/noa.png"));
        GoogleAuthUtil.grantToken("new.user@gmail.example", "google-token-1");
        UserAccountActivity activity = open(false);
        // The click signs up: the server gains the user, the loader starts and the local user
        // takes the profile's first name.
        activity.findViewById(R.id.google_login_button_fragment).performClick();
        Intent next = nextStarted();
        assertEquals(LoaderActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(server.user("new.user@gmail.example"));
        User user = User.singleton.get();
        assertEquals("Noa", user.first_name.getValue());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The notification row gets its server URI later than the user, so the test waits
                // for it before reading points.
                return UserNotification.singleton.get().resource_uri.getValue() != null;
            }
        });
        PointsAudit award = PointsAudit.table.getAll().get(0);
        // The first points row must be the new-user award, compared by its enum ordinal.
        assertEquals(PointsEvent.PointsEvents.NEW_USER_EVENT.ordinal(), (int) award.event.get().event.getValue());
    }

    @Test
    public void googleSignInOfAKnownUserIsNotASignUp() throws Exception {
        // The same Google steps for an address the server already has.
        Plus.signIn("dana@prep.example", new Person("Dana", "Cohen", null));
        GoogleAuthUtil.grantToken("dana@prep.example", "google-token-2");
        UserAccountActivity activity = open(true);
        activity.findViewById(R.id.google_login_button_fragment).performClick();
        nextStarted();
        assertEquals("dana@prep.example", User.singleton.get().email.getValue());
        // No points audit rows shows the known user got no sign-up award.
        assertEquals(0, PointsAudit.table.getSize());
        assertFalse(server.user("dana@prep.example") == null);
    }
}
