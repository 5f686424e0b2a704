/*
 * Helpers shared by the Robolectric tests. reset puts every static flag these tests touch back to
 * its default. Two loops wait for a condition: one runs queued main-looper tasks, and the other
 * polls in real time for work on other threads.
 */
package com.meituan.android.common.weaver.dev;

import com.meituan.android.common.weaver.dev.activity.FFPDebugActivity;
import com.meituan.android.common.weaver.dev.mapping.MappingHelper;
import com.meituan.android.common.weaver.dev.tracer.NativeBridge;
import com.meituan.android.common.weaver.impl.utils.DebugStateHelper;
import com.meituan.android.common.weaver.impl.utils.LogUtils;
import com.meituan.android.common.weaver.interfaces.WeaverRegistry;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.function.BooleanSupplier;

/** Puts the process-wide state back to a fresh start: one sandbox serves every test. */
public final class TestState {
    public static void reset() {
        FFPDebugConfig.sConfig = new FFPDebugConfig();
        DebugController.sInstance = null;
        WeaverRegistry.sTracer = null;
        LogUtils.getInstance().setEnabled(false);
        DebugStateHelper.getInstance().setViewMonitorEnabled(false);
        NativeBridge.isTraceOpened = false;
        // The starting trace tag that the category boxes adjust; the activity test computes its
        // expected tags from this same value.
        NativeBridge.sTraceTag = 4168L;
        FFPDebugActivity.hookEnabled = false;
        FFPDebugActivity.lastJumpTime = 0;
        MappingHelper.cachedBeans = null;
        // Clears the config directory a test may have pointed at, so it does not carry into the
        // next test.
        System.clearProperty("horn.dir");
    }

    /** Runs main-looper tasks one by one: idle() never ends while the overlay redraws each frame. */
    public static void runMainLooperUntil(BooleanSupplier condition) {
        // Stops after 200 tasks even if the condition stays false. Callers assert the condition
        // afterwards, so a stall fails there.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 s. This is meant for work on background threads, such as
        // HTTP sends.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
