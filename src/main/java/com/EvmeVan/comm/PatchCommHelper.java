package com.EvmeVan.comm;

import com.squareup.okhttp.OkHttpClient;

/** PATCH of a JSON body: adds or updates a resource's objects. */
public class PatchCommHelper extends CommHelper {

    public PatchCommHelper(OkHttpClient client) {
        super(client);
    }

    @Override
    String method() {
        return "PATCH";
    }
}
