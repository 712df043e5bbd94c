/*
 * Serves the permission method channel for the Flutter side. registerWith creates the channel on
 * the given messenger and installs a handler bound to one activity. onMethodCall answers
 * checkPermission with AppUtil's result for the listed permissions, answers startSetting by
 * opening settings and replying true, and gives notImplemented to any other method.
 */
package cn.ixmetia.wisdom.community.channel;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.ixmetia.wisdom.community.util.AppUtil;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

/**
 * Handles calls on the CHANNEL_METHOD_PERMISSION channel: checking permissions and opening this
 * app's settings.
 */
public class PermissionMethodPlugin implements MethodChannel.MethodCallHandler {
    private static final String TAG = "PermissionMethodPlugin";
    public static final String CHANNEL_METHOD_PERMISSION = "cn.ixmetia.wisdom.community.channel/CHANNEL_METHOD_PERMISSION";

    private Activity activity;
    /**
     * Public and static, so each registerWith call replaces the channel that the previous call
     * stored.
     */
    public static MethodChannel methodChannel;

    //注册通道
    public static void registerWith(BinaryMessenger messenger, Activity activity) {
        methodChannel = new MethodChannel(messenger, CHANNEL_METHOD_PERMISSION);
        PermissionMethodPlugin instance = new PermissionMethodPlugin(activity);
        methodChannel.setMethodCallHandler(instance);
    }

    public PermissionMethodPlugin(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Log.i(TAG, "onMethodCall:" + call.method);
        switch (call.method) {
            case "checkPermission": {
                // The caller must send a permissions list: without it call.argument returns null
                // and toArray throws.
                List<String> permissions = call.argument("permissions");
                result.success(AppUtil.checkPermission(activity, permissions.toArray(new String[0])));
                break;
            }
            case "startSetting": {
                AppUtil.startSetting(activity);
                result.success(true);
                break;
            }
            default:
                result.notImplemented();
        }
    }
}
