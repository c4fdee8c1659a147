/*
 * Plain data holder for a list of label groups with no_more and cursor.
 */
package me.obvenia.obvenia.model.live;

import java.util.List;

public class LiveCategoryModel {

    public List<LiveLabelInfoModel> labels;
	
	public int no_more;
	
	public String cursor;
}
