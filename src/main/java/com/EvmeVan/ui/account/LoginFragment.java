/*
 * Logs in with email and password against the app's server. onViewCreated wires the fields, the
 * forgot-password link, the show-password toggle and the submit button, which calls the inherited
 * authorise(). The overrides fillInValues, validateForm, hideValidator, afterTextChanged and
 * checkFormValidation plug into the inherited text-watcher setup: values are copied from the
 * fields and then checked per field and for the whole form. getParams, getUrl, onAuthorised and
 * onAuthFailed supply the request and handle the server's reply. Child login fragments are forced
 * into login mode, receive this fragment's activity results and are removed when its view is
 * destroyed.
 */
package com.EvmeVan.ui.account;

import com.EvmeVan.BuildConfig;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import org.json.JSONObject;

public class LoginFragment extends AbsLoginFragment {

    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private CheckBox mPasswordIndicator;
    private String mEmailValue;
    private String mPasswordValue;
    private Button mForgotPassword;

    /**
     * Accepts any string of at least 5 characters, newlines included through (?s): "abcd" fails
     * and "abcde" passes, matching the 5 in the error text.
     */
    private static final String PASSWORD_VALIDATE = "^(?s).{5,}";
    private static final String EMAIL_VALIDATOR = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_login_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmailEditText = (EditText) view.findViewById(R.id.email_address);
        mPasswordEditText = (EditText) view.findViewById(R.id.password);
        mSubmitButton = (Button) view.findViewById(R.id.submit_button);
        mForgotPassword = (Button) view.findViewById(R.id.forgot_password);
        mPasswordIndicator = (CheckBox) view.findViewById(R.id.password_eye);

        setTextWatchers(mEmailEditText, mPasswordEditText);

        mForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AnalyticsEvent("", "Login Buttons")
                        .set("Button Type", "Forgot Password")
                        .send();

