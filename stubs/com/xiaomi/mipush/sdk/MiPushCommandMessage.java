/*
 * Stand-in for Xiaomi MiPush's MiPushCommandMessage (MiPush SDK, not served): a command result
 * ("register" ...) with its arguments and result code.
 */
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage implements java.io.Serializable {
    private String command;
    private List<String> commandArguments;
    private long resultCode;

    MiPushCommandMessage(String command, List<String> commandArguments, long resultCode) {
        this.command = command;
        this.commandArguments = commandArguments;
        this.resultCode = resultCode;
    }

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
