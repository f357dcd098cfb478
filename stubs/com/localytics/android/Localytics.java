/*
 * Stand-in for the Localytics analytics SDK (com.localytics.android), which no registry serves.
 * It keeps what the app reports in memory instead of sending it: the customer, the profile
 * attributes and the tagged events. Only the members the app calls.
 */
package com.localytics.android;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Localytics {

    public enum ProfileScope { APPLICATION, ORGANIZATION }

    private static final Map<String, String> identifiers = new HashMap<>();
    private static final Map<String, Object> profile = new HashMap<>();
    private static final List<String> events = new ArrayList<>();
    private static String customerId;
    private static int uploads;

    private Localytics() {
    }

    public static synchronized void setIdentifier(String key, String value) {
        identifiers.put(key, value);
    }

    public static synchronized void setCustomerId(String id) {
        customerId = id;
    }

    public static void setCustomerFirstName(String name) {
        setIdentifier("customer_first_name", name);
    }

    public static void setCustomerLastName(String name) {
        setIdentifier("customer_last_name", name);
    }

    public static void setCustomerEmail(String email) {
        setIdentifier("email", email);
    }

    public static synchronized void upload() {
        uploads++;
    }

    public static synchronized void incrementProfileAttribute(String name, long by) {
        Object old = profile.get(name);
        profile.put(name, (old instanceof Long ? (Long) old : 0L) + by);
    }

    public static synchronized void setProfileAttribute(String name, long value) {
        profile.put(name, value);
    }

    /**
     * The scope is ignored, so attributes of both scopes share one map in this stub.
     */
    public static synchronized void setProfileAttribute(String name, Date value, ProfileScope scope) {
        profile.put(name, value);
    }

    public static synchronized void setProfileAttribute(String name, String value, ProfileScope scope) {
        profile.put(name, value);
    }

    /**
     * The attributes are dropped and only the event name is kept, unlike the SDK, which records
     * them with the event.
     */
    public static synchronized void tagEvent(String name, Map<String, String> attributes) {
        events.add(name);
    }

}
