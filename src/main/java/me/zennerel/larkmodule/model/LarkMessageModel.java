/*
 * Plain holder with no logic. The transient mark on User.message keeps the IM message out of Java
 * serialization of a User.
 */
package me.zennerel.larkmodule.model;

import com.tencent.imsdk.TIMMessage;

/**
 * One row of the lark room's chat: a chat message (a text element plus the sender's gender) or a
 * system message (msgType 12, parsed from {"msgType", "content"}).
 */
public class LarkMessageModel {
    /**
     * 12 marks a system row; any other type is a chat message with a user.
     */
    public int msgType;
    public String content;
    public User user;

    /** The sender; message is the IM message the row came from, used to fetch a missing avatar. */
    public static class User {
        public int userId;
        public String name;
        public int gender;
        public String avatar;
        public transient TIMMessage message;
    }
}
