/* Stand-in for Tencent IM SDK (old TIM API, IMSDK 4.x), which is not served: in-process, messages kept in memory. */
package com.tencent.imsdk;

public class TIMImage {
    private final TIMImageType type;
    private final String url;

    TIMImage(TIMImageType type, String url) {
        this.type = type;
        this.url = url;
    }

    public TIMImageType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
