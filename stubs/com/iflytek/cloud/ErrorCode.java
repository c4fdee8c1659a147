// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud), which is not served: only the members the app calls.
package com.iflytek.cloud;

public final class ErrorCode {
    public static final int SUCCESS = 0;
    public static final int ERROR_AUDIO_RECORD = 20006;

    private ErrorCode() {
    }
}
