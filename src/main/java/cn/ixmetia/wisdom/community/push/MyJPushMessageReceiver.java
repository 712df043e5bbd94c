/*
 * Handles push notification events. When a notification is opened, it brings up the Flutter
 * activity and, if the extras' "a" key names one of four pages, passes the extras to Dart over the
 * shared method channel. When a notification arrives, it may cancel the displayed notification,
 * then passes the extras to AppUtil.handleMessage for call handling. The remaining callbacks only
 * log.
 */
package cn.ixmetia.wisdom.community.push;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;
import cn.ixmetia.wisdom.community.activity.MyFlutterActivity;
import cn.ixmetia.wisdom.community.channel.ChannelMethodPlugin;
import cn.ixmetia.wisdom.community.util.AppUtil;
import cn.ixmetia.wisdom.community.util.StringUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public class MyJPushMessageReceiver extends JPushMessageReceiver {
    private static final String TAG = "MyJPushMessageReceiver";
    /**
     * Same four values as AppUtil's ACTION_LIST; only these actions are forwarded to Dart.
     */
    public static final String[] PAGES_NAME_LIST = {"fee", "repair", "notice", "suggest"};

    @SuppressLint("LongLogTag")
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
        // The activity starts before the extras are checked, so tapping any notification opens the
        // app, even one with empty or non-matching extras.
        context.startActivity(MyFlutterActivity.createIntent(context));
        String notificationExtras = notificationMessage.notificationExtras;
        if (StringUtil.isEmpty(notificationExtras)) return;
        // Extras are a JSON object whose "a" key selects the page: {"a":"repair"} is forwarded,
        // while {"a":"video"} only opens the app.
        Map<String, Object> map = JSONObject.parseObject(notificationExtras.trim());
        String action = (String) map.get("a");
        boolean isActionInList = false;
        for (String item : PAGES_NAME_LIST) {
            if (item.equals(action)) {
                isActionInList = true;
                break;
            }
        }
        if (isActionInList) {
            //将推送数据交给Flutter端处理对应页面的action
            ChannelMethodPlugin.methodChannel.invokeMethod("toDartAction", JSON.toJSONString(map), new MethodChannel.Result() {
                @Override
                public void success(@Nullable Object result) {
                    Log.i(TAG, "success");
                }

                @Override
                public void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails) {
                    Log.i(TAG, "error");
                }

                @Override
                public void notImplemented() {
                    Log.i(TAG, "notImplemented");
                }
            });
        }
    }

    @Override
    public void onNotifyMessageArrived(Context context, NotificationMessage notificationMessage) {
        // Without extras nothing else happens, including call handling.
        if (StringUtil.isEmpty(notificationMessage.notificationExtras)) return;
        Map<String, Object> map = JSONObject.parseObject(notificationMessage.notificationExtras.trim());
        Log.d(TAG, "接收到的信息 notificationMessage :" + notificationMessage.toString());

        boolean showLocalNotification = true;

        //show为"0"时不展示本地通知
        if (map.containsKey("show") && "0".equals((String) map.get("show"))) {
            showLocalNotification = false;
        }

        if (!showLocalNotification) {
            // Hiding is done by cancelling the notification by its id once it has arrived.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(notificationMessage.notificationId);
            }
        }
        // Runs whether or not the notification was hidden, so a push with "show":"0" can still
        // drive the call flow; the extras are parsed again there.
        AppUtil.handleMessage(notificationMessage.notificationExtras, notificationMessage.notificationId, context);
    }

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        Log.d(TAG, customMessage.title + "   " + customMessage.message + "  " + customMessage.contentType);
    }

    @Override
    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.d(TAG, "jPushMessage:" + jPushMessage.getMobileNumber());
    }

    @Override
    public void onConnected(Context context, boolean isConnected) {
        Log.d(TAG, "onConnected:" + isConnected);
    }

    @Override
    public void onCommandResult(Context context, CmdMessage cmdMessage) {
        Log.d(TAG, "onCommandResult:" + cmdMessage.errorCode + " " + cmdMessage.msg);
    }
}
