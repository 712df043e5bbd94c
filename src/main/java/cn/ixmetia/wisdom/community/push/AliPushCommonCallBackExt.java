/*
 * Shows the result of a push SDK call as a debug toast and also writes it to the log. The message
 * is labelled with the operation name given to the constructor. The two-argument constructor keeps
 * the default log tag.
 */
package cn.ixmetia.wisdom.community.push;

import android.content.Context;

import cn.ixmetia.wisdom.community.util.AppUtil;

import com.alibaba.sdk.android.push.CommonCallback;

public class AliPushCommonCallBackExt implements CommonCallback {
    private Context context;
    /**
     * Both constructors assign this, so the default label never reaches a message.
     */
    private String operation = "操作";
    private String TAG = "AliPushCommonCallBackExt";

    public AliPushCommonCallBackExt(Context context, String operation) {
        this.context = context;
        this.operation = operation;
    }

    public AliPushCommonCallBackExt(Context context, String operation, String tag) {
        this.context = context;
        this.operation = operation;
        this.TAG = tag;
    }

    @Override
    public void onSuccess(String responseData) {
        // responseData is inserted unchanged, and the line is logged under TAG even when debug
        // mode is off.
        AppUtil.showDebugToast(context, String.format("%s成功,返回结果:%s", operation, responseData), TAG);
    }

    @Override
    public void onFailed(String errorCode, String errorMsg) {
        AppUtil.showDebugToast(context, String.format("%s失败,错误代码:%s,错误原因:%s", operation, errorCode, errorMsg), TAG);
    }
}
