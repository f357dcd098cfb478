package com.EvmeVan.db.serverhandlers;

import com.EvmeVan.db.DbTable;

/** Sync of the e-mails the server sends for the user: like the statistics, only uploaded. */
public class LtgServerEmailHandler extends LtgServerStatisticsHandler {

    public LtgServerEmailHandler(DbTable<?> table) {
        super(table);
    }
}
