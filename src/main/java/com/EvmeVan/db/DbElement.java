package com.EvmeVan.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.EvmeVan.db.user.User;
import com.EvmeVan.user.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A row of a table. Every public field of a Db* type is a column named after the field; a table is
 * named after the class in lower case. Reference fields hold the other row's resource_uri.
 * Elements travel as JSON (to the server and in Parcels) with one key per column.
 */
public abstract class DbElement implements Parcelable {

    /** The field that identifies the row on the server: resource_uri. */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
    public @interface DbId { }

    /** Default order of reads, ascending. */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
    public @interface DbOrder { }

    /** Reads keep only rows whose column is one of these SQL literals. */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
    public @interface DbFilter { String[] values(); }

    /**
     * The database version that added the table or column; value is the column's default.
     */
    @Retention(RetentionPolicy.RUNTIME) @Target({ElementType.TYPE, ElementType.FIELD})
    public @interface DbVersion {
        String NO_DEFAULT = "\u0000";
        String version();
        String value() default NO_DEFAULT;
    }

    /** A column with one row per value; adding a row with a taken value replaces that row. */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
    public @interface DbUniqueIndex { }

    /** A reference whose row goes when the referenced row no longer exists (see DbTable.fixTable). */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
    public @interface DbCascadeDelete { }

    /** The date the row was last changed on a client, which decides sync conflicts. */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
    public @interface DbCreationDate { }

    /** A column: its name, SQL type, and how it moves between cursor, ContentValues and JSON. */
    public static abstract class DbProperty {
        String name;

        public String getName() {
            return name;
        }

        public abstract Object getValue();

        abstract String sqlType();

        abstract void read(Cursor cursor, int index);

        abstract void readJson(Object json);

        /** The value as stored in SQLite, as text for a bound argument. */
        String sqlValue() {
            Object value = getValue();
            return value == null ? null : String.valueOf(value);
        }

        /** Keys are quoted, since some columns are SQL words ("order", "index"). */
        String key() {
            return "\"" + name + "\"";
        }

        void put(ContentValues values) {
            values.put(key(), sqlValue());
        }

        Object toJson() {
            Object value = getValue();
            return value == null ? JSONObject.NULL : value;
        }

        @Override
        public String toString() {
            return String.valueOf(getValue());
        }
    }

    public static abstract class DbField<T> extends DbProperty {
        protected T value;

        @Override
        public T getValue() {
            return value;
        }

        public abstract void set(Object value);

        @Override
        void read(Cursor cursor, int index) {
            set(cursor.isNull(index) ? null : cursor.getString(index));
        }

        @Override
        void readJson(Object json) {
            set(json == JSONObject.NULL ? null : json);
        }
    }

    public static class DbString extends DbField<String> {
        @Override
        public void set(Object value) {
            this.value = value == null ? null : String.valueOf(value);
        }

        @Override
        String sqlType() {
            return "TEXT";
        }
    }

    public static class DbInteger extends DbField<Integer> {
        public DbInteger() {
        }

        public DbInteger(int value) {
            this.value = value;
        }

        @Override
        public void set(Object value) {
            if (value == null || value instanceof Integer) {
                this.value = (Integer) value;
            } else if (value instanceof Number) {
                this.value = ((Number) value).intValue();
            } else if (value instanceof Boolean) {
                this.value = (Boolean) value ? 1 : 0;
            } else {
                String text = String.valueOf(value).trim();
                this.value = text.isEmpty() ? null : (int) Double.parseDouble(text);
            }
        }

        @Override
        void read(Cursor cursor, int index) {
            value = cursor.isNull(index) ? null : cursor.getInt(index);
        }

        @Override
        String sqlType() {
            return "INTEGER";
        }
    }

    public static class DbBoolean extends DbField<Boolean> {
        public DbBoolean() {
        }

        public DbBoolean(boolean value) {
            this.value = value;
        }

        @Override
        public void set(Object value) {
            if (value == null || value instanceof Boolean) {
                this.value = (Boolean) value;
            } else if (value instanceof Number) {
                this.value = ((Number) value).intValue() != 0;
            } else {
                String text = String.valueOf(value).trim();
                this.value = text.isEmpty() ? null : (text.equalsIgnoreCase("true") || text.equals("1"));
            }
        }

        @Override
        void read(Cursor cursor, int index) {
            value = cursor.isNull(index) ? null : cursor.getInt(index) != 0;
        }

        @Override
        String sqlValue() {
            return value == null ? null : (value ? "1" : "0");
        }

        @Override
        void put(ContentValues values) {
            values.put(key(), value == null ? null : (value ? 1 : 0));
        }

        @Override
        String sqlType() {
            return "INTEGER";
        }
    }

    /**
     * Text in the app's three languages: a JSON object with the keys english, simplified_chinese
     * and traditional_chinese, or plain text (English).
     */
    public static class DbMultiLang extends DbString {
        private static final String[] KEYS = {"english", "simplified_chinese", "traditional_chinese"};

        @Override
        public void set(Object value) {
            super.set(value instanceof JSONObject ? value.toString() : value);
        }

        /** The text in the user's language, English where that translation is missing. */
        public String translate() {
            if (value == null || !value.trim().startsWith("{")) {
                return value;
            }
            try {
                JSONObject texts = new JSONObject(value);
                User.Language language = UserInfo.getInstance().getLanguage();
                String text = texts.optString(KEYS[language.ordinal()], "");
                return text.isEmpty() ? texts.optString(KEYS[0], "") : text;
            } catch (JSONException e) {
                return value;
            }
        }

