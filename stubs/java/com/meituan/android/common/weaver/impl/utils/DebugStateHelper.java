/*
 * Stand-in for the weaver core's debug state (an outside library): the state it keeps is a
 * SharedPreferences file, and the view-monitor switch.
 */
package com.meituan.android.common.weaver.impl.utils;

import android.content.Context;

public class DebugStateHelper {
    public static final String PREFS_NAME = "weaver_debug_state";

    private static final DebugStateHelper INSTANCE = new DebugStateHelper();

    private volatile boolean viewMonitorEnabled;

    public static DebugStateHelper getInstance() {
        return INSTANCE;
    }

    public void clear(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public void setViewMonitorEnabled(boolean enabled) {
        viewMonitorEnabled = enabled;
    }

    public boolean isViewMonitorEnabled() {
        return viewMonitorEnabled;
    }
}
