/*
 * Holds one page of like notices, where each Trend pairs the user who liked (Liker) with the liked
 * post (Pub), and next carries the paging value for the following page.
 */
package me.obvenia.obvenia.model;

import java.util.List;

public class TrendNoticeModel {
    public List<Trend> dynamics;
    public String next;

    public static class Trend {
        public Liker liker;
        public Pub pub;

        public static class Pub {
            public String id;
            public String image;
        }

        public static class Liker {
            public String avatar;
            public String avatar_thumbnail;
            public String city;
            public int gender;
            public long like_time;
            public String name;
            public int uid;
        }
    }
}
