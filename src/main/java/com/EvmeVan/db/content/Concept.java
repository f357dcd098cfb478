package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

/** The idea a flashcard teaches; core concepts are marked on the card. */
public class Concept extends DbElement {
    public static final DbTable<Concept> table = new DbTable<>(Concept.class);
    public static final DbParcelable<Concept> CREATOR = new DbParcelable<>(Concept.class);
    @DbId
    public DbString resource_uri;
    public DbMultiLang title;
    public DbBoolean is_core;
}
