// Stand-in for the EZVIZ SDK's EZCameraInfo (not served): a camera channel, its video level and the
// qualities it offers.
package com.videogo.openapi.bean;

import com.videogo.openapi.EZConstants;

import java.util.ArrayList;

public class EZCameraInfo {
    private final int cameraNo;
    private final int videoLevel;

    public EZCameraInfo(int cameraNo, int videoLevel) {
        this.cameraNo = cameraNo;
        this.videoLevel = videoLevel;
    }

    public int getCameraNo() {
        return cameraNo;
    }

    public EZConstants.EZVideoLevel getVideoLevel() {
        return EZConstants.EZVideoLevel.values()[videoLevel];
    }

    public ArrayList<EZVideoQualityInfo> getVideoQualityInfos() {
        ArrayList<EZVideoQualityInfo> qualities = new ArrayList<>();
        for (EZConstants.EZVideoLevel level : EZConstants.EZVideoLevel.values()) {
            qualities.add(new EZVideoQualityInfo(level.getVideoLevel()));
        }
        return qualities;
    }
}
