/*
 * Plain data holder pairing a user's info with an integer relation value.
 */
package me.obvenia.obvenia.model.like;

import me.obvenia.obvenia.model.PWUserModel;

public class LikeUserModel {

	public PWUserModel userinfo;
	
	public int relation;
}
