package com.EvmeVan.db;

import java.util.ArrayList;

/** A table that holds one row, such as the user: get() never returns null. */
public class DbSingleton<T extends DbElement> {

    protected DbTable<T> table;
    private final Class<T> elementClass;
    private T element;

    public DbSingleton(Class<T> elementClass) {
        this.elementClass = elementClass;
        this.table = new DbTable<>(elementClass);
    }

    public DbTable<T> getTable() {
        return table;
    }

    /** The stored row, or a new element stored as the row when there is none. */
    public synchronized T get() {
        if (element == null) {
            ArrayList<T> rows = table.noFilters().getAll();
            if (rows.isEmpty()) {
                try {
                    element = elementClass.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                table.addAll(java.util.Collections.singletonList(element), false);
            } else {
                element = rows.get(0);
            }
        }
        return element;
    }

    /** Stores the changes of the element get() returned; they are sent by the next flush. */
    public synchronized void save() {
        table.saveSingle(get());
    }

    /** Replaces the row with this element. */
    public synchronized void save(T newElement) {
        element = newElement;
        table.saveSingle(newElement);
    }

    /** Forgets the element, so the next get() reads the row again. */
    public synchronized void clear() {
        element = null;
    }
}
