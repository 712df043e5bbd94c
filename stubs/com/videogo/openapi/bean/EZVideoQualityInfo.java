// Stand-in for the EZVIZ SDK's EZVideoQualityInfo (not served): one video level a camera offers.
package com.videogo.openapi.bean;

public class EZVideoQualityInfo {
    private final int videoLevel;

    public EZVideoQualityInfo(int videoLevel) {
        this.videoLevel = videoLevel;
    }
}
