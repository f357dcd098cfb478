/*
 * Holds one row of per-concept results: a concept link, a score, counts of answered and correct
 * questions, an average duration, a creation date and the device id. Here client_creation_date
 * carries no creation-date marker, and the concept link has no unique index. Neither limits the
 * number of rows per concept within this class.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Concept;

/** The user's results in one concept, rebuilt after each practice and uploaded. */
public class UserConceptStatistics extends DbElement {
    public static final DbTable<UserConceptStatistics> table = new DbTable<>(UserConceptStatistics.class);
    public static final DbParcelable<UserConceptStatistics> CREATOR = new DbParcelable<>(UserConceptStatistics.class);
    @DbId
    public DbString resource_uri;
    public DbElementField<Concept> concept = new DbElementField<>(Concept.table);
    public DbInteger score;
    public DbInteger answered_questions;
    public DbInteger average_duration;
    public DbInteger correct_questions;
    public DbString client_creation_date;
    public DbString device_uuid;

    public UserConceptStatistics() { }
}
