/*
 * Friend list result holding show_type, a list of Friend entries and a no_more value. A Friend is
 * either left empty for later filling or built from the current row of a database Cursor. That row
 * supplies both the contact fields and the nested User profile, so one joined row yields one
 * complete Friend.
 */
package me.obvenia.obvenia.model;

import android.database.Cursor;

import java.util.List;

/**
 * 
 * @Description 好友数据模型
 */
public class FriendModel {

    public int show_type;
    
    public List<Friend> contacts;
    
    public int no_more;

    public static class Friend {

        public int sync_id;

        public String signin_time;

        public String contact_id;

        public int contact_state;

        public int call_duration;
        
        public int money_paid;

        public User user;
        
        public Friend() {
            
        }
        
        /**
         * The cursor must already be positioned on a row, and it must contain every column named
         * below. getColumnIndex returns -1 for an unknown name, so a missing column cannot be
         * read.
         */
        public Friend(Cursor c) {
            this.sync_id = c.getInt(c.getColumnIndex("sync_id"));
            this.signin_time = c.getString(c.getColumnIndex("signin_time"));
            this.contact_id = c.getString(c.getColumnIndex("contact_id"));
            this.contact_state = c.getInt(c.getColumnIndex("contact_state"));
            this.call_duration = c.getInt(c.getColumnIndex("call_duration"));
            
            // The nested User is filled from the same row as the contact fields, so uid, name,
            // avatar and the other profile columns must all come from one flat row.
            this.user = new User();
            this.user.uid = c.getInt(c.getColumnIndex("uid"));
            this.user.birthday = c.getString(c.getColumnIndex("birthday"));
            this.user.avatar_thumbnail = c.getString(c.getColumnIndex("avatar_thumbnail"));
            this.user.slogan = c.getString(c.getColumnIndex("slogan"));
            this.user.price = c.getInt(c.getColumnIndex("price"));
            this.user.name = c.getString(c.getColumnIndex("name"));
            this.user.province = c.getString(c.getColumnIndex("province"));
            this.user.gender = c.getInt(c.getColumnIndex("gender"));
            this.user.avatar = c.getString(c.getColumnIndex("avatar"));
            this.user.city = c.getString(c.getColumnIndex("city"));
            this.user.country_code = c.getString(c.getColumnIndex("country_code"));
        }
        

        /**
         * Profile fields of the friend; only the Cursor constructor of Friend fills them here.
         */
        public static class User {

            public int uid;

            public String birthday;

            public String avatar_thumbnail;

            public String slogan;

            public int price;

            public String name;

            public String province;

            public int gender;

            public String avatar;

            public String city;

            public String country_code;
        }
    }
}
