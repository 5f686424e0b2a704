/*
 * Stand-in for the weaver core's registry (an outside library): holds the current tracer and the
 * registered listeners, one list per type.
 */
package com.meituan.android.common.weaver.interfaces;

import com.meituan.android.common.weaver.interfaces.tracer.Tracer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeaverRegistry {
    public static Tracer sTracer;

    private static final WeaverRegistry INSTANCE = new WeaverRegistry();

    private static final Tracer EMPTY_TRACER = new Tracer() {
        @Override
        public void beginSection(String name) {
        }

        @Override
        public void endSection() {
        }

        @Override
        public void mark(String name) {
        }
    };

    private final Map<Class<?>, List<Object>> listeners = new HashMap<>();

    public static WeaverRegistry getInstance() {
        return INSTANCE;
    }

    public static Tracer getTracer() {
        Tracer tracer = sTracer;
        return tracer != null ? tracer : EMPTY_TRACER;
    }

    public synchronized <T> void register(T listener, Class<T> type) {
        List<Object> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        list.add(listener);
    }

    public synchronized <T> void unregister(T listener, Class<T> type) {
        List<Object> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    public synchronized <T> List<T> getListeners(Class<T> type) {
        List<T> result = new ArrayList<>();
        List<Object> list = listeners.get(type);
        if (list != null) {
            for (Object listener : list) {
                result.add(type.cast(listener));
            }
        }
        return result;
    }
}
