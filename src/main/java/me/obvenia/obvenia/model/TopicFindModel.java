/*
 * Plain holder for one topic record; every field, counts and ids included, is kept as a String.
 */
package me.obvenia.obvenia.model;

public class TopicFindModel {
	public String create_time;
	public String subtitle;
	public String view_count;
	public String id;
	public String creator_id;
	public String content;
	public String real_count;
	public String state;
}
