/*
 * Runs a script in the background as a foreground service and shows a draggable overlay with a
 * menu, a short log list and a web panel. onStartCommand reads the intent extras, inflates the
 * overlay, sends the user info and the script's index.js through a GrpcApi client, loads
 * index.html from the same folder into the WebView and subscribes to the log stream. Streamed log
 * lines go to both the list and the page. The page also gets menu events as onEvent calls, and it
 * holds the same client through a JavaScript interface. A log stream error retries after 3 s on a
 * new client, and the view work is posted to a Handler created in onStartCommand.
 */
package com.ralvero.robotmon;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvero.robotmon.utils.AnalyticsLogger;
import com.ralvero.robotmon.utils.JavaScriptInterface;
import com.ralvero.robotmon.utils.ToastUtils;
import com.ralvero.robotmon.widgets.RotatableImageView;
import com.shawnlin.preferencesmanager.PreferencesManager;

import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import rpc.GrpcApi;
import script.rpc.LogMessage;

public class FloatingWidgetService extends Service {

    private RelativeLayout panelLayout;
    private LinearLayout menuLayout;
    private ImageView menuIcon;
    private RotatableImageView playPauseIcon;
    private RotatableImageView logIcon;
    private RotatableImageView settingsIcon;
    private RotatableImageView closeIcon;
    private RecyclerView logList;
    private WebView webView;
    /**
     * scriptLoading and log streaming both go through whichever client is current;
     * scheduleReconnect replaces it after each log stream failure.
     */
    private GrpcApi grpcClient;
    /** The client the page's JavaScriptInterface holds; it stays open until the service ends. */
    private GrpcApi pageClient;
    /**
     * This field and the five below are copied from the intent extras in onStartCommand. The four
     * user values are put into the setUserInfo call each time the script is loaded.
     */
    private String scriptName;
    private FloatingWindow overlay;
    private String filePath;
    private String userId;
    private String deviceId;
    private String sessionId;
    private String userPlan;
    /**
     * Created in onStartCommand, on the thread that calls it. It is null before that, which is why
     * onDestroy checks it.
     */
    private Handler handler;
    private LogAdapter logAdapter;
    /**
     * True while the play/pause icon shows iconPause. Any message streamed back from the script
     * run resets it to false.
     */
    private boolean paused = false;
    /**
     * Time in ms of the last keep-playing analytics event. Starting at 0 makes the first log line
     * send one.
     */
    private long lastKeepAlive = 0L;

