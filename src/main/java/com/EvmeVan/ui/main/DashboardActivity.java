/*
 * Hosts a dashboard with two pages, a smart guide and a topic browser, in a pager whose page
 * changes only through a toggle button or the back key, plus a top panel fragment and bottom-bar
 * buttons. onCreate adds the top panel, builds an adapter that creates one fragment per
 * DashboardView value, and installs a page listener that shows or hides the top panel, the circle
 * buttons and the location button for the selected page. currentDashboardView is the shared state:
 * the listener updates it, and changeDashboardView and onBackPressed read it. The update-content
 * button appears with an animation when the app reports downloaded data; clicking it shrinks the
 * button, shows a progress dialog, updates local data, then refreshes the panel and both pages and
 * clears the downloaded flag. A settings result carrying a true "language" extra restarts the
 * activity in a fresh task.
 */
package com.EvmeVan.ui.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.points.PointsActivity;
import com.EvmeVan.ui.view.LtgViewPager;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.LtgUtilities;

public class DashboardActivity extends PointsActivity
        implements TopPanelFragment.TopPanelInteractions {

    /**
     * Request code that onActivityResult compares against to recognise a result coming back from
     * settings.
     */
    public static final int REQUEST_SETTINGS_ACTIVITY = 126;

    protected SmartGuideFragment smartGuide;
    protected BrowseTopicsFragment browseTopics;
    private DashboardView currentDashboardView;
    private TopPanelFragment topPanel;

    /**
     * Does nothing while topPanel is still null, which is the case until onCreate assigns it.
     */
    @Override
    public void toggleVisibility(boolean show, boolean withAnimation) {
        if (topPanel != null) {
            if (show) {
                topPanel.showTopPanel(withAnimation);
            }
            else {
                topPanel.hideTopPanel(withAnimation);
            }
        }
    }

    /**
     * Passes the measured top panel height to both pages, skipping either one that is null.
     */
    @Override
    public void onTopPanelHeight(int height) {
        if (browseTopics != null) {
            browseTopics.setTopPanelHeight(height);
        }
        if (smartGuide != null) {
            smartGuide.setTopPanelHeight(height);
        }
    }

    /**
     * The home item opens the left drawer, or closes it if it is already open; every other item is
     * left to the superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                DrawerLayout hamburgerMenu = (DrawerLayout) findViewById(R.id.drawer_layout);
                if (hamburgerMenu.isDrawerOpen(Gravity.LEFT)) {
                    hamburgerMenu.closeDrawers();
                }
                else {
                    hamburgerMenu.openDrawer(Gravity.LEFT);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        getActionBar().setDisplayShowTitleEnabled(false);

        /* add top panel container fragment */
        topPanel = new TopPanelFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Using replace with the "topPanel" tag leaves exactly one panel fragment in the
        // container.
        ft.replace(R.id.top_panel_container, topPanel, "topPanel");
        ft.commit();

        UserProfileProgress.getInstance().update();

        /* inflate dashboards */
        currentDashboardView = DashboardView.values()[0]; // set the current dashboard view to the first one
        final LtgViewPager viewPager = (LtgViewPager)findViewById(R.id.dashboard_views);
        // With swiping disabled, pages change only through setCurrentItem in changeDashboardView.
        viewPager.setPagingEnabled(false); // disable swiping with the finger to change the dashboard View
        // The limit equals the page count (2), so neither page fragment is dropped when the other
        // one is selected.
        viewPager.setOffscreenPageLimit(DashboardView.values().length);

        final FragmentStatePagerAdapter mPagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {

            @Override
            public int getCount() {
                return DashboardView.values().length;
            }

            @Override
            public Fragment getItem(int position) {
                // Position is the enum ordinal: position 0 is SMART_GUIDE and gets a
                // SmartGuideFragment, and any other value gets a BrowseTopicsFragment.
                return DashboardView.values()[position] == DashboardView.SMART_GUIDE
                        ? new SmartGuideFragment() : new BrowseTopicsFragment();
            }
        };

        viewPager.setAdapter(mPagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Skips all view changes once the activity is finishing.
                if (!isFinishing()) {
                    currentDashboardView = DashboardView.values()[position];

                    if (currentDashboardView == DashboardView.SMART_GUIDE) {
                        // While the practice selector is open, the top panel and the update button
                        // stay hidden, and the circle buttons are not shown again.
                        if (smartGuide.isPracticeSelectorOpened()) {
                            topPanel.hideTopPanel(true);
                            LtgUtilities.hideToBottom(findViewById(R.id.update_content_button));
                        } else {
                            LtgUtilities.showFromBottom(findViewById(R.id.circle_buttons_section));
                            topPanel.showTopPanel(true);
                        }
                        findViewById(R.id.current_location_button).setEnabled(true); // enable the current location button
                    }
                    else if (currentDashboardView == DashboardView.BROWSE_TOPICS) {
                        // The browse page always shows the top panel and hides the circle buttons;
                        // the location button is disabled because it only acts on the smart guide.
                        topPanel.showTopPanel(true);
                        LtgUtilities.hideToBottom(findViewById(R.id.circle_buttons_section));

                        findViewById(R.id.current_location_button).setEnabled(false); // disable the current location button
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS_ACTIVITY) {
            // Only a true "language" extra triggers a restart; a null intent or a missing extra
            // falls through and does nothing.
            if (data != null && data.getBooleanExtra("language", false)) {
                Intent intent = new Intent(this, DashboardActivity.class);
                overridePendingTransition(0, 0);
                // CLEAR_TASK together with NEW_TASK removes the existing task, so the new instance
                // becomes its only activity; the overridePendingTransition(0, 0) calls before and
                // after finish suppress the transition animations.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                finish();
                overridePendingTransition(0, 0);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The button is shown only when the app reports downloaded data; otherwise it is hidden
        // and made unclickable.
        if (LtgApp.getInstance().isDataDownloaded()) {
            onDataUploaded();
        }
        else {
            View buttonView = findViewById(R.id.update_content_button);
            buttonView.setVisibility(View.GONE);
            buttonView.setClickable(false);
        }
    }

    @Override
    public void onDataUploaded() {
        final View buttonView = findViewById(R.id.update_content_button);

        // The visibility check stops repeated onResume calls from replaying the animation while
        // the button is already showing; the reveal runs 1000 ms after posting.
        if (buttonView.getVisibility() != View.VISIBLE) {
            findViewById(android.R.id.content).postDelayed(new Runnable() {
                @Override
                public void run() {
                    buttonView.setVisibility(View.VISIBLE);
                    buttonView.setClickable(true);

                    final View viewContainer = findViewById(R.id.update_content_button_container);
                    // The scale is set to 0 first so the growth starts from nothing; the animation
                    // itself is posted so that getWidth and getHeight give a measured size for the
                    // centre pivot.
                    viewContainer.setScaleX(0); viewContainer.setScaleY(0);

                    viewContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            // Scales through the values 0, 1.2 and 1 with durations of 500 and 300
                            // ms, pivoting at the container's centre.
                            LtgUtilities.scaleView(viewContainer, new float[]{0, 1.2f, 1}, new int[]{500, 300},
                                    viewContainer.getWidth()/2, viewContainer.getHeight()/2,
                                    new DecelerateInterpolator());
                        }
                    });

                    final View iconView = findViewById(R.id.update_content_icon);
                    iconView.post(new Runnable() {
                        @Override
                        public void run() {
                            // One full turn about the icon's centre over 1000 ms, drawn on a
                            // hardware layer.
                            RotateAnimation animation = new RotateAnimation(0, 360,
                                    iconView.getWidth() / 2, iconView.getHeight()/2);
                            iconView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                            animation.setInterpolator(new DecelerateInterpolator());
                            animation.setDuration(1000);
                            iconView.startAnimation(animation);
                            animation.setRepeatCount(0);
                        }
                    });
                }
            }, 1000);
        }
    }

    /**
     * A failed upload leaves the button exactly as it was.
     */
    @Override
    public void onDataUploadFailed() {
    }

    // update content button was clicked
    public void updateContent(final View view) {
        new AnalyticsEvent("Bottom Bar")
                .set("Button Type", "Update")
                .send();

        // Disabling clicks prevents a second tap from starting another update while the animation
        // and the update are running.
        view.setClickable(false);

        // make the btn go away using animation and show a progress dialog
        final View viewContainer = findViewById(R.id.update_content_button_container);
        // The dialog is indeterminate and has an empty title; it stays up until the update
        // callback dismisses it.
        final ProgressDialog dialog = ProgressDialog.show(DashboardActivity.this,
                "", getResources().getString(R.string.updating), true);

        // Shrinks the container from 1 to 0 over 300 ms, pivoting on the clicked view's centre,
        // and only then hides the button and starts the data update.
        LtgUtilities.scaleView(viewContainer, new float[]{1, 0}, new int[]{300},
                view.getWidth() / 2, view.getHeight() / 2,
                new DecelerateInterpolator(), new LtgUtilities.LtgCallback() {
                    @Override
                    public void done() {
                        view.setVisibility(View.GONE);
                        LtgDatabase.getInstance().updateLocalData(new Runnable() {
                            @Override
                            public void run() {
                                // After the local data update, the panel and both pages reload;
                                // clearing the downloaded flag makes the next onResume hide the
                                // button.
                                topPanel.updateUserDetails();
                                smartGuide.update();
                                browseTopics.update();
                                LtgApp.getInstance().setDataDownloaded(false);
                                dialog.dismiss();
                            }
                        });
                    }
                });
    }

    /**
     * Switches to whichever page is not current and sets the icon to the page a further tap would
     * lead to; the view argument is unused, so onBackPressed passes null.
     */
    public void changeDashboardView(View view) {
        if (currentDashboardView == DashboardView.BROWSE_TOPICS) {
            new AnalyticsEvent("Top Bar")
                    .set("Tab", "Snake")
                    .send();

            ((ViewPager) findViewById(R.id.dashboard_views)).setCurrentItem(
                    DashboardView.SMART_GUIDE.ordinal());
            ((ImageView) findViewById(R.id.change_dashboard_view_icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_browse_topics));
        }
        else {
            new AnalyticsEvent("Top Bar")
                    .set("Tab", "Browse Topics")
                    .send();

            ((ViewPager) findViewById(R.id.dashboard_views)).setCurrentItem(
                    DashboardView.BROWSE_TOPICS.ordinal());
            ((ImageView) findViewById(R.id.change_dashboard_view_icon)).setImageDrawable(getResources().getDrawable(R.drawable.ic_snake));
        }
    }

    /**
     * Reachable only on the smart guide page, because the page listener disables the location
     * button on the browse page.
     */
    public void goToCurrentLocation(View view) {
        new AnalyticsEvent("Bottom Bar")
                .set("Button Type", "Location")
                .send();

        smartGuide.goToCurrentLocation();
    }

    /**
     * Back is handled in a fixed order: close the drawer, return from the browse page to the smart
     * guide, close the practice selector, and otherwise move the task to the background instead of
     * finishing.
     */
    @Override
    public void onBackPressed() {
        // Close the hamburger menu if it is open
        DrawerLayout hamburgerMenu = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (hamburgerMenu.isDrawerOpen(Gravity.LEFT)) {
            hamburgerMenu.closeDrawers();
        }
        else if (currentDashboardView == DashboardView.BROWSE_TOPICS) {
            changeDashboardView(null);
        }
        else if (smartGuide.isPracticeSelectorOpened()) {
            smartGuide.hideStudyPracticeSelector();
        }
        else {
            moveTaskToBack(true);
        }
    }

    /**
     * Declaration order sets the pager positions: the ordinal is the page index, and values()[0]
     * is the initial page.
     */
    private enum DashboardView {
        SMART_GUIDE,
        BROWSE_TOPICS
    }
}
