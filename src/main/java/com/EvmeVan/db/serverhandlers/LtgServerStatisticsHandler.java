package com.EvmeVan.db.serverhandlers;

import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;

/**
 * Sync of the progress statistics, which the app rebuilds from its attempts: they are only
 * uploaded (the server keeps one row per section or concept), never downloaded.
 */
public class LtgServerStatisticsHandler extends LtgServerHandler {

    public LtgServerStatisticsHandler(DbTable<?> table) {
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
