/*
 * Stand-in for the Weibo SDK 4.x (com.sina.weibo.sdk.auth.sso.SsoHandler), which is not served.
 * There is no Weibo client and no Weibo server here: a sign-in request fails at once.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {
    private WbAuthListener listener;

    public SsoHandler(Activity activity) {
    }

    public void authorize(WbAuthListener listener) {
        this.listener = listener;
        listener.onFailure(new WbConnectErrorMessage("-1", "Weibo client not installed"));
    }

    /** The result of the Weibo client's activity; without a client there is none to read. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
