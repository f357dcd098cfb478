/*
 * Stand-in for Google's "ask the user first" token error
 * (com.google.android.gms.auth.UserRecoverableAuthException); see GoogleAuthUtil in this folder.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
