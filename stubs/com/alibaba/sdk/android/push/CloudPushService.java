// Stand-in for Alibaba Cloud push's CloudPushService and its server (not served). register gives
// this install a device id; the push channel, bound phone number and aliases are kept in the app's
// storage as the server would hold them. Every call answers its callback at once.
package com.alibaba.sdk.android.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class CloudPushService {
    private final SharedPreferences store;

    public CloudPushService(Context context) {
        store = context.getSharedPreferences("cloud_push", Context.MODE_PRIVATE);
    }

    private void keep(String key, String value, CommonCallback callback) {
        store.edit().putString(key, value).apply();
        if (callback != null) {
            callback.onSuccess(value);
        }
    }

    public void register(Context context, CommonCallback callback) {
        String deviceId = getDeviceId();
        keep("deviceId", deviceId == null ? UUID.randomUUID().toString().replace("-", "") : deviceId, callback);
    }

    public String getDeviceId() {
        return store.getString("deviceId", null);
    }

    public void turnOnPushChannel(CommonCallback callback) {
        keep("channel", "on", callback);
    }

    public void turnOffPushChannel(CommonCallback callback) {
        keep("channel", "off", callback);
    }

    public void checkPushChannelStatus(CommonCallback callback) {
        callback.onSuccess(store.getString("channel", "on"));
    }

    public void bindPhoneNumber(String phoneNumber, CommonCallback callback) {
        keep("phone", phoneNumber, callback);
    }

    public void unbindPhoneNumber(CommonCallback callback) {
        keep("phone", null, callback);
    }

    public void addAlias(String alias, CommonCallback callback) {
        Set<String> aliases = getAliases();
        aliases.add(alias);
        store.edit().putStringSet("aliases", aliases).apply();
        callback.onSuccess(alias);
    }

    /** A null alias removes them all. */
    public void removeAlias(String alias, CommonCallback callback) {
        Set<String> aliases = getAliases();
        if (alias == null) {
            aliases.clear();
        } else {
            aliases.remove(alias);
        }
        store.edit().putStringSet("aliases", aliases).apply();
        if (callback != null) {
            callback.onSuccess(alias);
        }
    }

    /** For a run: the phone number bound to this install, or null. */
    public String getPhoneNumber() {
        return store.getString("phone", null);
    }

    /** For a run: the aliases of this install. */
    public Set<String> getAliases() {
        return new HashSet<>(store.getStringSet("aliases", new HashSet<>()));
    }
}
