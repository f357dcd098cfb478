/*
 * Sends JSON to the server through OkHttp-based helpers and usually hands the outcome back on the
 * app's main thread. The add methods cut a list of objects into batches of at most LIMIT. Each
 * batch is wrapped in an "objects" envelope and sent through PatchCommHelper, and the next batch
 * starts only after the previous one succeeds. set, contactTouchdown, authorise and contactTutor
 * each send one body and repost the helper's result onto the main looper through a Handler.
 * promoteCounters gives the caller's callback straight to PostCommHelper. All requests share one
 * OkHttpClient owned by a lazily created singleton.
 */
package com.EvmeVan.comm;

import com.EvmeVan.BuildConfig;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.EvmeVan.app.LtgApp;
import com.squareup.okhttp.OkHttpClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpHelper {

    /**
     * Largest number of objects sent in one batch, and also the step by which the batch offset
     * advances.
     */
    private final int LIMIT = 50;
    /**
     * Passed to every helper created here, so all requests go through this one client.
     */
    private OkHttpClient mHttpClient;
    private static AsyncHttpHelper asyncHttpHelper;

    private AsyncHttpHelper() {
        mHttpClient = new OkHttpClient();
    }

    /**
     * Creates the instance on the first call; later calls return that same object.
     */
    public static AsyncHttpHelper getInstance() {
        if (asyncHttpHelper == null) {
            asyncHttpHelper = new AsyncHttpHelper();
        }
        return asyncHttpHelper;
    }


    /**
     * Wraps the single element in a list so it takes the same batching path, as one batch of one.
     */
    public void add(String resourceName, JSONObject element, ServerPatchCallback callback) {
        ArrayList<JSONObject> elements = new ArrayList<>();
        elements.add(element);
        add(resourceName, elements, 0, callback);
    }

    public void add(String resourceName, ArrayList<JSONObject> elements, ServerPatchCallback callback) {
        add(resourceName, elements, 0, callback);
    }

    /**
     * Sends the batch that starts at offset and, on success, calls itself with offset + LIMIT
     * until the list is used up. Example with 120 elements: the batches cover 0–50, 50–100 and
     * 100–120, and callback.onSuccess runs only after the third, with that last response. On a
     * failure the chain stops and callback.onFailure gets the offset of the failed batch, which
     * equals the number of elements already uploaded.
     */
    private void add(String resourceName, ArrayList<JSONObject> elements, Integer offset, ServerPatchCallback callback) {
        String urlPatch = BuildConfig.SERVER_PATH + resourceName;
        // The end index is clamped to the list size, so the last batch may be shorter than LIMIT.
        // An empty list gives an empty batch that is still sent and then reported as a success.
        int end = offset + LIMIT < elements.size() ? offset + LIMIT : elements.size();
        JSONArray currentArray = new JSONArray(elements.subList(offset, end));
        PatchCommHelper patchCommHelper = new PatchCommHelper(mHttpClient);
        JSONObject jsonObject = addBuildJsonData(currentArray);
        // Handler bound to the main looper, so the caller's callback is posted to the UI thread
        // rather than run on the thread that delivers the helper's result.
        final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());

        patchCommHelper.uploadData(urlPatch,
                jsonObject,
                new HttpPostCallback() {

                    @Override
                    public void onSuccess(final String message) {
                        // Same test as the clamp above: it is true when this batch reached the end
                        // of the list.
                        if (offset + LIMIT >= elements.size()) {
                            mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSuccess(message);
                                }
                            }, 0);
                        } else {
                            // The next batch is started from inside this callback, so batches
                            // never overlap and go out in list order.
                            add(resourceName, elements, offset + LIMIT, callback);
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // offset is the start of the failed batch, so it counts only
                                // elements from batches that already succeeded.
                                callback.onFailure(offset);
                            }
                        }, 0);
                    }
                });
    }

    /**
     * Variant that ignores the outcome: both callback methods are empty.
     */
    public void set(String resourceName, JSONObject element) {
        set(resourceName, element, new ServerPatchCallback() {
            @Override
            public void onSuccess(String message) {

            }

            @Override
            public void onFailure(int numUploaded) {

            }
        });
    }

    /**
     * Sends the element as given, with no "objects" envelope and no batching. A failure reports 0
     * elements uploaded.
     */
    public void set(String resourceName, JSONObject element, ServerPatchCallback callback) {
        String urlPatch = BuildConfig.SERVER_PATH + resourceName;
        PatchCommHelper patchCommHelper = new PatchCommHelper(mHttpClient);
        final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());

        patchCommHelper.uploadData(urlPatch,
                element,
                new HttpPostCallback() {

                    @Override
                    public void onSuccess(final String message) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(message);
                            }
                        }, 0);
                    }

                    @Override
                    public void onFailure(String message) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(0);
                            }
                        }, 0);
                    }
                });
    }


    /**
     * Unlike the other senders, the callback goes straight to PostCommHelper and is not reposted
     * to the main looper, so it runs on whatever thread that helper reports on.
     */
    public void promoteCounters(JSONObject data, HttpPostCallback callback) {
        String urlPost = BuildConfig.SERVER_PATH + "user/add-to-counter/";
        PostCommHelper postCommHelper = new PostCommHelper(mHttpClient);
        postCommHelper.uploadData(urlPost, data, callback);
    }

    /**
     * Sent through PatchCommHelper. The body is a single contact wrapped in the "objects" envelope.
     */
    public void contactTouchdown(String firstName, String lastName, String phone, String wechatAccount, String qqNumber, String type, final HttpPostCallback httpPostCallback) {
        String urlPatch = BuildConfig.SERVER_PATH + "touchdown";
        PatchCommHelper patchCommHelper = new PatchCommHelper(mHttpClient);
        JSONObject jsonObject = contactTouchdownBuildJsonData(firstName, lastName, phone, wechatAccount, qqNumber, type);
        // Lets the caller's callback run on the main thread, as in add.
        final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());
        patchCommHelper.uploadData(urlPatch, jsonObject, new HttpPostCallback() {
            @Override
            public void onSuccess(final String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        httpPostCallback.onSuccess(message);
                    }
                }, 0);

            }

            @Override
            public void onFailure(final String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        httpPostCallback.onFailure(message);
                    }
                }, 0);
            }
        });
    }

    /**
     * Builds {"objects": [{first_name, last_name, phone, wechat_account, qq_number, type}]}. A
     * JSONException is only logged, so a partly filled object can still be returned and sent. A
     * null argument leaves its key out, because JSONObject.put with a null value removes the name.
     */
    private JSONObject contactTouchdownBuildJsonData(String firstName, String lastName, String phone, String wechatAccount,
                                                     String qqNumber, String type) {
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonObject.put("first_name", firstName);
            jsonObject.put("last_name", lastName);
            jsonObject.put("phone", phone);
            jsonObject.put("wechat_account", wechatAccount);
            jsonObject.put("qq_number", qqNumber);
            jsonObject.put("type", type);
        } catch (JSONException e) {
            Log.e("LTG", e.getMessage(), e);
        }
        jsonArray.put(jsonObject);
        JSONObject jsonObjectParent = new JSONObject();
        try {
            jsonObjectParent.put("objects", jsonArray);
        } catch (JSONException e) {
            Log.e("LTG", e.getMessage(), e);
        }
        return jsonObjectParent;
    }

    /**
     * Uses the same "objects" envelope as contactTouchdown, here around a whole batch.
     */
    private JSONObject addBuildJsonData(JSONArray newElements) {
        JSONObject jsonObjectParent = new JSONObject();
        try {
            jsonObjectParent.put("objects", newElements);
        } catch (JSONException e) {
            Log.e("LTG", e.getMessage(), e);
        }
        return jsonObjectParent;
    }

    /*
     * HTTP POST CALLS
     */
    public interface HttpPostCallback {
        /**
         * Both methods get the message text produced by the helper. The wrappers in this class,
         * apart from promoteCounters, call them on the main thread.
         */
        public void onSuccess(String message);

        public void onFailure(String message);
    }

    /*
     * HTTP GET CALLS
     */
    public interface HttpGetCallback {
        /**
         * Has the same shape as HttpPostCallback.
         */
        public void onSuccess(String message);

        public void onFailure(String message);
    }

    /**
     * Posts params to the full URL given by the caller, not to a path built from SERVER_PATH, and
     * reposts the result on the main thread.
     */
    public void authorise(
            String url,
            JSONObject params,
            final HttpPostCallback httpPostCallback
    ) {
        PostCommHelper postCommHelper = new PostCommHelper(mHttpClient);
        final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());
        postCommHelper.uploadData(url, params, new HttpPostCallback() {
            @Override
            public void onSuccess(final String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        httpPostCallback.onSuccess(message);
                    }
                }, 0);

            }

            @Override
            public void onFailure(final String message) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        httpPostCallback.onFailure(message);
                    }
                }, 0);
            }
        });
    }

    /**
     * Posts {"tutor_id": tutorId} to tutor/contact. The Handler takes the application's main
     * looper, so the result is reposted there.
     */
    public void contactTutor(String tutorId, Context context, final HttpPostCallback httpPostCallback) {
        String urlPost = BuildConfig.SERVER_PATH + "tutor/contact";

        JSONObject jsonObject = contactTutorBuildJsonData(tutorId);

        final Handler mainHandler = new Handler(LtgApp.getInstance().getMainLooper());
        PostCommHelper postCommHelper = new PostCommHelper(mHttpClient);
        postCommHelper.uploadData(
                urlPost,
                jsonObject,
                new HttpPostCallback() {
                    @Override
                    public void onSuccess(final String message) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                httpPostCallback.onSuccess(message);
                            }
                        }, 0);

                    }

                    @Override
                    public void onFailure(final String message) {
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                httpPostCallback.onFailure(message);
                            }
                        }, 0);
                    }
                });
    }

    /**
     * A null tutorId leaves the body as an empty JSON object, since put with null removes the key.
     */
    private JSONObject contactTutorBuildJsonData(String tutorId) {


        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("tutor_id", tutorId);
        } catch (JSONException e) {
            Log.e("LTG", e.getMessage(), e);
        }
        return jsonObject;
    }


    public interface ServerPatchCallback {

        void onSuccess(String message);

        /**
         * Gets the number of elements sent in batches that succeeded before the failure; set
         * always passes 0.
         */
        void onFailure(int numUploaded);

    }

}
