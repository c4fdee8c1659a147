/*
 * Stand-in for Huawei HMS (com.huawei.hms.support.api.hwid), which is not served: a Huawei ID
 * sign-in result.
 */
package com.huawei.hms.support.api.hwid;

/**
 * Holds one sign-in result as five values fixed by the constructor, each getter returning its
 * value unchanged.
 */
public class SignInHuaweiId {
    private final String openId;
    private final String accessToken;
    private final String photoUrl;
    private final String displayName;
    private final int status;

    public SignInHuaweiId(String openId, String accessToken, String photoUrl, String displayName, int status) {
        this.openId = openId;
        this.accessToken = accessToken;
        this.photoUrl = photoUrl;
        this.displayName = displayName;
        this.status = status;
    }

    public String getOpenId() {
        return openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getStatus() {
        return status;
    }
}
