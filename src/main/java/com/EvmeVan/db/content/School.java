/*
 * Declares the school record, with descriptive, location and image fields; the five location
 * fields carry a 7006 version annotation. Two School objects are equal when their resource_uri
 * values match.
 */
package com.EvmeVan.db.content;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;

@DbElement.DbVersion(version = "7004")
public class School extends DbElement {

    public static final DbTable<School> table = new DbTable<>(School.class);
    public static final DbParcelable<School> CREATOR = new DbParcelable<>(School.class);


    /**
     * Only resource_uri is compared. The other school's value is the receiver of equals, so it
     * must be non-null, and this school's resource_uri field must be set; all other fields are
     * ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof School)) {
            return false;
        }
        School s = (School) o;
        return s.resource_uri.getValue().equals(resource_uri.getValue());
    }

    @DbId
    public DbString resource_uri;

    public DbString name;

    public DbString tags;

    public DbString address;

    public DbString class_size;

    public DbString program;

    public DbString acceptance_rate;

    public DbString average_gpa;

    public DbInteger average_score;

    @DbVersion(version = "7006")
    public DbString country;

    @DbVersion(version = "7006")
    public DbString city;

    @DbVersion(version = "7006")
    public DbString world_region;

    @DbVersion(version = "7006")
    public DbString latitude;

    @DbVersion(version = "7006")
    public DbString longitude;

    public DbString logo;

    public DbString building_image;

    public DbString list_display_name;
}
