/*
 * Stores one tutor connection request as a row linking to the tutor, with a connect code, the
 * device id and a creation date. All fields are set by the caller, since only the empty
 * constructor exists.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Tutor;

/** A tutor the user asked to be put in touch with. */
public class UserTutorConnection extends DbElement {
    public static final DbTable<UserTutorConnection> table = new DbTable<>(UserTutorConnection.class);
    public static final DbParcelable<UserTutorConnection> CREATOR = new DbParcelable<>(UserTutorConnection.class);
    @DbId
    public DbString resource_uri;
    public DbElementField<Tutor> tutor = new DbElementField<>(Tutor.table);
    public DbString connect_code;
    public DbString device_uuid;
    public DbString client_creation_date;

    public UserTutorConnection() { }
}
