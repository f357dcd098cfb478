/*
 * Builds the test-date page. The field shows a date that defaults to one month from now and is
 * stored on the user as a UTC value. Tapping it opens a DatePickerDialog limited to the span from
 * page creation up to five years ahead. One Calendar holds the shown date and is updated by each
 * pick, so the picker reopens on the last choice.
 */
package com.EvmeVan.ui.onboarding;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import java.text.DateFormat;
import java.util.Calendar;

public class OnBoardingUserInfoStep3Fragment extends OnBoardingUserInfoFragment
{
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ((ImageView)view.findViewById(R.id.top_icon)).setImageResource(R.drawable.date);
        ((TextView)view.findViewById(R.id.question1)).setText(getResources().getString(R.string.onboarding_userinfo_text_4));
        getView().findViewById(R.id.test_date).setVisibility(View.VISIBLE);
        view.findViewById(R.id.next_button).setVisibility(View.VISIBLE);

        initDateSection();
    }

    private void initDateSection()
    {
        final User user = User.singleton.get();
        final Calendar calender = Calendar.getInstance();
        // Captured before the month is added, so the earliest date that can be picked is the
        // moment this section was set up, not the default date.
        final long currentTime = calender.getTimeInMillis();

        calender.add(Calendar.MONTH, 1);

        if(user.test_date.getValue() != null)
        {
            // The stored date is in UTC, so it is first written as the local date it was chosen
            // on. The month is 1-based in the text but 0-based in Calendar, hence the minus one.
            String[] dateString = LtgUtilities.getLocalDay(user.test_date.getValue()).split("-");
            int year = Integer.parseInt(dateString[0]);
            int monthOfYear = Integer.parseInt(dateString[1]) - 1;
            int dayOfMonth = Integer.parseInt(dateString[2]);
            // Only the date fields change; the hour and minute keep the values from when the
            // Calendar was created.
            calender.set(year, monthOfYear, dayOfMonth);
        }

        else
        {
            // The default is stored at once, so the user has a test date even if the picker is
            // never opened.
            user.test_date.set(LtgUtilities.getUtcDate(calender.getTime()));
        }

        ((EditText)getView().findViewById(R.id.test_date)).setText(DateFormat.getDateInstance().format(calender.getTime()));

        getView().findViewById(R.id.test_date).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
                {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
                    {
                        // monthOfYear arrives 0-based, as Calendar expects, so it is passed on
                        // unchanged.
                        calender.set(year, monthOfYear, dayOfMonth);
                        String selectedDate = DateFormat.getDateInstance().format(calender.getTime());
                        ((EditText) getView().findViewById(R.id.test_date)).setText(selectedDate);
                        user.test_date.set(LtgUtilities.getUtcDate(calender.getTime()));
                    }
                }, calender.get(Calendar.YEAR), calender.get(Calendar.MONTH), calender.get(Calendar.DATE));

                dpd.getDatePicker().setMinDate(currentTime);

                // The upper limit is recomputed on each tap, five years from that moment.
                Calendar maxDate = Calendar.getInstance();
                maxDate.add(Calendar.YEAR, 5);
                dpd.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

                dpd.show();
            }
        });

    }

    @Override
    public void sendAnalyticsEvents()
    {
        new AnalyticsEvent("On-boarding process", "Test date screen").send();
        User user = User.singleton.get();
        // Reports the scores picked on the previous page when this page is selected, and the
        // highest score only when one was picked.
        new AnalyticsEvent("On-boarding process", "Desired Score").set("Value",user.target_test_score.getValue()).send();
        if(user.previous_test_score.getValue() != null){
            new AnalyticsEvent("On-boarding process", "Highest Score").set("Value",user.previous_test_score.getValue()).send();
        }
    }
}
