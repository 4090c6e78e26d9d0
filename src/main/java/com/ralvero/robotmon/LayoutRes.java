/*
 * Holds layout resource ids as static int fields. The service inflates floatingWidgetLayout for
 * the overlay and logItemLayout both for each log row and for the one-off row measurement. The
 * last group copy their values from another class when this class initialises.
 */
package com.ralvero.robotmon;

public abstract class LayoutRes {
    public static int layout7F0C001C = 2131492892;
    public static int layout7F0C001D = 2131492893;
    public static int layout7F0C001E = 2131492894;
    public static int layout7F0C0036 = 2131492918;
    public static int logItemLayout = 2131492924;
    public static int layout7F0C003D = 2131492925;
    public static int layout7F0C003E = 2131492926;
    public static int floatingWidgetLayout = 2131492927;
    public static int layout7F0C0040 = 2131492928;
    public static int card_item = R.layout.card_item;
    public static int list = R.layout.list;
    public static int main_layout = R.layout.main_layout;
    public static int photo_viewer = R.layout.photo_viewer;
    public static int placeholder = R.layout.placeholder;
    public static int refresh_list = R.layout.refresh_list;
    public static int scriptItem = R.layout.item_script;
}
