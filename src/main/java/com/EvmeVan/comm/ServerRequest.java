/*
 * Builds and runs one HTTP call to a backend resource, then keeps its outcome for the caller to
 * read. A Builder collects the resource, the kind of request, query parameters and any objects to
 * send. executeSynchronized picks the method and body from the request kind and sends it through
 * send(), which builds the URL and adds the CommHelper headers. It stores the success flag, the
 * message, the upload count and any download results in fields that the getters read afterwards.
 * execute() runs the same steps on a new thread and posts a callback to the main thread.
 */
package com.EvmeVan.comm;

import android.os.Handler;
import android.os.Looper;

import com.EvmeVan.BuildConfig;
import com.EvmeVan.app.LtgApp;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to a resource of the backend (BuildConfig.SERVER_PATH + resource):
 * GET_ELEMENTS reads a table's objects changed since a date, with the ids deleted since;
 * ADD_UPDATE_ELEMENTS sends objects in batches (PATCH); ADD_ELEMENT posts one object;
 * GET_RESULT reads any resource with query parameters.
 */
public class ServerRequest {

    public enum RequestName {
        GET_ELEMENTS,
        ADD_UPDATE_ELEMENTS,
        GET_RESULT,
        ADD_ELEMENT
    }

    /** What a GET_ELEMENTS request read. */
    public static class DownloadResults {
        public JSONArray elements;
        public Object[] deletedIds;
        public String getDate;
    }

    /**
     * Objects are sent at most 50 per PATCH. For example, 120 objects go out as batches of 50, 50
     * and 20.
     */
    private static final int BATCH = 50;
    /**
     * One client is shared by every request, so all calls share its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final String resourceName;
    private final RequestName requestName;
    private final Map<String, String> query;
    private final JSONObject[] objectsToUpload;
    private final JSONObject objectToUpload;

    /**
     * These result fields are written only by executeSynchronized. With execute() they are ready
     * when the posted callback runs.
     */
    private boolean success;
    private String responseMessage;
    private int numUploadedObjects;
    private DownloadResults downloadResults;

    public static class Builder {
        private final String resourceName;
        private final RequestName requestName;
        private final Map<String, String> query = new LinkedHashMap<>();
        private JSONObject[] objectsToUpload;
        private JSONObject objectToUpload;

        public Builder(String resourceName, RequestName requestName) {
            this.resourceName = resourceName;
            this.requestName = requestName;
        }

        /**
         * Names and values are paired by index, so values needs at least names.length entries. A
         * repeated name keeps its first position in the LinkedHashMap but takes the last value.
         */
        public Builder setParams(String[] names, String[] values) {
            for (int i = 0; i < names.length; i++) {
                query.put(names[i], values[i]);
            }
            return this;
        }

        public Builder setFilter(String field, String[] values) {
            // For example, field "id" with values {"3", "7"} adds the parameter id__in=3,7.
            query.put(field + "__in", android.text.TextUtils.join(",", values));
            return this;
        }

        public Builder setUserId(String userId) {
            query.put("user", userId);
            return this;
        }

        public Builder setModifiedDate(String date) {
            // A null date adds no filter, so every row is read.
            if (date != null) {
                query.put("modified_date__gt", date);
            }
            return this;
        }

        /** Leaves out the rows this device wrote. */
        public Builder setFilterByDevice(boolean filterByDevice) {
            if (filterByDevice) {
                query.put("exclude_device", LtgApp.ANDROID_UID);
            }
            return this;
        }

        public Builder setIcludeDeleted(boolean includeDeleted) {
            if (includeDeleted) {
                query.put("include_deleted", "true");
            }
            return this;
        }

        public Builder setObjectsToUpload(JSONObject[] objects) {
            this.objectsToUpload = objects;
            return this;
        }

        public Builder setObjectToUpload(JSONObject object) {
            this.objectToUpload = object;
            return this;
        }

        public ServerRequest build() {
            return new ServerRequest(this);
        }
    }

    private ServerRequest(Builder builder) {
        resourceName = builder.resourceName;
        requestName = builder.requestName;
        // The request keeps the builder's own map, so parameters set on the builder after build()
        // also reach this request.
        query = builder.query;
        objectsToUpload = builder.objectsToUpload;
        objectToUpload = builder.objectToUpload;
    }

