// Stand-in for HikVision's cloud SDK player (not served; no video is decoded or drawn): it streams
// a DoorStation's channel and reports start, stop, failure and talk to its listeners later, on the
// main looper. A station with a verify code refuses a stream without that code (400035).
package com.hikvision.cloud.sdk.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.videogo.openapi.EZConstants;

public class CloudVideoPlayer {
    public static final int ERROR_NO_CHANNEL = -1;
    public static final int ERROR_VERIFY_CODE = 400035;
    public static final int ERROR_NO_TALK = -2;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final DoorStation station;
    private final int channelNo;
    private SurfaceHolder surfaceHolder;
    private String verifyCode;
    private CloudOpenSDKListener.OnRealPlayListener realPlayListener;
    private CloudOpenSDKListener.OnVoiceTalkListener voiceTalkListener;
    private volatile boolean playing;
    private boolean voiceTalkStatus;
    private boolean released;

    public CloudVideoPlayer(DoorStation station, int channelNo) {
        this.station = station;
        this.channelNo = channelNo;
    }

    public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    public void setPlayVerifyCode(String verifyCode) {
        this.verifyCode = verifyCode;
    }

    public void setOnRealPlayListener(CloudOpenSDKListener.OnRealPlayListener realPlayListener) {
        this.realPlayListener = realPlayListener;
    }

    public void setOnVoicTalkListener(CloudOpenSDKListener.OnVoiceTalkListener voiceTalkListener) {
        this.voiceTalkListener = voiceTalkListener;
    }

    public void startRealPlay() {
        mainHandler.post(() -> {
            if (released) {
                return;
            }
            if (station == null || channelNo < 1 || channelNo > station.channels) {
                realPlayListener.onRealPlayFailed(ERROR_NO_CHANNEL, "realPlay", "no such device or channel", null);
            } else if (station.verifyCode != null && !station.verifyCode.equals(verifyCode)) {
                realPlayListener.onRealPlayFailed(ERROR_VERIFY_CODE, "realPlay", "the device needs its verify code", null);
            } else {
                playing = true;
                station.streamingChannel = channelNo;
                realPlayListener.onRealPlaySuccess();
            }
        });
    }

    public void stopRealPlay() {
        if (!playing) {
            return;
        }
        playing = false;
        station.streamingChannel = 0;
        mainHandler.post(() -> realPlayListener.onStopRealPlaySuccess());
    }

    /** Sound can be switched only on a live stream. */
    public boolean openSound() {
        // Only reports whether a stream plays; no audio is switched, whereas the real player turns
        // the stream's sound on or off.
        return playing;
    }

    public boolean closeSound() {
        return playing;
    }

    public boolean setVideoLevel(int videoLevel) {
        if (station == null || videoLevel < 0 || videoLevel > 3) {
            return false;
        }
        station.videoLevel = videoLevel;
        return true;
    }

    /** A frame of the stream, sized by its video level; null when nothing plays. */
    public Bitmap capturePicture() {
        if (!playing) {
            return null;
        }
        // The picture is a plain dark-gray fill of 160 by 90 times (level + 1), e.g. 480 by 270 at
        // level 2, not the decoded frame the real player captures.
        int scale = station.videoLevel + 1;
        Bitmap frame = Bitmap.createBitmap(160 * scale, 90 * scale, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.DKGRAY);
        return frame;
    }

    public void startVoiceTalk() {
        mainHandler.post(() -> {
            if (voiceTalkListener == null) {
                return;
            }
            if (station.talkCapability == EZConstants.EZTalkbackCapability.EZTalkbackNoSupport) {
                voiceTalkListener.onVoiceTalkFail(ERROR_NO_TALK, "voiceTalk", "the device cannot talk", null);
            } else {
                station.talking = true;
                voiceTalkListener.onStartVoiceTalkSuccess();
            }
        });
    }

    public void stopVoiceTalk() {
        mainHandler.post(() -> {
            station.talking = false;
            if (voiceTalkListener != null) {
                voiceTalkListener.onStopVoiceTalkSuccess();
            }
        });
    }

    /**
     * Stored but never read, while the real player uses it to switch half-duplex talk between
     * speaking and listening.
     */
    public void setVoiceTalkStatus(boolean voiceTalkStatus) {
        this.voiceTalkStatus = voiceTalkStatus;
    }

    public void release() {
        released = true;
        if (playing) {
            playing = false;
            station.streamingChannel = 0;
        }
    }
}
