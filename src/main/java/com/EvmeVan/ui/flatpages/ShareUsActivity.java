/*
 * goShareUs starts sharing through the user info and sets isShareClicked. When the activity
 * restarts after that, onRestart records the share. If the user had not shared before, it also
 * shows the success state, updates the points and shows a toast. The user's is_share flag decides
 * both the initial layout and whether a share is the first.
 */
package com.EvmeVan.ui.flatpages;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.db.user.User;
import com.EvmeVan.points.PointsActivity;

/**
 * Share the app with friends for extra points. Coming back from the share screen counts as a
 * share; the first one earns the points.
 */
public class ShareUsActivity extends PointsActivity {

    private Button shareButton;
    private ImageView giftImage;
    private boolean isShareClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_us);
        setTitle(getString(R.string.share_only));
        shareButton = (Button) findViewById(R.id.share_button);
        giftImage = (ImageView) findViewById(R.id.share_gift);
        // A user who has already shared sees the share-again text, the open gift and the
        // already-shared panel.
        if (Boolean.TRUE.equals(User.singleton.get().is_share.getValue())) {
            shareButton.setText(R.string.share_again);
            giftImage.setImageResource(R.drawable.ic_gift_open);
            findViewById(R.id.share_us_initial).setVisibility(View.GONE);
            findViewById(R.id.share_us_already).setVisibility(View.VISIBLE);
        }
    }

    public void goShareUs(View view) {
        // Automatic points changes are switched off before leaving for the share screen. The
        // points are updated explicitly in onRestart instead.
        setChangePointsAutomatically(false);
        isShareClicked = true;
        getUserInfo().shareTheApp(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart also runs on returns from other screens. The flag limits this handling to
        // returns from sharing and is cleared, so it runs once per share.
        if (isShareClicked) {
            isShareClicked = false;
            // Read before userSharedTheApp, because the first-share decision depends on the flag
            // as it stood before this share was recorded.
            boolean first = !Boolean.TRUE.equals(User.singleton.get().is_share.getValue());
            getUserInfo().userSharedTheApp();
            if (first) {
                giftImage.setImageResource(R.drawable.ic_gift_stars);
                findViewById(R.id.share_us_initial).setVisibility(View.GONE);
                findViewById(R.id.share_us_success).setVisibility(View.VISIBLE);
                updateUserPoints(true);
                Toast.makeText(this, getString(R.string.extra_points_for_sharing), Toast.LENGTH_LONG).show();
            }
        }
    }
}
