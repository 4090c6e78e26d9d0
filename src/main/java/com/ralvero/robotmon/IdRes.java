/*
 * Collects view ids as static int fields. The first group are fixed literals, and the service
 * finds its overlay views through the named ones: the panel, the menu, the five icons, the log
 * list, the web view and the log row text. The second group take their values from another class's
 * fields when this class initialises. None is final, so each use reads the current value.
 */
package com.ralvero.robotmon;

public abstract class IdRes {
    public static int id7F0901ED = 2131296749;
    public static int id7F0901EE = 2131296750;
    /**
     * Read by each log row holder to find its text view.
     */
    public static int logItemText = 2131296751;
    public static int id7F0901F0 = 2131296752;
    public static int id7F0901F1 = 2131296753;
    public static int id7F0901F2 = 2131296754;
    public static int id7F0901F3 = 2131296755;
    public static int id7F0901F4 = 2131296756;
    public static int id7F0901F5 = 2131296757;
    public static int id7F0901F6 = 2131296758;
    public static int id7F0901F7 = 2131296759;
    public static int id7F0901FE = 2131296766;
    public static int webViewId = 2131296773;
    public static int id7F09004D = 2131296333;
    public static int id7F090066 = 2131296358;
    public static int id7F090067 = 2131296359;
    public static int id7F090068 = 2131296360;
    public static int id7F0900B3 = 2131296435;
    public static int panelLayoutId = 2131296449;
    public static int id7F0900DA = 2131296474;
    /**
     * This id and the four below are looked up in the inflated overlay. Each gets a click listener
     * and a square size from the widget size setting.
     */
    public static int closeIconId = 2131296483;
    public static int menuIconId = 2131296484;
    public static int logIconId = 2131296485;
    public static int playIconId = 2131296486;
    public static int settingIconId = 2131296487;
    public static int id7F0900E8 = 2131296488;
    public static int id7F0900ED = 2131296493;
    public static int id7F0900F7 = 2131296503;
    public static int menuLayoutId = 2131296532;
    public static int id7F090155 = 2131296597;
    public static int id7F090157 = 2131296599;
    public static int id7F090161 = 2131296609;
    /**
     * Finds the list that shows the most recent log lines, at most two rows of it at a time.
     */
    public static int logListId = 2131296613;
    public static int id7F0901B8 = 2131296696;
    public static int id7F0901BB = 2131296699;
    public static int id7F0901DE = 2131296734;
    public static int id7F0901EA = 2131296746;
    public static int id7F0901EB = 2131296747;
    public static int id7F0901EC = 2131296748;
    /**
     * From here on, each value is copied from another class's field rather than written as a
     * literal.
     */
    public static int actionButton = R.id.actionButton;
    public static int action_button = R.id.action_button;
    public static int app_bar_layout = R.id.app_bar_layout;
    public static int card_date = R.id.card_date;
    public static int card_status = R.id.card_status;
    public static int card_subtitle = R.id.card_subtitle;
    public static int card_time = R.id.card_time;
    public static int card_title = R.id.card_title;
    public static int card_value = R.id.card_value;
    public static int content = R.id.content;
    public static int content_layout = R.id.content_layout;
    public static int fab = R.id.fab;
    public static int icon = R.id.icon;
    public static int log_list_id = R.id.log_list_id;
    public static int photo_view = R.id.photo_view;
    public static int placeholder = R.id.placeholder;
    public static int progress_wheel = R.id.progress_wheel;
    public static int refresh_layout = R.id.refresh_layout;
    public static int retry_button = R.id.retry_button;
    public static int subtitle_view = R.id.subtitle_view;
    public static int tab_layout = R.id.tab_layout;
    public static int title = R.id.title;
    public static int title_view = R.id.title_view;
    public static int toolbar = R.id.toolbar;
    public static int view_pager = R.id.view_pager;
}
