/*
 * update reads the user row, the active top schools and the extra-info answers, counts filled
 * items against the total, and stores the percentage and a school-matcher flag. The getters return
 * only what the last update stored, and 0 and false before the first update. All three methods
 * lock the single instance.
 */
package com.EvmeVan.user;

import com.EvmeVan.db.content.AppGeneralData;
import com.EvmeVan.db.user.User;
import com.EvmeVan.db.user.UserExtraInfo;
import com.EvmeVan.db.user.UserSchool;

import java.util.HashSet;
import java.util.Set;

/**
 * How complete the user's profile is, in percent: the profile fields, the top schools, the school
 * matcher's result and an answer to each of its general-data questions.
 */
public class UserProfileProgress {

    private static UserProfileProgress instance;
    private int progress;
    private boolean startedSchoolMatcher;

    public static synchronized UserProfileProgress getInstance() {
        if (instance == null) {
            instance = new UserProfileProgress();
        }
        return instance;
    }

    private static boolean filled(Object value) {
        // A value counts when it is not null and, for text, not empty, so false and 0 still count
        // as filled.
        return value != null && !(value instanceof String && ((String) value).isEmpty());
    }

    public synchronized void update() {
        User user = User.singleton.get();
        Object[] fields = {user.first_name.getValue(), user.last_name.getValue(), user.avatar.getValue(),
                user.target_test_score.getValue(), user.previous_test_score.getValue(), user.test_date.getValue(),
                user.gender.getValue(), user.age.getValue(), user.enrollment_date.getValue(),
                user.is_military_service.getValue(), user.recommended_school.getId()};
        int done = 0;
        for (Object field : fields) {
            if (filled(field)) done++;
        }
        // The extra item is the top schools, counted as done when at least one school is active.
        int items = fields.length + 1;
        if (!UserSchool.table.getBy(UserSchool.table.getFields().is_active, true).isEmpty()) done++;

        // A set, so several answers of one type count once; inactive answers, or answers whose
        // item is gone, add nothing.
        Set<Integer> answeredTypes = new HashSet<>();
        boolean anyAnswer = false;
        for (UserExtraInfo info : UserExtraInfo.table.getAll()) {
            anyAnswer = true;
            AppGeneralData item = info.info_item.get();
            if (Boolean.TRUE.equals(info.is_active.getValue()) && item != null) {
                answeredTypes.add(item.type.getValue());
            }
        }
        // Each data type is one item. With, say, 3 types the total is 11 + 1 + 3 = 15, and 9 done
        // gives round(60.0) = 60.
        items += AppGeneralData.GeneralDataType.values().length;
        done += answeredTypes.size();

        progress = Math.round(100f * done / items);
        // Any extra-info row, active or not, or a filled gender or age means the matcher was
        // started.
        startedSchoolMatcher = anyAnswer || filled(user.gender.getValue()) || filled(user.age.getValue());
    }

    public synchronized int getProgress() {
        return progress;
    }

    public synchronized boolean isStartedSchoolMatcher() {
        return startedSchoolMatcher;
    }
}
