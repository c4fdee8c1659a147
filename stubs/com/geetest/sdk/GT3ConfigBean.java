/*
 * Stand-in for the Geetest GT3 captcha SDK (com.geetest.sdk), which is not served: the set-up of
 * a captcha flow (the server's API1 answer and the listener).
 */
package com.geetest.sdk;

import org.json.JSONObject;

public class GT3ConfigBean {
    private JSONObject api1Json;
    private GT3Listener listener;

    public JSONObject getApi1Json() {
        return api1Json;
    }

    public void setApi1Json(JSONObject api1Json) {
        this.api1Json = api1Json;
    }

    public GT3Listener getListener() {
        return listener;
    }

    public void setListener(GT3Listener listener) {
        this.listener = listener;
    }
}
