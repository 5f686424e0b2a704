package com.meituan.android.common.weaver.dev.tracer;

import com.meituan.android.common.weaver.interfaces.tracer.Tracer;

/**
 * Turns sections and marks into TraceEvents, with ts in µs of wall-clock time. Making one opens
 * native tracing, so the native categories are recorded too.
 */
public abstract class EventTracer implements Tracer {

    public EventTracer() {
        NativeBridge.openAtrace();
    }

    @Override
    public void beginSection(String name) {
        addEvent(newEvent(name, "B"));
    }

    @Override
    public void endSection() {
        addEvent(newEvent(null, "E"));
    }

    @Override
    public void mark(String name) {
        addEvent(newEvent(name, "i"));
    }

    private static TraceEvent newEvent(String name, String ph) {
        return TraceEvent.of(name, ph).setTs(System.currentTimeMillis() * 1000L);
    }

    public abstract void addEvent(TraceEvent event);
}
