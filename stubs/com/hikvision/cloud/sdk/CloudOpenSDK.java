// Stand-in for HikVision's cloud SDK and its cloud (not served). init takes a token; after it, the
// door stations a run adds (DoorStation) answer device look-ups, call status and call signals, and
// createPlayer streams from them.
package com.hikvision.cloud.sdk;

import android.app.Application;

import com.hikvision.cloud.sdk.core.CloudVideoPlayer;
import com.hikvision.cloud.sdk.core.DoorStation;
import com.hikvision.cloud.sdk.core.OnCommonCallBack;
import com.hikvision.cloud.sdk.core.OnCommonCallBackV2;
import com.hikvision.cloud.sdk.core.TalkCallInfo;
import com.videogo.exception.BaseException;
import com.videogo.openapi.bean.EZDeviceInfo;

public class CloudOpenSDK {
    private static CloudOpenSDK instance;
    private boolean logDebugMode;
    private volatile boolean initSuccess;

    public static synchronized CloudOpenSDK getInstance() {
        if (instance == null) {
            instance = new CloudOpenSDK();
        }
        return instance;
    }

    /**
     * The flag is stored but nothing here reads it, so no logging changes, unlike the real SDK's
     * debug logging.
     */
    public CloudOpenSDK setLogDebugMode(boolean logDebugMode) {
        this.logDebugMode = logDebugMode;
        return this;
    }

    /**
     * Any non-empty token is accepted and the callback answers at once on the caller's thread,
     * with no call to the cloud as the real SDK makes.
     */
    public void init(Application application, String token, OnCommonCallBack callBack) {
        if (token == null || token.isEmpty()) {
            callBack.onFailed(new BaseException("token is empty"));
            return;
        }
        initSuccess = true;
        callBack.onSuccess();
    }

    public boolean isInitSuccess() {
        return initSuccess;
    }

    private static void checkInit() throws BaseException {
        if (!getInstance().initSuccess) {
            throw new BaseException("SDK is not initialised");
        }
    }

    public static EZDeviceInfo getEZDeviceInfo(String deviceSerial) throws BaseException {
        checkInit();
        DoorStation station = DoorStation.find(deviceSerial);
        return station == null ? null : station.deviceInfo();
    }

    private static DoorStation station(String deviceSerial) throws BaseException {
        checkInit();
        DoorStation station = DoorStation.find(deviceSerial);
        if (station == null) {
            throw new BaseException("no device " + deviceSerial);
        }
        return station;
    }

    public CloudVideoPlayer createPlayer(String deviceSerial, int channelNo) {
        return new CloudVideoPlayer(DoorStation.find(deviceSerial), channelNo);
    }

    public String getVideoIntercomCallStatus(String deviceSerial) throws BaseException {
        return station(deviceSerial).callStatus;
    }

    public void getVideoIntercomCallStatus(String deviceSerial, OnCommonCallBackV2<String> callBack) {
        String status;
        try {
            status = getVideoIntercomCallStatus(deviceSerial);
        } catch (BaseException e) {
            callBack.onFailed(e);
            return;
        }
        callBack.onSuccess(status);
    }

    /** answer while ringing puts the call on; reject while ringing, or hangUp on a call not idle, ends it. */
    public void sendVideoIntercomCallSignal(TalkCallInfo talkCallInfo, String signal, OnCommonCallBack callBack) {
        try {
            DoorStation station = station(talkCallInfo.getDeviceSerial());
            synchronized (station) {
                String status = station.callStatus;
                String next = null;
                if ("ring".equals(status) && "answer".equals(signal)) {
                    next = "onCall";
                } else if ("ring".equals(status) && "reject".equals(signal)
                        || !"idle".equals(status) && "hangUp".equals(signal)) {
                    next = "idle";
                }
                if (next == null) {
                    throw new BaseException(signal + " is refused while " + status);
                }
                station.callStatus = next;
            }
        } catch (BaseException e) {
            callBack.onFailed(e);
            return;
        }
        callBack.onSuccess();
    }
}
