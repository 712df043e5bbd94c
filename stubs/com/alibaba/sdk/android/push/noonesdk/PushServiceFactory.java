// Stand-in for Alibaba Cloud push's PushServiceFactory (not served).
package com.alibaba.sdk.android.push.noonesdk;

import android.content.Context;

import com.alibaba.sdk.android.push.CloudPushService;

public class PushServiceFactory {
    private static CloudPushService cloudPushService;

    public static void init(Context context) {
        cloudPushService = new CloudPushService(context.getApplicationContext());
    }

    public static CloudPushService getCloudPushService() {
        return cloudPushService;
    }
}
