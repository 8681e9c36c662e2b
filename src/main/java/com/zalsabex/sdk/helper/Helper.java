package com.zalsabex.sdk.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Helper {

    public static final String APP_ID_KEY = "com.zalsabex.sdk.ApplicationId";

    /**
     * The integer app id from the application's meta-data in the manifest, or null when it is
     * missing.
     */
    public static Integer getIntegerAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || !info.metaData.containsKey(APP_ID_KEY)) {
                return null;
            }
            return info.metaData.getInt(APP_ID_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
