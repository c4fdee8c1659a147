/*
 * Plain holder for one message notification: sender details, content, time, dialog id and a
 * greeting flag.
 */
package me.obvenia.obvenia.model;

public class MsgNotifiModel {
	public String name;
	public String head_url;
	public String uid;
	public String content;
	public String update_time;
	public int dialog_id;
	public boolean isSayHello;

}
