/*
 * Reports the result of SDK initialization as a debug toast and an info log line, using the tag
 * given at construction.
 */
package cn.ixmetia.wisdom.community.push;

import android.content.Context;

import cn.ixmetia.wisdom.community.util.AppUtil;

import com.hikvision.cloud.sdk.core.OnCommonCallBack;

public class HikVisionSDKCallBackExt implements OnCommonCallBack {
    private Context context;
    private String tag;

    public HikVisionSDKCallBackExt(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    @Override
    public void onSuccess() {
        AppUtil.showDebugToast(context, "HikVisionSDK初始化成功", tag);
    }

    @Override
    public void onFailed(Exception e) {
        // If the exception has no localized message, string concatenation appends "null".
        AppUtil.showDebugToast(context, "HikVisionSDK初始化失败:" + e.getLocalizedMessage(), tag);
    }
}
