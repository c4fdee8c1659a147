// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud), which is not served: only the members the app calls.
package com.iflytek.cloud;

/** One dictation result in the SDK's JSON form ({"sn":1,"ls":true,"ws":[{"cw":[{"w":"..."}]}]}). */
public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
