/*
 * Stand-in for the Geetest GT3 captcha SDK (com.geetest.sdk.GT3GeetestUtils), which is not
 * served. There is no Geetest dialog or Geetest server here: once the app has handed over the
 * server's set-up (API1: gt, challenge), the check passes at once and the listener gets that
 * challenge with a validate/seccode pair made here; the app's server checks the challenge is one
 * it issued.
 */
package com.geetest.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class GT3GeetestUtils {
    private GT3ConfigBean config;
    private boolean showing;

    /**
     * The context is ignored, because no captcha dialog is ever shown here, unlike the Geetest
     * SDK, which uses it to show its dialog.
     */
    public GT3GeetestUtils(Context context) {
    }

    public void init(GT3ConfigBean config) {
        this.config = config;
    }

    /** Starts a flow: the listener is asked for the set-up. */
    public void startCustomFlow() {
        showing = true;
        if (config != null && config.getListener() != null) {
            config.getListener().onButtonClick();
        }
    }

    /** Runs the check with the set-up in the config. */
    public void getGeetest() {
        if (config == null || config.getListener() == null) {
            return;
        }
        GT3Listener listener = config.getListener();
        JSONObject api1 = config.getApi1Json();
        String challenge = api1 == null ? "" : api1.optString("challenge");
        if (challenge.isEmpty()) {
            showing = false;
            listener.onFailed(new GT3ErrorBean("_01", "no challenge in the captcha set-up"));
            return;
        }
        // No user solves anything here: the result comes back within this same call and on the
        // caller's thread, unlike the Geetest SDK, which waits in its dialog for the user to pass
        // the check.
        String validate = UUID.randomUUID().toString().replace("-", "");
        JSONObject result = new JSONObject();
        try {
            result.put("geetest_challenge", challenge);
            result.put("geetest_validate", validate);
            result.put("geetest_seccode", validate + "|jordan");
        } catch (JSONException e) {
            listener.onFailed(new GT3ErrorBean("_02", e.toString()));
            return;
        }
        listener.onDialogResult(result.toString());
    }

    public void showSuccessDialog() {
        showing = false;
    }

    public void showFailedDialog() {
        showing = false;
    }

    public boolean isShowing() {
        return showing;
    }

    public void dismissGeetestDialog() {
        showing = false;
    }

    public void destory() {
        showing = false;
        config = null;
    }
}
