// Stand-in for Twitter Kit's TwitterAuthClient (a sign-in service, not served here). No login screen
// runs here, so cancelling one only logs that it was asked for.
package com.twitter.sdk.android.core.identity;

import android.util.Log;

public class TwitterAuthClient {
    public void cancelAuthorize() {
        Log.i("Twitter", "cancelAuthorize");
    }
}
