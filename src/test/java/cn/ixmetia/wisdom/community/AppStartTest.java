/*
 * Robolectric tests of start-up: the Application's setup, the splash screen's permission request
 * and overlay-permission dialog, its timed hand-off to the Flutter screen, and the channels that
 * screen registers. Each test starts from TestSupport.reset and drives time with TestSupport.clock
 * and TestSupport.idle, so the splash delay is checked against a fake clock rather than by real
 * waiting.
 */
package cn.ixmetia.wisdom.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import cn.ixmetia.wisdom.community.activity.MyFlutterActivity;
import cn.ixmetia.wisdom.community.activity.WelcomeActivity;
import cn.ixmetia.wisdom.community.channel.ChannelMethodPlugin;
import cn.ixmetia.wisdom.community.channel.ImageChangeChannelMethodPlugin;
import cn.ixmetia.wisdom.community.channel.PermissionMethodPlugin;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private WelcomeActivity startWelcome() {
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    /**
     * Moves the fake clock 1900 ms and asserts nothing has started, then moves it 100 ms more and
     * returns what started. The hand-off must therefore happen at exactly 2000 ms: firing at 1.9 s
     * fails the null check, and firing after 2 s returns null.
     */
    private Intent startedAfterTwoSeconds(WelcomeActivity welcome) {
        TestSupport.clock.advanceTimeBy(1900, TimeUnit.MILLISECONDS);
        TestSupport.idle();
        assertNull(shadowOf(welcome).getNextStartedActivity());
        TestSupport.clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
        TestSupport.idle();
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void applicationRegistersPushReadsDebugFlagAndCreatesChannel() {
        // Checks that the manifest's Application class ran: it gave Alibaba push a device id, left
        // isDebugMode false, and created notification channel 1 with high importance.
        assertTrue(app instanceof SmartCommunityApplication);
        assertNotNull(PushServiceFactory.getCloudPushService().getDeviceId());
        assertFalse(SmartCommunityApplication.isDebugMode);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("1").getImportance());
    }

    @Test
    public void overlaySettingsAreOpenedForResultThenTheFlutterScreenReplacesTheSplash() {
        // Granting both permissions beforehand leaves the splash nothing to request, so its first
        // visible step is the overlay dialog.
        shadowOf(app).grantPermissions(Manifest.permission.REORDER_TASKS, Manifest.permission.VIBRATE);
        WelcomeActivity welcome = startWelcome();
        assertNotNull(welcome.findViewById(android.R.id.content));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("悬浮窗权限", shadowOf(dialog).getTitle());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The overlay settings screen is started for a result, and the test later answers that
        // same intent.
        Intent settings = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        shadowOf(welcome).clearNextStartedActivities();

        // Overlay drawing is granted before the result is delivered, so whatever the splash checks
        // on return sees the permission granted; the result is sent with code 0 and null data.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(welcome).receiveResult(settings, 0, null);
        Intent next = startedAfterTwoSeconds(welcome);
        assertEquals(MyFlutterActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK on the intent removes the splash from the task, so Back from the Flutter
        // screen does not return to it.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void closingTheOverlayDialogGoesOn() {
        shadowOf(app).grantPermissions(Manifest.permission.REORDER_TASKS, Manifest.permission.VIBRATE);
        WelcomeActivity welcome = startWelcome();
        // Closing the dialog with the negative button still leads to the Flutter screen at the
        // two-second mark.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertEquals(MyFlutterActivity.class.getName(), startedAfterTwoSeconds(welcome).getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsAreAskedForThenTheOverlayCheckStillRuns() {
        WelcomeActivity welcome = startWelcome();
        String[] asked = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.REORDER_TASKS, Manifest.permission.VIBRATE)),
                new HashSet<>(Arrays.asList(asked)));
        // The permission result is delivered by hand with both permissions denied; start-up is
        // expected to toast the failure and still show the overlay dialog.
        welcome.onRequestPermissionsResult(666, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast("用户授权失败"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void flutterScreenRegistersTheThreeChannels() {
        MyFlutterActivity flutter = TestSupport.startFlutter();
        // Set equality ignores order, but an extra or missing channel name still fails the check.
        assertEquals(new HashSet<>(Arrays.asList(ChannelMethodPlugin.CHANNEL_METHOD_CALL,
                        PermissionMethodPlugin.CHANNEL_METHOD_PERMISSION,
                        ImageChangeChannelMethodPlugin.CHANNEL_METHOD_IMAGE_CHANGE)),
                flutter.getFlutterEngine().getDartExecutor().getChannels());
    }
}
