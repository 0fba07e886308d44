/*
 * Hosts a headless fragment on the current Unity activity, and the fragment's lifecycle drives a
 * background service. Initialize attaches a new instance. Its onCreate registers a quiet
 * notification channel on Android 8.0 and later, then starts DebugService. Finalize detaches the
 * instance so that onDestroy stops the service. Initialize must run before Finalize, because
 * Finalize removes whatever s_instance holds and then clears it.
 */
package jp.co.zallelia.plugin;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class DebugFragment extends Fragment {
    /**
     * Kept so that Finalize removes the same fragment that Initialize added.
     */
    private static DebugFragment s_instance = null;

    public static void Initialize() {
        s_instance = new DebugFragment();
        UnityPlayer.currentActivity
                .getFragmentManager()
                .beginTransaction()
                .add(s_instance, "DebugFragment")
                .commit();
    }

    public static void Finalize() {
        UnityPlayer.currentActivity
                .getFragmentManager()
                .beginTransaction()
                .remove(s_instance)
                .commit();
        s_instance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 通知チャネルを作成する
        final Context context = UnityPlayer.currentActivity.getApplicationContext();

        // API Level 26（Android 8.0 / Oreo）以降から使えるNotification Channel機能
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {

            final NotificationManager notificationManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);

            // チャンネルID・説明文
            final String channelId = "DEBUG";
            final String description = "DEBUG";

            // 設定項目にあるアプリ名の下に表示される名前
            final String channelName = "DEBUG";

            // チャネルの重要度
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // IMPORTANCE_DEFAULT lets this channel's notifications appear in the shade, and the
            // settings below keep them silent and free of lights.
            final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(false);
            channel.setSound(null, null);

            // バッジ(アプリアイコンの右上に表示される赤い丸)を表示しない
            channel.setShowBadge(false);
            //　バイブレーションを設定
            channel.setVibrationPattern(new long[]{ 0 });
            // The pattern holds only a zero-length initial delay and no vibrate step, so enabling
            // vibration here does not make the device buzz.
            channel.enableVibration(true);
            // ロック画面に通知内容を表示する
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            // 通知チャネルの説明文をセット
            channel.setDescription(description);

            // Registering an ID that already exists keeps the user's current settings for it, so
            // repeated onCreate calls do not reset the channel.
            notificationManager.createNotificationChannel(channel);
        }

        // The channel is registered first because, from Android 8.0, a service started this way
        // runs in the foreground, which needs a notification channel.
        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
            context.startForegroundService(new Intent(context, DebugService.class));
        } else {
            context.startService(new Intent(context, DebugService.class));
        }
    }

    @Override
    public void onDestroy() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, DebugService.class);
        // Stopping here ties the service's life to the fragment, so either Finalize or the
        // activity's destruction ends it.
        context.stopService(intent);

        super.onDestroy();
    }
}
