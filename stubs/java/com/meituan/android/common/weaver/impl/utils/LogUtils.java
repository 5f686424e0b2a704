/*
 * Stand-in for the weaver core's log switch (an outside library): logs to android.util.Log while
 * enabled.
 */
package com.meituan.android.common.weaver.impl.utils;

import android.util.Log;

public class LogUtils {
    private static final LogUtils INSTANCE = new LogUtils();

    private volatile boolean enabled;

    public static LogUtils getInstance() {
        return INSTANCE;
    }

    public void log(String tag, Object msg) {
        if (enabled) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
