/*
 * Persists three boolean flags in the app-private preferences file "my_sp": a sandbox mode, a
 * second sandbox mode keyed "is_gop_dev_sandbox_on", and whether a guest login has happened. Each
 * flag has a setter that writes through an Editor and a getter that reads the same key. A setter
 * and its getter are linked only by the key constants below and the file name literal, which must
 * match across all six methods.
 */
package com.jaldavel.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SharedPreferenceUtil {
    /**
     * These keys are the only link between each setter and its getter; renaming one leaves values
     * already saved under the old key unread.
     */
    private static final String is_sand_box_on_key = "is_sandbox_on";
    private static final String is_gop_dev_sand_box_on_key = "is_gop_dev_sandbox_on";
    private static final String has_login_guest_key = "has_login_guest";
    public static void setSandboxOn(Context context,boolean sandboxIsOn) {
        SharedPreferences sp=context.getSharedPreferences("my_sp",Context.MODE_PRIVATE);
        Editor editor =sp.edit();
        editor.putBoolean(is_sand_box_on_key, sandboxIsOn);
        // commit() writes synchronously, so a getter called right after this returns the new
        // value; its boolean success result is not used.
        editor.commit();
    }

    public static boolean isSandboxOn(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("my_sp", Context.MODE_PRIVATE);
        // 第二个参数是默认值
        return sharedPreferences.getBoolean(is_sand_box_on_key, false);
    }

    public static void setGopDevSandboxOn(Context context,boolean sandboxIsOn) {
        SharedPreferences sp=context.getSharedPreferences("my_sp",Context.MODE_PRIVATE);
        Editor editor =sp.edit();
        editor.putBoolean(is_gop_dev_sand_box_on_key, sandboxIsOn);
        editor.commit();
    }

    public static boolean isGopDevSandboxOn(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("my_sp", Context.MODE_PRIVATE);
        // 第二个参数是默认值
        return sharedPreferences.getBoolean(is_gop_dev_sand_box_on_key, false);
    }

    public static void setLoginAsGuest(Context context,boolean logined) {
        SharedPreferences sp=context.getSharedPreferences("my_sp",Context.MODE_PRIVATE);
        Editor editor =sp.edit();
        editor.putBoolean(has_login_guest_key, logined);
        editor.commit();
    }

    /**
     * Returns false until setLoginAsGuest is called with true, including on a first launch when
     * "my_sp" holds no such key.
     */
    public static boolean hasLoginAsGuestBefore(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("my_sp", Context.MODE_PRIVATE);
        // 第二个参数是默认值
        return sharedPreferences.getBoolean(has_login_guest_key, false);
    }
}
