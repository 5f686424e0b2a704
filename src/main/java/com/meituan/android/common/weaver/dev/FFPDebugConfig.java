/*
 * Holds one process-wide set of debug switches in the static sConfig instance, which the debug
 * screen reads and writes directly.
 */
package com.meituan.android.common.weaver.dev;

import android.support.annotation.Keep;

@Keep
public class FFPDebugConfig {
    public static FFPDebugConfig sConfig = new FFPDebugConfig();

    public boolean fullSample;

    public String tracker;

    public boolean logVerbose;

    public boolean showForeground;

    public boolean show18Grids;

    public boolean blankDebug = false;

    public boolean blankPic = false;
}
