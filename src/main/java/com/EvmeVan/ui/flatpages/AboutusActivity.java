/*
 * Shows the about page with the installed app version, opens a mail chooser addressed to support,
 * and starts the app-rating flow. The rated flag is read from the user record when the activity is
 * constructed. goToRateUsPage switches off automatic point changes for an unrated user before
 * opening the rating. When the user comes back, onRestart re-reads the flag and awards points once
 * it has turned true.
 */
package com.EvmeVan.ui.flatpages;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsActivity;

public class AboutusActivity extends PointsActivity {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        setTitle(getResources().getString(R.string.about_us));

        try {
            // versionName is read from this app's own package. That lookup is not expected to
            // fail, so the exception is ignored and the version line keeps its layout text.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText(getResources().getString(R.string.version) + " " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // should not be reached
        }
    }

    /*
     Opens a mail client for sending mail to the support address
      */
    public void openMail(View view) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "info@mail.example" });
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));
    }

    /*
    Opens the app rating screen
     */
    //Do we want to grant points for the rate?
    private Boolean isAlreadyRated = User.singleton.get().is_rate_us.getValue();
    public void goToRateUsPage(View view) {
        // A null flag counts as not rated. Only a user without a recorded rating has automatic
        // point changes turned off before the rating screen opens.
        if (isAlreadyRated==null || !isAlreadyRated) {
            setChangePointsAutomatically(false);
        }
        getUserInfo().rateTheApp(this);
        new AnalyticsEvent("Rate")
                .set("Source", "About Us")
                .send();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (isAlreadyRated==null || !isAlreadyRated) {
            // The flag is re-read on each restart while it is not yet rated. Caching true makes
            // later restarts skip this block, so the points and the toast come at most once per
            // activity instance.
            Boolean isNowRated = User.singleton.get().is_rate_us.getValue();
            if (isNowRated != null) {
                if (isNowRated) {
                    isAlreadyRated = true;
                    updateUserPoints(true);

                    Toast.makeText(this, getString(R.string.extra_points_for_rating),
                            Toast.LENGTH_LONG).show();

                }
            }
        }
    }

}
