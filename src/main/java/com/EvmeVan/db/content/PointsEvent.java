/*
 * Content row pairing an integer event with a points value, keyed by resource_uri and with event
 * under a unique index; the class is tagged version 7006. LtgDatabase gives this table no server
 * handler, unlike every other content table.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

@DbElement.DbVersion(version= "7006")
public class PointsEvent extends DbElement {
    public static final DbTable<PointsEvent> table = new DbTable<>(PointsEvent.class);
    public static final DbParcelable<PointsEvent> CREATOR = new DbParcelable<>(PointsEvent.class);
    public DbInteger points;
    public @DbUniqueIndex DbInteger event;
    public @DbId DbString resource_uri;

    /**
     * Names the point-earning activities: completions of questions, practice, lesson sets, tests
     * and flashcards; REDONE or REDO variants for repeated work; three correct-answer tiers and
     * three pace-bonus tiers, each with a repeat form; and one entry per school-matcher profile
     * field.
     */
    public enum PointsEvents {
        NEW_USER_EVENT,
        SHARING_EVENT,
        RATING_EVENT,
        QUESTIONS_COMPLETED,
        QUESTIONS_REDONE,
        FINISHED_PRACTICE,
        PRACTICE_REDONE,
        FINISHED_LESSON_SET,
        CORRECT_ANSWERS_LOW,
        CORRECT_ANSWERS_LOW_REDONE,
        CORRECT_ANSWERS_MEDIUM,
        CORRECT_ANSWERS_MEDIUM_REDONE,
        CORRECT_ANSWERS_HIGH,
        CORRECT_ANSWERS_HIGH_REDONE,
        PACE_BONUS,
        PACE_BONUS_REDO,
        EXTRA_PACE_BONUS,
        EXTRA_PACE_BONUS_REDO,
        SUPER_PACE_BONUS,
        SUPER_PACE_BONUS_REDO,
        FINISHED_TEST,
        TEST_REDONE,
        SET_QUESTIONS_REVIEWED,
        QUESTIONS_REVIEWED,
        FLASHCARDS_STUDIED,
        FINISHED_FLASHCARD,
        SCHOOL_MATCHER_GENDER,
        SCHOOL_MATCHER_AGE,
        SCHOOL_MATCHER_COUNTRY,
        SCHOOL_MATCHER_LANGUAGE,
        SCHOOL_MATCHER_ETHNICITY,
        SCHOOL_MATCHER_GPA,
        SCHOOL_MATCHER_UNDERGRADUATE_MAJOR,
        SCHOOL_MATCHER_UNDERGRADUATE_INSTITUTE,
        SCHOOL_MATCHER_EDUCATIONAL_BACKGROUND,
        SCHOOL_MATCHER_WORK_EXPERIENCE,
        SCHOOL_MATCHER_MILITARY,
        SCHOOL_MATCHER_ENROLLMENT_DATE,
        SCHOOL_MATCHER_TEACHING_FORMAT,
        SCHOOL_MATCHER_FINANCIAL_AID,
        SCHOOL_MATCHER_CONCENTRATION,
        SCHOOL_MATCHER_POST_MBA,
        SCHOOL_MATCHER_REGION
    }
}
