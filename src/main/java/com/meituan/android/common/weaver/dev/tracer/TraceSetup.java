/*
 * Bridges native tracing to the Java tracer. onTraceOpened starts a new thread that hands LISTENER
 * to NativeBridge.startReadingTracing. The listener forwards each batch of native events to
 * whatever EventTracer is installed in WeaverRegistry at that moment.
 */
package com.meituan.android.common.weaver.dev.tracer;

import com.meituan.android.common.weaver.impl.utils.LogUtils;
import com.meituan.android.common.weaver.interfaces.WeaverRegistry;
import com.meituan.android.common.weaver.interfaces.tracer.Tracer;
import com.sankuai.android.jarvis.Jarvis;

/**
 * Once native tracing is open, reads its events into the current EventTracer.
 */
public class TraceSetup {

    public static final NativeBridge.TraceListener LISTENER = new NativeBridge.TraceListener() {
        @Override
        public boolean onReadingEvent(TraceEvent[] traceEvents) {
            Tracer tracer = WeaverRegistry.sTracer;
            // With a SysTracer, another Tracer or null installed, nothing is delivered and false
            // is returned.
            if (!(tracer instanceof EventTracer)) return false;
            for (TraceEvent event : traceEvents) {
                ((EventTracer) tracer).addEvent(event);
            }
            return true;
        }

        @Override
        public void onBufferFill() {
            LogUtils.getInstance().log("ffp.native_trace", "buffer fill");
        }

        @Override
        public int status() {
            // Computed on each call from the current sTracer: 1 while an EventTracer is installed,
            // otherwise 0.
            return WeaverRegistry.sTracer instanceof EventTracer ? 1 : 0;
        }
    };

    public static void onTraceOpened() {
        Jarvis.newThread("ffp-native-trace", new Runnable() {
            @Override
            public void run() {
                NativeBridge.startReadingTracing(LISTENER);
            }
        }).start();
    }
}
