/*
 * Stand-in for OPPO (ColorOS) push's SptDataMessage (mcssdk, not served): a pass-through message
 * with its content.
 */
package com.coloros.mcssdk.mode;

public class SptDataMessage {
    private String content;

    public String getContent() {
        return content;
    }
}
