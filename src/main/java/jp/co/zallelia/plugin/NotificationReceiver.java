/*
 * Shows a local notification built from the TICKER, TITLE and MESSAGE extras of an incoming
 * broadcast. When REPEATING is set, it also schedules an alarm that sends the same extras back to
 * this receiver one day later, so a repeating notification reschedules itself each time it fires.
 * PRIMARY_KEY serves as both the notification ID and the alarm's request code, so a newer
 * broadcast with the same key replaces both the shown notification and the pending alarm.
 */
package jp.co.zallelia.plugin;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final String ticker  = intent.getStringExtra("TICKER");
            final String title   = intent.getStringExtra("TITLE");
            final String message = intent.getStringExtra("MESSAGE");

            // A missing key defaults to 0, so all notifications sent without one share an ID and
            // replace each other.
            final int primaryKey = intent.getIntExtra("PRIMARY_KEY", 0);
            final boolean repeating = intent.getBooleanExtra("REPEATING", false);

            // The tap intent below is matched by its action string alone and always uses request
            // code 0, so every notification shares one PendingIntent.
            final PackageManager packageManager = context.getPackageManager();

            // 通知タップ時のバックグラウンド復帰
            final PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    new Intent("com.google.firebase.MessagingUnityPlayerActivity"),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // アプリアイコン
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final int icon = applicationInfo.icon;
            // The launcher icon from the package's ApplicationInfo becomes the large bitmap, while
            // the small icon uses a separate monochrome drawable.
            final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), icon);

            // 通知オブジェクトの作成
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.NOTIFICATION_CHANNEL_ID));
            builder.setContentIntent(pendingIntent);
            builder.setTicker(ticker);
            builder.setSmallIcon(R.drawable.appicon_notification_mono);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setLargeIcon(bitmap);
            builder.setWhen(System.currentTimeMillis());
            builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
            builder.setAutoCancel(true);

            // 通知の表示
            final NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
            notificationManagerCompat.notify(primaryKey, builder.build());

            // 繰り返し通知の場合、次回分のAlarmを登録
            if (repeating) {
                // Every extra is copied forward so the next firing can show the same content and
                // schedule the one after it.
                final Intent intentForRepeat = new Intent(context, NotificationReceiver.class);
                intentForRepeat.setPackage("jp.co.zallelia.plugin");
                intentForRepeat.putExtra("TICKER", ticker);
                intentForRepeat.putExtra("TITLE", title);
                intentForRepeat.putExtra("MESSAGE", message);
                intentForRepeat.putExtra("PRIMARY_KEY", primaryKey);
                intentForRepeat.putExtra("REPEATING", repeating);

                // The next alarm is one day later. A missing UNIX_TIME counts as 0, so the first
                // repeat is set for INTERVAL_DAY.
                final long unixTime = intent.getLongExtra("UNIX_TIME", 0) + AlarmManager.INTERVAL_DAY;
                // For example, a UNIX_TIME of 1,000,000 gives 1,000,000 + 86,400,000 = 87,400,000
                // ms, which becomes both this trigger time and the base for the following repeat.
                intentForRepeat.putExtra("UNIX_TIME", unixTime);

                // An alarm set with an equal PendingIntent (same component, package and request
                // code) replaces the one already pending for that key instead of adding a second.
                final PendingIntent pendingIntentRepeat = PendingIntent.getBroadcast(
                        context,
                        primaryKey,
                        intentForRepeat,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                if(Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                    // RTC_WAKEUP reads unixTime as wall-clock epoch milliseconds and wakes the
                    // device, and from Android 6.0 this call also fires during Doze idle.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, unixTime, pendingIntentRepeat);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, unixTime, pendingIntentRepeat);
                }
            }
        } catch (Exception e) {
            // Any failure is only logged, so the broadcast does not crash the app, and a failure
            // before scheduling means no further repeat is set.
            Log.e("NotificationReceiver", "The notification or its repeat alarm failed", e);
        }
    }
}
