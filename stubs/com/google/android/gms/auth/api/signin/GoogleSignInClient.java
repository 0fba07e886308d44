// Stand-in for Play services' GoogleSignInClient (a sign-in service, not served here). Its sign-in
// intent asks Play services' sign-in screen for a server auth code for the options' server client id.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    private final GoogleSignInOptions m_options;

    GoogleSignInClient(GoogleSignInOptions options) {
        m_options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .setPackage("com.google.android.gms")
                .putExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID, m_options.m_server_client_id);
    }

    public void signOut() {
    }
}
