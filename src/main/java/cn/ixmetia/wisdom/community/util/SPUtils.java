/*
 * Stores one string under a key in the app-private SharedPreferences file named after the package,
 * written asynchronously by apply.
 */
package cn.ixmetia.wisdom.community.util;

import android.content.Context;

public class SPUtils {

    /**
     * 保存到应用的SharedPreferences
     */
    public static void put(Context context, String key, String value) {
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .edit().putString(key, value).apply();
    }
}
