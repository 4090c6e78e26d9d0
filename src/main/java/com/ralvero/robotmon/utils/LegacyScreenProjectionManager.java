/*
 * Handles rotation below API 34 by reading the real display size each time the base class reports
 * a size update. When that size differs from the recorded width and height, it reports the new
 * size through the listener's onError, tears down the virtual display, surface and surface
 * texture, and rebuilds the virtual display. It then blocks for up to 500 ms until the base class
 * reports the surface ready. Projection stop is handled by a registered callback that releases
 * resources and tells the listener it is ready again.
 */
package com.ralvero.robotmon.utils;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * Android 13 及更早版本的螢幕投影管理器
 */
public class LegacyScreenProjectionManager extends BaseScreenProjectionManager {

    public LegacyScreenProjectionManager(Context context) {
        super(context);
    }

    @Override
    public String getManagerName() {
        return "LegacyScreenProjectionManager (Android API " + Build.VERSION.SDK_INT +
                "), 部分螢幕共享支援: " + isSdkAtLeast34() +
                ", 旋轉狀態: " + resizeCount;
    }

    @Override
    protected void updateDisplaySize(int newWidth, int newHeight) {
        handleSizeChange();
    }

    /**
     * 重置投影資源（用於舊版Android旋轉處理）
     */
    private void resetProjection() {
        // 1. 關閉虛擬顯示與釋放 Surface
        releaseDisplayResources();

        // 釋放資源後創建新的VirtualDisplay
        createVirtualDisplay();
    }

    /**
     * 註冊停止回調
     */
    private void registerStopCallback() {
        // Must be called after mediaProjection is assigned, because registration goes through that
        // field.
        projectionCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                super.onStop();
                releaseResources();
                if (listener != null) {
                    listener.onReady();
                }
            }
        };
        mediaProjection.registerCallback(projectionCallback, null);
    }

    /**
     * Releases each resource in its own try so a failure in one does not stop the others, then
     * clears the frame and surface flags so readiness checks start from scratch; resizeCount also
     * returns to zero.
     */
    private void releaseDisplayResources() {
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Exception ignore) {
            }
            virtualDisplay = null;
        }
        if (surface != null) {
            try {
                surface.release();
            } catch (Exception ignore) {
            }
            surface = null;
        }
        if (surfaceTexture != null) {
            try {
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
            } catch (Exception ignore) {
            }
            surfaceTexture = null;
        }
        synchronized (frameLock) {
            frameAvailable = false;
        }
        surfaceValid = false;
        frameReceived = false;
        surfaceCreatedTime = 0;
        pendingReset = false;
        resizeCount = 0;
    }

    /**
     * 等待新影格可用
     */
    private void waitForSurfaceReady(int timeoutMs) {
        // Polls isSurfaceReady every 10 ms and returns early when ready, when interrupted, or once
        // timeoutMs has passed, without signalling which of these happened.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < timeoutMs) {
            if (isSurfaceReady()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignore) {
                break;
            }
        }
    }

    private void handleSizeChange() {
        if (windowManager == null) return;

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        int newW = metrics.widthPixels;
        int newH = metrics.heightPixels;
        // Example: recorded 1080x2400 while the device now reports 2400x1080, so the projection is
        // rebuilt; an unchanged size does nothing.
        if (width != newW || height != newH) {
            if (listener != null) {
                listener.onError(newW, newH, "Android " + Build.VERSION.SDK_INT + " 螢幕旋轉偵測");
            }
            // Stored before the reset runs, so anything the rebuild reads from width and height
            // already sees the new size.
            width = newW;
            height = newH;
            resetProjection();
            waitForSurfaceReady(500);
        }
    }

    @Override
    public void setProjection(MediaProjection mp) {
        if (mp != null) {
            mediaProjection = mp;
            registerStopCallback();
            if (listener != null) {
                listener.onProjectionReady(mediaProjection);
                // Capture is reported as not started once a projection is set.
                listener.onCaptureStateChanged(false);
            }
        } else {
            Log.w("LegacyScreenProjection", "傳入的MediaProjection為空");
        }
    }
}
