/*
 * Stand-in for Xiaomi MiPush's MiPushCommandMessage (MiPush SDK, not served): a command result
 * ("register" ...) with its arguments and result code.
 */
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    private String command;
    private List<String> commandArguments;
    private long resultCode;

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public long getResultCode() {
        return resultCode;
    }
}
