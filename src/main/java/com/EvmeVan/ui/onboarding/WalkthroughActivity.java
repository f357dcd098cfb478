/*
 * Plays the brain frame animation while the static content loads, then records that the
 * walkthrough was seen and moves on to OnBoardingMainActivity.
 */
package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.LtgDatabase;

public class WalkthroughActivity extends LtgActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_walkthrough);
        new AnalyticsEvent("On-boarding process", "Walk Through").send();
        showBrainAnimation();

        // Load the static content, then continue to the main on-boarding screen
        LtgDatabase.getInstance().loadStaticContent(new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is set only once the content has loaded.
                getLocalStorage().set("walkthrough_flag", true);
                Intent intent = new Intent(WalkthroughActivity.this, OnBoardingMainActivity.class);
                startActivity(intent);
                // Finishing keeps the walkthrough out of the back stack.
                finish();
            }
        });
    }

    private void showBrainAnimation()
    {
        ImageView img = (ImageView) findViewById(R.id.loading_image);
        // The layout's image must be an AnimationDrawable, or this cast fails.
        AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
        frameAnimation.start();
    }
}
