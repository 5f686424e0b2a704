/*
 * Collects events from any thread into a shared pending list and sends them as one JSON array per
 * POST. The first event after a send starts a thread that sleeps about a second. That thread then
 * takes and clears everything gathered under the lock, so events that arrive meanwhile join the
 * same batch instead of starting another thread. The target URL is built once from the link's
 * host, optional path and session id.
 */
package com.meituan.android.common.weaver.dev.tracer;

import android.content.Context;

import com.meituan.android.common.weaver.impl.utils.LogUtils;
import com.sankuai.android.jarvis.Jarvis;

import org.json.JSONArray;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the events to the trace tool named by a trace link: a JSON array a POST, from a background
 * thread, in batches about a second apart.
 */
public class SessionTracer extends EventTracer {
    private static final long BATCH_DELAY_MS = 1000;

    private final String url;
    private final List<TraceEvent> pending = new ArrayList<>();
    private boolean sendScheduled;

    public SessionTracer(Context context, String host, String sessionId, String path) {
        url = "http://" + host + (path == null ? "" : path) + "?sessionId=" + sessionId;
    }

    @Override
    public void addEvent(TraceEvent event) {
        // sendScheduled is set under the same lock that sendBatch clears it under, so only one
        // batch thread waits at a time.
        synchronized (pending) {
            pending.add(event);
            if (sendScheduled) return;
            sendScheduled = true;
        }
        // The thread is started outside the lock, so adding an event never holds it while starting
        // a thread.
        Jarvis.newThread("ffp-session-trace", new Runnable() {
            @Override
            public void run() {
                sendBatch();
            }
        }).start();
    }

    private void sendBatch() {
        try {
            Thread.sleep(BATCH_DELAY_MS);
        } catch (InterruptedException e) {
            // An interrupt cuts the wait short, but the batch is still sent, and the interrupt
            // flag is restored.
            Thread.currentThread().interrupt();
        }
        JSONArray batch = new JSONArray();
        synchronized (pending) {
            for (TraceEvent event : pending) {
                batch.put(event.toJSON());
            }
            pending.clear();
            // Reset inside the lock before the POST, so events added during the send schedule a
            // new batch and are not dropped.
            sendScheduled = false;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the request; the code is only logged.
            LogUtils.getInstance().log("ffp.session_trace", connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
