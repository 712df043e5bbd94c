// Stand-in for a door station on HikVision's cloud, played by a run (a device is not rebuilt): its
// camera channels, talk capability, video level, verify code (null for none), the channel it
// streams (0 for none), whether it talks, and its call status: "idle", "ring" or "onCall". A run
// adds one and sets callStatus to "ring" when it calls, or to "onCall" when another member answers.
package com.hikvision.cloud.sdk.core;

import com.videogo.openapi.EZConstants;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DoorStation {
    private static final Map<String, DoorStation> STATIONS = new ConcurrentHashMap<>();

    public final int channels;
    public final EZConstants.EZTalkbackCapability talkCapability;
    public final String verifyCode;
    public volatile int videoLevel;
    public volatile int streamingChannel;
    public volatile boolean talking;
    public volatile String callStatus = "idle";

    private DoorStation(int channels, EZConstants.EZTalkbackCapability talkCapability, int videoLevel, String verifyCode) {
        this.channels = channels;
        this.talkCapability = talkCapability;
        this.videoLevel = videoLevel;
        this.verifyCode = verifyCode;
    }

    public static DoorStation add(String serial, int channels, EZConstants.EZTalkbackCapability talkCapability,
                                  int videoLevel, String verifyCode) {
        DoorStation station = new DoorStation(channels, talkCapability, videoLevel, verifyCode);
        STATIONS.put(serial, station);
        return station;
    }

    public static DoorStation find(String serial) {
        return serial == null ? null : STATIONS.get(serial);
    }

    public EZDeviceInfo deviceInfo() {
        List<EZCameraInfo> cameras = new ArrayList<>();
        for (int channelNo = 1; channelNo <= channels; channelNo++) {
            cameras.add(new EZCameraInfo(channelNo, videoLevel));
        }
        return new EZDeviceInfo(talkCapability, cameras);
    }
}
