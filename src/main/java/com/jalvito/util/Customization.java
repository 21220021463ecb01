/*
 * Holds the app's customization settings: client and event identifiers, image URL prefixes, and
 * the action bar theme and colour. Getters prefer a value saved through PreferencesUtil and fall
 * back to the compiled default. Setters write the preference, so the value survives restarts.
 */
package com.jalvito.util;

import com.talnomex.conference.App;
import com.talnomex.webrtc2014.R;

public class Customization {

    public static boolean oneEvent = true;
    /**
     * Settings needed for clients to customize their App
     **/
    public static int CLIENT_ID = 161;
    public static final String API_VERSION = "v2";

    public static int EVENT_ID = 1;
    private static String EVENT_TOKEN = "YOUR_EVENT_TOKEN";

    /**
     * Built once at class initialization from CLIENT_ID, so later changes to CLIENT_ID do not
     * alter these prefixes.
     */
    public static String STATIC_USER = "http://i.eventhub.example/people/" + Customization.CLIENT_ID + "/";
    public static String STATIC_SPONSOR = "http://i.eventhub.example/sponsor/" + Customization.CLIENT_ID + "/";
    public static String STATIC_ICON = "http://i.eventhub.example/menuicon/" + Customization.CLIENT_ID + "/";
    public static String STATIC_PLACE = "http://i.eventhub.example/place/" + Customization.CLIENT_ID + "/";
    public static String STATIC_NEWS = "http://i.eventhub.example/news/" + Customization.CLIENT_ID + "/";
    public static String STATIC_CONTACT = "http://i.eventhub.example/contact/" + Customization.CLIENT_ID + "/";

    /**
     * getThemeType reads the preference rather than this field, so the value here is not what
     * callers see.
     */
    private static int themeType = ActionBarUtil.DARK_AB_BACKGROUND;
    private static String actionbarBackground = "#ffc99950";
    public static final int actionbarStackedBackgroundAlpha = 168;
    /**
     * Evaluated at class load, so App.getContext() must already be usable before Customization is
     * first touched.
     */
    public static final int actionBarSearchEditTextHintColor = App.getContext().getResources().getColor(R.color.actiobar_light_font_hint);

    /**
     * A stored token wins unless it equals PreferencesUtil.DEFAULT_STRING, the value returned for
     * a missing key.
     */
    public static String getEventToken() {
        if (!PreferencesUtil.getString(PreferencesUtil.EVENT_TOKEN).equalsIgnoreCase(PreferencesUtil.DEFAULT_STRING))
            return PreferencesUtil.getString(PreferencesUtil.EVENT_TOKEN);

        return EVENT_TOKEN;
    }

    public static String getActionbarBackground() {

        if (!PreferencesUtil.getString(PreferencesUtil.AB_BACKGROUND_COLOR).equalsIgnoreCase(PreferencesUtil.DEFAULT_STRING))
            return PreferencesUtil.getString(PreferencesUtil.AB_BACKGROUND_COLOR);

        return actionbarBackground;
    }

    public static void setActionbarBackground(String actionbarBackground) {
        PreferencesUtil.putString(PreferencesUtil.AB_BACKGROUND_COLOR, actionbarBackground);
        Customization.actionbarBackground = actionbarBackground;
    }

    public static String getAPI_VERSION() {
        return API_VERSION;
    }

    /**
     * Returns -1 when nothing has been stored, which matches neither theme constant.
     */
    public static int getThemeType() {
        return PreferencesUtil.getInt(PreferencesUtil.AB_THEME);
    }

    public static void setThemeType(int type) {
        PreferencesUtil.putInt(PreferencesUtil.AB_THEME, type);
        Customization.themeType = type;
    }

    /**
     * Only the preference changes; the final API_VERSION that the URLs are built from stays as
     * compiled.
     */
    public static void setAPI_VERSION(String API_VERSION) {
        PreferencesUtil.putString(PreferencesUtil.API_VERSION, API_VERSION);
    }

    public static void setEVENT_TYPE(String eve) {
        PreferencesUtil.putString(PreferencesUtil.EVENT_TYPE, eve);
    }

    public static int getEVENT_TYPE() {
        return PreferencesUtil.getInt(PreferencesUtil.EVENT_TYPE);
    }
}
