/*
 * Holds the single user profile: language, onboarding and test flags, scores, school choice,
 * identity and contact fields. The constructor picks the default language from the device locale
 * and sets the starting flags, storing language and info level as enum ordinals. UserSingleton
 * supplies a UserTable whose upgradeTable migrates a profile from older schema versions. It reads
 * the first stored row, gathers every new value into one ContentValues and writes it to all rows,
 * and an avatar upload can add one more write.
 */
package com.EvmeVan.db.user;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ImageUploader;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbSingleton;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.School;

import java.io.File;
import java.util.Locale;

@SuppressWarnings("unused")
public class User extends DbElement {
    public final static DbParcelable<User> CREATOR = new DbParcelable<User>(User.class);

    public enum PLATFORM {
        Android,
        IOS
    }

    public enum DEVICE {
        Phone,
        Tablet
    }

    public enum Certainty {
        NO,
        YES,
        HAVE_SOME_IDEA
    }

    public enum InfoLevel {
        Basic,
        Premium
    }

    /**
     * Titles are read from string resources through LtgApp.getInstance() when the enum class first
     * loads, so the app instance must exist by then, and titles stay in the language active at
     * that moment. The language column stores ordinals, so reordering constants changes what saved
     * rows mean.
     */
    public enum Language {
        ENGLISH(LtgApp.getInstance().getString(R.string.english_value)),
        SIMPLIFIED_CHINESE(LtgApp.getInstance().getString(R.string.cn_zh_value)),
        TRADITIONAL_CHINESE(LtgApp.getInstance().getString(R.string.cn_tw_value));

        private String title;
        Language(String title) {
            this.title = title;
        }
        public String getTitle() {
            return title;
        }
    }

    /**
     * Same title lookup as Language, resolved once when the enum class loads.
     */
    public enum Gender {
        Male(LtgApp.getInstance().getString(R.string.male)),
        Female(LtgApp.getInstance().getString(R.string.female)),
        Other(LtgApp.getInstance().getString(R.string.other));

        private String title;
        Gender(String title) {
            this.title = title;
        }
        public String getTitle() {
            return title;
        }
    }

    public DbInteger language;
    public DbBoolean is_done_onboarding;
    public DbBoolean is_done_initial_test;

    @DbVersion(value = "0", version = "7006")
    public DbInteger info_level;
    public DbInteger device_last_logged_in;
    public DbInteger platform_last_logged_in;

    @DbVersion(version = "7004")
    public DbString device_uuid;

    @DbVersion(value = "false", version = "7004")
    public DbBoolean is_staff;

    @DbId
    @DbVersion(version = "7004")
    public DbString resource_uri;

    @DbVersion(value = "false", version = "7004")
    public DbBoolean is_share;

    @DbVersion(value = "false", version = "7004")
    public DbBoolean is_rate_us;

    @DbVersion(version = "7004")
    public DbBoolean is_schools_visited;

    @DbVersion(version = "7002")
    public DbInteger previous_test_score;

    @DbVersion(version = "7002")
    public DbInteger target_test_score;

    @DbVersion(version = "7004")
    public DbInteger schools_and_score_certainty;

    @DbVersion(version = "7006")
    public DbString uuid;

    @DbVersion(version = "7006")
    public DbString nickname;

    @DbVersion(version = "7006")
    public DbString avatar;

    @DbVersion(version = "7006")
    public DbElementField<School> recommended_school = new DbElementField<School>(School.table);

    @DbVersion(version = "7006")
    public DbInteger gender;

    @DbVersion(version = "7006")
    public DbInteger age;

    @DbVersion(version = "7006")
    public DbBoolean is_military_service;

    @DbVersion(version = "7006")
    public DbString enrollment_date;

    public DbString first_name;
    public DbString last_name;
    public DbString email;

    public DbInteger score;
    public DbString test_date;

    @DbCreationDate
    public DbString client_creation_date;

    public DbString tutor_contacted;
    public DbString tutor_visited;
    public DbString tutor_contacted_date;
    public DbString tutor_visited_date;

    public User() {
        String lang = Locale.getDefault().getLanguage();
        // Both Chinese locales share the language "zh"; the script, or else the region, tells
        // Traditional (Taiwan, Hong Kong, Macau) from Simplified.
        String script = Locale.getDefault().getScript();
        // Worked cases: zh-Hant-TW has script "Hant", so traditional; plain zh-CN has no script
        // and country CN, so simplified; zh-HK without a script falls back to the region list and
        // is traditional. Any other language ends in ENGLISH.
        boolean traditional = script.isEmpty()
                ? java.util.Arrays.asList("TW", "HK", "MO").contains(Locale.getDefault().getCountry())
                : script.equals("Hant");
        if (lang.contains(Locale.SIMPLIFIED_CHINESE.getLanguage()) && !traditional) {
            language.set(Language.SIMPLIFIED_CHINESE.ordinal());
        } else if (lang.contains(Locale.TRADITIONAL_CHINESE.getLanguage())) {
            language.set(Language.TRADITIONAL_CHINESE.ordinal());
        } else {
            language.set(Language.ENGLISH.ordinal());
        }

        is_done_onboarding.set(false);
        is_done_initial_test.set(false);
        info_level.set(InfoLevel.Basic.ordinal());
    }


