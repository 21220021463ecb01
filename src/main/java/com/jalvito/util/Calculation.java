/*
 * Converts between dp and pixels using the display's densityDpi, and turns a count of seconds into
 * a short relative duration built from unit string resources.
 */
package com.jalvito.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.talnomex.webrtc2014.R;

public class Calculation {

    public static float IMAGE_SIZE_DP = 95;

    /**
     * This method converts dp unit to equivalent pixels, depending on device
     * density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert
     *                into pixels
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent px equivalent to dp depending on device
     * density
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // 160 dpi is the baseline where one dp equals one pixel; at densityDpi 320 the factor is
        // 2, so 10 dp becomes 20 px.
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * This method converts device specific pixels to density independent
     * pixels.
     *
     * @param px      A value in px (pixels) unit. Which we need to convert into dp
     * @param context Context to get resources and device specific display metrics
     * @return A float value to represent dp equivalent to px value
     */
    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at densityDpi 240 the divisor is 1.5, so 30 px becomes 20
        // dp.
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * Picks one bucket by range and pairs a number with a unit resource. Integer division
     * truncates, so 10799 seconds gives 2 h. Months count as 2419200 s (28 days) and years as
     * 29030400 s (twelve such months).
     */
    public static String changeSecondsToDate(int seconds, Context c) {

        String time = "";
        Resources res = c.getResources();

        // -1 yields an empty string; any other value up to 60, negatives included, falls into the
        // next branch and reads as 0 min.
        if (seconds == -1) {
            time = "";
        } else if (seconds <= 60) {
            time = "0" + " " + res.getString(R.string.min);
        } else if (seconds > 60 && seconds <= 120) {
            time = "1" + " " + res.getString(R.string.min);
        } else if (seconds > 120 && seconds <= 3600) {
            time = (seconds / 60) + " " + res.getString(R.string.min);
        } else if (seconds > 3600 && seconds <= 7200) {
            time = "1" + " " + res.getString(R.string.h);
        } else if (seconds > 7200 && seconds <= 86400) {
            time = (seconds / 3600) + " " + res.getString(R.string.h);
        } else if (seconds > 86400 && seconds <= 172800) {
            time = "1" + " " + res.getString(R.string.d);
        } else if (seconds > 172800 && seconds <= 604800) {
            time = (seconds / 86400) + " " + res.getString(R.string.d);
        } else if (seconds > 604800 && seconds <= 1209600) {
            time = "1" + " " + res.getString(R.string.w);
        } else if (seconds > 1209600 && seconds <= 2419200) {
            time = (seconds / 604800) + " " + res.getString(R.string.w);
        } else if (seconds > 2419200 && seconds <= 3628800) {
            time = "1" + " " + res.getString(R.string.m);
        } else if (seconds > 3628800 && seconds <= 4838400) {
            // Both buckets just above one month use fixed text: up to 3628800 s reads 1, up to
            // 4838400 s reads 1.5. From there division resumes, so 5000000 s gives 2.
            time = "1.5" + " " + res.getString(R.string.m);
        } else if (seconds > 4838400 && seconds <= 29030400) {
            time = (seconds / 2419200) + " " + res.getString(R.string.m);
        } else {
            time = (seconds / 29030400) + " " + res.getString(R.string.y);
        }

        return time;
    }
}
