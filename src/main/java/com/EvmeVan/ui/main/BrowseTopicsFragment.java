/*
 * Builds an expandable list with one header per content section and a container under each header.
 * Each header shows the section's icon, title and rounded percentage of solved sets, and a
 * lesson-selector fragment is placed in the container below it. On attach the fragment registers
 * itself with the hosting DashboardActivity. onViewCreated builds the list from the section table.
 * On resume, the percentages are refreshed only if the attempt table has grown. Headers animate
 * their colours and background when they expand or collapse. A top panel height set by the host
 * pushes the list down by that margin.
 */
package com.EvmeVan.ui.main;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.db.user.Attempt;
import com.EvmeVan.ui.view.LtgList;
import com.EvmeVan.ui.view.LtgProgressBar;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Locale;

public class BrowseTopicsFragment extends Fragment {
    public static final String TOP_PANEL_HEIGHT_ARGUMENT = "top_panel";
    public static final String PREVIOUS_ATTEMPTS_NUMBER_ARGUMENT = "prev_attempt";
    /**
     * Height of the host's top panel, used in pixels as the list's top margin. 0 means the height
     * is not known yet; the value is kept when the fragment is recreated.
     */
    private int topPanelHeight;
    private LtgList topicsContainer;
    /**
     * Attempt count seen by the last update call. It is null until the first update, so that first
     * call only records the count and refreshes nothing.
     */
    private Integer prevAttemptsNumber;

    public BrowseTopicsFragment() {
        // Required empty public constructor
    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_browse_topics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores the top panel height and the last attempt count. On a fresh start they keep
        // their defaults, 0 and null.
        if (savedInstanceState != null){
            topPanelHeight = savedInstanceState.getInt(TOP_PANEL_HEIGHT_ARGUMENT);
            prevAttemptsNumber = savedInstanceState.getInt(PREVIOUS_ATTEMPTS_NUMBER_ARGUMENT);
        }
        initFragmentView(view);
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a DashboardActivity or the cast throws. The host keeps this instance in
        // its browseTopics field so it can call update and setTopPanelHeight.
        super.onAttach(activity);
        ((DashboardActivity)activity).browseTopics = this;
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    public void update() {
        int currentAttemptsNumber = Attempt.table.getSize();
        // Views are refreshed only when attempts were added since the last check, for example 12
        // before and 13 now. A first call (null) or an equal count only stores the new value.
        if (prevAttemptsNumber!=null&&prevAttemptsNumber<currentAttemptsNumber)
            updateFragmentView();
        prevAttemptsNumber = currentAttemptsNumber;
    }

    private void updateFragmentView() {
        LtgList topicsContainer = (LtgList)getView().findViewById(R.id.topics_list);

        ArrayList<Section> sections = Section.table.getAll();
        for(int i = 0; i<sections.size(); i++) {
            // Rounded share of solved sets: 3 of 8 gives 37.5, which rounds to 38. A section with
            // zero sets gives 0.0/0.0 = NaN, which Math.round turns into 0. Header i belongs to
            // section i because both loops walk the table in the same order.
            int percentageProgress = (int) Math.round(100.0 * (double) UserProgress.getInstance().getNumSolvedSets(sections.get(i)) / (double) UserProgress.getInstance().getNumSets(sections.get(i)));
            LtgProgressBar sectionProgressbar = (LtgProgressBar)topicsContainer.getItemHeader(i).
                    findViewById(R.id.section_percentage_progressbar);
            sectionProgressbar.setProgress(percentageProgress);
            ((TextView)topicsContainer.getItemHeader(i).findViewById(R.id.section_percentage_text)).
                    setText(percentageProgress+"%");
        }

    }

    private void initFragmentView(View view) {
        topicsContainer = (LtgList) view.findViewById(R.id.topics_list);

        // Each section adds one header and selector pair in table order, so list item indexes
        // match positions in Section.table.getAll().
        for (Section section : Section.table.getAll()) {
            View topic = createSectionTopic(section, topicsContainer);

            View selector = createLessonSelector(section, topicsContainer);

            topicsContainer.addItem(topic, selector);
        }


        // Expanding switches a header from primary colours to white ones and starts the 300 ms
        // background transition. Collapsing runs the same changes in reverse. The two end
        // callbacks do nothing.
        topicsContainer.addOnItemSelectedListener(new LtgList.OnItemSelected() {
            @Override
            public void startExpanded(int itemIndex) {
                // extend item
                View sectionTopic = topicsContainer.getItemHeader(itemIndex);

                LtgUtilities.changeTextColor((TextView)sectionTopic.findViewById(R.id.section_title),
                        getResources().getColor(R.color.primary), Color.WHITE);
                LtgUtilities.changeColorFilter((ImageView)sectionTopic.findViewById(R.id.section_icon),
                        getResources().getColor(R.color.primary), Color.WHITE);
                LtgProgressBar progressBar = (LtgProgressBar)sectionTopic.findViewById(R.id.section_percentage_progressbar);
                LtgUtilities.changeBackgroundColor(progressBar,
                        getResources().getColor(R.color.lighter_gray),
                        Color.parseColor("#8EFFFFFF"));
                progressBar.setProgressColor(
                        getResources().getColor(R.color.light),
                        getResources().getColor(R.color.highlight1));
                ((TransitionDrawable)(sectionTopic.getBackground())).startTransition(300);
            }

            @Override
            public void endExpanded(int itemIndex) {}

            @Override
            public void startCollapse(int itemIndex) {
                // collapse item
                View prevSectionTopic = topicsContainer.getItemHeader(itemIndex);

                LtgUtilities.changeTextColor((TextView)prevSectionTopic.findViewById(R.id.section_title),
                        Color.WHITE, getResources().getColor(R.color.primary));

                LtgUtilities.changeColorFilter((ImageView)prevSectionTopic.findViewById(R.id.section_icon),
                        Color.WHITE, getResources().getColor(R.color.primary));
                LtgProgressBar progressBar = (LtgProgressBar)prevSectionTopic.findViewById(R.id.section_percentage_progressbar);
                LtgUtilities.changeBackgroundColor(progressBar,
                        Color.parseColor("#8EFFFFFF"),
                        getResources().getColor(R.color.lighter_gray));
                progressBar.setProgressColor(
                        getResources().getColor(R.color.highlight1),
                        getResources().getColor(R.color.light));
                ((TransitionDrawable)(prevSectionTopic.getBackground())).reverseTransition(300);
            }

            @Override
            public void endCollapse(int itemIndex) {}
        });

        // A height that was set before the view existed is applied here. setTopPanelHeight applies
        // it directly if the view is already there.
        if (topPanelHeight>0)
            initTopPanel();
    }

    private void initTopPanel(){
        // Ignores calls from the host that arrive before the view is created or after the fragment
        // is detached, when topicsContainer and its layout params cannot be used.
        if (isAdded()&&(getView()!=null)&&(topPanelHeight>0)) {
            FrameLayout.LayoutParams listLayoutParams =
                    (FrameLayout.LayoutParams) topicsContainer.getLayoutParams();
            listLayoutParams.setMargins(0, topPanelHeight, 0, 0);
            int paddingBottom = LtgUtilities.convertToPixels(65);
            topicsContainer.setPaddingBottom(paddingBottom);
        }
    }

    public void setTopPanelHeight(int topPanelHeight){
        this.topPanelHeight = topPanelHeight;
        initTopPanel();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TOP_PANEL_HEIGHT_ARGUMENT, topPanelHeight);
        // prevAttemptsNumber is unboxed here, so this relies on update having already set it from
        // onResume.
        outState.putInt(PREVIOUS_ATTEMPTS_NUMBER_ARGUMENT, prevAttemptsNumber);
    }

