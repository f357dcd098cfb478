/*
 * Builds the schools page, where three buttons record how sure the user is about schools and
 * scores. Each button stores a User.Certainty, sends its answer as an analytics event and then
 * calls goToNextStep.
 */
package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;

public class OnBoardingUserInfoStep4Fragment extends OnBoardingUserInfoFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((ImageView) view.findViewById(R.id.top_icon)).setImageResource(R.drawable.direction);
        ((TextView) view.findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_5));

        view.findViewById(R.id.schools_button).setVisibility(View.VISIBLE);

        view.findViewById(R.id.schools_yes).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectCertainty(User.Certainty.YES);
            }
        });

        view.findViewById(R.id.schools_idea).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectCertainty(User.Certainty.HAVE_SOME_IDEA);
            }
        });

        view.findViewById(R.id.schools_no).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectCertainty(User.Certainty.NO);
            }
        });
    }

    private void selectCertainty(User.Certainty certainty){
        // Stored as the ordinal, so reordering the Certainty constants would change the meaning of
        // saved values.
        User.singleton.get().schools_and_score_certainty.set(certainty.ordinal());
        // HAVE_SOME_IDEA, and any other constant, is reported as Some Idea.
        String value = (certainty == User.Certainty.NO ? "No" : certainty == User.Certainty.YES ? "Yes" : "Some Idea");
        new AnalyticsEvent("On-boarding process", "Which School").set("Value",value).send();
        goToNextStep();
    }

    @Override
    public void sendAnalyticsEvents()
    {
        new AnalyticsEvent("On-boarding process", "Schools").send();
        // This page's event carries the test date chosen on the previous page, as the stored UTC
        // value.
        new AnalyticsEvent("On-boarding process", "Test Date").set("Value", User.singleton.get().test_date.getValue()).send();
    }
}