    /**
     * Asks any running instance to stop, then starts the service in the foreground with the script
     * and user extras. The device id is read here rather than passed in.
     */
    public static void start(Activity activity, String scriptName, String scriptPath, String userId, String sessionId) {
        FloatingWidgetService.stop(activity);
        Intent intent = new Intent(activity, FloatingWidgetService.class);
        intent.putExtra("script_name", scriptName);
        intent.putExtra("file_path", scriptPath);
        intent.putExtra("userId", userId);
        intent.putExtra("deviceId", RobotmonApplication.getDeviceId(activity));
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("user_plan", sessionId);

        ContextCompat.startForegroundService(activity, intent);
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, FloatingWidgetService.class));
    }

    /**
     * Drops the notification and ends the service; onDestroy then does the cleanup.
     */
    private void stopFloating() {
        stopForeground(true);
        stopSelf();
    }

    /**
     * Binding is not supported, so the service is used only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Copies the stream into a byte array 16 KiB at a time until read returns -1; an empty stream
     * gives an empty array. The caller must close the stream.
     */
    public static byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int len;
        while ((len = inStream.read(buffer, 0, buffer.length)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.flush();
        return outStream.toByteArray();
    }

    /**
     * Runs the page's onLog function with the message as one single-quoted string argument. It
     * touches the WebView, so it is reached only through the handler.
     */
    private void logToWebView(String message) {
        // Escape the message so quotes and line breaks stay inside the JS string literal
        String escaped = message.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again: it's becomes it\'s.
        final String script = String.format("javascript:onLog('%s')", escaped);
        webView.loadUrl(script);
    }

    /**
     * The WebView call is posted to the handler so it runs on the handler's thread, whatever
     * thread delivered the log. Nothing is sent before initViews sets webView.
     */
    private void sendLogToWeb(String message) {
        if (webView != null) {
            handler.post(() -> logToWebView(message));
        }
    }

    /**
     * Opens the log stream on the current client. Each message is added to the list, written to
     * logcat and sent to the page. An error logs a line and schedules a reconnect; a normal
     * completion does nothing and leaves the stream closed.
     */
    private void subscribeLogs() {
        grpcClient.streamLogs(new StreamObserver<LogMessage>() {
            @Override
            public void onNext(LogMessage logMessage) {
                onLog(logMessage);
            }

            @Override
            public void onError(Throwable throwable) {
                appendLog("Grpc logs Error");
                Log.e("FloatingWidgetService", "Grpc logs Error", throwable);
                scheduleReconnect();

            }

            @Override
            public void onCompleted() {
            }

            public void onLog(LogMessage logMessage) {
                appendLog(logMessage.getMessage());
                String logMessageStr = String.format("Log: %s", logMessage.getMessage());
                Log.d("FloatingWidgetService", logMessageStr);
                sendLogToWeb(logMessageStr);
                if (System.currentTimeMillis() - lastKeepAlive >= 60000 * 5) {
                    lastKeepAlive = System.currentTimeMillis();
                    AnalyticsLogger.logMessage("keepPlaying-" + scriptName);
                }
            }
        });
    }

    /**
     * Adds the line to the capped list on the handler's thread. Only when the list is on screen
     * and attached does it also resize the overlay and scroll to the newest entry. Lines are
     * dropped while logList is still null.
     */
    private void appendLog(final String message) {
        if (logList != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    logAdapter.addLog(message);
                    if (logList.getVisibility() == View.VISIBLE && logList.isAttachedToWindow()) {
                        logList.requestLayout();
                        updateOverlayHeight();
                        logList.smoothScrollToPosition(logAdapter.getItemCount() - 1);
                    }
                }
            });
        }
    }

    /**
     * Each failure schedules one retry 3 s later. That retry shuts the failed client down (unless
     * the page holds it), builds a new one, sends the user info and script again, and resubscribes
     * to the log stream.
     */
    private void scheduleReconnect() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (grpcClient != pageClient) {
                    grpcClient.shutdown();
                }
                grpcClient = new GrpcApi();
                // Uses the filePath from the last onStartCommand. Any read or send failure is
                // caught inside loadScripts, so subscribeLogs still runs.
                loadScripts(filePath);
                subscribeLogs();
            }
        }, 3000);
    }

    /**
     * User info is sent before the script, on the same client. The file is read whole, using the
     * platform default charset, and closed.
     */
    private void loadScripts(String path) {
        try {
            registerUserInfo();
            // Only index.js inside the given folder is read. If the file is missing, the read
            // throws after setUserInfo has already been sent.
            File scriptFile = new File(path + "/index.js");
            String scriptText;
            try (FileInputStream stream = new FileInputStream(scriptFile)) {
                scriptText = new String(readStream(stream));
            }
            grpcClient.runScript(scriptText, new StreamObserver<LogMessage>() {
                @Override
                public void onNext(LogMessage s) {
                    onLog(s);
                }

                // Errors from the script run are neither shown nor retried.
                @Override
                public void onError(Throwable error) {

                }

                @Override
                public void onCompleted() {
                }

                // Runs for every message the script run streams back, so each one shows the
                // success toast, logs loadSuccess and clears paused.
                public void onLog(LogMessage s) {
                    showToast(StringRes.loadSuccessMessage);
                    AnalyticsLogger.logItem("loadSuccess", scriptName);
                    appendLog("Load scripts success");
                    paused = false;
                }
            });
        } catch (Exception e) {
            // Any failure, including a missing file, is only printed, and the service keeps
            // running.
            e.printStackTrace();
        }
    }

    /**
     * Posts the toast to the handler, so it is shown from that thread even when the call comes
     * from a stream callback.
     */
    private void showToast(final int stringId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showToastResource(FloatingWidgetService.this, stringId);
            }
        });
    }

    /**
     * Sends a JS call that passes the session, user, device and plan to the script's setUserInfo.
     * The values go inside single quotes without escaping, and Locale.ENGLISH keeps the formatting
     * independent of the device locale. Success only writes to logcat, and errors are printed.
     */
    private void registerUserInfo() {
        String info = String.format(Locale.ENGLISH,
                "if (setUserInfo !== undefined) {setUserInfo('%s', '%s', '%s', '%s');};",
                sessionId,
                userId,
                deviceId,
                userPlan);
        Log.d("FloatingWidgetService", info);
        grpcClient.runScript(info, new StreamObserver<LogMessage>() {
            @Override
            public void onNext(LogMessage s) {
                onLog(s);
            }

            @Override
            public void onError(Throwable error) {
                error.printStackTrace();
            }

            @Override
            public void onCompleted() {
            }

            public void onLog(LogMessage s) {
                Log.d("FloatingWidgetService", "register user information done");
            }
        });
    }

    /**
     * Creates a low-importance channel on Android O and later. It then builds the notification
     * with open and exit actions and makes the service foreground.
     */
    private void startForegroundNotification(String htmlPath) {
        String appName = getString(StringRes.appName);
        String channelId = "FloatingWidgetService";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId,
                    appName,
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setDescription(appName);

            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        String debugHtmlPath = htmlPath.replace("file:///", "");
        String path[] = debugHtmlPath.split("/");
        String debugInfo = String.format("/%s/%s", path[path.length - 2], path[path.length - 1]);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int notiId = 3344;

        // The exit action sends an intent with action exit back to this service, and
        // onStartCommand turns it into stopFloating. Request codes 0 and 1 keep the two
        // PendingIntents apart.
        Intent intent = new Intent(this, FloatingWidgetService.class);
        intent.setAction("exit");
        PendingIntent pendingCloseIntent = PendingIntent.getService(this, 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(StringRes.appName))
                .setContentText(getString(StringRes.notificationTextFormat, debugInfo))
                .setColor(
                        ContextCompat
                                .getColor(this, ColorRes.notificationColor)
                )
                .setSmallIcon(DrawableRes.notificationSmallIcon)
                .addAction(DrawableRes.notificationOpenIcon, getString(StringRes.openButton), pendingIntent)
                .addAction(DrawableRes.notificationExitIcon, getString(StringRes.exitButton), pendingCloseIntent)
                .build();
        // Reached only through loadWebView, so only on a start that has a file path.
        startForeground(notiId, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AnalyticsLogger.logAction("closed", scriptName);
        // A pending reconnect, or anything else still queued, is dropped. Null if onStartCommand
        // stopped early.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Both events are posted after the queue is cleared, so they are not dropped and reach the
        // page in order: pause, then close.
        sendWebEvent("OnPauseClick");
        sendWebEvent("OnCloseClick");

        if (grpcClient != null) {
            grpcClient.shutdown();
        }
        // The page's client is shut down separately only when a reconnect has replaced grpcClient,
        // so no client is shut down twice here.
        if (pageClient != null && pageClient != grpcClient) {
            pageClient.shutdown();
        }
        if (overlay != null) {
            overlay.remove();
        }
    }

    /**
     * Stops at once on a null intent (as on a sticky restart), an empty file path or the exit
     * action. Otherwise the order matters: the handler and views must exist before loadScripts and
     * subscribeLogs post log lines. loadWebView both makes the service foreground and hands the
     * current client to the page.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null
                || TextUtils.isEmpty(intent.getStringExtra("file_path"))
                || (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals("exit"))) {
            stopFloating();
            return START_STICKY;
        }

        grpcClient = new GrpcApi();
        handler = new Handler();
        scriptName = intent.getStringExtra("script_name");
        filePath = intent.getStringExtra("file_path");
        userId = intent.getStringExtra("userId");
        deviceId = intent.getStringExtra("deviceId");
        sessionId = intent.getStringExtra("sessionId");
        userPlan = intent.getStringExtra("user_plan");
        AnalyticsLogger.logMessage("FloatingWidgetService");
        AnalyticsLogger.logAction("started", scriptName);
        AnalyticsLogger.logMessage("scriptService-" + scriptName);

        Log.d("FloatingWidgetService", String.format("(ScriptPath, ScriptName) = (%s, %s)", filePath, scriptName));

        initViews();

        loadScripts(filePath);
        loadWebView(filePath);
        subscribeLogs();

        return Service.START_STICKY;
    }

    /**
     * Returns without posting a notification or loading a page when the path is empty.
     */
    private void loadWebView(String htmlPath) {
        if (TextUtils.isEmpty(htmlPath)) {
            return;
        }
        final String url = String.format("file:///%s/index.html", htmlPath);

        startForegroundNotification(url);

        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        // Records the client the page holds, so a reconnect does not shut it down while the page
        // still uses it.
        pageClient = grpcClient;
        // Page scripts get an object built on this service and on the client that is current now.
        // Later reconnects don't change which client it holds.
        webView.addJavascriptInterface(
                new JavaScriptInterface(this, grpcClient),
                "JavaScriptInterface"
        );

        // After every page load, the background is set transparent again and hardware-layer
        // rendering is turned on.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                view.setBackgroundColor(Color.TRANSPARENT);
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        });
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.loadUrl(url);
    }

    private void onMenuIconClick(View v) {
        toggleMenu();
    }

    /**
     * The menu icon has both a click and a touch listener. The touch goes to the overlay along
     * with a callback that toggles the menu and reports the event as handled.
     */
    private boolean onMenuIconTouch(View v, MotionEvent event) {
        return overlay.onTouch(event, () -> {
            toggleMenu();
            return true;
        });
    }

    private void onPlayPauseClick(View v) {
        togglePlay();
    }

    private void onLogClick(View v) {
        toggleLog();
    }

    private void onSettingClick(View v) {
        toggleSettings();
    }

    private void onCloseClick(View v) {
        showExitDialog();
    }

    /**
     * Calls the page's onEvent through the handler. It is skipped until initViews has set webView.
     */
    private void sendWebEvent(String eventName) {
        if (webView != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // eventName is placed inside single quotes without escaping, so it must not contain a
                    // quote. Every caller passes a fixed event name.
                    final String script = String.format("javascript:onEvent('%s')", eventName);
                    webView.loadUrl(script);
                }
            });
        }
    }

    /**
     * Picks the event from the state after togglePausedState has run: when paused is now true it
     * sends OnPlayClick and menuPlayClick, otherwise OnPauseClick and menuPauseClick.
     */
    private void sendPlayPauseEvent() {
        String eventName;
        String analyticsEvent;
        if (!paused) {
            eventName = "OnPauseClick";
            analyticsEvent = "menuPauseClick";
        } else {
            eventName = "OnPlayClick";
            analyticsEvent = "menuPlayClick";
        }
        sendWebEvent(eventName);
        AnalyticsLogger.logAction(analyticsEvent, scriptName);
    }

    /**
     * Inflates the overlay without a parent, finds each view and wires the click handlers. It then
     * wraps the panel in a FloatingWindow, sizes the icons and sets up the log list. It must run
     * before any method that touches these fields.
     */
    private void initViews() {
        View overlayView = LayoutInflater.from(this).inflate(LayoutRes.floatingWidgetLayout, null);
        panelLayout = overlayView.findViewById(IdRes.panelLayoutId);
        menuLayout = overlayView.findViewById(IdRes.menuLayoutId);
        menuIcon = overlayView.findViewById(IdRes.menuIconId);
        menuIcon.setOnClickListener(this::onMenuIconClick);
        menuIcon.setOnTouchListener(this::onMenuIconTouch);

        playPauseIcon = overlayView.findViewById(IdRes.playIconId);
        playPauseIcon.setOnClickListener(this::onPlayPauseClick);

        logIcon = overlayView.findViewById(IdRes.logIconId);
        logIcon.setOnClickListener(this::onLogClick);
        settingsIcon = overlayView.findViewById(IdRes.settingIconId);
        settingsIcon.setOnClickListener(this::onSettingClick);

        closeIcon = overlayView.findViewById(IdRes.closeIconId);
        closeIcon.setOnClickListener(this::onCloseClick);

        logList = overlayView.findViewById(IdRes.logListId);
        webView = overlayView.findViewById(IdRes.webViewId);

        overlay = new FloatingWindow(this, panelLayout);
        applyWidgetSize();
        setupLogList();
    }

    private void applyWidgetSize() {

        // A widget_size of 0, the default, picks the small size; any other value picks the large
        // one.
        int widgetSize = PreferencesManager.getInt("widget_size", 0);
        int widgetSizeId = widgetSize == 0
                ? DimenRes.smallWidgetSize
                : DimenRes.largeWidgetSize;
        setIconSize(menuIcon, widgetSizeId);
        setIconSize(playPauseIcon, widgetSizeId);
        setIconSize(logIcon, widgetSizeId);
        setIconSize(settingsIcon, widgetSizeId);
        setIconSize(closeIcon, widgetSizeId);
    }

    /**
     * Sets width and height to the same pixel size, making the icon square. The view must already
     * have layout params from the inflated layout.
     */
    private void setIconSize(ImageView imageView, int dimenId) {
        final Resources resources = getResources();

        int size = resources.getDimensionPixelSize(dimenId);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = size;
        params.height = size;
        imageView.setLayoutParams(params);
    }

    /**
     * The fixed-size flag says content changes don't resize the list; the overlay height is
     * adjusted separately through updateOverlayHeight.
     */
    private void setupLogList() {
        logAdapter = new LogAdapter(this);
        logList.setHasFixedSize(true);
        logList.setLayoutManager(new LinearLayoutManager(this));
        logList.setAdapter(logAdapter);
    }

    /**
     * The list takes up its space while hidden for 100 ms. It is then shown, the overlay is
     * resized to fit it, and it jumps to the newest line.
     */
    private void showLogList() {
        logList.setVisibility(View.INVISIBLE);
        logList.postDelayed(new Runnable() {
            @Override
            public void run() {
                logList.setVisibility(View.VISIBLE);
                updateOverlayHeight();
                logList.scrollToPosition(logAdapter.getItemCount() - 1);
            }
        }, 100);
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * The web panel fills the screen and the overlay takes focus. hideWebPanel undoes both and
     * returns the overlay to wrap-content size.
     */
    private void showWebView() {
        webView.setVisibility(View.VISIBLE);
        overlay.setSize(WindowManager.LayoutParams.MATCH_PARENT);
        overlay.setFocusable(true);
    }

    private void hideWebPanel() {
        webView.setVisibility(View.GONE);
        overlay.setSize(WindowManager.LayoutParams.WRAP_CONTENT);
        overlay.setFocusable(false);
    }

    public int getOverlayX() {
        return overlay.getX();
    }

    public int getOverlayY() {
        return overlay.getY();
    }

    /**
     * Queues the runnable on the handler with no delay, so it runs after the current message
     * finishes.
     */
    public void postDelayedZero(Runnable runnable) {
        handler.postDelayed(runnable, 0);
    }

    /**
     * Hiding the menu also closes the log list and the web panel. showMenu brings back the four
     * icons but neither panel.
     */
    public void hideMenu() {
        playPauseIcon.setAnimatedVisibility(View.GONE);
        logIcon.setAnimatedVisibility(View.GONE);
        settingsIcon.setAnimatedVisibility(View.GONE);
        closeIcon.setAnimatedVisibility(View.GONE);
        logList.setVisibility(View.GONE);
        hideWebPanel();
        AnalyticsLogger.logAction("menuHide", scriptName);
    }

    public void showMenu() {
        playPauseIcon.setAnimatedVisibility(View.VISIBLE);
        logIcon.setAnimatedVisibility(View.VISIBLE);
        settingsIcon.setAnimatedVisibility(View.VISIBLE);
        closeIcon.setAnimatedVisibility(View.VISIBLE);

        AnalyticsLogger.logAction("menuShow", scriptName);
        AnalyticsLogger.logMessage("scriptService-" + scriptName);
    }

    /**
     * Works only while the menu is open. The dialog is shown from a service, so its window gets
     * the overlay's window type. Exit stops the service, and Cancel just closes the dialog.
     */
    public void showExitDialog() {
        if (closeIcon.getVisibility() != View.VISIBLE) {
            return;
        }
        AnalyticsLogger.logAction("menuCloseClick", scriptName);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(StringRes.appName)
                .setMessage(getString(StringRes.exitMessage, getString(StringRes.appName)))
                .setIcon(DrawableRes.alertIcon)
                .setPositiveButton(StringRes.exitButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        stopFloating();
                    }
                })
                .setNegativeButton(StringRes.cancelButton, null)
                .create();
        alertDialog.getWindow().setType(FloatingWindow.getWindowType());
        alertDialog.show();
    }

    /**
     * The settings icon's visibility stands for whether the menu is open. The page gets
     * OnMenuClick on every toggle.
     */
    public void toggleMenu() {
        if (settingsIcon.getVisibility() == View.VISIBLE) {
            hideMenu();
        } else {
            showMenu();
        }
        sendWebEvent("OnMenuClick");
        AnalyticsLogger.logAction("menuIconClick", scriptName);
    }

    /**
     * Does nothing while the menu is closed. A second press hides the list and shrinks the
     * overlay; otherwise an open web panel is closed first, so only one panel shows. OnLogClick is
     * sent either way, but menuLogClick is logged only on opening.
     */
    public void toggleLog() {
        if (logIcon.getVisibility() != View.VISIBLE) {
            return;
        }
        sendWebEvent("OnLogClick");
        if (logList.getVisibility() == View.VISIBLE) {
            logList.setVisibility(View.GONE);
            overlay.setSize(WindowManager.LayoutParams.WRAP_CONTENT);
            return;
        }
        if (webView.getVisibility() == View.VISIBLE) {
            hideWebPanel();
        }
        showLogList();
        AnalyticsLogger.logAction("menuLogClick", scriptName);
    }

    /**
     * The icon and the paused flag change at once. The web event follows 100 ms later on the
     * handler and reads paused as it is then.
     */
    public void togglePlay() {
        if (playPauseIcon.getVisibility() != View.VISIBLE) {
            return;
        }
        togglePausedState();
        handler.postDelayed(() -> sendPlayPauseEvent(), 100);
    }

    /**
     * If the web panel is open, it is closed and nothing else happens. Otherwise the log list is
     * closed, and the web panel opens at once when the overlay sits at (0, 0), or after the
     * overlay animates to the edge. Only the animated path logs menuSettingClick.
     */
    public void toggleSettings() {
        if (settingsIcon.getVisibility() != View.VISIBLE) {
            return;
        }
        sendWebEvent("OnSettingClick");

        if (webView.getVisibility() == View.VISIBLE) {
            hideWebPanel();
            return;
        }

        if (logList.getVisibility() == View.VISIBLE) {
            logList.setVisibility(View.GONE);
            overlay.setSize(WindowManager.LayoutParams.WRAP_CONTENT);
        }

        if (overlay.getX() == 0 && overlay.getY() == 0) {
            showWebView();
            return;
        }
        overlay.animateToEdge(new FloatingWindow.OnAnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                showWebView();
            }
        });
        AnalyticsLogger.logAction("menuSettingClick", scriptName);
    }


    /**
     * paused true goes with iconPause and false with iconPlay. Nothing changes while the icon is
     * hidden.
     */
    private void togglePausedState() {
        if (playPauseIcon.getVisibility() != View.VISIBLE) {
            return;
        }
        if (paused) {
            paused = false;
            playPauseIcon.setBackgroundResource(DrawableRes.iconPlay);
        } else {
            paused = true;
            playPauseIcon.setBackgroundResource(DrawableRes.iconPause);
        }
    }

    /**
     * Sets the opposite state first, so the toggle lands on paused with the pause icon.
     */
    public void pauseScript() {
        paused = false;
        togglePausedState();
    }

    /**
     * Follows the same pattern, landing on not paused with the play icon.
     */
    public void resumeScript() {
        paused = true;
        togglePausedState();
    }

    /**
     * Height is the menu's current height plus the visible log rows, at most two. For example, a
     * 120 px menu with 48 px rows and 5 lines gives 120 + 96 = 216 px. The list is also given the
     * menu's width, and the overlay width stays wrap content.
     */
    private void updateOverlayHeight() {
        if (overlay == null) {
            return;
        }
        int height = menuLayout.getHeight();
        int width = menuLayout.getWidth();
        if (logList.getVisibility() == View.VISIBLE) {
            ViewGroup.LayoutParams layoutParams = logList.getLayoutParams();
            layoutParams.width = width;
            logList.setLayoutParams(layoutParams);
            height += logAdapter.getLogHeight();
        }
        overlay.setWidthHeight(WindowManager.LayoutParams.WRAP_CONTENT, height);
    }

    public void moveOverlay(int x, int y) {
        overlay.setPosition(x, y);
    }

    /**
     * Highlights the row bound at the last adapter position, which holds the newest line; every
     * other row gets the normal text color and background.
     */
    static class LogViewHolder extends RecyclerView.ViewHolder {

        TextView messageView;

        LogViewHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(IdRes.logItemText);


        }

        public void bind(final String logMessage, final int totalLogCount) {
            messageView.setText(logMessage);
            Context context = itemView.getContext();
            if (getAdapterPosition() == totalLogCount - 1) {
                messageView.setTextColor(ContextCompat.getColor(context, ColorRes.logTextSelected));
                messageView.setBackgroundResource(DrawableRes.logItemBackgroundSelected);
            } else {
                messageView.setTextColor(ContextCompat.getColor(context, ColorRes.logTextNormal));
                messageView.setBackgroundResource(DrawableRes.logItemBackground);
            }
        }
    }

    /**
     * Keeps the last 10 lines in memory and measures one row once, to give the overlay a height
     * for the visible part of the list.
     */
    private static class LogAdapter extends RecyclerView.Adapter<LogViewHolder> {
        private final LayoutInflater layoutInflater;

        private final List<String> logList;

        private int logHeight;

        LogAdapter(Context context) {
            layoutInflater = LayoutInflater.from(context);
            logList = new ArrayList<>();

            // The row is measured once without constraints, and every row is assumed to have this
            // height.
            View itemView = layoutInflater.inflate(LayoutRes.logItemLayout, null, false);
            itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
            logHeight = itemView.getMeasuredHeight();
        }

        public void addLog(final String message) {
            // The 11th line removes the first, so the list never holds more than 10. The whole
            // list is rebound, so the highlight moves to the new last row.
            if (getItemCount() >= 10) {
                logList.remove(0);
            }
            logList.add(message);
            notifyDataSetChanged();
        }

        @Override
        public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = layoutInflater.inflate(LayoutRes.logItemLayout, parent, false);
            return new LogViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(LogViewHolder holder, int position) {
            holder.bind(logList.get(position), getItemCount());
        }

        @Override
        public int getItemCount() {
            return logList == null ? 0 : logList.size();
        }

        /**
         * Returns the height of 0, 1 or 2 rows. For example, 3 lines with 40 px rows give 80 px.
         */
        public int getLogHeight() {
            if (getItemCount() <= 2) {
                return logHeight * getItemCount();
            }
            return logHeight * 2;
        }
    }

}
