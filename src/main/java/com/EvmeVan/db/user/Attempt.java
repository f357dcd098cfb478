/*
 * Stores one answer to one question as a row of its own table, linked to the question, its
 * question set, lesson, concept, section and the chosen choice, with the session id, duration,
 * difficulty estimate and correct, answered and not-sure flags. resource_uri is the row id, and
 * client_creation_date is the field marked as the creation date. The question constructor fills
 * only the question link, the section and the device id. The caller sets every other link, flag
 * and number.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Concept;
import com.EvmeVan.db.content.Lesson;
import com.EvmeVan.db.content.Question;
import com.EvmeVan.db.content.QuestionSet;
import com.EvmeVan.db.content.Section;

/** One answer to one question in a practice or test session. */
public class Attempt extends DbElement {
    public static final DbTable<Attempt> table = new DbTable<>(Attempt.class);
    public static final DbParcelable<Attempt> CREATOR = new DbParcelable<>(Attempt.class);
    @DbId
    public DbString resource_uri;
    public DbString device_uuid;
    /**
     * Each link is an element field bound to the table of the linked type, so only the linked
     * row's id is stored in the attempt.
     */
    public DbElementField<Question> question = new DbElementField<>(Question.table);
    public DbElementField<QuestionSet> question_set = new DbElementField<>(QuestionSet.table);
    public DbElementField<Lesson> lesson = new DbElementField<>(Lesson.table);
    public DbElementField<Concept> concept = new DbElementField<>(Concept.table);
    public DbElementField<Section> section = new DbElementField<>(Section.table);
    public DbElementField<Choice> answer = new DbElementField<>(Choice.table);
    public DbString source_session_uuid;
    public DbInteger duration;
    public DbBoolean is_correct;
    public DbBoolean is_answered;
    public DbBoolean is_not_sure;
    public DbInteger estimated_difficulty;
    @DbCreationDate
    public DbString client_creation_date;

    public Attempt() { }

    /** An attempt at the question, in its section (progress is grouped by section). */
    public Attempt(Question question) {
        this.question.setElement(question);
        // Only the section's id is copied, not the element, which ties the attempt to the same
        // section as its question.
        section.setId(question.section.getId());
        device_uuid.set(LtgApp.ANDROID_UID);
    }
}
