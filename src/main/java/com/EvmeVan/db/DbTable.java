package com.EvmeVan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The SQLite table of one element class, named after the class in lower case. Besides the
 * columns it keeps an _id and a _dirty mark: rows added or saved locally are dirty until flush
 * has sent them through the table's ServerHandler. Reads apply the @DbFilter fields and the
 * @DbOrder fields unless a view (noFilters, addOrder) says otherwise; views share the table.
 */
public class DbTable<T extends DbElement> {

    public interface ServerHandler {
        void sendNewElements(ArrayList<? extends DbElement> elements, ServerSendCallback serverSendCallback);
        void downloadData(ServerDownloadCallback serverDownloadCallback);
        void updateData(DbElement[] elements, Object[] deletedIds, String getDate, Runnable callback);
    }

    public interface ServerSendCallback {
        void onSuccess();
        void onFailure(int numUploadedObjects);
    }

    public interface ServerDownloadCallback {
        void onSuccess(DbElement[] elements, Object[] deletedIds, String getDate);
        void onFailure();
    }

    // marks of local changes; they grow across runs too
    private static final AtomicLong changeCounter = new AtomicLong(System.currentTimeMillis() * 1000);

    public String name;
    protected final Class<T> elementClass;
    private T fields;
    private ServerHandler serverHandler;
    private boolean useFilters = true;
    private DbElement.DbProperty[] order;
    private final DbTable<T> base;

    // the last successful download, waiting for updateData
    private DbElement[] downloadedElements;
    private Object[] downloadedDeletedIds;
    private String downloadDate;

    // flush requests waiting while one is sent
    private final List<Runnable[]> flushWaiting = new ArrayList<>();
    private boolean flushing;

    public DbTable(Class<T> elementClass) {
        this.elementClass = elementClass;
        this.name = elementClass.getSimpleName().toLowerCase(Locale.US);
        this.base = this;
    }

    private DbTable(DbTable<T> base) {
        this.elementClass = base.elementClass;
        this.name = base.name;
        this.base = base.base;
        this.useFilters = base.useFilters;
        this.order = base.order;
    }

    private SQLiteDatabase db() {
        return LtgDatabase.getInstance().getWritableDatabase();
    }

    /** An element of this table with every column name bound; it is never stored. */
    public T getFields() {
        if (base.fields == null) {
            base.fields = newElement();
            base.fields.properties();
        }
        return base.fields;
    }

