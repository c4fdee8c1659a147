/*
 * Plain public-field holder for one user entry in a listing, covering price, location, birthday,
 * avatars and an optional voice model.
 */
package me.obvenia.obvenia.model;

public class TabFindModel {
	/// 是否推荐
	public boolean recommended;
	public int type = 0;
	
	public int uid;
	public String name;
	public int gender;
	public double price;
	// 标签
	public String slogan;
	
	public String province;
	public String city;
	public String country_code;
	
	public String birthday;
	public String avatar;
	public String avatar_thumbnail;
	
	public VoiceModel voice;
}
