/*
 * Stand-in for the Geetest GT3 captcha SDK (com.geetest.sdk), which is not served: the callbacks
 * of a captcha flow.
 */
package com.geetest.sdk;

public abstract class GT3Listener {
    /** The flow started: the app fetches the captcha set-up (API1) and calls getGeetest(). */
    public void onButtonClick() {
    }

    /** The user passed the check: a JSON with geetest_challenge, geetest_validate, geetest_seccode. */
    public abstract void onDialogResult(String result);

    public void onSuccess(String result) {
    }

    public void onFailed(GT3ErrorBean error) {
    }

    public void onClosed(int num) {
    }

    public void onReceiveCaptchaCode(int code) {
    }

    public void onStatistics(String result) {
    }
}
