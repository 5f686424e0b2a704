/*
 * Stand-in for the web container's JS bridge (an outside library): the container hands in the
 * call's JsBean, runs exec() and reads back the callback result.
 */
package com.dianping.titans.js.jshandler;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsHandler {
    private JsBean jsBean;
    private JSONObject result;

    public abstract void exec();

    public void setJsBean(JsBean jsBean) {
        this.jsBean = jsBean;
    }

    public JsBean jsBean() {
        return jsBean;
    }

    public void jsCallback() {
        result = status("success");
    }

    public void jsCallbackErrorMsg(String errMsg) {
        result = status("fail");
        try {
            result.put("errMsg", errMsg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject getResult() {
        return result;
    }

    private static JSONObject status(String status) {
        try {
            return new JSONObject().put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class JsBean {
        public JSONObject argsJson;
    }
}
