/*
 * Java side of the native "ffpdev" library. It loads the library, attaches it as a JVMTI agent on
 * Android P and later, and registers the method map and hook beans with it. Loading and attaching
 * each happen at most once per process, guarded by static flags, and both hook entry points do
 * both steps before registering. openAtrace enables atrace with sTraceTag and copies the
 * native-enabled tags into android.os.Trace. onMethodEntry and onMethodExit forward method
 * sections to the tracer.
 */
package com.meituan.android.common.weaver.dev.tracer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Trace;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;

import com.meituan.android.common.weaver.dev.mapping.HookBean;
import com.meituan.android.common.weaver.impl.utils.LogUtils;
import com.meituan.android.common.weaver.interfaces.WeaverRegistry;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Keep
public class NativeBridge {

    // TRACE_TAG_APP | TRACE_TAG_ACTIVITY_MANAGER | TRACE_TAG_VIEW
    public static long sTraceTag = 4168L;
    /**
     * Set before openTrace runs, so a failed open is not retried.
     */
    public static boolean isTraceOpened = false;
    private static boolean isInited = false;
    private static boolean isJVMAttached = false;

    /**
     * Keys may use dots or slashes, and all are converted to slash form before registering, e.g.
     * "com.a.B" to "com/a/B". If both forms of one name are present, whichever is iterated later
     * replaces the other.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    public static void hookCommon(@NonNull Context context, @NonNull Map<String, Set<String>> class2MethodName) {
        init();
        initJVMTI(context);
        Map<String, Set<String>> normalized = new HashMap<>();
        for (String className : class2MethodName.keySet()) {
            Set<String> value = class2MethodName.get(className);
            if (className.contains(".")) {
                className = className.replace(".", "/");
            }
            normalized.put(className, value);
        }
        registerCommon(normalized);
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public static void hookSpecial(@NonNull Context context, HookBean[] beans) {
        init();
        initJVMTI(context);
        registerHookSpecial(beans);
    }

    public static void init() {
        // The flag is set only after loadLibrary returns, so a failed load throws and a later call
        // tries again.
        if (isInited) return;
        System.loadLibrary("ffpdev");
        isInited = true;
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    public static void initJVMTI(Context context) {
        // The flag is set before attaching, so a failed attach throws RuntimeException and is
        // never attempted again.
        if (isJVMAttached) return;
        try {
            isJVMAttached = true;
            // openDebug runs only for an app that is not flagged debuggable, and always before the
            // agent is attached.
            if (((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)) {
                openDebug();
            }
            Debug.attachJvmtiAgent("libffpdev.so", null, NativeBridge.class.getClassLoader());
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @SuppressLint("DiscouragedPrivateApi")
    public static void openAtrace() {
        init();
        // The guard comes after init(), so the library is loaded even on repeated calls.
        // TraceSetup.onTraceOpened runs whatever openTrace returns.
        if (isTraceOpened) return;
        isTraceOpened = true;
        boolean result = openTrace(sTraceTag);
        TraceSetup.onTraceOpened();
        LogUtils.getInstance().log("openATrace=", result);
        // 通过反射把native层已开启的tags同步到sEnabledTags
        try {
            Method m = Trace.class.getDeclaredMethod("nativeGetEnabledTags");
            Field fEnabledTags = Trace.class.getDeclaredField("sEnabledTags");
            fEnabledTags.setAccessible(true);
            m.setAccessible(true);
            long tags = (Long) m.invoke(null);
            System.out.println("LDK: tags value=" + tags);
            fEnabledTags.set(null, tags);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }


    private static native void openDebug();
    private static native boolean openTrace(long tag);

    public static native void traceEvent(@NonNull TraceEvent event);

    public static native void startReadingTracing(@NonNull TraceListener listener);

    private static native void registerCommon(Map<String, Set<String>> class2MethodName);

    public static native void retransformClass(@NonNull Class<?> clz);

    public static native void retransformPackage(@NonNull String packageName);

    private static native void registerHookSpecial(@NonNull HookBean[] bean);

    /**
     * Example: String.class gives "java/lang/String".
     */
    public static String getClassName(Class<?> clz) {
        return clz.getName().replace(".", "/");
    }

    /**
     * Opens a tracer section named by the signature. Each call needs a matching onMethodExit,
     * which closes the most recent section.
     */
    public static void onMethodEntry(String methodSignature) {
        WeaverRegistry.getTracer().beginSection(methodSignature);
    }

    public static void onMethodExit() {
        WeaverRegistry.getTracer().endSection();
    }

    @Keep
    public interface TraceListener {
        boolean onReadingEvent(TraceEvent[] traceEvents);

        void onBufferFill();

        int status();
    }

    /**
     * Single-bit masks that can be ORed together into a tag value, e.g. 0x1000 | 0x40 | 0x8 =
     * 4168.
     */
    public static final long TRACE_TAG_GRAPHICS = 0x2L;
    public static final long TRACE_TAG_VIEW = 0x8L;
    public static final long TRACE_TAG_INPUT = 0x4L;
    public static final long TRACE_TAG_APP = 0x0000000000001000L;
    public static final long TRACE_TAG_WEBVIEW = 0x0000000000000010L;
    public static final long TRACE_TAG_WINDOW_MANAGER = 0x0000000000000020L;
    public static final long TRACE_TAG_ACTIVITY_MANAGER = 0x0000000000000040L;
    public static final long TRACE_TAG_SYNC_MANAGER = 0x0000000000000080L;
    public static final long TRACE_TAG_AUDIO = 0x0000000000000100L;
    public static final long TRACE_TAG_VIDEO = 0x0000000000000200L;
    public static final long TRACE_TAG_CAMERA = 0x0000000000000400L;
    public static final long TRACE_TAG_HAL = 0x0000000000000800L;
    public static final long TRACE_TAG_RESOURCES = 0x0000000000002000L;
    public static final long TRACE_TAG_DALVIK = 0x0000000000004000L;
    public static final long TRACE_TAG_RS = 0x0000000000008000L;
    public static final long TRACE_TAG_BIONIC = 0x0000000000010000L;
    public static final long TRACE_TAG_POWER = 0x0000000000020000L;
    public static final long TRACE_TAG_PACKAGE_MANAGER = 0x0000000000040000L;
    public static final long TRACE_TAG_SYSTEM_SERVER = 0x0000000000080000L;
    public static final long TRACE_TAG_DATABASE = 0x0000000000100000L;
    public static final long TRACE_TAG_NETWORK = 0x0000000000200000L;
    public static final long TRACE_TAG_ADB = 0x0000000000400000L;
    public static final long TRACE_TAG_VIBRATOR = 0x0000000000800000L;
    public static final long TRACE_TAG_AIDL = 0x0000000001000000L;
    public static final long TRACE_TAG_NNAPI = 0x0000000002000000L;
    public static final long TRACE_TAG_RRO = 0x0000000004000000L;

}
