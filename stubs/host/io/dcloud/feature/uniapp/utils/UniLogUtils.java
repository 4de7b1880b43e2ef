// Stand-in for the host SDK's log helper.
package io.dcloud.feature.uniapp.utils;

import android.util.Log;

public class UniLogUtils {
    private static final String TAG = "UniLog";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
