/*
 * Decides where the app opens. On each start a background thread sends the AppsFlyer install
 * tracking, then chooses the next screen from the walkthrough flag, the user's onboarding and
 * login state, and whether content tables hold data. The chosen screen opens on the main thread
 * after the splash has been up for at least about one second in total.
 */
package com.EvmeVan.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.EvmeVan.R;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.WalkthroughActivity;
import com.appsflyer.AppsFlyerLib;

import java.util.Calendar;

public class SplashScreenActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The work runs off the main thread, so database reads and dashboard initialisation do not
        // block the splash. Only the activity launch is posted back to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendInstallationEventIfNeed();
                goToNextPage();
            }
        }).start();
    }

    private void goToNextPage() {

        long startTime = Calendar.getInstance().getTimeInMillis();
        final User user = User.singleton.get();

        final Intent intent = new Intent();
        boolean toShowWalkThrough = false;

        // Until "walkthrough_flag" is true, the walkthrough comes before every other check.
        if(!getLocalStorage().getBoolean("walkthrough_flag"))
            toShowWalkThrough = true;

        if (toShowWalkThrough) {
            intent.setClass(SplashScreenActivity.this, WalkthroughActivity.class);
        } else if (!user.is_done_onboarding.getValue() || !getUserInfo().isUserLoggedIn() || !user.is_done_initial_test.getValue()) {
            //go to Log in|Sign up Activity
            intent.setClass(SplashScreenActivity.this,
                    OnBoardingMainActivity.class);
        } else {
            boolean goToLoader = false;
            //in case of content tables are empty then use loader activity to takes care of loading their data
            for (DbTable table : LtgDatabase.contentTables) {
                // One empty content table is enough to go through the loader, which downloads the
                // data before the dashboard opens.
                if (table.noFilters().getSize() == 0) {
                    goToLoader = true;
                    break;
                }
            }

            if (goToLoader) {
                intent.setClass(SplashScreenActivity.this, LoaderActivity.class);
            } else {
                ((LtgApp) getApplication()).initBeforeGoDashboard(true);
                ((LtgApp) getApplication()).onStart();
                intent.setClass(SplashScreenActivity.this, DashboardActivity.class);
            }
        }

        long currentTime = Calendar.getInstance().getTimeInMillis();

        int firstTimeDelay = 1000;

        // Keeps the splash up for one second overall. If routing took 300 ms, the delay is 700 ms;
        // if it took 1200 ms, the result is -200 and is clamped to 0.
        int delay = (int)(firstTimeDelay-(currentTime - startTime));
        if(delay<=0)
            delay = 0;

        new Handler(getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                startActivity(intent);
                finish();
            }
        }, delay);
    }

    //this method collecting data for attribution
    public void sendInstallationEventIfNeed() {
        // Sends install tracking through AppsFlyer on every start, with the HTTP fallback enabled,
        // before the next screen is chosen.
        AppsFlyerLib.setAppsFlyerKey(getString(R.string.appsflyer_dev_key));
        AppsFlyerLib.setUseHTTPFalback(true);
        AppsFlyerLib.sendTracking(getApplicationContext());
    }

}
