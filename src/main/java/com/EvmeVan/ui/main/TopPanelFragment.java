/*
 * Shows the user's estimated score, recent score gain, avatar and share of completed sets in a top
 * panel, with buttons that log a "Top Bar" analytics event and open the analytics, tutor list or
 * test intro screens. onViewCreated wires the buttons, picks the analytics or normal layout from
 * isAnalyticsPanel, and reports the panel height to the host activity once after the first layout.
 * onResume refreshes the user data through updateUserDetails each time the fragment returns.
 * showTopPanel and hideTopPanel slide the parent container up or down by the height of the user
 * section. setAnalyticsPanel must be called before the view is created, because only onViewCreated
 * and later refreshes read the flag.
 */
package com.EvmeVan.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.user.User;
import com.EvmeVan.ui.analytics.AnalyticsActivity;
import com.EvmeVan.ui.practice.TestIntroActivity;
import com.EvmeVan.ui.tutors.TutorListActivity;
import com.EvmeVan.ui.view.BaselineTextView;
import com.EvmeVan.ui.view.LtgProgressBar;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;

public class TopPanelFragment extends Fragment
{
    /**
     * When true, onViewCreated hides the navigation bar and progress section and shows the
     * analytics bar, and updateUserDetails skips the progress animation.
     */
    private boolean isAnalyticsPanel = false;
    /**
     * Stays null when the host activity does not implement TopPanelInteractions; onViewCreated
     * then skips the height report.
     */
    private TopPanelInteractions mCallback;

    public interface TopPanelInteractions
    {
        /**
         * Receives the panel height from getHeight, with the 5dp shadow already subtracted.
         */
        void onTopPanelHeight(int height);
        void toggleVisibility(boolean show, boolean updateRegions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_top_panel, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateUserDetails();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // If the activity does not implement the interface, the cast throws, the exception is
            // swallowed, and mCallback keeps its previous value.
            mCallback = (TopPanelInteractions) activity;
        }
        catch(ClassCastException e)
        {

        }
    }

    public int getHeight(){
        // Converts 5dp to pixels and truncates; on a density of 2.0 this is 10px, so a 250px view
        // reports 240. Before layout the view height is 0 and the result is negative.
        int topPanelShadowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
        return getView().getHeight() - topPanelShadowHeight;
    }

