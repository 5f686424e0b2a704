/*
 * Holds one trace event in the Chrome trace-event shape and converts it to and from JSON. Factory
 * methods create an event for the current thread, from native values, or at the zero time, and the
 * setters chain. fromJSON and ofZero store timestamps in microseconds.
 */
package com.meituan.android.common.weaver.dev.tracer;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.meituan.android.common.weaver.interfaces.ffp.FfpUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class TraceEvent {

    /**
     * Read once when the class loads and shared by every factory.
     */
    private static final int sPID = android.os.Process.myPid();
    private String name;
    private String cat;
    private String ph;
    private long ts;
    private int pid;
    private int tid;
    private int id;
    private Map<String, Object> args;
    private long dur;

    /**
     * ts stays 0 until the caller sets it.
     */
    public static TraceEvent of(@Nullable String name, @NonNull String ph) {
        TraceEvent event = new TraceEvent();
        event.name = name;
        event.ph = ph;
        event.pid = sPID;
        event.tid = android.os.Process.myTid();
        return event;
    }

    public static TraceEvent ofNative(String name, String cat, String ph, long ts, int tid, String args, long dur) {
        TraceEvent event = new TraceEvent();
        event.name = name;
        event.cat = cat;
        event.ph = ph;
        event.ts = ts;
        event.pid = sPID;
        event.tid = tid;
        event.dur = dur;
        // An args string that is not valid JSON leaves args null.
        if (!TextUtils.isEmpty(args)) {
            try {
                event.args = FfpUtils.toMap(new JSONObject(args));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return event;
    }

    public static TraceEvent ofZero() {
        TraceEvent event = new TraceEvent();
        event.pid = sPID;
        // zeroTimeMillis is in milliseconds, so times 1000 gives microseconds.
        event.ts = FfpUtils.zeroTimeMillis() * 1000L;
        return event;
    }

    public TraceEvent setName(String name) {
        this.name = name;
        return this;
    }

    public TraceEvent setCat(String cat) {
        this.cat = cat;
        return this;
    }

    public TraceEvent setPh(String ph) {
        this.ph = ph;
        return this;
    }

    public TraceEvent setArgs(Map<String, Object> args) {
        this.args = args;
        return this;
    }

    public TraceEvent setTs(long ts) {
        this.ts = ts;
        return this;
    }

    public TraceEvent setPid(int pid) {
        this.pid = pid;
        return this;
    }

    public TraceEvent setTid(int tid) {
        this.tid = tid;
        return this;
    }

    public TraceEvent setId(int id) {
        this.id = id;
        return this;
    }

    public long getTs() {
        return ts;
    }

    public void fromJSON(JSONObject event) {
        name = event.optString("name");
        cat = event.optString("cat");
        ph = event.optString("ph");
        // A missing key gives "" for strings and 0 for numbers; a ts of 0 falls under the
        // threshold and stays 0.
        ts = event.optLong("ts");
        dur = event.optLong("dur");
        // 小于该阈值的ts按毫秒处理，转为微秒
        if (ts < 1666331906000L) {
            // Example: ts 1500 and dur 20 become 1500000 and 20000.
            ts *= 1000;
            dur *= 1000;
        }
        pid = event.optInt("pid");
        tid = event.optInt("tid");
        id = event.optInt("id");

        JSONObject argObj = event.optJSONObject("args");
        args = FfpUtils.toMap(argObj);
    }

    /**
     * Returns the args serialized as JSON text, or null when none were set.
     */
    public String getArgs() {
        if(args == null) return null;
        return new JSONObject(args).toString();
    }

    /**
     * Leaves out an empty name, empty args, and any id or dur that is zero or below.
     */
    public JSONObject toJSON() {
        JSONObject result = new JSONObject();
        try {
            if (!TextUtils.isEmpty(name))
                result.put("name", name);
            // A null cat or ph leaves the key out, because org.json's put with a null value
            // removes the key.
            result.put("cat", cat);
            result.put("ph", ph);
            result.put("ts", ts);
            result.put("pid", pid);
            result.put("tid", tid);
            if (id > 0)
                result.put("id", id);
            if (dur > 0)
                result.put("dur", dur);
            if (args != null && !args.isEmpty())
                result.put("args", new JSONObject(args));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
