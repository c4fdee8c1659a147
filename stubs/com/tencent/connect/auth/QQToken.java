/*
 * Stand-in for the QQ open SDK (com.tencent.connect.auth), which is not served: the app id,
 * openid and access token of a QQ session.
 */
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;
    private String openId;
    private String accessToken;

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        // expiresIn is ignored here, while the QQ SDK's token keeps the expiry it is given.
        this.accessToken = accessToken;
    }
}
