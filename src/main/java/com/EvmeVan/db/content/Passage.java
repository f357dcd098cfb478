/*
 * Passage content row with body text and, from version 7002, an intro, keyed by resource_uri;
 * Question rows point to it.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

public class Passage extends DbElement {
    public static final DbTable<Passage> table = new DbTable<>(Passage.class);
    public static final DbParcelable<Passage> CREATOR = new DbParcelable<>(Passage.class);
    public DbString body;
    @DbId
    public DbString resource_uri;
    @DbVersion(version = "7002")
    public DbString intro;
}
