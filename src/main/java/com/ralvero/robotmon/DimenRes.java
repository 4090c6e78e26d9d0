/*
 * Holds the dimension resource ids for the two widget icon sizes and the log panel, as static
 * ints.
 */
package com.ralvero.robotmon;

public abstract class DimenRes {
    public static int largeWidgetSize = 2131165356;
    public static int smallWidgetSize = 2131165357;
    public static int logPanelSize = 2131165724;
}
