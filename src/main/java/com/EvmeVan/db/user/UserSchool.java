/*
 * One of the user's ranked school choices, linking a School by reference and kept unique and
 * ordered by rank. The two-argument constructor fills rank and school and marks the choice active.
 * The table is a plain DbTable with no custom upgrade or fix steps.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.School;

@SuppressWarnings("unused")
@DbElement.DbVersion(version = "7004")
public class UserSchool extends DbElement {
    public final static DbParcelable<UserSchool> CREATOR = new DbParcelable<UserSchool>(UserSchool.class);

    @DbId
    public DbString resource_uri;

    public DbString device_uuid;

    @DbOrder
    @DbUniqueIndex
    public DbInteger rank;

    @DbCreationDate
    public DbString client_creation_date;

    @DbCascadeDelete
    public DbElementField<School> school = new DbElementField<School>(School.table);

    public DbBoolean is_active;

    public UserSchool() { }

    public UserSchool(int rank, School school) {
        this.rank.set(rank);
        this.school.setElement(school);
        is_active.set(true);
    }

    public static DbTable<UserSchool> table = new DbTable<UserSchool>(UserSchool.class);
}
