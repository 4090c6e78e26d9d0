/*
 * Chooses the screen projection manager by platform level: API 34 and above get the manager driven
 * by the projection's resize callback, lower levels get the one that reads the display size
 * itself. describeProjectionMode applies the same threshold, so its text matches the class
 * createProjection returns on the same device.
 */
package com.ralvero.robotmon.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * 螢幕投影管理器工廠
 * 自動根據Android版本選擇適合的實現
 */
public abstract class ScreenProjectionFactory {
    /**
     * 創建適合當前Android版本的螢幕投影管理器
     *
     * @param context 上下文
     * @return 投影管理器實例
     */
    public static BaseScreenProjectionManager createProjection(Context context) {
        int version = Build.VERSION.SDK_INT;

        // UPSIDE_DOWN_CAKE is API 34; a device on API 33 falls to the legacy branch.
        if (version >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ 使用新版API
            Log.i("ScreenProjectionFactory", "創建 ModernScreenProjectionManager (Android " + version + ")");
            return new ModernScreenProjectionManager(context);
        } else {
            // Android 13及以下使用舊版處理方式
            Log.i("ScreenProjectionFactory", "創建 LegacyScreenProjectionManager (Android " + version + ")");
            return new LegacyScreenProjectionManager(context);
        }
    }

    /**
     * 獲取當前版本的描述
     */
    public static String describeProjectionMode() {
        int version = Build.VERSION.SDK_INT;

        if (version >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return "Modern (Android 14+) with automatic resize callbacks";
        } else {
            return "Legacy (Android " + version + ") with manual resize detection";
        }
    }
}
