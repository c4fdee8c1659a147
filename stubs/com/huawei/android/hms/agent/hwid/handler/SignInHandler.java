/*
 * Stand-in for the Huawei HMS Agent (com.huawei.android.hms.agent), which is not served: the
 * callback of a Huawei ID sign-in.
 */
package com.huawei.android.hms.agent.hwid.handler;

import com.huawei.hms.support.api.hwid.SignInHuaweiId;

public interface SignInHandler {
    void onResult(int statusCode, SignInHuaweiId result);
}
