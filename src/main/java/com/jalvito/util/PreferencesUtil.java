/*
 * Wraps the app's default SharedPreferences in static getters and setters and defines the key
 * names stored there. Every getter supplies a fixed default for missing keys, and every setter
 * commits at once. Customization and ActionBarUtil read and write their persisted state through
 * these methods.
 */
package com.jalvito.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.talnomex.conference.App;

public class  PreferencesUtil {

    /**
     * getInstance lazily creates an instance, but all state and methods are static, so callers can
     * use the class directly.
     */
    public static PreferencesUtil preferenceClass;

    /**
     * Opened at class load, so App.getContext() must be usable before any member of this class is
     * first used.
     */
    public static SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(App.getContext());

    public static PreferencesUtil getInstance() {
        if (preferenceClass == null)
            preferenceClass = new PreferencesUtil();
        return preferenceClass;
    }


    //DEFAULT VALUE
    public static final String DEFAULT_STRING = "";
    /**
     * Missing int keys read as -1, which matches neither ActionBarUtil theme constant and, as a
     * colour, is the ARGB value of opaque white.
     */
    public static final int DEFAULT_INT = -1;
    /**
     * Missing boolean keys read as true, so a flag that was never written behaves as set.
     */
    public static final boolean DEFAULT_BOOLEAN = true;


    //BASIC
    public static final String EVENT_ID = "EVENT_ID";

    /**
     * The string values, not the constant names, are what gets stored on disk; changing a value
     * orphans data saved under the old one.
     */
    public static final String EVENT_TOKEN = "EVENT_TOKEN";

    public static final String EVENT_INFO_VER = "EVENT_INFO_VERSION";
    public static final String PEOPLE_VER = "PEOPLE_VERSION";
    public static final String NEWS_VER = "NEWS_VERSION";
    public static final String SESSION_VER = "SESSION_VERSION";
    public static final String FEEDBACK_VER = "FEEDBACK_VERSION";
    public static final String SLIDE_VER = "SLIDE_DECKS_VERSION";

    public static final String USER_TOKEN = "USER_TOKEN";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_ID = "USER_ID";
    public static final String USER_IMAGE_TIMESTAMP = "USER_IMAGE_TIMESTAMP";
    public static final String FIRST_USE = "FIRST_USE";

    public static final String ASK_THE_SPEAKER = "ASK_THE_SPEAKER";

    public static final String LAST_SESSION_ID = "LAST_SESSION_ID";
    public static final String LAST_INDEX = "LAST_INDEX";
    public static final String LAST_TOP = "LAST_TOP";

    public static final String EVENT_TYPE = "EVENT_TYPE";



    //User
    public static final String RADIUS = "RADIUS";
    public static final String USER_CHAT = "USER_CHAT";
    public static final String USER_COMPANY = "USER_COMPANY";

    public static final String MENU_ELEMENT_COUNT = "MENU_ELEMENT_COUNT";

    //FACEBOOK SETTERS

    public static final String FACEBOOK_TOKEN = "FACEBOOK_TOKEN";
    public static final String FACEBOOK_SHARE = "FACEBOOK_SHARE";
    public static final String FACEBOOK_URL = "FACEBOOK_URL";

    //TWITTER SETTERS

    public static final String TWITTER_TOKEN = "TWITTER_TOKEN";
    public static final String TWITTER_SHARE = "TWITTER_SHARE";
    public static final String TWITTER_URL = "TWITTER_URL";

    //INSTAGRAM SETTERS

    public static final String INSTAGRAM_TOKEN = "INSTAGRAM_TOKEN";
    public static final String INSTAGRAM_SHARE = "INSTAGRAM_SHARE";

    //FOURSQUARE SETTERS
    public static final String FOURSQUARE_SHARE = "FOURSQUARE_SHARE";
    public static final String FOURSQUARE_TOKEN = "FOURSQUARE_TOKEN";

    public static final String STARPIN_URL = "STARPIN_URL";

    public static final String SEPARATE_PEOPLE = "SEPARATE_PEOPLE";

    //COLORS
    public static final String COLOR_CATEGORY_COUNT = "COLOR_CAT_COUNT";
    /**
     * Keys ending in an underscore are prefixes that take an appended index, so
     * COLOR_CATEGORY_NAME + 2 gives COLOR_CAT_NAME_2, as ActionBarUtil.getColorCategory reads.
     */
    public static final String COLOR_CATEGORY_ID = "COLOR_CAT_ID_";
    public static final String COLOR_CATEGORY_COLOR = "COLOR_CAT_COLOR_";
    public static final String COLOR_CATEGORY_NAME = "COLOR_CAT_NAME_";

    public static final String TWEET_TAG = "TWEET_TAG";

    public static final String MENU_ELEMENT_ID = "MENU_ELEMENT_ID_";
    public static final String MENU_ELEMENT_NAME = "MENU_ELEMENT_NAME_";

    public static final String MENU_TITLE = "MENU_TITLE";
    public static final String TITLE = "TITLE";
    public static final String SUBTITLE = "SUBTITLE";

    public static final String AB_BACKGROUND_COLOR = "ABBACKGROUNDCOLOR";
    public static final String AB_THEME = "AB_THEME";

    public static final String PLACE_GROUP_COUNT = "PLACE_GROUP_COUNT";
    public static final String PLACE_GROUP_ID = "PLACE_GROUP_ID_";
    public static final String PLACE_GROUP_NAME = "PLACE_GROUP_NAME_";

    public static final String PAGE_COUNT = "PAGE_COUNT";
    public static final String PAGE_ID = "PAGE_ID_";
    public static final String PAGE_NAME = "PAGE_NAME_";

    public static final String API_VERSION = "API_VERSION";

    public static final String MSG_EXCLAMATION = "MSG_EXCLAMATION";
    public static final String NEWS_EXCLAMATION = "NEWS_EXCLAMATION";

    public static final String COLOR = "COLOR";

    public static final String XLARGE = "XLARGE";
    public static final String MENU_ICON_TIMESTAMP = "MENU_ICON_TIMESTAMP";
    public static final String SESSION_PREFIX = "SESS_";

    /**
     * A key must be read with the type it was written with; SharedPreferences throws
     * ClassCastException when, say, getInt meets a stored string.
     */
    public static String getString(String key) {
        return settings.getString(key, DEFAULT_STRING);
    }

    public static boolean getBoolean(String key) {
        return settings.getBoolean(key, DEFAULT_BOOLEAN);
    }

    public static int getInt(String key) {
        return settings.getInt(key, DEFAULT_INT);
    }

    /**
     * Uses a literal -1 default, the same value as DEFAULT_INT.
     */
    public static long getLong(String key) {
        return settings.getLong(key, -1);
    }

    /**
     * Each put opens its own editor and calls commit, which writes to disk synchronously on the
     * calling thread and returns a success flag that is not used here.
     */
    public static void putString(String key, String value) {
        SharedPreferences.Editor ed = settings.edit();
        ed.putString(key, value);
        ed.commit();
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor ed = settings.edit();
        ed.putInt(key, value);
        ed.commit();
    }

    public static void putLong(String key, long value) {
        SharedPreferences.Editor ed = settings.edit();
        ed.putLong(key, value);
        ed.commit();
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor ed = settings.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    /**
     * Removes every key, including tokens, the theme type and the bar colour. Afterwards every
     * getter returns its default, and Customization's string getters fall back to compiled values.
     */
    public static void clearPreferences() {
        SharedPreferences.Editor ed = settings.edit();
        ed.clear();
        ed.commit();
    }


}
