/*
 * Applies a download of points audit rows by inserting only those whose transaction_uuid no local
 * row holds yet. The inserted rows are not marked dirty, so they are not sent back by a flush.
 */
package com.EvmeVan.db.serverhandlers;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.user.PointsAudit;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Sync of the points audit: downloaded awards that this device already holds (same
 * transaction_uuid) are not added again.
 */
public class LtgServerPointsHandler extends LtgServerHandler {

    public LtgServerPointsHandler(DbTable<?> table) {
        super(table);
    }

    @Override
    protected void updateLocalTable(DbElement[] elements, Object[] deletedIds) {
        Object[] transactions = new Object[elements.length];
        for (int i = 0; i < elements.length; i++) {
            transactions[i] = ((PointsAudit) elements[i]).transaction_uuid.getValue();
        }
        Set<String> known = new HashSet<>();
        // Read without filters, so rows hidden by @DbFilter still count as known. An empty
        // download gives an empty array, which in() turns into the clause "0", matching nothing.
        for (DbElement local : table.noFilters().getBy("transaction_uuid", transactions)) {
            known.add(((PointsAudit) local).transaction_uuid.getValue());
        }
        ArrayList<DbElement> fresh = new ArrayList<>();
        for (DbElement element : elements) {
            if (!known.contains(((PointsAudit) element).transaction_uuid.getValue())) {
                fresh.add(element);
            }
        }
        table.addAll(fresh, false);
    }
}
