/*
 * Gives the app a handle on its accessibility service once the system has bound it. The static
 * instance is set in onServiceConnected and cleared in onUnbind, so PermissionUtils can treat its
 * presence as the permission. Events and interrupts are ignored.
 */
package com.ralvero.robotmon.utils;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service, which the user turns on in the system settings and the system
 * binds.
 */
public class AirPlaneService extends AccessibilityService {

    private static AirPlaneService instance;

    /**
     * Null until the system binds the service, and again once it is unbound.
     */
    public static AirPlaneService getInstance() {
        return instance;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        instance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }
}
