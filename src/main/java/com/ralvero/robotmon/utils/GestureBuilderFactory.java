/*
 * Each call returns a new GestureDescription.Builder, so callers never share builder state.
 */
package com.ralvero.robotmon.utils;

import android.accessibilityservice.GestureDescription;

public abstract class GestureBuilderFactory {
    public static GestureDescription.Builder createGestureBuilder() {
        return new GestureDescription.Builder();
    }
}
