/*
 * Stand-in for the weaver core's screen helpers (an outside library).
 */
package com.meituan.android.common.weaver.impl.utils;

import android.content.Context;
import android.content.res.Resources;

public class ScreenUtils {
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : resources.getDimensionPixelSize(id);
    }
}
