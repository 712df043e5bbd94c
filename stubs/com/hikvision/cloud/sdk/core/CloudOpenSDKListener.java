// Stand-in for HikVision's cloud SDK player listeners (not served).
package com.hikvision.cloud.sdk.core;

public class CloudOpenSDKListener {
    public interface OnRealPlayListener {
        void onRealPlaySuccess();

        void onStopRealPlaySuccess();

        void onRealPlayFailed(int errorCode, String msgType, String errorMsg, String requestId);

        void onVideoSizeChanged(int width, int height);
    }

    public interface OnVoiceTalkListener {
        void onVoiceTalkFail(int errorCode, String msgType, String errorMsg, String requestId);

        void onStartVoiceTalkSuccess();

        void onStopVoiceTalkSuccess();
    }
}
