/*
 * Wraps the Localytics library so screens can report user identity and events. The static methods
 * act on the shared session: identify sets the user's identity fields and uploads them, and clear
 * uploads whatever is pending and then removes the customer id. An instance collects string
 * properties under one event name. Each property can also be mirrored as a profile attribute. send
 * tags the event with the collected properties and uploads it.
 */
package com.EvmeVan.analytics;

import android.util.Log;

import com.EvmeVan.db.user.User;
import com.localytics.android.Localytics;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

	/**
	 * Set by identify and written as the "Email" profile attribute on every set call; it stays
	 * null until identify has run.
	 */
	private static String userEmail;

	private String name;
	private Map<String,String> properties = new HashMap<String,String>();

	public AnalyticsEvent(String name) {
		this.name = name;
	}

	public AnalyticsEvent(String category, String name) {
		this.name = name;
	}

	public static void identify(User user) {
		try {
			Localytics.setIdentifier("Email", (userEmail = user.email.getValue()));
			Localytics.setCustomerId(userEmail);
            Localytics.setCustomerFirstName(user.first_name.getValue());
            Localytics.setCustomerLastName(user.last_name.getValue());
            Localytics.setCustomerEmail(userEmail);
			Localytics.upload();
		}
		catch (Exception e) {
			Log.e("LTG", "Analytics can't set identity: "+e.getMessage());
		}
	}

	public static void setUserProperty(String attribute, String value) {
		try {
			Localytics.setIdentifier(attribute, value);
		}
		catch (Exception e) {
			Log.e("LTG", "Analytics can't set User Property. attribute="+attribute+", value="+value);
		}
	}

	public static void flush() {
		Localytics.upload();
	}

	public static void clear() {
		flush();
		Localytics.setCustomerId(null);
	}

	public AnalyticsEvent set(String propertyName, Object propertyValue) {
	    return set(propertyName, propertyValue, true);
    }
	/**
	 * The value is stored through toString, so a null value throws, and the catch logs it without
	 * storing anything. With alsoSendProfile the profile attribute is named event name,
	 * underscore, property: for example event "quiz" and property "score" give "quiz_score".
	 */
	public AnalyticsEvent set(String propertyName, Object propertyValue, boolean alsoSendProfile) {
	    try {
            properties.put(propertyName, propertyValue.toString());
            if (alsoSendProfile) {
                setProfileAttribute(name + "_" + propertyName, propertyValue.toString());
            }
            // The "Email" attribute is written again on every call, so profile attributes stay
            // tied to the identified user.
            setProfileAttribute("Email", userEmail);
        } catch (Exception e) {
            Log.e("LTG", "can't set property to the analytics event", e);
        }
        return this;
    }

    public AnalyticsEvent increment() {
        return increment(name, 1);
    }
    public AnalyticsEvent increment(String name) {
        return increment(name, 1);
    }
    /**
     * Changes a profile attribute, not an event property, so it has no effect on what send tags.
     */
    public AnalyticsEvent increment(String name, int incrementBy) {
        Localytics.incrementProfileAttribute(name, incrementBy);
        return this;
    }

    public AnalyticsEvent setProfileAttribute(Integer number) {
		return setProfileAttribute(name, number);
	}

	public AnalyticsEvent setProfileAttribute(String name, Integer number) {
		// A null number is skipped, so nothing is sent to Localytics for it.
		if (number != null)
			Localytics.setProfileAttribute(name, number.intValue());
		return this;
	}

	public AnalyticsEvent setProfileAttribute(Date date) {
		return setProfileAttribute(name, date);
	}

	public AnalyticsEvent setProfileAttribute(String name, Date date) {
		Localytics.setProfileAttribute(name, date, Localytics.ProfileScope.APPLICATION);
        return this;
	}

	public AnalyticsEvent setProfileAttribute(String name, String attribute) {
		Localytics.setProfileAttribute(name, attribute, Localytics.ProfileScope.APPLICATION);
        return this;
	}

	public void send() {
		// Uploads right after tagging, so the event does not wait for the library's own upload
		// schedule.
		Localytics.tagEvent(name, properties);
		flush();
	}
}
