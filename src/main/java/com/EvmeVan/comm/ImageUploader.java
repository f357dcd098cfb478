/*
 * Uploads an image file in two steps. A GET to the server's utilities/get-s3signature endpoint
 * returns a signed URL and a public URL, and the file is then PUT to the signed URL. After the
 * PUT, the public URL is given to the listener. The singleton keeps the listener, user and key in
 * fields set by upload, so a new upload replaces the listener of any earlier one. cancel raises a
 * counter that both callbacks check, and it aborts the stored PUT future if one exists.
 */
package com.EvmeVan.comm;

import com.EvmeVan.BuildConfig;
import android.util.Log;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.ImageUtil;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ImageUploader {
    private String userID;
    private String email;
    /**
     * Counts cancel() calls. Both network callbacks compare it with its value when their request
     * began, so no listener call is made for an upload canceled since, even after a new upload
     * has started.
     */
    private int cancels;
    /**
     * Future of the most recent PUT; it stays set after that PUT completes.
     */
    private Future<String> uploading;
    /**
     * Read again for each upload, so a key stored after the singleton was created is used.
     */
    private String apiKey = LocalStorage.getInstance().get("user_api_key");
    /**
     * Replaced by each upload call, so only the latest caller hears results.
     */
    private ImageUploadListener imageUploadListener;

    public interface ImageUploadListener {
        void onSuccess(String photoUrl);
        void onFailed(Exception e);
    }

    private static final ImageUploader sInstance = new ImageUploader();

    private ImageUploader() {
    }

    public static ImageUploader getInstance() {
        return sInstance;
    }

    /**
     * The signature request reads email, apiKey and userID from fields, and both callbacks read
     * the listener field, so all of them are set before getSignature runs.
     */
    public void upload(String email, String userID, File file, ImageUploadListener imageUploadListener) {
        this.imageUploadListener = imageUploadListener;
        this.userID = userID;
        this.email = email;
        this.apiKey = LocalStorage.getInstance().get("user_api_key");
        String mimeType = ImageUtil.getMimeType(file.getPath());
        getSignature(mimeType, file);
    }

    public void upload(File file, ImageUploadListener imageUploadListener) {
        // userID is the last path segment of the user's resource URI. Java's split drops trailing
        // empty strings, so both ".../42" and ".../42/" give "42".
        String[] uri = User.singleton.get().resource_uri.getValue().split("/");
        String userID = uri[uri.length - 1];
        String email = User.singleton.get().email.getValue();
        upload(email, userID, file, imageUploadListener);
    }

    /**
     * uploading is only set once the PUT starts. During the signature request only the count stops
     * the flow.
     */
    public void cancel() {
        cancels++;
        if(uploading != null) {
            uploading.cancel();
        }
    }

    private void getSignature(final String mimeType, final File file) {
        final int cancelsAtStart = cancels;
        ArrayList<BasicNameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("Accept", "application/json"));
        headers.add(new BasicNameValuePair("Content-Type", "application/json"));
        // The "ApiKey email:key" header is added only when both values are non-empty; otherwise
        // the request goes without Authorization.
        if (this.email != null && !this.email.isEmpty() && this.apiKey != null && !this.apiKey.isEmpty()) {
            String auth = "ApiKey " + this.email + ":" + this.apiKey;
            headers.add(new BasicNameValuePair("Authorization", auth));
        }

        // The MIME subtype becomes the file extension, so image/jpeg gives jpeg. Index 1 is read,
        // so the type must contain a slash.
        String fileType = mimeType.split("/")[1];
        // The name has the form userID_millis.ext, for example 42_<millis>.jpeg, and the current
        // time keeps repeated uploads from reusing a name.
        String fileName = this.userID + "_" + System.currentTimeMillis() + "." + fileType;
        Ion.with(LtgApp.getInstance())
                .load("GET", BuildConfig.SERVER_PATH + "utilities/get-s3signature" +
                        "?file_name=" + fileName +
                        "&file_type=" + mimeType)
                // Ion 1.2.4's list form needs the headers started by a single header first.
                .setHeader("Accept", "application/json")
                .setHeader(headers.toArray(new NameValuePair[headers.size()]))
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if(cancelsAtStart != cancels) {
                            return;
                        }
                        // An error status comes with a body that lacks the two keys.
                        if (e == null && (!result.has("signed_request") || !result.has("url"))) {
                            e = new Exception("No signature: " + result);
                        }
                        if(e != null) {
                            Log.e("LTG", "Getting photo url failed", e);
                            if(imageUploadListener != null) {
                                imageUploadListener.onFailed(e);
                            }
                            return;
                        }
                        // The response contains "signed_request", used only for the PUT, and
                        // "url", handed to the listener on success.
                        String signedUrl = result.get("signed_request").getAsString();
                        String url = result.get("url").getAsString();
                        // The PUT starts inside this callback, so it only begins after a signature
                        // with both keys arrived and no cancel came in.
                        uploadBitmap(signedUrl, file, mimeType, url);
                    }
                });
    }

    private void uploadBitmap(String signedUrl, final File file, String mimeType, final String url) {
        // The counter is read again here, so this check covers cancels made during the PUT itself.
        final int cancelsAtStart = cancels;
        // Stored so that cancel can abort this transfer.
        uploading = Ion.with(LtgApp.getInstance())
                .load("PUT", signedUrl)
                .setHeader("Content-Type", mimeType)
                .setHeader("Content-Length", String.valueOf(file.length()))
                .setHeader("x-amz-acl", "public-read")
                .setFileBody(file)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (cancelsAtStart != cancels) {
                            return;
                        }
                        if (e != null) {
                            Log.e("LTG", "Uploading photo failed", e);
                            if (imageUploadListener != null) {
                                imageUploadListener.onFailed(e);
                            }
                            return;
                        }
                        // Success hands over the url from the signature response, not the PUT's
                        // response body.
                        if (imageUploadListener != null) {
                            imageUploadListener.onSuccess(url);
                        }
                    }
                });
    }
}
