/*
 * Holds one strike-out or reinstatement of a choice on a question, with the session it happened in
 * and a time value. The constructor sets only the question link. The caller fills the choice,
 * session id, reinstate flag and time.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Choice;
import com.EvmeVan.db.content.Question;

/** An answer struck out (or brought back) during a session, kept on this device only. */
public class Elimination extends DbElement {
    public static final DbTable<Elimination> table = new DbTable<>(Elimination.class);
    public static final DbParcelable<Elimination> CREATOR = new DbParcelable<>(Elimination.class);
    @DbId
    public DbString resource_uri;
    public DbElementField<Question> question = new DbElementField<>(Question.table);
    public DbElementField<Choice> choice = new DbElementField<>(Choice.table);
    public DbString sessionUuid;
    /**
     * Tells a reinstatement apart from a strike-out for the same choice.
     */
    public DbBoolean isReinstate;
    public DbInteger time;

    public Elimination() { }

    public Elimination(Question question) {
        this.question.setElement(question);
    }
}
