/*
 * Keeps a screen capture alive in the foreground for as long as the user's time allows. launch
 * passes the consent result and the time limit in the start intent. Each start posts the
 * notification, swaps any earlier capture for a new one, and restarts the stop timer. The static
 * running flag, read through isRunning, is true from a start until onDestroy.
 */
package com.ralvero.robotmon;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.ralvero.robotmon.utils.BaseScreenProjectionManager;
import com.ralvero.robotmon.utils.ScreenProjectionFactory;

/**
 * Foreground service that holds the screen capture (the media projection the user consented to)
 * for the script engine, until the longest rocket time of the active subscriptions runs out.
 */
public class RocketService extends Service {

    /**
     * Static, so any screen can read it without binding; it is only written on the main thread, in
     * onStartCommand and onDestroy.
     */
    private static boolean running = false;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BaseScreenProjectionManager projectionManager;

    /** resultCode and data are the capture consent's activity result. */
    public static void launch(Activity activity, int resultCode, Intent data, long maxRocketTime) {
        Intent intent = new Intent(activity, RocketService.class)
                .putExtra("result_code", resultCode)
                .putExtra("data", data)
                .putExtra("max_rocket_time", maxRocketTime);
        ContextCompat.startForegroundService(activity, intent);
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no consent to build a capture from, so the service just stops.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        String channelId = "RocketService";
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_LOW)
                        .setName(getString(StringRes.appName))
                        .build());
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(getString(StringRes.appName))
                .setSmallIcon(DrawableRes.notificationSmallIcon)
                .build();
        // startForegroundService requires startForeground soon after, so it comes before the
        // capture is set up.
        startForeground(3345, notification);

        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent data = intent.getParcelableExtra("data");
        // A second launch while running replaces the capture, stopping the first so only one is
        // held.
        if (projectionManager != null) {
            projectionManager.stopProjection();
        }
        projectionManager = ScreenProjectionFactory.createProjection(this);
        projectionManager.setProjection(manager.getMediaProjection(intent.getIntExtra("result_code", 0), data));
        running = true;

        // The time limit of the user's plan: the capture ends when it runs out.
        handler.removeCallbacksAndMessages(null);
        // The earlier timer was cleared just above, so each launch counts from now. The delay is
        // in milliseconds: 3600000 stops after an hour, and a missing extra gives 0, which stops
        // at the next turn of the main loop.
        handler.postDelayed(this::stopSelf, intent.getLongExtra("max_rocket_time", 0));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The pending stop is cleared as well, so the handler holds nothing once the service is
        // gone.
        running = false;
        handler.removeCallbacksAndMessages(null);
        if (projectionManager != null) {
            projectionManager.stopProjection();
        }
    }
}