                // Opens the reset screen prefilled with the email captured at the last
                // fillInValues; the back stack entry lets Back return to this form.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                                android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.center_container, ForgotPasswordFragment.newInstance(mEmailValue))
                        .addToBackStack(null)
                        .commit();

            }
        });

        mPasswordIndicator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Switches between visible and masked text; the posted setSelection puts the
                    // cursor back at the end once the input type change has been applied.
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                mPasswordEditText.post(new Runnable() {
                    @Override
                    public void run() {
                        mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                    }
                });
            }
        });

        // Every AbsLoginFragment child, such as a social login button, is set to login mode so its
        // text reads as login rather than signup.
        setFragmentsToLoginState();

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new AnalyticsEvent("", "Login Buttons")
                        .set("Button Type", "Email")
                        .send();

                authorise();
            }
        });

    }

    private boolean validateEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        return email.matches(EMAIL_VALIDATOR);
    }

    private boolean validatePassword(String password) {
        if (TextUtils.isEmpty(password)) {
            return false;
        }
        return password.matches(PASSWORD_VALIDATE);
    }

    @Override
    protected void fillInValues() {
        // Trimmed copies are what validation checks.
        mEmailValue = mEmailEditText.getText().toString().trim();
        mPasswordValue = mPasswordEditText.getText().toString().trim();
    }

    @Override
    protected void validateForm(View v) {
        // Only the field passed in is checked, so an edit in one field never shows an error on the
        // other.
        if (v.equals(mEmailEditText)) {
            if (validateEmail(mEmailValue)) {
                hideValidator(v);
            } else {
                mEmailEditText.setError(getString(R.string.valid_email_error));
            }
        }
        if (v.equals(mPasswordEditText)) {
            if (validatePassword(mPasswordValue)) {
                mPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text));
                hideValidator(v);
            } else {
                mPasswordEditText.setTextColor(getResources().getColor(R.color.signup_text_error));
                mPasswordEditText.setError(getString(R.string.minimum_error_message, 5));
                // The eye checkbox's right padding widens to 35 while the error shows;
                // hideValidator sets it back to 10.
                mPasswordIndicator.setPadding(LtgUtilities.convertToPixels(15), 0, LtgUtilities.convertToPixels(35), 0);
            }
        }
    }

    @Override
    protected void hideValidator(View v) {
        super.hideValidator(v);
        mPasswordIndicator.setPadding(LtgUtilities.convertToPixels(15), 0, LtgUtilities.convertToPixels(10), 0);
        ((EditText) v).setError(null);
    }

    @Override
    protected void afterTextChanged() {
        super.afterTextChanged();
        // The show-password toggle appears only while the password value is non-empty.
        if (!TextUtils.isEmpty(mPasswordValue)) {
            mPasswordIndicator.setVisibility(View.VISIBLE);
        } else {
            mPasswordIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean checkFormValidation() {
        // Both fields must pass; the email is checked first and a failure returns without checking
        // the password.
        if (!validateEmail(mEmailValue)) {
            return false;
        }
        return validatePassword(mPasswordValue);
    }

    private void setFragmentsToLoginState() {
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof AbsLoginFragment) {
                ((AbsLoginFragment) fragment).setIsSignup(false);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the children so a child such as GoogleButtonFragment receives its
        // RC_SIGN_IN result.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while the view and its window token still exist, before super
        // tears the view down.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onDestroyView();

        // Every child fragment is removed; commitAllowingStateLoss lets this commit succeed even
        // if it runs after the state has been saved.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            transaction.remove(fragment);
        }
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected JSONObject getParams() {
        JSONObject userObject = new JSONObject();
        try {
            // Reads the raw field text rather than the trimmed copies from fillInValues.
            userObject.put("email", mEmailEditText.getText().toString());
            userObject.put("password", mPasswordEditText.getText().toString());
        } catch (Exception e) {
            Log.e("LTG", "can't create the user object: " + e.getMessage());
        }
        return userObject;
    }

    @Override
    protected String getUrl() {
        return BuildConfig.SERVER_PATH + "utilities/login/";
    }

    @Override
    protected User onAuthorised(String message) {
        User localUser = null;
        try {
            // The reply must hold "user" and "api_key"; the email stored is the one typed into the
            // field.
            JSONObject data = new JSONObject(message);
            localUser = User.singleton.get();
            localUser.resource_uri.set(data.getString("user"));
            localUser.email.set(mEmailEditText.getText().toString());
            User.singleton.save();
            LocalStorage.getInstance().set("user_api_key", data.getString("api_key"));
        } catch (Exception e) {
            Log.e("LTG", "can't read data from server after login: " + e.getMessage());
            onLoginFailed(null, isSignup(message));
            // Null tells the caller the login did not complete.
            localUser = null;
        }
        return localUser;
    }

    @Override
    protected String getType() {
        return "Email";
    }

    @Override
    protected void onAuthFailed(String message) {
        try {
            // Error bodies are JSON with a "status": an exact match means a wrong email or
            // password, and a status containing "InvalidEmail" means a bad address. Any other
            // status, or a body that is not JSON, gives the default error.
            JSONObject errorMessage = new JSONObject(message);
            if (errorMessage.getString("status").equals("signInIncorrectEmailOrPassword")) {
                onLoginFailed(getString(R.string.error_login), isSignup(message));
            } else if (errorMessage.getString("status").contains("InvalidEmail")) {
                onLoginFailed(getString(R.string.valid_email_error), isSignup(message));
            } else {
                onLoginFailed(getString(R.string.default_error), isSignup(message));
            }
        } catch (Exception e) {
            Log.e("LTG", "can't get the email error message: " + e.getMessage());
            onLoginFailed(getString(R.string.default_error), isSignup(message));
        }
    }

    @Override
    protected boolean isSignup(String message) {
        // Always false, since this form only logs in.
        return false;
    }
}
