/*
 * Answer option row: body text, correctness flag and a display index, keyed by resource_uri and
 * linked to its Question through the question field.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Choice extends DbElement {
    public static final DbTable<Choice> table = new DbTable<>(Choice.class);
    public static final DbParcelable<Choice> CREATOR = new DbParcelable<>(Choice.class);
    public DbString body;
    public DbBoolean is_correct;
    @DbId
    public DbString resource_uri;
    @DbOrder
    public DbInteger index;
    public DbElementField<Question> question = new DbElementField<>(Question.table);
}
