/*
 * Turns the shared on-boarding page layout into the first question, which asks whether the test
 * was taken before, and makes the yes and no buttons visible.
 */
package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;

public class OnBoardingUserInfoStep1Fragment extends OnBoardingUserInfoFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((ImageView)view.findViewById(R.id.top_icon)).setImageResource(R.drawable.taken_test_before);
        ((TextView)view.findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_1));
        view.findViewById(R.id.yes_button).setVisibility(View.VISIBLE);
        view.findViewById(R.id.no_button).setVisibility(View.VISIBLE);
    }

    @Override
    public void sendAnalyticsEvents()
    {
        // Sent each time the activity selects this page, including a return by back.
        new AnalyticsEvent("On-boarding process", "Taken Test before screen").send();
    }
}
