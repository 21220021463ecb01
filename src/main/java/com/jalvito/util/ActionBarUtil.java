/*
 * Chooses a light or dark action bar theme from a colour, then styles views to match. analizeColor
 * classifies the colour and stores the result through Customization.setThemeType, which persists
 * it in preferences. Every other method re-reads it through Customization.getThemeType on each
 * call, so only views styled afterwards change. Light bars get the dark-named drawables, colours
 * and icons and dark bars the light-named ones, which keeps content in contrast with the bar.
 */
package com.jalvito.util;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.internal.widget.IcsColorDrawable;
import com.jalvito.view.ExceptionFriendlyTabIndicator;
import com.talnomex.webrtc2014.R;
import com.talnomex.conference.App;
import com.talnomex.conference.model.ColorCategory;

public class ActionBarUtil {

    /**
     * Mutable theme resource id; it stays at the Sherlock default until setTheme assigns a
     * conference theme.
     */
    public static int THEME = com.slidingmenu.lib.R.style.Theme_Sherlock;

    /**
     * Values stored under the AB_THEME preference; an unset preference reads back as -1 and
     * matches neither.
     */
    public static final int LIGHT_AB_BACKGROUND = 0;
    public static final int DARK_AB_BACKGROUND = 1;

    public static final int TYPE_SEARCH = 1;

    public static final String footerLight = "#F9F9F9";
    public static final String footerDark = "#B3B3B3";

    /**
     * Starts from dark and switches to light only when brightness exceeds 0.8 and one more test
     * holds: hue lies strictly between 0.14 and 0.517, or saturation is at most 0.1, or saturation
     * is between 0.1 and 0.4 with brightness above 0.9. White (h 0, s 0, b 1) ends light; pure red
     * (h 0, s 1, b 1) stays dark.
     */
    public static void analizeColor(int color) {

        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);

        System.err.println("Color: #" + Integer.toHexString(color));
        // RGBToHSV gives hue in degrees, so dividing by 360 puts it on the 0..1 scale the
        // thresholds use.
        float hue = hsv[0] / 360;
        float saturation = hsv[1];
        float brightness = hsv[2];

        System.err.println("h:" + hue + " s:" + saturation + " b:" + brightness);


        Customization.setThemeType(DARK_AB_BACKGROUND);