    /**
     * Reads the score singletons on every call and needs a live view, which onResume provides
     * after onCreateView.
     */
    public void updateUserDetails(){
        ((BaselineTextView) getView().findViewById(R.id.estimated_score)).setText("" +
                UserProgress.getInstance().getScore());
        int diffScore = UserProgress.getInstance().getDiffScore();
        // A gain of 12 shows "+12"; zero or a negative gain clears the label.
        if (diffScore > 0) {
            ((TextView) getView().findViewById(R.id.grow_score)).setText("+" + diffScore);
        } else {
            ((TextView) getView().findViewById(R.id.grow_score)).setText("");
        }

        User user = User.singleton.get();
        // With an empty avatar value the photo view keeps whatever image it already had.
        if (!TextUtils.isEmpty(user.avatar.getValue())) {
            ((SimpleDraweeView) getView().findViewById(R.id.user_photo)).setImageURI(Uri.parse(user.avatar.getValue()));
        }

        // The listener is set again on every refresh and replaces the previous one.
        getView().findViewById(R.id.user_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), ProfileActivity.class));
            }
        });

        // In analytics mode the progress section is hidden, so the animation is skipped.
        if (!isAnalyticsPanel)
            updateUserProgressPercentage();
    }

    public void showTopPanel(boolean animated){
        if (getView() != null) {
            final View fragmentView = (View) getView().getParent();
            final int userSectionHeight = getView().findViewById(R.id.user_section).getHeight();
            // Does nothing when the container already sits at translation 0.
            if (fragmentView.getTranslationY() != 0) {
                if (animated) {
                    // Both deltas are absolute pixels. The drawing starts offset by -h and ends at
                    // 0, while translationY jumps to 0 on the next line. The panel is therefore
                    // drawn sliding down from the hidden position into the shown one over 300 ms.
                    TranslateAnimation animate = new TranslateAnimation(0, 0.0f, 0, 0.0f, 0, -userSectionHeight, 0, 0.0f);
                    animate.setDuration(300);
                    animate.setFillAfter(true);
                    animate.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Removes the filled end transform so that only translationY places
                            // the view afterwards.
                            fragmentView.clearAnimation();
                        }
                    });
                    fragmentView.startAnimation(animate);
                    fragmentView.setTranslationY(0);
                }else{
                    fragmentView.setTranslationY(0);
                }
            }
        }
    }

    /**
     * Unlike showTopPanel this has no null check, so the fragment view must exist. Only the user
     * section height is moved off screen; the rest of the panel stays visible.
     */
    public void hideTopPanel(boolean animated){
        final View fragmentView = (View) getView().getParent();
        final int userSectionHeight = getView().findViewById(R.id.user_section).getHeight();
        if (fragmentView.getTranslationY() != -userSectionHeight) {
            if (animated) {
                // translationY is set straight to -h, and the drawing starts at +h relative to
                // that. This makes the panel appear to slide from its old spot up to the new one.
                TranslateAnimation animate = new TranslateAnimation(0, 0.0f, 0, 0.0f, 0, userSectionHeight, 0, 0.0f);
                animate.setDuration(300);
                animate.setFillAfter(true);
                animate.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        fragmentView.clearAnimation();
                    }
                });
                fragmentView.startAnimation(animate);
                fragmentView.setTranslationY(-userSectionHeight);
            }else{
                fragmentView.setTranslationY(-userSectionHeight);
            }
        }
    }
    /**
     * Takes effect only if called before onViewCreated runs.
     */
    public void setAnalyticsPanel(){
    	isAnalyticsPanel = true;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each of the three buttons sends its event before starting its activity.
        view.findViewById(R.id.analytics_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	new AnalyticsEvent("Top Bar").set("Tab", "Analytics").send();
                Intent intent = new Intent(getActivity(), AnalyticsActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.tutor_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	new AnalyticsEvent("Top Bar").set("Tab", "Tutor").send();
            	Intent intent = new Intent(getActivity(), TutorListActivity.class);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.test_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	new AnalyticsEvent("Top Bar").set("Tab", "Test").send();
            	Intent intent = new Intent(getActivity(), TestIntroActivity.class);
                startActivity(intent);
            }
        });
        if(isAnalyticsPanel){
        	view.findViewById(R.id.navigation_bar).setVisibility(View.GONE);
        	view.findViewById(R.id.analytics_bar).setVisibility(View.VISIBLE);
        	view.findViewById(R.id.user_progress_section).setVisibility(View.GONE);
        }else{
        	((LtgProgressBar) view.findViewById(R.id.progress_bar)).setProgressColor(getResources()
                .getColor(R.color.highlight2));
        }
        // Listens on the parent's tree observer so that the height is read after layout, when
        // getHeight returns a real value.
        if(mCallback != null) {
            ((View)getView().getParent()).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // If the fragment was detached, the listener stays registered and is retried
                    // on the next layout pass.
                    if (isAdded() && getView() != null) {
                        if(mCallback != null) {
                            mCallback.onTopPanelHeight(getHeight());
                        }
                        ((View) getView().getParent()).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    private void updateUserProgressPercentage(){
    	final int numDoneTasks = UserProgress.getInstance().getNumSolvedSets();
	    final int numTasks = UserProgress.getInstance().getNumSets();
	    // 7 solved of 20 sets gives 0.35 * 100, which rounds to 35. With 0 of 0 sets the division
	    // gives NaN, which Math.round turns into 0.
	    final int progress = (int) Math.round((( (double) numDoneTasks) / numTasks) * 100);
    	// At 0% the label keeps its layout text.
    	if(progress > 0){
	    	((TextView) getView().findViewById(R.id.progress_bar_percentage)).setText(progress + "%");
    	}
    	((LtgProgressBar) getView().findViewById(R.id.progress_bar)).setProgress(0);
    	getView().findViewById(R.id.progress_bar_percentage).setTranslationX(0);
    	getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The fragment may be detached during the 500 ms delay.
				if (isAdded() && getView() != null) {
					// The label target is computed from the widths at this moment, and the bar and
					// label both animate with the same 600 value.
					final int translationX = getPercentagePosition(progress);
					LtgUtilities.moveView(getView().findViewById(R.id.progress_bar_percentage), 0,
							translationX, 0, 0, 600, new LtgUtilities.LtgCallback() {
								@Override
								public void done() {
									// The view may be gone by the time the slide ends.
									if (getView() == null) return;
									// Recomputes the position from the widths at the end and sets
									// it directly, so the label ends at the spot that matches the
									// current layout.
									int translationX = getPercentagePosition(
                                            progress);
									getView().findViewById(R.id.progress_bar_percentage).setTranslationX(
											translationX);
								}
							});
					((LtgProgressBar) getView().findViewById(
							R.id.progress_bar)).setProgress(progress, 600);
				}
			}
		}, 500);
    }
    /**
     * Centres the label over the end of the fill, clamped to [0, barWidth - labelWidth]. For a
     * 400px bar and 60px label: 35% gives 140-30=110; 2% gives 8-30=-22, clamped to 0; 100% gives
     * 370, clamped to 340.
     */
    private int getPercentagePosition(int progress){
    	int translationX = getView().findViewById(R.id.progress_bar).getWidth() * progress / 100
        		- getView().findViewById(R.id.progress_bar_percentage).getWidth() / 2;
		if(translationX < 0)
			translationX = 0;
		int maxTranslationX = getView().findViewById(R.id.progress_bar).getWidth() -
				getView().findViewById(R.id.progress_bar_percentage).getWidth();
		// If the label is wider than the bar, the maximum is negative and the result is negative
		// too.
		if(translationX > maxTranslationX)
			translationX = maxTranslationX;
		return translationX;
    }
}
