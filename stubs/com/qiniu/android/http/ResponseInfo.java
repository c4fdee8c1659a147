// Stand-in for Qiniu's upload SDK (not served): the result of one upload.
package com.qiniu.android.http;

public final class ResponseInfo {

    public static final int InvalidFile = -4;
    public static final int InvalidToken = -5;

    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }
}
