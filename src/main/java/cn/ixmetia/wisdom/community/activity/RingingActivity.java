/*
 * Shows an incoming door-unit video call: it brings the screen up over the lock screen, rings and
 * vibrates, plays the door unit's live video through the cloud SDK player, and lets the user
 * answer, reject, hang up, open the door, switch sound and speaker, change quality and save
 * snapshots. Startup waits for SDK initialization, which may first fetch a token over the Flutter
 * method channel, before initEntrance builds the UI. The first surface creation then loads device
 * info, and that load starts playback. Answer and reject first query the call status and only then
 * send a signal. A polling timer, an exit broadcast and the reject button can each close the
 * screen through onDragBottom, which releases the player, stops polling and clears the
 * notification.
 */
package cn.ixmetia.wisdom.community.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import cn.ixmetia.wisdom.community.R;
import cn.ixmetia.wisdom.community.SmartCommunityApplication;
import cn.ixmetia.wisdom.community.channel.ChannelMethodPlugin;
import cn.ixmetia.wisdom.community.push.HikVisionSDKCallBackExt;
import cn.ixmetia.wisdom.community.util.AppUtil;
import cn.ixmetia.wisdom.community.util.RxUtils;
import cn.ixmetia.wisdom.community.util.SPUtils;
import cn.ixmetia.wisdom.community.util.StringUtil;

import com.gyf.immersionbar.ImmersionBar;
import com.hikvision.cloud.sdk.CloudOpenSDK;
import com.hikvision.cloud.sdk.core.CloudOpenSDKListener;
import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.hikvision.cloud.sdk.core.OnCommonCallBackV2;
import com.hikvision.cloud.sdk.core.TalkCallInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZVideoQualityInfo;
import com.videogo.util.DateTimeUtil;
import com.videogo.widget.CheckTextButton;

import io.flutter.plugin.common.MethodChannel;
import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnClickListener itself, so every view registered in initEvent is handled by the
 * single onClick switch on view id.
 */
public class RingingActivity extends Activity implements View.OnClickListener {
  private static final String TAG = "RingingActivity";
  /**
   * The whole array is requested at once under REQUEST_PERMISSION_CODE. Storage access is what
   * saveImageToGallery writes through.
   */
  private static String[] PERMISSIONS_STORAGE = {
      Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.RECORD_AUDIO
  };
  private static int REQUEST_PERMISSION_CODE = 3;
  /**
   * Becomes true only after the verify-code dialog is confirmed. From then on, every startPlay
   * call that passes this field hands the code to the new player.
   */
  private boolean isEncrypt = false;
  private AudioManager audioManager;
  private TextView tvRejectOrHangup;
  private ImageButton ibSpeaker;
  private ImageButton btnOpenDoor;
  private String callerName;
  private String deviceId;
  private TextView tvCallerName;
  private ImageButton ibCallAnswer;
  private ImageButton ibCallReject;
  private Ringtone ringtone;
  private Vibrator vibrator;
  private LinearLayout llCallAnswer;
  private LinearLayout llSpeaker;
  private ImageButton ibClip;
  /**
   * 记录surface销毁前的播放状态，用于重建后恢复播放
   */
  private boolean isOldPlaying;

