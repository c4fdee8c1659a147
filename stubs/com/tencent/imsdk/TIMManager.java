/* Stand-in for Tencent IM SDK (old TIM API, IMSDK 4.x), which is not served: in-process, messages kept in memory. */
package com.tencent.imsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Conversations are kept per signed-in account. Callbacks and new messages reach the app on the
 * main thread. receive() is the inbox through which messages from other accounts arrive.
 */
public class TIMManager {
    private static final TIMManager INSTANCE = new TIMManager();
    private static Handler handler;

    private final Map<String, Map<String, TIMConversation>> accounts = new HashMap<>();
    private final List<TIMMessageListener> listeners = new ArrayList<>();
    private final Map<String, List<TIMMessageListener>> groupWatchers = new HashMap<>();
    private String loginUser = "";

    public static TIMManager getInstance() {
        return INSTANCE;
    }

    static synchronized void post(Runnable runnable) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(runnable);
    }

    /**
     * The userSig is only checked for being non-empty, unlike the real SDK, which verifies it with
     * its servers before signing in.
     */
    public void login(String identifier, String userSig, TIMCallBack callBack) {
        if (identifier == null || identifier.isEmpty() || userSig == null || userSig.isEmpty()) {
            post(() -> callBack.onError(70001, "identifier or userSig empty"));
            return;
        }
        synchronized (this) {
            loginUser = identifier;
        }
        post(callBack::onSuccess);
    }

    public void logout(TIMCallBack callBack) {
        synchronized (this) {
            loginUser = "";
        }
        if (callBack != null) {
            post(callBack::onSuccess);
        }
    }

    public synchronized String getLoginUser() {
        return loginUser;
    }

    private Map<String, TIMConversation> conversations() {
        Map<String, TIMConversation> map = accounts.get(loginUser);
        if (map == null) {
            map = new LinkedHashMap<>();
            accounts.put(loginUser, map);
        }
        return map;
    }

    /** The conversations that hold messages. */
    public synchronized List<TIMConversation> getConversationList() {
        List<TIMConversation> list = new ArrayList<>();
        for (TIMConversation c : conversations().values()) {
            if (!c.isEmpty()) {
                list.add(c);
            }
        }
        return list;
    }

    public synchronized TIMConversation getConversation(TIMConversationType type, String peer) {
        String key = type + "/" + peer;
        Map<String, TIMConversation> map = conversations();
        TIMConversation conversation = map.get(key);
        if (conversation == null) {
            conversation = new TIMConversation(type, peer);
            map.put(key, conversation);
        }
        return conversation;
    }

    public synchronized boolean deleteConversationAndLocalMsgs(TIMConversationType type, String peer) {
        return conversations().remove(type + "/" + peer) != null;
    }

    public synchronized void addMessageListener(TIMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeMessageListener(TIMMessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * The outbox to other accounts in this process (the start command's other users): a watcher of
     * a group sees each message the signed-in account sends to it.
     */
    public synchronized void watchGroup(String groupId, TIMMessageListener watcher) {
        groupWatchers.computeIfAbsent(groupId, k -> new ArrayList<>()).add(watcher);
    }

    void sent(String groupId, TIMMessage message) {
        List<TIMMessageListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(groupWatchers.getOrDefault(groupId, Collections.emptyList()));
        }
        for (TIMMessageListener watcher : copy) {
            watcher.onNewMessages(Collections.singletonList(message));
        }
    }

    /**
     * Delivers a message from another account to the signed-in one: stored unread in the
     * conversation (peer is the sender for C2C, the group id for groups), then handed to the
     * listeners in the order they were added until one returns true. A group message reaches the
     * signed-in account only when it is a member of the group. An image arrives as its sender's
     * upload: its list names it, and it has no path on this device. A message with offline push
     * settings also goes out as a push through the vendor push the app registered on this phone
     * (MiPush, the payload under "ext"), whose receiver shows it while the app is in the background.
     */
    public void receive(TIMConversationType type, String peer, String sender, TIMMessage message) {
        if (type == TIMConversationType.Group && !TIMGroupManager.getInstance().isMember(peer, getLoginUser())) {
            return;
        }
        for (int i = 0; i < message.getElementCount(); i++) {
            if (message.getElement(i) instanceof TIMImageElem) {
                ((TIMImageElem) message.getElement(i)).upload();
                ((TIMImageElem) message.getElement(i)).setPath("");
            }
        }
        synchronized (this) {
            message.sender = sender;
            message.timestamp = System.currentTimeMillis() / 1000;
            message.status = TIMMessageStatus.SendSucc;
            message.read = false;
            getConversation(type, peer).add(message);
        }
        TIMMessageOfflinePushSettings push = message.getOfflinePushSettings();
        if (push != null && push.isEnabled()) {
            com.xiaomi.mipush.sdk.MiPushClient.push(push.getTitle(), push.getDescr(),
                    Collections.singletonMap("ext", new String(push.getExt(), java.nio.charset.StandardCharsets.UTF_8)));
        }
        post(() -> {
            List<TIMMessageListener> copy;
            synchronized (this) {
                copy = new ArrayList<>(listeners);
            }
            List<TIMMessage> batch = Collections.singletonList(message);
            for (TIMMessageListener l : copy) {
                if (l.onNewMessages(batch)) {
                    break;
                }
            }
        });
    }
}
