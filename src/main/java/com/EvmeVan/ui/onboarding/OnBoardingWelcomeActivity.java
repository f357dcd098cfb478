/*
 * Shows the welcome screen before the initial test: the user's avatar, a greeting with their first
 * name and the number of initial-test questions. Its button handler starts the test.
 */
package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.user.User;
import com.facebook.drawee.view.SimpleDraweeView;

public class OnBoardingWelcomeActivity extends LtgActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_welcome);
        new AnalyticsEvent("On-boarding process", "Welcome Screen").send();

        User user = User.singleton.get();

        String imageUrl = user.avatar.getValue();
        // TextUtils.isEmpty also covers null, so the default image stays when no avatar URL is
        // stored.
        if(!TextUtils.isEmpty(imageUrl)){
            ((SimpleDraweeView)findViewById(R.id.user_profile_photo)).setImageURI(Uri.parse(imageUrl));
        }

        ((TextView) findViewById(R.id.welcome_title)).setText(String.format(getResources().getString(R.string.onboarding_welcome_text1), user.first_name.toString()));

        // Counts question ids whose source_type equals the InitialTest ordinal, which is the form
        // in which that field is stored.
        int numOfQuestions = Question.table.getIds().getBy(Question.table.getFields().source_type, Question.SourceType.InitialTest.ordinal()).size();

        ((TextView) findViewById(R.id.welcome_text)).setText(String.format(getResources().getString(R.string.onboarding_welcome_text2), numOfQuestions));
    }

    public void startTest(View view)
    {
        Intent intent = new Intent(this, OnBoardingInitialTest.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so back from the test does not return
        // here.
        finish();
    }

}
