/*
 * Holds SDK-wide settings in static state: the environment choice and the Facebook sign-in
 * permissions.
 */
package com.zalsabex.sdk;

import java.util.ArrayList;
import java.util.List;

public class SDKConstants {

    public enum GGEnvironment {
        TEST,
        PRODUCTION
    }

    private static List<String> facebookLoginPermissions = new ArrayList<>();

    /**
     * The permissions the Facebook sign-in asks for.
     */
    public static void setFacebookLoginPermissions(List<String> permissions) {
        // Copies the list, so later changes to the caller's list don't reach it.
        facebookLoginPermissions = new ArrayList<>(permissions);
    }

    /**
     * Returns the stored list itself, empty by default.
     */
    public static List<String> getFacebookLoginPermissions() {
        return facebookLoginPermissions;
    }
}
