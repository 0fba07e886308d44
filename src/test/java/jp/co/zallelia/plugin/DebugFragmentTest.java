/*
 * Checks the debug lifecycle from start to end. DebugFragment.Initialize must start DebugService,
 * and the service's foreground notification must be on the "DEBUG" channel. Sending the
 * notification's tap intent must log the menu-open call under the "Unity" tag, and Finalize must
 * stop the service. The main looper is idled after each step because the start, the broadcast and
 * the stop are delivered only there.
 */
package jp.co.zallelia.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugFragmentTest {
    @Test
    public void debugServiceRunsWithTheFragmentAndItsNotificationOpensTheMenu() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // UnityPlayer.currentActivity is set before Initialize is called.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        DebugFragment.Initialize();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(DebugService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start but does not run the service, so the service is built and
        // started by hand with the recorded intent.
        DebugService service = Robolectric.buildService(DebugService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("DEBUG", notification.getChannelId());

        // Sending the content intent runs the broadcast, and idling the looper lets
        // DebugServiceReceiver handle it.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu-open message must be the first "Unity" log entry, so nothing earlier in this
        // test may log under that tag.
        assertEquals("DebugResidentMenu.Open()", ShadowLog.getLogsForTag("Unity").get(0).msg);

        DebugFragment.Finalize();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped = shadowOf(application).getNextStoppedService();
        assertEquals(DebugService.class.getName(), stopped.getComponent().getClassName());
    }
}
