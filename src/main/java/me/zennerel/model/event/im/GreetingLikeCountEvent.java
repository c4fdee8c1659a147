/*
 * Event that carries the static and audio greeting counts, whether the change adds or restores,
 * whether the changed item is audio, the latest greeting and a user id. toString lists each field
 * and shows greet through its own toString.
 */
package me.zennerel.model.event.im;

public class GreetingLikeCountEvent {
    public long staticGreetCount; // 收信数量
    public long audioGreetCount; // 语音收信数量
    public boolean isAdd; // 增加/还原
    public boolean currentIsAudio; // 当前操作的是否是语音
    public GreetInfo greet;
    public int userId;

    @Override
    public String toString() {
        return "GreetingLikeCountEvent{" +
                "staticGreetCount=" + staticGreetCount +
                ", audioGreetCount=" + audioGreetCount +
                ", isAdd=" + isAdd +
                ", currentIsAudio=" + currentIsAudio +
                ", userId=" + userId +
                ", greet=" + greet +
                '}';
    }

    /**
     * Summary of one greeting: sender name, content, whether the latest one is audio, and its
     * creation time.
     */
    public static class GreetInfo {
        public String senderName;
        public String content;
        public boolean latestIsAudio; // 最近的信是否是音频
        public long createdTime;
    }
}
