/*
 * Handles resizing on API 34 and later by reacting to the projection's captured-content resize
 * callback instead of reading the display size. On each real size change it swaps in a new surface
 * texture and surface of the new size, resizes the existing virtual display, reattaches the
 * surface and asks the base class to validate that frames arrive, then notifies the listener.
 * Visibility changes and projection stop are forwarded to the listener too, with stop also
 * releasing all resources.
 */
package com.ralvero.robotmon.utils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

/**
 * Android 14+ 的螢幕投影管理器
 * 利用系統自動回調處理大小改變
 */
public class ModernScreenProjectionManager extends BaseScreenProjectionManager {

    /**
     * Passed to the listener as the initial capture state when a projection is set; starts false.
     */
    private boolean enabled = false;

    public ModernScreenProjectionManager(Context context) {
        super(context);
    }

    @Override
    public String getManagerName() {
        return "ModernScreenProjectionManager (Android API " + Build.VERSION.SDK_INT +
                "), 部分螢幕共享支援: " + isSdkAtLeast34() +
                ", 旋轉狀態: " + resizeCount;
    }

    @Override
    protected void updateDisplaySize(int newWidth, int newHeight) {
        // 不需要額外處理，由系統回調處理
    }

    /**
     * 依新尺寸重建Surface與SurfaceTexture
     */
    private void recreateSurface(int newWidth, int newHeight) {
        // The display is detached before the old surface is released, so it is not left rendering
        // into a released surface. If any step throws, the error is logged and surface may be left
        // null.
        try {
            // 先脫離舊Surface
            if (virtualDisplay != null) {
                virtualDisplay.setSurface(null);
            }
            // 短暫等待
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignore) {
            }
            // 釋放舊Surface
            if (surface != null) {
                surface.release();
                surface = null;
            }
            // 清理舊SurfaceTexture
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
                surfaceTexture = null;
            }
            // 建立新SurfaceTexture與Surface
            surfaceTexture = new SurfaceTexture(0);
            surfaceTexture.setDefaultBufferSize(newWidth, newHeight);
            surfaceTexture.setOnFrameAvailableListener(this, handler);
            surface = new Surface(surfaceTexture);
            // 重置狀態
            surfaceValid = false;
            frameReceived = false;
            surfaceCreatedTime = System.currentTimeMillis();
            synchronized (frameLock) {
                frameAvailable = false;
            }
        } catch (Exception e) {
            Log.e("ModernScreenProjection", "建立新Surface失敗: " + e.getMessage(), e);
        }
    }

    /**
     * 註冊投影回調
     */
    private void registerCallbacks() {
        projectionCallback = new MediaProjection.Callback() {
            @Override
            public void onCapturedContentResize(int newWidth, int newHeight) {
                // The lock is the callback object itself, so it serialises only overlapping resize
                // calls on this callback. resizeCount rises on entry and drops on every exit path,
                // so it counts resize handlers in progress, as shown by getManagerName.
                synchronized (this) {
                    super.onCapturedContentResize(newWidth, newHeight);
                    resizeCount++;

                    // 避免不必要的操作
                    if (newWidth == width && newHeight == height) {
                        resizeCount--;
                        return;
                    }

                    // A rebuild already under way makes this call return without handling the new
                    // size.
                    if (pendingReset) {
                        resizeCount--;
                        return;
                    }

                    pendingReset = true;

                    // 標記Surface為無效
                    surfaceValid = false;
                    frameReceived = false;

                    if (virtualDisplay != null) {
                        try {
                            // 重新建立Surface與SurfaceTexture
                            recreateSurface(newWidth, newHeight);

                            // 更新VirtualDisplay尺寸
                            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                            // The density comes from current resources, so only width and height
                            // change on the display.
                            virtualDisplay.resize(newWidth, newHeight, metrics.densityDpi);

                            // 更新記錄的尺寸
                            width = newWidth;
                            height = newHeight;

                            // 將新的Surface連接到現有的VirtualDisplay
                            virtualDisplay.setSurface(surface);

                            // 啟動影像幀接收檢查
                            scheduleSurfaceValidation();
                            if (listener != null) {
                                listener.onSizeChanged(newWidth, newHeight);
                            }
                        } catch (Exception e) {
                            Log.e("ModernScreenProjection", "旋轉處理失敗: " + e.getMessage(), e);

                            // The listener hears of the new size even when the rebuild fails,
                            // though width and height may then keep their old values.
                            if (listener != null) {
                                listener.onSizeChanged(newWidth, newHeight);
                            }
                        } finally {
                            pendingReset = false;
                        }
                    } else {
                        // Without a virtual display only the listener is notified; the recorded
                        // width and height stay unchanged.
                        pendingReset = false;

                        if (listener != null) {
                            listener.onSizeChanged(newWidth, newHeight);
                        }
                    }

                    resizeCount--;
                }
            }

            @Override
            public void onCapturedContentVisibilityChanged(boolean isVisible) {
                super.onCapturedContentVisibilityChanged(isVisible);

                // 通知狀態變化
                if (listener != null) listener.onSurfaceStateChanged(isVisible);
            }

            @Override
            public void onStop() {
                super.onStop();
                releaseResources();
                if (listener != null) {
                    listener.onReady();
                }
            }
        };
        // Registration goes through mediaProjection, so it must follow the assignment in
        // setProjection.
        mediaProjection.registerCallback(projectionCallback, null);
    }

    @Override
    public void setProjection(MediaProjection mp) {
        if (mp != null) {
            mediaProjection = mp;
            registerCallbacks();
            if (listener != null) {
                listener.onProjectionReady(mediaProjection);
                listener.onCaptureStateChanged(enabled);
            }
        } else {
            Log.w("ModernScreenProjection", "傳入的MediaProjection為空");
        }
    }

}
