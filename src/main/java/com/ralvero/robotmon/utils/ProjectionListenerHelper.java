/*
 * Exposes a static hook taking a ProjectionListener and a boolean state.
 */
package com.ralvero.robotmon.utils;

public abstract class ProjectionListenerHelper {
    public static void applyListenerState(BaseScreenProjectionManager.ProjectionListener listener, boolean state) {}
}
