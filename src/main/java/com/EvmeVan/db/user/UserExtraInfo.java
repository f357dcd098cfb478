/*
 * Stores one school-matcher answer as a row linking to a general data item, with an active flag,
 * the device id and a creation date. Rows are only built through the empty constructor, so the
 * caller sets every field.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.AppGeneralData;

/** A school-matcher answer chosen from the general data lists; unchosen answers stay inactive. */
@DbElement.DbVersion(version = "7006")
public class UserExtraInfo extends DbElement {
    public static final DbTable<UserExtraInfo> table = new DbTable<>(UserExtraInfo.class);
    public static final DbParcelable<UserExtraInfo> CREATOR = new DbParcelable<>(UserExtraInfo.class);
    @DbId
    public DbString resource_uri;
    /**
     * The unique index on the item keeps one row per general data item. Changing an answer
     * therefore means toggling is_active instead of adding rows.
     */
    @DbUniqueIndex
    public DbElementField<AppGeneralData> info_item = new DbElementField<>(AppGeneralData.table);
    public DbBoolean is_active;
    public DbString device_uuid;
    @DbCreationDate
    public DbString client_creation_date;

    public UserExtraInfo() { }
}