    private T newElement() {
        try {
            return elementClass.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + elementClass.getName(), e);
        }
    }

    public void setServerHandler(ServerHandler serverHandler) {
        base.serverHandler = serverHandler;
    }

    // ---- schema ----

    private static String quote(String column) {
        return "\"" + column + "\"";
    }

    /** A @DbVersion default as SQL: booleans become 1/0 and texts are quoted. */
    private static String sqlDefault(Field field) {
        DbElement.DbVersion version = field.getAnnotation(DbElement.DbVersion.class);
        if (version == null || version.value().equals(DbElement.DbVersion.NO_DEFAULT)) {
            return null;
        }
        String value = version.value();
        if (field.getType() == DbElement.DbBoolean.class) {
            return Boolean.parseBoolean(value) ? "1" : "0";
        }
        if (field.getType() == DbElement.DbInteger.class && !value.isEmpty()) {
            return value;
        }
        return "'" + value.replace("'", "''") + "'";
    }

    private String columnDefinition(Field field) {
        DbElement.DbProperty property = (DbElement.DbProperty) readField(getFields(), field);
        String definition = quote(field.getName()) + " " + property.sqlType();
        String defaultValue = sqlDefault(field);
        return defaultValue == null ? definition : definition + " DEFAULT " + defaultValue;
    }

    private static Object readField(Object element, Field field) {
        try {
            return field.get(element);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _dirty INTEGER DEFAULT 0");
        for (Field field : DbElement.columnFields(elementClass)) {
            sql.append(", ").append(columnDefinition(field));
        }
        db.execSQL(sql.append(")").toString());
        createIndexes(db);
    }

    private void createIndexes(SQLiteDatabase db) {
        for (Field field : DbElement.columnFields(elementClass)) {
            if (field.isAnnotationPresent(DbElement.DbUniqueIndex.class) || field.isAnnotationPresent(DbElement.DbId.class)) {
                try {
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + name + "_" + field.getName()
                            + " ON " + name + " (" + quote(field.getName()) + ")");
                } catch (RuntimeException e) {
                    // rows of an older version repeat the value: the index waits for fixTable
                }
            }
        }
    }

    /**
     * Brings a table of an older database version up to date: a table new since then is
     * created, and each column added since (@DbVersion) is added with its default.
     */
    public void upgradeTable(SQLiteDatabase db, int oldVersion) {
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + name + ")", null);
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        if (columns.isEmpty()) {
            createTable(db);
            return;
        }
        if (!columns.contains("_dirty")) {
            db.execSQL("ALTER TABLE " + name + " ADD COLUMN _dirty INTEGER DEFAULT 0");
        }
        for (Field field : DbElement.columnFields(elementClass)) {
            if (!columns.contains(field.getName())) {
                db.execSQL("ALTER TABLE " + name + " ADD COLUMN " + columnDefinition(field));
            }
        }
        createIndexes(db);
    }

    /** Deletes rows whose @DbCascadeDelete reference points at a row that no longer exists. */
    public void fixTable(SQLiteDatabase db) {
        for (Field field : DbElement.columnFields(elementClass)) {
            if (field.isAnnotationPresent(DbElement.DbCascadeDelete.class)) {
                DbElement.DbElementField<?> reference = (DbElement.DbElementField<?>) readField(getFields(), field);
                String column = quote(field.getName());
                db.execSQL("DELETE FROM " + name + " WHERE " + column + " IS NOT NULL AND " + column
                        + " NOT IN (SELECT resource_uri FROM " + reference.getTable().name + " WHERE resource_uri IS NOT NULL)");
            }
        }
    }

    // ---- reads ----

    /** A view of this table that reads without the @DbFilter conditions. */
    public DbTable<T> noFilters() {
        DbTable<T> view = new DbTable<>(this);
        view.useFilters = false;
        return view;
    }

    /** A view of this table that reads in the order of the given columns. */
    public DbTable<T> addOrder(DbElement.DbProperty... fields) {
        DbTable<T> view = new DbTable<>(this);
        view.order = fields;
        return view;
    }

    /** A view for counting and finding rows; it reads the same rows. */
    public DbTable<T> getIds() {
        return new DbTable<>(this);
    }

    private String filterClause() {
        if (!useFilters) {
            return "";
        }
        StringBuilder clause = new StringBuilder();
        for (Field field : DbElement.columnFields(elementClass)) {
            DbElement.DbFilter filter = field.getAnnotation(DbElement.DbFilter.class);
            if (filter == null) {
                continue;
            }
            StringBuilder values = new StringBuilder();
            for (String value : filter.values()) {
                if (values.length() > 0) values.append(",");
                values.append(value.equals("true") ? "1" : value.equals("false") ? "0" : value);
            }
            clause.append(" AND ").append(quote(field.getName())).append(" IN (").append(values).append(")");
        }
        return clause.toString();
    }

    private String orderClause() {
        List<String> columns = new ArrayList<>();
        if (order != null) {
            for (DbElement.DbProperty property : order) {
                columns.add(quote(property.getName()));
            }
        } else {
            for (Field field : DbElement.columnFields(elementClass)) {
                if (field.isAnnotationPresent(DbElement.DbOrder.class)) {
                    columns.add(quote(field.getName()));
                }
            }
        }
        columns.add("_id");
        return " ORDER BY " + android.text.TextUtils.join(", ", columns);
    }

    private ArrayList<T> select(String where, List<String> args) {
        String sql = "SELECT rowid AS _rowid, * FROM " + name + " WHERE (" + where + ")" + filterClause() + orderClause();
        return query(sql, args.toArray(new String[0]));
    }

    private ArrayList<T> query(String sql, String[] args) {
        ArrayList<T> elements = new ArrayList<>();
        Cursor cursor = db().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                elements.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return elements;
    }

    private T fromCursor(Cursor cursor) {
        T element = newElement();
        for (DbElement.DbProperty property : element.properties()) {
            int index = cursor.getColumnIndex(property.name);
            if (index >= 0) {
                property.read(cursor, index);
            }
        }
        int rowIndex = cursor.getColumnIndex("_rowid");
        if (rowIndex < 0) rowIndex = cursor.getColumnIndex("_id");
        if (rowIndex >= 0) element.rowId = cursor.getLong(rowIndex);
        int dirtyIndex = cursor.getColumnIndex("_dirty");
        if (dirtyIndex >= 0) element.dirtyStamp = cursor.getLong(dirtyIndex);
        return element;
    }

    private static String bind(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof DbElement) {
            return ((DbElement) value).getId().getValue();
        }
        return value == null ? null : String.valueOf(value);
    }

    /** "column IN (?,?)" for the values, added to args; a null value matches NULL. */
    private static String in(String column, Object[] values, List<String> args) {
        if (values == null || values.length == 0) {
            return "0";
        }
        if (values.length == 1 && values[0] == null) {
            return quote(column) + " IS NULL";
        }
        StringBuilder clause = new StringBuilder(quote(column)).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            clause.append(i == 0 ? "?" : ",?");
            args.add(bind(values[i]));
        }
        return clause.append(")").toString();
    }

    /** The reference column of this table that points at rows of the element's class. */
    private String referenceTo(DbElement element) {
        T fields = getFields();
        for (Field field : DbElement.columnFields(elementClass)) {
            Object property = readField(fields, field);
            if (property instanceof DbElement.DbElementField
                    && ((DbElement.DbElementField<?>) property).getTable().elementClass.isInstance(element)) {
                return field.getName();
            }
        }
        throw new IllegalArgumentException(name + " has no reference to " + element.getClass().getSimpleName());
    }

    public int getSize() {
        Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM " + name + " WHERE (1)" + filterClause(), null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    public ArrayList<T> getAll() {
        return select("1", new ArrayList<String>());
    }

    public T getById(String id) {
        if (id == null) {
            return null;
        }
        ArrayList<T> elements = getBy("resource_uri", id);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /** The rows with these ids, in the order of the ids. */
    public ArrayList<T> getByIds(String[] ids) {
        ArrayList<T> found = getBy("resource_uri", (Object[]) ids);
        ArrayList<T> ordered = new ArrayList<>();
        for (String id : ids) {
            for (T element : found) {
                if (id != null && id.equals(element.getId().getValue())) {
                    ordered.add(element);
                    break;
                }
            }
        }
        return ordered;
    }

    /** The rows that refer to the element. */
    public ArrayList<T> getBy(DbElement element) {
        List<String> args = new ArrayList<>();
        return select(in(referenceTo(element), new Object[]{element}, args), args);
    }

    /** The rows that refer to the element and whose field holds the value. */
    public ArrayList<T> getBy(DbElement element, DbElement.DbProperty field, Object value) {
        List<String> args = new ArrayList<>();
        String where = in(referenceTo(element), new Object[]{element}, args) + " AND " + in(field.getName(), new Object[]{value}, args);
        return select(where, args);
    }

    /** The rows whose field holds one of the values. */
    public ArrayList<T> getBy(DbElement.DbProperty field, Object... values) {
        return getBy(field.getName(), values);
    }

    public ArrayList<T> getBy(String fieldName, Object... values) {
        List<String> args = new ArrayList<>();
        return select(in(fieldName, values, args), args);
    }

    /** Rows of this table read by a whole SELECT statement; columns are matched by name. */
    public ArrayList<T> getByQuery(String sql, String[] args) {
        return query(sql, args);
    }

    public ArrayList<T> getElementsByQuery(String sql, String[] args) {
        return getByQuery(sql, args);
    }

    // ---- writes ----

    private ContentValues toValues(T element, boolean skipNulls) {
        ContentValues values = new ContentValues();
        for (DbElement.DbProperty property : element.properties()) {
            if (!skipNulls || property.getValue() != null) {
                property.put(values);
            }
        }
        return values;
    }

    private void insert(SQLiteDatabase db, T element, boolean markDirty) {
        ContentValues values = toValues(element, true);
        values.put("_dirty", markDirty ? changeCounter.incrementAndGet() : 0);
        element.rowId = db.insertWithOnConflict(name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Adds the element as a local change, to be sent by the next flush. */
    public void add(T element) {
        insert(db(), element, true);
    }

    public void addAll(Collection<? extends T> elements) {
        addAll(elements, true);
    }

    /** Adds the elements in one transaction; markDirty false for rows from the server or the bundle. */
    @SuppressWarnings("unchecked")
    public void addAll(Collection<?> elements, boolean markDirty) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (Object element : elements) {
                insert(db, (T) element, markDirty);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void addAll(Object[] elements, boolean markDirty) {
        addAll(java.util.Arrays.asList(elements), markDirty);
    }

    /** Stores the element's changes (a row it came from, else the row with its id, else a new row). */
    public void save(T element) {
        SQLiteDatabase db = db();
        ContentValues values = toValues(element, false);
        values.put("_dirty", changeCounter.incrementAndGet());
        int updated = 0;
        if (element.rowId >= 0) {
            updated = db.update(name, values, "rowid = ?", new String[]{String.valueOf(element.rowId)});
        }
        String id = element.getId() == null ? null : element.getId().getValue();
        if (updated == 0 && id != null) {
            updated = db.updateWithOnConflict(name, values, "resource_uri = ?", new String[]{id}, SQLiteDatabase.CONFLICT_REPLACE);
        }
        if (updated == 0) {
            insert(db, element, true);
        }
    }

    public void save(List<T> elements) {
        for (T element : elements) {
            save(element);
        }
    }

    /** Stores the element over the table's only row. */
    void saveSingle(T element) {
        SQLiteDatabase db = db();
        Cursor cursor = db.rawQuery("SELECT rowid FROM " + name + " ORDER BY _id LIMIT 1", null);
        long rowId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        element.rowId = rowId;
        save(element);
    }

    public void removeBy(DbElement element) {
        List<String> args = new ArrayList<>();
        db().delete(name, in(referenceTo(element), new Object[]{element}, args), args.toArray(new String[0]));
    }

    public void removeBy(String fieldName, Object[] values) {
        if (values == null || values.length == 0) return;
        List<String> args = new ArrayList<>();
        db().delete(name, in(fieldName, values, args), args.toArray(new String[0]));
    }

    public void removeByIds(Object[] ids) {
        removeBy("resource_uri", ids);
    }

    public void removeAll() {
        db().delete(name, null, null);
    }

    /** Elements from JSON objects (as the server and the bundled files give them). */
    public DbElement[] createElements(JSONArray objects) {
        int length = objects == null ? 0 : objects.length();
        DbElement[] elements = (DbElement[]) Array.newInstance(elementClass, length);
        for (int i = 0; i < length; i++) {
            T element = newElement();
            element.setValues(objects.optJSONObject(i) == null ? new JSONObject() : objects.optJSONObject(i));
            elements[i] = element;
        }
        return elements;
    }

    // ---- sync ----

    public void flush() {
        flush(null, null);
    }

    /**
     * Sends the rows changed locally through the server handler; rows changed again while they
     * are sent stay marked. Flushes of one table run one after another. A table without a
     * handler, or with nothing to send, succeeds at once.
     */
    public void flush(Runnable successCallback, Runnable failureCallback) {
        synchronized (base.flushWaiting) {
            base.flushWaiting.add(new Runnable[]{successCallback, failureCallback});
            if (base.flushing) {
                return;
            }
            base.flushing = true;
        }
        base.sendDirty();
    }

    private void sendDirty() {
        final List<Runnable[]> callbacks;
        synchronized (flushWaiting) {
            callbacks = new ArrayList<>(flushWaiting);
            flushWaiting.clear();
            if (callbacks.isEmpty()) {
                flushing = false;
                return;
            }
        }
        final ArrayList<T> dirty = serverHandler == null ? new ArrayList<T>()
                : query("SELECT rowid AS _rowid, * FROM " + name + " WHERE _dirty > 0 ORDER BY _id", null);
        if (dirty.isEmpty()) {
            finishFlush(callbacks, true);
            return;
        }
        serverHandler.sendNewElements(dirty, new ServerSendCallback() {
            @Override
            public void onSuccess() {
                markSent(dirty, dirty.size());
                finishFlush(callbacks, true);
            }

            @Override
            public void onFailure(int numUploadedObjects) {
                markSent(dirty, Math.min(numUploadedObjects, dirty.size()));
                finishFlush(callbacks, false);
            }
        });
    }

    /** Clears the mark of the first count sent rows and keeps the ids the server gave them. */
    private void markSent(List<T> elements, int count) {
        SQLiteDatabase db = db();
        for (int i = 0; i < count; i++) {
            T element = elements.get(i);
            ContentValues values = new ContentValues();
            values.put("_dirty", 0);
            String id = element.getId() == null ? null : element.getId().getValue();
            if (id != null) {
                values.put("resource_uri", id);
            }
            db.updateWithOnConflict(name, values, "rowid = ? AND _dirty = ?",
                    new String[]{String.valueOf(element.rowId), String.valueOf(element.dirtyStamp)}, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private void finishFlush(List<Runnable[]> callbacks, boolean success) {
        for (Runnable[] callback : callbacks) {
            Runnable run = success ? callback[0] : callback[1];
            if (run != null) {
                run.run();
            }
        }
        sendDirty();
    }

    /** Downloads the table's changes through its handler and keeps them for updateData. */
    public void downloadData(final Runnable successCallback, final Runnable failureCallback) {
        final DbTable<T> table = base;
        if (table.serverHandler == null) {
            successCallback.run();
            return;
        }
        table.serverHandler.downloadData(new ServerDownloadCallback() {
            @Override
            public void onSuccess(DbElement[] elements, Object[] deletedIds, String getDate) {
                synchronized (table) {
                    table.downloadedElements = elements == null ? new DbElement[0] : elements;
                    table.downloadedDeletedIds = deletedIds;
                    table.downloadDate = getDate;
                }
                successCallback.run();
            }

            @Override
            public void onFailure() {
                synchronized (table) {
                    table.downloadedElements = null;
                    table.downloadedDeletedIds = null;
                    table.downloadDate = null;
                }
                failureCallback.run();
            }
        });
    }

    public boolean isNewDataDownloaded() {
        DbTable<T> table = base;
        synchronized (table) {
            return (table.downloadedElements != null && table.downloadedElements.length > 0)
                || (table.downloadedDeletedIds != null && table.downloadedDeletedIds.length > 0);
        }
    }

    /** Applies the last download through the handler; a table with none calls back at once. */
    public void updateData(Runnable callback) {
        DbTable<T> table = base;
        DbElement[] elements;
        Object[] deletedIds;
        String date;
        synchronized (table) {
            elements = table.downloadedElements;
            deletedIds = table.downloadedDeletedIds;
            date = table.downloadDate;
            table.downloadedElements = null;
            table.downloadedDeletedIds = null;
            table.downloadDate = null;
        }
        if (elements == null || table.serverHandler == null) {
            callback.run();
            return;
        }
        table.serverHandler.updateData(elements, deletedIds, date, callback);
    }
}
