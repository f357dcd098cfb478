/*
 * Shows the rate-us offer screen and grants extra points once the user has rated the app. The
 * rated flag is cached from the user record when the activity is built. onCreate shows the
 * already-rated state if the flag is true. goRateUs turns off automatic point changes and starts
 * the rating. onRestart re-reads the flag when the user returns, switches the screen to the
 * success state and awards the points.
 */
package com.EvmeVan.ui.flatpages;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsActivity;

public class RateUsActivity extends PointsActivity {

    private Button mRateButton;
    private ImageView mRateImage;

    //Do we want to grant points for the rate?
    private Boolean isAlreadyRated = User.singleton.get().is_rate_us.getValue();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_us);
        setTitle(getResources().getString(R.string.unlock_extra_content));

        mRateImage = (ImageView) findViewById(R.id.rate_gift);
        mRateButton = (Button)findViewById(R.id.rate_button);
        // If the user has already rated, the button is disabled and the open-gift image and
        // already-rated text replace the initial content, so the reward cannot be requested a
        // second time.
        if (isAlreadyRated != null&&isAlreadyRated) {
            mRateButton.setEnabled(false);
            mRateImage.setImageResource(R.drawable.ic_gift_open);
            findViewById(R.id.rate_us_initial).setVisibility(View.GONE);
            findViewById(R.id.rate_us_already).setVisibility(View.VISIBLE);
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    protected void onRestart() {
        super.onRestart();
        // On a fresh rating this shows a success panel, which is different from the already-rated
        // panel that onCreate shows. Caching true keeps a later restart from awarding the points
        // again.
        if (isAlreadyRated==null||!isAlreadyRated) {
            Boolean isNowRated = User.singleton.get().is_rate_us.getValue();
            if (isNowRated != null) {
                if (isNowRated) {
                    isAlreadyRated = true;
                    mRateButton.setEnabled(false);
                    mRateImage.setImageResource(R.drawable.ic_gift_stars);
                    findViewById(R.id.rate_us_initial).setVisibility(View.GONE);
                    findViewById(R.id.rate_us_success).setVisibility(View.VISIBLE);
                    updateUserPoints(true);

                    Toast.makeText(this, getString(R.string.extra_points_for_rating),
                            Toast.LENGTH_LONG).show();

                }
            }
        }
    }

    public void goRateUs(View view) {
        // The user wants to rate us!
        setChangePointsAutomatically(false);
        // Unlike the about page, this screen turns off automatic point changes without checking
        // the cached flag, because the button is only enabled for users who have not rated yet.
        getUserInfo().rateTheApp(this);
        new AnalyticsEvent("Rate")
                .set("Source", "Hamburger Menu")
                .send();
    }
}
