// Stand-in for HikVision's cloud SDK callback with a result (not served).
package com.hikvision.cloud.sdk.core;

public interface OnCommonCallBackV2<T> {
    void onSuccess(T result);

    void onFailed(Exception e);
}
