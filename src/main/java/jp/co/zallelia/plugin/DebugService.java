/*
 * Each start command rebuilds the notification and calls startForeground under one fixed id, so
 * repeated starts replace that notification instead of adding another. Binding is refused, so the
 * service is used only by starting it.
 */
package jp.co.zallelia.plugin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Started by DebugFragment. It stays in the foreground with a notification on the "DEBUG" channel,
 * whose tap broadcasts to DebugServiceReceiver.
 */
public class DebugService extends Service {
    /**
     * The same id on every start makes startForeground update the one notification instead of
     * adding a second.
     */
    private final static int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across starts, and
        // FLAG_IMMUTABLE keeps the intent's contents fixed.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                0,
                new Intent(this, DebugServiceReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "DEBUG");
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.appicon_notification_mono);
        builder.setContentTitle("DEBUG");
        builder.setContentText("Tap to open the debug menu");
        // Ongoing, so the user cannot swipe it away while the service runs.
        builder.setOngoing(true);

        startForeground(NOTIFICATION_ID, builder.build());
        // START_STICKY asks the system to restart the service after it is killed, and this method
        // never reads the intent it may then get.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding.
        return null;
    }
}
