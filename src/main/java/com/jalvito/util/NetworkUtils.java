/*
 * Collects the server endpoint URLs as string constants computed once when the class initializes.
 * Most versioned endpoints join BASE_URL, a slash, Customization.API_VERSION and a path, so
 * CONFIG_SERVICE is BASE_URL followed by /v2/config. API_VERSION is a compile-time constant, so it
 * is inlined here, and reading these fields does not initialize Customization.
 */
package com.jalvito.util;

public class NetworkUtils {

    public static final String BASE_URL = "https://eventhub.example/api";
    /**
     * Image host without the api path; Customization builds its own image prefixes separately
     * rather than from this constant.
     */
    public static final String BASE_URL_IMG = "http://i.eventhub.example";

    /**
     * The social connect and disconnect URLs are absolute, so they ignore both BASE_URL and
     * API_VERSION.
     */
    public static final String LOGIN_FACEBOOK = "https://eventhub.example/apiusers/connect/facebook";
    public static final String CONNECT_TWITTER = "https://eventhub.example/apiusers/connect/twitter";
    public static final String CONNECT_INSTAGRAM = "https://eventhub.example/apiusers/connect/instagram";
    public static final String CONNECT_FOURSQUARE = "https://eventhub.example/apiusers/connect/foursquare";
    public static final String DISCONNECT_INSTAGRAM = "https://eventhub.example/apiusers/disconnect/instagram";

    public static final String LOGIN_SERVICE = BASE_URL + "users/login";
    public static final String CLIENT_LOGIN_SERVICE = BASE_URL + "/all/auth/signin";
    public static final String CONFIG_SERVICE = BASE_URL + "/" + Customization.API_VERSION + "/config";
    /**
     * Unlike the others, EVENT_SERVICE and EVENT_CATEGORY_SERVICE are not final and can be
     * reassigned at run time.
     */
    public static String EVENT_SERVICE = BASE_URL + "/" + Customization.API_VERSION + "/event";
    /**
     * The trailing slash, also found on MESSAGES_SERVICE, FORUM_SERVICE and DELETE_DEVICE, lets an
     * appended segment form a sub-path directly.
     */
    public static String EVENT_CATEGORY_SERVICE = BASE_URL + "/"	+ Customization.API_VERSION + "/schedule/category/";
    public static final String FEEDBACK_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/feedback";
    public static final String NEWS_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/news";

    /**
     * The pin endpoints sit under the versioned auth path, like the signup and signin endpoints
     * below.
     */
    public static final String PIN_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/auth/pin";
    public static final String USE_PIN_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/auth/usepin";

    public static final String SIGNUP_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/auth/signup";
    public static final String SIGNIN_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/auth/signin";
    public static final String MESSAGES_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/messages/";
    public static final String FORUM_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/forum/";
    public static final String CONNECT_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/auth/connect";
    public static final String CONNECT_FB_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/auth/connect/facebook";
    public static final String CONNECT_LINKEDIN = BASE_URL + "/"+ Customization.API_VERSION +"/auth/connect/linkedin";
    public static final String SET_PW_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/people/passwd/set";
    public static final String CHANGE_PASSWORD_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/people/passwd/change";
    public static final String DELETE_AVATAR = BASE_URL + "/"+ Customization.API_VERSION +"/people/profile/avatar";
    public static final String DELETE_DEVICE = BASE_URL + "/"+ Customization.API_VERSION +"/people/device/";

    /**
     * Body part names, not URLs.
     */
    public static final String PARAM_MEDIA_BODY = "avatar";
    public static final String PARAM_THUMB_BODY = "thumb";
    public static final String PW_REMIND_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/people/passwd/remind";
    public static final String PAGES_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/pages";
    public static final String PLACES_GROUP_SERVICE = BASE_URL + "/"+ Customization.API_VERSION +"/places/categories";
    public static final String PLACES_CATEGORY_SERVICE = BASE_URL + "/"+Customization.API_VERSION +"/places";
    public static final String PEOPLE_SERVICE = BASE_URL + "/"+Customization.API_VERSION +"/people";
    /**
     * Derived from PEOPLE_SERVICE, so the search and profile paths follow any change to it;
     * PROFILE_SERVICE ends in /v2/people/profile.
     */
    public static final String PEOPLE_SEARCH_SERVICE = PEOPLE_SERVICE + "/search";
    public static final String PROFILE_SERVICE = PEOPLE_SERVICE + "/profile";
    public static final String SCHEDULE_SERVICE = BASE_URL + "/"+Customization.API_VERSION +"/schedule";
    public static final String SESSION_SERVICE = BASE_URL + "/"+Customization.API_VERSION +"/session";
    public static final String POLL_SERVICE = BASE_URL + "/"+Customization.API_VERSION +"/vote";
    public static final String SLIDE_DECKS_SERVICE = BASE_URL + "/"+Customization.API_VERSION +"/slide_decks";
}
