/*
 * Base fragment for the login and signup screens. Subclasses supply the endpoint, the request
 * body, the provider name and the response parsing. This class runs the request, the progress
 * dialog, the follow-up work and the navigation. authorise() checks the network, posts through
 * AsyncHttpHelper, and on success uses the response's is_new flag to tell a new account from a
 * returning one. New users are flushed, reported to analytics, and given the new-user points event
 * and a notification record before moving on; returning users are reported and moved on at once.
 * Form fields get watchers that delay validation through ValidationHandler until typing pauses.
 */
package com.EvmeVan.ui.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LoaderActivity;
import com.EvmeVan.comm.AsyncHttpHelper;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.points.PointsSystem;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsLoginFragment extends Fragment {

	public static final String EXTRA_IS_LOGIN_SCREEN = "extra_is_login_tab";
	public static final String EVENT_SIGNIN_PROCESS_CATEGORY = "Authorization process";

	protected ProgressDialog mProgressDialog;
	protected View mBackButton;
	protected Button mSubmitButton;
	protected boolean isSignup;
	/**
	 * Created in onViewCreated. Until then, text watchers post no debounce messages because they
	 * check this field for null.
	 */
	private ValidationHandler mValidationHandler;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The back button is optional in subclass layouts. It pops the back stack when there are
		// entries and otherwise finishes the activity.
		mBackButton = view.findViewById(R.id.back_button);
		if (mBackButton != null) {
			mBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getFragmentManager().getBackStackEntryCount() > 0) {
						getFragmentManager().popBackStack();
					} else {
						getActivity().finish();
					}
				}
			});
		}

		// Needs an attached activity, so the dialog exists only from onViewCreated on. authorise()
		// calls it without a null check.
		setProgressDialog();

		mValidationHandler = new ValidationHandler(this);
	}

	/**
	 * Navigates user to next page
	 */
	protected void goToNextPage() {
        // Starts LoaderActivity flagged as logged in, then finishes the current activity so it
        // leaves the task.
        Intent i = new Intent(getActivity(), LoaderActivity.class);
		i.putExtra("isUserLoggedIn", true);
		startActivity(i);
		getActivity().finish();
	}

	/** Sets the submit button text; does nothing by default */
    public void setButtonText(String text) {

    }

    public void setIsSignup(boolean isSignup) {
        this.isSignup = isSignup;
    }

    public enum LoginProviders {
		EMAIL,
		FACEBOOK,
		GOOGLE_PLUS,
		WEIBOO,
		WE_CHAT
	}

	protected void sendSignupAnalytics(User user, String type) {
		AnalyticsEvent.identify(user);

		new AnalyticsEvent(EVENT_SIGNIN_PROCESS_CATEGORY, "Signup Success")
			.set("Signup Type", type + " signup")
			.send();

		// Counts sections with a nonzero score. The count is reported below as the "Initial test
		// section solved" property.
		int solvedSections = 0;
		for (Section section : Section.table.getAll()) {
			if (UserProgress.getInstance().getScore(section).intValue() != 0) {
				++solvedSections;
			}
		}

		String testDate = user.test_date.getValue();
		// The test date is sent only when it is present. The desired and highest scores are sent
		// in every case.
		if (!TextUtils.isEmpty(testDate)) {
			new AnalyticsEvent("Test Date")
				.setProfileAttribute(LtgUtilities.convertToDate(testDate))
				.send();
		}

		new AnalyticsEvent("Desired Score")
			.setProfileAttribute(user.target_test_score.getValue())
			.send();

		new AnalyticsEvent("Highest Score")
			.setProfileAttribute(user.previous_test_score.getValue())
			.send();

		AnalyticsEvent.setUserProperty("Initial test section solved", Integer.toString(solvedSections));
	}

	protected void sendLoginAnalytics(User user, String type) {
		// A null user sends no analytics.
		if (user != null) {
			AnalyticsEvent.identify(user);

			new AnalyticsEvent(EVENT_SIGNIN_PROCESS_CATEGORY, "Login Success")
				.set("Login Type", type + " login")
				.send();
		}
	}

	public void onLoginFailed(String error, boolean isSignup) {
		// A null or empty error falls back to the default error string.
		if (TextUtils.isEmpty(error)) {
			error = getErrorMessage();
		}
		showFailedDialog(error, isSignup);
	}

	protected String getFailedDialogTitle(boolean isSignup) {
		if (!isSignup) {
			return getResources().getString(R.string.login_failed_title);
		} else {
			return getResources().getString(R.string.signup_failed_title);
		}
	}

	/**
	 * Creates popup to inform user that something is wrong
	 *
	 * @param message Message to show in dialog
	 */
	protected void showFailedDialog(String message, boolean isSignup) {
		String title = getFailedDialogTitle(isSignup);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(message == null ? getErrorMessage() : message);
		builder.setTitle(title);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);

		dialog.show();
	}

	/**
	 * Check if it's new user
	 *
	 * @param response String response from server
	 * @return True if is new user, false if not
	 */
	protected boolean isSignup(String response) {
		// A parse failure or a missing is_new key leaves this false, so authorise() handles the
		// response as a login.
		boolean isNew = false;
		try {
			JSONObject jsonObject = new JSONObject(response);

			isNew = jsonObject.getBoolean("is_new");
		} catch (Exception e) {
			Log.e("LTG", "can't check if it's " + getClass().getName() + " new user: " + e.getMessage());
		}

		return isNew;
	}

	public void setProgressDialog() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setTitle(getString(R.string.loading));
		mProgressDialog.setMessage(getString(R.string.loading));
	}

    protected abstract String getUrl();

    protected abstract JSONObject getParams();

	public void authorise() {
		// When offline, no dialog is shown and no request is sent. The subclass receives the
		// network failure text instead.
		if (!LtgUtilities.isNetworkAvailable(getActivity())) {
			onAuthFailed(getString(R.string.social_network_failed_text));
			return;
		}

		// Prevents showing the dialog twice when authorise() is called while it is already
		// visible.
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}

		AsyncHttpHelper.getInstance().authorise(getUrl(), getParams(), new AsyncHttpHelper.HttpPostCallback() {
			@Override
			public void onSuccess(String response) {

                // onAuthorised runs before the signup check so that both branches use the parsed
                // user. A null user only dismisses the dialog and does not navigate.
                User user = onAuthorised(response);
                if (isSignup(response)) {
                    if (user != null) {
                        // The user table is flushed first. The points flush callback later reads
                        // the resource_uri from User.singleton.
                        User.singleton.getTable().flush();
                        sendSignupAnalytics(user, getType());
                        PointsSystem.getInstance().addPointsEvent(PointsEvent.PointsEvents.NEW_USER_EVENT,
                            user.uuid.getValue());
                        // Navigation happens on both outcomes, so a failed notification request
                        // does not stop the signup from finishing.
                        createUserNotification(user, new AsyncHttpHelper.ServerPatchCallback() {
                            @Override
                            public void onSuccess(String response) {
                                mProgressDialog.dismiss();
                                goToNextPage();
                            }

                            @Override
                            public void onFailure(int responseCode) {
                                mProgressDialog.dismiss();
                                goToNextPage();
                            }
                        });
                    } else {
                        mProgressDialog.dismiss();
                    }
                } else {
                    // For a login, the dialog closes before analytics and navigation.
                    mProgressDialog.dismiss();
                    if (user != null) {
                        sendLoginAnalytics(user, getType());
                        goToNextPage();
                    }
                }

            }

			@Override
			public void onFailure(String response) {
				mProgressDialog.dismiss();
				onAuthFailed(response);
			}
		});
	}

	protected abstract void onAuthFailed(String response);

	/**
	 * Posts the local notification settings to the endpoint named after the table. It then saves
	 * the resource_uri from the first entry of "objects". A response that can't be parsed is
	 * reported to the callback as failure code 0.
	 */
	protected void createUserNotification(User user, final AsyncHttpHelper.ServerPatchCallback callback) {
		JSONObject userNotification = UserNotification.singleton.get().getJsonObject();
		String url = UserNotification.singleton.getTable().name;
		AsyncHttpHelper.getInstance().add(url, userNotification, new AsyncHttpHelper.ServerPatchCallback() {
			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					UserNotification userNotification = UserNotification.singleton.get();
					jsonObject = jsonObject.getJSONArray("objects").getJSONObject(0);
					userNotification.resource_uri.set(jsonObject.getString("resource_uri"));
					UserNotification.singleton.save();

					callback.onSuccess(response);
				} catch (JSONException e) {
					Log.d("LTG", "can't create user notification object: " + e.getMessage());
					callback.onFailure(0);
				}
			}

			@Override
			public void onFailure(int responseCode) {
				callback.onFailure(responseCode);
			}
		});
	}

	/**
	 * Handles a successful authorisation response
	 *
	 * @param response Data returned from the server
	 * @return Signed/Logged in user
	 */
	protected abstract User onAuthorised(String response);

	protected abstract String getType();

	protected String getErrorMessage() {
		return getString(R.string.default_error);
	}

	/**
	 * Each field gets its own watcher plus the shared focus listener, which validates a field when
	 * it loses focus.
	 */
	protected void setTextWatchers(EditText... editText) {
		for (EditText et : editText) {
			et.addTextChangedListener(new CustomTextWatcher(et));
			et.setOnFocusChangeListener(onFocusChangeListener);
		}
	}

	class CustomTextWatcher implements TextWatcher {
		private EditText editText;

		public CustomTextWatcher(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only edits in the focused field are debounced, so text set from code in a field
			// without focus skips the delayed validation. The field's error is cleared on every
			// edit either way.
			if (mValidationHandler != null && editText.isFocused()) {
				Message message = new Message();
				message.what = ValidationHandler.MESSAGE_WAIT;
				message.obj = editText;
				mValidationHandler.sendMessage(message);
			}

			hideValidator(editText);
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Re-checks the whole form after every change to enable or disable the submit button.
			AbsLoginFragment.this.afterTextChanged();
		}
	}

	View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!isAdded()) {
				return;
			}

			if (!hasFocus && v != null) {
				validateForm(v);
			}
		}
	};

	/**
	 * Checks if form fields has valid values and enables/disables button
	 */
	protected void afterTextChanged() {
		if (!isAdded()) {
			return;
		}

		fillInValues();
		// Subclasses must assign mSubmitButton before any watched text changes.
		mSubmitButton.setEnabled(checkFormValidation());
	}

	/**
	 * Fills in all local values from edit texts in the form
	 */
	protected void fillInValues() {
		if (!isAdded()) {
			return;
		}
	}

	/**
	 * Validates whole form
	 *
	 * @param v View which content was changed
	 */
	protected void validateForm(View v) {
		if (!isAdded()) {
			return;
		}
	}

	/**
	 * Checks if form is valid
	 *
	 * @return true if form is valid, false if not
	 */
	protected boolean checkFormValidation() {
		// The base version accepts any form, so the submit button stays enabled unless a subclass
		// overrides this.
		if (!isAdded()) {
			return true;
		}

		return true;
	}

	protected void hideValidator(View v) {
		if (!isAdded()) {
			return;
		}

		if (v instanceof EditText) {
			((EditText) v).setError(null);
		}
	}

	protected void hideAllValidators() {
		if (!isAdded()) {
			return;
		}
	}

	/**
	 * Two-stage debounce. MESSAGE_WAIT cancels any pending message 1 and schedules a new one 1200
	 * ms later, so validateForm runs only after a 1.2 s pause. For example, keys at 0, 500 and 900
	 * ms lead to a single validation at 2100 ms.
	 */
	protected static class ValidationHandler extends Handler {
		public static final int MESSAGE_WAIT = 0;
		private AbsLoginFragment loginFragment;

		public ValidationHandler(AbsLoginFragment loginFragment) {
			this.loginFragment = loginFragment;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == MESSAGE_WAIT) {
				// restart the delayed validation message
				removeMessages(1);
				Message message = new Message();
				message.obj = msg.obj;
				message.what = 1;
				sendMessageDelayed(message, 1200);
			} else {
				// A delayed message can arrive after the view is gone. It is dropped when the
				// fragment is detached or has no view.
				if (!loginFragment.isAdded() || loginFragment.getView() == null) {
					return;
				}
				View v = (View) msg.obj;
				loginFragment.validateForm(v);
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mValidationHandler != null) {
			// Drops any validation still pending from before the fragment was paused.
			mValidationHandler.removeMessages(1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Pausing closes the progress dialog and cancels pending delayed validation, so neither
		// acts on a screen that is no longer in front.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}

		if (mValidationHandler != null) {
			mValidationHandler.removeMessages(1);
		}
	}
}
