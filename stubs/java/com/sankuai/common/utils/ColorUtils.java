/*
 * Stand-in for the common color helpers (an outside library).
 */
package com.sankuai.common.utils;

import android.graphics.Color;

public class ColorUtils {
    public static int parseColor(String color, int fallback) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
