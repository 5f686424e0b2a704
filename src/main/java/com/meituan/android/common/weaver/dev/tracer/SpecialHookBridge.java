/*
 * Static targets named in MappingHelper's hook list. Each turns a hooked call, passed as an Object
 * array, into a tracer mark or section.
 */
package com.meituan.android.common.weaver.dev.tracer;

import android.support.annotation.Keep;

import com.meituan.android.common.weaver.interfaces.WeaverRegistry;

@Keep
public class SpecialHookBridge {
    public static void onRecordStep(Object[] args) {
        // The identity hash of args[1] keeps marks from different objects apart when args[2]
        // repeats.
        String key = "ffp.metrics." + args[2] + "@" + System.identityHashCode(args[1]);
        WeaverRegistry.getTracer().mark(key);
    }

    public static void onRequestStart(Object[] args) {
        String originUrl = (String) args[2];
        // A URL over 60 characters keeps its first 60; a null URL gives "ffp.net:null".
        if (originUrl != null && originUrl.length() > 60) {
            originUrl = originUrl.substring(0, 60);
        }
        WeaverRegistry.getTracer().beginSection("ffp.net:" + originUrl);
    }

    public static void onWMRecordLaunchStep(Object[] args) {
        String key = (String) args[0];
        String step = (String) args[2];
        // key must have at least 40 characters or substring throws.
        String name = "ffp.hook." + step + "-" + key.substring(40);
        WeaverRegistry.getTracer().mark(name);
        System.out.println("FFP: Hook record Launch Step: " + step);
    }


    /**
     * Closes the section opened by onRequestStart; both the response hook and the error hook end
     * here.
     */
    public static void onRequestEnd(Object[] args) {
        WeaverRegistry.getTracer().endSection();
    }
}
