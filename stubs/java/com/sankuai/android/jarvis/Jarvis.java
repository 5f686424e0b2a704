/*
 * Stand-in for the Jarvis thread library (an outside library): named threads and one shared
 * background executor.
 */
package com.sankuai.android.jarvis;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Jarvis {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "jarvis-executor");
        thread.setDaemon(true);
        return thread;
    });

    public static Thread newThread(String name, Runnable runnable) {
        return new Thread(runnable, name);
    }

    public static ExecutorService obtainExecutor() {
        return EXECUTOR;
    }
}
