package com.meituan.android.common.weaver.dev;

public class ResourceIds {
    public static final int tv_jump = R.id.tv_jump;
    public static final int cb_full_sample = R.id.cb_full_sample;
    public static final int cb_enable = R.id.cb_enable;
    public static final int cb_foreground = R.id.cb_foreground;
    public static final int cb_show_18 = R.id.cb_show_18;
    public static final int cb_blank = R.id.cb_blank;
    public static final int cb_blank_pic = R.id.cb_blank_pic;
    public static final int cb_hook_common = R.id.cb_hook_common;
    public static final int cb_view = R.id.cb_view;
    public static final int cb_input = R.id.cb_input;
    public static final int cb_art = R.id.cb_art;
    public static final int cb_webview = R.id.cb_webview;
    public static final int rg_ffp_trackers = R.id.rg_ffp_trackers;
    public static final int rb_ffp_none = R.id.rb_ffp_none;
    public static final int rb_ffp_sys = R.id.rb_ffp_sys;
    public static final int rb_ffp_trace = R.id.rb_ffp_trace;
    public static final int et_transform = R.id.et_transform;
    public static final int btn_permission = R.id.btn_permission;
    public static final int btn_ffp_transform = R.id.btn_ffp_transform;
    public static final int weaver_grids = R.id.weaver_grids;
    public static final int weaver_ms = R.id.weaver_ms;
    public static final int weaver_route = R.id.weaver_route;
}
