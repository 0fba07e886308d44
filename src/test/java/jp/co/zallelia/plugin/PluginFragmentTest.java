/*
 * Calls the static entry points of PluginFragment the way Unity would. Each test starts from a new
 * activity opened by a deep link, with the fragment already initialized. The tests check the
 * Android side effects through Robolectric shadows: started activities and services, alarms,
 * notifications, package manager state, shared preferences and logs. The main looper is idled
 * wherever the plug-in posts work, because Robolectric's paused looper leaves posted work waiting.
 * Helpers install bare packages and provide a billing client that answers from another thread.
 */
package jp.co.zallelia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.twitter.sdk.android.tweetcomposer.TweetUploadService;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaActionSound;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginFragmentTest {
    /**
     * The package under test, used for the icon aliases, for the task's top activity and for the
     * exact-alarm settings URI.
     */
    private static final String PACKAGE = "jp.co.zallelia.plugin";
    private Application application;
    private Activity activity;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // Every test starts with this deep link, so GetIntentQuery sees "invite=ABC&from=mail"
        // unless a test restarts Unity with another intent.
        startUnity(new Intent(Intent.ACTION_VIEW, Uri.parse("mini4wd://open?invite=ABC&from=mail")));
    }

    /**
     * Builds a new activity, makes it Unity's current one and initializes again. After a test
     * calls this a second time, every later shadowOf(activity) check looks at the new activity.
     */
    private void startUnity(Intent intent) {
        activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
        UnityPlayer.currentActivity = activity;
        PluginFragment.Initialize();
        idle();
    }

    /**
     * Runs everything queued on the main looper, which stays pending until this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment fragment() {
        // The fragment is looked up by the tag "PluginFragment", which Initialize is expected to
        // use when it adds the fragment.
        return activity.getFragmentManager().findFragmentByTag("PluginFragment");
    }

    @Test
    public void initializeAttachesTheFragmentAndFinalizeDetachesIt() {
        assertTrue(fragment().isAdded());
        // After Finalize the fragment is still found by its tag, so it is detached rather than
        // removed.
        PluginFragment.Finalize();
        idle();
        assertTrue(fragment().isDetached());
    }

    @Test
    public void getIntentQueryReadsTheDeepLinkAndIsEmptyWithoutData() {
        // The deep link's raw query, without the leading "?".
        assertEquals("invite=ABC&from=mail", PluginFragment.GetIntentQuery());
        // With an intent that carries no data, the query is the empty string, not null.
        startUnity(new Intent(Intent.ACTION_MAIN));
        assertEquals("", PluginFragment.GetIntentQuery());
    }

    @Test
    public void playCameraSEPlaysTheShutterClick() {
        // The count is taken before the call, so the check covers only the play made by this call.
        int before = ShadowMediaActionSound.getPlayCount(android.media.MediaActionSound.SHUTTER_CLICK);
        PluginFragment.PlayCameraSE();
        assertEquals(before + 1, ShadowMediaActionSound.getPlayCount(android.media.MediaActionSound.SHUTTER_CLICK));
    }

    @Test
    public void iconSwitchesFromEachAliasState() {
        PackageManager pm = application.getPackageManager();
        ComponentName byDefault = new ComponentName(PACKAGE, PACKAGE + ".Alias_default");
        ComponentName alternative = new ComponentName(PACKAGE, PACKAGE + ".Alias_alternative");

        // From the manifest's state (DEFAULT) only the switch to the alternative acts.
        PluginFragment.SetDefaultIcon();
        // The alternative alias is still at DEFAULT, so SetDefaultIcon wrote nothing.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(alternative));
        // This switch enables the alternative alias and disables the default one in the same call.
        PluginFragment.SetAlternateIcon();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alternative));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(byDefault));

        // ENABLED: a second switch to the alternative leaves it; the default one comes back.
        PluginFragment.SetAlternateIcon();
        // A repeated SetAlternateIcon leaves the default alias disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(byDefault));
        PluginFragment.SetDefaultIcon();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(byDefault));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alternative));

        // DISABLED: the default one stays; the alternative can be chosen again.
        PluginFragment.SetDefaultIcon();
        // The alternative is now explicitly DISABLED, and SetDefaultIcon keeps it that way.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alternative));
        PluginFragment.SetAlternateIcon();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alternative));
    }

    @Test
    public void getAndroidSDKLevelReportsTheRunningLevel() {
        // This is the SDK level Robolectric runs the test at, so the expected 35 must follow the
        // runner's configured sdk.
        assertEquals(35, PluginFragment.GetAndroidSDKLevel());
    }

    @Test
    public void isUnityActivityForegroundComparesTheTopActivity() {
        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A top activity in this package with this class name counts as the Unity activity being
        // in front.
        task.topActivity = new ComponentName(PACKAGE, "com.google.firebase.MessagingUnityPlayerActivity");
        shadowOf(am).setTasks(Collections.singletonList(task));
        assertTrue(PluginFragment.IsUnityActivityForeground());

        // The task already handed to the shadow is changed in place, and the next check is
        // expected to see the other app on top.
        task.topActivity = new ComponentName("com.android.chrome", "com.google.android.apps.chrome.Main");
        assertFalse(PluginFragment.IsUnityActivityForeground());
    }

    @Test
    public void exactAlarmPermissionIsAskedOnceThroughTheSettingsScreen() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // Exact alarms are denied and nothing has been asked yet, so a request is needed.
        assertTrue(PluginFragment.NeedRequestPermissionScheduleExactAlarm());

        // The request opens the system settings screen and records that it asked. Because of that
        // record, the next check returns false even though the permission is still denied.
        PluginFragment.RequestPermissionScheduleExactAlarm();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, settings.getAction());
        // The data URI is "package:" plus the package name, which points the settings screen at
        // this app.
        assertEquals("package:" + PACKAGE, settings.getDataString());
        assertFalse(PluginFragment.NeedRequestPermissionScheduleExactAlarm());
    }

    @Test
    public void exactAlarmFlagRules() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // A stored value that is no state name counts as not asked.
        PluginFragment.WriteSharedPreferences("setting", "isAskedPermissionScheduleExactAlarm", "YES");
        assertTrue(PluginFragment.NeedRequestPermissionScheduleExactAlarm());
        // Writing NOT_ASKED explicitly keeps the request needed, just like an unknown value.
        PluginFragment.WriteSharedPreferences("setting", "isAskedPermissionScheduleExactAlarm", "NOT_ASKED");
        assertTrue(PluginFragment.NeedRequestPermissionScheduleExactAlarm());

        // Granted already: nothing is needed and the request neither opens settings nor sets the flag.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertFalse(PluginFragment.NeedRequestPermissionScheduleExactAlarm());
        PluginFragment.RequestPermissionScheduleExactAlarm();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The flag still holds the NOT_ASKED written above, so the request returned before
        // recording anything.
        assertEquals("NOT_ASKED", PluginFragment.ReadSharedPreferences("setting", "isAskedPermissionScheduleExactAlarm"));
    }

    @Test
    public void notificationIsShownWhenItsAlarmFiresAndADailyOneIsRearmed() {
        // Exact alarms are allowed, so RegisterNotification schedules its alarms right away.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
        // The time is in seconds: 1700000000 becomes a trigger of 1700000000000 ms. The id (7,
        // then 8) is what CancelNotification takes later, and the last flag asks for a daily
        // repeat.
        PluginFragment.RegisterNotification("tick", "Race day", "The cup starts", 1700000000L, 7, true);
        PluginFragment.RegisterNotification("tick", "Shop", "New parts", 1700003600L, 8, false);
        // The two ids give two alarms even though the first argument is the same for both.
        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());

        // The earliest alarm comes first: 1700000000 s is one hour before 1700003600 s.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(1700000000000L, alarm.getTriggerAtMs());
        // Firing delivers the alarm's intent, and idling lets the receiver post the notification.
        shadowOf(alarmManager).fireAlarm(alarm);
        idle();

        NotificationManager nm = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // Only the fired alarm's notification is shown; the one-hour-later alarm has not fired.
        assertEquals(1, shown.size());
        assertEquals("Race day", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The cup starts", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The channel comes from the NOTIFICATION_CHANNEL_ID string resource.
        assertEquals(application.getString(R.string.NOTIFICATION_CHANNEL_ID), shown.get(0).getChannelId());

        // The daily one is set again a day later; the other is still there; cancel removes by key.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager).getScheduledAlarms();
        assertEquals(2, alarms.size());
        // Alarms are expected in trigger order: id 8 at 1700003600000 ms, then the rearmed id 7 at
        // 1700000000000 + 86400000 = 1700086400000 ms, one day after the first trigger.
        assertEquals(1700003600000L, alarms.get(0).getTriggerAtMs());
        assertEquals(1700000000000L + 86400000L, alarms.get(1).getTriggerAtMs());
        PluginFragment.CancelNotification(8);
        // Cancelling an id with no alarm (99) changes nothing and throws nothing.
        PluginFragment.CancelNotification(99);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        // Only the rearmed daily alarm for id 7 is left.
        assertEquals(1700000000000L + 86400000L, shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void notificationPermissionIsCheckedAndRequested() {
        // Robolectric grants no runtime permission unless told to, so POST_NOTIFICATIONS starts
        // out denied.
        assertFalse(PluginFragment.HasPostNotificationPermission());
        PluginFragment.RequestPostNotificationPermission();
        // The request goes through the activity's permission flow, which Robolectric records as an
        // activity started for result that carries the requested names.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));

        // The grant is seen by the very next check, with no restart.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(PluginFragment.HasPostNotificationPermission());
    }

    @Test
    public void signInGivesTheServerAuthCode() {
        // Sign-in starts only when the Play services package is installed; the next test covers
        // the case without it.
        installPackage("com.google.android.gms");
        PluginFragment.SignInGooglePlayService();
        // Sign-in counts as in progress from the start call until its result comes back.
        assertTrue(PluginFragment.IsSignInProgress());
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The sign-in intent asks for a server auth code for the app's CLIENT_ID string resource.
        assertEquals(application.getString(R.string.CLIENT_ID), signIn.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));

        // The result goes through the activity to the fragment, which takes the code from
        // EXTRA_SERVER_AUTH_CODE and ends the in-progress state.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, "4/auth-code"));
        assertFalse(PluginFragment.IsSignInProgress());
        assertEquals("4/auth-code", PluginFragment.GetServerAuthCode());

        // FinSignInProcess clears the stored code back to "".
        PluginFragment.FinSignInProcess();
        assertEquals("", PluginFragment.GetServerAuthCode());
    }

    @Test
    public void signInCancelledOrWithoutPlayServices() {
        // Without the Play services package, no sign-in starts and a dialog is shown instead.
        PluginFragment.SignInGooglePlayService();
        assertFalse(PluginFragment.IsSignInProgress());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The dialog's result comes back to the fragment (the host forwards it) and retries.
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        installPackage("com.google.android.gms");
        // The test hands the result to the fragment directly, as the host activity would. With the
        // package now installed, a RESULT_OK retries sign-in.
        fragment().onActivityResult(store.requestCode, Activity.RESULT_OK, null);
        assertTrue(PluginFragment.IsSignInProgress());

        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled result with no data ends sign-in and stores no code.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertFalse(PluginFragment.IsSignInProgress());
        assertEquals("", PluginFragment.GetServerAuthCode());
    }

    @Test
    public void writeImageFileWritesTheBytesToThePickedFile() throws Exception {
        // The bytes must reach the file unchanged, so it is compared byte for byte.
        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // Writing takes two steps: this call opens the document picker with the name as the
        // suggested title. The bytes are written only when the picker's result comes back.
        PluginFragment.WriteImageFile(image, "photo.jpg");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("photo.jpg", picker.getStringExtra(Intent.EXTRA_TITLE));

        File file = new File(application.getFilesDir(), "photo.jpg");
        // The picked URI is a file in the app's own files directory, so the written bytes can be
        // read back with java.nio.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertArrayEquals(image, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void openURLAndFinishApplicationOpensTheURLAndFinishes() {
        // The URL goes unchanged, query included, into the VIEW intent's data, and the activity is
        // then finished.
        PluginFragment.OpenURLAndFinishApplication("https://example.com/news?id=3");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news?id=3", view.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedPreferencesKeepQuotesThroughWriteReadExistsDelete() {
        // For a missing key, Exists is false and Read gives "" rather than null.
        assertFalse(PluginFragment.ExistsSharedPreferences("save", "name"));
        assertEquals("", PluginFragment.ReadSharedPreferences("save", "name"));
        PluginFragment.WriteSharedPreferences("save", "name", "{\"car\":\"Avante\"}");
        assertTrue(PluginFragment.ExistsSharedPreferences("save", "name"));
        assertEquals("{\"car\":\"Avante\"}", PluginFragment.ReadSharedPreferences("save", "name"));
        // Double quotes are stored as &quot; in the raw preferences and turned back into quotes on
        // reading, so callers never see the escape.
        assertEquals("{&quot;car&quot;:&quot;Avante&quot;}",
                application.getSharedPreferences("save", Context.MODE_PRIVATE).getString("name", null));
        PluginFragment.DeleteSharedPreferences("save", "name");
        assertFalse(PluginFragment.ExistsSharedPreferences("save", "name"));
    }

    @Test
    public void signatureCheckRefusesOtherSignersAndUnknownPackages() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.signed";
        info.signingInfo = new SigningInfo();
        // A package signed with an arbitrary certificate is expected to be refused, just like a
        // package that is not installed at all.
        shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3, 4})});
        shadowOf(application.getPackageManager()).installPackage(info);
        assertFalse(PluginFragment.IsSignatureCertificated("com.example.signed"));
        assertFalse(PluginFragment.IsSignatureCertificated("com.example.missing"));
    }

    @Test
    public void installedFromGooglePlayOnlyForThePlayStoreInstaller() {
        installPackage("com.example.store");
        installPackage("com.example.side");
        // Only the Play Store installer name "com.android.vending" counts; any other installer
        // gives false.
        application.getPackageManager().setInstallerPackageName("com.example.store", "com.android.vending");
        application.getPackageManager().setInstallerPackageName("com.example.side", "com.amazon.venezia");
        assertTrue(PluginFragment.IsInstalledFromGooglePlay("com.example.store"));
        assertFalse(PluginFragment.IsInstalledFromGooglePlay("com.example.side"));
    }

    @Test
    public void postTweetWithImageUploadsThroughTheService() throws Exception {
        // A real file makes the first upload succeed. The second call names a file that does not
        // exist, which must end in UPLOAD_FAILURE.
        File image = new File(application.getFilesDir(), "shot.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        // Posting starts TweetUploadService instead of uploading in place; runUpload then runs
        // that service.
        PluginFragment.PostTweetWithImage("token", "secret", "New record!", Uri.fromFile(image).toString());
        assertEquals(TweetUploadService.UPLOAD_SUCCESS, runUpload().getAction());

        PluginFragment.PostTweetWithImage("token", "secret", "New record!", Uri.fromFile(new File(image.getParent(), "gone.png")).toString());
        assertEquals(TweetUploadService.UPLOAD_FAILURE, runUpload().getAction());
    }

    /**
     * Robolectric only records the service start, so this builds and runs the service with the
     * recorded intent. It returns the newest broadcast, whose action carries the upload outcome.
     */
    private Intent runUpload() {
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(TweetUploadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(TweetUploadService.class, started).create().startCommand(0, 1);
        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        // Broadcasts from earlier calls in the same test stay in the list, so the last one is the
        // answer to this upload.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void cancelLoginTwitterCancelsTheAuthorization() {
        PluginFragment.CancelLoginTwitter();
        // The cancellation must be the first "Twitter" log entry.
        assertEquals("cancelAuthorize", ShadowLog.getLogsForTag("Twitter").get(0).msg);
    }

    @Test
    public void clearWebViewCacheRunsOnTheUiThread() throws Exception {
        // Called from a non-main thread as Unity would. The clear is posted to the main looper, so
        // work is still pending after the thread ends and is done only when idle() runs it.
        Thread unity = new Thread(PluginFragment::ClearWebViewCache);
        unity.start();
        unity.join();
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        idle();
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void queryPurchaseReturnsTheBillingAnswer() {
        // This client is not connected, so the query comes back with SERVICE_DISCONNECTED and an
        // empty list instead of waiting.
        BillingClient client = PluginFragment.InitializeBillingClient(application, null, (result, purchases) -> { });
        ThrustPurchasesResult result = PluginFragment.QueryPurchase(client, BillingClient.ProductType.INAPP);
        // isQueryResponse is expected to be true even when the response code is an error.
        assertTrue(result.isQueryResponse());
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, result.getBillingResult().getResponseCode());
        assertTrue(result.getPurchasesList().isEmpty());

        // An answer that comes later from another thread is waited for.
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // QueryPurchase must wait for the answer that arrives from the other thread 50 ms later
        // and return its OK code.
        ThrustPurchasesResult later = PluginFragment.QueryPurchase(new LaterBillingClient(ok), BillingClient.ProductType.SUBS);
        assertEquals(BillingClient.BillingResponseCode.OK, later.getBillingResult().getResponseCode());
        assertTrue(later.getPurchasesList().isEmpty());
    }

    /** Answers queryPurchasesAsync 50 ms later from another thread, as Play's service does. */
    private static class LaterBillingClient extends BillingClient {
        /**
         * Every method here that returns a BillingResult gives back this one.
         */
        private final BillingResult m_answer;

        LaterBillingClient(BillingResult answer) {
            m_answer = answer;
        }

        /**
         * Only this overload answers: a new thread calls the listener after 50 ms with the stored
         * result and no purchases.
         */
        @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
            new Thread(() -> {
                SystemClock.sleep(50);
                listener.onQueryPurchasesResponse(m_answer, Collections.emptyList());
            }).start();
        }

        /**
         * The other methods either do nothing or return the stored result; only the
         * parameters-based query is exercised.
         */
        @Override public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) { }
        /**
         * Reported as connected and ready, so the client looks usable to QueryPurchase.
         */
        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public BillingResult isFeatureSupported(String feature) { return m_answer; }
        @Override public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) { return m_answer; }
        @Override public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) { return m_answer; }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) { }
        @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) { }
        @Override public void endConnection() { }
        @Override public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) { }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) { }
        @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) { }
        @Override public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) { }
        @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) { }
        @Override public void startConnection(BillingClientStateListener listener) { }
        @Override public boolean isReady() { return true; }
    }

    /**
     * Registers a package that has only a name, which is enough for presence checks and for
     * installer lookups.
     */
    private void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        shadowOf(application.getPackageManager()).installPackage(info);
    }
}
