/*
 * Syncs a one-row table. After an upload it copies the server's ids onto the sent elements, and a
 * download replaces the local row with the first downloaded element only when the server's copy is
 * newer.
 */
package com.EvmeVan.db.serverhandlers;

import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.util.LtgUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Sync of a one-row table (the user, the reminder settings). An upload takes the id the server
 * gave the row; a download replaces the local row only when the server's copy is newer.
 */
public class LtgServerSingletonHandler extends LtgServerHandler {

    public LtgServerSingletonHandler(DbTable<?> table) {
        super(table);
    }

    @Override
    protected ServerRequest addElements(ArrayList<? extends DbElement> elements) {
        ServerRequest serverRequest = super.addElements(elements);
        if (serverRequest.isExecutionSuccess()) {
            try {
                JSONArray saved = new JSONObject(serverRequest.getResponseMessage()).getJSONArray("objects");
                // Ids match elements by position, and the loop stops at the shorter list; a
                // missing or empty resource_uri leaves that element's id unchanged.
                for (int i = 0; i < saved.length() && i < elements.size(); i++) {
                    String id = saved.getJSONObject(i).optString("resource_uri", "");
                    if (!id.isEmpty()) {
                        elements.get(i).getId().set(id);
                    }
                }
            } catch (JSONException e) {
                // the row keeps its id
            }
        }
        return serverRequest;
    }

    @Override
    protected void updateLocalTable(DbElement[] elements, Object[] deletedIds) {
        if (elements.length == 0) {
            return;
        }
        DbElement server = elements[0];
        // Read without filters, so a row hidden by @DbFilter still counts as the local copy.
        ArrayList<? extends DbElement> rows = table.noFilters().getAll();
        if (!rows.isEmpty()) {
            String local = (String) rows.get(0).getCreationDateField().getValue();
            String remote = (String) server.getCreationDateField().getValue();
            // Newer means the local date is null or empty, or both dates are set and the remote
            // one is strictly later; an equal, null or empty remote date keeps the local row.
            boolean serverIsNewer = local == null || local.isEmpty()
                    || (remote != null && !remote.isEmpty()
                    && LtgUtilities.convertToDate(remote).after(LtgUtilities.convertToDate(local)));
            if (!serverIsNewer) {
                return;
            }
        }
        // Clearing first leaves just the server row, stored unmarked so the next flush skips it.
        table.removeAll();
        table.addAll(new Object[]{server}, false);
    }
}
