/*
 * List of contact users, each of which can be built from the current row of a database Cursor.
 */
package me.obvenia.obvenia.model;

import android.database.Cursor;

import java.util.List;

public class ContactModel {

    public List<User> contacts;

    public static class User {

        public int uid;

        public String avatar_thumbnail;

        public String image_url;

        public User() {

        }

        public User(Cursor c) {
            // Each named column must be in the cursor's projection, since getColumnIndex returns
            // -1 for an unknown name.
            this.uid = c.getInt(c.getColumnIndex("uid"));
            this.avatar_thumbnail = c.getString(c.getColumnIndex("avatar_thumbnail"));
            // image_url is filled from the column named avatar.
            this.image_url = c.getString(c.getColumnIndex("avatar"));
        }
    }
}
