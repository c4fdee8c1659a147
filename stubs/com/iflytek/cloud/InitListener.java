// Stand-in for the iFlytek MSC SDK (com.iflytek.cloud), which is not served: only the members the app calls.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
