/*
 * Declares the round record: it links to a school through the School table, orders by the string
 * deadline, and carries a 7004 version annotation on the class.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

@DbElement.DbVersion(version = "7004")
public class Round extends DbElement {

    public static final DbTable<Round> table = new DbTable<>(Round.class);
    public static final DbParcelable<Round> CREATOR = new DbParcelable<>(Round.class);

    @DbId
    public DbString resource_uri;

    public DbElementField<School> school = new DbElementField<>(School.table);

    @DbOrder
    public DbString deadline;
}
