/*
 * Copies colour ids from R into static fields when the class loads: the slide background, the
 * notification, log text in its selected and normal states, the toolbar title and the highlighted
 * and default text.
 */
package com.ralvero.robotmon;

/**
 * Colour resource ids, kept as non-final int fields like the other resource classes.
 */
public abstract class ColorRes {
    public static int slideBackground = R.color.slideBackground;
    public static int notificationColor = R.color.notificationColor;
    public static int logTextSelected = R.color.logTextSelected;
    public static int logTextNormal = R.color.logTextNormal;
    public static int toolbarTitle = R.color.toolbarTitle;
    public static int highlightText = R.color.highlightText;
    public static int defaultText = R.color.defaultText;
}
