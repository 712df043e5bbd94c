/*
 * Hosts the Flutter UI in a fragment activity and connects Dart-to-native method channels to its
 * engine. The static factories build launch intents, and configureFlutterEngine registers the
 * generated plugins, then three custom channel plugins that share the engine's binary messenger
 * and this activity.
 */
package cn.ixmetia.wisdom.community.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.ixmetia.wisdom.community.channel.ChannelMethodPlugin;
import cn.ixmetia.wisdom.community.channel.ImageChangeChannelMethodPlugin;
import cn.ixmetia.wisdom.community.channel.PermissionMethodPlugin;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MyFlutterActivity extends FlutterFragmentActivity {
    private static final String TAG = "MyFlutterActivity";

    /**
     * NEW_TASK allows starting from a non-activity context, and EXCLUDE_FROM_RECENTS keeps the
     * resulting task off the recents screen.
     */
    public static Intent createIntent(Context activity) {
        return new Intent(activity, MyFlutterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    }

    /**
     * CLEAR_TASK with NEW_TASK finishes every activity in the target task before this one starts,
     * making it the task's root; WelcomeActivity launches through this intent.
     */
    public static Intent createReplaceIntent(Context activity) {
        return new Intent(activity, MyFlutterActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }


    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        //加载flutter 引擎中的native 插件
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // Only the custom plugins are guarded; with a null engine they are skipped and just a log
        // line is written.
        if (flutterEngine != null) {
            //MethodChannel plugin
            ChannelMethodPlugin.registerWith(flutterEngine.getDartExecutor().getBinaryMessenger(), this);

            //Permission Method Channel Plugin
            PermissionMethodPlugin.registerWith(flutterEngine.getDartExecutor().getBinaryMessenger(), this);

            ImageChangeChannelMethodPlugin.registerWith(flutterEngine.getDartExecutor().getBinaryMessenger(), this);

        } else {
            Log.i(TAG, "engine is null");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
}
