/*
 * Holds the drawable resource ids for the overlay icons, the notification, the exit dialog and the
 * log rows. Each is a static int that is not final, so any code can reassign it and later reads
 * see the new value.
 */
package com.ralvero.robotmon;

public abstract class DrawableRes {
    public static int iconBackgroundA = 2131230843;
    public static int iconBackgroundB = 2131230844;
    public static int iconCircle = 2131230849;
    public static int iconMenu = 2131230858;
    public static int iconLog = 2131230859;
    public static int iconPlay = 2131230866;
    public static int iconPause = 2131230867;
    public static int iconSettings = 2131230895;
    public static int iconClose = 2131230913;
    public static int iconLogOn = 2131230927;
    public static int iconLogOff = 2131230928;
    public static int iconSettingOn = 2131230929;
    public static int iconSettingOff = 2131230930;
    public static int notificationExitIcon = 2131230942;
    public static int notificationOpenIcon = 2131230943;
    public static int notificationSmallIcon = 2131230944;
    public static int alertIcon = 2131230948;
    public static int logItemBackgroundSelected = 2131231034;
    public static int logItemBackground = 2131231035;
    /**
     * Unlike the literals above, this value is copied from another class's static field when this
     * class initialises.
     */
    public static int buttonBackgroundCancelled = R.drawable.button_background_cancelled;
}
