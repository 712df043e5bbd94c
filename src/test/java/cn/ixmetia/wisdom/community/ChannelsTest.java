/*
 * Robolectric tests that call the Flutter screen's native method channels as Dart would, through
 * TestSupport.call on the engine's DartExecutor, then check the push, HikVision, permission and
 * image side effects. setUp starts a fresh MyFlutterActivity for each test, so each call reaches
 * the handlers that screen registered.
 */
package cn.ixmetia.wisdom.community;

import static cn.ixmetia.wisdom.community.TestSupport.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.Settings;

import androidx.exifinterface.media.ExifInterface;

import cn.ixmetia.wisdom.community.activity.MyFlutterActivity;
import cn.ixmetia.wisdom.community.channel.ChannelMethodPlugin;
import cn.ixmetia.wisdom.community.channel.ImageChangeChannelMethodPlugin;
import cn.ixmetia.wisdom.community.channel.PermissionMethodPlugin;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.hikvision.cloud.sdk.CloudOpenSDK;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MyFlutterActivity flutter;
    private DartExecutor dart;

    @Before
    public void setUp() {
        TestSupport.reset();
        flutter = TestSupport.startFlutter();
        dart = flutter.getFlutterEngine().getDartExecutor();
    }

    /**
     * Builds the argument map from alternating key and value strings, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. It returns the reply's first value, or the
     * text no reply when the channel sent none, so a missing answer fails an equality check
     * instead of throwing.
     */
    private Object callPush(String method, String... keysAndValues) {
        HashMap<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        TestSupport.Reply reply = call(dart, ChannelMethodPlugin.CHANNEL_METHOD_CALL, method, arguments);
        return reply.values.isEmpty() ? "no reply" : reply.values.get(0);
    }

    @Test
    public void setPushInfoSetsUpBothPushServicesAndHikVisionAndRepliesTheirIds() {
        // With a user id, the call sets up both push services and HikVision and aliases both to
        // the user id. It also gives Alibaba the mobile number and replies with JSON text carrying
        // the JPush registration id and the Alibaba device id.
        JSONObject reply = JSONObject.parseObject((String) callPush("setPushInfo",
                "userIdMd5", "u1", "token", "t1", "mobile", "13800000000"));
        CloudPushService ali = PushServiceFactory.getCloudPushService();
        assertFalse(JPushInterface.getRegistrationID(app).isEmpty());
        assertEquals(JPushInterface.getRegistrationID(app), reply.getString("jPushDeviceId"));
        assertEquals(ali.getDeviceId(), reply.getString("aliPusDeviceId"));
        assertEquals("u1", JPushInterface.getAlias(app));
        assertEquals(Collections.singleton("u1"), ali.getAliases());
        assertEquals("13800000000", ali.getPhoneNumber());
        assertTrue(CloudOpenSDK.getInstance().isInitSuccess());

        // logout replies with its confirmation text and clears the JPush alias, the Alibaba
        // aliases and the phone number.
        assertEquals("清除推送标记", callPush("logout"));
        assertNull(JPushInterface.getAlias(app));
        assertTrue(ali.getAliases().isEmpty());
        assertNull(ali.getPhoneNumber());
    }

    @Test
    public void setPushInfoWithoutUserIdRepliesErrMsgJsonAndSetsNothingUp() {
        // Without userIdMd5, the reply is JSON whose errMsg is the user-id-empty text; JPush gets
        // no registration id and HikVision stays uninitialised.
        JSONObject reply = JSONObject.parseObject((String) callPush("setPushInfo", "token", "t1"));
        assertEquals("用户id为空", reply.getString("errMsg"));
        assertEquals("", JPushInterface.getRegistrationID(app));
        assertFalse(CloudOpenSDK.getInstance().isInitSuccess());
    }

    @Test
    public void initCallsAndUnknownMethods() {
        // An empty token leaves HikVision uninitialised while a non-empty one initialises it; both
        // calls reply null.
        assertNull(callPush("initHikVision", "token", ""));
        assertFalse(CloudOpenSDK.getInstance().isInitSuccess());
        assertNull(callPush("initHikVision", "token", "t1"));
        assertTrue(CloudOpenSDK.getInstance().isInitSuccess());

        // An alias is set first so the test can see initPushSDK register JPush and clear that
        // alias.
        JPushInterface.setAlias(app, 100, "old");
        assertNull(callPush("initPushSDK"));
        assertFalse(JPushInterface.getRegistrationID(app).isEmpty());
        assertNull(JPushInterface.getAlias(app));

        // runBackground replies true and moves the Flutter activity's task to the back; an unknown
        // method gets the notImplemented reply.
        assertEquals(true, callPush("runBackground"));
        assertTrue(shadowOf(flutter).isTaskMovedToBack());
        assertEquals("notImplemented", callPush("noSuchMethod"));
    }

    @Test
    public void permissionChannelChecksPermissionsAndOpensThisAppsSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // checkPermission answers true when its single listed permission is granted and false once
        // an ungranted CAMERA is added, so one missing permission makes the whole answer false.
        assertEquals(Arrays.asList(true), call(dart, PermissionMethodPlugin.CHANNEL_METHOD_PERMISSION, "checkPermission",
                Collections.singletonMap("permissions", Arrays.asList(Manifest.permission.RECORD_AUDIO))).values);
        assertEquals(Arrays.asList(false), call(dart, PermissionMethodPlugin.CHANNEL_METHOD_PERMISSION, "checkPermission",
                Collections.singletonMap("permissions",
                        Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA))).values);

        // startSetting takes no arguments, replies true and opens the app-details settings screen
        // for this package's URI.
        assertEquals(Arrays.asList(true), call(dart, PermissionMethodPlugin.CHANNEL_METHOD_PERMISSION, "startSetting", null).values);
        Intent settings = shadowOf(flutter).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
    }

    /**
     * Writes a 40 by 20 JPEG whose left 20 columns are red and right 20 columns blue. It then
     * writes the EXIF orientation through ExifInterface and saves it into the same file.
     */
    private File jpeg(String name, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    @Test
    public void imageChannelTurnsARotatedJpegUprightInPlaceLeavesAnUprightOneAloneAndAnswersAMissingOneWithAnError() throws Exception {
        File rotated = jpeg("rotated.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        // getImageInfo replies with the same path, so the rotated picture is rewritten in place.
        assertEquals(Arrays.asList(rotated.getPath()), call(dart, ImageChangeChannelMethodPlugin.CHANNEL_METHOD_IMAGE_CHANGE,
                "getImageInfo", Collections.singletonMap("path", rotated.getPath())).values);
        Bitmap upright = BitmapFactory.decodeFile(rotated.getPath());
        // A quarter turn swaps the sides, so the 40 by 20 picture becomes 20 wide and 40 tall. The
        // pixels at y 5 and y 35 lie in the top and bottom halves, and the 200 and 60 bounds leave
        // room for JPEG colour error.
        assertEquals(20, upright.getWidth());
        assertEquals(40, upright.getHeight());
        // Turned a quarter clockwise, the red left half of the picture is now its top half.
        assertTrue(Color.red(upright.getPixel(10, 5)) > 200 && Color.blue(upright.getPixel(10, 5)) < 60);
        assertTrue(Color.blue(upright.getPixel(10, 35)) > 200 && Color.red(upright.getPixel(10, 35)) < 60);

        File normal = jpeg("normal.jpg", ExifInterface.ORIENTATION_NORMAL);
        // Comparing every byte shows that an already upright file is not rewritten at all, not
        // even re-encoded.
        byte[] before = Files.readAllBytes(normal.toPath());
        call(dart, ImageChangeChannelMethodPlugin.CHANNEL_METHOD_IMAGE_CHANGE, "getImageInfo",
                Collections.singletonMap("path", normal.getPath()));
        assertArrayEquals(before, Files.readAllBytes(normal.toPath()));

        // A path with no file gets the reply error IOException rather than a thrown exception.
        assertEquals(Arrays.asList("error IOException"), call(dart, ImageChangeChannelMethodPlugin.CHANNEL_METHOD_IMAGE_CHANGE,
                "getImageInfo", Collections.singletonMap("path", new File(app.getCacheDir(), "missing.jpg").getPath())).values);
    }
}
