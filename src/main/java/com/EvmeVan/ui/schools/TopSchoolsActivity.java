/*
 * Shows the user's ranked list of up to MAX_SCHOOLS target schools, with a search box whose
 * dropdown suggests schools from the local School table. Picking a suggestion calls addSchool,
 * which writes a UserSchool row at the next rank and appends the school to SchoolsAdapter.
 * SchoolsAdapter's removeSchool shifts later schools up one rank in the table, and its
 * onDrag/onDrop pair moves a school's id through the rank rows after a drag. The search field's
 * focus decides whether the dropdown and keyboard are shown, and several paths clear that focus to
 * close them. onPause flushes the UserSchool table and then refreshes the user's profile progress.
 */
package com.EvmeVan.ui.schools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.content.Round;
import com.EvmeVan.db.content.School;
import com.EvmeVan.db.user.Email;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserSchool;
import com.EvmeVan.ui.view.DynamicListView;
import com.EvmeVan.ui.view.LtgEditText;
import com.EvmeVan.ui.view.SwapAdapter;
import com.EvmeVan.user.UserInfo;
import com.EvmeVan.user.UserProfileProgress;
import com.EvmeVan.util.LtgUtilities;
import com.facebook.drawee.view.SimpleDraweeView;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TopSchoolsActivity extends LtgActivity {

    /**
     * Taken from the intent extra on first creation and from the saved bundle after recreation, so
     * a rotation keeps the value the activity was started with.
     */
    private boolean fromSchoolMatcher = false;

    public static final String BUNDLE_FROM_SCHOOL_MATCHER = "school_matcher";
    /**
     * Cap on the ranked list: SchoolsAdapter always reports this many rows, addSchool refuses a
     * school beyond it, and removeSchool walks ranks up to it.
     */
    public static final int MAX_SCHOOLS = 10;

    /**
     * Parses round deadlines stored as year-month-day text; displayDateFormat then renders the
     * parsed date with a short English month name for the "next round" line.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved bundle takes priority over the intent, so state restored after recreation wins
        // over the original launch extra.
        if (savedInstanceState != null) {
            fromSchoolMatcher = savedInstanceState.getBoolean(BUNDLE_FROM_SCHOOL_MATCHER);
        } else {
            fromSchoolMatcher = getIntent().getBooleanExtra(BUNDLE_FROM_SCHOOL_MATCHER, false);
        }

        // The layout must be set before the two init calls, because they and the SchoolsAdapter
        // constructor look up views by id.
        setContentView(R.layout.activity_top_schools);
        setTitle(getResources().getString(R.string.top_schools_title));
        setInputActivity(true);
        initSearchBar();
        initSchoolsList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(BUNDLE_FROM_SCHOOL_MATCHER, fromSchoolMatcher);
    }

    private void initSearchBar() {
        initSearchBarBehavior();
        initSuggestionsList();
    }

    private void initSuggestionsList() {
        final ListView searchList = (ListView) findViewById(R.id.search_list);
        final SchoolsSuggestionsAdapter adapter = new SchoolsSuggestionsAdapter();
        // Until the user types, the dropdown holds every School row, including rows with an empty
        // display name; the first text change replaces this list.
        ArrayList<School> schools = School.table.getAll();

        adapter.setSchools(schools);
        searchList.setAdapter(adapter);

        final LtgEditText searchEditText = (LtgEditText) findViewById(R.id.search_edittext);
        // Every keystroke runs up to three queries on the calling thread and swaps the whole
        // suggestion list.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query;
                ArrayList<School> schools;
                ArrayList<School> currentSchools;

                // Non-blank text builds the result in three tiers, so prefix matches come first.
                // Typing "tech" puts a school shown as "Tech Institute" in tier one, "State Tech"
                // in tier two, and a school whose display name lacks "tech" but whose tags contain
                // it in tier three.
                if (s.toString().trim().length() > 0) {
                    schools = new ArrayList<School>();

                    School schoolFields = School.table.getFields();
                    final String listDisplayName = schoolFields.list_display_name.getName();
                    // Each single quote is doubled so the text can sit inside the SQL string
                    // literals below; for example, O'Neil becomes O''Neil.
                    s = s.toString().trim().replaceAll("'", "''");

                    // exact start
                    query = "SELECT * FROM " + School.table.name + " WHERE " +
                            schoolFields.list_display_name.getName() + " LIKE '" +
                            s.toString() + "%'";
                    // Tier one: display names that begin with the typed text.
                    currentSchools = School.table.getByQuery(query, null);
                    schools.addAll(currentSchools);

                    // name contains
                    query = "SELECT * FROM " + School.table.name + " WHERE " + listDisplayName +
                            " LIKE '%" + s.toString() + "%' AND " +
                            listDisplayName + " NOT LIKE '" + s.toString() + "%' AND " +
                            listDisplayName + " IS NOT NULL AND " +
                            listDisplayName + " <> ''";
                    // Tier two excludes names that begin with the text, so no row from tier one
                    // appears twice.
                    currentSchools = School.table.getByQuery(query, null);
                    schools.addAll(currentSchools);

                    // Tier three searches name, tags and program, but drops any row whose display
                    // name contains the text, because those rows were already returned by the
                    // first two tiers.
                    query = "SELECT * FROM " + School.table.name + " WHERE (" +
                            schoolFields.name.getName() + " LIKE '%" + s.toString() + "%' OR " +
                            schoolFields.tags.getName() + " LIKE '%" + s.toString() + "%' OR " +
                            schoolFields.program.getName() + " LIKE '%" + s.toString() + "%') AND " +
                            listDisplayName + " NOT LIKE '%" + s.toString() + "%' AND " +
                            listDisplayName + " IS NOT NULL AND " +
                            listDisplayName + " <> ''";
                    currentSchools = School.table.getByQuery(query, null);
                    schools.addAll(currentSchools);

                    // setSchools replaces the list and notifies, and the overridden
                    // notifyDataSetChanged also re-checks the trailing add-new-school row against
                    // the new text.
                    adapter.setSchools(schools);
                } else {
                    // Cleared or whitespace-only text brings back all schools that have a
                    // non-empty display name.
                    final String listDisplayName = School.table.getFields().list_display_name.getName();
                    query = "SELECT * FROM " + School.table.name + " WHERE " + listDisplayName +
                            " IS NOT NULL AND " +
                            listDisplayName + " <> ''";
                    schools = School.table.getByQuery(query, null);
                    adapter.setSchools(schools);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void initSearchBarBehavior() {
        final LtgEditText searchEditText = (LtgEditText) findViewById(R.id.search_edittext);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks for the keyboard as soon as the screen is built, since the search field is meant to
        // be used first.
        imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

        // Back, Done, addSchool and onPause make the field non-focusable so that it loses focus. A
        // touch turns focusability back on, and returning false lets the touch continue to normal
        // handling, so the field can take focus again.
        searchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // make editText focusable again
                searchEditText.setFocusable(true);
                searchEditText.setFocusableInTouchMode(true);
                return false;
            }
        });

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus is the only switch for the dropdown: gaining it shows the suggestion list,
                // and losing it hides the list and the keyboard.
                if (hasFocus) {
                    // show dropdown layout
                    findViewById(R.id.search_list).setVisibility(View.VISIBLE);
                }
                else {
                    // hide dropdown and refresh it
                    findViewById(R.id.search_list).setVisibility(View.GONE);
                    ((SchoolsSuggestionsAdapter)((ListView)findViewById(R.id.search_list)).getAdapter())
                            .notifyDataSetChanged();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        });

        // Fires when the keyboard is closed with back. Clearing focus lets the focus listener hide
        // the dropdown too.
        searchEditText.setOnEditTextImeBackListener(new LtgEditText.EditTextImeBackListener(){

            @Override
            public void onImeBack(LtgEditText ctrl, String text) {
                // lose the focus; the focus listener hides the keyboard
                searchEditText.setFocusable(false);
                searchEditText.clearFocus();
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done behaves like back: focus is dropped, and returning true consumes the action
                // so no other handling runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {    // done button clicked

                    searchEditText.setFocusable(false);
                    searchEditText.clearFocus();

                    return true;
                }
                return false;
            }
        });
    }

    private void initSchoolsList() {
        // Only active rows are shown, in the order getAll returns them; inactive rows stay in the
        // table so addSchool can reuse them by rank.
        ArrayList<UserSchool> userSchools = UserSchool.table.getAll();
        ArrayList<School> schools = new ArrayList<School>();
        for (UserSchool userSchool : userSchools) {
            if (userSchool.is_active.getValue()) {
                schools.add(userSchool.school.get());
            }
        }

        final SchoolsAdapter schoolsAdapter = new SchoolsAdapter(schools);

        final DynamicListView listView = (DynamicListView) findViewById(R.id.school_list);
        listView.setAdapter(schoolsAdapter);
        // Single choice mode lets the dynamic list track one row at a time.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                School school = schoolsAdapter.getItem(position);
                // Placeholder rows are backed by blank School objects, so an empty name marks an
                // empty slot. Clicking one focuses the search field and raises the keyboard,
                // inviting the user to search.
                if (school == null || TextUtils.isEmpty(school.name.getValue())) {
                    new AnalyticsEvent("School Search").set("Action", "Empty Space Clicks").send();

                    // make editText focusable again
                    LtgEditText searchEditText = (LtgEditText) findViewById(R.id.search_edittext);
                    searchEditText.setFocusable(true);
                    searchEditText.setFocusableInTouchMode(true);
                    searchEditText.requestFocus();

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);

                } else {
                    new AnalyticsEvent("School Click")
                            .set("School Info", school.name.getValue(), false)
                            .increment("School Click - Info")
                            .send();

                    // A real school opens the details screen, with the School object passed as the
                    // "school_argument" extra.
                    Intent intent = new Intent(TopSchoolsActivity.this, TopSchoolsDetailsActivity.class);
                    intent.putExtra("school_argument", school);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Dropping focus here runs the focus listener, which hides the dropdown and the keyboard
     * before the screen goes away.
     */
    @Override
    public void onPause() {
        super.onPause();
        LtgEditText searchEditText = (LtgEditText) findViewById(R.id.search_edittext);
        searchEditText.setFocusable(false);
        searchEditText.clearFocus();

        // Pending UserSchool changes from adds, removes and drags are flushed before the profile
        // progress is updated, so the update works from the saved ranks.
        UserSchool.table.flush();
        UserProfileProgress.getInstance().update();
    }

    /**
     * Called from a suggestion row click. The new school takes rank count + 1: with three schools
     * listed, it becomes rank 4. An existing row with that rank, for example one left inactive by
     * removeSchool, is reused and reactivated. Otherwise a new UserSchool is added.
     */
    private void addSchool(School school) {
        DynamicListView listView = (DynamicListView) findViewById(R.id.school_list);
        final SchoolsAdapter adapter = (SchoolsAdapter) listView.getAdapter();

        if (adapter.getSchools().size() < MAX_SCHOOLS) {
            ArrayList<UserSchool> userSchools = UserSchool.table.getBy(school);

            // The duplicate check looks only at the first UserSchool row stored for this school,
            // and only an active row counts as already listed.
            if (userSchools.size() > 0 && userSchools.get(0).is_active.getValue()) {
                Toast.makeText(this, getResources().getString(R.string.school_exists_error),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Ranks are 1-based while list positions are 0-based, hence the + 1.
                int rank = adapter.getSchools().size() + 1;

                ArrayList<UserSchool> userSchoolList = UserSchool.table.getBy(UserSchool.table.getFields().rank, rank);
                if (userSchoolList.size() > 0) {
                    UserSchool userSchool = userSchoolList.get(0);
                    userSchool.school.setElement(school);
                    userSchool.is_active.set(true);
                    userSchool.client_creation_date.set(LtgUtilities.getUtcDate());
                    userSchool.device_uuid.set(LtgApp.ANDROID_UID);
                    UserSchool.table.save(userSchool);
                    adapter.addSchool(school);
                } else {
                    UserSchool userSchool = new UserSchool(rank, school);
                    userSchool.client_creation_date.set(LtgUtilities.getUtcDate());
                    userSchool.device_uuid.set(LtgApp.ANDROID_UID);
                    UserSchool.table.add(userSchool);
                    adapter.addSchool(school);
                }

                // Popups are re-initialised after any successful add, as removeSchool also does.
                UserInfo.getInstance().initPopups();
            }
        }
        else {
            Toast.makeText(this, String.format(getResources().getString(R.string.max_schools_error),
                    MAX_SCHOOLS), Toast.LENGTH_SHORT).show();
        }

        // Runs on every outcome, including both error toasts, so the dropdown always closes after
        // a pick.
        LtgEditText searchEditText = (LtgEditText) findViewById(R.id.search_edittext);
        searchEditText.setFocusable(false);
        searchEditText.clearFocus();

        // The search analytics event is sent even when the add was rejected by the cap or the
        // duplicate check.
        new AnalyticsEvent("School Search")
                .set("Action", school.name.getValue(), false)
                .increment("School Search - Existing School")
                .send();

    }

    /**
     * Dropdown adapter: one row per matching school plus one trailing row that offers to request a
     * school not in the list. The trailing row is a single view kept in addSchoolView and reused.
     */
    public class SchoolsSuggestionsAdapter extends BaseAdapter {
        private ArrayList<School> schools = new ArrayList<School>();
        private View addSchoolView;

        public void setSchools(ArrayList<School> schools) {
            this.schools = schools;
            notifyDataSetChanged();
        }

        public void clear() {
            schools.clear();
            notifyDataSetChanged();
        }

        /**
         * Overridden so any data change also re-checks the add-new row, but only once that row has
         * been inflated.
         */
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // refresh the add new school item
            if (addSchoolView != null) {
                checkIfCanSendSchool();
            }
        }

        public int getCount() {
            // The + 1 is the add-new row, so an empty match list still shows one row.
            return schools.size() + 1;
        }

        /**
         * Returns null for the trailing add-new position, which has no School behind it.
         */
        public School getItem(int i) {
            if(i < schools.size()){
                return schools.get(i);
            }
            return null;
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view;
            // The add-new row ignores convertView and always returns the cached view, so its click
            // state survives scrolling. School rows are inflated fresh on every call.
            if (i == schools.size()) {
                // shows add new school section
                if (addSchoolView == null) {
                    // need to create
                    addSchoolView = getLayoutInflater().inflate(R.layout.school_search_list_item, viewGroup, false);
                    // A freshly inflated add-new row is set to match the current search text right
                    // away.
                    checkIfCanSendSchool();
                }

                view = addSchoolView;

            } else {
                // school is picked from list
                view = getLayoutInflater().inflate(R.layout.school_search_list_item, viewGroup, false);

                final School school = schools.get(i);
                TextView title = (TextView) view.findViewById(R.id.school_name);
                title.setText(school.list_display_name.getValue());

                SimpleDraweeView logo_image = (SimpleDraweeView) view.findViewById(R.id.school_logo);
                if (school.logo.getValue() != null) {
                    logo_image.setImageURI(Uri.parse(school.logo.getValue()));
                }

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        addSchool(school);
                    }
                });

            }

            return view;
        }

        /**
         * Enables the add-new row once the trimmed search text has at least three characters,
         * using full opacity, a clear filter and a click that sends the request. The click then
         * shows the confirmation section and swaps in a no-op listener, so one click sends one
         * request until the next refresh re-arms it. Shorter text dims the row to half opacity,
         * greys the logo and disables the click.
         */
        private void checkIfCanSendSchool() {
            final View schoolAddedSection = addSchoolView.findViewById(R.id.added_school_section);
            // Every refresh hides the confirmation section again, so a new search starts without
            // the previous "added" message.
            schoolAddedSection.setVisibility(View.GONE);

            final View schoolSection = addSchoolView.findViewById(R.id.school_section);
            TextView title = (TextView) schoolSection.findViewById(R.id.school_name);
            ImageView image = (ImageView) schoolSection.findViewById(R.id.school_logo);

            String newSchoolName = ((LtgEditText) findViewById(R.id.search_edittext)).getText().toString().trim();
            if (newSchoolName.length() >= 3) {
                title.setAlpha(1.0f);
                image.setColorFilter(Color.parseColor("#00000000"));
                addSchoolView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // send email
                        sendToAddNewSchool();

                        LtgUtilities.showView(schoolAddedSection);
                        addSchoolView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // nothing
                            }
                        });
                    }
                });;
            } else {
                title.setAlpha(0.5f);
                image.setColorFilter(Color.parseColor("#aaaaaaaa"));
                addSchoolView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // nothing
                    }
                });;
            }
        }

        /**
         * Queues the request as an Email row built from the current search text and the signed-in
         * user, then flushes the Email table; the body uses <br> between lines because it is
         * stored as HTML.
         */
        private void sendToAddNewSchool(){
            String newSchoolName = ((LtgEditText) findViewById(R.id.search_edittext)).getText().toString().trim();

            // prepare email fields
            User user = User.singleton.get();
            String fromEmail = (user.first_name + "." + user.last_name + "@school-app.example").toLowerCase(Locale.ENGLISH);
            String toEmail = "info@school-app.example";

            String subject = "Adding new school";
            String message = "Need to add the school: " + newSchoolName +
                            "<br>Sender email: " + user.email.getValue() +
                            "<br>User name: " + user.first_name + " " + user.last_name +
                            "<br>Test name: " + getResources().getString(R.string.test_name);

            // send email
            Email email = new Email();
            email.from_email.set(fromEmail);
            email.to_email.set(toEmail);
            email.subject.set(subject);
            email.html.set(message);
            Email.table.add(email);
            Email.table.flush();

            new AnalyticsEvent("School Search")
                    .set("Action", "Add New", false)
                    .increment("School Search - Add New  School")
                    .send();
        }
    }

    /**
     * Ranked-list adapter that always reports MAX_SCHOOLS rows. The first schools.size() rows show
     * real schools; the rest show numbered placeholders backed by emptySchools. rounds caches, per
     * school resource_uri, the round with the nearest future deadline.
     */
    public class SchoolsAdapter extends SwapAdapter {
        private final int INVALID_ID = -1;

        private ArrayList<School> schools;
        /**
         * Blank schools indexed by position, so getItem never returns null for a placeholder row.
         */
        private ArrayList<School> emptySchools;
        private HashMap<String, Round> rounds;

        /**
         * Position where a drag began, or -1 when no drag is in progress.
         */
        private int draggedSchoolIndex = -1;

        /**
         * The list passed in is kept and changed in place, and a next round is looked up once for
         * each school.
         */
        public SchoolsAdapter(ArrayList<School> schools) {
            this.schools = schools;
            rounds = new HashMap<String, Round>();
            for (School school : schools) {
                setLastRound(school);
            }

            emptySchools = new ArrayList<School>();
            for (int i = 0; i < MAX_SCHOOLS; i++) {
                emptySchools.add(new School());
            }

            showDragExplanationIfNeed();
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            showDragExplanationIfNeed();
        }

        /**
         * The drag hint is shown only when there are at least two schools to reorder. INVISIBLE
         * keeps its space in the layout so rows do not jump.
         */
        private void showDragExplanationIfNeed() {
            if (schools.size() >= 2) {
                findViewById(R.id.drag_explanation).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.drag_explanation).setVisibility(View.INVISIBLE);
            }
        }

        public void addSchool(School school) {
            addSchool(school, true);
        }

        /**
         * Passing false lets addSchools add many schools and notify once at the end.
         */
        public void addSchool(School school, boolean notify) {
            schools.add(school);
            setLastRound(school);
            if (notify) {
                notifyDataSetChanged();
            }
        }

        public void addSchools(ArrayList<School> schools) {
            for (School school : schools) {
                addSchool(school, false);
            }
            notifyDataSetChanged();
        }

        public ArrayList<School> getSchools() {
            return schools;
        }

        /**
         * The in-memory list is updated first, then the table is shifted: each rank after the
         * removed one takes the school id of the next rank, until a rank with no active successor
         * is deactivated. With four schools, removing index 1 gives rank 2 the school from rank 3,
         * gives rank 3 the school from rank 4, and deactivates rank 4.
         */
        public void removeSchool(int schoolIndex) {
            School removed = getItem(schoolIndex);
            // The school is removed by object, so the first equal entry in the list is the one
            // dropped.
            schools.remove(removed);
            notifyDataSetChanged();

            String date = LtgUtilities.getUtcDate();

            UserSchool userSchool = null;
            UserSchool nextUserSchool = null;

            // The row for the first rank is read from the table; later iterations reuse the row
            // already fetched as nextUserSchool, so each rank is read only once.
            for (int i = schoolIndex + 1; i <= MAX_SCHOOLS; i++) {
                if (userSchool == null) {
                    userSchool = UserSchool.table.getBy(UserSchool.table.getFields().rank, i).get(0);
                } else {
                    userSchool = nextUserSchool;
                }

                ArrayList<UserSchool> nextSchools = UserSchool.table.getBy(UserSchool.table.getFields().rank, i + 1);
                if (nextSchools.size() > 0) {
                    nextUserSchool = nextSchools.get(0);
                } else {
                    nextUserSchool = null;
                }

                if (nextUserSchool == null || !nextUserSchool.is_active.getValue()) {
                    // no active school follows, deactivate this rank
                    new AnalyticsEvent("School Click")
                            .set("Remove", removed.name.getValue(), false)
                            .increment("School Click - Remove")
                            .send();
                    userSchool.is_active.set(false);
                    userSchool.client_creation_date.set(date);
                    userSchool.device_uuid.set(LtgApp.ANDROID_UID);
                    UserSchool.table.save(userSchool);
                    break;
                } else {
                    // The rank row keeps its own identity and takes only the next row's school id,
                    // so rank numbers never change.
                    userSchool.school.setId(nextUserSchool.school.getId());
                    userSchool.client_creation_date.set(date);
                    userSchool.device_uuid.set(LtgApp.ANDROID_UID);
                    UserSchool.table.save(userSchool);
                }
            }
            // Popups are re-initialised after the table has been updated, matching addSchool.
            UserInfo.getInstance().initPopups();
        }

        @Override
        public int getCount() {
            return MAX_SCHOOLS; // top schools count
        }

        @Override
        public School getItem(int i) {
           if (i < schools.size()) {
               return schools.get(i);
           } else {
               // Positions past the real schools use the blank school at the same index, which is
               // why emptySchools holds MAX_SCHOOLS entries.
               return emptySchools.get(i);
           }

        }

        /**
         * Placeholder positions use their own index, 0 to 9. A real school uses the number after
         * the last slash of its resource_uri plus MAX_SCHOOLS, so the two kinds of id never clash:
         * "/school/42/" gives 42 + 10 = 52, since split drops the trailing empty part.
         */
        @Override
        public long getItemId(int position) {
            if (position < 0 || position >= MAX_SCHOOLS) {
                return INVALID_ID;
            }

            if (position >= schools.size()) {
                return position;
            }

            School school = getItem(position);
            String[] schoolUriArray = school.resource_uri.toString().split("/");
            Integer schoolId = Integer.parseInt(schoolUriArray[schoolUriArray.length - 1]);
            return schoolId + MAX_SCHOOLS;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
            if (convertView == null) {
                // we need to create the view
                rowView = getLayoutInflater().inflate(R.layout.school_list_view, parent, false);
            } else {
                rowView = convertView;
            }

            // Rows are recycled, so each branch sets both the school and placeholder sections,
            // leaving only one of them visible.
            if (position < schools.size()) {
                // school available
                rowView.findViewById(R.id.school_item).setVisibility(View.VISIBLE);
                rowView.findViewById(R.id.school_placeholder_item).setVisibility(View.GONE);

                final School school = getItem(position);
                TextView display_name = (TextView) rowView.findViewById(R.id.display_name);
                display_name.setText(school.list_display_name.toString());

                // A recycled row shows another school's figures, so each is set or cleared here.
                SimpleDraweeView logo_image = (SimpleDraweeView) rowView.findViewById(R.id.logo);
                logo_image.setImageURI(school.logo.getValue() != null ? Uri.parse(school.logo.getValue()) : null);

                SimpleDraweeView building_image = (SimpleDraweeView) rowView.findViewById(R.id.building_image);
                building_image.setImageURI(school.building_image.getValue() != null ? Uri.parse(school.building_image.getValue()) : null);

                ((TextView) rowView.findViewById(R.id.average_score)).setText("");
                ((TextView) rowView.findViewById(R.id.points_to_ready)).setText("");
                ((TextView) rowView.findViewById(R.id.next_round)).setText("");
                String info = null;
                // With an average score of 160 and a user score of 152, diff is 8 and the row
                // reads "8" plus the points-to-go text. A diff of zero or less keeps the ready
                // text.
                if (school.average_score.getValue() != null) {

                    info = getResources().getString(R.string.average_score) + " " + school.average_score;
                    TextView average_score = (TextView) rowView.findViewById(R.id.average_score);
                    average_score.setText(info);

                    info = getResources().getString(R.string.ready_to_go);
                    int diff = school.average_score.getValue() - getUserProgress().getScore();
                    if (diff > 0) {
                        info = diff + " " + getResources().getString(R.string.points_to_go);
                    }
                    TextView pointsToReady = (TextView) rowView.findViewById(R.id.points_to_ready);
                    pointsToReady.setText(info);
                }

                // The row shows the deadline of the round cached by setLastRound. If the deadline
                // fails to parse, the raw stored text is shown instead.
                if (rounds.containsKey(school.resource_uri.getValue())) {
                    info = rounds.get(school.resource_uri.getValue()).deadline.getValue();
                    try {
                        Date roundDate = dateFormat.parse(info);
                        info = displayDateFormat.format(roundDate);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    info = getResources().getString(R.string.next_round) + " " + info;
                    TextView nextRound = (TextView) rowView.findViewById(R.id.next_round);
                    nextRound.setText(info);
                }

                // The listener captures this position, and it is set again on every bind, so a
                // recycled row removes the school it currently shows.
                View remove = rowView.findViewById(R.id.school_remove);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeSchool(position);
                    }
                });
            } else {
                rowView.findViewById(R.id.school_item).setVisibility(View.GONE);
                rowView.findViewById(R.id.school_placeholder_item).setVisibility(View.VISIBLE);

                // Placeholders are numbered from 1 to match ranks.
                TextView indexView = (TextView) rowView.findViewById(R.id.index);
                indexView.setText(String.valueOf(position + 1));

                try {
                    // The title resource is found by name through reflection: position 4 looks up
                    // "school_placholder_5". getInt reads the static field and ignores its
                    // argument. A missing field is swallowed and leaves the title unchanged.
                    Field field = R.string.class.getField("school_placholder_" + (position + 1));

                    TextView titleView = (TextView) rowView.findViewById(R.id.title);
                    titleView.setText(field.getInt(field));
                } catch (Exception e) {

                }
            }

            return rowView;
        }

        /**
         * Only the in-memory order changes here; the rank rows in the table are rewritten in
         * onDrop once the drag ends.
         */
        @Override
        public void swapElements(int indexOne, int indexTwo) {
            School temp = schools.get(indexOne);
            schools.set(indexOne, schools.get(indexTwo));
            schools.set(indexTwo, temp);
        }

        @Override
        public int getSwapElemeneCount() {
            // Limits swapping to the real schools, so placeholders cannot be moved.
            return schools.size();
        }

        /**
         * Runs once per resource_uri. It keeps the round whose deadline is after the current
         * moment and earliest among those, overwriting the map entry each time a closer one is
         * found. Rounds with a null or unparseable deadline are skipped. If no round lies in the
         * future, there is no entry and the next-round line stays blank. A deadline of today
         * parses to midnight, so it is already past and is not chosen.
         */
        private void setLastRound(School school) {
            if (!rounds.containsKey(school.resource_uri.getValue())) {
                ArrayList<Round> schoolRounds = Round.table.getBy(school);

                if (schoolRounds.size() > 0) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                    Date today = new Date();
                    Date closestRoundDate = null;
                    for (Round round : schoolRounds) {
                        String currentRoundDateString = round.deadline.getValue();
                        if (currentRoundDateString != null) {
                            try {
                                Date currentRoundDate = dateFormat.parse(currentRoundDateString);
                                if (currentRoundDate.after(today)) {
                                    if (closestRoundDate == null || currentRoundDate.before(closestRoundDate)) {
                                        closestRoundDate = currentRoundDate;
                                        rounds.put(school.resource_uri.getValue(), round);
                                    }
                                }
                            } catch (Exception ex){
                                Log.d("LTG", "can't parse round date: " + ex.getMessage());
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onDrag(int position) {
            draggedSchoolIndex = position;
        }

        /**
         * Moves the dragged school's id one rank at a time toward the drop position, like a
         * bubble. Dragging from index 1 to index 3 swaps the ids of ranks 2 and 3, then ranks 3
         * and 4, so the dragged school ends at rank 4 and the two schools it passed each move up
         * one rank.
         */
        @Override
        public void onDrop(int newPosition) {
            if (newPosition != draggedSchoolIndex && draggedSchoolIndex != -1) {
                int step;

                if (newPosition > draggedSchoolIndex) {
                    step = 1;
                } else {
                    step = -1;
                }

                String date = LtgUtilities.getUtcDate();

                UserSchool draggedUserSchool =
                        UserSchool.table.getBy(
                                UserSchool.table.getFields().rank,
                                draggedSchoolIndex + 1
                        ).get(0);
                Object temp;

                draggedUserSchool.client_creation_date.set(date);
                draggedUserSchool.device_uuid.set(LtgApp.ANDROID_UID);

                // && binds tighter than ||, so the loop runs while i has not passed newPosition in
                // the direction of step.
                for (int i = draggedSchoolIndex + step;
                     i <= newPosition && step > 0 || i >= newPosition && step < 0;
                     i += step) {
                    UserSchool targetUserSchool =
                            UserSchool.table.getBy(UserSchool.table.getFields().rank, i + 1).get(0);

                    // switch values
                    temp = draggedUserSchool.school.getId();
                    draggedUserSchool.school.setId(targetUserSchool.school.getId());
                    targetUserSchool.school.setId(temp);

                    // target school date and uid
                    targetUserSchool.client_creation_date.set(date);
                    targetUserSchool.device_uuid.set(LtgApp.ANDROID_UID);

                    UserSchool.table.save(draggedUserSchool);
                    UserSchool.table.save(targetUserSchool);

                    // The target row now holds the dragged school's id, so it becomes the row
                    // carried into the next swap.
                    draggedUserSchool = targetUserSchool;
                }
            }

            // Reset on every drop, including a drop at the start position, so a later drop without
            // a new drag changes nothing.
            draggedSchoolIndex = -1;
        }
    }
}