        if (brightness > 0.8) {

            if (hue > 0.14 && hue < 0.517)
                Customization.setThemeType(LIGHT_AB_BACKGROUND);
            else if (saturation < 0.4) {
                if (saturation > 0.1) {
                    if (brightness > 0.9) {
                        Customization.setThemeType(LIGHT_AB_BACKGROUND);
                    }
                } else
                    Customization.setThemeType(LIGHT_AB_BACKGROUND);
            }
        }
    }

    /**
     * Leaves THEME as it was when the stored type is neither constant, for example before any type
     * has been stored.
     */
    public static void setTheme() {

        if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
            THEME = R.style.Theme_Conf_Light;
        } else if (Customization.getThemeType() == DARK_AB_BACKGROUND) {
            THEME = R.style.Theme_Conf_Dark;
        }
    }

    public static void setTabTheme(TabHost tabHost) {

        // Configure tabs
        for (int idx = 0; idx < tabHost.getTabWidget().getChildCount(); idx++) {
            View view = tabHost.getTabWidget().getChildAt(idx);
            if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
                view.setBackgroundResource(R.drawable.tab_indicator_bar_dark);
            } else {
                view.setBackgroundResource(R.drawable.tab_indicator_bar_light);
            }
        }
    }

    /**
     * Sets background, text and hint colours for the current theme; only TYPE_SEARCH then adds the
     * matching search icon at the left edge.
     */
    public static void setEditTextTheme(EditText editText, int type) {
        if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
            editText.setBackgroundResource(R.drawable.textfield_bar_dark);
            editText.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_dark_font));
            editText.setHintTextColor(App.getContext().getResources().getColor(R.color.actiobar_dark_font_hint));
        } else {
            editText.setBackgroundResource(R.drawable.textfield_bar_light);
            editText.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_light_font));
            editText.setHintTextColor(App.getContext().getResources().getColor(R.color.actiobar_light_font_hint));
        }

        switch (type) {
            case TYPE_SEARCH:
                editText.setCompoundDrawablesWithIntrinsicBounds(ActionBarUtil.getSearchIcon(), 0, 0, 0);
                break;

            default:
                break;
        }
    }

    public static void setTitleTheme(TextView tv) {
        if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
            tv.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_dark_font));
        } else {
            tv.setTextColor(App.getContext().getResources().getColor(R.color.actiobar_light_font));
        }
    }

    public static int getFooterColor() {
        if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
            return Color.parseColor(footerDark);
        } else {
            return Color.parseColor(footerDark);
        }
    }

    /**
     * Color.parseColor throws IllegalArgumentException if the stored colour string is malformed.
     */
    public static void initActionBar(final ActionBar actionBar) {

        actionBar.setBackgroundDrawable(new IcsColorDrawable(Color.parseColor(Customization.getActionbarBackground())));

        // A separate drawable is used so setAlpha, 168 of 255, makes only the stacked bar
        // translucent and leaves the main background's alpha untouched.
        IcsColorDrawable colorDrawable = new IcsColorDrawable(Color.parseColor(Customization.getActionbarBackground()));
        colorDrawable.setAlpha(Customization.actionbarStackedBackgroundAlpha);
        actionBar.setStackedBackgroundDrawable(colorDrawable);

    }

    /**
     * Paints the layout white for light bars and black for dark ones, and gives the indicator the
     * same translucent bar colour as the stacked bar in initActionBar.
     */
    public static void initTabIndicator(final ExceptionFriendlyTabIndicator indicator,
                                        RelativeLayout indicatorLayout) {
        if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
            indicatorLayout.setBackgroundColor(Color.WHITE);
        } else {
            indicatorLayout.setBackgroundColor(Color.BLACK);
        }

        IcsColorDrawable colorDrawable = new IcsColorDrawable(Color.parseColor(Customization.getActionbarBackground()));
        colorDrawable.setAlpha(Customization.actionbarStackedBackgroundAlpha);
        indicator.setBackgroundDrawable(colorDrawable);
    }

    public static int getTabBg() {
        if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
            return R.layout.tabs_bg_dark;
        } else {
            return R.layout.tabs_bg;
        }
    }

    public static int getHomeLogo() {

        if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
            return R.drawable.icon_menu_dark;
        } else {
            return R.drawable.icon_menu_light;
        }
    }

    public static int getSearchIcon() {
        if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
            return R.drawable.icon_search_dark;
        } else {
            return R.drawable.icon_search_light;
        }
    }

    public static int getRefreshIcon() {
        if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
            return R.drawable.icon_refresh_dark;
        } else {
            return R.drawable.icon_refresh_light;
        }
    }

    public static int getComposeIcon() {
        if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
            return R.drawable.icon_compose_dark;
        } else {
            return R.drawable.icon_compose_lighti;
        }
    }

    public static int getXIcon() {
        if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
            return R.drawable.icon_x_dark;
        } else {
            return R.drawable.icon_x_light;
        }
    }

    public static int getSettingsIcon() {
        if (Customization.getThemeType() == LIGHT_AB_BACKGROUND) {
            return R.drawable.icon_cog_dark;
        } else {
            return R.drawable.icon_cog_light;
        }
    }

    /**
     * Reads indexed keys, so pos 2 reads COLOR_CAT_COLOR_2 and COLOR_CAT_NAME_2; a missing entry
     * yields colour -1 and the default string as name.
     */
    public static ColorCategory getColorCategory(int pos) {
        int color = PreferencesUtil.getInt(PreferencesUtil.COLOR_CATEGORY_COLOR + pos);
        String name = PreferencesUtil.getString(PreferencesUtil.COLOR_CATEGORY_NAME + pos);
        return new ColorCategory(pos, name, color);
    }

}
