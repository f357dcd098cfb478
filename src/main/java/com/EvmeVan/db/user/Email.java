package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

/** A message the server sends on the user's behalf (a question report, a school suggestion). */
public class Email extends DbElement {
    public static final DbTable<Email> table = new DbTable<>(Email.class);
    public static final DbParcelable<Email> CREATOR = new DbParcelable<>(Email.class);
    @DbId
    public DbString resource_uri;
    public DbString from_email;
    public DbString to_email;
    public DbString subject;
    public DbString html;

    public Email() { }
}
