/*
 * Receives the broadcast fired by taps on notifications from AppUtil.showNotification and opens
 * the Flutter activity; other actions have no effect.
 */
package cn.ixmetia.wisdom.community.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.ixmetia.wisdom.community.activity.MyFlutterActivity;

public class NotificationActionReceiver extends BroadcastReceiver {
    public static final String NOTIFICATION_CLICKED = "notification_clicked";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case NOTIFICATION_CLICKED:
                // Starts from the receiver's context, so any task flags must come from
                // MyFlutterActivity.createIntent.
                context.startActivity(MyFlutterActivity.createIntent(context));
                break;
        }
    }
}
