/*
 * Lists one row per section, showing the user's score as a number and as a bar, plus correct,
 * skipped and mean-time figures, all read from UserProgress. updateActivity resets the content
 * view and rebuilds the whole list. It runs at creation and again whenever onDataUploaded fires,
 * so the figures follow each upload. Every null figure from UserProgress is shown as 0.
 */
package com.EvmeVan.ui.analytics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.db.content.Section;
import com.EvmeVan.ui.main.TopPanelFragment;
import com.EvmeVan.ui.view.LtgProgressBar;
import com.EvmeVan.user.UserProgress;

/** The user's results per section: score, correct and skipped answers, mean time. */
public class AnalyticsActivity extends LtgActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // updateActivity sets the layout that holds top_panel_container, so it has to run before
        // initTopPanel places the panel there.
        updateActivity();
        initTopPanel();
    }

    /** The top panel in its analytics form (the estimated score without the buttons). */
    protected void initTopPanel() {
        TopPanelFragment topPanel = new TopPanelFragment();
        topPanel.setAnalyticsPanel();
        getSupportFragmentManager().beginTransaction().replace(R.id.top_panel_container, topPanel).commit();
    }

    protected void updateActivity() {
        // Each refresh sets the content view again, which inflates a fresh layout before the list
        // is refilled.
        setContentView(R.layout.activity_analytics);
        LinearLayout list = (LinearLayout) findViewById(R.id.item_list);
        list.removeAllViews();
        UserProgress progress = getUserProgress();
        for (Section section : Section.table.getAll()) {
            View item = createSectionItem(section, list);
            // createSectionItem has already set the bar's max to the score maximum, so this score
            // fills the bar in proportion to it. For example, with a maximum of 200, a score of
            // 150 fills three quarters of the bar.
            Integer score = progress.getScore(section);
            ((LtgProgressBar) item.findViewById(R.id.section_score_progressbar)).setProgress(score == null ? 0 : score);
            Integer correct = progress.getNumCorrect(section);
            Integer skipped = progress.getNumSkipped(section);
            // A null count or mean is formatted as 0 in the details line.
            Integer mean = progress.getMeanDuration(section);
            ((TextView) item.findViewById(R.id.section_details)).setText(getString(R.string.analytics_section_details,
                    correct == null ? 0 : correct, skipped == null ? 0 : skipped, mean == null ? 0 : mean));
            list.addView(item);
        }
    }

    /** A row for the section: its name, its score and a bar on the score scale. */
    protected View createSectionItem(Section section, ViewGroup parent) {
        // Inflated with attachToRoot false, so the parent only supplies layout params.
        // updateActivity adds the row to the list itself.
        View item = LayoutInflater.from(this).inflate(R.layout.component_section_score, parent, false);
        ((TextView) item.findViewById(R.id.section_name)).setText(section.title.translate());
        Integer score = getUserProgress().getScore(section);
        ((TextView) item.findViewById(R.id.section_score_text)).setText(String.valueOf(score == null ? 0 : score));
        ((LtgProgressBar) item.findViewById(R.id.section_score_progressbar))
                .setMax(getResources().getInteger(R.integer.ltg_property_score_max));
        // The bar's max comes from a resource integer, so any progress set afterwards is measured
        // against that scale.
        return item;
    }

    @Override
    public void onDataUploaded() {
        // A finished upload can change the stored progress, so the whole list is rebuilt from
        // UserProgress.
        updateActivity();
    }
}
