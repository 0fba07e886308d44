// Stand-in for Play services' GoogleSignInAccount (a sign-in service, not served here).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String m_server_auth_code;

    GoogleSignInAccount(String serverAuthCode) {
        m_server_auth_code = serverAuthCode;
    }

    public String getServerAuthCode() {
        return m_server_auth_code;
    }
}
