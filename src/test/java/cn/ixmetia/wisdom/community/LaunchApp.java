/*
 * Runs the whole launch path once as a walkthrough that prints and takes screenshots rather than
 * checking results. It has no assertions, so it fails only when a step throws.
 */
package cn.ixmetia.wisdom.community;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import cn.ixmetia.wisdom.community.activity.MyFlutterActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as Android does from its launcher: the Application, the splash screen with its
 * overlay dialog (关闭 is pressed), then, 2 s later, the Flutter screen. It prints each screen and
 * saves a screenshot of each under target/screenshots/. Run: mvn test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getSimpleName() + ", Alibaba push device id "
                + com.alibaba.sdk.android.push.noonesdk.PushServiceFactory.getCloudPushService().getDeviceId());
        // Android grants the manifest's normal permissions at install.
        shadowOf(app).grantPermissions(Manifest.permission.REORDER_TASKS, Manifest.permission.VIBRATE);
        // The launcher intent comes from the package manager, so the first activity is whatever
        // the manifest marks as launcher, not a class named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity welcome = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        shot(welcome.getWindow().getDecorView(), welcome.getClass().getSimpleName());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
        shot(dialog.getWindow().getDecorView(), "OverlayDialog");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        Intent next = null;
        // Polls in real time, up to 50 rounds of 100 ms (about 5 s), running the main looper each
        // round until the splash starts something; next stays null if nothing has started by then.
        for (int i = 0; i < 50 && next == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(welcome).getNextStartedActivity();
        }
        // The Flutter activity is built from the captured intent, so it starts with the flags and
        // extras the splash set.
        MyFlutterActivity flutter = Robolectric.buildActivity(MyFlutterActivity.class, next).setup().get();
        shot(flutter.getWindow().getDecorView(), "MyFlutterActivity");
        System.out.println("Channels: " + flutter.getFlutterEngine().getDartExecutor().getChannels());
    }

    /**
     * Draws a view into a PNG. A view that was never laid out, such as a dialog's decor view, has
     * width 0, so it is measured at exactly 320 px wide with free height and laid out at that
     * size. createBitmap throws if the result still has zero width or height.
     */
    private static void shot(View view, String name) throws Exception {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory of the test run; the
        // result of mkdirs is not checked.
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + name + " -> " + file);
    }
}
