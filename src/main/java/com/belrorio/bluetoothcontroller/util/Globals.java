/*
 * Static helpers shared by screens: boolean preferences stored in a private file named by the type
 * argument, a premium check that reads one flag from the inapp file, and short toast and
 * string-resource lookups.
 */
package com.belrorio.bluetoothcontroller.util;

import android.content.Context;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;

public class Globals {

    public static void savePreferences(String key, boolean value, String type, Context context) {
        context.getSharedPreferences(type, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * Gives false until savePreferences stores true under this key with type
     * BillingClient.SkuType.INAPP, because both must name the same file and key.
     */
    public static boolean isPremiumUser(Context context) {
        return context.getSharedPreferences(BillingClient.SkuType.INAPP, Context.MODE_PRIVATE)
                .getBoolean("com.belrorio.bluetoothcontroller.inapp.premium", false);
    }

    public static void showToastMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String getStringFromResources(int id, Context context) {
        return context.getString(id);
    }
}
