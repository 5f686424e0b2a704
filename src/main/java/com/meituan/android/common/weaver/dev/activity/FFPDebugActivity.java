/*
 * Debug screen for the weaver FFP tooling, with three modes chosen in onCreate from the launch
 * Uri. A link carrying sessionId and host installs a SessionTracer and closes at once. A link with
 * action=jump shows only a button that opens jumpUrl. Otherwise every check box and the tracker
 * radio group is bound to FFPDebugConfig.sConfig, DebugController and NativeBridge, and each
 * change ends with DebugController.onConfigChanged. A background thread loads the hook mapping
 * into the volatile hookMap and hookBeans fields, which the hook check box reads on the UI thread.
 */
package com.meituan.android.common.weaver.dev.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.meituan.android.common.channel.ChannelReader;
import com.meituan.android.common.weaver.dev.DebugController;
import com.meituan.android.common.weaver.dev.FFPDebugConfig;
import com.meituan.android.common.weaver.dev.R;
import com.meituan.android.common.weaver.dev.mapping.HookBean;
import com.meituan.android.common.weaver.dev.mapping.MappingDownloader;
import com.meituan.android.common.weaver.dev.mapping.MappingHelper;
import com.meituan.android.common.weaver.dev.mapping.MappingReader;
import com.meituan.android.common.weaver.dev.tracer.FileTracer;
import com.meituan.android.common.weaver.dev.tracer.NativeBridge;
import com.meituan.android.common.weaver.dev.tracer.SessionTracer;
import com.meituan.android.common.weaver.dev.tracer.SysTracer;
import com.meituan.android.common.weaver.impl.utils.DebugStateHelper;
import com.meituan.android.common.weaver.interfaces.WeaverRegistry;
import com.meituan.android.common.weaver.interfaces.ffp.FfpListener;
import com.meituan.android.common.weaver.interfaces.tracer.Tracer;
import com.sankuai.android.jarvis.Jarvis;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class FFPDebugActivity extends Activity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    public CheckBox fullSampleBox;

    public CheckBox enableBox;

    public CheckBox foregroundBox;

    public CheckBox show18GridsBox;

    public CheckBox blankBox;

    public CheckBox blankPicBox;

    public CheckBox hookCommonBox;

    public FfpListener ffpListener;

    /**
     * Static so it outlives this activity; once true, later openings show the hook box checked and
     * disabled, since hooks cannot be removed until the process restarts.
     */
    public static boolean hookEnabled;

    public RadioGroup trackerGroup;

    public EditText transformInput;

    public MappingHelper mappingHelper;

    /**
     * Written by the loader thread or the download callback and read on the UI thread; it stays
     * null until a mapping is available, and until then the hook box refuses to be checked.
     */
    public volatile Map<String, Set<String>> hookMap;

    public volatile HookBean[] hookBeans;

    /**
     * Time of the last accepted trace link; links arriving within 1000 ms of it are swallowed. It
     * starts at 0, so the first link is always accepted.
     */
    public static long lastJumpTime;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before every branch, including the two early-return modes that never bind the
        // settings views.
        DebugController.init(this);
        // The trace link is handled before any layout is inflated; a debounced repeat also returns
        // true, so it closes silently too.
        if (handleTraceIntent()) {
            finish();
            return;
        }
        setContentView(R.layout.layout_ffp_debug);
        String jumpUrl = getJumpUrl();
        // Jump mode returns before any listener is set, so the check box fields stay null and
        // onCheckedChanged never runs in this mode.
        if (jumpUrl != null) {
            showJumpButton(jumpUrl);
            return;
        }
        fullSampleBox = findViewById(R.id.cb_full_sample);
        fullSampleBox.setChecked(FFPDebugConfig.sConfig.fullSample);
        enableBox = findViewById(R.id.cb_enable);
        enableBox.setChecked(FFPDebugConfig.sConfig.logVerbose);
        foregroundBox = findViewById(R.id.cb_foreground);
        foregroundBox.setChecked(FFPDebugConfig.sConfig.showForeground);
        show18GridsBox = findViewById(R.id.cb_show_18);
        show18GridsBox.setChecked(FFPDebugConfig.sConfig.show18Grids);
        blankBox = findViewById(R.id.cb_blank);
        blankBox.setChecked(FFPDebugConfig.sConfig.blankDebug);
        blankPicBox = findViewById(R.id.cb_blank_pic);
        blankPicBox.setChecked(FFPDebugConfig.sConfig.blankPic);
        trackerGroup = findViewById(R.id.rg_ffp_trackers);
        transformInput = findViewById(R.id.et_transform);
        hookCommonBox = findViewById(R.id.cb_hook_common);
        findViewById(R.id.btn_permission).setOnClickListener(this);
        // The log box ends up showing DebugController's current log state, replacing the
        // sConfig.logVerbose value set above.
        enableBox.setChecked(DebugController.sInstance.isLogEnabled());
        foregroundBox.setChecked(FFPDebugConfig.sConfig.showForeground);
        show18GridsBox.setChecked(FFPDebugConfig.sConfig.show18Grids);
        // Listeners are attached only after the stored state has been restored, so restoring it
        // triggers no toasts or DebugController calls.
        fullSampleBox.setOnCheckedChangeListener(this);
        enableBox.setOnCheckedChangeListener(this);
        foregroundBox.setOnCheckedChangeListener(this);
        show18GridsBox.setOnCheckedChangeListener(this);
        blankBox.setOnCheckedChangeListener(this);
        blankPicBox.setOnCheckedChangeListener(this);
        // Hooks need Android P and can be installed once per process, so the box is locked when
        // they are already on or the OS is older; its checked state is set before its listener
        // exists.
        if (hookEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            hookCommonBox.setEnabled(false);
            hookCommonBox.setChecked(hookEnabled);
        } else {
            hookCommonBox.setEnabled(true);
        }
        hookCommonBox.setOnCheckedChangeListener(this);
        findViewById(R.id.btn_ffp_transform).setOnClickListener(this);
        // The stored string selects a radio button, for example "sys" selects rb_ffp_sys; any
        // other non-empty value leaves the group unchecked, and check() runs before the listener,
        // so no tracer is rebuilt.
        String tracker = FFPDebugConfig.sConfig.tracker;
        if (TextUtils.isEmpty(tracker)) {
            trackerGroup.check(R.id.rb_ffp_none);
        } else if (tracker.equals("sys")) {
            trackerGroup.check(R.id.rb_ffp_sys);
        } else if (tracker.equals("trace2file")) {
            trackerGroup.check(R.id.rb_ffp_trace);
        }
        trackerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //非空勾选时默认强制打开日志
                if (checkedId != R.id.rb_ffp_none) {
                    // enableLogVerbose also checks enableBox, which re-enters onCheckedChanged for
                    // that box and shows its toast if it was off.
                    enableLogVerbose();
                }
                if (checkedId == R.id.rb_ffp_none) {
                    //如果存在应用内的实现，则不去干扰它
                    Tracer tracer = WeaverRegistry.sTracer;
                    // A tracer whose class name contains "Application" is left installed; any
                    // other tracer, or none, is cleared.
                    if (tracer == null || !tracer.getClass().getName().contains("Application")) {
                        DebugController.sInstance.setTracer(null);
                    }
                    FFPDebugConfig.sConfig.tracker = "";
                } else if (checkedId == R.id.rb_ffp_sys) {
                    DebugController.sInstance.setTracer(new SysTracer());
                    FFPDebugConfig.sConfig.tracker = "sys";
                } else if (checkedId == R.id.rb_ffp_trace) {
                    // The trace file path is fixed on external storage; the storage permission is
                    // requested at the end of onCreate.
                    DebugController.sInstance.setTracer(new FileTracer(getApplicationContext(), "/sdcard/ffptrace.txt"));
                    FFPDebugConfig.sConfig.tracker = "trace2file";
                }
                DebugController.sInstance.onConfigChanged();
            }
        });
        // Mapping loading may read the local cache and start a download, so it runs off the UI
        // thread; the hook box may be toggled before it finishes and then only shows a toast.
        Jarvis.newThread("weaver-dev", new Runnable() {
            @Override
            public void run() {
                loadMapping();
            }
        }).start();
        bindTraceCheckBoxes();
        registerListener();
        // Runtime permissions exist only from M; older versions rely on the manifest grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Android M Permission check
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
                100);
        }
    }

    public final void registerListener() {
        // The listener overrides nothing; keeping the instance in a field lets onDestroy
        // unregister the same object that was registered.
        ffpListener = new FfpListener() {

        };
        WeaverRegistry.getInstance().register(ffpListener, FfpListener.class);
    }

    @Override
    public void onDestroy() {
        // Null when onCreate returned early for a trace link or jump mode, since registerListener
        // is not reached then.
        if (ffpListener != null) {
            WeaverRegistry.getInstance().unregister(ffpListener, FfpListener.class);
        }
        super.onDestroy();
    }

    /**
     * Sets the config flag, the controller and the check box together so all three agree after a
     * tracker is chosen.
     */
    public final void enableLogVerbose() {
        FFPDebugConfig.sConfig.logVerbose = true;
        DebugController.setLogEnabled(true);
        enableBox.setChecked(true);
    }

    /**
     * Returns true when the link has both sessionId and host; path is optional and may be null.
     * With an accepted link at t=5000, a repeat at 5600 gives 600 < 1000 and returns true without
     * a new tracer, while one at 6200 is accepted.
     */
    public final boolean handleTraceIntent() {
        Uri data = getIntent().getData();
        if (data == null) {
            return false;
        }
        String sessionId = data.getQueryParameter("sessionId");
        String host = data.getQueryParameter("host");
        String path = data.getQueryParameter("path");
        if (sessionId == null || host == null) {
            return false;
        }
        if (System.currentTimeMillis() - lastJumpTime < 1000) {
            return true;
        }
        lastJumpTime = System.currentTimeMillis();
        Toast.makeText(this, "秒开2.0 Trace工具启动", Toast.LENGTH_SHORT).show();
        // The tracker choice is cleared so the screen shows none next time, while the
        // SessionTracer remains the active tracer.
        FFPDebugConfig.sConfig.tracker = "";
        DebugController.sInstance.setTracer(new SessionTracer(getApplicationContext(), host, sessionId, path));

        return true;
    }

    /**
     * Returns jumpUrl only when action equals "jump"; if jumpUrl is absent, the result is null and
     * the normal screen is shown.
     */
    public final String getJumpUrl() {
        Uri data = getIntent().getData();
        if (data == null) {
            return null;
        }
        String action = data.getQueryParameter("action");
        if (!"jump".equals(action)) {
            return null;
        }
        return data.getQueryParameter("jumpUrl");
    }

    public final void showJumpButton(String url) {
        final TextView jumpButton = findViewById(R.id.tv_jump);
        jumpButton.setVisibility(View.VISIBLE);
        jumpButton.setBackgroundColor(Color.GREEN);
        jumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Red marks that the button was pressed; setPackage limits the intent to this app,
                // and a missing target is caught and reported by toast.
                jumpButton.setBackgroundColor(Color.RED);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                intent.setPackage(getPackageName());
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    Toast.makeText(FFPDebugActivity.this, "跳转失败，页面未找到", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public final void bindTraceCheckBoxes() {
        bindTraceCheckBox(R.id.cb_view, NativeBridge.TRACE_TAG_VIEW);
        bindTraceCheckBox(R.id.cb_input, NativeBridge.TRACE_TAG_INPUT);
        bindTraceCheckBox(R.id.cb_art, NativeBridge.TRACE_TAG_DALVIK);
        bindTraceCheckBox(R.id.cb_webview, NativeBridge.TRACE_TAG_WEBVIEW);
    }

    /**
     * Each box owns the bits of its type mask in NativeBridge.sTraceTag; with a tag of 0b0101 and
     * a type of 0b0100, unchecking gives 0b0001 and checking again gives 0b0101.
     */
    public final void bindTraceCheckBox(int checkId, final long type) {
        CheckBox traceBox = findViewById(checkId);
        traceBox.setChecked((NativeBridge.sTraceTag & type) != 0);
        traceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Once native trace has been opened, a change only shows a toast and sTraceTag
                // keeps its value.
                if (NativeBridge.isTraceOpened) {
                    Toast.makeText(FFPDebugActivity.this,
                            "Native Trace已经开启过了，重新选择无效，请重启后重新设置", Toast.LENGTH_SHORT).show();
                } else {
                    long newTag = isChecked ? (NativeBridge.sTraceTag | type) : (NativeBridge.sTraceTag & ~type);
                    System.out.println("FFP: cat new value=" + newTag);
                    NativeBridge.sTraceTag = newTag;
                }
            }
        });
    }


    public final void loadMapping() {
        // The helper is built from the channel value read under the key "mthash".
        mappingHelper = new MappingHelper(getApplicationContext(), ChannelReader.getChannelInfo(getApplicationContext(), "mthash"));
        Map<String, Set<String>> localMapping = mappingHelper.loadClassMethods();
        hookBeans = mappingHelper.getBeans();
        // The local cache is tried first; if it is null or empty, a download keyed by the helper's
        // cache key runs, and a successful fetch is saved and then reloaded. If onFetchFailed
        // runs, hookMap stays null.
        if (localMapping == null || localMapping.isEmpty()) {
            System.out.println("FFP: start Download mapping file");
            new MappingDownloader(mappingHelper.getCacheKey(), new MappingDownloader.DownloadCallback() {
                @Override
                public void onFetchReader(@NonNull MappingReader mappingReader) {
                    System.out.println("FFP: onFetchReader");
                    try {
                        mappingHelper.saveMapping(mappingReader);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Beans and map are reloaded even if saving threw, so they reflect whatever
                    // the helper holds afterwards.
                    hookBeans = mappingHelper.getBeans();
                    hookMap = mappingHelper.loadClassMethods();

                }

                @Override
                public void onFetchFailed(int code, Throwable throwable) {

                }
            }).start();
        } else {
            hookMap = localMapping;
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // One handler serves every box and dispatches by identity; each branch updates sConfig or
        // DebugController, and onConfigChanged runs once at the end unless the hook branch returns
        // early.
        if (buttonView == fullSampleBox) {
            //全量样本
            FFPDebugConfig.sConfig.fullSample = isChecked;
        } else if (buttonView == enableBox) {
            DebugController.setLogEnabled(isChecked);
            if (isChecked) {
                Toast.makeText(this, "秒开检测已开启", Toast.LENGTH_SHORT).show();
            } else {
                DebugStateHelper.getInstance().clear(this);
                Toast.makeText(this, "秒开检测已关闭", Toast.LENGTH_SHORT).show();
            }
        } else if (buttonView == show18GridsBox) {
            if (isChecked) {
                // Overlay permission is checked only from M onward. When it is denied, unchecking
                // the box re-enters this method with false, which hides the grids and clears
                // show18Grids before the toast appears.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)) {
                    FFPDebugConfig.sConfig.show18Grids = true;
                    // Checking enableBox re-enters this handler for that box when it was off,
                    // which turns logging on and shows its toast.
                    enableBox.setChecked(true);
                    DebugController.sInstance.showGrids();
                } else {
                    show18GridsBox.setChecked(false);
                    Toast.makeText(this, "请先授予App悬浮窗权限", Toast.LENGTH_SHORT).show();
                }
            } else {
                FFPDebugConfig.sConfig.show18Grids =false;
                DebugController.sInstance.hideGrids();
            }
        } else if (buttonView == blankBox) {
            if (isChecked) {
                //打开白屏检测时默认开启日志
                enableBox.setChecked(true);
                DebugController.setLogEnabled(true);
                FFPDebugConfig.sConfig.blankDebug = true;
            } else {
                FFPDebugConfig.sConfig.blankDebug = false;
            }
            // Both this branch and the foreground branch pass their own new state, so the most
            // recent toggle of either sets the view monitor.
            DebugController.updateViewMonitor(isChecked);
        } else if (buttonView == foregroundBox) {
            FFPDebugConfig.sConfig.showForeground = isChecked;
            DebugController.updateViewMonitor(isChecked);
        } else if (hookCommonBox == buttonView) {
            if (isChecked) {
                // setChecked(false) re-enters with false, which this branch ignores apart from the
                // re-entrant onConfigChanged; the return then skips the outer call.
                if (hookMap == null || hookMap.isEmpty()) {
                    Toast.makeText(this, "未拉取到hook配置，请稍后重试", Toast.LENGTH_SHORT).show();
                    hookCommonBox.setChecked(false);
                    return;
                }
                // There is no unchecked branch; once the box is disabled and the static flag is
                // set, the hooks stay for the life of the process.
                hookCommonBox.setEnabled(false);
                hookEnabled = true;
                Toast.makeText(this, "已生效, 再次修改需要重启", Toast.LENGTH_SHORT).show();
                System.out.println("FFP: hook的通用方法: " + hookMap);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Special hooks from hookBeans are installed before the common hooks from
                    // hookMap.
                    NativeBridge.hookSpecial(getApplicationContext(), hookBeans);
                    NativeBridge.hookCommon(getApplicationContext(), hookMap);
                }
            }
        } else if (blankPicBox == buttonView) {
            FFPDebugConfig.sConfig.blankPic = isChecked;
        }
        DebugController.sInstance.onConfigChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_permission) {
            // Opens the system overlay-permission page for this package, which the 18-grids box
            // needs from M onward.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 100);
        } else if (v.getId() == R.id.btn_ffp_transform) {
            // Input is trimmed, and empty input is rejected because whole-app instrumentation is
            // not offered. NativeBridge is initialised on the UI thread, and the retransform then
            // runs on an executor thread with the captured input.
            final String input = transformInput.getText().toString().trim();
            if (TextUtils.isEmpty(input)) {
                Toast.makeText(this, "不支持全量插桩", Toast.LENGTH_SHORT).show();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                Toast.makeText(this, "动态插桩仅支持Android P及以上版本", Toast.LENGTH_SHORT).show();
            } else {
                NativeBridge.init();
                NativeBridge.initJVMTI(this);
                Toast.makeText(this, "开始动态插桩: " + input, Toast.LENGTH_SHORT).show();
                Jarvis.obtainExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        NativeBridge.retransformPackage(input);
                    }
                });
            }
        }
    }
}
