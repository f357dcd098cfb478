/*
 * Shows one school's details: name, logo, building image, a list of score and admission facts, and
 * the upcoming application round deadlines. The school and two flags come from the launching
 * intent, or from the saved state after recreation, and onSaveInstanceState writes them back under
 * the same keys. When opened from the school matcher, an add-to-list row lets the user add the
 * school unless the count of active user schools has reached the limit. Adding returns the school
 * as the activity result and closes the screen two seconds later. Both lists are resized to the
 * summed height of their rows, and the user is marked as having visited schools.
 */
package com.EvmeVan.ui.schools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Round;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserSchool;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TopSchoolsDetailsActivity extends LtgActivity
{
    /**
     * Parses round deadlines as year-month-day in the default locale; displayDateFormat renders
     * kept deadlines with an abbreviated month in US English.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMM dd, yyyy",Locale.US);

    /**
     * Each key names both an intent extra and a saved-state entry, so restored and fresh launches
     * read the same names.
     */
    public static final String SCHOOL_ARGUMENT = "school_argument";
    public static final String SCHOOL_ADDED_ARGUMENT = "school_added_argument";
    public static final String FROM_SCHOOL_MATCHER_ARGUMENT = "school_matcher_argument";

    private SimpleDraweeView mSchoolLogo;
    private TextView mSchoolName;
    private ListView mDetailsList;
    private SimpleDraweeView mSchoolImage;
    private ListView mRoundsList;
	private School mSchool;
	private boolean fromSchoolMatcher;
	private boolean schoolAdded;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// Feature requests must come before setContentView, otherwise the framework throws; the
		// overlay lets content draw beneath the transparent action bar.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		android.app.ActionBar bar = getActionBar();
		bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
		bar.setStackedBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		// blank title so the transparent action bar shows no text
		bar.setTitle("            ");
		setContentView(R.layout.activity_top_schools_details);
		// Saved state takes precedence over the intent, so a school added before recreation keeps
		// schoolAdded true.
		if (savedInstanceState != null)
		{
			mSchool = savedInstanceState.getParcelable(SCHOOL_ARGUMENT);
			schoolAdded = savedInstanceState.getBoolean(SCHOOL_ADDED_ARGUMENT);
			fromSchoolMatcher = savedInstanceState.getBoolean(FROM_SCHOOL_MATCHER_ARGUMENT);
			// A school added on this screen before it was recreated is still returned.
			if (schoolAdded && !getIntent().getBooleanExtra(SCHOOL_ADDED_ARGUMENT, false))
				setResult(Activity.RESULT_OK, new Intent().putExtra("school", mSchool));
		}
		else
		{
			mSchool = getIntent().getParcelableExtra(SCHOOL_ARGUMENT);
			schoolAdded = getIntent().getBooleanExtra(SCHOOL_ADDED_ARGUMENT,false);
			fromSchoolMatcher = getIntent().getBooleanExtra(FROM_SCHOOL_MATCHER_ARGUMENT,false);
		}

		assignViews();

		if(fromSchoolMatcher)
		{
			findViewById(R.id.add_to_list_layout).setVisibility(View.VISIBLE);

			// An already-added school gets the confirmation text and image and no click listener,
			// so tapping the row does nothing.
			if(schoolAdded)
			{
				((TextView)(findViewById(R.id.add_to_top_textview))).setText(R.string.added_to_top_school);
				findViewById(R.id.add_top_top_image).setVisibility(View.VISIBLE);
			}
			else
			{
				findViewById(R.id.add_top_top_image).setVisibility(View.INVISIBLE);

				findViewById(R.id.add_to_list_layout).setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Counts UserSchool rows whose is_active is true; at or above
						// TopSchoolsActivity.MAX_SCHOOLS a dialog appears instead of adding. Its
						// positive button returns RESULT_OK with an intent that carries no
						// "school" extra and finishes, while cancel only dismisses.
						if(UserSchool.table.getBy(UserSchool.table.getFields().is_active.getName(),true).
								size() >= TopSchoolsActivity.MAX_SCHOOLS)
						{

							new AlertDialog.Builder(TopSchoolsDetailsActivity.this).setTitle(R.string.school_matcher_too_many_title)
									.setMessage(R.string.school_matcher_too_many_text)
									.setNegativeButton(R.string.cancel,null)
									.setPositiveButton(R.string.choice_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent returningIntent = new Intent();
											setResult(Activity.RESULT_OK, returningIntent);
											finish();
										}
									}).show();
						}
						else
						{
							// Disabling the row stops a second tap during the two-second delay,
							// and setting schoolAdded lets saved state carry the addition across
							// recreation.
							v.setEnabled(false);
							schoolAdded = true;
							((TextView)(findViewById(R.id.add_to_top_textview))).setText(R.string.added_to_top_school);
							findViewById(R.id.add_top_top_image).setVisibility(View.VISIBLE);
							Intent returningIntent = new Intent();
							returningIntent.putExtra("school", mSchool);
							setResult(Activity.RESULT_OK, returningIntent);

							// A handler on the main looper finishes the activity 2000 ms later,
							// leaving the confirmation visible until then; the result is already
							// set.
							new Handler(getMainLooper()) {
								@Override
								public void handleMessage(Message msg) {
									super.handleMessage(msg);
									finish();
								}
							}.sendEmptyMessageDelayed(0, 2000L);

						}
					}
				});
			}
		}

		// mSchool must be non-null here; every detail below reads from it.
		mSchoolName.setText(mSchool.name.getValue());
		String url = mSchool.logo.getValue();
		if (!TextUtils.isEmpty(url))
			mSchoolLogo.setImageURI(Uri.parse(url));

		url = mSchool.building_image.getValue();
		if (!TextUtils.isEmpty(url))
			mSchoolImage.setImageURI(Uri.parse(url));



		List<KeyValuePair> details = new ArrayList<KeyValuePair>();
		try
		{
			// Any exception in this block, including from getUserProgress or the subtraction, is
			// swallowed and both score rows are left out. Example: average 700 and user score 650
			// give difference 50, adding the points-to-go row with "50"; a user score of 720 gives
			// -20, adding the ready-to-go row with no value. The average score row follows either
			// way.
			String score = String.valueOf(mSchool.average_score.getValue());
			if (!TextUtils.isEmpty(score))
			{
				String gmat = getResources().getString(R.string.ready_to_go);
				int difference = mSchool.average_score.getValue() - getUserProgress().getScore();
				if (difference > 0)
				{
					gmat = getString(R.string.points_to_go_details);
					details.add(new KeyValuePair(gmat, String.valueOf(difference)));

				}
				else
					details.add(new KeyValuePair(gmat, null));
				details.add(new KeyValuePair(getString(R.string.average_score), score));
			}
		}
		catch (Exception e)
		{
		}

		// score is reused for GPA and class size; if reading the GPA throws, it stays empty and
		// the GPA row is skipped.
		String score = "";
		try
		{
			score = mSchool.average_gpa.getValue();
		}
		catch (Exception e)
		{
		}
		if (!TextUtils.isEmpty(score))
			details.add(new KeyValuePair(getString(R.string.school_average_gpa), score));

		// Read without a try block; a rate of "12" is shown as "12%".
		String average = mSchool.acceptance_rate.getValue();
		if (!TextUtils.isEmpty(average))
			details.add(new KeyValuePair(getString(R.string.school_acceptance_rate), average + "%"));

		try
		{
			score = mSchool.class_size.getValue();
			if (!TextUtils.isEmpty(score))
				details.add(new KeyValuePair(getString(R.string.school_class_size), score));
		}
		catch (Exception e)
		{
		}

		mDetailsList.setAdapter(new ListAdapter(details));

		// filterRounds returns an empty list when no deadline lies in the future, which hides both
		// the rounds title and the list.
		ArrayList<String> rounds = filterRounds(Round.table.getBy(mSchool));

		if(rounds!=null && rounds.size()>=1)
		{
			mRoundsList.setAdapter(new RoundsAdapter(rounds));
		}
		else
		{
			findViewById(R.id.school_rounds_title).setVisibility(View.GONE);
			mRoundsList.setVisibility(View.GONE);
		}



		// Must run after the adapters are set; a list without an adapter is left at its layout
		// height.
		justifyListViewHeightBasedOnChildren(mDetailsList);
        justifyListViewHeightBasedOnChildren(mRoundsList);
		User user = User.singleton.get();
		// A null flag counts as not yet visited; the user is saved and the table flushed only when
		// the flag changes.
		if (user.is_schools_visited.getValue() == null || !user.is_schools_visited.getValue())
		{
			user.is_schools_visited.set(true);
			User.singleton.save();
			User.singleton.getTable().flush();
		}
	}

	/**
	 * Keeps only deadlines strictly after now, sorts them from earliest to latest and formats them
	 * for display. Each deadline parses to midnight at the start of its day, so a deadline falling
	 * today is already before now and is dropped. Null or unparseable deadlines are logged and
	 * skipped.
	 */
	private ArrayList<String> filterRounds(ArrayList<Round> rounds) {
		ArrayList<Date> dates = new ArrayList<>();
		ArrayList<String> retval = new ArrayList<>();

		Date now = new Date();
		Date deadline;
		for (Round round : rounds) {
			try {
				deadline = dateFormat.parse(round.deadline.getValue());
				if (deadline.after(now)) {
					dates.add(deadline);
				}
			} catch (ParseException | NullPointerException pe) {
				pe.printStackTrace();
			}
		}

		// Chronological order matters because RoundsAdapter numbers rounds by list position, so
		// Round 1 is always the earliest remaining deadline.
		Collections.sort(dates);

		for (Date date : dates) {
			retval.add(displayDateFormat.format(date));
		}

		return retval;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable(SCHOOL_ARGUMENT, mSchool);
		outState.putBoolean(FROM_SCHOOL_MATCHER_ARGUMENT,fromSchoolMatcher);
		outState.putBoolean(SCHOOL_ADDED_ARGUMENT,schoolAdded);
	}

	private void assignViews()
	{
		mSchoolName = (TextView) findViewById(R.id.school_name);
		mSchoolLogo = (SimpleDraweeView) findViewById(R.id.school_logo);
		mDetailsList = (ListView) findViewById(R.id.school_details_list);
		mRoundsList = (ListView) findViewById(R.id.school_rounds_list);
		mSchoolImage = (SimpleDraweeView) findViewById(R.id.school_image);

	}

    /**
     * Sums the measured height of every row plus one divider between each pair. Example: three
     * rows of 48 px and a 2 px divider give 144 + 2 × 2 = 148 px.
     */
    public void justifyListViewHeightBasedOnChildren (ListView listView) {

        android.widget.ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }
        ViewGroup vg = listView;
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing null as the convertView inflates a fresh row each time; measure(0, 0)
            // measures it with unspecified size.
            View listItem = adapter.getView(i, null, vg);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams par = listView.getLayoutParams();
        par.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(par);
        listView.requestLayout();
    }
	/**
	 * Shared by both adapters to cache the title and value views of school_details_list_item; it
	 * is stored as the row's tag for reuse.
	 */
	class ViewHolder
	{
		TextView title, value;

		public ViewHolder(View view)
		{
			title = (TextView) view.findViewById(R.id.title);
			value = (TextView) view.findViewById(R.id.value);
		}
	}

	/**
	 * A label and its value for one detail row; the value is null for the ready-to-go row, which
	 * leaves that row's value text empty.
	 */
	class KeyValuePair
	{
		String key;
		String value;

		public KeyValuePair(String key, String value)
		{
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Shows each formatted deadline string with a bold title built from the school_round string
	 * and the 1-based position.
	 */
	class RoundsAdapter extends BaseAdapter
	{

		final List<String> rounds;

		public RoundsAdapter(List<String> rounds)
		{
			this.rounds = rounds;
		}

		@Override
		public int getCount()
		{
			return rounds.size();
		}

		@Override
		public String getItem(int i)
		{
			return rounds.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			ViewHolder holder;
			if (view == null)
			{
				view = LayoutInflater.from(TopSchoolsDetailsActivity.this).
						inflate(R.layout.school_details_list_item, viewGroup, false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			}
			else
				holder = (ViewHolder) view.getTag();

			// Position 0 is formatted as round 1, so the numbering depends only on the sorted
			// order from filterRounds.
			holder.title.setText(Html.fromHtml("<b>" + getString(R.string.school_round, i + 1) + "</b>"));
			getItem(i);
			holder.value.setText(getItem(i));
			return view;
		}
	}

	/**
	 * Binds each KeyValuePair's key to the title view and its value to the value view, reusing
	 * recycled rows through their ViewHolder tag.
	 */
	class ListAdapter extends BaseAdapter
	{
		final List<KeyValuePair> details;

		public ListAdapter(List<KeyValuePair> details)
		{
			this.details = details;
		}

		@Override
		public int getCount()
		{
			return details.size();
		}

		@Override
		public KeyValuePair getItem(int i)
		{
			return details.get(i);
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup)
		{
			ViewHolder holder;
			if (view == null)
			{
				view = LayoutInflater.from(TopSchoolsDetailsActivity.this).
						inflate(R.layout.school_details_list_item, viewGroup, false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			}
			else
				holder = (ViewHolder) view.getTag();

			holder.title.setText(getItem(i).key);
			holder.value.setText(getItem(i).value);
			return view;
		}
	}

}
