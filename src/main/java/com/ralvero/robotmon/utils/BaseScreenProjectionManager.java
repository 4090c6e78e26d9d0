/*
 * Captures the screen through a MediaProjection into a VirtualDisplay backed by a SurfaceTexture,
 * and returns raw ARGB_8888 pixel bytes, optionally cropped and scaled. createVirtualDisplay
 * builds the texture, surface and display, and hooks them to a background HandlerThread whose
 * looper also runs frame-available callbacks, PixelCopy results and the delayed surface
 * validation. captureScreen refuses work during a resize or before the surface is ready. It then
 * calls captureFast, which waits on frameLock for onFrameAvailable, then captureWithRetry and
 * captureWithPixelCopy, and finally toByteArray. The flags surfaceValid, frameReceived and
 * resizeCount, shared between the calling thread and the background thread, gate this path.
 * releaseCaptureResources tears everything down in dependency order and resets them, while
 * subclasses supply the projection, display-size updates and a name.
 */
package com.ralvero.robotmon.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.WindowManager;

import java.nio.ByteBuffer;

/**
 * 螢幕投影管理器基類
 * 提供統一的截圖功能和接口定義
 */
public abstract class BaseScreenProjectionManager implements SurfaceTexture.OnFrameAvailableListener {
    protected Context context;
    protected WindowManager windowManager;
    protected DisplayMetrics displayMetrics;
    /**
     * When this is null, ensureVirtualDisplay and createVirtualDisplay only log and return,
     * captureScreen returns null, and stopProjection does nothing.
     */
    protected MediaProjection mediaProjection;
    /**
     * Receives the VirtualDisplay's frames. This object is its frame listener, so each new frame
     * calls onFrameAvailable on the handler thread.
     */
    protected SurfaceTexture surfaceTexture;
    /**
     * Wraps surfaceTexture. It is both the VirtualDisplay's output and the PixelCopy source, so a
     * copy reads what the display rendered.
     */
    protected Surface surface;
    protected VirtualDisplay virtualDisplay;
    /**
     * Runs the looper behind handler, on which frame callbacks, PixelCopy results and the
     * validation runnables execute. releaseCaptureResources stops it and recreateHandlerThread
     * starts a new one.
     */
    protected HandlerThread handlerThread;
    protected Handler handler;
    
    // Projection Callback
    protected MediaProjection.Callback projectionCallback;
    
    // Frame管理 - frame可用狀態追蹤
    protected boolean frameAvailable = false;
    /**
     * Guards frameAvailable and is the monitor that captureFast and waitForFrame wait on.
     * onFrameAvailable notifies it.
     */
    protected final Object frameLock = new Object();
    
    // 狀態管理 - Surface狀態追蹤
    protected int width, height;
    protected ProjectionListener listener;
    /**
     * In this class only scheduleSurfaceValidation sets this to true, 200 or 300 ms after a new
     * surface. It is cleared on each new surface, on ERROR_SOURCE_NO_DATA and on release.
     */
    protected volatile boolean surfaceValid = false;
    protected volatile boolean frameReceived = false; // 追蹤是否已收到任何frame
    protected volatile boolean pendingReset = false;
    /**
     * Start time for the 200 ms age check in isSurfaceReady. It is 0 after release, which makes
     * that age very large.
     */
    protected long surfaceCreatedTime = 0;
    /**
     * Any positive value makes captureScreen return null and stops captureWithRetry before its
     * next attempt.
     */
    protected int resizeCount = 0; // 追蹤旋轉次數

    /**
     * Callbacks a client registers through setListener about readiness, errors, size and surface
     * or capture state.
     */
    public interface ProjectionListener {
        void onReady();
        
        void onError(int what, int extra, String label);
        
        void onProjectionReady(MediaProjection projection);
        
        void onSizeChanged(int width, int height);
        
        /**
         * Surface狀態變更回調
         * @param isValid Surface是否有效可用
         */
        void onSurfaceStateChanged(boolean isValid);
        
        /**
         * 捕獲狀態變更回調
         * @param isCapturing 是否正在捕捉屏幕
         */
        void onCaptureStateChanged(boolean isCapturing);
    }

