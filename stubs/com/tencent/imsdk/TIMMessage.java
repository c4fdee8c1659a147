// Stand-in for Tencent IM SDK's com.tencent.imsdk.TIMMessage (the SDK is not served).
// Only the members the built code calls.
package com.tencent.imsdk;

public class TIMMessage {

    private final long timestamp = System.currentTimeMillis() / 1000;

    /** When the message was made, in seconds. */
    public long timestamp() {
        return timestamp;
    }
}
