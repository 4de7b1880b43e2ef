// Stand-in for the host SDK's view helpers: the page's size and dp to px, from the device's display.
package io.dcloud.feature.uniapp.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class UniViewUtils {

    public static int getWeexWidth(String instanceId) {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getUniHeight(String instanceId) {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.round(dp * metrics.density);
    }
}
