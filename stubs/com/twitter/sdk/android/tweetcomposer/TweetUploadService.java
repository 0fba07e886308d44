// Stand-in for Twitter Kit's TweetUploadService (Twitter Kit and Twitter's server are not here). It
// reads the token, the text and the image (through the ContentResolver) that the intent carries, sends
// nothing over the network, and broadcasts UPLOAD_SUCCESS, or UPLOAD_FAILURE with the intent to retry.
package com.twitter.sdk.android.tweetcomposer;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.twitter.sdk.android.core.TwitterAuthToken;

import java.io.InputStream;

public class TweetUploadService extends Service {
    public static final String UPLOAD_SUCCESS = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS";
    public static final String UPLOAD_FAILURE = "com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE";
    public static final String EXTRA_RETRY_INTENT = "EXTRA_RETRY_INTENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent result = new Intent(UPLOAD_SUCCESS);
        try {
            TwitterAuthToken token = (TwitterAuthToken) intent.getSerializableExtra("EXTRA_USER_TOKEN");
            String text = intent.getStringExtra("EXTRA_TWEET_TEXT");
            Uri image = intent.getParcelableExtra("EXTRA_IMAGE_URI");
            long size = 0;
            try (InputStream in = getContentResolver().openInputStream(image)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    size += n;
                }
            }
            Log.i("Twitter", "tweet by " + token.token + ": " + text + " with " + size + " image bytes");
        } catch (Exception e) {
            result = new Intent(UPLOAD_FAILURE).putExtra(EXTRA_RETRY_INTENT, intent);
        }
        sendBroadcast(result.setPackage(getPackageName()));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
