/*
 * Sets up the app process when it starts: it initializes and registers with the Alibaba Cloud push
 * service, records whether the installed APK is debuggable, and on Android 8.0+ creates the
 * notification channel that pushes are posted to. onCreate runs these steps in order on the
 * application context. The static isDebugMode flag is the only state the class exposes to other
 * code.
 */
package cn.ixmetia.wisdom.community;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import cn.ixmetia.wisdom.community.util.AppUtil;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import io.flutter.app.FlutterApplication;

public class SmartCommunityApplication extends FlutterApplication {
    private static final String TAG = "SmartCommunityApp";

    /**
     * Static, so other classes can read it without an Application reference; it stays false until
     * onCreate calls isApkInDebug.
     */
    public static boolean isDebugMode = false;

    /**
     * 是否apk以debug模式进行打包
     *
     * @param context 上下文
     */
    private void isApkInDebug(Context context) {
        // The bitwise AND keeps only the FLAG_DEBUGGABLE bit of the manifest flags, so any
        // non-zero result means the APK was built debuggable.
        isDebugMode = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private void initPushChannel(String channelId) {
        // Notification channels exist only from API 26; on older devices nothing is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 重要性值是 4 发送到通知栏
            NotificationManager manager =
                    (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(channelId,
                    "smart_community_push_channel",
                    NotificationManager.IMPORTANCE_HIGH);//优先级最高
            // 设置Channel的用户可读描述
            channel.setDescription("阿里云消息推送通道");
            // 开启震动
            channel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds: wait 100 ms, then
            // vibrate 200 ms.
            channel.setVibrationPattern(new long[]{100, 200});
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        initAliPush(getApplicationContext());
        isApkInDebug(getApplicationContext());

        // 提前初始化Alipush 渠道
        String channelId = "1";
        initPushChannel(channelId);

    }

    private void initAliPush(Context context) {
        PushServiceFactory.init(context);

        // Registration is asynchronous; the callback only reports the outcome through a debug
        // toast and does not retry on failure.
        PushServiceFactory.getCloudPushService().register(context, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                AppUtil.showDebugToast(context, "阿里云推送初始化成功", TAG);
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                AppUtil.showDebugToast(context, String.format("阿里云推送初始化失败,错误代码:%s,错误原因:%s", errorCode,
                        errorMessage), TAG);
            }
        });
    }

}
