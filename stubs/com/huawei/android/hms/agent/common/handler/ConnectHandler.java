/*
 * Stand-in for the Huawei HMS Agent (com.huawei.android.hms.agent), which is not served: the
 * callback of the connection to HMS.
 */
package com.huawei.android.hms.agent.common.handler;

public abstract class ConnectHandler {
    public abstract void onConnect(int resultCode);
}
