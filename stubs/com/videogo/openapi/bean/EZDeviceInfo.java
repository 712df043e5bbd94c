// Stand-in for the EZVIZ SDK's EZDeviceInfo (not served): a device's talk capability and cameras.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import java.util.List;

public class EZDeviceInfo {
    private final EZConstants.EZTalkbackCapability talkCapability;
    private final List<EZCameraInfo> cameraInfoList;

    public EZDeviceInfo(EZConstants.EZTalkbackCapability talkCapability, List<EZCameraInfo> cameraInfoList) {
        this.talkCapability = talkCapability;
        this.cameraInfoList = cameraInfoList;
    }

    public EZConstants.EZTalkbackCapability isSupportTalk() {
        return talkCapability;
    }

    public List<EZCameraInfo> getCameraInfoList() {
        return cameraInfoList;
    }
}
