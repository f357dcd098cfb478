/*
 * Holds one row of per-section results: a section link, a score, counts of answered and correct
 * questions, an average duration, a creation date and the device id. client_creation_date has no
 * creation-date marker, and the section link has no unique index. Both are set by the caller
 * through the empty constructor.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.Section;

/** The user's results in one section, rebuilt after each practice and uploaded. */
public class UserSectionStatistics extends DbElement {
    public static final DbTable<UserSectionStatistics> table = new DbTable<>(UserSectionStatistics.class);
    public static final DbParcelable<UserSectionStatistics> CREATOR = new DbParcelable<>(UserSectionStatistics.class);
    @DbId
    public DbString resource_uri;
    public DbElementField<Section> section = new DbElementField<>(Section.table);
    public DbInteger score;
    public DbInteger answered_questions;
    public DbInteger average_duration;
    public DbInteger correct_questions;
    public DbString client_creation_date;
    public DbString device_uuid;

    public UserSectionStatistics() { }
}
