/*
 * Loading the class first loads native-lib, then getInstance lazily creates one shared instance
 * whose isValidSignature check runs in native code.
 */
package com.ralvero.robotmon.utils;

import android.content.Context;

public class NativeHelper {
    static {
        System.loadLibrary("native-lib");
    }
    private static NativeHelper sNativeHelper;

    public static NativeHelper getInstance() {
        if(sNativeHelper == null) {
            sNativeHelper = new NativeHelper();
        }
        return sNativeHelper;
    }

    public native boolean isValidSignature(Context context);
}
