/*
 * Static helpers for the push code: posting notifications whose tap goes to
 * NotificationActionReceiver, opening the app's system settings page, toasts and debug toasts,
 * permission checks, and dispatching push extras for intercom calls. handleMessage parses the
 * extras and, for a video action when the user is logged on, calls handleCalling. handleCalling
 * either launches RingingActivity for a call request or broadcasts a cancel or hang-up to close
 * it. Both dispatch methods are static synchronized, so concurrent pushes are handled one at a
 * time on the class lock.
 */
package cn.ixmetia.wisdom.community.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;

import cn.ixmetia.wisdom.community.R;
import cn.ixmetia.wisdom.community.SmartCommunityApplication;
import cn.ixmetia.wisdom.community.activity.RingingActivity;

import com.alibaba.fastjson.JSONObject;
import com.videogo.util.DateTimeUtil;

import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

public class AppUtil {

    /**
     * Callers pass their own channel id to showNotification, but the channel name there is always
     * PUSH_CHANNEL_NAME.
     */
    public static final String PUSH_CHANNEL_ID = "smart_community_push_channel";
    public static final String PUSH_CHANNEL_NAME = "smart_community_push_channel";

    private static final String TAG = "AppUtil";

    public static void showNotification(Context context, String title, String content, int notificationId, String push_channel_id, @DrawableRes int drawableId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction(NotificationActionReceiver.NOTIFICATION_CLICKED);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one broadcast
        // PendingIntent, so any tap opens the Flutter activity, whichever notification it was.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        //创建一个notification
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is registered on every call; registering an existing id again does not
            // change its importance.
            NotificationChannel channel = new NotificationChannel(push_channel_id, PUSH_CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(context, push_channel_id);
            builder.setTicker("来自有你智居的通知");
            builder.setChannelId(push_channel_id);
            builder.setContentTitle(title);
            // A tapped notification goes, on O and later as before O (see the builder below).
            builder.setAutoCancel(true);
            builder.setContentText(content);
            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.logo48);
            builder.setLargeIcon(bitmap);
            notification = builder.build();
        } else {
            //创建一个notification
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, push_channel_id);
            builder.setAutoCancel(true);
            builder.setSmallIcon(drawableId);
            builder.setContentTitle(title);
            builder.setContentText(content);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setPriority(NotificationManager.IMPORTANCE_HIGH);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }

            builder.setContentIntent(pendingIntent);
            builder.setLargeIcon(bitmap);
            builder.setSmallIcon(R.drawable.logo48);

            notification = builder.build();
        }
        // Posting with an id that is already shown replaces that notification.
        manager.notify(notificationId, notification);
    }

    /*** 跳转打开应用设置界面*/
    public static void startSetting(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 26 on, the app details screen is opened by its action; older releases take the
        // legacy InstalledAppDetails branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
        } else {
            //其它版本上做
            intent.setAction(Intent.ACTION_VIEW);
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra("com.android.settings.ApplicationPkgName", context.getPackageName());
        }
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
        // application.
        context.startActivity(intent);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static boolean checkPermission(Activity activity, String[] needPerms) {
        // True only when every permission in needPerms is already granted.
        return EasyPermissions.hasPermissions(activity, needPerms);
    }

    private static final String[] ACTION_LIST = {"fee", "repair", "notice", "suggest"};
    /**
     * Extras key whose value picks the call command: "request" rings, "cancel" and "hangUp" close
     * the ringing screen.
     */
    public static final String KEY_PUSH_CMD_TYPE = "cmdType";
    public static final String VAL_PUSH_CMD_TYPE_REQUEST = "request";
    public static final String VAL_PUSH_CMD_TYPE_CANCEL = "cancel";
    public static final String VAL_PUSH_CMD_TYPE_HANGUP = "hangUp";

    public static synchronized void handleMessage(String notificationExtras, int notificationId, Context context) {
        // Entry point used by the push receiver; it always treats the user as logged on.
        handleMessage(notificationExtras, notificationId, context, true);
    }

    @SuppressLint("LongLogTag")
    public static synchronized void handleMessage(String notificationExtras, int notificationId, Context context, boolean isLoggedOn) {
        // notificationExtras must be non-null text holding a JSON object.
        Map<String, Object> map = JSONObject.parseObject(notificationExtras.trim());

        //解析到视频推送 处理呼叫
        String action = (String) map.get("a");
        // A missing or empty "a" counts as a video push, so
        // {"deviceSerial":"X","cmdType":"request"} with no "a" starts a call. Every other action
        // is ignored here.
        if (StringUtil.isEmpty(action)) {
            action = "video";
        }
        if (action.equals("video")) {
            // When isLoggedOn is false, video pushes are dropped.
            if (isLoggedOn) {
                handleCalling(map, notificationId, context);
            }
        }
    }

    @SuppressLint("LongLogTag")
    public static synchronized void handleCalling(Map<String, Object> map, int notificationId, Context context) {
        // Pushes without deviceSerial are ignored entirely.
        if (map.containsKey("deviceSerial")) {
            String deviceSerial = (String) map.get("deviceSerial");
            String deviceID = (String) map.get("deviceId");

            String cmdType = (String) map.get(KEY_PUSH_CMD_TYPE);
            String roomAddress = (String) map.get("roomAddress");
            int channelNo = RingingActivity.DEVICE_CHANNEL_NO;
            // The value is cast to Integer, so channelNo must be a JSON integer; otherwise
            // RingingActivity.DEVICE_CHANNEL_NO is used.
            if (map.containsKey("channelNo")) {
                channelNo = (Integer) map.get("channelNo");
            }
            // A missing cmdType counts as hangUp, so a bare {"deviceSerial":"X"} closes any
            // ringing screen for X instead of starting one.
            if (StringUtil.isEmpty(cmdType)) {
                cmdType = VAL_PUSH_CMD_TYPE_HANGUP;
            }
            switch (cmdType) {
                case VAL_PUSH_CMD_TYPE_REQUEST:
                    Log.i(TAG, "**************************************************发送呼叫广播");
                    Log.i(TAG, "messageid:" + notificationId);
                    //期号
                    String periodNumber = (String) map.get("periodNumber");
                    //门号
                    String roomNumber = (String) map.get("roomNumber");
                    //栋号
                    String buildingNumber = (String) map.get("buildingNumber");
                    //单元号
                    String unitNumber = (String) map.get("unitNumber");
                    //楼层号
                    String floorNumber = (String) map.get("floorNumber");

                    Intent intent = RingingActivity.createIntent(context, 0,
                            roomAddress,
                            deviceSerial, deviceID, notificationId, channelNo, periodNumber, buildingNumber, unitNumber, floorNumber, roomNumber);
                    // The activity is launched through a PendingIntent sent at once. Request code
                    // 0 with FLAG_UPDATE_CURRENT means a newer request replaces the extras held by
                    // the earlier one.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // If the PendingIntent was cancelled, only the stack trace is printed and
                        // no ringing screen appears.
                        e.printStackTrace();
                    }
                    break;
                case VAL_PUSH_CMD_TYPE_CANCEL:
                    closeOrHangup(context, deviceSerial, true);
                    Log.i(TAG, "**************************************************发送中断广播");
                    break;
                case VAL_PUSH_CMD_TYPE_HANGUP:
                    closeOrHangup(context, deviceSerial, false);
                    Log.i(TAG, "**************************************************发送挂断广播");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A broadcast by action only, with no target package; cancel and hang-up differ only in the
     * boolean extra.
     */
    private static void closeOrHangup(Context context, String deviceSerial, boolean isCancel) {
        // The receiver gets deviceSerial to identify the call and isCancel as the "cancel" extra.
        Intent i = new Intent("ACTION_CANCEL_RINGING_ACTIVITY");
        i.putExtra("deviceSerial", deviceSerial);
        i.putExtra("cancel", isCancel);
        context.sendBroadcast(i);
    }

    public static void showShortToast(Context context, String content) {
        // A null context returns silently, and appending "" turns null content into "null".
        if (context == null) {
            return;
        }
        Toast.makeText(context, content + "", Toast.LENGTH_SHORT).show();
    }

    public static void showDebugToast(Context context, String content) {
        // Unlike the three-argument overload, this one writes nothing to the log.
        if (SmartCommunityApplication.isDebugMode) {
            Toast.makeText(context, content + "", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showDebugToast(Context context, String content, String tag) {
        if (SmartCommunityApplication.isDebugMode) {
            // The toast is prefixed with the current time in brackets; the log line below is
            // written in every mode and carries no timestamp.
            Toast.makeText(context, String.format("[%s]%s", DateTimeUtil.getNow().toString(), content), Toast.LENGTH_SHORT).show();
        }
        Log.i(tag, content);
    }

    public static void showLongToast(Context context, String content) {
        if (context == null) {
            return;
        }
        // Same as showShortToast but with the long duration.
        Toast.makeText(context, content + "", Toast.LENGTH_LONG).show();
    }

}
