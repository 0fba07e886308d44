/*
 * A static bridge that Unity code calls to reach Android services: scheduled notifications through
 * AlarmManager, launcher icon alias switching, string shared preferences, Google sign-in, saving
 * an image through the document picker, install-source and signature checks, a Twitter upload, and
 * a blocking purchase query. Initialize must run first, because most methods dereference the
 * single headless fragment it attaches to the current Unity activity. Work that needs an activity
 * result (sign-in, image saving) is started on that fragment. onActivityResult then stores the
 * outcome in instance fields, which static getters such as GetServerAuthCode read later.
 */
package jp.co.zallelia.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;
import androidx.core.app.NotificationManagerCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.tweetcomposer.TweetUploadService;
import com.unity3d.player.UnityPlayer;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PluginFragment extends Fragment {

    /**
     * Request codes let onActivityResult and permission callbacks tell which request a result
     * belongs to; they only need to differ from each other.
     */
    private final static int POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE = 9836;
    private final static int API_AVAILABILITY_REQUEST_CODE = 8212;
    private final static int WRITE_REQUEST_CODE = 4865;
    private final static int SIGN_IN_REQUEST_CODE = 2339;
    private final static String SHARED_PREFERENCE_NAME = "setting";
    /**
     * Key in the "setting" preference file recording that the exact-alarm settings screen has been
     * opened; its value is an AskedPermissionScheduleExactAlarmState name.
     */
    private final static String SHARED_PREFERENCE_KEY_ASKED_PERMISSION_EXACT_ALARM = "isAskedPermissionScheduleExactAlarm";
    /**
     * Compared with the class name of the top activity in IsUnityActivityForeground.
     */
    private final static String UNITY_ACTIVITY_NAME = "com.google.firebase.MessagingUnityPlayerActivity";

    /**
     * Query part of the launching intent's data URI, or "" when there is no intent or no data.
     */
    private String m_intent_data_query;
    private MediaActionSound m_media_action_sound;
    /**
     * Held between writeImageFile and onActivityResult, because the document picker returns only
     * the destination URI, not the data.
     */
    private byte[] m_write_image_bytes;

    // for google id
    private GoogleSignInClient m_google_api_client = null;
    /**
     * Set from a successful sign-in result; "" means no code received yet or cleared by
     * FinSignInProcess.
     */
    private String m_google_server_auth_code = "";

    // define singleton

    private static PluginFragment s_instance;

    /**
     * commit only schedules the transaction, so the fragment is attached once the main thread runs
     * it. If the activity has no intent, the method returns before loading the shutter sound and
     * m_media_action_sound stays null.
     */
    @SuppressLint("CommitTransaction")
    public static void Initialize() {

        // Each call replaces s_instance and adds one more fragment to the activity.
        s_instance = new PluginFragment();

        Activity activity = UnityPlayer.currentActivity;

        activity.getFragmentManager().beginTransaction()
                .add(s_instance, "PluginFragment").commit();

        Intent intent = activity.getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                s_instance.m_intent_data_query = uri.getQuery();
            } else {
                s_instance.m_intent_data_query = "";
            }
        } else {
            s_instance.m_intent_data_query = "";
            return;
        }

        // Loading ahead lets PlayCameraSE play the shutter without a load delay.
        s_instance.m_media_action_sound = new MediaActionSound();
        s_instance.m_media_action_sound.load(MediaActionSound.SHUTTER_CLICK);
    }

    /**
     * The launcher shows whichever of the two activity aliases is enabled. Only an alternate alias
     * explicitly in the ENABLED state causes a swap. DEFAULT, the manifest value, falls out of the
     * switch with no matching case, and DISABLED breaks, so both leave things unchanged.
     */
    @SuppressWarnings("deprecation")
    public static void SetDefaultIcon() {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        String package_name = context.getPackageName();
        ComponentName default_icon_cn = new ComponentName(package_name, package_name + ".Alias_default");
        ComponentName alternate_icon_cn = new ComponentName(package_name, package_name + ".Alias_alternative");

        PackageManager pm = context.getPackageManager();
        int current_state = pm.getComponentEnabledSetting(alternate_icon_cn);

        switch (current_state) {
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED: {
                break;
            }

            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED: {
                // Enabling the default alias before disabling the alternate keeps at least one
                // launcher entry enabled at every step; DONT_KILL_APP keeps the running process
                // alive.
                pm.setComponentEnabledSetting(default_icon_cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(alternate_icon_cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                break;
            }
        }
    }

    /**
     * Any state other than ENABLED, including DEFAULT and DISABLED, takes the default branch and
     * swaps to the alternate alias.
     */
    @SuppressWarnings("deprecation")
    public static void SetAlternateIcon() {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        String package_name = context.getPackageName();
        ComponentName default_icon_cn = new ComponentName(package_name, package_name + ".Alias_default");
        ComponentName alternate_icon_cn = new ComponentName(package_name, package_name + ".Alias_alternative");

        PackageManager pm = context.getPackageManager();
        int current_state = pm.getComponentEnabledSetting(alternate_icon_cn);

        switch (current_state) {
            default: {
                pm.setComponentEnabledSetting(alternate_icon_cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                pm.setComponentEnabledSetting(default_icon_cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                break;
            }

            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED: {
                break;
            }
        }
    }

    /**
     * Detach leaves the fragment in the manager and s_instance still set, so getters such as
     * GetIntentQuery keep returning stored values.
     */
    public static void Finalize() {

        if (s_instance.m_media_action_sound != null) {
            s_instance.m_media_action_sound.release();
            s_instance.m_media_action_sound = null;
        }

        UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
                .detach(s_instance).commit();
    }

    /**
     * Depends on Initialize having loaded the sound; see the early return there.
     */
    public static void PlayCameraSE()
    {
        s_instance.m_media_action_sound.play(MediaActionSound.SHUTTER_CLICK);
    }

    public static int GetAndroidSDKLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static String GetIntentQuery() {
        return s_instance.m_intent_data_query;
    }

    /**
     * getRunningTasks(1) returns at most one entry, which is taken as the top task; the result is
     * true only when its top activity's class is exactly UNITY_ACTIVITY_NAME.
     */
    public static boolean IsUnityActivityForeground() {
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getApplicationContext()
            .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> task_info_list = am.getRunningTasks(1);
        ActivityManager.RunningTaskInfo top_task = task_info_list.get(0);
        ComponentName foreground_activity = top_task.topActivity;
        String class_name = foreground_activity.getClassName();

        return class_name.equals(UNITY_ACTIVITY_NAME);
    }

    /**
     * Stored in preferences by name(), so renaming a constant makes older stored values
     * unreadable.
     */
    private enum AskedPermissionScheduleExactAlarmState
    {
        NOT_ASKED,
        ASKED
    }

    /**
     * True only when the key exists and holds "ASKED". Any other string, including "" or an
     * unknown name, makes valueOf throw IllegalArgumentException, which the catch turns into
     * false.
     */
    private static boolean isRequestedPermissionScheduleExactAlarm()
    {
        if(ExistsSharedPreferences(SHARED_PREFERENCE_NAME, SHARED_PREFERENCE_KEY_ASKED_PERMISSION_EXACT_ALARM) == false) {
            return false;
        }
        String state = ReadSharedPreferences(SHARED_PREFERENCE_NAME, SHARED_PREFERENCE_KEY_ASKED_PERMISSION_EXACT_ALARM);
        try {
            return (AskedPermissionScheduleExactAlarmState.valueOf(state) == AskedPermissionScheduleExactAlarmState.ASKED);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Below API 31 this is always false. From API 31 it is true only when the settings screen was
     * never opened and exact alarms are not granted. Once ASKED is stored, it stays false even if
     * the user declined.
     */
    public static boolean NeedRequestPermissionScheduleExactAlarm()
    {
        if(Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            if(isRequestedPermissionScheduleExactAlarm())
                return false;
            else {
                Context appContext = UnityPlayer.currentActivity.getApplicationContext();
                AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                return !alarmManager.canScheduleExactAlarms();
            }
        }
        return false;
    }

    /**
     * From API 31, returns early when exact alarms are already allowed. Otherwise it records ASKED
     * and opens the app's settings page for exact alarms.
     */
    public static void RequestPermissionScheduleExactAlarm()
    {
        Context appContext = UnityPlayer.currentActivity.getApplicationContext();
        if(Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
            AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
            if(alarmManager.canScheduleExactAlarms())
                return;
        }

        String packageName = appContext.getPackageName();
        Intent intent = new Intent( Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM );
        Uri uri = Uri.parse("package:" + packageName);
        intent.setData( uri );
        // Written before startActivity, so the flag is set even if the user leaves the screen
        // without granting.
        WriteSharedPreferences( SHARED_PREFERENCE_NAME, SHARED_PREFERENCE_KEY_ASKED_PERMISSION_EXACT_ALARM, AskedPermissionScheduleExactAlarmState.ASKED.name() );
        UnityPlayer.currentActivity.startActivity( intent );
    }

    /**
     * unix_time is in seconds and primary_key identifies the alarm. The channel uses a fixed id
     * and takes the title as its name, so the channel name follows the most recent registration.
     */
    public static void RegisterNotification(String ticker, String title, String message, long unix_time, int primary_key, boolean is_daily) {

        final String notification_channel_name = title;

        if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {

            Context context = UnityPlayer.currentActivity.getApplicationContext();
            NotificationManager manager = (NotificationManager) UnityPlayer.currentActivity
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel with an id that already exists updates its name and description
            // rather than adding a second channel.
            NotificationChannel channel = new NotificationChannel(context.getString(R.string.NOTIFICATION_CHANNEL_ID),
                    notification_channel_name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.WHITE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setDescription(notification_channel_name);

            manager.createNotificationChannel(channel);
        }

        Context application_context = UnityPlayer.currentActivity.getApplicationContext();

        // Extras travel to the broadcast when the alarm fires; REPEATING carries is_daily but no
        // repeating alarm is set here.
        Intent notification_receiver = new Intent(application_context, NotificationReceiver.class);

        notification_receiver.setPackage("jp.co.zallelia.plugin");
        notification_receiver.putExtra("TICKER", ticker);
        notification_receiver.putExtra("TITLE", title);
        notification_receiver.putExtra("MESSAGE", message);
        notification_receiver.putExtra("PRIMARY_KEY", primary_key);
        notification_receiver.putExtra("REPEATING", is_daily);

        // Example: unix_time 1000 becomes started_time 1000000 ms, the RTC value AlarmManager
        // expects.
        long sec_to_ms = 1000L;
        long started_time = unix_time * sec_to_ms;
        notification_receiver.putExtra("UNIX_TIME", started_time);

        // Extras are not part of PendingIntent matching, so primary_key as the request code is
        // what keeps alarms apart. Registering a key again updates the extras via
        // FLAG_UPDATE_CURRENT and replaces the earlier alarm with the same PendingIntent.
        PendingIntent sender = PendingIntent.getBroadcast(application_context, primary_key, notification_receiver,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarm_manager = (AlarmManager) application_context.getSystemService(Context.ALARM_SERVICE);
        try {
            // API 31+ uses exact timing only when granted and otherwise an inexact set that the
            // system may defer. API 23–30 always uses exact while-idle, and older versions use
            // set. Any scheduling exception is swallowed, so failure is silent.
            if (Build.VERSION_CODES.S <= Build.VERSION.SDK_INT) {
                if (alarm_manager.canScheduleExactAlarms()) {
                    alarm_manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, started_time, sender);
                }
                else
                    alarm_manager.set(AlarmManager.RTC_WAKEUP, started_time, sender);
            } else if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT) {
                alarm_manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, started_time, sender);
            } else {
                alarm_manager.set(AlarmManager.RTC_WAKEUP, started_time, sender);
            }
        }  catch (Exception e) {
        }
    }

    /**
     * Rebuilds an intent that matches the registered one by component, package and request code.
     * FLAG_NO_CREATE returns null when no such PendingIntent exists, so an unknown key does
     * nothing.
     */
    public static void CancelNotification(int primary_key) {

        Context applicationContext = UnityPlayer.currentActivity.getApplicationContext();
        Intent notification_receiver = new Intent(applicationContext, NotificationReceiver.class);

        notification_receiver.setPackage("jp.co.zallelia.plugin");
        PendingIntent sender = PendingIntent.getBroadcast(applicationContext, primary_key, notification_receiver,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);

        if (sender != null) {
            AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(sender);
            // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups for this key
            // return null.
            sender.cancel();
        }
    }

    /**
     * Does nothing before Initialize.
     */
    public static void SignInGooglePlayService() {
        if (s_instance != null) {
            s_instance.signInGooglePlayService();
        }
    }

    /**
     * True from client creation until the sign-in result arrives or FinSignInProcess runs.
     */
    public static boolean IsSignInProgress() {
        if (s_instance == null) {
            return false;
        }

        return s_instance.m_google_api_client != null;
    }

    public static String GetServerAuthCode() {
        if (s_instance == null) {
            return "";
        }

        return s_instance.m_google_server_auth_code;
    }

    /**
     * Signs out and clears both fields, so a later SignInGooglePlayService starts a new client
     * instead of returning early.
     */
    public static void FinSignInProcess() {
        if (s_instance == null) {
            return;
        }

        if (s_instance.m_google_api_client != null) {
            s_instance.m_google_api_client.signOut();
            s_instance.m_google_api_client = null;
        }

        s_instance.m_google_server_auth_code = "";
    }

    /**
     * Only launches the save dialog; the bytes are written in onActivityResult after the user
     * picks a location.
     */
    public static void WriteImageFile(byte[] image_bytes, String file_name) {
        s_instance.writeImageFile(image_bytes, file_name);
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW, then finishes the Unity activity.
     */
    public static void OpenURLAndFinishApplication(String url) {

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        UnityPlayer.currentActivity.startActivity(intent);
        UnityPlayer.currentActivity.finish();
    }

    public static void WriteSharedPreferences(String name, String key, String value) {

        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        // name selects the preference file; MODE_PRIVATE limits it to this app.
        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        // Double quotes are stored as "&quot;" and restored on read. A value that already contains
        // "&quot;" therefore reads back with a quote. commit writes synchronously.
        value = value.replace("\"", "&quot;");
        editor.putString(key, value);
        editor.commit();
    }

    public static String ReadSharedPreferences(String name, String key) {

        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        // A missing key reads as "", the same as a stored empty string; ExistsSharedPreferences
        // tells the two apart.
        String ret = preference.getString(key, "");
        ret = ret.replace("&quot;", "\"");

        return ret;
    }

    public static boolean ExistsSharedPreferences(String name, String key) {

        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);

        return preference.contains(key);
    }

    /**
     * Removing a key that is absent leaves the file unchanged; commit writes synchronously.
     */
    public static void DeleteSharedPreferences(String name, String key) {

        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        SharedPreferences preference = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        editor.remove(key);
        editor.commit();
    }

    /**
     * Hashes each signing certificate of the named package with SHA-1 and compares the digest with
     * the Base64-decoded SIGNATURE resource. Returns true on the first match. It returns false
     * when the package is not found, signing info is missing, or no signer matches.
     */
    @SuppressWarnings("deprecation")
    public static boolean IsSignatureCertificated(String PackageName) {

        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        PackageManager packageManager = context.getPackageManager();

        try {

            byte[] CorrectSignature = Base64.decode(context.getString(R.string.SIGNATURE), Base64.DEFAULT);
            Signature[] signatures;
            int pkg_task_flag;

            // API 28+ reads the signers from signingInfo, older versions from the signatures field
            if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
                pkg_task_flag = PackageManager.GET_SIGNING_CERTIFICATES;
                PackageInfo packageInfo = packageManager.getPackageInfo(PackageName, pkg_task_flag);

                // Confirm both packageInfo and signingInfo has no null value to avoid app crashes in SDK 28+
                if (packageInfo == null || packageInfo.signingInfo == null) {
                    return false;
                }
                // Only the signers of the current APK contents are checked, not earlier
                // certificates in a rotation lineage.
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            }
            else {
                pkg_task_flag = PackageManager.GET_SIGNATURES;
                PackageInfo packageInfo = packageManager.getPackageInfo(PackageName, pkg_task_flag);
                signatures = packageInfo.signatures;
            }

            for (int i = 0; i < signatures.length; i++) {
                Signature signature = signatures[i];

                try {
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                    messageDigest.update(signature.toByteArray());

                    byte[] digest = messageDigest.digest();

                    if (Arrays.equals(CorrectSignature, digest)) {
                        return true;
                    }
                } catch (NoSuchAlgorithmException e) {
                    return false;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * True only when the recorded installer package is exactly "com.android.vending".
     */
    public static boolean IsInstalledFromGooglePlay(String packageName) {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        PackageManager packageManager = context.getPackageManager();

        //特定のアプリのインストール元情報を取る
        String installer = packageManager.getInstallerPackageName(packageName);

        // A package with no recorded installer counts as not installed from the store.
        if (installer == null)
            return false;

        return installer.equals("com.android.vending");
    }

    /**
     * The upload runs in TweetUploadService; this only packs the token, text and image URI into
     * the intent and returns at once.
     */
    public static void PostTweetWithImage(String userToken, String userSecret, String tweetText, String imageUri)
    {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        Intent intent = new Intent(context, TweetUploadService.class);
        intent.putExtra("EXTRA_USER_TOKEN", new TwitterAuthToken(userToken, userSecret));
        intent.putExtra("EXTRA_TWEET_TEXT", tweetText);
        intent.putExtra("EXTRA_IMAGE_URI", Uri.parse(imageUri));
        context.startService(intent);
    }

    public static void CancelLoginTwitter()
    {
        // A fresh client is enough to cancel an authorization in progress.
        TwitterAuthClient cl = new TwitterAuthClient();
        cl.cancelAuthorize();
    }

    /**
     * A WebView must be created on the UI thread, so the work is posted there. clearCache(true)
     * also removes disk files, and a temporary view is created and destroyed only to reach that
     * cache. Exceptions, for example when no WebView is available, are ignored.
     */
    public static void ClearWebViewCache() {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView w = new WebView(activity);
                    w.clearCache(true);
                    w.stopLoading();
                    w.destroy();
                } catch (Exception e) {
                }
            }
        });
    }

    public static BillingClient InitializeBillingClient(
            android.content.Context context,
            BillingClient mBillingClient,
            PurchasesUpdatedListener listener
    ) {
        // Builds a new client with pending purchases enabled and the given listener; the caller
        // connects it before queries.
        return BillingClient.newBuilder(context).enablePendingPurchases().setListener(listener).build();
    }

    /**
     * Blocks the calling thread, polling every millisecond until the response listener sets its
     * flag. Interrupts are ignored and the loop continues. The returned object holds the billing
     * result and purchase list.
     */
    public static ThrustPurchasesResult QueryPurchase(
            BillingClient mBillingClient,
            @BillingClient.ProductType final String productType
    ) {

        ThrustPurchasesResult purchasesResult = new ThrustPurchasesResult();

        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(productType)
                .build();
        mBillingClient.queryPurchasesAsync(params, purchasesResult);

        while (!purchasesResult.isQueryResponse()) {
            try {
                TimeUnit.MILLISECONDS.sleep(1);
            } catch (InterruptedException e) {
            }
        }

        return purchasesResult;
    }

    public static boolean HasPostNotificationPermission() {
        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        // Before API 33 there is no such permission; notifications are allowed unless turned off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        }

        // From API 33 the runtime permission itself decides.
        return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The grant result reaches onRequestPermissionsResult, which ignores it, so callers re-check
     * with HasPostNotificationPermission.
     */
    public static void RequestPostNotificationPermission() {
        String[] permissions = new String[] {Manifest.permission.POST_NOTIFICATIONS};
        s_instance.requestPermissions(permissions, POST_NOTIFICATIONS_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onResume() {

        super.onResume();

    }

    //Google Play Services で使う処理
    private void signInGooglePlayService() {
        // A non-null client means a sign-in is already in flight.
        if (m_google_api_client != null) {
            return;
        }

        Activity activity = UnityPlayer.currentActivity;
        Context context = activity.getApplicationContext();

        GoogleApiAvailability api_availability = GoogleApiAvailability.getInstance();
        int status_code = api_availability.isGooglePlayServicesAvailable(context);

        // On SUCCESS, the client requests a server auth code for the CLIENT_ID resource plus
        // profile, and the fragment's startActivityForResult sends the result to this fragment.
        // The three resolvable errors show an error dialog, and onActivityResult retries once it
        // returns. Other status codes are ignored.
        switch(status_code) {
            case ConnectionResult.SUCCESS: {
                GoogleSignInOptions options = new GoogleSignInOptions.Builder(
                        GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestServerAuthCode(context.getString(R.string.CLIENT_ID)).requestProfile().build();

                m_google_api_client = GoogleSignIn.getClient(context, options);

                Intent intent = m_google_api_client.getSignInIntent();
                startActivityForResult(intent, SIGN_IN_REQUEST_CODE);

                break;
            }
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED: {
                Dialog error_dialog = api_availability.getErrorDialog(activity, status_code,
                        API_AVAILABILITY_REQUEST_CODE);
                error_dialog.show();

                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int request_code, int result_code, Intent data) {

        // The three request-code checks are independent; each handles only its own result.
        if (request_code == WRITE_REQUEST_CODE && result_code == Activity.RESULT_OK && data != null )
        {
            Uri uri = data.getData();

            // Write failures, including an unwritable URI, are swallowed, and try-with-resources
            // closes the stream.
            try (OutputStream stream = UnityPlayer.currentActivity
                        .getContentResolver()
                        .openOutputStream(uri)) {
                stream.write(m_write_image_bytes);
            } catch (Exception e) {

            }
        }

        // The client is cleared on any sign-in result, so a cancel leaves the code "" and allows a
        // new attempt. The code is set only for RESULT_OK with a successful task.
        if (request_code == SIGN_IN_REQUEST_CODE) {
            if (result_code == Activity.RESULT_OK) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

                if (task.isSuccessful()) {
                    GoogleSignInAccount account = task.getResult();

                    m_google_server_auth_code = account.getServerAuthCode();
                }
            }

            m_google_api_client = null;
        }

        // Retries sign-in whatever the result code of the error dialog.
        if (request_code == API_AVAILABILITY_REQUEST_CODE) {
            signInGooglePlayService();
        }
    }

    @Override
    public void onRequestPermissionsResult(int request_code, String[] permissions, int[] grantResults){}

    private void  writeImageFile(byte[] image_bytes, String file_name)
    {
        m_write_image_bytes = image_bytes;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The picker creates a document typed image/jpeg; the bytes are written exactly as given,
        // without conversion.
        intent.setType("image/jpeg");
        // Initial location hint built from the external storage root plus the Pictures directory
        // name; EXTRA_TITLE suggests file_name.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES));
        intent.putExtra(Intent.EXTRA_TITLE, file_name);

        startActivityForResult(intent, WRITE_REQUEST_CODE);
    }
}