    /**
     * 建構方法
     * @param context 上下文
     */
    public BaseScreenProjectionManager(Context context) {
        this.context = context;
        // The WindowManager supplies the default display whose real metrics size the virtual
        // display and answer getScreenWidth and getScreenHeight.
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.displayMetrics = new DisplayMetrics();
        
        // 初始化後台執行緒
        handlerThread = new HandlerThread("ScreenCapture");
        // The thread has to be started before getLooper, which waits for its looper. The handler
        // built on it is the one createVirtualDisplay and PixelCopy deliver to.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * 快速截圖方法 - PixelCopy優先
     * @return 截圖Bitmap
     */
    protected Bitmap captureFast() {
        // With no texture there is no display output, so there is nothing to wait for or copy.
        if (surfaceTexture == null) {
            Log.w("ScreenProjectionManager", "SurfaceTexture為空");
            return null;
        }
        
        try {
            // 等待frame（如果還沒收到）
            boolean hasFrame = false;
            // Waits at most 300 ms for the notify from onFrameAvailable, then consumes the flag so
            // the next call waits for a newer frame. A frame that arrived before this call counts
            // without any wait.
            synchronized (frameLock) {
                if (!frameAvailable) {
                    try {
                        frameLock.wait(300);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                hasFrame = frameAvailable;
                frameAvailable = false; // 重置狀態
            }
            
            // 即使沒有新的frame，也嘗試截圖（可能已有舊的frame可用）
            if (hasFrame) {
                Log.d("ScreenProjectionManager", "有新frame，使用PixelCopy截圖");
            } else if (frameReceived) {
                Log.d("ScreenProjectionManager", "無新frame但曾收到frame，嘗試直接截圖");
            } else {
                // No frame has ever arrived, so the display gets up to 50 ms more.
                // captureWithPixelCopy still returns null unless frameReceived becomes true in the
                // meantime.
                Log.w("ScreenProjectionManager", "從未收到frame，可能需要等待");
                // 再等待一次
                waitForFrame(50);
            }
            
            // 使用PixelCopy進行快速截圖（含重試機制）
            return captureWithRetry();
            
        } catch (Exception e) {
            // This also catches failures from captureWithRetry. Null tells captureScreen that no
            // screenshot was taken.
            Log.e("ScreenProjectionManager", "快速螢幕截圖失敗: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 使用PixelCopy進行快速截圖
     * @return 截圖成功返回Bitmap，失敗返回null
     */
    protected Bitmap captureWithPixelCopy() {
        // These three guards return before any bitmap is allocated. For the last two,
        // captureWithRetry sees the flags and stops instead of retrying.
        if (surface == null) {
            Log.w("ScreenProjectionManager", "Surface為空，使用備用方法");
            return null;
        }
        
        // 檢查Surface狀態
        if (!surfaceValid) {
            // Null makes captureWithRetry try again or give up; it is never taken as a screenshot.
            Log.w("ScreenProjectionManager", "Surface未穩定，延遲截圖");
            return null;
        }
        
        // 額外檢查：確認是否已收到frame
        if (!frameReceived) {
            Log.w("ScreenProjectionManager", "Surface尚未收到任何frame，可能無法截圖");
            return null;
        }
        
        // The target uses the capture size, which createVirtualDisplay also gave the
        // SurfaceTexture buffers. At 1080x1920 that is 1080*1920*4 = 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        // 使用物件鎖等待PixelCopy回調
        final Object lock = new Object();
        // One-element arrays let the anonymous listener write results that this method reads after
        // the wait.
        final boolean[] done = {false};
        // Starts as ERROR_UNKNOWN, so a copy that never finishes is logged with that code.
        final int[] resultCode = {PixelCopy.ERROR_UNKNOWN};
        
        try {
            long startTime = System.currentTimeMillis();
            
            // The result is delivered on handler's thread, not the caller's. The caller blocks on
            // lock below until the listener sets done and notifies.
            PixelCopy.request(surface, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                @Override
                public void onPixelCopyFinished(int result) {
                    synchronized (lock) {
                        resultCode[0] = result;
                        done[0] = true;
                        lock.notifyAll();
                    }
                }
            }, handler);
            
            // 等待截圖完成
            synchronized (lock) {
                // Waits once for up to 1000 ms. If this runs on the handler thread itself, the
                // listener cannot run during the wait, so it ends with done still false.
                if (!done[0]) {
                    try {
                        lock.wait(1000); // 最多等待1秒
                    } catch (InterruptedException e) {
                        Log.w("ScreenProjectionManager", "PixelCopy等待被中斷");
                    }
                }
            }
            
            long elapsed = System.currentTimeMillis() - startTime;
            
            // Both conditions are needed: a timed-out wait leaves done false even if the copy
            // later succeeds.
            if (done[0] && resultCode[0] == PixelCopy.SUCCESS) {
                Log.d("ScreenProjectionManager", "PixelCopy快速截圖成功，用時: " + elapsed + "ms");
                return bitmap;
            } else {
                String errorMsg = describePixelCopyError(resultCode[0]);
                Log.w("ScreenProjectionManager", "PixelCopy未完成或失敗 - 完成: " + done[0] + 
                      ", 錯誤碼: " + resultCode[0] + " (" + errorMsg + "), 用時: " + elapsed + "ms");
                
                // 如果是ERROR_SOURCE_NO_DATA（surface無效），標記需要重建
                if (resultCode[0] == PixelCopy.ERROR_SOURCE_NO_DATA) {
                    Log.w("ScreenProjectionManager", "檢測到Surface無效錯誤，標記需要重建");
                    // Clearing both flags makes captureWithRetry stop and isSurfaceReady fail.
                    // frameReceived returns with the next frame, but surfaceValid stays false
                    // until a validation runs again.
                    surfaceValid = false;
                    frameReceived = false;
                }
                
                // The failed target is dropped, and the caller gets null. A copy still in
                // progress may write into it, so it is recycled only once the copy has finished.
                if (done[0]) {
                    bitmap.recycle();
                }
                return null;
            }
            
        } catch (Exception e) {
            Log.e("ScreenProjectionManager", "PixelCopy快速截圖異常: " + e.getMessage(), e);
            // The bitmap is recycled here whether or not a copy was started.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return null;
        }
    }
    
    /**
     * 帶重試機制的截圖方法
     * @return 截圖Bitmap
     */
    protected Bitmap captureWithRetry() {
        int maxRetries = 3;
        
        // Up to three attempts. Retries sleep 100 ms, then 200 ms, and each also waits up to 100
        // ms for a frame. Each attempt may block for up to 1000 ms in captureWithPixelCopy.
        for (int i = 0; i < maxRetries; i++) {
            if (i > 0) {
                Log.d("ScreenProjectionManager", "PixelCopy重試第 " + i + " 次");
                
                // 如果是旋轉中，不進行重試
                if (resizeCount > 0) {
                    // A rotation that starts mid-retry ends the loop at once with no screenshot.
                    Log.d("ScreenProjectionManager", "旋轉期間，取消重試");
                    return null;
                }
                
                // 增加等待時間：第一次100ms，第二次200ms
                int waitTime = (i == 1) ? 100 : 200;
                try {
                    Log.d("ScreenProjectionManager", "等待 " + waitTime + "ms 讓Surface接收更多frames");
                    Thread.sleep(waitTime);
                } catch (InterruptedException e) {
                    // An interrupt stops retrying and falls through to the failure.
                    break;
                }
                
                // 重試前等待新frame
                waitForFrame(100);
            }
            
            // Any non-null result is a real PixelCopy frame, because captureWithPixelCopy returns
            // null on every failure.
            Bitmap result = captureWithPixelCopy();
            if (result != null) {
                if (i > 0) {
                    Log.d("ScreenProjectionManager", "PixelCopy重試成功");
                }
                return result;
            }
            
            // 如果Surface狀態顯示無效，不進行重試
            if (!surfaceValid || !frameReceived) {
                // Only failures with the surface still valid and frames seen are retried. Guard
                // failures and ERROR_SOURCE_NO_DATA end the loop here.
                Log.w("ScreenProjectionManager", "Surface無效或未收到frame，停止重試");
                break;
            }
        }

        Log.w("ScreenProjectionManager", "PixelCopy所有重試都失敗");
        return null;
    }

    /**
     * 資源清理方法
     */
    protected void releaseResources() {
        // The callback is unregistered while mediaProjection is still set, then capture resources
        // go, and the projection reference is dropped last.
        Log.d("ScreenProjectionManager", "[資源清理] 開始清理BaseScreenProjectionManager資源");
        // 釋放 MediaProjection 回调
        if (mediaProjection != null && projectionCallback != null) {
            try {
                Log.d("ScreenProjectionManager", "[資源清理] 取消註冊MediaProjection回調");
                mediaProjection.unregisterCallback(projectionCallback);
            } catch (Exception e) {
                Log.w("ScreenProjectionManager", "[資源清理] 取消註冊回調時發生錯誤: " + e.getMessage());
            }
            projectionCallback = null;
        }
        
        // 完整清理截圖資源
        releaseCaptureResources();
        
        // 清理MediaProjection
        mediaProjection = null;
        
        Log.d("ScreenProjectionManager", "[資源清理] BaseScreenProjectionManager資源清理完成");
    }
    
    /**
     * 清理截圖相關資源 - 供子類調用
     */
    protected void releaseCaptureResources() {
        // The display is released first because it renders into the surface, and the surface
        // before the texture that backs it.
        Log.d("ScreenProjectionManager", "[資源清理] 清理截圖資源");
        
        // 按照依賴順序清理資源
        if (virtualDisplay != null) {
            try {
                virtualDisplay.release();
            } catch (Exception e) {
                Log.w("ScreenProjectionManager", "[資源清理] 釋放VirtualDisplay時發生警告: " + e.getMessage());
            }
            virtualDisplay = null;
        }
        
        if (surface != null) {
            try {
                surface.release();
            } catch (Exception e) {
                Log.w("ScreenProjectionManager", "[資源清理] 釋放Surface時發生警告: " + e.getMessage());
            }
            surface = null;
        }
        
        if (surfaceTexture != null) {
            try {
                // The listener is removed before release so no further onFrameAvailable calls
                // arrive for a texture being torn down.
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
            } catch (Exception e) {
                Log.w("ScreenProjectionManager", "[資源清理] 釋放SurfaceTexture時發生警告: " + e.getMessage());
            }
            surfaceTexture = null;
        }
        
        // 清理背景執行緒
        if (handlerThread != null && handlerThread.isAlive()) {
            try {
                // quitSafely lets already-due messages finish. The join waits up to 1000 ms. If
                // join throws, the fields keep pointing at the old thread, and
                // recreateHandlerThread replaces it once it is no longer alive.
                handlerThread.quitSafely();
                handlerThread.join(1000); // 最多等待1秒
                handlerThread = null;
                handler = null;
            } catch (Exception e) {
                Log.w("ScreenProjectionManager", "[資源清理] 清理背景線程時發生警告: " + e.getMessage());
            }
        }
        
        // 重置狀態變量
        synchronized (frameLock) {
            // Reset under frameLock because waiters read frameAvailable under that lock.
            frameAvailable = false;
        }
        
        surfaceValid = false;
        frameReceived = false;
        surfaceCreatedTime = 0;
        pendingReset = false;
        resizeCount = 0;
        // Zero size makes the next createVirtualDisplay read the display's real metrics again.
        width = 0;
        height = 0;
    }

    /**
     * 創建備用位圖
     * @return 備用Bitmap
     */
    protected Bitmap createFallbackBitmap() {
        // This is a dark grey placeholder with a label. The capture path returns null instead of
        // it. It needs positive width and height.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Draws the label and the size in 48 px text, with baselines 100 and 200 px from the top
        // and 50 px from the left.
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setAntiAlias(true);
        
        // 填充背景色
        canvas.drawColor(android.graphics.Color.DKGRAY);
        
        // 添加文字標識
        paint.setColor(android.graphics.Color.WHITE);
        paint.setTextSize(48);
        canvas.drawText("Screenshot Failed", 50, 100, paint);
        canvas.drawText(width + "x" + height, 50, 200, paint);
        
        Log.d("ScreenProjectionManager", "創建fallback bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        return bitmap;
    }

    /**
     * 創建備用位圖（當PixelCopy失敗時）
     * @return 備用Bitmap
     */
    protected Bitmap createBackupBitmap() {
        // This is a lighter placeholder for PixelCopy failures. The capture path returns null
        // instead, so captureScreen never hands it on as a real frame.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Same grey background and text position as createFallbackBitmap, without anti-aliasing
        // and without the size line.
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setAntiAlias(false);
        
        // 純色背景
        canvas.drawColor(android.graphics.Color.DKGRAY);
        
        // 簡單文字
        paint.setColor(android.graphics.Color.WHITE);
        paint.setTextSize(48);
        canvas.drawText("備用截圖", 50, 100, paint);
        
        return bitmap;
    }

    /**
     * 創建虛擬顯示
     */
    protected void createVirtualDisplay() {
        // createVirtualDisplay needs a projection. Without one it leaves all existing fields
        // untouched.
        if (mediaProjection == null) {
            Log.e("ScreenProjectionManager", "MediaProjection為空，無法創建 VirtualDisplay");
            return;
        }
        
        // 檢查並重新創建後台執行緒（如果需要）
        recreateHandlerThread();
        
        Display display = windowManager.getDefaultDisplay();
        // getRealMetrics gives the full physical display size, including system bars, plus the
        // densityDpi passed to the virtual display.
        display.getRealMetrics(displayMetrics);

        // 確保尺寸有效
        if (width == 0 || height == 0) {
            // A size kept from before, such as one set by updateDisplaySize, is used as is. Only a
            // zero in either value falls back to the real display size.
            width = displayMetrics.widthPixels;
            height = displayMetrics.heightPixels;
        }

        try {
            // 創建新的SurfaceTexture
            surfaceTexture = new SurfaceTexture(0);
            // Buffers match the virtual display size, so each PixelCopy into a width x height
            // bitmap needs no scaling.
            surfaceTexture.setDefaultBufferSize(width, height);
            // 設置frame available回調
            surfaceTexture.setOnFrameAvailableListener(this, handler);
            
            // 創建Surface
            surface = new Surface(surfaceTexture);
            
            // 重置狀態
            surfaceValid = false;
            // Flags are reset before the display exists, so its first frame sets frameReceived on
            // fresh state and the age check starts counting from here.
            frameReceived = false; // 重置frame接收標記
            surfaceCreatedTime = System.currentTimeMillis();
            
            Log.d("ScreenProjectionManager", "創建優化的SurfaceTexture，尺寸: " + width + "x" + height);
            Log.d("ScreenProjectionManager", "[SurfaceTexture] 創建新VirtualDisplay - SurfaceTexture物件ID: " + System.identityHashCode(surfaceTexture) + ", 尺寸: " + width + "x" + height);

            // 創建VirtualDisplay
            virtualDisplay = mediaProjection.createVirtualDisplay(
                "ScreenCapture",
                width, height, displayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                surface, null, null
            );
            
            // 設置初始Surface穩定檢查
            scheduleSurfaceValidation();
            
        } catch (Exception e) {
            Log.e("ScreenProjectionManager", "VirtualDisplay 創建失敗: " + e.getMessage(), e);
            // Cleanup on failure also stops the handler thread and zeroes the size, leaving the
            // object as after a release.
            releaseCaptureResources();
        }
    }

    /**
     * 重新創建HandlerThread如果需要
     */
    protected void recreateHandlerThread() {
        // 檢查當前handler是否仍然有效
        if (handler == null || handlerThread == null || !handlerThread.isAlive()) {
            // A null handler, a null thread or a dead thread all lead to a new thread. A live
            // thread is kept as is.
            Log.d("ScreenProjectionManager", "[Handler檢查] 背景線程不可用，重新創建");
            
            // 清理舊的線程
            if (handlerThread != null) {
                try {
                    handlerThread.quitSafely();
                    // The old thread gets at most 500 ms to finish before it is replaced, whether
                    // or not it stopped.
                    handlerThread.join(500);
                } catch (Exception e) {
                    Log.w("ScreenProjectionManager", "[Handler檢查] 清理舊線程時發生警告: " + e.getMessage());
                }
            }
            
            // 創建新的線程
            handlerThread = new HandlerThread("ScreenCapture");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
            
            Log.d("ScreenProjectionManager", "[Handler檢查] 背景線程重新創建完成");
        } else {
            Log.d("ScreenProjectionManager", "[Handler檢查] 背景線程正常");
        }
    }

    /**
     * 描述PixelCopy錯誤碼
     * @param errorCode 錯誤碼
     * @return 錯誤描述
     */
    protected String describePixelCopyError(int errorCode) {
        // Maps a PixelCopy result to a name for log messages. An unlisted code such as 99 gives
        // "UNKNOWN_ERROR_99".
        switch (errorCode) {
            case PixelCopy.SUCCESS:
                return "SUCCESS";
            case PixelCopy.ERROR_UNKNOWN:
                return "ERROR_UNKNOWN";
            case PixelCopy.ERROR_TIMEOUT:
                return "ERROR_TIMEOUT";
            case PixelCopy.ERROR_SOURCE_INVALID:
                return "ERROR_SOURCE_INVALID";
            case PixelCopy.ERROR_SOURCE_NO_DATA:
                return "ERROR_SOURCE_NO_DATA/ERROR_DESTINATION_INVALID";
            case PixelCopy.ERROR_DESTINATION_INVALID:
                return "ERROR_DESTINATION_INVALID";
            default:
                return "UNKNOWN_ERROR_" + errorCode;
        }
    }

    /**
     * 獲取螢幕高度
     * @return 螢幕高度
     */
    public long getScreenHeight() {
        // Reads the current real height on each call. The stored height or 1920 is used only when
        // there is no WindowManager.
        if (windowManager != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            return metrics.heightPixels;
        }
        return height > 0 ? height : 1920; // 默認高度
    }

    /**
     * 獲取螢幕寬度
     * @return 螢幕寬度
     */
    public long getScreenWidth() {
        // Reads the current real width on each call. The stored width or 1080 is used only when
        // there is no WindowManager.
        if (windowManager != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
            return metrics.widthPixels;
        }
        return width > 0 ? width : 1080; // 默認寬度
    }

    /**
     * 螢幕截圖核心邏輯 - 快速模式
     * @param x 裁剪起始X座標
     * @param y 裁剪起始Y座標
     * @param width 裁剪寬度
     * @param height 裁剪高度
     * @param destWidth 目標寬度
     * @param destHeight 目標高度
     * @param filter 未使用
     * @return 圖像資料
     */
    public byte[] captureScreen(long x, long y, long width, long height, long destWidth, long destHeight, long filter) {
        // Returns null, never a placeholder, when a resize is under way, the surface is not ready,
        // resources are missing, the capture fails or processing fails. The parameters width and
        // height shadow the fields, and filter is not read.
        long startTime = System.currentTimeMillis();
        
        try {
            // 檢查是否正在旋轉
            if (resizeCount > 0) {
                // Calls the subclass's updateDisplaySize with 0, 0 only when no resize is counted.
                Log.d("ScreenProjectionManager", "[截圖請求] 正在旋轉中 (resizeCnt=" + resizeCount + ")，跳過截圖");
                return null;
            }
            // 檢查螢幕尺寸變化
            updateDisplaySize(0, 0);

            // 檢查Surface是否準備好
            if (!isSurfaceReady()) {
                Log.w("ScreenProjectionManager", "[截圖請求] Surface未就緒，跳過截圖");
                return null;
            }

            // 確保必要資源存在
            if (mediaProjection == null || surfaceTexture == null || surface == null) {
                // Readiness flags alone do not prove these objects exist, since a subclass can
                // change them.
                Log.w("ScreenProjectionManager", "[截圖請求] 資源未就緒");
                return null;
            }

            // 雙重檢查是否仍在旋轉（避免檢查後狀態改變）
            if (resizeCount > 0) {
                // resizeCount is read again because updateDisplaySize and the readiness checks run
                // between the two reads, and the field is not guarded by a lock.
                Log.d("ScreenProjectionManager", "[截圖請求] 旋轉狀態變化，跳過截圖");
                return null;
            }

            // 使用快速截圖方法
            Bitmap bitmap = captureFast();
            // 將 Bitmap 轉換為 byte[] 輸出
            if (bitmap == null) {
                Log.w("ScreenProjectionManager", "[截圖請求] 截圖失敗");
                return null;
            }
            // toByteArray takes ownership of the bitmap and recycles it along with any crop or
            // scale copies.
            byte[] data = toByteArray(bitmap, x, y, width, height, destWidth, destHeight);
            
            long totalTime = System.currentTimeMillis() - startTime;
            Log.d("ScreenProjectionManager", "[截圖請求] 總耗時: " + totalTime + "ms");
            
            return data;
            
        } catch (Exception e) {
            long totalTime = System.currentTimeMillis() - startTime;
            Log.e("ScreenProjectionManager", "[截圖請求] 截圖異常，耗時: " + totalTime + "ms - " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 設置MediaProjection
     * @param projection MediaProjection實例
     */
    public abstract void setProjection(MediaProjection projection);

    /**
     * onFrameAvailable回調 - 由SurfaceTexture調用
     * @param surfaceTexture SurfaceTexture實例
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Runs on the handler thread. Setting frameAvailable and notifying under the lock wakes
        // captureFast or waitForFrame, and frameReceived stays true until a reset clears it.
        synchronized (frameLock) {
            frameAvailable = true;
            frameReceived = true; // 標記已收到frame
            frameLock.notifyAll();
        }
    }
    
    /**
     * 確保VirtualDisplay已創建
     */
    public void ensureVirtualDisplay() {
        // Creates the display only when none exists, so repeated calls keep the current surface
        // and its state.
        if (mediaProjection == null) {
            Log.e("ScreenProjectionManager", "MediaProjection為空，無法初始化截圖功能");
            return;
        }
        
        // 檢查VirtualDisplay是否需要創建
        if (virtualDisplay == null) {
            createVirtualDisplay();
        }
    }

    /**
     * 檢查 SDK 是否 從 API 34 起
     *
     * @return 高於 或 等於 API 34 true
     */
    public boolean isSdkAtLeast34() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
    
    /**
     * 更新螢幕尺寸
     * @param width 傳入的寬度
     * @param height 傳入的高度
     */
    protected abstract void updateDisplaySize(int width, int height);
    
    /**
     * 設置狀態監聽器
     * @param listener 狀態監聽器
     */
    public void setListener(ProjectionListener listener) {
        this.listener = listener;
    }
    
    /**
     * 獲取管理器名稱
     * @return 管理器名稱
     */
    public abstract String getManagerName();
    
    /**
     * 檢查MediaProjection是否可用
     * @return 投影是否可用
     */
    public boolean isProjectionActive() {
        return mediaProjection != null;
    }
    
    /**
     * 檢查Surface是否準備好進行截圖
     * @return Surface是否準備好
     */
    protected boolean isSurfaceReady() {
        // 基本狀態檢查
        if (!surfaceValid) {
            // All three checks must pass. A surface that was validated but then lost data fails
            // the first check until it is validated again.
            Log.d("ScreenProjectionManager", "[Surface檢查] Surface標記為無效");
            return false;
        }
        
        // 檢查是否收到frame
        if (!frameReceived) {
            Log.d("ScreenProjectionManager", "[Surface檢查] 尚未收到任何frame");
            return false;
        }
        
        // 時間檢查：Surface必須存在至少200ms
        long surfaceAge = System.currentTimeMillis() - surfaceCreatedTime;
        // For example, a surface created at t=1000 ms and checked at t=1150 ms has age 150 ms and
        // is refused; at t=1200 ms it passes.
        if (surfaceAge < 200) {
            Log.d("ScreenProjectionManager", "[Surface檢查] Surface太新，年齡: " + surfaceAge + "ms，需要: 200ms");
            return false;
        }
        
        return true;
    }
    
    /**
     * Bitmap轉換方法
     * @param bitmap 輸入 Bitmap
     * @param x 裁剪起始X座標
     * @param y 裁剪起始Y座標
     * @param width 裁剪寬度
     * @param height 裁剪高度
     * @param destWidth 目標寬度
     * @param destHeight 目標高度
     * @return 處理後的 byte[] 陣列，或為 null
     */
    protected byte[] toByteArray(Bitmap bitmap, long x, long y, long width, long height, long destWidth, long destHeight) {
        // The bounds check compares the requested crop size with the stored capture size in
        // this.width and this.height, not with the bitmap's own size.
        if (bitmap == null) {
            Log.e("ScreenProjectionManager", "輸入Bitmap為空");
            return null;
        }
        
        // 參數檢查
        if (width > this.width || height > this.height) {
            // Only the size is checked here. An offset that pushes the crop past the edge makes
            // createBitmap throw, which the catch turns into null.
            Log.e("ScreenProjectionManager", "裁剪尺寸超出範圍 - 請求: " + width + "x" + height + ", 可用: " + this.width + "x" + this.height);
            return null;
        }
        
        try {
            // 處理bitmap
            Bitmap processedBitmap = bitmap;
            
            // 1. 裁剪（如果需要）
            if (width != 0 && height != 0 && (width != this.width || height != this.height)) {
                // A crop happens only when both sizes are non-zero and differ from the full
                // capture. With a 1080x1920 capture, requests of 0x0 or 1080x1920 keep the whole
                // frame, while 540x960 from (0,0) cuts the top-left quarter.
                Bitmap croppedBitmap = Bitmap.createBitmap(processedBitmap, (int)x, (int)y, (int)width, (int)height);
                if (croppedBitmap != processedBitmap) {
                    processedBitmap.recycle();
                    processedBitmap = croppedBitmap;
                }
            }
            
            // 2. 縮放（如果需要）
            if (destWidth != 0 && destHeight != 0 && 
                (destWidth != processedBitmap.getWidth() || destHeight != processedBitmap.getHeight())) {
                // Scaling without filtering uses nearest-neighbour sampling. A zero in either
                // target dimension skips scaling.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(processedBitmap, (int)destWidth, (int)destHeight, false);
                if (scaledBitmap != processedBitmap) {
                    processedBitmap.recycle();
                    processedBitmap = scaledBitmap;
                }
            }
            
            // 3. 轉換為byte陣列
            ByteBuffer buffer = ByteBuffer.allocate(processedBitmap.getByteCount());
            // Pixels are copied in the bitmap's ARGB_8888 layout, 4 bytes per pixel, so 540x960
            // gives 2,073,600 bytes.
            processedBitmap.copyPixelsToBuffer(buffer);
            byte[] data = new byte[processedBitmap.getByteCount()];
            // copyPixelsToBuffer leaves the position at the end, so without rewind the get would
            // find no bytes left and throw.
            buffer.rewind();
            buffer.get(data, 0, processedBitmap.getByteCount());

            // The last bitmap in the chain is recycled here, so the caller's bitmap is unusable
            // after this call.
            processedBitmap.recycle();
            return data;
            
        } catch (Exception e) {
            Log.e("ScreenProjectionManager", "截圖處理失敗: " + e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * 延遲驗證Surface並標記為有效
     */
    protected void scheduleSurfaceValidation() {
        // 分步驗證：先等待Surface穩定，再驗證frame接收
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 優先檢查是否已收到frame
                if (frameReceived) {
                    // After 200 ms the surface becomes valid if a frame was seen. Otherwise a
                    // second check 100 ms later makes it valid either way, so surfaceValid is true
                    // 200 or 300 ms after creation, though isSurfaceReady still requires a frame.
                    surfaceValid = true;
                    Log.d("ScreenProjectionManager", "初始Surface已穩定且收到frame，標記為有效");
                } else {
                    // 還沒收到frame，再等待一次
                    Log.d("ScreenProjectionManager", "初始Surface穩定但未收到frame，延遲100ms再檢查");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (frameReceived) {
                                surfaceValid = true;
                                Log.d("ScreenProjectionManager", "初始延遲檢查：Surface已收到frame，標記為有效");
                            } else {
                                Log.w("ScreenProjectionManager", "初始延遲檢查：Surface仍未收到frame，強制標記為有效");
                                // Forcing validity here lets the first real frame alone make the
                                // surface ready.
                                surfaceValid = true; // 強制標記為有效
                            }
                        }
                    }, 100);
                }
            }
        }, 200); // Surface穩定化延遲
    }
    
    /**
     * 停止投影
     */
    public void stopProjection() {
        // With no projection this does nothing, so resources created without one are not released
        // here.
        if (mediaProjection != null) {
            try {
                mediaProjection.stop();
            } catch (Exception e) {
                Log.w("ScreenProjectionManager", "停止媒體投影時發生錯誤: " + e.getMessage());
            }
            releaseResources();
        }
    }
    
    /**
     * 等待新frame可用
     * @param timeoutMs 超時時間（毫秒）
     */
    protected void waitForFrame(int timeoutMs) {
        // Unlike captureFast, this does not consume frameAvailable. It returns at once if a frame
        // is pending, otherwise after a notify or the timeout.
        synchronized (frameLock) {
            if (!frameAvailable) {
                try {
                    Log.d("ScreenProjectionManager", "等待新frame，超時: " + timeoutMs + "ms");
                    frameLock.wait(timeoutMs);
                } catch (InterruptedException e) {
                    Log.d("ScreenProjectionManager", "等待frame被中斷");
                }
            }
        }
    }
}
