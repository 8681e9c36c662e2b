package com.ixtefen.android.gpns.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUtil {

    private static final String PREFS = "gpns_device";
    private static final String KEY_DEVICE_ID = "device_id";

    /**
     * A random id made on the first call and kept in the app's preferences, so it stays the same
     * for this install and changes when the app's data is cleared.
     */
    public static synchronized String generateDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }
}
