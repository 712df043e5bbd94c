/*
 * Robolectric tests of the JPush receiver. Arriving notifications start or close the ringing
 * screen and can remove tray entries, while opened ones bring up the Flutter screen and pass some
 * actions to Dart. The tests also check that AppUtil's local notifications post on their channel.
 * CALL and message are package-visible so RingingTest can reuse them.
 */
package cn.ixmetia.wisdom.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cn.ixmetia.wisdom.community.activity.MyFlutterActivity;
import cn.ixmetia.wisdom.community.activity.RingingActivity;
import cn.ixmetia.wisdom.community.channel.ChannelMethodPlugin;
import cn.ixmetia.wisdom.community.push.MyJPushMessageReceiver;
import cn.ixmetia.wisdom.community.util.AppUtil;

import cn.jpush.android.api.NotificationMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Extras of a video call request. Tests derive other commands with String.replace, which
     * changes every match; request appears only as the cmdType value, and D12345678 only as
     * deviceSerial.
     */
    static final String CALL = "{\"a\":\"video\",\"cmdType\":\"request\",\"deviceSerial\":\"D12345678\",\"deviceId\":\"42\","
            + "\"roomAddress\":\"1期2栋1单元1203\",\"channelNo\":2,\"periodNumber\":\"1\",\"buildingNumber\":\"2\","
            + "\"unitNumber\":\"1\",\"floorNumber\":\"12\",\"roomNumber\":\"3\"}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final MyJPushMessageReceiver receiver = new MyJPushMessageReceiver();

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /**
     * Only the id and extras are set; every other field keeps the default of a new
     * NotificationMessage.
     */
    static NotificationMessage message(int id, String extras) {
        NotificationMessage message = new NotificationMessage();
        message.notificationId = id;
        message.notificationExtras = extras;
        return message;
    }

    private Intent lastCloseBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Takes the newest broadcast and asserts it is the close action; with no broadcasts,
        // get(-1) throws IndexOutOfBoundsException.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(RingingActivity.ACTION_EXIT_RINGING_ACTIVITY, last.getAction());
        return last;
    }

    @Test
    public void aCallRequestOpensTheRingingScreenAndCancelOrHangUpBroadcastTheClose() {
        // Message id 7 reaches the ringing screen as KEY_MESSAGE_ID, and channelNo 2 as
        // KEY_CHANNEL_NO; the 0 defaults make a missing extra fail.
        receiver.onNotifyMessageArrived(app, message(7, CALL));
        Intent ringing = shadowOf(app).getNextStartedActivity();
        assertEquals(RingingActivity.class.getName(), ringing.getComponent().getClassName());
        assertEquals("1期2栋1单元1203", ringing.getStringExtra(RingingActivity.KEY_CALLER_NAME));
        assertEquals("D12345678", ringing.getStringExtra(RingingActivity.KEY_DEVICE_SERIAL));
        assertEquals("42", ringing.getStringExtra(RingingActivity.KEY_DEVICE_ID));
        assertEquals(2, ringing.getIntExtra(RingingActivity.KEY_CHANNEL_NO, 0));
        assertEquals(7, ringing.getIntExtra(RingingActivity.KEY_MESSAGE_ID, 0));

        receiver.onNotifyMessageArrived(app, message(8, CALL.replace("request", "cancel")));
        assertEquals("D12345678", lastCloseBroadcast().getStringExtra(RingingActivity.KEY_DEVICE_SERIAL));
        // A cancel command sends the close broadcast for the same serial with cancel set to true.
        assertTrue(lastCloseBroadcast().getBooleanExtra("cancel", false));
        receiver.onNotifyMessageArrived(app, message(9, CALL.replace("request", "hangUp")));
        // For hangUp the default is true, so the assertion passes only if cancel is present and
        // false.
        assertEquals(false, lastCloseBroadcast().getBooleanExtra("cancel", true));
    }

    @Test
    public void showZeroRemovesTheNotificationFromTheTray() {
        AppUtil.showNotification(app, "t", "c", 11, "1", R.drawable.logo48);
        AppUtil.showNotification(app, "t", "c", 12, "1", R.drawable.logo48);
        // show 0 removes notification 11 from the tray by the message's id, while show 1 leaves
        // notification 12 in place.
        receiver.onNotifyMessageArrived(app, message(11, "{\"a\":\"notice\",\"show\":\"0\"}"));
        receiver.onNotifyMessageArrived(app, message(12, "{\"a\":\"notice\",\"show\":\"1\"}"));
        assertNull(shadowOf(manager).getNotification(11));
        assertNotNull(shadowOf(manager).getNotification(12));
    }

    @Test
    public void aNotificationWithoutExtrasArrivesWithoutACall() {
        // Null and empty extras are both handled without starting any activity.
        receiver.onNotifyMessageArrived(app, message(13, null));
        receiver.onNotifyMessageArrived(app, message(14, ""));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void anOpenedNotificationBringsTheAppUpAndListedActionsGoToDart() {
        MyFlutterActivity flutter = TestSupport.startFlutter();
        List<Object> toDart = new ArrayList<>();
        flutter.getFlutterEngine().getDartExecutor().setDartMethodCallHandler(ChannelMethodPlugin.CHANNEL_METHOD_CALL,
                (call, result) -> {
                    toDart.add(call.method + " " + call.arguments);
                    result.success(null);
                });
        // Only the repair action reaches Dart, as one toDartAction call whose arguments print as
        // the extras JSON; the shop action brings the app up but sends nothing to Dart.
        receiver.onNotifyMessageOpened(app, message(3, "{\"a\":\"repair\",\"id\":\"9\"}"));
        receiver.onNotifyMessageOpened(app, message(4, "{\"a\":\"shop\",\"id\":\"10\"}"));
        TestSupport.idle();
        assertEquals(MyFlutterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, toDart.size());
        // Each recorded entry is the method, a space, then the arguments; split with limit 2 keeps
        // any spaces inside the JSON.
        String[] call = ((String) toDart.get(0)).split(" ", 2);
        assertEquals("toDartAction", call[0]);
        JSONObject extras = JSONObject.parseObject(call[1]);
        assertEquals("repair", extras.getString("a"));
        assertEquals("9", extras.getString("id"));
    }

    @Test
    public void aLocalNotificationPostsOnItsChannelAndItsTapOpensTheAppAndGoes() throws Exception {
        AppUtil.showNotification(app, "物业通知", "缴费提醒", 5, "fee_channel", R.drawable.logo48);
        Notification notification = shadowOf(manager).getNotification(5);
        assertEquals("fee_channel", notification.getChannelId());
        // The notification cancels itself when tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // Sending the content intent stands in for a tap; after idle, the next started activity is
        // MyFlutterActivity.
        notification.contentIntent.send();
        TestSupport.idle();
        assertEquals(MyFlutterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
