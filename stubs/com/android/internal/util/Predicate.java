/*
 * Stand-in for the platform interface com.android.internal.util.Predicate, which Android
 * dropped after API 25 (it is missing from the android-all the app runs on here) while Fresco
 * 0.10, which the app's image calls need, still uses it for its caches.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
