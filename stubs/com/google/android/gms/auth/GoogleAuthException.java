/*
 * Stand-in for Google's token error (com.google.android.gms.auth.GoogleAuthException); see
 * GoogleAuthUtil in this folder.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
