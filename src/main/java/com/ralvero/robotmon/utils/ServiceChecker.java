/*
 * Blocks a script launch until the overlay permission is granted, and points the user to the page
 * that grants it when it is missing.
 */
package com.ralvero.robotmon.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.ralvero.robotmon.R;
import com.ralvero.robotmon.StringRes;

/**
 * What a script launch needs before it starts its services: the permission to draw the overlay
 * over other apps.
 */
public abstract class ServiceChecker {

    /**
     * False when the permission is missing; the user is then offered the settings page that grants
     * it, and taps the script again afterwards.
     */
    public static boolean check(final Activity activity) {
        if (Settings.canDrawOverlays(activity)) {
            return true;
        }
        // The dialog doesn't block: check returns false at once. OK only opens this package's
        // overlay settings, which are named by a package: URI.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.overlayRequired)
                .setPositiveButton(StringRes.ok, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + activity.getPackageName()))))
                .setNegativeButton(StringRes.cancelButton, null)
                .show();
        return false;
    }
}
