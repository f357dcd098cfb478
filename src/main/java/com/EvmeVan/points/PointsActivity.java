/*
 * Shows the user's point total in a custom action bar view and moves it toward the value held by
 * PointsSystem. onCreateOptionsMenu installs the view and fills it with no animation. The animated
 * path reads the number currently shown, then a recursive method posts one step every 20 ms on a
 * Handler until the shown value reaches the target, and then sets changePointsAutomatically back
 * to true. onResume refreshes the total only while that flag is set and the custom view exists.
 * Tapping the view opens a popup that closes on a tap.
 */
package com.EvmeVan.points;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.util.SoundUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class PointsActivity extends LtgActivity {

	/**
	 * While true, onResume overwrites the shown total with the stored one. The animation sets it
	 * back to true when it reaches its target.
	 */
	private boolean changePointsAutomatically = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(true);

		final ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
			ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
			Gravity.RIGHT | Gravity.CENTER_VERTICAL);

		final View customView = LayoutInflater.from(this).inflate(R.layout.action_bar_points, null);
		actionBar.setCustomView(customView, lp);

		// Must run after setCustomView, because updateUserPoints finds the text view through
		// getActionBar().getCustomView().
		updateUserPoints(false);

		customView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPointsPopUp();
			}
		});

		return true;
	}

	public void updateUserPoints(boolean animated) {
		updateUserPoints(animated, true);
	}

	public void updateUserPoints(boolean animated, boolean playSound) {
		final TextView userPoints = (TextView) getActionBar().getCustomView().findViewById(R.id.user_points);
		final int targetPoints = getPointsSystem().getTotalPoints();

		if (!animated) {
			String points = new DecimalFormat("#,###").format(targetPoints);
			userPoints.setText(points);
		} else {
			// Parses the shown text after removing the locale's grouping separator, so "1,250"
			// written by the "#,###" format reads back as 1250.
			final int currentPoints = Integer.parseInt(userPoints.getText().toString().replace(String.valueOf(new DecimalFormatSymbols().getGroupingSeparator()), ""));
			int diffPoints = targetPoints - currentPoints;
			// The step count grows with the log of the gap. A gain of 100 gives log10(100)*1000/20
			// = 100 steps of 1 point, about 2 seconds at 20 ms each. A gain of 1000 gives 150
			// steps of about 6.67 points.
			final double steps = Math.log10(diffPoints) * 1000 / 20;
			final double addPointsPerStep = diffPoints / steps;

			updateUserPoints(userPoints, currentPoints, targetPoints, addPointsPerStep);

			if (playSound) {
				// Plays the points sound one step period (20 ms) after the counter starts moving.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						SoundUtils.getInstance().play(PointsActivity.this, R.raw.points);
					}
				}, 20);
			}
		}
	}

	/**
	 * Each call shows the current value and schedules the next call with currentPoints raised by
	 * addPointsPerStep. currentPoints is a double so that fractional steps add up, and the
	 * formatter rounds it for display. Once the value reaches or passes the target, the exact
	 * target is shown instead, so an overshoot is not displayed.
	 */
	private void updateUserPoints(final TextView userPointsView, final double currentPoints,
								  final int targetPoints, final double addPointsPerStep) {

		if (currentPoints >= targetPoints) {
			String points = new DecimalFormat("#,###").format(targetPoints);
			userPointsView.setText(points);

			setChangePointsAutomatically(true);
		} else {
			String points = new DecimalFormat("#,###").format(currentPoints);
			userPointsView.setText(points);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateUserPoints(userPointsView, currentPoints + addPointsPerStep, targetPoints, addPointsPerStep);
				}
			}, 20);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (changePointsAutomatically && getActionBar() != null && getActionBar().getCustomView() != null) {
			updateUserPoints(false);
		}
	}

	public void setChangePointsAutomatically(boolean changePointsAutomatically) {
		this.changePointsAutomatically = changePointsAutomatically;
	}

	protected void showPointsPopUp() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		final View view = getLayoutInflater().inflate(R.layout.popup_points, null);
		dialog.setView(view);

		final AlertDialog alertDialog = dialog.create();
		alertDialog.setCanceledOnTouchOutside(true);

		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}
}
