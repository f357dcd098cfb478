/*
 * Stand-in for the Google+ API (com.google.android.gms.plus, play-services-plus), which no
 * registry serves. Plus.API is a real GoogleApiClient API whose client needs no Play services:
 * it connects at once, to the account signed in on the device. That account and its person are
 * the sign-in service's answer, handed in through signIn(...) as that service would give them;
 * clearDefaultAccount forgets it for later connections (a connected client keeps its own).
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.plus.model.people.Person;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public final class Plus {

    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    private static final Api.ClientKey<PlusClient> CLIENT_KEY = new Api.ClientKey<>();
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API",
            new Api.AbstractClientBuilder<PlusClient, Api.ApiOptions.NoOptions>() {
                @Override
                public PlusClient buildClient(Context context, Looper looper, ClientSettings settings,
                                              Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks,
                                              GoogleApiClient.OnConnectionFailedListener failed) {
                    // The failure listener and client settings are dropped, so a connection in
                    // this stub never fails, whereas the real Plus client can report a failure
                    // such as a required sign-in.
                    return new PlusClient(looper, callbacks);
                }
            }, CLIENT_KEY);

    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    private static String accountName;
    private static Person person;

    private Plus() {
    }

    /** The sign-in service's answer: the account chosen on the device and its profile. */
    public static synchronized void signIn(String name, Person profile) {
        accountName = name;
        person = profile;
    }

    public static final class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.getClient(CLIENT_KEY).person;
        }
    }

    public static final class Account {
        public String getAccountName(GoogleApiClient client) {
            String name = client.getClient(CLIENT_KEY).accountName;
            // Here the SecurityException means no account was handed to signIn before connecting,
            // whereas the real Plus API throws it when the app lacks the permission to read
            // accounts.
            if (name == null)
                throw new SecurityException("No account is signed in");
            return name;
        }

        /**
         * The client argument is ignored and only the stored sign-in is cleared, whereas the real
         * call clears the default account through the given client.
         */
        public void clearDefaultAccount(GoogleApiClient client) {
            synchronized (Plus.class) {
                accountName = null;
                person = null;
            }
        }
    }

    static final class PlusClient implements Api.Client {
        private final Handler handler;
        private boolean connected;
        String accountName;
        Person person;

        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;

        PlusClient(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            handler = new Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        /** Connected at once; the client hears of it on its own thread. */
        @Override public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            synchronized (Plus.class) {
                accountName = Plus.accountName;
                person = Plus.person;
            }
            connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                    connectionCallbacks.onConnected(null);
                }
            });
        }
        @Override public void disconnect() { connected = false; }
        @Override public boolean isConnected() { return connected; }
        @Override public boolean isConnecting() { return false; }
        @Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) { }
        @Override public boolean requiresSignIn() { return false; }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) { callbacks.onSignOutComplete(); }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        @Override public boolean providesSignIn() { return false; }
        @Override public Intent getSignInIntent() { return null; }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}
