// Stand-in for the JPush client (not served). init gives this install a registration id, kept in
// the app's storage; setAlias and deleteAlias keep or drop the alias the service holds for it.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
    private static boolean debugMode;

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    public static void setDebugMode(boolean debugMode) {
        JPushInterface.debugMode = debugMode;
    }

    public static void init(Context context) {
        if (!store(context).contains("registrationId")) {
            store(context).edit().putString("registrationId", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    public static String getRegistrationID(Context context) {
        return store(context).getString("registrationId", "");
    }

    public static void setAlias(Context context, int sequence, String alias) {
        store(context).edit().putString("alias", alias).apply();
    }

    public static void deleteAlias(Context context, int sequence) {
        store(context).edit().remove("alias").apply();
    }

    /** For a run: the alias the service holds for this install, or null. */
    public static String getAlias(Context context) {
        return store(context).getString("alias", null);
    }
}