  /**
   * Checks the permissions one by one on API levels above LOLLIPOP. Each permission found missing
   * triggers a request for the full array.
   */
  public void open(Activity activity) {
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      for (int i = 0; i < PERMISSIONS_STORAGE.length; i++) {
        int permission = ActivityCompat.checkSelfPermission(activity, PERMISSIONS_STORAGE[i]);
        if (permission != PackageManager.PERMISSION_GRANTED) {
          // 没有权限，去申请权限，会弹出对话框
          ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_PERMISSION_CODE);
        }
      }
    }
  }

  /**
   * 海康威视设备序列号
   */
  private String mDeviceSerial;
  // 设备信息
  private EZDeviceInfo mDeviceInfo;
  /**
   * Replaced by each startPlay call, which releases the previous player first. onDragBottom and
   * onDestroy set it to null.
   */
  private CloudVideoPlayer mRealPlayer;
  private ImageView mCaptureImgIv;
  private RelativeLayout mPlayerPlayLargeBtn;
  private LinearLayout mPlayerControlLl;
  private ImageView mPlayerStopBtn;
  private ImageView mPlayerSoundBtn;
  private ProgressBar mProgressBar;
  private SurfaceView mSurfaceView;
  /**
   * 监控器区域RelativeLayout
   */
  private RelativeLayout mPlayerAreaRl;
  private CheckTextButton ctbCaptureBtn;
  private CheckTextButton ctbVideoQualitySelector;
  /**
   * Camera number to play. It is read from the intent, defaulting to DEVICE_CHANNEL_NO, and
   * getDeviceInfo compares it with each camera's number.
   */
  private int mChannelNo;
  /**
   * Null until getDeviceInfo succeeds. switchTalk treats null like an unsupported device and only
   * shows a toast.
   */
  private EZConstants.EZTalkbackCapability mTalkAbility;
  /**
   * Built once in initView, before any playback can fail. onRealPlayFailed shows it for the two
   * error codes it checks, and its positive button restarts playback with the entered code.
   */
  private AlertDialog mVerifyCodeAlertDialog;
  /**
   * Holds only the latest snapshot popup. showCapturePicPopupWindow dismisses it and builds a new
   * one each time.
   */
  private PopupWindow mCapturePicPopupWindow;

  /**
   * Packs the call details into extras under the KEY_ constants and plain string keys that
   * initEntrance reads back. The roomAddress argument goes under KEY_CALLER_NAME and is shown as
   * the caller name. FLAG_ACTIVITY_NEW_TASK allows the start from a non-activity context, and
   * EXCLUDE_FROM_RECENTS keeps the call screen out of the recents list.
   */
  public static Intent createIntent(Context context, int callingType, String roomAddress,
                                    String deviceSerial,
                                    String deviceId, int messageId, int channelNo,
                                    String periodNumber,
                                    String buildingNumber, String unitNumber, String floorNumber,
                                    String roomNumber
                                    ) {
    Intent intent = new Intent(context, RingingActivity.class)
        .putExtra(KEY_CALLING_TYPE, callingType)
        .putExtra(KEY_CALLER_NAME, roomAddress)
        .putExtra(KEY_DEVICE_ID, deviceId)
        .putExtra(KEY_MESSAGE_ID, messageId)
        .putExtra(KEY_CHANNEL_NO, channelNo)
        .putExtra("periodNumber", periodNumber)
        .putExtra("roomNumber", roomNumber)
        .putExtra("unitNumber", unitNumber)
        .putExtra("floorNumber", floorNumber)
        .putExtra("buildingNumber", buildingNumber)
        .putExtra(KEY_DEVICE_SERIAL, deviceSerial)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Permission requests are asynchronous, so setup carries on without waiting for the user's
    // answer.
    open(this);
    // Window flags, the layout and all call setup live in initEntrance, which may only run after
    // the token round-trip below. Until it runs, no views are bound.
    CloudOpenSDK cloudOpenSDK = CloudOpenSDK.getInstance();
    if (!cloudOpenSDK.isInitSuccess()) {
      // 通过Flutter获取token后初始化sdk
      ChannelMethodPlugin.methodChannel.invokeMethod("getSDKToken", null, new MethodChannel.Result() {
        @Override
        public void success(Object result) {
          String token = (String) result;
          // An empty token only raises a debug toast, and init is still attempted with it.
          if (StringUtil.isEmpty(token)) {
            AppUtil.showDebugToast(getApplicationContext(), "海康威视SDK的token为空", TAG);
          }
          cloudOpenSDK
              .setLogDebugMode(SmartCommunityApplication.isDebugMode).init(getApplication(), token,
              new HikVisionSDKCallBackExt(RingingActivity.this, TAG));
          initEntrance();
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
          AppUtil.showDebugToast(getApplicationContext(), "执行方法失败:" + "getSDKToken", TAG);
          initEntrance();
        }

        @Override
        public void notImplemented() {
          AppUtil.showDebugToast(getApplicationContext(), "未实现该方法:" + "getSDKToken", TAG);
          initEntrance();
        }
      });
    } else {
      initEntrance();
    }
  }

  /**
   * Registered on the activity context and unregistered from it in onDestroy. Of the two actions,
   * only ACTION_SCREEN_ON makes the receiver act.
   */
  private void registerScreenStatusReceiver() {
    final IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    registerReceiver(mScreenStatusReceiver, filter);
  }

  /**
   * Extra keys shared by createIntent and initEntrance. The exit broadcast also carries
   * KEY_DEVICE_SERIAL, which decides whether the broadcast targets this screen.
   */
  public static final String KEY_CALLING_TYPE = "callingType";
  public static final String KEY_CALLER_NAME = "roomAddress";
  public static final String KEY_DEVICE_ID = "deviceId";
  public static final String KEY_MESSAGE_ID = "messageId";
  public static final String KEY_CHANNEL_NO = "channelNo";
  public static final String KEY_DEVICE_SERIAL = "deviceSerial";
  /**
   * Action that exitRingingActivityReceiver listens for. That receiver is registered on the
   * application context in initEntrance.
   */
  public static final String ACTION_EXIT_RINGING_ACTIVITY = "ACTION_CANCEL_RINGING_ACTIVITY";
  /**
   * Static, so a code confirmed in the dialog is used by every later instance in the same process.
   * The dialog also stores it through SPUtils under "VERIFY_CODE".
   */
  public static String VERIFY_CODE = "**填写验证码**";
  /**
   * Channel used when no channel extra is given.
   */
  public static int DEVICE_CHANNEL_NO = 1;
  /**
   * 区号
   */
  private String periodNumber;
  /**
   * 楼栋
   */
  private String buildingNumber;
  /**
   * 单元
   */
  private String unitNumber;
  /**
   * 楼层
   */
  private String floorNumber;
  /**
   * 房号
   */
  private String roomNumber;
  /**
   * Notification id cancelled by onDragBottom. The default of 0 from a missing extra cancels
   * nothing.
   */
  private int messageId;
  private int callingType = 0;


  /**
   * Registers the surface callback, which is what eventually starts playback: the first
   * surfaceCreated loads device info, and getDeviceInfo then calls startPlay.
   */
  public void initData() {
    tvCallerName.setText(callerName);
    initSurfaceView();
  }

  /**
   * Full duplex toggles the talk channel and flips voiceTalkStatus at once, before any listener
   * callback. Half duplex always starts talk and relies on onStartVoiceTalkSuccess to set the
   * flag. Any other capability, including null before device info arrives, only shows a toast.
   */
  private void switchTalk() {
    if (mTalkAbility == EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex) {
      // 全双工对讲，只需要打开关闭对讲通道
      if (!voiceTalkStatus) {
        mRealPlayer.setOnVoicTalkListener(onVoiceTalkListener);
        mRealPlayer.startVoiceTalk();
      } else {
        mRealPlayer.stopVoiceTalk();
      }
      voiceTalkStatus = !voiceTalkStatus;
    } else if (mTalkAbility == EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex) {
      mRealPlayer.setOnVoicTalkListener(onVoiceTalkListener);
      mRealPlayer.startVoiceTalk();
    } else {
      AppUtil.showToast(getApplicationContext(), "该设备不支持对讲功能");
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  private void initSurfaceView() {
    mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

      }

      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        // The first creation triggers the device-info load. Later creations, after the surface was
        // destroyed, replay only if playback was on at the moment of destruction.
        if (isSurfaceHolderFirstCreated) {
          isSurfaceHolderFirstCreated = false;
          //1.获取设备对象,判断是否支持对讲功能
          getDeviceInfo();

        } else {
          if (isOldPlaying) {
            startPlay(isEncrypt);
          }
        }
      }

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        // Saved before stopPlay so the next surfaceCreated can resume. stopPlay does not change
        // isPlayOpenStatus itself; the player's stop callback does.
        isOldPlaying = isPlayOpenStatus;
        stopPlay();
      }
    });
  }

  private Disposable mPlayerDeviceInfoDisposable;
  private ArrayList<EZVideoQualityInfo> mVideoQualityList;
  /**
   * Indexes 0 to 3 double as video level numbers. getDeviceInfo maps a level to its label by
   * index, and showItemDialog passes the chosen index as the level.
   */
  private String[] totalVideoLevelOptions = new String[]{"流畅", "均衡", "高清", "超清"};

  /**
   * Fetches device info for mDeviceSerial through RxUtils.io2Main and records the talk capability.
   * It takes the quality list and current level from the camera whose number equals mChannelNo,
   * then starts playback. A null result becomes onError, which only logs BaseException messages
   * and disposes, so no playback starts. The onComplete emitted after onError is ignored by
   * RxJava.
   */
  private void getDeviceInfo() {
    mPlayerDeviceInfoDisposable = Observable.create((ObservableOnSubscribe<EZDeviceInfo>) emitter -> {
      EZDeviceInfo deviceInfo = CloudOpenSDK.getEZDeviceInfo(mDeviceSerial);
      if (deviceInfo != null) {
        emitter.onNext(deviceInfo);
      } else {
        emitter.onError(new Throwable());
      }
      emitter.onComplete();
    })
        .compose(RxUtils.io2Main())
        .subscribeWith(new DisposableObserver<EZDeviceInfo>() {
          @Override
          public void onNext(EZDeviceInfo ezDeviceInfo) {
            mDeviceInfo = ezDeviceInfo;
            mTalkAbility = mDeviceInfo.isSupportTalk();
            List<EZCameraInfo> cameraInfos = mDeviceInfo.getCameraInfoList();
            // A device without a camera list returns here, before startPlay, so playback is not
            // started automatically.
            if (cameraInfos == null) {
              return;
            }
            // If no camera matches mChannelNo, the quality label keeps its layout text and
            // mCurrentLevelQuality keeps its previous value, but playback still starts after the
            // loop.
            for (EZCameraInfo cameraInfo : cameraInfos) {
              if (cameraInfo.getCameraNo() == mChannelNo) {
                mVideoQualityList = cameraInfo.getVideoQualityInfos();
                mCurrentLevelQuality = cameraInfo.getVideoLevel().getVideoLevel();
                // Level 2 labels the selector 高清. A level of 4 or a negative level falls back to
                // index 0, 流畅.
                String currentVideoLevelOptionText =
                    mCurrentLevelQuality < totalVideoLevelOptions.length && mCurrentLevelQuality >= 0 ?
                        totalVideoLevelOptions[mCurrentLevelQuality] : totalVideoLevelOptions[0];
                ctbVideoQualitySelector.setText(currentVideoLevelOptionText);
              }
            }
            //设备信息获取完成后播放视频
            startPlay(isEncrypt);
          }

          @Override
          public void onError(Throwable e) {
            if (e instanceof BaseException) {
              Log.d(TAG, ((BaseException) e).getMessage());
            }
            if (mPlayerDeviceInfoDisposable != null && !mPlayerDeviceInfoDisposable.isDisposed()) {
              mPlayerDeviceInfoDisposable.dispose();
            }
          }

          @Override
          public void onComplete() {
            if (mPlayerDeviceInfoDisposable != null && !mPlayerDeviceInfoDisposable.isDisposed()) {
              mPlayerDeviceInfoDisposable.dispose();
            }
          }
        });
  }

  private Disposable mPlayerLevelSettingDisposable;

  /**
   * Closes sound before stopping. The SDK's onStopRealPlaySuccess callback, not this method,
   * resets the play and sound flags and the buttons.
   */
  private void stopPlay() {
    if (mRealPlayer != null) {
      mRealPlayer.closeSound();
      mRealPlayer.stopRealPlay();
    }
  }

  /**
   * Starts at the SDK's fluent level. getDeviceInfo and a successful setVideoLevel update it, and
   * it preselects the row in the quality dialog.
   */
  private int mCurrentLevelQuality = EZConstants.EZVideoLevel.VIDEO_LEVEL_FLUNET.getVideoLevel();

  /**
   * Rejects a repeat of the current level with a toast. Otherwise it asks the player to switch
   * levels through an Rx chain. On success it records the level, relabels the selector and
   * restarts playback with stopPlay then startPlay, which builds a fresh player. On failure only a
   * toast appears and the level stays the same. Example: with the current level 0, picking 高清
   * calls setVideoLevel with 2, and a true result sets mCurrentLevelQuality to 2.
   */
  private void setVideoLevel(String title, int videoLevel) {
    if (mCurrentLevelQuality == videoLevel) {
      AppUtil.showToast(getApplicationContext(), String.format("当前清晰度已是%s，请勿重复操作", title));
      return;
    }
    mPlayerLevelSettingDisposable = Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
      boolean isSetLevelSuccess = mRealPlayer.setVideoLevel(videoLevel);
      emitter.onNext(isSetLevelSuccess);
      emitter.onComplete();
    })
        .compose(RxUtils.io2Main())
        .subscribeWith(new DisposableObserver<Boolean>() {
          @Override
          public void onNext(Boolean isSuccess) {
            String message;
            if (isSuccess) {
              mCurrentLevelQuality = videoLevel;
              message = String.format("设置清晰度(%s)成功", title);
              ctbVideoQualitySelector.setText(title);
              stopPlay();
              startPlay(isEncrypt);
            } else {
              message = String.format("设置清晰度(%s)失败", title);
            }
            AppUtil.showToast(getApplicationContext(), message);
          }

          @Override
          public void onError(Throwable e) {
            if (mPlayerLevelSettingDisposable != null && !mPlayerLevelSettingDisposable.isDisposed()) {
              mPlayerLevelSettingDisposable.dispose();
            }
          }

          @Override
          public void onComplete() {
            if (mPlayerLevelSettingDisposable != null && !mPlayerLevelSettingDisposable.isDisposed()) {
              mPlayerLevelSettingDisposable.dispose();
            }
          }
        });
  }

  //视频播放/停止
  private boolean isPlayOpenStatus;
  //声音开关状态
  private boolean isSoundOpenStatus;

  /**
   * isPlayOpenStatus is set here at once rather than after the player callback, so a quick second
   * toggle acts on the requested state. The flag gates surfaceClick and autoSwitchSound.
   */
  private void autoPlayVideo(boolean playOpen) {
    if (playOpen) {
      startPlay(isEncrypt);
      isPlayOpenStatus = true;
    } else {
      stopPlay();
      isPlayOpenStatus = false;
    }
  }

  /**
   * Bound to the play/stop button in the control bar. Each press inverts the current play state.
   */
  private void autoPlayVideo() {
    autoPlayVideo(!isPlayOpenStatus);
  }

  /**
   * Hands the unlock to the Flutter side, with deviceId as the argument. A non-null result is
   * shown as a message, and null counts as failure.
   */
  private void openDoor() {
    ChannelMethodPlugin.methodChannel.invokeMethod("openDoor", deviceId,
        new MethodChannel.Result() {
          @Override
          public void success(Object result) {
            if (result != null) {
              String message = (String) result;
              Log.i(TAG, message);
              AppUtil.showToast(getApplicationContext(), message);
            } else {
              AppUtil.showToast(getApplicationContext(), "开门操作失败");
            }
          }

          @Override
          public void error(String errorCode, String errorMessage, Object errorDetails) {
            Log.i(TAG, errorMessage);
            AppUtil.showToast(getApplicationContext(), "开门操作失败，原因[" + errorMessage + "]");
          }

          @Override
          public void notImplemented() {
            AppUtil.showToast(getApplicationContext(), "没有实现该方法");
          }
        });
  }

  private void surfaceClick() {
    if (!isPlayOpenStatus) {//视频播放状态才能切换控制栏
      return;
    }
    if (mPlayerControlLl.getVisibility() == View.VISIBLE) {
      mPlayerControlLl.setVisibility(View.GONE);
    } else {
      mPlayerControlLl.setVisibility(View.VISIBLE);
    }
  }

  public void initEvent() {
    ibSpeaker.setOnClickListener(this);
    btnOpenDoor.setOnClickListener(this);
    ibCallAnswer.setOnClickListener(this);
    ibCallReject.setOnClickListener(this);
    mPlayerPlayLargeBtn.setOnClickListener(this);
    ctbVideoQualitySelector.setOnClickListener(this);
    mSurfaceView.setOnClickListener(this);
    mPlayerStopBtn.setOnClickListener(this);
    ctbCaptureBtn.setOnClickListener(this);
    mPlayerSoundBtn.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnOpenDoor:
        openDoor();
        break;
      case R.id.capture_button:
        capture();
        break;
      case R.id.player_play_btn:
        startPlay(isEncrypt);
        break;
      case R.id.ibCallAnswer:
        // Answer and reject both go through initCall, which checks the device call status before
        // any signal is sent.
        initCall("answer",true);
        break;
      case R.id.ibCallReject:
        // After answering, this button acts as hang-up: onDragBottom(true) closes the screen, and
        // beforeClose sends hangUp if the device reports onCall.
        if (isTalking) {
          onDragBottom(true);
        } else {
          initCall("reject",true);
        }
        break;
      case R.id.ibSpeaker:
        switchSpeaker();
        break;
      case R.id.play_sound_btn:
        autoSwitchSound();
        break;
      case R.id.play_stop_btn:
        autoPlayVideo();
        break;
      case R.id.realplay_id_surface_v:
        surfaceClick();
        break;
      case R.id.video_quality_button:
        showItemDialog(mCurrentLevelQuality);
        break;
    }
  }

  /**
   * Sets the layout, binds views, registers two receivers and schedules the polling task. A
   * TimerTask cannot be scheduled twice, so this must run once per instance. initView has to come
   * before initData and initEvent, because both use the bound views.
   */
  private void initEntrance() {
    //沉浸式
    ImmersionBar.with(this).init();
    // Lets the call screen appear over the lock screen and wake the display. The keep-on flag
    // holds the display on for the whole call.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    // setShowWhenLocked and setTurnScreenOn exist from API 27, the first level above O.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
    setContentView(R.layout.activity_real_play);
    // 透明状态栏
    ImmersionBar.with(this).transparentStatusBar();
    Intent intent = getIntent();
    // 区号
    periodNumber = intent.getStringExtra("periodNumber");
    // 楼栋
    buildingNumber = intent.getStringExtra("buildingNumber");
    // 单元
    unitNumber = intent.getStringExtra("unitNumber");
    // 楼层
    floorNumber = intent.getStringExtra("floorNumber");
    // 房号
    roomNumber = intent.getStringExtra("roomNumber");
    // 房号由楼层与两位房号组合而成，不足两位前补0
    roomNumber = floorNumber + (roomNumber.length() > 1 ? roomNumber : ("0" + roomNumber));
    // At this point roomNumber holds the combined value: floor "12" with room "3" gives "1203",
    // and with room "05" it gives "1205". getTalkCallInfo sends this value as the room number.
    mDeviceSerial = intent.getStringExtra(KEY_DEVICE_SERIAL);
    deviceId = intent.getStringExtra(KEY_DEVICE_ID);
    callingType = intent.getIntExtra(KEY_CALLING_TYPE, 0);
    callerName = intent.getStringExtra(KEY_CALLER_NAME);
    messageId = intent.getIntExtra(KEY_MESSAGE_ID, 0);
    mChannelNo = intent.getIntExtra(KEY_CHANNEL_NO, DEVICE_CHANNEL_NO);
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    initView();
    initData();
    initEvent();
    final IntentFilter filter = new IntentFilter();
    filter.addAction(ACTION_EXIT_RINGING_ACTIVITY);
    // Registered on the application context, so onDestroy unregisters it from that same context.
    getApplicationContext().registerReceiver(exitRingingActivityReceiver, filter);
    registerScreenStatusReceiver();
    // Ringing and vibration continue until stopRinging, which runs after a successful answer and
    // in onDestroy.
    vibrate();
    ringing();
    // Polling starts here and runs until responseCall cancels the task or cancelDeviceStatusTimer
    // cancels the timer.
    initTimer();
  }

  //轮询设备呼叫状态的计时器
  private Timer deviceStatusTimer = new Timer();
  /**
   * Tells the first surfaceCreated, which loads device info, apart from later ones, which only
   * resume playback.
   */
  private boolean isSurfaceHolderFirstCreated = true;
  /**
   * Runs on the Timer's own thread, and the screen is closed on the main thread. If the door unit
   * reports "onCall" before this device answers, the call was taken elsewhere, so the screen closes.
   */
  private TimerTask deviceStatusTask = new TimerTask() {
    @Override
    public void run() {
      try {
        // A blocking status query on the timer thread. Catching every exception keeps one failed
        // poll from killing the Timer thread and ending polling.
        String videoIntercomCallStatus = CloudOpenSDK.getInstance().getVideoIntercomCallStatus(mDeviceSerial);
        if ("onCall".equals(videoIntercomCallStatus)) {
          runOnUiThread(() -> onDragBottom(true));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  private void initTimer() {
    // The first run comes after 3000 ms and later runs every 2000 ms. A cancelled Timer or
    // TimerTask cannot be scheduled again, so polling cannot be restarted on this screen.
    deviceStatusTimer.schedule(deviceStatusTask, 3000, 2000L);
  }

  private void startPlay(boolean isEncrypt) {
    // A new player is created for the serial and channel on every call, and the one before it is
    // released. The surface must be set before startRealPlay.
    if (mRealPlayer != null) {
      mRealPlayer.release();
    }
    mRealPlayer = CloudOpenSDK.getInstance().createPlayer(mDeviceSerial, mChannelNo);
    //传入Surface
    mRealPlayer.setSurfaceHolder(mSurfaceView.getHolder());
    //设置验证码，设置后，开始播放的时候强加密设备会播放成功
    if (isEncrypt) {
      mRealPlayer.setPlayVerifyCode(VERIFY_CODE);
    }
    /**
     *   启动播放
     */
    mRealPlayer.startRealPlay();
    // The large play button is hidden and the spinner shown until a success or failure callback
    // hides the spinner.
    mPlayerPlayLargeBtn.setVisibility(View.GONE);
    mProgressBar.setVisibility(View.VISIBLE);
    //回调处理
    mRealPlayer.setOnRealPlayListener(new CloudOpenSDKListener.OnRealPlayListener() {
      @Override
      public void onRealPlaySuccess() {
        isPlayOpenStatus = true;
        mProgressBar.setVisibility(View.GONE);
        //默认开启声音
        if (mRealPlayer.openSound()) {
          isSoundOpenStatus = true;
        }
        // mTalkAbility stays null until getDeviceInfo has set it. For full duplex, talk that was on
        // before a replay (for example after a quality change) is restarted.
        if (mTalkAbility == EZConstants.EZTalkbackCapability.EZTalkbackFullDuplex) {
          if (voiceTalkStatus) {
            mRealPlayer.startVoiceTalk();
          }
        }
        // The icons switch to the playing state whatever openSound returned.
        mPlayerSoundBtn.setBackgroundResource(R.drawable.play_control_sound_selector);
        mPlayerStopBtn.setBackgroundResource(R.drawable.player_stop_selector);
      }

      @Override
      public void onStopRealPlaySuccess() {
        // Resets both flags and restores the large play button, so tapping it starts playback
        // again.
        isPlayOpenStatus = false;
        isSoundOpenStatus = false;
        mPlayerSoundBtn.setBackgroundResource(R.drawable.play_control_sound_off_selector);
        mPlayerStopBtn.setBackgroundResource(R.drawable.player_play_selector);
        mPlayerControlLl.setVisibility(View.GONE);
        mPlayerPlayLargeBtn.setVisibility(View.VISIBLE);
      }

      @Override
      public void onRealPlayFailed(int errorCode, String msgType, String errorMsg, String requestId) {
        String errorInfo = String.format("errorCode：%d, %s", errorCode, errorMsg);
        Log.i(TAG, errorInfo);
        AppUtil.showToast(getApplicationContext(), errorInfo);
        isPlayOpenStatus = false;
        isSoundOpenStatus = false;
        mProgressBar.setVisibility(View.GONE);
        // These two codes open the verify-code dialog unless it is already showing. Any other code
        // stops the player.
        if (errorCode == 400035 || errorCode == 400036) {
          if (!mVerifyCodeAlertDialog.isShowing()) {
            mVerifyCodeAlertDialog.show();
          }
        } else {
          stopPlay();
        }
      }

      @Override
      public void onVideoSizeChanged(int width, int height) {

      }
    });
  }

  /**
   * Binds every view that initData, initEvent and the play callbacks use. It also builds the
   * verify-code dialog ahead of time.
   */
  public void initView() {
    tvRejectOrHangup = findViewById(R.id.tvRejectOrHangup);
    ibSpeaker = findViewById(R.id.ibSpeaker);
    btnOpenDoor = findViewById(R.id.btnOpenDoor);
    tvCallerName = findViewById(R.id.tvCallerName);
    ibCallAnswer = findViewById(R.id.ibCallAnswer);
    ibCallReject = findViewById(R.id.ibCallReject);
    llCallAnswer = findViewById(R.id.llCallAnswer);
    llSpeaker = findViewById(R.id.llSpeaker);
    mSurfaceView = findViewById(R.id.realplay_id_surface_v);
    mProgressBar = findViewById(R.id.realplay_id_pb);
    mPlayerPlayLargeBtn = findViewById(R.id.player_play_btn);
    mPlayerAreaRl = findViewById(R.id.realplay_player_area);
    mPlayerControlLl = findViewById(R.id.play_control_bar);
    // 播放/停止按钮
    mPlayerStopBtn = findViewById(R.id.play_stop_btn);
    // 声音开关按钮
    mPlayerSoundBtn = findViewById(R.id.play_sound_btn);
    //抓拍按钮
    ctbCaptureBtn = findViewById(R.id.capture_button);
    // 设置清晰度按钮
    ctbVideoQualitySelector = findViewById(R.id.video_quality_button);
    //验证码输入框
    @SuppressLint("InflateParams")
    View view = LayoutInflater.from(this).inflate(R.layout.item_edit_view, null);
    EditText editView = view.findViewById(R.id.input_id_et);
    // The field starts with the current static VERIFY_CODE, which is the last confirmed code in
    // this process.
    editView.setText(VERIFY_CODE);
    mVerifyCodeAlertDialog = new AlertDialog.Builder(this).setTitle("设备验证码").setView(view)
        .setPositiveButton("确定", (dialog, which) -> {
          String editText = editView.getText().toString().trim();
          // An empty entry only shows a toast. AlertDialog still dismisses itself after the button
          // click.
          if (StringUtil.isEmpty(editText)) {
            AppUtil.showToast(getApplicationContext(), "请输入设备验证码");
          } else {
            VERIFY_CODE = editText;
            SPUtils.put(getApplication(), "VERIFY_CODE", editText);
            isEncrypt = true;
            // Passing true keeps the code in use for this replay. startPlay releases the failed
            // player and creates a new one.
            startPlay(true);
            dialog.dismiss();
          }
        }).setNegativeButton("取消", (dialog, which) -> {
          dialog.dismiss();
        }).create();
    mVerifyCodeAlertDialog.setCanceledOnTouchOutside(false);
  }

  /**
   * Takes a frame from the current player. The snapshot popup is shown only when
   * saveImageToGallery reports success with 2.
   */
  private void capture() {
    Bitmap captureBitmap = mRealPlayer.capturePicture();
    if (saveImageToGallery(captureBitmap) == 2) {
      showCapturePicPopupWindow(captureBitmap);
    }
  }

  /**
   * 保存bitmap到画廊
   *
   * @param bmp Bitmap，需要保存的图片
   * @return int，保存成功返回2，失败返回-1
   */
  public int saveImageToGallery(Bitmap bmp) {
    // Returns -1 for a null bitmap, for a folder that cannot be created, and for any write error.
    // Only a completed write returns 2.
    if (bmp == null) {
      AppUtil.showToast(getApplicationContext(), "无法获取截图,保存失败");
      return -1;
    }
    // Writes to a SmartCommunity folder under the external storage root, which needs the storage
    // permission requested in open().
    File appDir = new File(Environment.getExternalStorageDirectory(), "SmartCommunity");
    if (!appDir.exists()) {
      boolean isExit = !appDir.mkdirs();
      if (isExit) {
        AppUtil.showToast(getApplicationContext(), "无法创建文件夹,保存失败");
        return -1;
      }
    }

    // 保存图片
    long current = System.currentTimeMillis();
    // The millisecond timestamp keeps file names apart for snapshots taken in different
    // milliseconds.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-ddHHmmssSSS");
    Date currentDate = new Date(current);

    String fileName = sdf.format(currentDate) + ".jpg";
    File file = new File(appDir, fileName);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      file.setLastModified(DateTimeUtil.getNow().getTime());
      // Quality 100 is the highest JPEG setting, and the bitmap is compressed straight into the
      // file stream.
      bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      // After flushing, the media scanner is asked to index the new file so galleries can list it.
      fos.flush();

      // 通知图库更新
      // 扫描单个文件
      sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
      AppUtil.showToast(getApplicationContext(), "截图已保存到" + appDir.getAbsolutePath() + File.separator + fileName);
      return 2;
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // The stream is closed on every path, including the return of 2 from inside the try block.
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    return -1;
  }

  /**
   * Starts true, and each switchSpeaker call flips it.
   */
  private boolean isSpeakerOn = true;

  /**
   * Example: the first tap sets isSpeakerOn to false, the mode to MODE_IN_COMMUNICATION, the
   * speakerphone off and the off icon. The second tap restores MODE_NORMAL and the speakerphone.
   */
  private void switchSpeaker() {
    isSpeakerOn = !isSpeakerOn;
    audioManager.setMode(isSpeakerOn ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
    audioManager.setSpeakerphoneOn(isSpeakerOn);
    ibSpeaker.setBackgroundResource(isSpeakerOn ? R.drawable.icon_call_speaker_on : R.drawable.icon_call_speaker_off);
  }

  private void clip() {
    capture();
  }

  /**
   * After answering, the answer block gives way to the speaker toggle and the reject label reads
   * hang-up, matching the reject button's role once isTalking is set.
   */
  private void hideCancelOrAnswerBtn() {
    llCallAnswer.setVisibility(View.GONE);
    llSpeaker.setVisibility(View.VISIBLE);
    tvRejectOrHangup.setText("挂断");
  }

  /**
   * Can run more than once: the vibrator reference is cleared after cancelling, and the ringtone
   * is stopped again if present.
   */
  private void stopRinging() {
    if (vibrator != null) {
      vibrator.cancel();
      vibrator = null;
    }
    if (ringtone != null) {
      ringtone.stop();
    }
  }

  /**
   * Builds the call info and sends answerType to the door unit. isResponse is true for user taps
   * and false when beforeClose sends the signal. It decides whether toasts appear and whether this
   * method closes the screen.
   */
  private void responseCall(String answerType, boolean isResponse) {
    TalkCallInfo talkCallInfo = getTalkCallInfo();
    Log.i(TAG, "*************************************************************发送指令:" + answerType);
    // The polling task is cancelled before sending, so a poll cannot close the screen while the
    // signal is in flight.
    deviceStatusTask.cancel();
    CloudOpenSDK.getInstance().sendVideoIntercomCallSignal(talkCallInfo, answerType, new OnCommonCallBack() {
      @Override
      public void onSuccess() {
        // Answering stops the ringtone and vibration, switches sound and talk on, swaps the answer
        // button for the speaker button, and stops polling. A reject or hang-up sent by the user
        // closes the screen without sending it again.
        switch (answerType) {
          case "answer":
            isTalking = true;
            if (isResponse) {
              AppUtil.showToast(getApplicationContext(), "已接听");
            }
            Log.i(TAG, "已接听");
            //停止铃声
            stopRinging();
            // Switches sound through autoSwitchSound, which does nothing unless video is playing.
            autoSwitchSound();
            // Starts or toggles talk according to mTalkAbility, as switchTalk decides.
            switchTalk();
            hideCancelOrAnswerBtn();
            cancelDeviceStatusTimer();
            break;
          case "reject":
            if (isResponse) {
              AppUtil.showToast(getApplicationContext(), "已拒绝");
            }
            Log.i(TAG, "已拒绝");
            if (isResponse) {
              onDragBottom(false);
            }
            break;
          case "hangUp":
            if (isResponse) {
              AppUtil.showToast(getApplicationContext(), "已挂断");
            }
            Log.i(TAG, "已挂断");
            if (isResponse) {
              onDragBottom(false);
            }
            break;
        }
      }

      @Override
      public void onFailed(Exception e) {
        String message = "操作失败,原因[" + e.getLocalizedMessage() + "]";
        AppUtil.showToast(getApplicationContext(), message);
        Log.i(TAG, message);
        switch (answerType) {
          case "answer":
            // A failed answer only stops polling, so the screen stays open. A failed reject or
            // hang-up still closes it, unless it was sent by a screen already closing.
            cancelDeviceStatusTimer();
            break;
          case "reject":
            if (isResponse) {
              onDragBottom(false);
            }
            break;
          case "hangUp":
            if (isResponse) {
              onDragBottom(false);
            }
            break;
        }
      }
    });
  }

  /**
   * Cancels the whole Timer. Any task still scheduled on it stops as well.
   */
  private void cancelDeviceStatusTimer() {
    if (deviceStatusTimer != null) {
      deviceStatusTimer.cancel();
    }
  }

  /**
   * Queries the call status and acts on the result. "ring" sends answerType. "onCall" closes the
   * screen, and beforeClose then sends hangUp. "idle" shows a notice but still sends answerType.
   * Any other string does nothing. A failed query closes the screen with sendCommand true.
   */
  private void initCall(String answerType, boolean isResponse) {
    CloudOpenSDK.getInstance().getVideoIntercomCallStatus(mDeviceSerial, new OnCommonCallBackV2<String>() {
      @Override
      public void onSuccess(String result) {
        switch (result) {
          case "ring":
            responseCall(answerType, isResponse);
            break;
          case "onCall":
            onDragBottom(true);
            Log.d(TAG, "已被其他用户接听或设备繁忙...");
            if (isResponse) {
              AppUtil.showToast(getApplicationContext(), "已被其他用户接听或设备繁忙...");
            }
            break;
          case "idle":
            Log.d(TAG, "用户已经停止呼叫");
            if (isResponse) {
              AppUtil.showToast(getApplicationContext(), "用户已经停止呼叫");
            }
            responseCall(answerType, isResponse);
            break;
        }
      }

      @Override
      public void onFailed(Exception e) {
        Log.i(TAG, "获取设备状态失败!原因[" + e.getLocalizedMessage() + "]");
        AppUtil.showToast(getApplicationContext(), "获取设备状态失败");
        onDragBottom(true);
      }
    });
  }

  private void autoSwitchSound() {
    if (!isPlayOpenStatus) {//视频播放状态才能开关声音
      return;
    }
    // 开启/关闭声音
    boolean result = false;
    if (isSoundOpenStatus) {
      result = mRealPlayer.closeSound();
    } else {
      result = mRealPlayer.openSound();
    }
    // The flag flips only when the SDK call succeeds. A failed open or close leaves it as it was.
    if (result) {
      isSoundOpenStatus = !isSoundOpenStatus;
    }
    // The icon is set from the flag after the attempt, so it follows the recorded state rather
    // than the attempted one.
    mPlayerSoundBtn.setBackgroundResource(
        isSoundOpenStatus ? R.drawable.play_control_sound_selector : R.drawable.play_control_sound_off_selector);
  }

  /**
   * hideCapturePicPopupWindow always leaves the field null, so the creation branch runs on every
   * call. Each call builds a new full-screen popup anchored below the player area.
   */
  private void showCapturePicPopupWindow(Bitmap bitmap) {
    hideCapturePicPopupWindow();
    if (mCapturePicPopupWindow == null) {
      LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      @SuppressLint("InflateParams")
      ViewGroup popupView = (ViewGroup) inflater.inflate(R.layout.dialog_capture_pic, null, true);
      ImageView popupCloseIv = popupView.findViewById(R.id.capture_close_ic);
      mCaptureImgIv = popupView.findViewById(R.id.capture_img);

      mCapturePicPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT, true);
      mCapturePicPopupWindow.setBackgroundDrawable(new BitmapDrawable());
      mCapturePicPopupWindow.setAnimationStyle(R.style.popwindowAppearAnim);
      mCapturePicPopupWindow.setFocusable(true);
      mCapturePicPopupWindow.setOutsideTouchable(false);
      mCapturePicPopupWindow.showAsDropDown(mPlayerAreaRl);
      // Any dismissal runs hideCapturePicPopupWindow, which clears the field so the next snapshot
      // builds a fresh popup.
      mCapturePicPopupWindow.setOnDismissListener(this::hideCapturePicPopupWindow);

      popupCloseIv.setOnClickListener(v -> hideCapturePicPopupWindow());
    }
    mCaptureImgIv.setImageBitmap(bitmap);
    mCapturePicPopupWindow.update();
  }

  private void hideCapturePicPopupWindow() {
    if (mCapturePicPopupWindow != null) {
      mCapturePicPopupWindow.dismiss();
      mCapturePicPopupWindow = null;
    }
  }

  private TalkCallInfo getTalkCallInfo(String roomNum, String periodNumber, String buildingNumber,
                                       String unitNumber, String floorNumber,
                                       String devIndex, String unitType
  ) {
    TalkCallInfo talkCallInfo = new TalkCallInfo();
    // 设备序列号
    talkCallInfo.setDeviceSerial(mDeviceSerial);
    // 房号
    talkCallInfo.setRoomNum(roomNum);
    // 区号
    talkCallInfo.setPeriodNumber(periodNumber);
    // 栋号,单元,楼层
    talkCallInfo.setBuildingNumber(buildingNumber);
    talkCallInfo.setUnitNumber(unitNumber);
    talkCallInfo.setFloorNumber(floorNumber);
    //设备索引,门口机为1
    talkCallInfo.setDevIndex(devIndex);
    //门口机为outdoor
    talkCallInfo.setUnitType(unitType);
    return talkCallInfo;
  }

  /**
   * Fills the call info from the extras read in initEntrance, with the combined roomNumber, device
   * index "1" and unit type "outdoor". responseCall and hangUp both use it.
   */
  private TalkCallInfo getTalkCallInfo() {
    return getTalkCallInfo(roomNumber, periodNumber, buildingNumber,
        unitNumber, floorNumber, "1", "outdoor"
    );
  }

  /**
   * Sends hangUp without checking the call status, and only logs the result. onDestroy calls it,
   * so it runs on every destruction, including after a reject was sent.
   */
  private void hangUp() {
    TalkCallInfo talkCallInfo = getTalkCallInfo();
    CloudOpenSDK.getInstance().sendVideoIntercomCallSignal(talkCallInfo, "hangUp", new OnCommonCallBack() {
      @Override
      public void onSuccess() {
        Log.i(TAG, "已挂断");
      }

      @Override
      public void onFailed(Exception e) {
        Log.i(TAG, "挂断失败");
      }
    });
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        finish();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * 屏幕亮灭广播接收器
   */
  private BroadcastReceiver mScreenStatusReceiver = new BroadcastReceiver() {

    String SCREEN_ON = Intent.ACTION_SCREEN_ON;
    String SCREEN_OFF = Intent.ACTION_SCREEN_OFF;

    @Override
    public void onReceive(Context context, Intent intent) {
      // 亮屏时恢复播放
      if (SCREEN_ON.equals(intent.getAction())) {
        // startPlay always releases and recreates the player, so playback restarts with a fresh
        // player even if it was already playing.
        autoPlayVideo(true);
      }
    }
  };

  /**
   * Releases the player and unregisters both receivers from the contexts they were registered on.
   * It then stops ringing and sends a final hangUp. By the time stopPlay runs here the player is
   * already null.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mRealPlayer != null) {
      mRealPlayer.release();
      mRealPlayer = null;
    }
    if (exitRingingActivityReceiver != null) {
      getApplicationContext().unregisterReceiver(exitRingingActivityReceiver);
    }
    if (mScreenStatusReceiver != null) {
      unregisterReceiver(mScreenStatusReceiver);
    }
    stopPlay();
    stopRinging();
    hangUp();
  }

  /**
   * Plays the default ringtone from the system settings. stopRinging stops it.
   */
  private void ringing() {
    Uri notification = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
    ringtone = RingtoneManager.getRingtone(this, notification);
    ringtone.play();
  }

  private void vibrate() {
    vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    // Android reads the pattern as alternating wait and vibrate durations in milliseconds,
    // starting with a wait of 0. Repeat index 3 loops from the fourth entry until cancel is
    // called.
    long[] pattern = {0, 400, 800, 600, 800, 800, 800, 1000};
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createWaveform(pattern, 3));
    } else {
      vibrator.vibrate(pattern, 3);
    }
  }

  @Override
  public void finish() {
    // Every finish, including the home button, goes through onDragBottom so the player, timer
    // and notification are cleaned up; it sends no call signal, and onDestroy hangs up.
    // onDragBottom ends with super.finish(), which avoids calling back into this override.
    onDragBottom(false);
  }

  /**
   * Set only when an answer signal succeeds. Afterwards the reject button hangs up, and an exit
   * broadcast with cancel true is ignored.
   */
  private boolean isTalking;

  /**
   * The order is: stop and release the player, stop polling, signal the door unit when sendCommand
   * is set, remove the notification, then close. The signal is sent asynchronously, so its reply
   * may arrive after the activity has finished.
   */
  public void onDragBottom(boolean sendCommand) {
    AppUtil.showToast(this.getApplicationContext(), "通话结束");
    if (mRealPlayer != null) {
      mRealPlayer.stopRealPlay();
      mRealPlayer.release();
      mRealPlayer = null;
    }
    cancelDeviceStatusTimer();
    //发送取消指令
    if (sendCommand) {
      beforeClose();
    }
    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      // 删除通知
      if (messageId > 0) {
        // Cancelled only for a positive id; a missing extra gives 0 and nothing is removed.
        notificationManager.cancel(messageId);
      }
    }
    super.finish();
  }


  /**
   * 关闭前根据设备呼叫状态发送拒绝或挂断指令
   */
  private void beforeClose() {
    // A ringing call is rejected and an active call is hung up. For "idle" or any other status,
    // nothing is sent. Passing false for isResponse suppresses the toasts, and the screen, already
    // closing, is not closed again.
    CloudOpenSDK.getInstance().getVideoIntercomCallStatus(mDeviceSerial, new OnCommonCallBackV2<String>() {
      @Override
      public void onSuccess(String result) {
        switch (result) {
          case "ring":
            responseCall("reject", false);
            break;
          case "onCall":
            responseCall("hangUp", false);
            break;
        }
      }

      @Override
      public void onFailed(Exception e) {
        Log.i(TAG, "获取设备状态失败!原因[" + e.getLocalizedMessage() + "]");
      }
    });
  }

  private SensorManager mSensorManager;
  private Sensor mSensor;

  /**
   * Closes this screen when the exit action names this screen's device serial. The "cancel" extra
   * defaults to true, and with true an answered call stays open, so only cancel false closes an
   * active call. Closing uses onDragBottom(true), which reports a reject or hang-up to the door
   * unit.
   */
  private BroadcastReceiver exitRingingActivityReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent == null ? null : intent.getAction();
      Log.i(TAG, "*****************************收到广播" + action);
      boolean cancel = true;
      if (intent != null) {
        cancel = intent.getBooleanExtra("cancel", cancel);
      }
      // isAlive always returns true, so only a null or empty action returns here.
      if(!isAlive() || !StringUtil.isNotEmpty(action, true)) {
        Log.e(TAG, "exitRingingActivityReceiver.onReceive  isAlive() == false || StringUtil.isNotEmpty(action, true) == false >> return;");
        return;
      }
      switch (action) {
        case ACTION_EXIT_RINGING_ACTIVITY:
          if(cancel && isTalking) {
            return;
          }
          // 关闭呼叫界面
          String deviceSerial = intent.getStringExtra(KEY_DEVICE_SERIAL);
          if (mDeviceSerial.equals(deviceSerial)) {
            Log.i(TAG, "*****************************关闭界面");
            onDragBottom(true);
          }
          break;
      }
    }
  };

  /**
   * Keeps voiceTalkStatus in step with the SDK: a failure or a stop clears it. A successful start
   * sets it only for half duplex, because switchTalk already flips it for full duplex.
   */
  private CloudOpenSDKListener.OnVoiceTalkListener onVoiceTalkListener = new CloudOpenSDKListener.OnVoiceTalkListener() {
    @Override
    public void onVoiceTalkFail(int errorCode, String msgType, String errorMsg, String requestId) {
      voiceTalkStatus = false;
      Log.e(TAG, errorMsg);
    }

    @Override
    public void onStartVoiceTalkSuccess() {
      // 半双工时标记对讲已开启
      if (mTalkAbility == EZConstants.EZTalkbackCapability.EZTalkbackHalfDuplex) {
        mRealPlayer.setVoiceTalkStatus(true);
        voiceTalkStatus = true;
      }
    }

    @Override
    public void onStopVoiceTalkSuccess() {
      Log.e(TAG, "关闭对讲功能");
      voiceTalkStatus = false;
    }
  };

  /**
   * switchTalk reads this flag, and so does onRealPlaySuccess, which restarts full-duplex talk
   * after a replay when it is set.
   */
  private boolean voiceTalkStatus = false;

  private boolean isAlive() {
    return true;
  }

  /**
   * The current level preselects its row. Choosing a row closes the dialog and uses the row index
   * as both the label index and the level, so row 3 requests level 3 labelled 超清.
   */
  private void showItemDialog(int currentLevelQuality) {
    new AlertDialog.Builder(this).setTitle("清晰度")
        .setSingleChoiceItems(totalVideoLevelOptions, currentLevelQuality, (dialog, which) -> {
          dialog.dismiss();
          setVideoLevel(totalVideoLevelOptions[which], which);
        }).show();
  }
}
