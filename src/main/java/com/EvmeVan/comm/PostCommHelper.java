package com.EvmeVan.comm;

import com.squareup.okhttp.OkHttpClient;

/** POST of a JSON body: log-in, sign-in, contact forms and counters. */
public class PostCommHelper extends CommHelper {

    public PostCommHelper(OkHttpClient client) {
        super(client);
    }

    @Override
    String method() {
        return "POST";
    }
}
