/*
 * Holds static int fields: two fixed literals and two values copied from another class's fields
 * when the class loads.
 */
package com.ralvero.robotmon;

public abstract class StyleRes {
    public static int style7F140004 = 2132017156;
    public static int style7F140005 = 2132017157;
    public static int settings = R.xml.settings;
    public static int remoteConfigDefaults = R.xml.remote_config_defaults;
}
