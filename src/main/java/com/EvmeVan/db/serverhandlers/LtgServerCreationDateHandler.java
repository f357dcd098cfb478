/*
 * Uploads and merges rows that are keyed by a unique index, choosing between the client and server
 * copies by their creation date fields. addElements first downloads the server rows whose unique
 * index matches the local elements. It then uploads only the elements the server lacks or whose
 * client creation date is later, giving those the server row's id. updateLocalTable applies the
 * reverse rule on download: server rows replace local ones unless the local copy was created
 * later. Both methods need the table to have at least one unique index field.
 */
package com.EvmeVan.db.serverhandlers;

import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.db.user.User;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class LtgServerCreationDateHandler extends LtgServerHandler {

    public LtgServerCreationDateHandler(DbTable<?> table) {
        super(table);
    }

    @Override
    protected ServerRequest addElements(ArrayList<? extends DbElement> elements) {

        User user = User.singleton.get();
        // The user id is the last path segment. Java's split drops trailing empty strings, so both
        // a/b/42 and a/b/42/ give 42.
        String[] userIdArray = user.getId().toString().split("/");
        String userId = userIdArray[userIdArray.length - 1];

        String filterValues[] = new String[elements.size()];
        int i;

        for (i = 0; i < filterValues.length; ++i) {
            DbElement.DbProperty dbProperty = elements.get(i).getDbProperty(DbElement.DbUniqueIndex.class);
            filterValues[i] = dbProperty.toString();
            // A unique index that links to another element is sent as the last segment of its URI,
            // for example x/y/7 becomes 7; other values are sent as their string form.
            if (DbElement.DbElementField.class.isAssignableFrom(dbProperty.getClass())) {
                String[] uri = filterValues[i].split("/");
                filterValues[i] = uri[uri.length - 1];
            }
        }

        // The filter is named after the first unique index field only.
        String uniqueIndexName = table.getFields().getUniqueIndexFields().get(0).getName();

        ServerRequest serverRequest = new ServerRequest.Builder(table.name, ServerRequest.RequestName.GET_ELEMENTS)
                .setFilter(uniqueIndexName, filterValues)
                .setUserId(userId)
                .build();

        // If this download fails, nothing is uploaded, and the failed request is returned, so
        // sendNewElements reports failure.
        if (serverRequest.executeSynchronized()) {
            ServerRequest.DownloadResults results = serverRequest.getDownloadResults();
            DbElement[] serverElements = table.createElements(results.elements);

            // Keys are the full string form of each server row's unique index; a duplicate key
            // keeps the last row.
            HashMap<String, DbElement> indexToElement = new HashMap<>();

            for (i = 0; i < serverElements.length; ++i) {
                String uniqueIndexValue = serverElements[i].getDbProperty(DbElement.DbUniqueIndex.class).toString();
                indexToElement.put(uniqueIndexValue, serverElements[i]);
            }

            ArrayList<DbElement> newElements = new ArrayList<>();

            // upload only elements that are new on the server or were created later on the client
            for (DbElement element : elements) {
                String uniqueIndexValue = element.getDbProperty(DbElement.DbUniqueIndex.class).toString();
                if (indexToElement.containsKey(uniqueIndexValue)) {
                    // A row the server already has is sent only when the client date is non-null
                    // and either the server date is null or the client date is strictly later;
                    // equal dates skip it.
                    String clientCreationDate = (String) element.getCreationDateField().getValue();
                    String serverClientCreationDate = (String) indexToElement.get(uniqueIndexValue).getCreationDateField().getValue();
                    if (clientCreationDate != null && (serverClientCreationDate == null ||LtgUtilities.convertToDate(clientCreationDate).after(LtgUtilities.convertToDate(serverClientCreationDate)))) {
                        // Takes the server row's id, so the upload is tied to that existing row.
                        element.getId().set(indexToElement.get(uniqueIndexValue).getId().toString());
                        newElements.add(element);
                    }
                }
                else {
                    newElements.add(element);
                }
            }

            // When no element qualifies, an empty array is still sent.
            JSONObject[] objectsToUpload = new JSONObject[newElements.size()];

            for (i = 0; i < newElements.size(); ++i) {
                objectsToUpload[i] = newElements.get(i).getJsonObject();
            }

            serverRequest = new ServerRequest.Builder(table.name, ServerRequest.RequestName.ADD_UPDATE_ELEMENTS)
                    .setObjectsToUpload(objectsToUpload)
                    .build();

            serverRequest.executeSynchronized();
        }
        // After a successful download this is the upload request, whose uploaded count and success
        // flag the caller reads.
        return serverRequest;
    }

    @Override
    protected void updateLocalTable(DbElement[] elements, Object[] deletedIds) {
        // Supplies the column name used to look up and remove local rows.
        DbElement.DbProperty uniqueIndex = table.getFields().getDbProperty(DbElement.DbUniqueIndex.class);

        HashMap<Object, DbElement> indexToElement = new HashMap<>();
        for (DbElement element : elements) {
            indexToElement.put(element.getDbProperty(DbElement.DbUniqueIndex.class).toString(), element);
        }
        // Downloaded rows that share a unique index collapse to the last one here.
        Object[] serverElementIds = indexToElement.keySet().toArray();

        ArrayList<? extends DbElement> localElements = (ArrayList<? extends DbElement>) table.noFilters().getBy(uniqueIndex.getName(), serverElementIds);

        // keep local elements that were created later than the server ones
        for (DbElement localElement : localElements) {
            String indexValue = localElement.getDbProperty(DbElement.DbUniqueIndex.class).toString();
            DbElement serverElement = indexToElement.get(indexValue);
            // Both creation dates are parsed without a null check here, so both the local and
            // server rows need a creation date.
            String clientCreationDate = (String) localElement.getCreationDateField().getValue();
            String serverClientCreationDate = (String) serverElement.getCreationDateField().getValue();
            // A local row created strictly later keeps its place, because its server row is
            // dropped from the set to be written.
            if (LtgUtilities.convertToDate(clientCreationDate).after(LtgUtilities.convertToDate(serverClientCreationDate))) {
                indexToElement.remove(indexValue);
            }
        }

        // Every server row still in the map replaces its local match: rows with those index values
        // are removed first, then the server rows are added.
        if (indexToElement.size() > 0) {
            Object[] elementIdsToRemove = indexToElement.keySet().toArray();
            table.removeBy(uniqueIndex.getName(), elementIdsToRemove);
            Object[] elementsToAdd = indexToElement.values().toArray();
            table.addAll(elementsToAdd, false);
        }
    }
}
