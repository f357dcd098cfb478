/*
 * Rebuilds an element from a Parcel by reading back the JSON text and row id that
 * DbElement.writeToParcel wrote. It creates the element through its class's no-argument
 * constructor.
 */
package com.EvmeVan.db;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;

/** The Parcelable CREATOR of an element class: an element is parcelled as its JSON and row id. */
public class DbParcelable<T extends DbElement> implements Parcelable.Creator<T> {

    private final Class<T> elementClass;

    public DbParcelable(Class<T> elementClass) {
        this.elementClass = elementClass;
    }

    @Override
    public T createFromParcel(Parcel source) {
        try {
            // The element class needs a public no-argument constructor.
            T element = elementClass.newInstance();
            // Values are read in the order they were written: the JSON first, then the row id.
            element.setValues(new JSONObject(source.readString()));
            element.rowId = source.readLong();
            return element;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException("cannot read " + elementClass.getName(), e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T[] newArray(int size) {
        // The array is created with the element class as its component type, so the cast to T[]
        // holds at runtime.
        return (T[]) Array.newInstance(elementClass, size);
    }
}
