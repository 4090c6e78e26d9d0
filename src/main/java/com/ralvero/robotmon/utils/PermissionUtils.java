/*
 * Reads the accessibility permission from whether the app's service is bound, not from the system
 * settings.
 */
package com.ralvero.robotmon.utils;

import android.content.Context;

public abstract class PermissionUtils {

    /**
     * True while the system has the app's accessibility service bound.
     */
    public static boolean hasAccessibilityPermission(Context context) {
        return AirPlaneService.getInstance() != null;
    }
}
