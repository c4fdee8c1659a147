/*
 * Stand-in for the QQ open SDK (com.tencent.connect), which is not served: the union id request.
 * Without QQ's server there is no union id; the listener gets an error.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UnionInfo {
    private final QQToken token;

    public UnionInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUnionId(IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(-6, "QQ union id not available", token == null ? null : token.getAppId()));
        }
    }
}
