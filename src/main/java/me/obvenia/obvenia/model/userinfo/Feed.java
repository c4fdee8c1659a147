/*
 * Plain data holders for a paged feed. A Feed carries the list of Pub entries, the next and prev
 * strings and a more flag. Each Pub nests its author (User), its attachments (Extra, with
 * ImageModel images and ReplaceItem entries), its Liker list and a Topic. None of these types has
 * behaviour beyond storing fields, and nothing is validated; every value is whatever the caller
 * puts in, except shoudLoadFullImage, which has a default.
 */
package me.obvenia.obvenia.model.userinfo;

import java.util.List;

import me.obvenia.obvenia.model.ImageModel;

public class Feed {

    public int    show_bar;
    public String next;
    public String prev;
    public boolean more;
    public List<Pub> pubs;

    public static class Pub {
        public String      id;
        public int         is_like;
        public int         is_top;
        public int         like_number;
        public User        user;
        public String      content;
        public String      location;
        public int         state;
        /**
         * update_time is held as a String while create_time is a long, so the two cannot be
         * compared without converting one of them.
         */
        public String      update_time;
        public long        create_time;
        public Extra       extra;
        public List<Liker> likers;
        public Topic       topic;
    
        public static class User {
    
        	public int    uid;
            public String name;
            public int    gender;
            public String avatar;
            public String avatar_thumbnail;

            public String province;
            public String city;
        }
    
        public static class Extra {
            public List<ImageModel>  images;
            public List<ReplaceItem> replaces;
            public int               width;
            public int               height;
            /**
             * Starts as false on every new Extra, and it is the only field in these types with an
             * initializer.
             */
            public boolean shoudLoadFullImage = false;
        }

        public static class ReplaceItem {
            public int    type;
            public String params;
            public String pattern;
        }

        public static class Liker {
            /**
             * The no-argument constructor leaves every field at its Java default (null or 0) so
             * the fields can be filled one at a time. The second constructor sets all eight at
             * once.
             */
            public Liker() {
            }

            public Liker(String province, String city, int uid, int gender, long like_time,
                         String avatar_thumbnail, String avatar, String name) {
                this.province = province;
                this.city = city;
                this.uid = uid;
                this.gender = gender;
                this.like_time = like_time;
                this.avatar_thumbnail = avatar_thumbnail;
                this.avatar = avatar;
                this.name = name;
            }

            public String province;
            public String city;
            public int    uid;
            public int    gender;
            public long   like_time;
            public String avatar_thumbnail;
            public String avatar;
            public String name;
        }

        public static class Topic {
            public int    id;
            public String content;
        }
    
    }
}