    public static UserSingleton singleton = new UserSingleton(User.class);
    /**
     * The constructor swaps the inherited table for a UserTable, which carries the User upgrade
     * steps.
     */
    public static class UserSingleton extends DbSingleton<User> {
        public UserSingleton(Class<User> elementClass) {
            super(elementClass);
            table = new UserTable(elementClass);
        }
    }

    public static class UserTable extends DbTable<User> {

        public UserTable(Class<User> elementClass) {
            super(elementClass);
        }

        public void upgradeTable(SQLiteDatabase db, int oldVersion) {
            super.upgradeTable(db, oldVersion);

            // Every step below sits inside this check, so any database older than 7006 runs them;
            // the inner checks add only the steps newer than the stored version.
            if (oldVersion < 7006) {
                Cursor cursor = db.rawQuery("select * from user", null);
                if (cursor != null && cursor.moveToFirst()) {
                    // This User instance is used only to look up column names through its fields'
                    // getName.
                    User userProperties = User.singleton.getTable().getFields();
                    final ContentValues values = new ContentValues();

                    if (oldVersion < 7002) {
                        // The old score columns previous_gmat_score and target_gmat_score are
                        // copied across under the new column names.
                        Integer previousGmatScore = cursor.getInt(cursor.getColumnIndex("previous_gmat_score"));
                        Integer targetGmatScore = cursor.getInt(cursor.getColumnIndex("target_gmat_score"));

                        values.put(userProperties.previous_test_score.getName(), previousGmatScore);
                        values.put(userProperties.target_test_score.getName(), targetGmatScore);
                    }

                    if (oldVersion < 7004) {
                        Integer id = cursor.getInt(cursor.getColumnIndex("id"));
                        // The uri is built from the numeric id; for example, id 42 gives
                        // "/api/v1/user/42".
                        values.put(userProperties.resource_uri.getName(), "/api/v1/user/" + id);
                    }

                    if (oldVersion < 7006) {
                        final String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
                        final String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
                        // Nickname is the first name followed by the last name's initial
                        String lastInitial = (lastName == null || lastName.isEmpty()) ? "" : String.valueOf(lastName.toUpperCase().charAt(0));
                        values.put(userProperties.nickname.getName(), (firstName == null ? "" : firstName) + lastInitial);

                        File file = LtgApp.getInstance().getFileStreamPath("fb_user_profile.jpg");
                        // The 7004 step, when it ran, has just set the resource_uri in values.
                        final String resource_uri = values.containsKey(userProperties.resource_uri.getName())
                                ? values.getAsString(userProperties.resource_uri.getName())
                                : cursor.getString(cursor.getColumnIndex("resource_uri"));
                        // The user id is the last path segment: "/api/v1/user/42" splits into "",
                        // "api", "v1", "user", "42", so userID is "42".
                        String[] segments = resource_uri.split("/");
                        String userID = segments[segments.length - 1];
                        String email = cursor.getString(cursor.getColumnIndex("email"));

                        // values is final so the listener can add the avatar to the same set and
                        // write everything again to all rows. When the profile image file is
                        // absent, or the upload fails, avatar is left unset.
                        if (file.exists()) {
                            ImageUploader.getInstance().upload(email, userID, file, new ImageUploader.ImageUploadListener() {
                                @Override
                                public void onSuccess(String response) {
                                    values.put(userProperties.avatar.getName(), response);
                                    db.update(name, values, null, null);
                                }

                                @Override
                                public void onFailed(Exception exception) {

                                }
                            });
                        }

                        // The stored creation date is kept, or stays empty when there is none.
                        int dateColumn = cursor.getColumnIndex(userProperties.client_creation_date.getName());
                        // dateColumn is negative when the table lacks that column; that case and a
                        // null value both store an empty string.
                        String profileCreationDate = dateColumn < 0 || cursor.isNull(dateColumn) ? "" : cursor.getString(dateColumn);
                        values.put(userProperties.client_creation_date.getName(), profileCreationDate);
                    }

                    // The null where clause applies the values to every row, although they were
                    // computed from the first row only.
                    db.update(name, values, null, null);
                }
                // The cursor is closed whether or not a row was found.
                if (cursor != null) cursor.close();
            }
        }
    }
}
