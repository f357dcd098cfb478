/*
 * Shows a looping frame animation while content is prepared in a fixed order: static content loads
 * first, then server data downloads, and after a successful download the local data is updated.
 * When that chain ends, whether or not the download succeeded, goToNextPage picks the next screen
 * from the user's onboarding flags. The showAnimation flag is shared by the animation loop and the
 * pause and resume handlers, and it decides whether the loop keeps rescheduling itself.
 */
package com.EvmeVan.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.main.DashboardActivity;
import com.EvmeVan.ui.onboarding.OnBoardingMainActivity;
import com.EvmeVan.ui.onboarding.OnBoardingWelcomeActivity;
import com.EvmeVan.util.LtgUtilities;

import java.lang.reflect.Field;

public class LoaderActivity extends LtgActivity {

	private boolean showAnimation = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loader);



        showBrainAnimation(1);

        TextView loadingText = (TextView) findViewById(R.id.loading_text);
        loadingText.setText("loading...");

        // Each step starts only inside the previous step's callback, so the download never runs
        // before static content is ready, and routing never happens before local data is updated.
        LtgDatabase.getInstance().loadStaticContent(new Runnable() {
            @Override
            public void run() {
                LtgDatabase.getInstance().downloadData(new LtgDatabase.ContentCallbacks() {
                    @Override
                    public void onDataUploaded() {
                        LtgDatabase.getInstance().updateLocalData(new Runnable() {
                            @Override
                            public void run() {
                                goToNextPage();
                            }
                        });
                    }

                    @Override
                    public void onDataUploadFailed() {
                        // A failed download still moves on, so the next screen works with whatever
                        // data is already stored locally.
                        goToNextPage();
                    }
                });
            }
        });
	}

    private void goToNextPage()
    {
        final Intent intent = new Intent();

        //on boarding flow
        final User user = User.singleton.get();

        // Defaults to false when the extra is missing. Only a caller that passes true has the
        // login platform, creation date and device id written, saved and flushed.
        boolean isUserLoggedIn = getIntent().getBooleanExtra("isUserLoggedIn", false);

        //Login
        if(isUserLoggedIn) {
            user.platform_last_logged_in.set(User.PLATFORM.Android.ordinal());
            user.client_creation_date.set(LtgUtilities.getUtcDate());
            user.device_uuid.set(LtgApp.ANDROID_UID);

            User.singleton.save();
            User.singleton.getTable().flush();
        }

        // The checks run in order: unfinished onboarding goes to the onboarding screen, an
        // unfinished initial test goes to the welcome screen, and only a user who has done both
        // gets dashboard initialisation.
        if (!user.is_done_onboarding.getValue()){
            intent.setClass(LoaderActivity.this,
                    OnBoardingMainActivity.class);
        } else if (!user.is_done_initial_test.getValue()) {
            intent.setClass(LoaderActivity.this,
                    OnBoardingWelcomeActivity.class);
        } else {
            ((LtgApp) getApplication()).initBeforeGoDashboard(true);
            intent.setClass(LoaderActivity.this, DashboardActivity.class);
        }

        startActivity(intent);
        // Finishing removes the loader from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private void showBrainAnimation(final int imageIndex){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    ImageView loadingImage = (ImageView) findViewById(R.id.loading_image);
                    // The frame is looked up by name through reflection: imageIndex 0 gives
                    // loading0001, and imageIndex 67 gives loading0068. Because the next index is
                    // (imageIndex + 1) % 68, frames cycle from loading0001 to loading0068. A
                    // lookup failure jumps to the empty catch, which also ends the loop.
                    Field img=R.drawable.class.getField("loading00"+ String.format(java.util.Locale.US, "%02d",imageIndex + 1));
                    loadingImage.setImageResource(img.getInt(img));

                    // The loop reschedules itself every 25 ms only while the flag is true. Once
                    // the flag is false the chain ends, until onResume starts it again.
                    if(showAnimation){
                        showBrainAnimation((imageIndex + 1) % 68);
                    }
                } catch(Exception e) {

                }
            }
        }, 25);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pause ended the chain, so it starts again.
        if (!showAnimation) showBrainAnimation(1);
        showAnimation = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        showAnimation = false;
    }
}
