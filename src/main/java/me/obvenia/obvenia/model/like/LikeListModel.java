/*
 * Plain data holder: a list of like items, with no_more and cursor values.
 */
package me.obvenia.obvenia.model.like;

import java.util.List;

public class LikeListModel {
	
    public List<LikeItemModel> likes;
    public int no_more;
    public String cursor;
    
}
