/*
 * Flashcard content row with multi-language body and correct and incorrect usage texts, sorted by
 * order, keyed by resource_uri, and linked to one Concept and one Lesson.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Flashcard extends DbElement {
    public static final DbTable<Flashcard> table = new DbTable<>(Flashcard.class);
    public static final DbParcelable<Flashcard> CREATOR = new DbParcelable<>(Flashcard.class);
    public DbMultiLang body;
    public DbMultiLang correct_usage;
    public DbMultiLang incorrect_usage;
    @DbOrder
    public DbInteger order;
    @DbId
    public DbString resource_uri;
    @DbFilter(values = "6")
    public DbInteger status;
    public DbElementField<Concept> concept = new DbElementField<>(Concept.table);
    public DbElementField<Lesson> lesson = new DbElementField<>(Lesson.table);
}
