/*
 * Holds a list of call records plus an extra message. Each ChatRecord describes one call, with the
 * remote user's identity, the start time and the duration kept as strings.
 */
package me.obvenia.obvenia.model;

import java.util.List;

public class WildCatRecord {
    public String extra_msg;
    public List<ChatRecord> user_list;

    public static class ChatRecord {
        public String _id;
        public int call_type;
        public String duration;
        public String remote_avatar;
        public String remote_name;
        public String remote_nickname;
        public String remote_pic;
        public int remote_uid;
        public String start_time;
    }
}
