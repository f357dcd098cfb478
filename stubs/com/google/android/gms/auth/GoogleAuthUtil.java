/*
 * Stand-in for Google's OAuth token service (com.google.android.gms.auth.GoogleAuthUtil): the
 * served play-services-auth lacks the Google+ member the app calls, and the real service needs
 * Google Play services on a device. The sign-in service's answer, a token for an account, is
 * handed in through grantToken (as the service would grant it); getToken gives it back.
 */
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil {

    public static final String KEY_REQUEST_VISIBLE_ACTIVITIES = "request_visible_actions";

    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    /** The service grants this account a token. */
    public static synchronized void grantToken(String accountName, String token) {
        tokens.put(accountName, token);
    }

    public static synchronized String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("no account");
        }
        String token = tokens.get(accountName);
        if (token == null) {
            throw new GoogleAuthException("no token was granted to " + accountName);
        }
        return token;
    }
}
