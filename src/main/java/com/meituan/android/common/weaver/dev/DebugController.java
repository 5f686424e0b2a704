/*
 * Restores the debug switches saved as JSON in SharedPreferences into FFPDebugConfig.sConfig and
 * applies each one: logging, the tracer in WeaverRegistry, the view monitor and the grid overlay.
 * init must run first. It builds the single instance from the application context and applies the
 * stored config once. The overlay is driven through ISlice, which is bound lazily from
 * SliceService. A showGrids call made before the binder arrives sets a pending flag, and the
 * connection callback acts on it. Callers change sConfig and then call onConfigChanged to write it
 * back.
 */
package com.meituan.android.common.weaver.dev;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;

import com.google.gson.Gson;
import com.meituan.android.common.weaver.dev.debugcenter.ISlice;
import com.meituan.android.common.weaver.dev.debugcenter.SliceService;
import com.meituan.android.common.weaver.dev.tracer.FileTracer;
import com.meituan.android.common.weaver.dev.tracer.SysTracer;
import com.meituan.android.common.weaver.impl.utils.DebugStateHelper;
import com.meituan.android.common.weaver.impl.utils.LogUtils;
import com.meituan.android.common.weaver.interfaces.WeaverRegistry;
import com.meituan.android.common.weaver.interfaces.tracer.Tracer;

/**
 * Puts the debug screen's switches in force and keeps them in the app's SharedPreferences.
 */
public class DebugController {
    private static final String PREFS_NAME = "weaver_dev";
    private static final String KEY_CONFIG = "ffp_debug_config";

    /**
     * Set once by init and null before it. It is public and writable, and TestState.reset clears
     * it.
     */
    public static DebugController sInstance;

    /**
     * Always the application context, because init passes getApplicationContext, so it outlives
     * any activity that called init.
     */
    public final Context context;
    private ISlice slice;
    private boolean bound;
    /**
     * True while a show waits for the binder. hideGrids clears it, so a hide that comes between
     * bind and connect cancels the show.
     */
    private boolean showPending;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            slice = ISlice.Stub.asInterface(service);
            // Runs the deferred show now that slice is set, so the second pass through showGrids
            // reaches slice.show().
            if (showPending) {
                showPending = false;
                showGrids();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            slice = null;
        }
    };

    private DebugController(Context context) {
        this.context = context;
    }

    public static synchronized void init(Context context) {
        // A second init is ignored, so the stored config is applied only once unless sInstance is
        // cleared.
        if (sInstance != null) return;
        sInstance = new DebugController(context.getApplicationContext());
        sInstance.restoreConfig();
    }

    private void restoreConfig() {
        String json = prefs().getString(KEY_CONFIG, null);
        // With nothing saved, the current sConfig and its defaults are applied unchanged.
        if (json != null) {
            FFPDebugConfig.sConfig = new Gson().fromJson(json, FFPDebugConfig.class);
        }
        FFPDebugConfig config = FFPDebugConfig.sConfig;
        setLogEnabled(config.logVerbose);
        // "sys" installs a SysTracer and "trace2file" installs a FileTracer on a fixed path. Any
        // other value leaves WeaverRegistry.sTracer as it was.
        if ("sys".equals(config.tracker)) {
            setTracer(new SysTracer());
        } else if ("trace2file".equals(config.tracker)) {
            setTracer(new FileTracer(context, "/sdcard/ffptrace.txt"));
        }
        if (config.showForeground || config.blankDebug) {
            updateViewMonitor(true);
        }
        // Below API 23 no runtime grant is needed. From API 23 a saved true is acted on only while
        // the overlay permission is held; otherwise it is skipped without notice.
        if (config.show18Grids && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))) {
            showGrids();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void onConfigChanged() {
        // apply() writes asynchronously. The whole config is serialised each time, not just the
        // field that changed.
        prefs().edit().putString(KEY_CONFIG, new Gson().toJson(FFPDebugConfig.sConfig)).apply();
    }

    public static void setLogEnabled(boolean enabled) {
        // Changes the config flag but does not persist it; onConfigChanged must follow for the
        // change to survive a restart.
        FFPDebugConfig.sConfig.logVerbose = enabled;
        LogUtils.getInstance().setEnabled(enabled);
    }

    /**
     * Reads the logger's state, not FFPDebugConfig.logVerbose.
     */
    public boolean isLogEnabled() {
        return LogUtils.getInstance().isEnabled();
    }

    public void setTracer(Tracer tracer) {
        WeaverRegistry.sTracer = tracer;
    }

    public void showGrids() {
        // The first call only binds and defers. The connection callback calls back into this
        // method once slice is set.
        if (slice == null) {
            showPending = true;
            bindSlice();
            return;
        }
        try {
            slice.show();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void hideGrids() {
        showPending = false;
        // Before the binder arrives there is nothing to hide; clearing showPending above is
        // enough.
        if (slice == null) return;
        try {
            slice.hide();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void bindSlice() {
        if (!bound) {
            // bound records whether the bind request was accepted. While it is true, later calls
            // wait for that connection instead of binding again.
            bound = context.bindService(new Intent(context, SliceService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public static void updateViewMonitor(boolean enabled) {
        DebugStateHelper.getInstance().setViewMonitorEnabled(enabled);
    }
}
