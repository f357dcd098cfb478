/*
 * Asks the user for an email address and sends it to the server with a Facebook access token.
 * newInstance puts the Facebook user ID and token into the arguments, and onViewCreated restores
 * them from saved state or from those arguments. The submit button calls the inherited authorise
 * directly, because initProviderButton is overridden and registers no Facebook login callback. A
 * regular expression checks the form, onAuthorised stores the new user with the typed email, and
 * onAuthFailed shows the first error listed under "email".
 */
package com.EvmeVan.ui.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import org.json.JSONObject;

public class FacebookEmailFragment extends FacebookButtonFragment {

    public static final String EXTRA_FACEBOOK_ID = "extra_facebook_id";
    public static final String EXTRA_FACEBOOK_ACCESS_TOKEN = "extra_facebook_access_token";
    private static final String EMAIL_VALIDATOR = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private String mUserID;
    /**
     * Separate from the private field of the same name in FacebookButtonFragment, which this class
     * cannot reach.
     */
    private String mAccessToken;
    private EditText mEmailEditText;
    private String mEmailValue;

    public static FacebookEmailFragment newInstance(String userID, String accessToekn) {

        FacebookEmailFragment facebookEmailFragment = new FacebookEmailFragment();


        Bundle bundle = new Bundle();

        bundle.putString(EXTRA_FACEBOOK_ACCESS_TOKEN, accessToekn);
        bundle.putString(EXTRA_FACEBOOK_ID, userID);

        facebookEmailFragment.setArguments(bundle);


        return facebookEmailFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null root, so the XML root's layout parameters are not resolved against
        // the container.
        return inflater.inflate(R.layout.activity_facebook_email, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Saved state wins over the arguments, so a recreated fragment keeps the values saved in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            mUserID = savedInstanceState.getString(EXTRA_FACEBOOK_ID);
            mAccessToken = savedInstanceState.getString(EXTRA_FACEBOOK_ACCESS_TOKEN);
        } else {
            mUserID = getArguments().getString(EXTRA_FACEBOOK_ID);
            mAccessToken = getArguments().getString(EXTRA_FACEBOOK_ACCESS_TOKEN);
        }

        // The submit and back button fields come from the superclass; the parent's onViewCreated
        // is not called, so its login button is never set up here.
        mSubmitButton = (Button) view.findViewById(R.id.submit_button);
        mEmailEditText = (EditText) view.findViewById(R.id.email_address);
        mBackButton = view.findViewById(R.id.back_button);
        if (mBackButton != null)
            mBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getFragmentManager().popBackStack();
                }
            });
        setTextWatchers(mEmailEditText);
        setProgressDialog();
        // Runs the override below, which only wires the submit button.
        initProviderButton();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onViewCreated when the fragment is recreated.
        outState.putString(EXTRA_FACEBOOK_ID, mUserID);
        outState.putString(EXTRA_FACEBOOK_ACCESS_TOKEN, mAccessToken);
    }

    @Override
    public void initProviderButton() {

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               authorise();
            }
        });
    }


    @Override
    protected void fillInValues() {
        super.fillInValues();
        // Trimmed, so surrounding spaces do not break the regular expression.
        mEmailValue = mEmailEditText.getText().toString().trim();
    }

    @Override
    protected boolean checkFormValidation() {
        // Relies on fillInValues having run first, since mEmailValue is null until then.
        return mEmailValue.matches(EMAIL_VALIDATOR);
    }

    @Override
    protected void validateForm(View view) {
        super.validateForm(view);
        fillInValues();

        if (checkFormValidation())
            hideValidator(view);
        else
            mEmailEditText.setError(getString(R.string.valid_email_error));
    }



    @Override
    protected JSONObject getParams() {

        JSONObject user = new JSONObject();

        try {

            // The same backend name that FacebookButtonFragment.getType produces.
            user.put("backend", "facebook");
            user.put("device_uuid", LtgApp.ANDROID_UID);
            user.put("access_token", mAccessToken);
            user.put("email", mEmailEditText.getText().toString().trim());

        } catch (Exception e) {
            // On an error the partly filled object is still returned, not null.
            Log.e("LTG", "can't create the user object: " + e.getMessage());
        }

        return user;
    }

    @Override
    protected User onAuthorised(String header) {

        User user = null;
        try {

            JSONObject h = new JSONObject(header);

            user = User.singleton.get();

            user.resource_uri.set(h.getString("user"));
            // The email comes from the field, not the response; the response must carry "user",
            // "uuid" and "api_key".
            user.email.set(mEmailEditText.getText().toString().trim());
            user.client_creation_date.set(LtgUtilities.getUtcDate());
            user.device_uuid.set(LtgApp.ANDROID_UID);
            user.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
            user.uuid.set(h.getString("uuid"));

            User.singleton.save();

            LocalStorage.getInstance().set("user_api_key", h.getString("api_key"));


        } catch (Exception e) {

            Log.e("LTG", "failed to login with facebook: " + e.getMessage());
            onLoginFailed(null, isSignup(header));
            user = null;
        }

        return user;
    }

    @Override
    protected void onAuthFailed(String error) {

        try {

            JSONObject errors = new JSONObject(error);
            // The error body is read as an object of arrays, e.g. {"email":["Enter a valid
            // email."]} shows "Enter a valid email.".
            String errorMessage = errors.getJSONArray("email").getString(0);
            onLoginFailed(errorMessage, isSignup(error));

        } catch (Exception e1) {
            Log.e("LTG", "can't get the email error message: " + e1.getMessage());
            // Any body without that shape falls back to the generic error.
            onLoginFailed(getString(R.string.default_error), isSignup(error));
        }
    }

}
