/*
 * Plain holder for one blocked-user entry: the block time plus a nested User with profile fields.
 */
package me.obvenia.obvenia.model;

public class PWBlockModel {

	public String block_time;
	public User user;

	public static class User {
		public int uid;
		public String country_code;
		public String price;
		public String slogan;
		public String name;
		public int gender;
		public String avatar;
		public String avatar_thumbnail;
		public String province;
		public String city;
		public String birthday;
	}

}