    private View createSectionTopic(final Section section, ViewGroup root) {
        // setup
        View topicView = getActivity().getLayoutInflater().inflate(R.layout.component_list_item, root, false);
        TransitionDrawable transitionDrawable =
                (TransitionDrawable) ResourcesCompat.getDrawable(getResources(), R.drawable.background_list_item, null);
        topicView.setBackground(transitionDrawable);
        // resetTransition shows the first layer, so a new header starts in the collapsed look that
        // startExpanded moves away from.
        transitionDrawable.resetTransition();

        String sectionTitle = section.title.translate();

        // icon
        try {
            // The icon is found by reflection: the R.drawable field named ic_ plus the lower-cased
            // abbreviation of the title. Any failure, such as no matching field, is logged and the
            // header is left without an icon.
            Field f = R.drawable.class.getField("ic_"+LtgUtilities.getAbbreviation(sectionTitle).toLowerCase(Locale.US));
            int iconId = f.getInt(f);
            ((ImageView)topicView.findViewById(R.id.section_icon)).setImageResource(iconId);
            ((ImageView)topicView.findViewById(R.id.section_icon)).setColorFilter(getResources().getColor(R.color.primary));
        }
        catch (Exception e) {
            Log.e("LTG","dont find icon file");
        }

        // topic text
        int percentageProgress = (int)Math.round(100.0 * (double)UserProgress.getInstance().getNumSolvedSets(section) / (double)UserProgress.getInstance().getNumSets(section));

        ((TextView)topicView.findViewById(R.id.section_title)).setText(sectionTitle);
        LtgProgressBar sectionProgressbar = (LtgProgressBar)topicView.findViewById(R.id.section_percentage_progressbar);
        sectionProgressbar.setProgressColor(getResources().getColor(R.color.light));
        sectionProgressbar.setProgress(percentageProgress);
        ((TextView)topicView.findViewById(R.id.section_percentage_text)).setText(percentageProgress+"%");

        return topicView;
    }

    private View createLessonSelector(Section section, ViewGroup root) {
        LinearLayout ll = new LinearLayout(getActivity());
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The container's id is the section's hash code, which the fragment transaction later uses
        // to find this container.
        ll.setId(section.hashCode());
        final LessonSelectorFragment lessonSelector = LessonSelectorFragment.newInstance(section);
        // The fragment can only be placed once the container is laid out
        ll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                ft.replace(ll.getId(), lessonSelector);
                ft.commit();
                ll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        return ll;
    }
}
