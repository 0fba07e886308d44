/*
 * Acts as Unity against the plug-in in a single test. It opens an activity from a deep link,
 * initializes both fragments, calls a series of entry points and prints each answer. It then fires
 * a daily notification's alarm and prints the notifications shown and the next trigger. Between
 * steps, runAndroid drains the main looper and runs each service the plug-in started, because
 * Robolectric only records those starts. Finally, both fragments are finalized in the reverse
 * order of their Initialize calls.
 */
package jp.co.zallelia.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays Unity's part on Robolectric, the Android host, and prints what the plug-in
 * answers. Run it with `mvn -q test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * The Robolectric application, from which system services and the records of started services
     * are read.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("mini4wd://open?invite=ABC123&from=mail"));
        // UnityPlayer.currentActivity is set before either Initialize call.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class, deepLink).setup().get();
        PluginFragment.Initialize();
        DebugFragment.Initialize();
        // Runs DebugService, started by DebugFragment.Initialize, and prints its foreground
        // notification before any queries are made.
        runAndroid();

        print("GetIntentQuery", PluginFragment.GetIntentQuery());
        print("GetAndroidSDKLevel", PluginFragment.GetAndroidSDKLevel());
        print("HasPostNotificationPermission", PluginFragment.HasPostNotificationPermission());
        print("NeedRequestPermissionScheduleExactAlarm", PluginFragment.NeedRequestPermissionScheduleExactAlarm());
        print("IsSignatureCertificated", PluginFragment.IsSignatureCertificated(application.getPackageName()));
        PluginFragment.WriteSharedPreferences("save", "profile", "{\"name\":\"Racer\"}");
        print("ReadSharedPreferences", PluginFragment.ReadSharedPreferences("save", "profile"));
        PluginFragment.PlayCameraSE();
        // This client is not connected, so the printed answer is expected to be
        // SERVICE_DISCONNECTED with an empty list.
        BillingClient billing = PluginFragment.InitializeBillingClient(application, null, (result, purchases) -> { });
        ThrustPurchasesResult purchases = PluginFragment.QueryPurchase(billing, BillingClient.ProductType.INAPP);
        print("QueryPurchase", purchases.getBillingResult().getResponseCode() + " " + purchases.getPurchasesList());

        // A daily notification that is due now: the alarm fires and NotificationReceiver shows it.
        PluginFragment.RegisterNotification("Race", "Race day", "The cup starts now", System.currentTimeMillis() / 1000, 1, true);
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // Robolectric does not fire alarms when their time comes, so the next alarm is fired by
        // hand; runAndroid then lets the receiver post the notification.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        runAndroid();
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(notificationManager).getAllNotifications()) {
            print("notification on " + notification.getChannelId(), notification.extras.getString(Notification.EXTRA_TITLE)
                    + ": " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        // The daily notification has been rearmed one day later, so a next alarm exists to print.
        print("next alarm", shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());

        DebugFragment.Finalize();
        PluginFragment.Finalize();
        runAndroid();
    }

    /** Runs the main looper and the services that the plug-in asked Android to start. */
    @SuppressWarnings("unchecked")
    private void runAndroid() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Each call takes the next recorded start, so the loop also runs services that are started
        // while earlier ones are being built.
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            // The recorded component is cast as a Service subclass, which holds for starts made
            // through startService.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            // Null for a service that never called startForeground, which is then printed as
            // "started".
            Notification foreground = shadowOf(service).getLastForegroundNotification();
            print(type.getSimpleName(), foreground == null ? "started"
                    : "in the foreground, notification on " + foreground.getChannelId());
        }
        // Idled again to run any work the services posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String what, Object value) {
        System.out.println(what + " -> " + value);
    }
}
