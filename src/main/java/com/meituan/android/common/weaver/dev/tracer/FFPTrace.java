/*
 * Takes trace events sent from a web page. It logs the arguments, turns each entry of "traceData"
 * into a TraceEvent, and adds it to the registered tracer, then calls back. Events are dropped
 * when the tracer is not an EventTracer. Any exception goes back through the error callback with
 * its message.
 */
package com.meituan.android.common.weaver.dev.tracer;

import com.dianping.titans.js.jshandler.BaseJsHandler;
import com.meituan.android.common.weaver.impl.utils.LogUtils;
import com.meituan.android.common.weaver.interfaces.WeaverRegistry;
import com.meituan.android.common.weaver.interfaces.tracer.Tracer;

import org.json.JSONArray;
import org.json.JSONObject;

public class FFPTrace extends BaseJsHandler {
    @Override
    public void exec() {
        try {
            JSONObject args = jsBean().argsJson;

            LogUtils.getInstance().log("ffp.webview_trace", args);

            JSONArray traces = args.optJSONArray("traceData");
            Tracer tracer = WeaverRegistry.sTracer;
            if (traces != null && tracer instanceof EventTracer) {
                for (int i = 0; i < traces.length(); i++) {
                    JSONObject event = traces.getJSONObject(i);
                    TraceEvent eventBean = new TraceEvent();
                    eventBean.fromJSON(event);
                    // Overwrites the page's pid so every added event carries this process's id.
                    eventBean.setPid(android.os.Process.myPid());
                    ((EventTracer)tracer).addEvent(eventBean);
                }
            }
            jsCallback();
        } catch (Throwable t) {
            t.printStackTrace();
            jsCallbackErrorMsg(t.getMessage());
        }
    }
}
