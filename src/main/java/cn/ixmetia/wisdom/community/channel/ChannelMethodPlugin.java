/*
 * Connects a Flutter method channel to native push and video SDK setup: onMethodCall dispatches
 * each Dart call by method name to JPush, Alibaba Cloud push or Hikvision CloudOpenSDK helpers, or
 * to exiting or backgrounding the app, and replies through MethodChannel.Result. The channel lives
 * in a static field that registerWith and onAttachedToEngine both overwrite, so the most recent
 * registration receives calls. context is set only by the constructor, while activity is also
 * replaced by the activity-binding callbacks, so branches that touch activity need an attached
 * activity.
 */
package cn.ixmetia.wisdom.community.channel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.jpush.android.api.JPushInterface;
import cn.ixmetia.wisdom.community.SmartCommunityApplication;
import cn.ixmetia.wisdom.community.push.AliPushCommonCallBackExt;
import cn.ixmetia.wisdom.community.push.HikVisionSDKCallBackExt;
import cn.ixmetia.wisdom.community.util.AppUtil;
import cn.ixmetia.wisdom.community.util.StringUtil;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.hikvision.cloud.sdk.CloudOpenSDK;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public class ChannelMethodPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    private static final String TAG = "ChannelMethodPlugin";
    /**
     * Dart code must create its MethodChannel with exactly this name for calls to reach
     * onMethodCall.
     */
    public static final String CHANNEL_METHOD_CALL = "cn.ixmetia.wisdom.community.channel/CHANNEL_METHOD_CALL";

    private Activity activity;
    private Context context;
    private FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    /**
     * Shared by every instance; each registration replaces it, and onDetachedFromEngine clears the
     * handler of whichever channel was stored last.
     */
    public static MethodChannel methodChannel;

    //注册通道
    public static void registerWith(BinaryMessenger messenger, Activity activity) {
        // Manual registration path: unlike the engine callbacks, it builds the instance from an
        // Activity, which is what gives context a value.
        methodChannel = new MethodChannel(messenger, CHANNEL_METHOD_CALL);
        ChannelMethodPlugin instance = new ChannelMethodPlugin(activity);
        methodChannel.setMethodCallHandler(instance);
    }


    /**
     * A null activity leaves both activity and context null. The application context is kept
     * separately because onDetachedFromActivity later clears only activity.
     */
    public ChannelMethodPlugin(Activity activity) {
        if (activity == null) {
            return;
        }
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.flutterPluginBinding = flutterPluginBinding ;
        methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL_METHOD_CALL);
        methodChannel.setMethodCallHandler(this);
    }


    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        methodChannel.setMethodCallHandler(null);

    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        // context stays set here, while runBackground, initHikVision and setPushInfo read activity
        // and so need a later onAttachedToActivity.
        this.activity = null;
        this.flutterPluginBinding = null ;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {

    }

    /**
     * Turns the Alibaba push channel on unconditionally, then binds the phone number and adds the
     * alias only when each is non-empty; every call gets its own callback built with a label
     * string.
     */
    private void setAliCloudPushInfo(String userIdMd5, String mobile) {
        //打开推送通道
        PushServiceFactory.getCloudPushService().turnOnPushChannel(new AliPushCommonCallBackExt(context, "打开推送"));
        if (StringUtil.isNotEmpty(mobile)) {
            PushServiceFactory.getCloudPushService().bindPhoneNumber(mobile, new AliPushCommonCallBackExt(context, "绑定手机"));
        }

        if (StringUtil.isNotEmpty(userIdMd5)) {
            PushServiceFactory.getCloudPushService().addAlias(userIdMd5, new AliPushCommonCallBackExt(context, "设置别名"));
        }

    }

    /**
     * Registers userIdMd5 as the JPush alias with sequence 100, the same number initPushSDK and
     * logout pass to deleteAlias.
     */
    private void initJPush(String userIdMd5, String mobile) {
        JPushInterface.setDebugMode(true);
        JPushInterface.init(context);
        JPushInterface.setAlias(context, 100, userIdMd5);
    }

    /**
     * An empty token, as StringUtil.isEmpty judges it, only shows a debug toast and skips
     * initialization; otherwise SDK logging follows SmartCommunityApplication.isDebugMode and the
     * callback receives the current activity.
     */
    private void initHikVisionSDK(Application application, String token) {
        if (StringUtil.isEmpty(token)) {
            AppUtil.showDebugToast(context, "海康威视sdk token为空!");
            return;
        }
        CloudOpenSDK.getInstance()
                .setLogDebugMode(SmartCommunityApplication.isDebugMode)
                .init(application, token, new HikVisionSDKCallBackExt(activity, TAG));
    }


    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {

        // Read before the switch for every call, but only setPushInfo uses it; it is null when the
        // arguments carry no userIdMd5 key.
        String userIdMd5 = call.argument("userIdMd5");
        Log.i(TAG, "onMethodCall:" + call.method);
        switch (call.method) {

            // Initializes JPush and drops any alias left from an earlier login, then replies null.
            case "initPushSDK": {
                //初始化 极光推送sdk
                Log.d(TAG, "initPushSDK");
                JPushInterface.init(context);
                JPushInterface.deleteAlias(context, 100);
                result.success(null);
                break;
            }
            // Ends the process without replying, so the Dart call never receives a result.
            case "exitApp": {
                //退出app
                System.exit(0);
                break;
            }

            // Replies true before acting; moveTaskToBack(true) sends the whole task behind other
            // apps even if this activity is not the task root.
            case "runBackground": {
                //应用到后台
                result.success(true);
                activity.moveTaskToBack(true);
                break;
            }
            case "logout": {
                //清除标记
                Log.d(TAG, "清除了标记");
                // Undoes setPushInfo: removes the JPush alias and the Alibaba alias (null alias,
                // null callback) and unbinds the phone number, then replies with a fixed string.
                JPushInterface.deleteAlias(context, 100);
                PushServiceFactory.getCloudPushService().removeAlias(null, null);
                PushServiceFactory.getCloudPushService().unbindPhoneNumber(new AliPushCommonCallBackExt(context, "解绑手机"));

                result.success("清除推送标记");

                break;
            }

            case "initHikVision": {
                // Expects the arguments to be a map; a missing token is passed on as null to
                // initHikVisionSDK's emptiness check, and the reply is null either way.
                String token = (String) ((HashMap) call.arguments).get("token");
                //初始化 海康威视SDK
                initHikVisionSDK(activity.getApplication(), token);
                result.success(null);
                break;
            }

            case "setPushInfo": {
                //将 设备id跟用户id 关联
                JSONObject reply = new JSONObject();
                // Without a user id nothing is initialised, and the reply is JSON with errMsg.
                if (StringUtil.isEmpty(userIdMd5)) {
                    reply.put("errMsg", "用户id为空");
                    result.success(reply.toString());
                    return;
                }
                // Steps run in this order: Hikvision init, Alibaba channel and bindings, JPush
                // init, then both device ids are read for the reply.
                HashMap arguments = (HashMap) call.arguments;
                String token = (String) arguments.get("token");
                //初始化 海康威视SDK
                initHikVisionSDK(activity.getApplication(), token);

                String mobile = (String) arguments.get("mobile");

                setAliCloudPushInfo(userIdMd5, mobile);

                initJPush(userIdMd5, mobile);

                String jPushDeviceId = JPushInterface.getRegistrationID(context);
                String aliPushDeviceId = PushServiceFactory.getCloudPushService().getDeviceId();
                reply.put("jPushDeviceId", jPushDeviceId);
                // Dart must read these exact keys, including the spelling aliPusDeviceId; on this
                // path the reply carries no errMsg.
                reply.put("aliPusDeviceId", aliPushDeviceId);
                Log.d(TAG, "jiguang RegistrationID:" + jPushDeviceId + " aliPusDeviceId:" + aliPushDeviceId);
                result.success(reply.toString());
                break;
            }
            default:
                // Unknown method names reply notImplemented.
                result.notImplemented();
        }

    }


}
