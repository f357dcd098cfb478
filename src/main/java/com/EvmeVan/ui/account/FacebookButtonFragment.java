/*
 * Shows a button that runs the Facebook SDK login with "email" and "public_profile" read
 * permissions and then sends the resulting token to the server. The SDK result comes back through
 * onActivityResult into the CallbackManager created in onAttach. From there it reaches the
 * callback registered in initProviderButton, which stores the access token and current profile in
 * mAccessToken and mUser and calls afterFacebookLogin. That method builds the request with
 * getParams and calls the inherited authorise. onAuthorised writes a JSON response string into the
 * shared User singleton, and onAuthFailed turns error strings into messages or an email-required
 * hand-off.
 */
package com.EvmeVan.ui.account;

import com.EvmeVan.BuildConfig;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookButtonFragment extends AbsLoginFragment {

    /**
     * Created in onAttach and registered with LoginManager in initProviderButton, so onAttach must
     * run before onViewCreated (Android keeps that order); onActivityResult feeds results into it.
     */
    private CallbackManager mCallbackManager;
    private Button mLoginButton;
    /**
     * Set once per handled login in onSuccess, sent as "access_token" by getParams and passed to
     * the host activity when the server needs an email.
     */
    private String mAccessToken;
    /**
     * Profile of the login being handled; null means no result has been taken yet, so clearing it
     * reopens the gate in onSuccess.
     */
    private Profile mUser;
    /**
     * Text from the XML attribute, kept so onViewCreated can apply it once the button exists.
     */
    private String mButtonText;
    // Guards against handling the same login result more than once
    private Object mBlocker = new Object();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_facebook_button, container, false);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {

        super.onInflate(activity, attrs, savedInstanceState);

        // Only index 0 of the FacebookFragment styleable is read, as the button text.
        TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.FacebookFragment);

        CharSequence buttonText = a.getText(0);
        if (buttonText != null) {
            mButtonText = buttonText.toString();
            // For a fragment declared in XML, onInflate runs before onCreateView, so the button is
            // normally still null here and the text waits in mButtonText.
            if (!TextUtils.isEmpty(mButtonText) && mLoginButton != null)
                mLoginButton.setText(mButtonText);
        }

        // The TypedArray must be recycled after use so the framework can reuse it.
        a.recycle();

    }


    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        // The SDK must be initialised before CallbackManager and LoginManager are used below.
        if (!FacebookSdk.isInitialized())
            FacebookSdk.sdkInitialize(activity);

        mCallbackManager = CallbackManager.Factory.create();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mLoginButton = (Button) view.findViewById(R.id.facebook_fragment_button);

        if (!TextUtils.isEmpty(mButtonText))
            mLoginButton.setText(mButtonText);

        initProviderButton();


    }

    /**
     * Needs mLoginButton, which exists only after onViewCreated, so this must not be called
     * earlier.
     */
    @Override
    public void setButtonText(String s) {
        mLoginButton.setText(s);
    }

    @Override
    public void setIsSignup(boolean isSignup) {
        super.setIsSignup(isSignup);

        if (isSignup)
            setButtonText(getString(R.string.facebook_signup_button));
        else
            setButtonText(getString(R.string.facebook_login_button));
    }

    /**
     * The Facebook session is ended in both branches. The backend call depends only on the token
     * already copied into mAccessToken.
     */
    private void afterFacebookLogin() {


        // getParams returns null only when building the JSON throws, reported here as "Parsing
        // error".
        JSONObject params = getParams();

        if (params != null)
            authorise();
        else
            onLoginFailed("Parsing error", false);


        // Logging out of the SDK means the next click prompts a fresh login; the token is already
        // saved in mAccessToken.
        LoginManager.getInstance().logOut();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void initProviderButton() {

        // A fresh button setup starts with no handled profile, so the first result passes the
        // check in onSuccess.
        mUser = null;

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

                // The unsynchronised check skips repeat deliveries cheaply, and the re-check under
                // the lock lets only one delivery run afterFacebookLogin. Example: the first
                // success sets both fields, so a second delivery returns early until the click
                // listener clears mUser.
                if (mAccessToken == null || mUser == null)
                    synchronized (mBlocker) {
                        if (mAccessToken != null && mUser != null)
                            return;
                        mAccessToken = loginResult.getAccessToken().getToken();
                        // The profile may not be loaded yet and come back null; onAuthorised and
                        // onAuthFailed fetch it again when they need it.
                        mUser = Profile.getCurrentProfile();
                        afterFacebookLogin();
                    }

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {
                // The SDK's message is shown as is, always treated as a login rather than a
                // signup.
                onLoginFailed(error.getMessage(), false);
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no network the login is never started, and the error goes through
                // onAuthFailed.
                if (!LtgUtilities.isNetworkAvailable(getActivity())) {
                    onAuthFailed(getString(R.string.social_network_failed_text));
                } else {
                    // The event name depends on the inherited isSignup flag, so signup and login
                    // clicks are counted apart.
                    new AnalyticsEvent("", isSignup ? "Signup Buttons" : "Login Buttons")
                            .set("Button Type", "Facebook").send();

                    // The result returns via onActivityResult, then mCallbackManager, then the
                    // callback registered above, which a cleared mUser lets through again.
                    mUser = null;
                    LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("email", "public_profile"));
                }
            }
        });

    }


    @Override
    protected JSONObject getParams() {

        JSONObject user = new JSONObject();

        try {

            // getType gives "facebook", the backend name the server expects.
            user.put("backend", getType());
            user.put("device_uuid", LtgApp.ANDROID_UID);
            user.put("access_token", mAccessToken);


        } catch (JSONException e) {

            e.printStackTrace();
            // A null result is what afterFacebookLogin checks to report a parsing error.
            user = null;

        }

        return user;
    }


    @Override
    protected String getUrl() {
        return BuildConfig.SERVER_PATH + "socialauthentication/";
    }

    @Override
    protected User onAuthorised(String header) {

        User user = null;

        try {

            // The response must carry "user", "username" and "api_key", and "uuid" for a signup;
            // any missing key throws into the catch below, which reports the failure and returns
            // null.
            JSONObject jsonObject = new JSONObject(header);
            user = User.singleton.get();
            user.resource_uri.set(jsonObject.getString("user"));
            user.email.set(jsonObject.getString("username"));

            // The profile can still be loading; without it the names and picture wait for a sync.
            if (mUser == null)
                mUser = Profile.getCurrentProfile();
            String firstName = mUser == null || mUser.getFirstName() == null ? "" : mUser.getFirstName();
            String lastName = mUser == null || mUser.getLastName() == null ? "" : mUser.getLastName();

            user.first_name.set(firstName);
            user.last_name.set(lastName);

            // Only a new account gets its platform, creation date, device and uuid set here; an
            // existing one keeps its stored values.
            if (isSignup(header)) {
                user.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
                user.client_creation_date.set(LtgUtilities.getUtcDate());
                user.device_uuid.set(LtgApp.ANDROID_UID);
                user.uuid.set(jsonObject.getString("uuid"));
                // Nickname is the first name plus the upper-cased first letter of the last name,
                // e.g. "Ana" and "lopez" give "Ana L"; with no last name it is just "Ana".
                user.nickname.set(lastName.isEmpty() ? firstName : firstName + " " + lastName.toUpperCase().charAt(0));
                if (mUser != null)
                    downloadPicture(user);
            }

            // The user is saved before the API key is stored, so a failure reading "api_key" still
            // leaves the user fields saved.
            User.singleton.save();

            LocalStorage.getInstance().set("user_api_key", jsonObject.getString("api_key"));

        } catch (Exception e) {

            Log.e("LTG", "failed to login with " + getType() + ": " + e.getMessage());
            onLoginFailed(null, isSignup(header));
            user = null;

        }

        return user;
    }

    private void downloadPicture(User user) {

        // Asks for a 180 by 180 picture; the URI is stored as the avatar and its image is
        // prefetched into Fresco's disk cache.
        String uri = mUser.getProfilePictureUri(180, 180).toString();

        user.avatar.set(uri);
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri)).setImageType(ImageRequest.ImageType.SMALL).build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.prefetchToDiskCache(imageRequest, getActivity());

    }


    @Override
    protected void onAuthFailed(String errorMessage) {

        // "EmailMissing" means the server needs an email for this Facebook account; the user is
        // filled from the profile and the host activity is asked to collect one.
        if (errorMessage.equals("EmailMissing")) {

            // The profile may not be loaded yet, so this retries every 500 ms until it is, while
            // the fragment is still attached.
            if (mUser == null)
                mUser = Profile.getCurrentProfile();
            if (mUser == null)
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded())
                            onAuthFailed(errorMessage);
                    }
                }, 500);
            else {

                String firstName = mUser.getFirstName() == null ? "" : mUser.getFirstName();
                String lastName = mUser.getLastName() == null ? "" : mUser.getLastName();
                User user = User.singleton.get();
                user.first_name.set(firstName);
                user.last_name.set(lastName);
                user.nickname.set(mUser.getName());
                downloadPicture(user);
                User.singleton.save();
                ((UserAccountActivity) getActivity()).onFacebookEmailRequired(mUser.getId(), mAccessToken);

            }

        } else if (errorMessage.contains("already exists")) {

            // Any error text containing "already exists" is shown as the email-taken message.
            onLoginFailed(getString(R.string.email_already_exist), isSignup(errorMessage));

        } else {

            Log.e("LTG", "authorization error: " + errorMessage);
            onLoginFailed(getString(R.string.default_error), isSignup(errorMessage));

        }

    }

    @Override
    protected String getType() {
        // The enum name is lower-cased with Locale.US so the result does not depend on the device
        // language, and any underscore becomes a hyphen, so FACEBOOK gives "facebook".
        return AbsLoginFragment.LoginProviders.FACEBOOK.name().toLowerCase(Locale.US).replace("_", "-");
    }
}
