// Stand-in for Play services' GoogleSignIn (a sign-in service, not served here). The sign-in screen is
// not here: whoever plays its part answers with a result intent that carries the account's server auth
// code under EXTRA_SERVER_AUTH_CODE; a result without it is a failed sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_SERVER_CLIENT_ID = "server_client_id";
    public static final String EXTRA_SERVER_AUTH_CODE = "server_auth_code";

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_SERVER_AUTH_CODE)) {
            return new Task<>(null);
        }
        return new Task<>(new GoogleSignInAccount(data.getStringExtra(EXTRA_SERVER_AUTH_CODE)));
    }
}
