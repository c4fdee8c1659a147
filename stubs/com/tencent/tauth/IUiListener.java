/*
 * Stand-in for the QQ open SDK (com.tencent.tauth), which is not served: the callback of a QQ
 * request. Only the members the app calls.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
