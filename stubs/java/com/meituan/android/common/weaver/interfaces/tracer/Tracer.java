/*
 * Stand-in for the weaver core's tracer interface (an outside library).
 */
package com.meituan.android.common.weaver.interfaces.tracer;

public interface Tracer {
    void beginSection(String name);

    void endSection();

    void mark(String name);
}
