/*
 * Records one points award as a row linked to its points event, with a token, transaction and
 * event uuids and the device id. The constructor sets only the event link. The caller fills the
 * token and ids.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.content.PointsEvent;

/** One award of points, signed (token) so the server can check it. */
@DbElement.DbVersion(version = "7006")
public class PointsAudit extends DbElement {
    public static final DbTable<PointsAudit> table = new DbTable<>(PointsAudit.class);
    public static final DbParcelable<PointsAudit> CREATOR = new DbParcelable<>(PointsAudit.class);
    @DbId
    public DbString resource_uri;
    public DbElementField<PointsEvent> event = new DbElementField<>(PointsEvent.table);
    public DbString token;
    public DbString transaction_uuid;
    public DbString event_uuid;
    public DbString device_uuid;

    public PointsAudit() { }

    public PointsAudit(PointsEvent event) {
        this.event.setElement(event);
    }
}
