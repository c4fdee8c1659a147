/*
 * Plain data holder for one conversation entry: identity, last content and time, unread count,
 * display and failure flags, and two priority values.
 */
package me.zennerel.im.model;

public class Conversation {
    public String id;
    public String uname;
    public String uid;
    public long timestamp;
    public String content;
    public String avatar;
    /**
     * Starts at zero unread.
     */
    public long unreadCount = 0;
    public String source;
    public int type;
    public boolean isShow;
    public boolean isFail;
    public int priority;
    public int subPriority;

}
