/*
 * Shows schools matched to the user's stored questionnaire answers and lets the user add them to
 * an active ranked school list. On creation it loads the active user schools into topSchools, then
 * builds results from School queries whose filters widen until MIN_SCHOOL_RESULTS is reached,
 * refreshes the adapter and saves the first match on the user record. Tapping a row opens a
 * details screen whose result can add the school. Tapping a row's add button adds it directly and
 * shows the row in the added layout for ten seconds through AddedHandler. The adapter and the
 * handler both read the activity's results, topSchools and addedList.
 */
package com.EvmeVan.ui.recommendationtool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.schools.TopSchoolsActivity;
import com.EvmeVan.ui.schools.TopSchoolsDetailsActivity;
import com.EvmeVan.ui.view.DividerItemDecoration;
import com.EvmeVan.ui.view.WrapContentLinearLayoutManager;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProgress;
import com.EvmeVan.util.LtgUtilities;
import com.EvmeVan.util.ShareUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class SchoolMatcherResultActivity extends LtgActivity {
    /**
     * Request code for the details screen; onActivityResult adds the school it returns or, if none
     * comes back, opens the top schools list.
     */
    public static final int REQUEST_SCHOOL_DETAILS = 124;
    /**
     * Request code for the top schools list; on any result code topSchools is reloaded from the
     * database and the rows are redrawn.
     */
    public static final int REQUEST_SCHOOL = 125;
    /**
     * Target size that loadResults widens its queries to reach; the last query stops adding once
     * results holds this many.
     */
    private int MIN_SCHOOL_RESULTS = 10;

    /**
     * Matched schools in display order; adapter positions index straight into this list.
     */
    private ArrayList<School> results = new ArrayList<>();
    private ResultsAdapter adapter;
    /**
     * Schools from active UserSchool rows, used to mark rows as selected and to pick the next
     * rank; reloaded after every add.
     */
    private ArrayList<School> topSchools = new ArrayList<>();
    /**
     * Adapter positions now shown with the added layout; AddedHandler removes each one ten seconds
     * after it is put here.
     */
    private ArrayList<Integer> addedList = new ArrayList<>();
    private AddedHandler addedHandler;
    /**
     * Set once a school is added on this screen; while false, the home button asks for
     * confirmation before closing.
     */
    private boolean isUserAddedSchools;
    /**
     * Share link for each target app package name, handed to ShareUtils by the added row's share
     * button.
     */
    private Map<String, String> links = new HashMap<>();

    /**
     * Home closes at once after an add, otherwise only after the quit dialog is confirmed; redo
     * starts the question flow again and finishes this screen so it does not stay on the back
     * stack.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        Intent intent;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (isUserAddedSchools) {
                finish();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.school_matcher_quit)
                        .setMessage(R.string.school_matcher_quit_text)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.choice_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        } else if (id == R.id.school_matcher_menu_redo) {
            intent = new Intent(this, SchoolMatcherQuestionsActivity.class);
            startActivity(intent);
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.school_matcher_result, menu);
        return true;
    }

    /**
     * topSchools is loaded before results so the selected state of each row is already known when
     * loadResults refreshes the adapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_school_matcher_result);

        getActionBar().setTitle(getResources().getString(R.string.quit));
        addedHandler = new AddedHandler(this);

        RecyclerView schoolResultsList = (RecyclerView) findViewById(R.id.school_result_list);
        schoolResultsList.setLayoutManager(new WrapContentLinearLayoutManager(this,
                StaggeredGridLayoutManager.VERTICAL, false));
        schoolResultsList.addItemDecoration(new DividerItemDecoration(this, null));
        // A row click opens details with the school and whether it is already in topSchools; the
        // answer comes back under REQUEST_SCHOOL_DETAILS.
        adapter = new ResultsAdapter(new OnItemClickListener() {
            @Override
            public void itemClicked(int position) {
                School school = results.get(position);
                Intent intent = new Intent(SchoolMatcherResultActivity.this, TopSchoolsDetailsActivity.class);
                intent.putExtra("school_matcher_argument", true);
                intent.putExtra("school_argument", school);
                intent.putExtra("school_added_argument", topSchools.contains(school));
                startActivityForResult(intent, REQUEST_SCHOOL_DETAILS);
            }
        });
        schoolResultsList.setAdapter(adapter);
        loadTopSchools();
        loadResults();
        createLinks();
    }

    /**
     * A details result carrying a school adds it; a details result with no school opens the top
     * schools list instead. Coming back from that list reloads topSchools so the selection marks
     * match the database.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCHOOL_DETAILS && resultCode == RESULT_OK) {
            School school = data.getParcelableExtra("school");

            if (school != null) {
                addSchoolToTopSchool(school);

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                startTopSchoolActivity();
            }
        } else if (requestCode == REQUEST_SCHOOL) {
            loadTopSchools();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds topSchools from each UserSchool row whose is_active is true, resolving the row's
     * school reference, in the order getBy returns them.
     */
    private void loadTopSchools() {
        ArrayList<UserSchool> userSchools = UserSchool.table.getBy(UserSchool.table.getFields().is_active.getName(),
                true);

        topSchools.clear();
        for (UserSchool userSchool: userSchools) {
            topSchools.add(userSchool.school.get());
        }
    }

    /**
     * Clearing first leaves exactly these eight package-name entries, whatever was in the map
     * before.
     */
    private void createLinks() {
        links.clear();
        links.put("com.facebook.katana", getString(R.string.matcher_facebook_share_link));
        links.put("com.whatsapp", getString(R.string.matcher_whatsapp_share_link));
        links.put("com.vkontakte.android", getString(R.string.matcher_vk_share_link));
        links.put("com.sina.weibo", getString(R.string.matcher_weibo_share_link));
        links.put("com.linkedin.android", getString(R.string.matcher_linkedin_share_link));
        links.put("com.facebook.orca", getString(R.string.matcher_messenger_share_link));
        links.put("com.twitter.android", getString(R.string.matcher_twitter_share_link));
        links.put("com.android.email", getString(R.string.matcher_email_share_link));
    }

    /**
     * Builds results in up to three passes over School, each with the same location filter: score
     * and GPA, then GPA only, then location only. Any exception ends the passes but keeps what was
     * found, and the list, title and saved recommendation still follow.
     */
    private void loadResults() {
        try {
            // Selects the user's active extra-info answers whose linked general data item has the
            // bound type; the same query serves world region, state and GPA by binding a different
            // type ordinal.
            String query = "SELECT userextrainfo.* FROM userextrainfo LEFT JOIN appgeneraldata " +
                    "WHERE userextrainfo.is_active = 1 AND userextrainfo.info_item = appgeneraldata.resource_uri " +
                    "AND appgeneraldata.type = ?";
            ArrayList<UserExtraInfo> worldRegions = UserExtraInfo.table.getElementsByQuery(query, new String[]{
                    String.valueOf(AppGeneralData.GeneralDataType.WORLD_REGION.ordinal())});
            // Only the first world-region answer is used.
            UserExtraInfo worldRegion = worldRegions.get(0);
            String worldRegionName = worldRegion.info_item.get().enum_value.getValue();
            String where = "";
            ArrayList<UserExtraInfo> gpas;
            ArrayList<UserExtraInfo> states;
            double gpa = 0;

            // For US users the chosen states become an OR chain on the country column, e.g. states
            // A and B give country = 'A' OR country = 'B'; the loop writes all but the last with a
            // trailing OR. A first answer of NO_PREFERENCE leaves where empty.
            if (worldRegionName.equals("US")) {
                states = UserExtraInfo.table.getElementsByQuery(query, new String[]{
                        String.valueOf(AppGeneralData.GeneralDataType.STATE.ordinal())});

                if (states != null && states.size() > 0 &&
                        !states.get(0).info_item.get().enum_value.getValue().equals("NO_PREFERENCE")) {
                    for (int i = 0; i < states.size() - 1; i++) {
                        String name = states.get(i).info_item.get().title_english.getValue();
                        where += School.table.getFields().country.getName() + " = '" + name + "' OR ";
                    }
                    String name = states.get(states.size() - 1).info_item.get().title_english.getValue();
                    where += School.table.getFields().country.getName() + " = '" + name + "'";
                }
            }

            // With no state filter, the region name is turned into its WORLD_REGIONS ordinal and
            // matched on world_region, e.g. US becomes '9'; a name missing from the enum throws
            // and lands in the catch below.
            if (TextUtils.isEmpty(where)) {
                worldRegionName = String.valueOf(WORLD_REGIONS.valueOf(worldRegionName).ordinal());
                where = School.table.getFields().world_region.getName() + " = '" +
                        worldRegionName + "'";
            }

            gpas = UserExtraInfo.table.getElementsByQuery(query, new String[]{
                    String.valueOf(AppGeneralData.GeneralDataType.UNDERGRADUATE_GPA.ordinal())});
            UserExtraInfo gpaItem = gpas.get(0);
            String gpaString = gpaItem.info_item.get().enum_value.getValue();
            // The GPA answer is stored as the name of a string resource field
            Field field = R.string.class.getField(gpaString);
            gpa = Double.parseDouble(getString(field.getInt(field)).split(",")[0]);

            // A school qualifies when its averages are at or below the user's, e.g. a user GPA of
            // 3.5 matches a school averaging 3.2 but not 3.8.
            String gpaWhere = School.table.getFields().average_gpa.getName() + " <= " + gpa;
            String rankWhere = School.table.getFields().average_score.getName() + " <= " +
                    UserProgress.getInstance().getScore();
            ArrayList<School> findSchools = School.table.getElementsByQuery("SELECT * FROM " +
                    School.table.name + " WHERE " + "(" + where + ") AND " + rankWhere + " AND " + gpaWhere, null);

            results.addAll(findSchools);
            // The second pass drops the score filter and can bring back schools the first pass
            // already found; filterResults removes those later.
            if (results.size() < MIN_SCHOOL_RESULTS) {
                findSchools = School.table.getElementsByQuery("SELECT * FROM " +
                        School.table.name + " WHERE " + "(" + where + ") AND " + gpaWhere, null);

                results.addAll(findSchools);
            }

            // The last pass keeps only the location filter and adds one school at a time, skipping
            // ones already present, until MIN_SCHOOL_RESULTS is reached or the query runs out.
            if (results.size() < MIN_SCHOOL_RESULTS) {
                findSchools = School.table.getElementsByQuery("SELECT * FROM " +
                        School.table.name + " WHERE " + where, null);

                for (int i = 0; results.size() < MIN_SCHOOL_RESULTS && i < findSchools.size(); i++) {
                    if (!results.contains(findSchools.get(i)))
                        results.add(findSchools.get(i));
                }
            }
        } catch (Exception e) {
            Log.e("LTG", "can't parse coordinates or gpa: " + e.getMessage());
        }

        // Duplicates are removed before the count is shown in the title.
        filterResults();
        adapter.notifyDataSetChanged();
        ((TextView) findViewById(R.id.title)).setText(getString(R.string.school_matcher_find, results.size()));

        // The first school becomes the user's recommended school, with creation date and device id
        // stamped before the save.
        if (results.size() > 0) {
            User user = User.singleton.get();
            ((DbElement.DbElementField) user.recommended_school).setElement(results.get(0));
            user.client_creation_date.set(LtgUtilities.getUtcDate());
            user.device_uuid.set(LtgApp.ANDROID_UID);
            User.singleton.save();
        }
    }

    // Removes duplicate schools while keeping their order
    private void filterResults() {
        // A LinkedHashSet keeps the first copy of each school by its equals and hashCode and keeps
        // first-seen order, e.g. A, B, A becomes A, B.
        Set<School> finalResults = new LinkedHashSet<>();
        for (School result: results) {
            finalResults.add(result);
        }
        results.clear();
        Iterator<School> iterator = finalResults.iterator();
        while (iterator.hasNext()) {
            results.add(iterator.next());
        }
    }

    /**
     * Opens the top schools list flagged as started from the matcher; its return is handled under
     * REQUEST_SCHOOL.
     */
    private void startTopSchoolActivity() {
        Intent intent = new Intent(SchoolMatcherResultActivity.this, TopSchoolsActivity.class);
        intent.putExtra("school_matcher", true);
        startActivityForResult(intent, REQUEST_SCHOOL);
    }

    /**
     * Adds school as the next ranked entry unless its first UserSchool row is already active, in
     * which case only a toast is shown. An existing row holding the new rank is reused and
     * reactivated, otherwise a new row is added; topSchools is reloaded either way.
     */
    private void addSchoolToTopSchool(School school) {
        ArrayList<UserSchool> schools = UserSchool.table.getBy(school);
        if (schools.size() > 0 && schools.get(0).is_active.getValue()) {
            Toast.makeText(this, getResources().getString(R.string.school_exists_error),
                    Toast.LENGTH_SHORT).show();
        } else {
            // The new rank follows the active count, e.g. three active schools give rank 4.
            int rank = topSchools.size() + 1;
            ArrayList<UserSchool> schoolByRank = UserSchool.table.getBy(
                    UserSchool.table.getFields().rank, rank);

            if (schoolByRank.size() > 0) {
                UserSchool schoolAdd = schoolByRank.get(0);
                schoolAdd.school.setElement(school);
                schoolAdd.is_active.set(true);
                schoolAdd.client_creation_date.set(LtgUtilities.getUtcDate());
                schoolAdd.device_uuid.set(LtgApp.ANDROID_UID);
                UserSchool.table.save(schoolAdd);
            } else {
                UserSchool schoolAdd = new UserSchool(rank, school);
                schoolAdd.client_creation_date.set(LtgUtilities.getUtcDate());
                schoolAdd.device_uuid.set(LtgApp.ANDROID_UID);
                UserSchool.table.add(schoolAdd);
            }

            UserInfo.getInstance().initPopups();
            isUserAddedSchools = true;
        }

        loadTopSchools();
    }

    /**
     * Lets the adapter report a row click by its position in results.
     */
    public interface OnItemClickListener {
        public void itemClicked(int position);
    }

    /**
     * Shows results in one of two layouts: a normal row with name, address and points still
     * needed, or, for positions in addedList, an added row with a share button. Both carry the
     * logo and an add button that is selected when the school is in topSchools.
     */
    public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ResultViewHolder> {
        OnItemClickListener onItemClickListener;
        static final int ADDED_VIEW_TYPE = 0;
        static final int ADD_VIEW_TYPE = 1;

        public ResultsAdapter(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == ADDED_VIEW_TYPE ?
                    new ResultAddedViewHolder(LayoutInflater.from(SchoolMatcherResultActivity.this).
                            inflate(R.layout.school_result_item_selected, parent, false)) :
                        new ResultAddViewHolder(LayoutInflater.from(SchoolMatcherResultActivity.this).
                                inflate(R.layout.school_result_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final ResultViewHolder holder, final int position) {
            final School school = getItem(position);

            // A missing or empty logo clears the image so a recycled row does not keep the
            // previous school's logo.
            if (school.logo != null && !TextUtils.isEmpty(school.logo.getValue())) {
                holder.image.setImageURI(Uri.parse(school.logo.getValue()));
            } else {
                holder.image.setImageURI(null);
            }

            if (holder instanceof ResultAddViewHolder) {
                ResultAddViewHolder addHolder = ((ResultAddViewHolder) holder);
                if (school.average_score != null && school.average_score.getValue() != null) {
                    // Points left are the school's average score minus the user's, e.g. 700 - 650
                    // shows 50 with the points-to-go text; zero or less shows the ready text.
                    int scoreToGo = school.average_score.getValue() - UserProgress.getInstance().getScore();
                    if (scoreToGo > 0) {
                        addHolder.schoolPoints.setText(((scoreToGo) + " " + getString(R.string.points_to_go)));
                    } else {
                        addHolder.schoolPoints.setText(getString(R.string.ready_to_go));
                    }
                } else {
                    // Cleared so a recycled row shows no stale points when the school has no
                    // score.
                    addHolder.schoolPoints.setText("");
                }
                addHolder.schoolName.setText(school.list_display_name.getValue());
                String address = school.city.getValue() + ", " + school.country.getValue();
                addHolder.schoolAddress.setText(address);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClickListener.itemClicked(position);
                    }
                });
            } else if (holder instanceof ResultAddedViewHolder) {
                ResultAddedViewHolder addedViewHolder = ((ResultAddedViewHolder) holder);
                addedViewHolder.share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new ShareUtils.Builder(SchoolMatcherResultActivity.this)
                                .addSubject(getString(R.string.school_matcher_share_title))
                                .addMessage(getString(R.string.school_matcher_share_subtitle))
                                .addLinks(links)
                                .build().share();
                    }
                });
            }
            holder.add.setSelected(topSchools.contains(school));
            holder.add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At MAX_SCHOOLS the add is refused with a dialog whose OK opens the top
                    // schools list.
                    if (topSchools.size() >= TopSchoolsActivity.MAX_SCHOOLS) {
                        String title = getString(R.string.school_matcher_too_many_title, TopSchoolsActivity.MAX_SCHOOLS);
                        new AlertDialog.Builder(SchoolMatcherResultActivity.this)
                                .setTitle(title)
                                .setMessage(R.string.school_matcher_too_many_text)
                                .setNegativeButton(R.string.cancel, null)
                                .setPositiveButton(R.string.choice_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startTopSchoolActivity();
                                    }
                                }).show();
                    } else {
                        // Only a school not yet in topSchools switches its row to the added
                        // layout, with a message whose what is the position reverting it after ten
                        // seconds. The add then runs in both cases; for an already active school
                        // it only shows a toast and reloads.
                        if (!topSchools.contains(school)) {
                            addedList.add(position);
                            notifyItemChanged(position);
                            addedHandler.sendEmptyMessageDelayed(position, 10000);
                        }

                        addSchoolToTopSchool(school);
                    }
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            // The layout follows the position, not the school, so it stays tied to whatever school
            // sits at that position.
            return addedList.contains(position) ? ADDED_VIEW_TYPE : ADD_VIEW_TYPE;
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        /**
         * Views shared by both row layouts: the logo and the add button.
         */
        abstract class ResultViewHolder extends RecyclerView.ViewHolder {
            SimpleDraweeView image;
            ImageView add;

            public ResultViewHolder(View itemView) {
                super(itemView);
                image = (SimpleDraweeView) itemView.findViewById(R.id.school_logo);
                add = (ImageView) itemView.findViewById(R.id.school_matcher_add_button);
            }
        }

        class ResultAddViewHolder extends ResultViewHolder {
            TextView schoolName, schoolAddress, schoolPoints;

            public ResultAddViewHolder(View itemView) {
                super(itemView);
                schoolName = (TextView) itemView.findViewById(R.id.school_name);
                schoolAddress = (TextView) itemView.findViewById(R.id.school_address);
                schoolPoints = (TextView) itemView.findViewById(R.id.school_score);
            }
        }

        class ResultAddedViewHolder extends ResultViewHolder {
            TextView share;

            public ResultAddedViewHolder(View itemView) {
                super(itemView);
                share = (TextView) itemView.findViewById(R.id.school_matcher_share);
            }
        }

        public School getItem(int position) {
            return  results.get(position);
        }
    }

    /**
     * Reverts an added row when its delayed message arrives: if the position is still in addedList
     * it is removed and the whole list is redrawn in the normal layout.
     */
    static class AddedHandler extends Handler {
        SchoolMatcherResultActivity activity;

        public AddedHandler(SchoolMatcherResultActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (activity.addedList.contains(msg.what)) {
                // Removing through indexOf matters because remove with an int argument removes by
                // index, not by value; only the first matching entry goes.
                activity.addedList.remove(activity.addedList.indexOf(msg.what));
                activity.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Order matters: loadResults matches world_region against ordinal(), so reordering these names
     * would change which stored value each one matches.
     */
    enum WORLD_REGIONS {
        AFRICA, ASIA, AUSTRALIA, CANADA, CENTRAL_ASIA, EASTERN_EUROPE, WESTERN_EUROPE, MEXICO, MIDDLE_EAST, US
    }
}
