package com.EvmeVan.ui.onboarding;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.EvmeVan.R;

/**
 * A step of the profile questionnaire. All steps share one layout and show the parts they need;
 * the step's next button goes to the following step.
 */
public abstract class OnBoardingUserInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_user_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToNextStep();
            }
        });
    }

    protected void goToNextStep() {
        ((OnBoardingUserInfoActivity) getActivity()).goToNextStep();
    }

    /** Reports that the step is shown. */
    public abstract void sendAnalyticsEvents();
}
