package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

/** A group of sections; with a total score that is a sum, each category is scored apart. */
public class Category extends DbElement {
    public static final DbTable<Category> table = new DbTable<>(Category.class);
    public static final DbParcelable<Category> CREATOR = new DbParcelable<>(Category.class);
    @DbId
    public DbString resource_uri;
    public DbMultiLang title;
    @DbOrder
    public DbInteger order;
}