    private HttpUrl url() {
        HttpUrl base = HttpUrl.parse(BuildConfig.SERVER_PATH);
        // HttpUrl.parse returns null for a path it cannot parse. The exception raised here is
        // caught in executeSynchronized and becomes the failure message.
        if (base == null) {
            throw new IllegalArgumentException("bad server path: " + BuildConfig.SERVER_PATH);
        }
        HttpUrl.Builder url = base.newBuilder();
        // Empty pieces are skipped, so "/user/" adds only the segment "user". addPathSegment
        // encodes each piece.
        for (String segment : resourceName.split("/")) {
            if (!segment.isEmpty()) url.addPathSegment(segment);
        }
        if (requestName == RequestName.GET_ELEMENTS) {
            // These two parameters come before the ones from the query map.
            url.addQueryParameter("format", "json").addQueryParameter("limit", "0");
        }
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            url.addQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return url.build();
    }

    private String send(String method, JSONObject body) throws IOException {
        Request.Builder request = CommHelper.authorized(new Request.Builder().url(url()));
        // A GET gets no body, since OkHttp rejects a body for GET and requires one for PATCH and
        // POST.
        request.method(method, body == null ? null : RequestBody.create(CommHelper.JSON, body.toString()));
        Response response = client.newCall(request.build()).execute();
        // The body is read before the status is checked, so an error carries the server's text.
        // For example, a 404 with body "Not found" throws IOException "404 Not found".
        String text = response.body().string();
        if (!response.isSuccessful()) {
            throw new IOException(response.code() + " " + text);
        }
        return text;
    }

    /** Runs the request on this thread; true when it succeeded. */
    public boolean executeSynchronized() {
        // Reset first, so a reused request does not report an earlier run's success or count.
        success = false;
        numUploadedObjects = 0;
        try {
            switch (requestName) {
                case GET_ELEMENTS:
                    responseMessage = send("GET", null);
                    JSONObject json = new JSONObject(responseMessage);
                    DownloadResults results = new DownloadResults();
                    results.elements = json.optJSONArray("objects");
                    // A missing "objects" array becomes an empty one, so callers can loop over it
                    // without a null check.
                    if (results.elements == null) results.elements = new JSONArray();
                    JSONArray deleted = json.optJSONArray("deleted_ids");
                    results.deletedIds = new Object[deleted == null ? 0 : deleted.length()];
                    for (int i = 0; i < results.deletedIds.length; i++) {
                        results.deletedIds[i] = deleted.get(i);
                    }
                    // isNull is true both for an absent key and for a JSON null, and both give a
                    // null getDate.
                    results.getDate = json.isNull("get_date") ? null : json.optString("get_date");
                    downloadResults = results;
                    break;
                case ADD_UPDATE_ELEMENTS:
                    JSONObject[] objects = objectsToUpload == null ? new JSONObject[0] : objectsToUpload;
                    JSONArray saved = new JSONArray();
                    int offset = 0;
                    // A do-while always sends at least one batch, so an empty or null list still
                    // makes one PATCH with an empty array.
                    do {
                        JSONArray batch = new JSONArray();
                        for (int i = offset; i < Math.min(offset + BATCH, objects.length); i++) {
                            batch.put(objects[i]);
                        }
                        JSONArray answer = new JSONObject(send("PATCH", new JSONObject().put("objects", batch)))
                                .optJSONArray("objects");
                        for (int i = 0; answer != null && i < answer.length(); i++) {
                            saved.put(answer.get(i));
                        }
                        offset += batch.length();
                        // Counts the objects sent so far. If the third batch of 120 fails, this
                        // stays at 100.
                        numUploadedObjects = offset;
                    } while (offset < objects.length);
                    // The objects returned by all batches are joined into one {"objects": [...]}
                    // message.
                    responseMessage = new JSONObject().put("objects", saved).toString();
                    break;
                case ADD_ELEMENT:
                    responseMessage = send("POST", objectToUpload == null ? new JSONObject() : objectToUpload);
                    break;
                case GET_RESULT:
                    responseMessage = send("GET", null);
                    break;
            }
            success = true;
        } catch (IOException | JSONException | RuntimeException e) {
            responseMessage = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        return success;
    }

    /** Runs the request on another thread; the callback runs on the main thread. */
    public void execute(final Runnable callback) {
        // Bound to the main looper whatever thread calls execute, so the callback always runs on
        // the main thread.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                executeSynchronized();
                // Posted after both success and failure, so the callback has to check
                // isExecutionSuccess().
                main.post(callback);
            }
        }, "ServerRequest " + resourceName).start();
    }

    public boolean isExecutionSuccess() {
        return success;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public int getNumUploadedObjects() {
        return numUploadedObjects;
    }

    public DownloadResults getDownloadResults() {
        // Null until a GET_ELEMENTS run succeeds.
        return downloadResults;
    }
}
