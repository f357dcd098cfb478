/*
 * Builds the dashboard's side menu. It has a header with the user's photo, name, target score,
 * test date and profile-completion bar, two tiles for the user's top school and recommended
 * school, and a RecyclerView of action rows. onViewCreated wires the click handlers and creates
 * the adapter only when a user record exists. onResume waits one second, then refreshes each part
 * of the header and rebuilds the rows. Each row is a HamburgerListItem whose own click listener
 * starts an activity and sends an analytics event. HamburgerListAdapter reads the fragment's
 * hamburgerItemList field at bind time, so the rows change by replacing that list and notifying
 * the adapter.
 */
package com.EvmeVan.ui.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.BookmarkedFlashcard;
import com.EvmeVan.db.user.BookmarkedQuestion;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.flashcard.BookmarkedFlashcardsActivity;
import com.EvmeVan.ui.flatpages.RateUsActivity;
import com.EvmeVan.ui.flatpages.ShareUsActivity;
import com.EvmeVan.ui.notifications.NotificationsActivity;
import com.EvmeVan.ui.practice.BookmarkedQuestionsActivity;
import com.EvmeVan.ui.recommendationtool.SchoolMatcherStartActivity;
import com.EvmeVan.ui.schools.TopSchoolsActivity;
import com.EvmeVan.ui.touchdown.TouchDownActivity;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class HamburgerMenuFragment extends Fragment {
    /**
     * Dismissed in onDestroy when it is showing, so a dialog on screen does not outlive the
     * fragment.
     */
    ProgressDialog progressDialog;

    private TextView userNameTv;
    private RecyclerView hamburgerList;
    private HamburgerListAdapter listAdapter;
    /**
     * Rows in display order. initHamburgerItemList replaces this list, and the adapter reads it
     * through getItem and getItemCount.
     */
    private ArrayList<HamburgerListItem> hamburgerItemList;
    private SimpleDraweeView profileImage;
    /**
     * Shared by the four fixed header and tile views. It dispatches on the clicked view's id, so a
     * view registered here without a matching branch does nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            if (view.getId() == R.id.top_schools_layout) {
                Intent intent = new Intent(getActivity(), TopSchoolsActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Top Schools")
                    .send();
            } else if (view.getId() == R.id.school_matcher_layout) {
                Intent intent = new Intent(getActivity(), SchoolMatcherStartActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "School Matcher")
                    .send();
            } else if (view.getId() == R.id.progress_layout) {
                // The dialog is handed the progress bar from this fragment's layout, and each tap
                // on the progress area flips its visibility.
                ProfileProgressDialog dialog = ProfileProgressDialog.newInstance
                        (getView().findViewById(R.id.profile_progress));
                dialog.toggleVisibility();
                new AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Profile Bar")
                    .send();
            } else if (view.getId() == R.id.profile_layout) {
                startActivity(new Intent(getActivity(), ProfileActivity.class));
                new AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Profile")
                    .send();
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hamburger_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no user nothing is wired, and profileImage, userNameTv and listAdapter stay null.
        // The null checks in onResume and initUserName rely on this.
        User user = User.singleton.get();

        if (user != null) {

            profileImage = (SimpleDraweeView) view.findViewById(R.id.hamburger_user_photo);

            view.findViewById(R.id.profile_layout).setOnClickListener(onClickListener);

            userNameTv = (TextView) view.findViewById(R.id.user_name);
            initUserName();

            view.findViewById(R.id.top_schools_layout).setOnClickListener(onClickListener);
            view.findViewById(R.id.progress_layout).setOnClickListener(onClickListener);
            view.findViewById(R.id.school_matcher_layout).setOnClickListener(onClickListener);

            hamburgerList = (RecyclerView) view.findViewById(R.id.option_list);
            hamburgerList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            // No item listener is passed, so row taps are handled only by each HamburgerListItem's
            // own click listener.
            listAdapter = new HamburgerListAdapter(null);
            hamburgerList.setAdapter(listAdapter);
            // First build of the rows; onResume rebuilds them again after its delay.
            initHamburgerItemList();

        }
    }

    /**
     * Turns a stored timestamp into a short display date for the test-date field. Null yields an
     * empty string.
     */
    public static String formatTestDate(String dateString) {
        if (dateString == null) {
            return "";
        }

        // Drops the last five characters and turns the 'T' separator into a space, so a value
        // ending in "T14:30:00.000Z" ends in " 14:30:00". Input shorter than five characters makes
        // substring throw StringIndexOutOfBoundsException, which is not caught here.
        dateString = dateString.substring(0, dateString.length() - 5).replace("T", " ");

        // The locale follows the user's language setting and decides the language of the month
        // abbreviation in the output.
        Locale locale = null;
        switch (UserInfo.getInstance().getLanguage()) {
            case ENGLISH:
                locale = Locale.ENGLISH;
                break;
            case SIMPLIFIED_CHINESE:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case TRADITIONAL_CHINESE:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
        }

        // Parses the trimmed text as date plus time, then reformats it as abbreviated month name,
        // two-digit day, a comma and four-digit year. The time of day is discarded.
        SimpleDateFormat dateFormatView = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        SimpleDateFormat dbDateFormat = new SimpleDateFormat("MMM dd, yyyy", locale);

        try {
            return dbDateFormat.format(dateFormatView.parse(dateString));
        } catch (ParseException e) {
            Log.e("MTN", e.getMessage(), e);
        }
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Handler is created on the thread running onResume, the main thread, so the refresh
        // runs there one second later. By then the fragment may be gone, hence the guard at the
        // top of run.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The fragment may have been detached in the meantime; avoid touching a missing view
                if (!isAdded() || getView() == null) {
                    return;
                }

                // listAdapter is null when onViewCreated found no user, and initHamburgerItemList
                // would then fail on notifyDataSetChanged.
                if (listAdapter != null) {
                    // Rebuilding here picks up bookmark counts changed while other screens were
                    // open.
                    initHamburgerItemList();
                }
                initTopSchool();
                initSchoolMatcher();
                User user = User.singleton.get();

                // A missing or empty avatar URL leaves whatever image the view already shows.
                if ((profileImage != null) && (user.avatar != null) && (!TextUtils.isEmpty(user.avatar.getValue()))) {
                    profileImage.setImageURI(Uri.parse(user.avatar.getValue()));
                }

                TextView userDesiredScoreTv = (TextView) getView().findViewById(R.id.user_desired_score);
                // An unset target score shows as empty text rather than the word "null".
                String desiredScore = user.target_test_score.getValue() == null ? "" : user.target_test_score.getValue().toString();
                userDesiredScoreTv.setText(desiredScore);

                TextView userTestDateTv = (TextView) getView().findViewById(R.id.user_test_date);
                String testDate = user.test_date.getValue();
                userTestDateTv.setText(formatTestDate(testDate));

                initUserName();
                initProfileProgressBar();

            }
        }, 1000);
    }

    /**
     * getString needs an attached fragment, hence the isAdded check. A progress of 40 sets the bar
     * to 40 and the label to the profile_progress string followed by " 40%".
     */
    private void initProfileProgressBar() {
        if (isAdded() && getView() != null) {
            int progress = UserProfileProgress.getInstance().getProgress();
            ((ProgressBar) getView().findViewById(R.id.profile_progress)).setProgress(progress);
            ((TextView) getView().findViewById(R.id.profile_progress_text)).setText
                    (getString(R.string.profile_progress) + " " + progress + "%");
        }
    }

    /**
     * Does nothing when no user existed at onViewCreated. Each name part is capitalized separately
     * and the two are joined with one space.
     */
    private void initUserName() {
        if (userNameTv != null) {
            User user = User.singleton.get();
            String firstName = user.first_name.getValue();
            String lastName = user.last_name.getValue();
            userNameTv.setText(LtgUtilities.capitalize(firstName) + " "
                    + LtgUtilities.capitalize(lastName));

        }
    }

    /**
     * Shows the logo of the first active UserSchool row, or the placeholder text when no active
     * row exists. Which row is first depends on the order getBy returns.
     */
    private void initTopSchool() {
        if (getView() != null) {
            TextView topSchoolText = (TextView) getView().findViewById(R.id.top_school_text);
            SimpleDraweeView topSchoolLogo = (SimpleDraweeView) getView().findViewById(R.id.top_school_img);

            ArrayList<UserSchool> schools = UserSchool.table.getBy(UserSchool.table.getFields().is_active, true);

            if (schools != null && schools.size() > 0) {
                // If that school has no logo URL, the logo view is still made visible but keeps
                // whatever image it had.
                String imageUrl = schools.get(0).school.get().logo.getValue();
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    topSchoolLogo.setImageURI(Uri.parse(imageUrl));
                }
                topSchoolLogo.setVisibility(View.VISIBLE);
                topSchoolText.setVisibility(View.GONE);
            } else {
                topSchoolLogo.setVisibility(View.GONE);
                topSchoolText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the recommended school's logo, or text explaining why there is none.
     */
    private void initSchoolMatcher() {
        if (getView() != null) {
            TextView schoolMatcherText = (TextView) getView().findViewById(R.id.school_matcher_text);
            SimpleDraweeView schoolMatcherLogo = (SimpleDraweeView) getView().findViewById(R.id.school_matcher_img);

            User user = User.singleton.get();
            School school = user.recommended_school.get();

            if (school != null) {
                String imageUrl = school.logo.getValue();
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    schoolMatcherLogo.setImageURI(Uri.parse(imageUrl));
                }
                schoolMatcherLogo.setVisibility(View.VISIBLE);
                schoolMatcherText.setVisibility(View.GONE);
            } else {
                schoolMatcherLogo.setVisibility(View.GONE);
                // Separates a matcher the user began but did not finish from one never started,
                // which selects the not_completed or no_top_school text.
                if (UserProfileProgress.getInstance().isStartedSchoolMatcher()) {
                    schoolMatcherText.setText(R.string.not_completed);
                } else {
                    schoolMatcherText.setText(R.string.no_top_school);
                }
                schoolMatcherText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Row order is Share, Unlock Extra Content, the MBA consulting row when present, bookmarked
     * questions, bookmarked flashcards, notifications, then settings. Each call builds fresh
     * items, so subtitles and counts reflect the moment of the call.
     */
    private void initHamburgerItemList() {
        hamburgerItemList = new ArrayList<>();
        hamburgerItemList.add(createShareUsItem());
        hamburgerItemList.add(createRateUsItem());
        // The consulting row appears only for Simplified or Traditional Chinese, so row positions
        // after it shift by one between languages.
        if (UserInfo.getInstance().getLanguage() == User.Language.SIMPLIFIED_CHINESE
                || UserInfo.getInstance().getLanguage() == User.Language.TRADITIONAL_CHINESE) {
            hamburgerItemList.add(createMbaConsultingItem());
        }
        hamburgerItemList.add(createBookmarkedQuestionsItem());
        hamburgerItemList.add(createBookmarkedFlashcardsItem());
        hamburgerItemList.add(createNotificationsItem());

        hamburgerItemList.add(createSettingsItem());
        // The adapter holds no copy of the list, so this notify is what makes the newly assigned
        // list appear on screen.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the notifications row, which opens NotificationsActivity and shows no subtitle.
     */
    private HamburgerListItem createNotificationsItem() {
        UserNotification userNotification = UserNotification.singleton.get();

        String subTitle;
        int times = userNotification.getDaysWithNotification().size();
        if (times == 1) {
            subTitle = getResources().getString(R.string.notifications_single_time);
        } else {
            subTitle = times + " " + getResources().getString(R.string.notifications_times);
        }

        subTitle = null;
        HamburgerListItem item = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_notifications, null), R.string.notifications, subTitle);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), NotificationsActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Notification")
                    .send();
            }
        });

        return item;
    }

    /**
     * Takes the bookmarked-question count once, when the row is built. The row keeps that count
     * until the list is rebuilt on a later onResume.
     */
    private HamburgerListItem createBookmarkedQuestionsItem() {
        int num = BookmarkedQuestion.table.getSize();

        final String numBookmarks;

        String subTitle;
        // Zero bookmarks leave both values null, and the row then shows a dialog instead of
        // opening an empty list. With 3 bookmarks, the subtitle reads "3" and a tap opens
        // BookmarkedQuestionsActivity.
        if (num == 0) {
            numBookmarks = null;
            subTitle = null;
        } else {
            numBookmarks = String.valueOf(num);
            subTitle = numBookmarks;
        }

        HamburgerListItem item = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bookmark, null), R.string.bookmarked_questions, subTitle);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (numBookmarks != null) {
                    Intent intent = new Intent(getActivity(), BookmarkedQuestionsActivity.class);
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.no_bookmark_questions)
                            .setNegativeButton(R.string.choice_ok, null)
                            .show();
                }
                // Sent in both cases, whether the screen opened or the dialog was shown.
                new AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Bookmarked Questions")
                    .send();
            }
        });

        return item;
    }

    /**
     * Same scheme as the questions row, applied to bookmarked flashcards. The count is taken at
     * build time and the no_bookmark_flashcards dialog replaces navigation when it is zero.
     */
    private HamburgerListItem createBookmarkedFlashcardsItem() {
        int num = BookmarkedFlashcard.table.getSize();

        final String numBookmarks;

        String subTitle;
        if (num == 0) {
            numBookmarks = null;
            subTitle = null;
        } else {
            numBookmarks = String.valueOf(num);
            subTitle = numBookmarks;
        }
        HamburgerListItem item = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_bookmark, null), R.string.bookmarked_flashcards, subTitle);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (numBookmarks != null) {
                    Intent intent = new Intent(getActivity(), BookmarkedFlashcardsActivity.class);
                    startActivity(intent);
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.no_bookmark_flashcards)
                            .setNegativeButton(R.string.choice_ok, null)
                            .show();
                }
                new AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Bookmarked Flashcards")
                    .send();
            }
        });

        return item;
    }

    /**
     * Row titled touchdown with the mba icon; it opens TouchDownActivity. It is only added for
     * Chinese-language users.
     */
    private HamburgerListItem createMbaConsultingItem() {
        HamburgerListItem result = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.mba, null), R.string.touchdown, null);

        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TouchDownActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Touchdown")
                    .send();
            }
        });

        return result;
    }

    /**
     * The row titled unlock_extra_content opens RateUsActivity and is logged as "Unlock Extra
     * Content".
     */
    private HamburgerListItem createRateUsItem() {
        HamburgerListItem result = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_unlock, null), R.string.unlock_extra_content, null);

        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), RateUsActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Unlock Extra Content")
                    .send();
            }
        });

        return result;
    }

    /**
     * Share row; it opens ShareUsActivity with no subtitle.
     */
    private HamburgerListItem createShareUsItem() {
        HamburgerListItem result = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_share, null), R.string.share_only, null);

        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ShareUsActivity.class);
                startActivity(intent);
                new AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Share Us")
                    .send();
            }
        });

        return result;
    }

    /**
     * Settings row; unlike the others, it is started for a result through the host activity.
     */
    private HamburgerListItem createSettingsItem() {
        HamburgerListItem result = new HamburgerListItem(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_settings, null), R.string.action_settings, null);

        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                // Started from the host activity with the dashboard's settings request code. The
                // result therefore goes to the activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, DashboardActivity.REQUEST_SETTINGS_ACTIVITY);
                new AnalyticsEvent("Hamburger Menu")
                    .set("Button Type", "Settings")
                    .send();
            }
        });

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Receives the adapter position of a tapped row. The view holder calls it before the item's
     * own listener runs.
     */
    interface OnHamburgerItemListener {
        void onItemClicked(int post);
    }

    /**
     * Binds hamburgerItemList rows and tracks one selected position, which is drawn with the
     * view's selected state.
     */
    public class HamburgerListAdapter extends RecyclerView.Adapter<HamburgerListAdapter.HamburgerViewHolder> {
        /**
         * Starts at 0, so the first row is drawn as selected before any tap.
         */
        private int selectedLocation = 0;
        private OnHamburgerItemListener hamburgerItemListener;

        public HamburgerListAdapter(OnHamburgerItemListener hamburgerItemListener) {
            this.hamburgerItemListener = hamburgerItemListener;
        }

        @Override
        public HamburgerListAdapter.HamburgerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.component_hamburger_list_item, viewGroup, false);
            return new HamburgerViewHolder(view);
        }

        @Override
        public void onBindViewHolder(HamburgerListAdapter.HamburgerViewHolder hamburgerViewHolder, int i) {

            // Holders are recycled, so the listener is replaced on every bind to match the item
            // now at this position.
            hamburgerViewHolder.setOnClickListener(getItem(i).onClickListener);

            hamburgerViewHolder.icon.setImageDrawable(getItem(i).icon);
            hamburgerViewHolder.title.setText(getItem(i).title);
            hamburgerViewHolder.subTitle.setText(getItem(i).subTitle);
            // Only the row whose position equals selectedLocation gets the selected state; all
            // others are cleared.
            hamburgerViewHolder.itemView.setSelected(i == selectedLocation);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the position, so it changes whenever rows are inserted or removed,
            // for example when the consulting row appears.
            return i;
        }

        @Override
        public int getItemCount() {
            // Reports zero rows until the first initHamburgerItemList call assigns the list.
            return hamburgerItemList == null ? 0 : hamburgerItemList.size();
        }

        public HamburgerListItem getItem(int position) {
            return hamburgerItemList.get(position);
        }

        class HamburgerViewHolder extends RecyclerView.ViewHolder {
            View.OnClickListener onClickListener;
            ImageView icon;
            TextView title;
            TextView subTitle;

            public HamburgerViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                title = (TextView) itemView.findViewById(R.id.title);
                subTitle = (TextView) itemView.findViewById(R.id.sub_title);
                // A tap runs the adapter-level listener, then the bound item's listener, then
                // moves the selection and rebinds every row.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (hamburgerItemListener != null) {
                            hamburgerItemListener.onItemClicked(getAdapterPosition());
                        }
                        if (onClickListener != null) {
                            onClickListener.onClick(view);
                        }
                        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a layout
                        // is pending, and then no row is marked. Rebinding all rows clears the
                        // previous highlight.
                        selectedLocation = getAdapterPosition();
                        notifyDataSetChanged();
                    }
                });
            }

            public void setOnClickListener(View.OnClickListener onClickListener) {
                this.onClickListener = onClickListener;
            }
        }
    }

    /**
     * One menu row: its icon, resolved title, optional subtitle and the action its click performs.
     * As an inner class, it uses the enclosing fragment's resources.
     */
    public class HamburgerListItem {
        public boolean isEnabled = true;
        public Drawable icon;
        public String title;
        public String subTitle;
        private View.OnClickListener onClickListener;

        public HamburgerListItem(Drawable icon, int titleId, String subTitle) {
            this.icon = icon;
            // Resolves the title when the item is built, so the fragment must be attached at that
            // time.
            this.title = getResources().getString(titleId);
            this.subTitle = subTitle;
        }

        public void setEnabled(boolean enabled) {
            isEnabled = enabled;
        }

        public void setOnClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
        }

        /**
         * Runs the row's action directly. A listener must have been set first, since
         * onClickListener is used without a null check.
         */
        public void select(View view) {
            onClickListener.onClick(view);
        }
    }
}
