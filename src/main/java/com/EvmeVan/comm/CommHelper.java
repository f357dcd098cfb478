package com.EvmeVan.comm;

import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.user.User;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Sends a JSON body to the backend with the user's API key and reports the answer's body:
 * onSuccess for a 2xx answer, otherwise onFailure with the body (or the error) as text.
 * Callbacks run on OkHttp's thread.
 */
abstract class CommHelper {

    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client;

    CommHelper(OkHttpClient client) {
        this.client = client;
    }

    abstract String method();

    /** Adds the JSON headers and, for a logged-in user, "ApiKey email:key". */
    static Request.Builder authorized(Request.Builder builder) {
        builder.header("Accept", "application/json");
        String apiKey = LocalStorage.getInstance().get("user_api_key");
        String email = User.singleton.get().email.getValue();
        if (apiKey != null && !apiKey.isEmpty() && email != null && !email.isEmpty()) {
            builder.header("Authorization", "ApiKey " + email + ":" + apiKey);
        }
        return builder;
    }

    public void uploadData(String url, JSONObject body, final AsyncHttpHelper.HttpPostCallback callback) {
        Request request;
        try {
            request = authorized(new Request.Builder().url(url))
                    .method(method(), RequestBody.create(JSON, body.toString()))
                    .build();
        } catch (IllegalArgumentException e) {
            callback.onFailure("bad url: " + url);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                callback.onFailure(e.getMessage() == null ? e.toString() : e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String text = response.body().string();
                if (response.isSuccessful()) {
                    callback.onSuccess(text);
                } else {
                    callback.onFailure(text.isEmpty() ? String.valueOf(response.code()) : text);
                }
            }
        });
    }
}
