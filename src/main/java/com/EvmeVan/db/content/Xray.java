package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

/** A keyword of a question with its explanation, shown by the X-ray. */
public class Xray extends DbElement {
    public static final DbTable<Xray> table = new DbTable<>(Xray.class);
    public static final DbParcelable<Xray> CREATOR = new DbParcelable<>(Xray.class);
    @DbId
    public DbString resource_uri;
    public DbMultiLang title;
    public DbMultiLang body;
}
