/* Stand-in for Tencent IM SDK (old TIM API, IMSDK 4.x), which is not served: in-process, messages kept in memory. */
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMConversation {
    private final TIMConversationType type;
    private final String peer;
    /** Oldest first. */
    private final List<TIMMessage> messages = new ArrayList<>();

    TIMConversation(TIMConversationType type, String peer) {
        this.type = type;
        this.peer = peer;
    }

    public String getPeer() {
        return peer;
    }

    public TIMConversationType getType() {
        return type;
    }

    public synchronized long getUnreadMessageNum() {
        long n = 0;
        for (TIMMessage m : messages) {
            if (!m.isRead()) {
                n++;
            }
        }
        return n;
    }

    public synchronized TIMMessage getLastMsg() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Up to count messages older than last (all newest when last is null), newest first. */
    public void getMessage(int count, TIMMessage last, TIMValueCallBack<List<TIMMessage>> callBack) {
        List<TIMMessage> page = new ArrayList<>();
        synchronized (this) {
            int end = messages.size();
            if (last != null) {
                int at = messages.indexOf(last);
                end = at < 0 ? 0 : at;
            }
            for (int i = end - 1; i >= 0 && page.size() < count; i--) {
                page.add(messages.get(i));
            }
        }
        TIMManager.post(() -> callBack.onSuccess(page));
    }

    public void sendMessage(TIMMessage message, TIMValueCallBack<TIMMessage> callBack) {
        String self = TIMManager.getInstance().getLoginUser();
        message.sender = self;
        message.timestamp = System.currentTimeMillis() / 1000;
        if (self.isEmpty()) {
            message.status = TIMMessageStatus.SendFail;
            add(message);
            TIMManager.post(() -> callBack.onError(6014, "not logged in"));
            return;
        }
        if (type == TIMConversationType.Group && !TIMGroupManager.getInstance().isMember(peer, self)) {
            message.status = TIMMessageStatus.SendFail;
            add(message);
            TIMManager.post(() -> callBack.onError(10007, "not a member of the group"));
            return;
        }
        // Image elements get this device's file URI for every size, while the real SDK uploads
        // them to Tencent's servers.
        for (int i = 0; i < message.getElementCount(); i++) {
            TIMElem elem = message.getElement(i);
            if (elem instanceof TIMImageElem) {
                ((TIMImageElem) elem).upload();
            }
        }
        // Success means only that the message is kept in this process's memory; the real SDK
        // reports it once Tencent's server has accepted it.
        message.status = TIMMessageStatus.SendSucc;
        message.read = true;
        add(message);
        if (type == TIMConversationType.Group) {
            TIMManager.getInstance().sent(peer, message);
        }
        TIMManager.post(() -> callBack.onSuccess(message));
    }

    /** Marks every message up to and including the given one (all, for null) as read. */
    public void setReadMessage(TIMMessage message, TIMCallBack callBack) {
        synchronized (this) {
            int end = message == null ? messages.size() - 1 : messages.indexOf(message);
            for (int i = 0; i <= end; i++) {
                messages.get(i).read = true;
            }
        }
        if (callBack != null) {
            TIMManager.post(callBack::onSuccess);
        }
    }

    /** Stores a message locally only, without sending it. */
    public TIMMessage saveMessage(TIMMessage message, String sender, boolean isReaded) {
        message.sender = sender;
        message.read = isReaded;
        message.status = TIMMessageStatus.SendSucc;
        add(message);
        return message;
    }

    synchronized void add(TIMMessage message) {
        message.conversation = this;
        messages.remove(message);
        messages.add(message);
    }

    synchronized boolean removeLocal(TIMMessage message) {
        return messages.remove(message);
    }

    synchronized boolean isEmpty() {
        return messages.isEmpty();
    }
}