        @Override
        Object toJson() {
            if (value != null && value.trim().startsWith("{")) {
                try {
                    return new JSONObject(value);
                } catch (JSONException e) {
                    return value;
                }
            }
            return super.toJson();
        }
    }

    /** A reference to a row of another table, held as that row's resource_uri. */
    public static class DbElementField<T extends DbElement> extends DbField<String> {
        private final DbTable<T> table;
        private T element;

        public DbElementField(DbTable<T> table) {
            this.table = table;
        }

        DbTable<T> getTable() {
            return table;
        }

        /** The referenced row, through its table's filters; null if there is none. */
        public T get() {
            if (value == null) {
                return null;
            }
            if (element == null) {
                element = table.getById(value);
            }
            return element;
        }

        public String getId() {
            return value;
        }

        public void setId(Object id) {
            set(id);
        }

        public void setElement(T element) {
            this.value = element == null ? null : element.getId().getValue();
            this.element = element;
        }

        @Override
        public void set(Object value) {
            if (value instanceof JSONObject) {
                value = ((JSONObject) value).optString("resource_uri", null);
            } else if (value instanceof DbElement) {
                value = ((DbElement) value).getId().getValue();
            }
            String id = value == null ? null : String.valueOf(value);
            if (id == null || !id.equals(this.value)) {
                element = null;
            }
            this.value = id;
        }

        @Override
        String sqlType() {
            return "TEXT";
        }
    }

    /** References to rows of another table, stored as a JSON array of their resource_uris. */
    public static class DbElementListField<T extends DbElement> extends DbProperty {
        private final DbTable<T> table;
        private String[] ids;

        public DbElementListField(DbTable<T> table) {
            this.table = table;
        }

        public String[] getIds() {
            return ids;
        }

        public ArrayList<T> get() {
            return ids == null ? new ArrayList<T>() : table.getByIds(ids);
        }

        @Override
        public Object getValue() {
            return ids;
        }

        @Override
        String sqlType() {
            return "TEXT";
        }

        @Override
        String sqlValue() {
            return ids == null ? null : toJson().toString();
        }

        @Override
        void read(Cursor cursor, int index) {
            readJson(cursor.isNull(index) ? JSONObject.NULL : cursor.getString(index));
        }

        @Override
        void readJson(Object json) {
            try {
                if (json == null || json == JSONObject.NULL) {
                    ids = null;
                    return;
                }
                JSONArray array = json instanceof JSONArray ? (JSONArray) json : new JSONArray(String.valueOf(json));
                ids = new String[array.length()];
                for (int i = 0; i < ids.length; i++) {
                    Object item = array.get(i);
                    ids[i] = item instanceof JSONObject ? ((JSONObject) item).optString("resource_uri") : String.valueOf(item);
                }
            } catch (JSONException e) {
                ids = null;
            }
        }

        @Override
        Object toJson() {
            if (ids == null) {
                return JSONObject.NULL;
            }
            JSONArray array = new JSONArray();
            for (String id : ids) {
                array.put(id);
            }
            return array;
        }

        @Override
        public String toString() {
            return String.valueOf(sqlValue());
        }
    }

    /** The local row id (SQLite rowid), or -1 for an element that is not stored. */
    long rowId = -1;

    /** The local change mark of the row this element was read from (0: nothing to send). */
    long dirtyStamp;

    protected DbElement() {
        // Simple fields declared without an initializer get their holder here, so subclass
        // constructors can set them. Fields with an initializer replace these right after.
        for (Field field : getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == DbString.class || type == DbInteger.class || type == DbBoolean.class || type == DbMultiLang.class) {
                try {
                    if (field.get(this) == null) {
                        field.set(this, type.newInstance());
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The column fields of this element's class, in declaration order. */
    static List<Field> columnFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && DbProperty.class.isAssignableFrom(field.getType())) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** This element's columns with their names bound. */
    List<DbProperty> properties() {
        List<DbProperty> properties = new ArrayList<>();
        for (Field field : columnFields(getClass())) {
            try {
                DbProperty property = (DbProperty) field.get(this);
                if (property != null) {
                    property.name = field.getName();
                    properties.add(property);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties;
    }

    private DbProperty annotated(Class<? extends java.lang.annotation.Annotation> annotation) {
        for (Field field : columnFields(getClass())) {
            if (field.isAnnotationPresent(annotation)) {
                try {
                    DbProperty property = (DbProperty) field.get(this);
                    property.name = field.getName();
                    return property;
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    /** The resource_uri field. */
    @SuppressWarnings("unchecked")
    public DbField<String> getId() {
        return (DbField<String>) annotated(DbId.class);
    }

    public DbProperty getDbProperty(Class<? extends java.lang.annotation.Annotation> annotation) {
        return annotated(annotation);
    }

    public DbProperty getCreationDateField() {
        return annotated(DbCreationDate.class);
    }

    public List<Field> getUniqueIndexFields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : columnFields(getClass())) {
            if (field.isAnnotationPresent(DbUniqueIndex.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        try {
            for (DbProperty property : properties()) {
                json.put(property.name, property.toJson());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    /** Sets the columns present in json; the others keep their values. */
    public void setValues(JSONObject json) {
        for (DbProperty property : properties()) {
            if (json.has(property.name)) {
                property.readJson(json.opt(property.name));
            }
        }
    }

    @Override
    public int hashCode() {
        DbField<String> id = getId();
        return id == null || id.getValue() == null ? System.identityHashCode(this) : id.getValue().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getJsonObject().toString());
        dest.writeLong(rowId);
    }
}
