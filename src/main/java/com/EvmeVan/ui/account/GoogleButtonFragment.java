/*
 * Signs the user in with a Google Plus account and then with the app's own server. onAttach builds
 * a GoogleApiClient, onResume connects it and onPause disconnects it. A button click sets
 * mSignInClicked; once onConnected has captured the profile in mPerson, logInWithGooglePlus
 * fetches an OAuth token off the main thread and then calls the inherited authorise(), for which
 * this class supplies getUrl, getParams and onAuthorised. Resolvable connection failures and
 * consent prompts launch an activity with RC_SIGN_IN, and onActivityResult reconnects the client
 * so the flow can resume in onConnected.
 */
package com.EvmeVan.ui.account;

import com.EvmeVan.BuildConfig;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.Locale;

import org.json.JSONObject;

public class GoogleButtonFragment extends AbsLoginFragment implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code shared by the resolution launched in onConnectionFailed and the consent intent
     * started in getAccessToken; onActivityResult reacts only to this code.
     */
    private static final int RC_SIGN_IN = 0;

    private Button mLoginButton;
    private GoogleApiClient mGoogleApiClient;
    private String mAccessToken;
    /**
     * True only while a user-started sign-in is pending: onConnected proceeds to the token only
     * when set, and onConnectionFailed shows a resolution or dialog only when set. It is cleared
     * in logInWithGooglePlus and when the resolution activity is cancelled.
     */
    private boolean mSignInClicked = false;
    /**
     * Stops a second resolution from being launched while one is on screen; onActivityResult
     * resets it.
     */
    private boolean mIntentInProgress;
    /**
     * Profile captured in onConnected; onAuthorised and downloadPicture read it, so they depend on
     * onConnected having succeeded first.
     */
    private Person mPerson;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_google_plus_button, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoginButton = (Button) view.findViewById(R.id.google_login_button_fragment);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fails early with a message instead of starting a connection that cannot succeed
                // offline.
                if(!LtgUtilities.isNetworkAvailable(getActivity())){
                    onAuthFailed(getString(R.string.social_network_failed_text));
                    return;
                }

                new AnalyticsEvent("", isSignup ? "Signup Buttons" : "Login Buttons")
                        .set("Button Type", "Google")
                        .send();

                mSignInClicked = true;
                // When the client is idle, connecting is enough, because onConnected sees the flag
                // set above and continues the login; otherwise the token is requested right away.
                if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                } else {
                    logInWithGooglePlus();
                }
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Built in onAttach so the client exists before onViewCreated wires the button and before
        // onResume connects it.
        mGoogleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RC_SIGN_IN) {
            // A cancelled result clears the pending flag, so the reconnect below does not restart
            // the login; a successful one shows the progress dialog while the reconnect runs.
            if (resultCode != getActivity().RESULT_OK) {
                mSignInClicked = false;
            } else if (mProgressDialog != null && !mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
            mIntentInProgress = false;
            // Reconnecting lets onConnected run again with the newly chosen account and, if the
            // flag is still set, continue to logInWithGooglePlus.
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.reconnect();
            }
        }

    }

    @Override
    public void setButtonText(String text) {
        mLoginButton.setText(text);
    }

    @Override
    public void setIsSignup(boolean isSignup) {
        super.setIsSignup(isSignup);

        if(isSignup) {
            setButtonText(getString(R.string.google_signup_button));
        } else {
            setButtonText(getString(R.string.google_login_button));
        }
    }

    @Override
    protected JSONObject getParams() {
        JSONObject userObject = new JSONObject();
        try {
            // Request body for the server: provider type, device id, the token from getAccessToken
            // and the account name as email. If any step throws, onLoginFailed is called but the
            // partly filled object is still returned.
            userObject.put("backend", getType());
            userObject.put("device_uuid", LtgApp.ANDROID_UID);
            userObject.put("access_token", mAccessToken);
            String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);

            userObject.put("email", accountName);
        } catch (Exception e) {
            Log.e("LTG", "can't create the user object: " + e.getMessage());
            onLoginFailed("Failed to create user object for Google plus", isSignup);
        }
        return userObject;
    }

    @Override
    protected String getUrl() {
        return BuildConfig.SERVER_PATH + "socialauthentication/";
    }

    @Override
    protected User onAuthorised(String message) {
        try {
            // The server reply must hold "user" and "username", plus "api_key" and, for a signup,
            // "uuid"; a missing key throws and leads to the failure path below.
            JSONObject jsonObject = new JSONObject(message);
            User localUser = User.singleton.get();
            localUser.resource_uri.set(jsonObject.getString("user"));
            localUser.email.set(jsonObject.getString("username"));
            // Null given or family names become empty strings so the nickname logic never sees
            // null.
            String name = mPerson.getName().getGivenName() == null ? "" : mPerson.getName().getGivenName();
            String lastName = mPerson.getName().getFamilyName() == null ? "" : mPerson.getName().getFamilyName();
            localUser.first_name.set(name);
            localUser.last_name.set(lastName);
            // Creation fields, nickname and avatar are written only for a signup; a plain login
            // updates just the identity and names.
            if (isSignup(message)) {
                localUser.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
                localUser.client_creation_date.set(LtgUtilities.getUtcDate());
                localUser.device_uuid.set(LtgApp.ANDROID_UID);
                localUser.uuid.set(jsonObject.getString("uuid"));
                // Given "Anna" and family "smith" gives "Anna S"; an empty family name gives just
                // "Anna".
                localUser.nickname.set(lastName.isEmpty() ? name : name +" "+ lastName.toUpperCase().charAt(0));
                downloadPicture(localUser);
            }
            User.singleton.save();
            LocalStorage.getInstance().set("user_api_key", jsonObject.getString("api_key"));
            return localUser;
        } catch (Exception e) {
            Log.e("LTG", "failed to login with " + LoginProviders.GOOGLE_PLUS + ": " + e.getMessage());
            // Returning null after the failure callback tells the caller no user was stored.
            onLoginFailed(null, isSignup(message));
        }
        return null;
    }

    private void downloadPicture(User localUser) {
        // The profile image URL is stored as the avatar and also prefetched into Fresco's disk
        // cache.
        String url = mPerson.getImage().getUrl();
        localUser.avatar.set(url);
        ImageRequest imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.parse(url))
                .setImageType(ImageRequest.ImageType.SMALL)
                .build();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        imagePipeline.prefetchToDiskCache(imageRequest, getActivity());
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("LTG", GooglePlayServicesUtil.getErrorString(connectionResult.getErrorCode()));

        // A resolution is started only for a user-initiated attempt, with none already showing,
        // when the result offers one. If launching it throws, the flag is reset and a fresh
        // connect is tried.
        if (!mIntentInProgress && mSignInClicked && connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), RC_SIGN_IN);
                mIntentInProgress = true;
            } catch (IntentSender.SendIntentException e) {
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        } else if (connectionResult.getErrorCode() != 4 && mSignInClicked) {
            showFailedDialog(getErrorMessage(), isSignup);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            // A null profile leaves the flow idle; otherwise the profile is stored and the default
            // account cleared before the login continues.
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                mPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                if (mSignInClicked) {
                    logInWithGooglePlus();
                }
            }
        } catch (Exception e) {
            Log.d("LTG", "can't get user profile info from the google plus: " + e.getMessage());
            onLoginFailed(null, isSignup);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is simply reopened; the callbacks above resume the flow.
        mGoogleApiClient.connect();
    }

    private void logInWithGooglePlus() {
        // Cleared before the token request so a later onConnected does not start a second login.
        mSignInClicked = false;
        getAccessToken(new LtgUtilities.LtgCallback() {
            public void done() {
                authorise();
            }
        });
    }

    private void getAccessToken(final LtgUtilities.LtgCallback callback) {
        // GoogleAuthUtil.getToken blocks, so it runs in doInBackground and the result is handled
        // on the main thread in onPostExecute.
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String token = null;
                try {

                    Bundle appActivities = new Bundle();
                    appActivities.putString(GoogleAuthUtil.KEY_REQUEST_VISIBLE_ACTIVITIES, "");

                    final String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                    // The token request uses the "oauth2:" prefix followed by space-separated
                    // scopes: the Plus login scope and the email-read scope.
                    final String scopes = "oauth2:" + Plus.SCOPE_PLUS_LOGIN + " https://www.googleapis.com/auth/plus.profile.emails.read";
                    token = GoogleAuthUtil.getToken(getActivity().getApplicationContext(), accountName, scopes, appActivities);

                } catch (UserRecoverableAuthException e) {
                    // The user must grant consent first: the prompt is launched with RC_SIGN_IN,
                    // the pending flag is set again and the "wait" marker keeps onPostExecute from
                    // failing or proceeding.
                    mSignInClicked = true;
                    getActivity().startActivityForResult(e.getIntent(), RC_SIGN_IN);
                    // the user must first grant access; login resumes from onActivityResult
                    token = "wait";
                } catch (Exception e) {
                }
                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                super.onPostExecute(token);
                // Three outcomes: null fails the login, "wait" does nothing until the consent
                // result arrives, and any other value is stored and passed on to authorise()
                // through the callback.
                if (token == null) {
                    onLoginFailed(null, isSignup);
                } else {
                    if (!token.equals("wait")) {
                        mAccessToken = token;
                        callback.done();
                    }
                }
            }

        }.execute();
    }

    @Override
    protected void onAuthFailed(String message) {
        // Ignored once the fragment is detached, since getString and the button need it attached;
        // otherwise the button is re-enabled and the message chooses the error text.
        if (isAdded()) {
            mLoginButton.setEnabled(true);
            if (message.equals("EmailMissing")) {
                onLoginFailed(null, isSignup(message));
            } else if (message.contains("already exists")) {
                onLoginFailed(getString(R.string.email_already_exist), isSignup(message));
            } else {
                Log.e("LTG", "authorization error: " + message);
                onLoginFailed(getString(R.string.default_error), isSignup(message));
            }
        }
    }

    @Override
    protected String getType() {
        // GOOGLE_PLUS becomes "google_plus" and then "google-plus", the value sent as "backend".
        return LoginProviders.GOOGLE_PLUS.name().toLowerCase(Locale.US).replace("_", "-");
    }
}
