/*
 * Runs the user-info part of on-boarding as a pager of question fragments, one per UserInfoStep,
 * with a row of progress dots above it. The fragments are created once and kept in userInfoSteps,
 * and the adapter maps a page position to a step by enum ordinal, so page order follows
 * declaration order. Pages change only through goToNextStep and onBackPressed, and each change
 * passes through setPage, which sends that page's analytics and recolours the dots. The user
 * record is saved on pause and when the last step finishes.
 */
package com.EvmeVan.ui.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.util.LtgUtilities;

import java.util.HashMap;

public class OnBoardingUserInfoActivity extends LtgActivity
{
    /**
     * When false, SCHOOLS_STEP is never added; because it is the last constant, dropping it only
     * shortens the pager to three pages, and positions still map to the right steps.
     */
    private static final boolean IS_ONBOARDING_SCHOOLS_STEP = LtgApp.getInstance().getResources().getBoolean(R.bool.ltg_property_onboarding_schools_step);

    private enum UserInfoStep {TAKEN_TEST_BEFORE_STEP, SCORES_STEP, DATE_STEP, SCHOOLS_STEP}
    private HashMap<UserInfoStep,OnBoardingUserInfoFragment> userInfoSteps = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding_user_info);
        initPagesCarousel();
    }

    private void initPagesCarousel()
    {
        userInfoSteps.put(UserInfoStep.TAKEN_TEST_BEFORE_STEP, new OnBoardingUserInfoStep1Fragment());
        userInfoSteps.put(UserInfoStep.SCORES_STEP, new OnBoardingUserInfoStep2Fragment());
        userInfoSteps.put(UserInfoStep.DATE_STEP, new OnBoardingUserInfoStep3Fragment());
        if(IS_ONBOARDING_SCHOOLS_STEP) { userInfoSteps.put(UserInfoStep.SCHOOLS_STEP, new OnBoardingUserInfoStep4Fragment()); }

        initProgressPoints(userInfoSteps.size());

        final LtgViewPager viewPager = (LtgViewPager) findViewById(R.id.pages_carousel);
        viewPager.setScrollDuration(300);
        // Swiping is off, so the user moves only through the button handlers and the back key,
        // which call goToNextStep and onBackPressed.
        viewPager.setPagingEnabled(false);
        // A limit equal to the page count keeps every page's fragment view alive, which the direct
        // calls into the scores fragment rely on when they use its getView().
        viewPager.setOffscreenPageLimit(userInfoSteps.size());
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 2 gives values()[2], DATE_STEP, and the same fragment instance is
                // returned from the map each time.
                UserInfoStep userInfoStep = UserInfoStep.values()[position];
                return userInfoSteps.get(userInfoStep);
            }

            @Override
            public int getCount() {
                return userInfoSteps.size();
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                setPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        // The listener reports only page changes, so the first page is set up by hand.
        setPage(0);
    }

    private void initProgressPoints(int numPoints)
    {
        for(int i = 0; i < numPoints; i++)
        {
            FrameLayout point = new FrameLayout(this);
            point.setBackground(getResources().getDrawable(R.drawable.progress_onboarding_circle));
            int size = LtgUtilities.convertToPixels(10);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Every dot after the first gets a left gap of twice its 10dp size.
            if(i > 0){ params.leftMargin = size * 2; }
            point.setLayoutParams(params);
            ((LinearLayout)findViewById(R.id.progress_points)).addView(point);
        }
    }

    /**
     * Dots before the current one keep the highlight they got when visited, and the next dot is
     * reset to the dim colour; going back from page 2 to page 1 highlights dot 1 and dims dot 2.
     */
    private void setPage(int position)
    {
        // Send analytics event
        userInfoSteps.get(UserInfoStep.values()[position]).sendAnalyticsEvents();

        // Highlight the current position
        if(position >= 0){
            FrameLayout progressPoint = (FrameLayout) (((LinearLayout)findViewById(R.id.progress_points)).getChildAt(position));
            LtgUtilities.changeShapeBackgroundColor(progressPoint, getResources().getColor(R.color.highlight1));
        }

        // Dim the next position (if any)
        if(position < userInfoSteps.size()-1) {
            FrameLayout progressPoint = (FrameLayout) (((LinearLayout) findViewById(R.id.progress_points)).getChildAt(position + 1));
            LtgUtilities.changeShapeBackgroundColor(progressPoint, getResources().getColor(R.color.white_opacity_25));
        }
    }

    @Override
    public void onBackPressed()
    {
        final int currentItemIndex = ((LtgViewPager) findViewById(R.id.pages_carousel)).getCurrentItem();

        if(currentItemIndex > 0){
            ((LtgViewPager) findViewById(R.id.pages_carousel)).setCurrentItem(currentItemIndex - 1);
        }

        else {
            // On the first page, back cancels the whole step and returns RESULT_CANCELED to the
            // caller instead of showing a previous page.
            Intent returnIntent = new Intent();
            setResult(RESULT_CANCELED, returnIntent);
            finish();
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it reveals the highest-score field on the
     * scores page before moving there.
     */
    public void setTakenTestBefore(View view)
    {
        ((OnBoardingUserInfoStep2Fragment) userInfoSteps.get(UserInfoStep.SCORES_STEP)).setTakenTestBefore();
        goToNextStep();
    }

    public void setNoTakenTestBefore(View view)
    {
        ((OnBoardingUserInfoStep2Fragment) userInfoSteps.get(UserInfoStep.SCORES_STEP)).setNoTakenTestBegore();
        goToNextStep();
    }

    public void goToNextStep(){
        final int currentItemIndex = ((LtgViewPager) findViewById(R.id.pages_carousel)).getCurrentItem();

        if(currentItemIndex < userInfoSteps.size()-1){
            ((LtgViewPager) findViewById(R.id.pages_carousel)).setCurrentItem(currentItemIndex + 1);
        }

        else {
            // On the last page the user is marked done with on-boarding and saved before the
            // activity closes.
            User.singleton.get().is_done_onboarding.set(true);
            User.singleton.save();
            finish();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The fragments write picked values into the user record without saving it, so pausing
        // persists them.
        User.singleton.save();
    }
}
