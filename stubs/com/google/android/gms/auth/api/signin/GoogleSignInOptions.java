// Stand-in for Play services' GoogleSignInOptions (a sign-in service, not served here): keeps the
// server client id that a server auth code is asked for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    final String m_server_client_id;

    private GoogleSignInOptions(String serverClientId) {
        m_server_client_id = serverClientId;
    }

    public static class Builder {
        private String m_server_client_id;

        public Builder(GoogleSignInOptions options) {
            m_server_client_id = options.m_server_client_id;
        }

        public Builder requestServerAuthCode(String serverClientId) {
            m_server_client_id = serverClientId;
            return this;
        }

        public Builder requestProfile() {
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(m_server_client_id);
        }
    }
}
