/*
 * Robolectric tests of the incoming-call screen. A push built from PushTest.CALL starts
 * RingingActivity against a DoorStation registered in setUp. Each test drives the screen's
 * buttons, surface, dialogs, broadcasts and lifecycle, then reads the station's fields and the
 * screen's views. The Dart side is a recording handler on the call channel. Private fields such as
 * the ringtone, player and status timer are read by reflection, so renaming them breaks these
 * tests.
 */
package cn.ixmetia.wisdom.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.ixmetia.wisdom.community.activity.MyFlutterActivity;
import cn.ixmetia.wisdom.community.activity.RingingActivity;
import cn.ixmetia.wisdom.community.channel.ChannelMethodPlugin;
import cn.ixmetia.wisdom.community.push.MyJPushMessageReceiver;

import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.DoorStation;
import com.videogo.openapi.EZConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each Dart call is logged as the method name, a space and its arguments.
     */
    private final List<Object> toDart = new ArrayList<>();
    private MyFlutterActivity flutter;
    private DoorStation station;
    private ActivityController<RingingActivity> controller;
    private RingingActivity ringing;

    @Before
    public void setUp() {
        TestSupport.reset();
        flutter = TestSupport.startFlutter();
        flutter.getFlutterEngine().getDartExecutor().setDartMethodCallHandler(ChannelMethodPlugin.CHANNEL_METHOD_CALL,
                (call, result) -> {
                    toDart.add(call.method + " " + call.arguments);
                    // getSDKToken gets token-1, and every other call gets the door-opened text,
                    // which openDoor later shows as a toast.
                    result.success("getSDKToken".equals(call.method) ? "token-1" : "门已打开");
                });
        // A default ringtone, a nonzero ring volume and 30 s of media info for its URI are
        // registered so the screen's ringtone can play under the shadow media player.
        Uri tone = Uri.parse("content://media/internal/audio/media/1");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, tone);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // Registers the station whose serial CALL names, with no verify code; the encrypted-device
        // test re-adds it with one.
        station = DoorStation.add("D12345678", 2, EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex, 2, null);
    }

    /**
     * open and createSurface are separate steps so the screen-on test can act before the surface
     * exists.
     */
    private RingingActivity ring() {
        open();
        return createSurface();
    }

    private void open() {
        // The station reports ringing before the push arrives; switching it to onCall later is
        // what closes the screen in the answered-elsewhere test.
        station.callStatus = "ring";
        new MyJPushMessageReceiver().onNotifyMessageArrived(app, PushTest.message(7, PushTest.CALL));
        // The activity is built from the intent the receiver started, so it receives the pushed
        // extras.
        controller = Robolectric.buildActivity(RingingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ringing = controller.get();
        TestSupport.idle();
    }

    private RingingActivity createSurface() {
        SurfaceView surface = ringing.findViewById(R.id.realplay_id_surface_v);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The callback list is copied before iterating, so callbacks that add or remove themselves
        // during surfaceCreated do not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        TestSupport.idle();
        return ringing;
    }

    private String text(int id) {
        return ((TextView) ringing.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        ringing.findViewById(id).performClick();
        TestSupport.idle();
    }

    /** The colour of a control's placeholder art, which tells its state. */
    private int art(int id) {
        return art(ringing.findViewById(id).getBackground());
    }

    private int art(Drawable drawable) {
        // Reads pixel (1, 1) of a bitmap background; a background that is not a BitmapDrawable
        // throws ClassCastException.
        return ((BitmapDrawable) drawable).getBitmap().getPixel(1, 1);
    }

    private int artOf(int drawableId) {
        return art(ringing.getDrawable(drawableId));
    }

    private boolean ringingTone() {
        return ((Ringtone) ReflectionHelpers.getField(ringing, "ringtone")).isPlaying();
    }

    @Test
    public void theScreenGetsItsTokenFromDartShowsTheCallerRingsAndPlaysThePushedChannel() {
        ring();
        // The screen's first Dart call asks for the SDK token with no arguments, and HikVision is
        // then initialised.
        assertEquals("getSDKToken null", toDart.get(0));
        assertTrue(CloudOpenSDK.getInstance().isInitSuccess());
        assertEquals("1期2栋1单元1203", text(R.id.tvCallerName));
        assertTrue(ringingTone());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals("高清", text(R.id.video_quality_button));
        // The stream plays channel 2, the channelNo from CALL.
        assertEquals(2, station.streamingChannel);
    }

    @Test
    public void theScreenClosesByItselfWhenAnotherMemberAnswersFirst() throws Exception {
        ring();
        // Takes the thread field of the screen's deviceStatusTimer so the test can later check
        // that this worker ends.
        Thread poller = ReflectionHelpers.getField(ReflectionHelpers.getField(ringing, "deviceStatusTimer"), "thread");
        station.callStatus = "onCall";
        // Waits in real time, up to 60 rounds of 100 ms, for the status poll to see onCall and
        // finish the screen.
        for (int i = 0; i < 60 && !ringing.isFinishing(); i++) {
            Thread.sleep(100);
            TestSupport.idle();
        }
        assertTrue(ringing.isFinishing());
        // After the screen finishes, the polling thread must stop within 3 s.
        poller.join(3000);
        assertFalse(poller.isAlive());
    }

    @Test
    public void answeringStopsTheRingStartsTalkAndHangingUpCloses() {
        ring();
        tap(R.id.ibCallAnswer);
        assertEquals("onCall", station.callStatus);
        assertFalse(ringingTone());
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertTrue(station.talking);
        assertEquals("挂断", text(R.id.tvRejectOrHangup));
        assertEquals(View.GONE, ringing.findViewById(R.id.llCallAnswer).getVisibility());

        // The toast count is taken before hanging up, so the check proves the call-ended toast
        // appears exactly once.
        int toasts = ShadowToast.shownToastCount();
        tap(R.id.ibCallReject);
        assertTrue(ringing.isFinishing());
        assertEquals("idle", station.callStatus);
        assertEquals("通话结束 once", toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void rejectingWhileRingingClosesTheScreen() {
        ring();
        tap(R.id.ibCallReject);
        assertTrue(ringing.isFinishing());
        assertEquals("idle", station.callStatus);
    }

    @Test
    public void aCloseFromPushEndsOnlyTheScreenOfItsSerial() {
        ring();
        MyJPushMessageReceiver receiver = new MyJPushMessageReceiver();
        // A cancel for serial D999 is ignored; the screen finishes only on the cancel carrying its
        // own serial D12345678.
        receiver.onNotifyMessageArrived(app, PushTest.message(8, PushTest.CALL.replace("request", "cancel").replace("D12345678", "D999")));
        TestSupport.idle();
        assertFalse(ringing.isFinishing());
        receiver.onNotifyMessageArrived(app, PushTest.message(9, PushTest.CALL.replace("request", "cancel")));
        TestSupport.idle();
        assertTrue(ringing.isFinishing());
    }

    @Test
    public void openDoorAsksDartWithTheDeviceIdAndShowsItsReply() {
        ring();
        tap(R.id.btnOpenDoor);
        // openDoor passes the deviceId 42 from CALL and shows the Dart reply as a toast.
        assertEquals("openDoor 42", toDart.get(toDart.size() - 1));
        assertEquals("门已打开", ShadowToast.getTextOfLatestToast());

        // With the handler removed, Dart answers notImplemented, which the screen shows as its
        // not-implemented toast.
        flutter.getFlutterEngine().getDartExecutor().setDartMethodCallHandler(ChannelMethodPlugin.CHANNEL_METHOD_CALL, null);
        tap(R.id.btnOpenDoor);
        assertEquals("没有实现该方法", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speakerSoundPlayStopAndTheControlBarSwitchAndShowTheirState() {
        ring();
        AudioManager audio = app.getSystemService(AudioManager.class);
        // The first tap turns the speakerphone off and the second turns it back on; the button's
        // look is compared by one pixel of the drawable it now uses.
        tap(R.id.ibSpeaker);
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(artOf(R.drawable.icon_call_speaker_off), art(R.id.ibSpeaker));
        tap(R.id.ibSpeaker);
        assertTrue(audio.isSpeakerphoneOn());

        assertEquals(artOf(R.drawable.play_control_sound_selector), art(R.id.play_sound_btn));
        tap(R.id.play_sound_btn);
        assertEquals(artOf(R.drawable.play_control_sound_off_selector), art(R.id.play_sound_btn));

        View bar = ringing.findViewById(R.id.play_control_bar);
        // Taps on the video surface toggle the control bar, first showing it and then hiding it.
        tap(R.id.realplay_id_surface_v);
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(R.id.realplay_id_surface_v);
        assertEquals(View.GONE, bar.getVisibility());

        assertEquals(artOf(R.drawable.player_stop_selector), art(R.id.play_stop_btn));
        // Stop sets streamingChannel to 0 and swaps the stop art for play art; the play button
        // restarts channel 2.
        tap(R.id.play_stop_btn);
        assertEquals(0, station.streamingChannel);
        assertEquals(artOf(R.drawable.player_play_selector), art(R.id.play_stop_btn));
        tap(R.id.player_play_btn);
        assertEquals(2, station.streamingChannel);
    }

    @Test
    public void captureSavesAJpegUnderSmartCommunityAndShowsItOrSaysItCouldNot() {
        ring();
        tap(R.id.capture_button);
        // One jpg is saved in a SmartCommunity folder under external storage, 480 px wide, and
        // shown in a popup until its close icon is tapped.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "SmartCommunity").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        assertEquals(480, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
        PopupWindow preview = shadowOf(app).getLatestPopupWindow();
        assertTrue(preview.isShowing());
        assertTrue(preview.getContentView().findViewById(R.id.capture_img).getVisibility() == View.VISIBLE);

        preview.getContentView().findViewById(R.id.capture_close_ic).performClick();
        assertFalse(preview.isShowing());
        tap(R.id.play_stop_btn);
        // With playback stopped, capture has no frame and toasts that saving failed.
        tap(R.id.capture_button);
        assertEquals("无法获取截图,保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void qualityListSetsThePickedLevelAndReplaysAndRefusesTheCurrentOne() {
        ring();
        tap(R.id.video_quality_button);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        List<Object> options = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            options.add(items.getItem(i));
        }
        assertEquals(Arrays.asList("流畅", "均衡", "高清", "超清"), options);
        // Item 3 is the last of the four levels. Picking it sets videoLevel 3, relabels the button
        // and keeps channel 2 streaming, and captures then come out 640 px wide instead of 480.
        shadowOf(dialog).clickOnItem(3);
        TestSupport.idle();
        assertEquals(3, station.videoLevel);
        assertEquals("超清", text(R.id.video_quality_button));
        assertEquals(2, station.streamingChannel);
        assertEquals(640, player().capturePicture().getWidth());

        tap(R.id.video_quality_button);
        // Picking the level already in use is refused with a toast saying that level is already
        // set.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        TestSupport.idle();
        assertEquals("当前清晰度已是超清，请勿重复操作", ShadowToast.getTextOfLatestToast());
    }

    private CloudVideoPlayer player() {
        return ReflectionHelpers.getField(ringing, "mRealPlayer");
    }

    @Test
    public void anEncryptedDeviceAsksForItsCodeRefusesAnEmptyOneAndPlaysWithTheRightOne() {
        // Re-adding the serial with verify code ABCDEF makes the screen ask for the code before
        // playing.
        station = DoorStation.add("D12345678", 2, EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex, 2, "ABCDEF");
        ring();
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(codeDialog.isShowing());
        assertEquals("设备验证码", shadowOf(codeDialog).getTitle());
        EditText code = codeDialog.findViewById(R.id.input_id_et);
        // A single blank is treated as empty: the screen asks for the code again and streams
        // nothing.
        code.setText(" ");
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("请输入设备验证码", ShadowToast.getTextOfLatestToast());
        assertEquals(0, station.streamingChannel);

        // The play button brings the same code dialog back.
        tap(R.id.player_play_btn);
        assertTrue(codeDialog.isShowing());
        code.setText("ABCDEF");
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The accepted code is stored under VERIFY_CODE in the package-named preferences file, the
        // same file SPUtils.put writes, and channel 2 starts.
        assertEquals("ABCDEF", app.getSharedPreferences(app.getPackageName(), 0).getString("VERIFY_CODE", null));
        assertEquals(2, station.streamingChannel);
    }

    @Test
    public void screenOnPlaysBeforeTheLookUpAndResumesAReplacedPlayerStopsAndLeavingReleasesItAndHangsUp() {
        open();
        // A screen-on broadcast before any surface exists already starts channel 2.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.idle();
        assertEquals(2, station.streamingChannel);
        CloudVideoPlayer first = player();
        // Creating the surface replaces that first player, and the replaced one captures nothing;
        // after a stop, screen-on resumes channel 2 again.
        createSurface();
        assertNull(first.capturePicture());
        tap(R.id.play_stop_btn);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        TestSupport.idle();
        assertEquals(2, station.streamingChannel);

        // Pausing, stopping and destroying the screen ends the stream and sets the call to idle.
        controller.pause().stop().destroy();
        assertEquals(0, station.streamingChannel);
        assertEquals("idle", station.callStatus);
    }
}
