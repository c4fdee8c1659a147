/*
 * Plain data holder for a list of live sessions with no_more and cursor.
 */
package me.obvenia.obvenia.model.live;

import java.util.List;

public class LiveInfoWrapModel {

    public List<LiveInfoModel> lives;
	
	public int no_more;
	
	public String cursor;
	
}
