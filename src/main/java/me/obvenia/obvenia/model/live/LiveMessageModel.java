/*
 * Plain data holder for a message: content, dialog type, and nested user and group objects.
 */
package me.obvenia.obvenia.model.live;

public class LiveMessageModel {

	public static class User {
		public int uid;
		public String name;
		public int gender;
	}
	
	public static class Group {
		public String group_id;
	}
	
	public String content;
	
	public User user;
	
	public Group group;
	
	public int dialog_type;
}
