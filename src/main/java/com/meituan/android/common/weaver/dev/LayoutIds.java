package com.meituan.android.common.weaver.dev;

public class LayoutIds {
    public static final int layout_ffp_debug = R.layout.layout_ffp_debug;
    public static final int slice = R.layout.slice;
}
