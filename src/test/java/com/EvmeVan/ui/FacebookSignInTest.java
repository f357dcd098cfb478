/*
 * Tests sign-in through UserAccountActivity by playing the Facebook SDK's part. The button click
 * starts the login activity, then a LoginClient result carrying a built AccessToken is delivered
 * back through receiveResult. The test server maps registered social tokens to users. A known
 * token logs straight in, while an unknown one makes the app ask for an e-mail before sign-up.
 * User.singleton, LocalStorage and PointsAudit are read to check what was stored.
 */
package com.EvmeVan.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.EvmeVan.AppTest;
import com.EvmeVan.R;
import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.account.UserAccountActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Profile;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** J15: Facebook sign-in and sign-up, with the e-mail form when the server has none. */
public class FacebookSignInTest extends AppTest {

    /**
     * Builds the same named profile for any id; only the id and the link vary.
     */
    private static Profile maya(String facebookId) {
        return new Profile(facebookId, "Maya", null, "Stone", "Maya Stone", Uri.parse("https://facebook.example/" + facebookId));
    }

    /**
     * Taps the Facebook button; the SDK answers with a token for the user, as Facebook would,
     * with the user's profile loaded by then or not.
     */
    private void signInWithFacebook(Activity activity, String token, String facebookId, boolean profileLoaded) throws Exception {
        // Setting or clearing the current profile before the click decides whether the app finds
        // it loaded.
        Profile.setCurrentProfile(profileLoaded ? maya(facebookId) : null);
        activity.findViewById(R.id.facebook_fragment_button).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The login intent is kept so the result can later be delivered as its answer.
        Intent login = shadow.getNextStartedActivityForResult().intent;
        // Drains any other started activities so they are not taken later for the app's next
        // screen.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the SDK's own screen, which the answer below stands for
        }

        // getPendingLoginRequest is not public, so it is reached as a declared method made
        // accessible.
        Object request = method(LoginManager.class, "getPendingLoginRequest").invoke(LoginManager.getInstance());
        // The token is valid for one hour (3600000 ms) and grants email and public_profile.
        AccessToken accessToken = new AccessToken(token, "100000000000000", facebookId, Arrays.asList("email", "public_profile"),
                null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3600000), new Date());
        // LoginClient.Result and its createTokenResult factory are reached by reflection to build
        // the result the SDK reads back from the login screen.
        Class<?> resultClass = Class.forName("com.facebook.login.LoginClient$Result");
        Method create = resultClass.getDeclaredMethod("createTokenResult", Class.forName("com.facebook.login.LoginClient$Request"), AccessToken.class);
        create.setAccessible(true);
        Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) create.invoke(null, request, accessToken));
        // Delivers the result with RESULT_OK as the answer to the login intent.
        shadow.receiveResult(login, Activity.RESULT_OK, data);
    }

    /**
     * Only finds methods with no parameters, since getDeclaredMethod is given no parameter types.
     */
    private static Method method(Class<?> type, String name) throws Exception {
        Method method = type.getDeclaredMethod(name);
        method.setAccessible(true);
        return method;
    }

    @Test
    public void knownFacebookUserLogsIn() throws Exception {
        seedContent();
        // The server is told that this token belongs to this Facebook id and e-mail.
        server.registerSocialToken("fb-token-lee", "fb-1001", "lee@prep.example");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class).putExtra("extra_is_login_tab", true);
        UserAccountActivity activity = Robolectric.buildActivity(UserAccountActivity.class, intent).setup().get();
        // the first try fails at the server, and the user taps again
        com.EvmeVan.BuildConfig.SERVER_PATH = "http://127.0.0.1:1/api/v1/";
        signInWithFacebook(activity, "fb-token-lee", "fb-1001", true);
        settle(1000);
        com.EvmeVan.BuildConfig.SERVER_PATH = server.baseUrl();
        signInWithFacebook(activity, "fb-token-lee", "fb-1001", true);
        // The second try opens LoaderActivity and stores the user's e-mail and API key.
        assertEquals(LoaderActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("lee@prep.example", User.singleton.get().email.getValue());
        assertEquals(server.apiKey("lee@prep.example"), LocalStorage.getInstance().get("user_api_key"));
        // Logging in awards no points, so no audit row exists.
        assertEquals(0, PointsAudit.table.getSize());
    }

    @Test
    public void signUpWithoutAnEmailAsksForOneAndChecksIt() throws Exception {
        seedContent();
        org.robolectric.android.controller.ActivityController<UserAccountActivity> controller = Robolectric.buildActivity(UserAccountActivity.class).setup();
        // the profile loads only after the server asks for the e-mail
        signInWithFacebook(controller.get(), "fb-token-new", "fb-2002", false);
        // settle lets the server's request for an e-mail arrive before the profile appears.
        settle(600);
        Profile.setCurrentProfile(maya("fb-2002"));
        settle(1000);
        // the form survives the screen being recreated, token and all
        controller.recreate();
        UserAccountActivity activity = controller.get();
        settle(300);
        EditText email = (EditText) activity.findViewById(R.id.email_address);
        assertNotNull(email);
        assertEquals("Maya", User.singleton.get().first_name.getValue());

        email.setText("maya@");
        email.requestFocus();
        // Losing focus with an incomplete address shows valid_email_error on the field.
        email.clearFocus();
        assertEquals(activity.getString(R.string.valid_email_error), String.valueOf(email.getError()));

        email.setText("maya@prep.example");
        // Submitting a valid address creates the user on the server and opens LoaderActivity.
        activity.findViewById(R.id.submit_button).performClick();
        assertEquals(LoaderActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNotNull(server.user("maya@prep.example"));
        // The nickname is the profile's full name, and sign-up leaves one audit row, unlike the
        // login case.
        assertEquals("Maya Stone", User.singleton.get().nickname.getValue());
        assertEquals(1, PointsAudit.table.getSize());
    }
}
