/*
 * Stand-in for the Huawei HMS Agent (com.huawei.android.hms.agent.HMSAgent), which is not
 * served. There are no Huawei Mobile Services here: connecting reports HMS as unavailable, a
 * Huawei ID sign-in fails with that code and no account, and there is no update to check.
 */
package com.huawei.android.hms.agent;

import android.app.Activity;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.hwid.handler.SignInHandler;

public final class HMSAgent {
    /** The result code HMS gives when its services are not on the device. */
    public static final int HMS_UNAVAILABLE = -1005;

    private HMSAgent() {
    }

    public static void connect(Activity activity, ConnectHandler handler) {
        if (handler != null) {
            handler.onConnect(HMS_UNAVAILABLE);
        }
    }

    public static void checkUpdate(Activity activity, Object handler) {
    }

    public static final class Hwid {
        private Hwid() {
        }

        public static void signIn(boolean forceLogin, SignInHandler handler) {
            if (handler != null) {
                handler.onResult(HMS_UNAVAILABLE, null);
            }
        }
    }
}
