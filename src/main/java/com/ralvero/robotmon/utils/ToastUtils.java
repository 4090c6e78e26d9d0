/*
 * Shows a short toast from a string resource id; call it on a thread with a looper, such as the
 * main thread.
 */
package com.ralvero.robotmon.utils;

import android.content.Context;
import android.widget.Toast;

public abstract class ToastUtils {

    public static void showToastResource(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
