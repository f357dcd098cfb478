package com.EvmeVan.db.serverhandlers;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;

/** Sync of the e-mails the server sends for the user: they are only uploaded. */
public class LtgServerEmailHandler extends LtgServerHandler {

    public LtgServerEmailHandler(DbTable<?> table) {
        super(table);
    }

    @Override
    public void downloadData(DbTable.ServerDownloadCallback serverDownloadCallback) {
        serverDownloadCallback.onSuccess(new DbElement[0], null, null);
    }

    @Override
    public void updateData(DbElement[] elements, Object[] deletedIds, String getDate, Runnable callback) {
        callback.run();
    }
}
