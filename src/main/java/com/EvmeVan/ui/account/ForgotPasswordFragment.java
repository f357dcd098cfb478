/*
 * Takes an email address, checks it and sends it to the server's forgot-password endpoint through
 * the inherited authorise. An email passed to newInstance fills the field on first creation and is
 * validated at once. On success goToNextPage shows a confirmation message and 2200 ms later
 * replaces the center container with ChangePasswordFragment, adding the change to the back stack.
 * Error responses are read as JSON whose "status" value is mapped to a message, and login
 * analytics are turned off for this flow.
 */
package com.EvmeVan.ui.account;

import com.EvmeVan.BuildConfig;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.user.User;

import org.json.JSONObject;

public class ForgotPasswordFragment extends AbsLoginFragment{

    /**
     * Argument key for an email that fills the field when the fragment opens.
     */
    public static final String EMAIL_ARGUMENT = "email";

    private static final String EMAIL_VALIDATOR = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    private EditText mEmailEditText;
    private String mEmailValue;
    private TextView mMessageTextView;
    /**
     * Bound to the looper of the thread that builds the fragment; it delays the switch to the
     * change-password screen.
     */
    private Handler mSendingHandler = new Handler();


    /**
     * A public no-argument constructor lets Android recreate the fragment; the email travels in
     * the arguments instead.
     */
    public ForgotPasswordFragment(){
    }

    public static ForgotPasswordFragment newInstance(String email){

        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putString(EMAIL_ARGUMENT, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_forget_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mEmailEditText = (EditText) view.findViewById(R.id.email_address);
        mSubmitButton = (Button) view.findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authorise();
            }
        });
        setTextWatchers(mEmailEditText);

        // Only on first creation, so restored text after recreation is not overwritten by the
        // argument.
        if (savedInstanceState == null){

            String email = getArguments().getString(EMAIL_ARGUMENT);
            if (!TextUtils.isEmpty(email)){

                mEmailEditText.setText(email);
                fillInValues();
                // Validating the prefilled email at once shows an error before the user types
                // anything.
                validateForm(mEmailEditText);
            }
        }

        // goToNextPage uses this view, so it must be set before a request can succeed.
        mMessageTextView = (TextView) view.findViewById(R.id.message);
    }

    @Override
    protected void fillInValues() {
        super.fillInValues();
        mEmailValue = mEmailEditText.getText().toString().trim();
    }

    @Override
    protected void validateForm(View sender) {
        super.validateForm(sender);
        fillInValues();
        // An address the pattern rejects is marked on the field as not recognised.
        if (mEmailValue.matches(EMAIL_VALIDATOR)) {
            hideValidator(sender);
        } else {
            mEmailEditText.setError(getString(R.string.email_not_recognized));
        }
    }

    @Override
    protected boolean checkFormValidation() {
        return mEmailValue.matches(EMAIL_VALIDATOR);
    }

    @Override
    protected String getFailedDialogTitle(boolean isSignup) {
        // The failure dialog title is the same whether or not the flow is a signup.
        return getResources().getString(R.string.forgot_password_failed_title);
    }

    @Override
    protected void goToNextPage() {
        mMessageTextView.setVisibility(View.VISIBLE);
        mMessageTextView.setText(getString(R.string.forgot_password_text));
        mMessageTextView.setBackgroundColor(Color.parseColor("#d6dadc"));
        mMessageTextView.setTextColor(Color.parseColor("#78797a"));
        // The 2200 ms delay leaves the message visible before the screen changes.
        mSendingHandler.postDelayed(SendRequest, 2200);
    }

    @Override
    protected void sendLoginAnalytics(User user, String type) {
    }

    private Runnable SendRequest = new Runnable() {
        @Override
        public void run() {
            // If the fragment has been removed during the delay, no transaction runs, since there
            // would be no fragment manager to use.
            if (isAdded()){
                // Fades both ways, and the back stack entry lets back return to this screen.
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(
                                android.R.anim.fade_in, android.R.anim.fade_out,
                                android.R.anim.fade_in, android.R.anim.fade_out)
                        .replace(R.id.center_container, new ChangePasswordFragment())
                        .addToBackStack(null).commit();
            }
        }
    };

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while the view and activity still exist, before super tears the
        // view down.
        InputMethodManager imm =(InputMethodManager)getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onDestroyView();
    }

    @Override
    protected JSONObject getParams() {
        JSONObject user = new JSONObject();

        try {

            user.put("email", mEmailEditText.getText().toString());

        } catch (Exception e) {
            Log.e("LTG", "can't create the user object: " + e.getMessage());
        }

        return user;
    }

    @Override
    protected String getUrl() {
        return BuildConfig.SERVER_PATH + "utilities/forgot-password/";
    }

    @Override
    protected String getType() {
        // Passed to onLoginFailed-related inherited code as the login type for this flow.
        return "Email";
    }

    @Override
    protected User onAuthorised(String header) {
        User user = null;
        try {

            user = User.singleton.get();
            JSONObject h = new JSONObject(header);

            user.email.set(mEmailEditText.getText().toString());
            // optString gives "" for a missing key, so a response without names still succeeds
            // with empty names.
            String userFirstName = h.optString("first_name");
            String userLastName = h.optString("last_name");
            if (userFirstName == null)
                userFirstName = "";
            if (userLastName == null)
                userLastName = "";
            user.first_name.set(userFirstName);
            user.last_name.set(userLastName);

            // The email and names are kept for the next screen in the saved User singleton.
            User.singleton.save();

        } catch (Exception e) {
            Log.e("LTG", "can't read data from server after reset password: " + e.getMessage());
            onLoginFailed(null, isSignup(header));
            user = null;
        }

        return user;
    }

    @Override
    protected void onAuthFailed(String error) {

        try {

            JSONObject errors = new JSONObject(error);
            // "accountNotFoundOrNotActive" shows the no-account message, "notValidEmail" shows
            // "Invalid email", and any other status shows the generic error.
            String errorMessage = errors.getString("status");
            if (errorMessage.equals("accountNotFoundOrNotActive"))
                onLoginFailed(getString(R.string.account_not_exist), isSignup(error));
            else if (errorMessage.equals("notValidEmail"))
                onLoginFailed("Invalid email", isSignup(error));
            else
                onLoginFailed(getString(R.string.default_error), isSignup(error));

        } catch (Exception e1) {
            Log.e("LTG", "can't get the email error message: " + e1.getMessage());
            // A body that is not JSON or has no "status" also shows the generic error.
            onLoginFailed(getString(R.string.default_error), isSignup(error));
        }
    }
}
