/*
 * These tests check how trace events reach a tracer. `SysTracer` is checked through Robolectric's
 * `ShadowTrace`, and `FileTracer` through the JSON text it writes. The `FFPTrace` JS handler, the
 * native and special hook bridges and the `TraceSetup` listener all send events to whichever
 * tracer `WeaverRegistry.sTracer` holds. Tests swap in a `RecordingTracer` there to capture
 * events. `TraceEvent` JSON conversion is covered last.
 */
package com.meituan.android.common.weaver.dev.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dianping.titans.js.jshandler.BaseJsHandler;
import com.meituan.android.common.weaver.dev.TestState;
import com.meituan.android.common.weaver.interfaces.WeaverRegistry;
import com.meituan.android.common.weaver.interfaces.ffp.FfpUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TracerTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Keeps the events it is handed, as a phase and name each. */
    static class RecordingTracer extends EventTracer {
        final List<TraceEvent> events = new ArrayList<>();

        @Override
        public void addEvent(TraceEvent event) {
            events.add(event);
        }

        /**
         * `optString` gives an empty string when there is no name, so end events read as `"E "`.
         */
        List<String> summary() {
            List<String> result = new ArrayList<>();
            for (TraceEvent event : events) {
                JSONObject json = event.toJSON();
                result.add(json.optString("ph") + " " + json.optString("name"));
            }
            return result;
        }
    }

    @Before
    public void setUp() {
        TestState.reset();
    }

    @Test
    public void sysTracerWritesAndroidTraceSections() {
        SysTracer tracer = new SysTracer();
        tracer.beginSection("load");
        tracer.mark("step");
        assertEquals("load", ShadowTrace.getCurrentSections().peek());
        tracer.endSection();
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        // The mark shows up as a section that finished inside `load`, so `step` is listed before
        // `load`.
        assertEquals(Arrays.asList("step", "load"), new ArrayList<>(ShadowTrace.getPreviousSections()));
    }

    @Test
    public void fileTracerWritesTraceEventJson() throws Exception {
        File file = temp.newFile();
        FileTracer tracer = new FileTracer(RuntimeEnvironment.getApplication(), file.getPath());
        // Event timestamps are in microseconds, so the wall-clock millis are scaled by 1000 to
        // compare.
        long before = System.currentTimeMillis() * 1000L;
        tracer.beginSection("load");
        tracer.mark("step");
        tracer.endSection();

        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("[\n") && text.endsWith("},\n"));
        // The file is never closed as an array: `"[\n{..},\n{..},\n"` loses its final `",\n"` and
        // gains `"]"` to parse as `[{..},{..}]`.
        JSONArray events = new JSONArray(text.substring(0, text.length() - 2) + "]");
        assertEquals(3, events.length());
        assertEquals("B", events.getJSONObject(0).getString("ph"));
        assertEquals("load", events.getJSONObject(0).getString("name"));
        assertTrue(events.getJSONObject(0).getLong("ts") >= before);
        assertEquals("i", events.getJSONObject(1).getString("ph"));
        assertEquals("E", events.getJSONObject(2).getString("ph"));
        assertFalse(events.getJSONObject(2).has("name"));
    }

    /**
     * The stub handler's result holds `status` "success" after `jsCallback` and "fail" after
     * `jsCallbackErrorMsg`.
     */
    private static JSONObject runFfpTrace(String traceData) throws Exception {
        FFPTrace handler = new FFPTrace();
        BaseJsHandler.JsBean bean = new BaseJsHandler.JsBean();
        bean.argsJson = new JSONObject("{\"traceData\":" + traceData + "}");
        handler.setJsBean(bean);
        handler.exec();
        return handler.getResult();
    }

    @Test
    public void ffpTraceAddsPageEventsToTheCurrentTracer() throws Exception {
        RecordingTracer tracer = new RecordingTracer();
        WeaverRegistry.sTracer = tracer;

        JSONObject result = runFfpTrace("[{\"name\":\"paint\",\"ph\":\"X\",\"ts\":1200,\"dur\":5,\"pid\":1}]");
        assertEquals("success", result.getString("status"));
        JSONObject event = tracer.events.get(0).toJSON();
        // The page sent pid 1, but the event carries this process's pid.
        assertEquals(android.os.Process.myPid(), event.getInt("pid"));
        // Page times are in ms: `ts` 1200 becomes 1200000 µs and `dur` 5 becomes 5000.
        assertEquals(1200000L, event.getLong("ts"));
        assertEquals(5000L, event.getLong("dur"));

        // The element 3 is not an object, so the call fails, yet the count of 2 shows the valid
        // `ok` event before it was still added.
        result = runFfpTrace("[{\"name\":\"ok\"},3]");
        assertEquals("fail", result.getString("status"));
        assertEquals(2, tracer.events.size());
    }

    @Test
    public void nativeTracingOpensOnceAndFeedsTheCurrentEventTracer() {
        NativeBridge.openAtrace();
        assertTrue(NativeBridge.isTraceOpened);

        TraceEvent[] nativeEvents = {TraceEvent.ofNative("draw", "view", "X", 10L, 7, null, 3L)};
        WeaverRegistry.sTracer = new SysTracer();
        // With a plain `SysTracer` current, the listener reports status 0 and rejects native
        // events; only an `EventTracer` gives status 1 and takes them.
        assertEquals(0, TraceSetup.LISTENER.status());
        assertFalse(TraceSetup.LISTENER.onReadingEvent(nativeEvents));

        RecordingTracer tracer = new RecordingTracer();
        WeaverRegistry.sTracer = tracer;
        assertEquals(1, TraceSetup.LISTENER.status());
        assertTrue(TraceSetup.LISTENER.onReadingEvent(nativeEvents));
        assertEquals(Arrays.asList("X draw"), tracer.summary());
    }

    @Test
    public void methodHooksAndSpecialHooksReachTheTracer() {
        RecordingTracer tracer = new RecordingTracer();
        WeaverRegistry.sTracer = tracer;
        // The URL runs past 60 characters, so the event name keeps only its first 60.
        String url = "https://example.com/" + "a".repeat(80);
        String key = "k".repeat(40) + "-home";

        NativeBridge.onMethodEntry("a/b/C.run()V");
        NativeBridge.onMethodExit();
        SpecialHookBridge.onRequestStart(new Object[] {null, null, url});
        SpecialHookBridge.onRequestEnd(new Object[0]);
        SpecialHookBridge.onWMRecordLaunchStep(new Object[] {key, null, "firstFrame"});
        Object task = new Object();
        SpecialHookBridge.onRecordStep(new Object[] {null, task, "render"});

        // Method entry gives a begin event named by the method string, and each exit or end gives
        // `E` with no name. The long key keeps only `-home` after `firstFrame-`, and the step
        // event is tagged with the task's identity hash.
        assertEquals(Arrays.asList("B a/b/C.run()V", "E ", "B ffp.net:" + url.substring(0, 60), "E ",
                "i ffp.hook.firstFrame--home", "i ffp.metrics.render@" + System.identityHashCode(task)), tracer.summary());
    }

    @Test
    public void traceEventsConvertFromAndToJson() throws Exception {
        TraceEvent event = new TraceEvent();
        // This `ts` is beyond int range and must come back unchanged as a long.
        event.fromJSON(new JSONObject("{\"name\":\"a\",\"ph\":\"X\",\"ts\":1700000000000000,\"args\":{\"k\":1}}"));
        JSONObject json = event.toJSON();
        assertEquals(1700000000000000L, json.getLong("ts"));
        assertEquals(1, json.getJSONObject("args").getInt("k"));

        TraceEvent fromNative = TraceEvent.ofNative(null, "view", "B", 5L, 9, "{\"depth\":2}", 0L);
        assertEquals("{\"depth\":2}", fromNative.getArgs());
        assertFalse(fromNative.toJSON().has("name"));
        // Args that are not valid JSON give null, while valid JSON text is kept as given.
        assertNull(TraceEvent.ofNative("n", "c", "B", 5L, 9, "not json", 0L).getArgs());

        // `ofZero` places the event at the process's zero time, in microseconds.
        assertEquals(FfpUtils.zeroTimeMillis() * 1000L, TraceEvent.ofZero().getTs());
    }
}
