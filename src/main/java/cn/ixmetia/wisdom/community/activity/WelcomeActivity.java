/*
 * Splash screen that gates entry to the Flutter UI behind a runtime permission request and an
 * overlay (draw over other apps) check. onCreate either goes straight to the overlay check or asks
 * EasyPermissions, whose results return through onRequestPermissionsResult to onPermissionsGranted
 * or onPermissionsDenied. The overlay check either launches directly or shows a dialog that can
 * open system settings, whose result comes back through onActivityResult for a recheck. The launch
 * in toFlutterActivity is delayed and held in launchDisposable so onDestroy can cancel it.
 */
package cn.ixmetia.wisdom.community.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import cn.ixmetia.wisdom.community.R;
import cn.ixmetia.wisdom.community.push.AliPushCommonCallBackExt;
import cn.ixmetia.wisdom.community.util.AppUtil;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class WelcomeActivity extends Activity implements EasyPermissions.PermissionCallbacks{

    private static final String TAG = "WelcomeActivity";
    /**
     * Both permissions are requested and checked as one set under PERMISSION_REQUEST_CODE.
     */
    private static final String[] permissions =  {Manifest.permission.REORDER_TASKS,
            Manifest.permission.VIBRATE};
    protected final int PERMISSION_REQUEST_CODE = 666; // app运行所需权限请求码
    /**
     * Matched in onActivityResult to recognize the return from the overlay settings screen;
     * PERMISSION_REQUEST_CODE is only handed to EasyPermissions.
     */
    protected final int PERMISSION_REQUEST_OVERLAY_CODE = 6666; // 显示悬浮窗请求码
    private static final String SDK_22_TIPS = "由于安卓6.0以下版本限制,需要用户手动确定是否授予了浮窗权限";
    private Disposable launchDisposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * 实现全面屏
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28+ the layout extends under the status bar and, with SHORT_EDGES, into the
            // display cutout so the splash fills the screen.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
            final WindowManager.LayoutParams attributes = getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }
        setContentView(R.layout.welcome_activity);

        // The permissions come first, then the overlay check, and both paths end in
        // toFlutterActivity.
        if (AppUtil.checkPermission(this, permissions)) {
            initOverlayPermission();
        } else {
            EasyPermissions.requestPermissions(this, "请授予应用运行所需的权限", PERMISSION_REQUEST_CODE, permissions);
        }
    }

    private void initOverlayPermission() {
        if (!checkFloatPermission(getApplicationContext())) {
            showOverlayDialog();
        } else {
            toFlutterActivity();
        }
    }

    /**
     * Only API 23+ has a runtime overlay check; every lower level returns true, so the overlay
     * dialog is not shown there.
     */
    private boolean checkFloatPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        } else {
            return true;
        }
    }

    /**
     * The request code is not checked; any grant continues to the overlay step.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        initOverlayPermission();
    }

    /**
     * A denial does not stop startup: after the toasts and, if some permission was permanently
     * denied, the app settings dialog, the overlay check still runs and can launch the Flutter
     * screen.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        AppUtil.showToast(getApplicationContext(), "用户授权失败");
        // 当有权限没有被同意的, 且用户选择了"不再提示"，则弹出打开设置界面的Dialog
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppUtil.showToast(getApplicationContext(), "权限申请被拒绝，请手动授予权限");
            new AppSettingsDialog.Builder(this).build().show();
        }
        initOverlayPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs for every activity result, whatever the request code: it queries the push channel
        // status and turns the channel off only when the status is "on"; a failed query is
        // ignored.
        Log.d(TAG, "要关闭阿里云推送？");
        PushServiceFactory.getCloudPushService().checkPushChannelStatus(new CommonCallback() {
            @Override
            public void onSuccess(String status) {
                if (status.equals("on")) {
                    Log.d(TAG, "关闭阿里云推送");
                    PushServiceFactory.getCloudPushService().turnOffPushChannel(
                            new AliPushCommonCallBackExt(getApplicationContext(), "关闭阿里云推送"));
                } else {
                    Log.d(TAG, "当前是关闭状态");
                }
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {}
        });

        // On API 23+ the permission is read again: granted launches the Flutter screen, otherwise
        // the dialog reappears, so the user loops until granting or pressing the close button.
        // Below 23 the tip dialog is shown and the launch is scheduled at once without waiting for
        // it.
        if (requestCode == PERMISSION_REQUEST_OVERLAY_CODE) /*判断权限*/ {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this))/*判断授权结果*/ {
                    Log.e(TAG, "已经打开悬浮窗权限");
                    toFlutterActivity();
                } else {
                    showOverlayDialog();
                }
            } else {
                showOverlayPermissionSDK22();
                toFlutterActivity();
            }
        }
    }

    private void initAliPush(Context context) {
        PushServiceFactory.init(context);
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

    /**
     * EasyPermissions turns the raw grant results into calls to onPermissionsGranted and
     * onPermissionsDenied on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionsResult");
        // 将结果转发给EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The negative button launches the Flutter screen without the permission; the positive button
     * opens settings and the flow resumes in onActivityResult.
     */
    private void showOverlayDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setCancelable(true)
                .setNegativeButton("关闭", (dialog, which) -> {
                    dialog.dismiss();
                    toFlutterActivity();
                });
        builder.setMessage("请授予悬浮显示权限,否则将不能及时收到来电提示");
        builder.setTitle("悬浮窗权限");
        // Overrides the setCancelable(true) above, so Back or an outside tap cannot dismiss the
        // dialog and a button must be chosen.
        builder.setCancelable(false);
        builder.setPositiveButton("去设置", (dialog, which) -> {
            requestSettingCanDrawOverlays();
            dialog.dismiss();
        })
                .show();
    }

    private void requestSettingCanDrawOverlays() {
        int sdkInt = Build.VERSION.SDK_INT;
        // From API 26 the intent carries no package URI and opens the general overlay list; on 23
        // to 25 the package: URI opens this app's own entry.
        if (sdkInt >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            startActivityForResult(intent, PERMISSION_REQUEST_OVERLAY_CODE);
        } else if (sdkInt >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, PERMISSION_REQUEST_OVERLAY_CODE);
        } else if (sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Below API 23 there is no overlay settings screen, so the launch proceeds directly.
            toFlutterActivity();
        } else {
            toFlutterActivity();
        }
    }

    /**
     * Both buttons only dismiss; the launch does not depend on them.
     */
    private void showOverlayPermissionSDK22() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true)
                .setNegativeButton("关闭", (dialog, which) -> dialog.dismiss());
        builder.setMessage(SDK_22_TIPS);
        builder.setTitle("悬浮窗权限");
        builder.setPositiveButton("确定", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Each call replaces launchDisposable, so onDestroy can dispose only the most recently
     * scheduled launch.
     */
    private void toFlutterActivity() {
        // Only the two-second delay matters, and the emitted string is ignored. The replace intent
        // clears the task, so Back never returns to this splash screen. A splash screen destroyed
        // within the delay launches nothing.
        launchDisposable = Observable.just("Jordan")//发射一个字符串
                .delay(2, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())//事件产生的线程 io线程
                .observeOn(AndroidSchedulers.mainThread())//消费在主线程
                .subscribe(new Consumer<String>()//消费者接收消息
                {
                    @Override
                    public void accept(String info) throws Exception {
                        startActivity(MyFlutterActivity.createReplaceIntent(getApplicationContext()));
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when no launch has been scheduled yet, for example while a permission or overlay
        // dialog is still open.
        if (launchDisposable != null) {
            launchDisposable.dispose();
        }
    }
}
