/* Stand-in for Tencent IM SDK (old TIM API, IMSDK 4.x), which is not served: in-process, messages kept in memory. */
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the profiles the IM side knows; setProfile is how the app server's names reach it. */
public class TIMFriendshipManager {
    private static final TIMFriendshipManager INSTANCE = new TIMFriendshipManager();
    private final Map<String, TIMUserProfile> profiles = new HashMap<>();

    public static TIMFriendshipManager getInstance() {
        return INSTANCE;
    }

    /** Stores the nickname and avatar shown for an IM account. */
    public synchronized void setProfile(String identifier, String nickName, String faceUrl) {
        TIMUserProfile profile = profile(identifier);
        profile.nickName = nickName == null ? "" : nickName;
        profile.faceUrl = faceUrl == null ? "" : faceUrl;
    }

    synchronized TIMUserProfile profile(String identifier) {
        TIMUserProfile profile = profiles.get(identifier);
        if (profile == null) {
            profile = new TIMUserProfile(identifier);
            profiles.put(identifier, profile);
        }
        return profile;
    }

    /**
     * forceUpdate is ignored, and an unknown id yields an empty profile, unlike the real SDK,
     * which fetches profiles from its servers.
     */
    public void getUsersProfile(List<String> identifiers, boolean forceUpdate, TIMValueCallBack<List<TIMUserProfile>> callBack) {
        if (TIMManager.getInstance().getLoginUser().isEmpty()) {
            TIMManager.post(() -> callBack.onError(6014, "not logged in"));
            return;
        }
        List<TIMUserProfile> result = new ArrayList<>();
        for (String id : identifiers) {
            result.add(profile(id));
        }
        TIMManager.post(() -> callBack.onSuccess(result));
    }
}
