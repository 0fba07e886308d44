/*
 * Forwards any broadcast it receives to Unity by sending an Open message to the DebugResidentMenu
 * object.
 */
package jp.co.zallelia.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class DebugServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UnityPlayer.UnitySendMessage("DebugResidentMenu", "Open", "");
    }
}
