package com.EvmeVan.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;

/**
 * Log-in and sign-up. The log-in tab (extra_is_login_tab true) holds LoginFragment; the sign-up
 * tab the Facebook and Google buttons in sign-up mode. Results of the sign-in services come back
 * here and go on to every fragment.
 */
public class UserAccountActivity extends LtgActivity {

    private boolean signupPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
        setInputActivity(true);
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(AbsLoginFragment.EXTRA_IS_LOGIN_SCREEN, false)) {
                showLogin(null);
            } else {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.center_container, new FacebookButtonFragment())
                        .add(R.id.center_container, new GoogleButtonFragment())
                        .commit();
                signupPending = true;
            }
        }
    }

    /** The buttons show their sign-up texts once their views exist. */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (signupPending) {
            signupPending = false;
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof AbsLoginFragment) {
                    ((AbsLoginFragment) fragment).setIsSignup(true);
                }
            }
        }
    }

    public void showLogin(View view) {
        findViewById(R.id.signup_header).setVisibility(View.GONE);
        findViewById(R.id.login_link).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.center_container, new LoginFragment())
                .commit();
    }

    /** The server has no email for this Facebook user: ask for one. */
    public void onFacebookEmailRequired(String fbUserId, String accessToken) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.center_container, FacebookEmailFragment.newInstance(fbUserId, accessToken))
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

}
