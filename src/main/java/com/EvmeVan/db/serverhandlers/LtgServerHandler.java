/*
 * Moves table rows between the local database and the server on background threads, and reports
 * each result on the main thread through the given callback. sendNewElements passes a non-empty
 * list to addElements, which uploads every element as JSON in one request. downloadData fetches
 * rows changed since the table's stored sync date. updateData then applies those rows with
 * updateLocalTable and stores the server's date as the new sync date. Subclasses may override
 * addElements and updateLocalTable, as the creation-date handler does.
 */
package com.EvmeVan.db.serverhandlers;

import android.os.AsyncTask;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.LocalStorage;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.user.User;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class LtgServerHandler implements DbTable.ServerHandler {

    protected DbTable<?> table;

    public LtgServerHandler(DbTable<?> table) {
        this.table = table;
    }

    @Override
    public void sendNewElements(final ArrayList<? extends DbElement> elements, final DbTable.ServerSendCallback serverSendCallback) {
        // An empty list skips the network and reports success at once, on the calling thread.
        if (elements.size() > 0) {
            new AsyncTask<Void, Void, Boolean>() {

                // Set on the background thread and read in onPostExecute; it stays 0 when
                // addElements returns null.
                private int numUploadedObjects;

                @Override
                protected Boolean doInBackground(Void... params) {
                    Log.d("LTG", "upload table: " + table.name);
                    ServerRequest serverRequest = addElements(elements);
                    boolean completeSuccess;
                    // A null request is taken to mean there was nothing to do, and counts as
                    // success.
                    if (serverRequest != null) {
                        numUploadedObjects = serverRequest.getNumUploadedObjects();
                        completeSuccess = serverRequest.isExecutionSuccess();
                    }
                    else {
                        completeSuccess = true;
                    }
                    return completeSuccess;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result) {
                        Log.d("LTG", "success to upload table: " + table.name);
                        serverSendCallback.onSuccess();
                    }
                    else {
                        Log.d("LTG", "failed to upload table: " + table.name);
                        serverSendCallback.onFailure(numUploadedObjects);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
            Log.d("LTG", "nothing to upload in table: " + table.name);
            serverSendCallback.onSuccess();
        }
    }

    protected ServerRequest addElements(ArrayList<? extends DbElement> elements) {

        JSONObject[] objectsToSend = new JSONObject[elements.size()];

        int i;

        for (i = 0; i < elements.size(); ++i) {
            objectsToSend[i] = elements.get(i).getJsonObject();
        }

        ServerRequest serverRequest = new ServerRequest.Builder(table.name, ServerRequest.RequestName.ADD_UPDATE_ELEMENTS)
                .setObjectsToUpload(objectsToSend)
                .build();

        serverRequest.executeSynchronized();

        return serverRequest;
    }

    @Override
    public void downloadData(final DbTable.ServerDownloadCallback serverGetCallback) {
        new AsyncTask<Void, Void, Boolean>() {

            DbElement elements[];
            Object deletedIds[];
            String getDate;

            @Override
            protected Boolean doInBackground(Void... params) {

                String resourceName = table.name;

                Log.d("LTG", "download table: " + resourceName);

                String lastModifiedDate = LocalStorage.getInstance().get("last_sync_date_" + resourceName);
                boolean includeDeleted;
                boolean filterByDevice;

                // static content tables include deleted ids and are not filtered by device
                includeDeleted = Arrays.asList(LtgDatabase.contentTables).contains(table);
                filterByDevice = !includeDeleted;

                // With no stored date, content tables start from the date in the app's string
                // resource. Other tables send no date and turn off the device filter. For example,
                // a non-content table with a stored date sends filterByDevice true, and without
                // one it sends false.
                if (lastModifiedDate == null) {
                    if (includeDeleted) {
                        lastModifiedDate = LtgApp.getInstance().getString(R.string.ltg_property_last_modified_data);
                    }
                    else {
                        filterByDevice = false;
                    }
                }

                // The user id is taken as the last path segment, as in the upload path.
                String[] userIdArray = User.singleton.get().getId().toString().split("/");
                String userId = userIdArray[userIdArray.length - 1];

                ServerRequest serverRequest = new ServerRequest.Builder(resourceName, ServerRequest.RequestName.GET_ELEMENTS)
                        .setModifiedDate(lastModifiedDate)
                        .setUserId(userId)
                        .setFilterByDevice(filterByDevice)
                        .setIcludeDeleted(includeDeleted)
                        .build();

                Log.d("LTG", "download table: " + resourceName + " after init params");

                // On failure, elements, deletedIds and getDate stay null; they are passed on only
                // when isExecutionSuccess is true.
                if (serverRequest.executeSynchronized()) {

                    ServerRequest.DownloadResults results = serverRequest.getDownloadResults();

                    elements = table.createElements(results.elements);

                    deletedIds = results.deletedIds;
                    getDate = results.getDate;

                }


                return serverRequest.isExecutionSuccess();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if (result) {
                    Log.d("LTG", "success to download table: " + table.name);
                    serverGetCallback.onSuccess(elements, deletedIds, getDate);

                }
                else {
                    Log.e("LTG", "failed to download table: " + table.name);
                    serverGetCallback.onFailure();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void updateData(final DbElement[] elements, final Object[] deletedIds, final String getDate, final Runnable callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Log.d("LTG", "update table: " + table.name);
                // elements must be non-null. The local update is skipped when nothing arrived, but
                // the sync date still moves to getDate.
                if (elements.length > 0 || (deletedIds != null && deletedIds.length > 0)) {
                    updateLocalTable(elements, deletedIds);
                }
                LocalStorage.getInstance().set("last_sync_date_" + table.name, getDate);
                // Always true, so the callback runs whether or not any rows changed.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                Log.d("LTG", "success to update table: " + table.name);
                callback.run();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void updateLocalTable(DbElement[] elements, Object[] deletedIds) {
        // For content tables, every downloaded id is removed before the add, and deleted ids are
        // removed after it. For example, rows A and B with deleted id C remove A and B, add A and
        // B, then remove C.
        boolean contentTable = Arrays.asList(LtgDatabase.contentTables).contains(table);
        if (contentTable) {
            ArrayList<Object> elementIds = new ArrayList<>();
            for (DbElement element : elements) {
                elementIds.add(element.getId().getValue());
            }
            Object[] elementIdsToRemove = elementIds.toArray();
            table.removeByIds(elementIdsToRemove);
        }

        // Non-content tables skip both removals and only add the downloaded rows.
        table.addAll(elements, false);
        if (contentTable) {
            table.removeByIds(deletedIds);
        }
    }
}
