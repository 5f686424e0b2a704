package com.meituan.android.common.weaver.dev.tracer;

import android.os.Trace;

import com.meituan.android.common.weaver.interfaces.tracer.Tracer;

/**
 * Writes sections to android.os.Trace. A mark is a section begun and ended at once.
 */
public class SysTracer implements Tracer {
    @Override
    public void beginSection(String name) {
        Trace.beginSection(name);
    }

    @Override
    public void endSection() {
        Trace.endSection();
    }

    @Override
    public void mark(String name) {
        Trace.beginSection(name);
        Trace.endSection();
    }
}
